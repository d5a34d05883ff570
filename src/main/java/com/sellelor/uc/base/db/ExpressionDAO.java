/*
 * Keeps the custom emoji list in the "expression" table of the database that DBHelper.getInstance
 * returns. getExpressions reads every row into CustomEmojiItem objects and sorts them.
 * saveExpressions applies a batch of items: those with status 1 are inserted or replaced, and the
 * rest are deleted by their index column. Each call opens a database from the helper and hands it
 * back through dbHelper.close in its finally block, so no handle is held between calls.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.emojis.CustomEmojiItem;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@NBSInstrumented
public class ExpressionDAO
{
    final String TAG = ExpressionDAO.class.getSimpleName();

    protected DBHelper dbHelper;

    public ExpressionDAO(Context context)
    {
        // Only the helper is obtained here; no database is opened until a method runs.
        dbHelper = DBHelper.getInstance(context);

        LogUtil.i(TAG, "Constructor->create ExpressionDAO instance for db: %s", dbHelper);
    }

    /**
     * Returns null, never an empty list, when the database is unavailable, the table has no rows,
     * or any exception occurs, so callers must check for null.
     */
    public List<CustomEmojiItem> getExpressions()
    {
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try
        {
            db = dbHelper.getWritableDatabase();
            if (db == null)
            {
                LogUtil.e(TAG, "getExpressions->cursor is null");
                return null;
            }

            StringBuilder sql = new StringBuilder();
            sql.append("select * from ");
            sql.append("expression");

            if (db instanceof SQLiteDatabase)
            {
                // Both branches run the same select; the first goes through the
                // NBSSQLiteInstrumentation wrapper, the other calls the database directly.
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql.toString(), null);
            }
            else
            {
                cursor = db.rawQuery(sql.toString(), null);
            }
            // 该游标不为空且有数据，则认为至少有1条数据
            if (cursor == null || !cursor.moveToFirst())
            {
                return null;
            }

            // getCount sizes the list up front, and because moveToFirst has already succeeded, the
            // do-while reads the first row before it advances.
            List<CustomEmojiItem> emojis = new ArrayList<CustomEmojiItem>(cursor.getCount());
            do
            {
                CustomEmojiItem emoji = new CustomEmojiItem();
                // Columns are read by position from select *, so this sequence assumes the table's
                // columns come in the same order as the fields saveExpressions writes: id,
                // user_id, indexs, describe, url, thumbnail, type, status, created, modified.
                // Adding or reordering a table column shifts every later read.
                int index = 0;
                emoji.id = cursor.getInt(index++);
                emoji.userId = cursor.getInt(index++);
                emoji.index = cursor.getInt(index++);
                emoji.describe = cursor.getString(index++);
                emoji.url = cursor.getString(index++);
                emoji.thumbnail = cursor.getString(index++);
                emoji.type = cursor.getInt(index++);
                emoji.status = cursor.getInt(index++);
                emoji.created = cursor.getLong(index++);
                emoji.modified = cursor.getLong(index++);
                emojis.add(emoji);
            }
            while (cursor.moveToNext());

            // Sorting uses CustomEmojiItem's own compareTo, so the returned order does not depend
            // on the row order SQLite gives back.
            Collections.sort(emojis);
            return emojis;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "getExpressions->sqlite exception", e);
            return null;
        }
        finally
        {
            // The cursor is closed before the database is handed back through the helper.
            if (cursor != null)
            {
                cursor.close();
            }
            if (db != null)
            {
                dbHelper.close(db);
            }
        }
    }

    public void saveExpressions(List<CustomEmojiItem> newEmojis)
    {
        // A null or empty list returns before any database is opened.
        if (newEmojis == null || newEmojis.isEmpty())
        {
            return;
        }

        // rm records a status code: 0 on success, 155 when no database is returned, and 151, 150
        // or 156 for the caught exception kinds.
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        // One ContentValues is reused across the loop and cleared per item, so fields from one
        // emoji never carry into the next insert.
        ContentValues values = new ContentValues();

        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null)
            {
                // All inserts and deletes share one transaction; unless setTransactionSuccessful
                // is reached, endTransaction in the finally block rolls back every change in the
                // batch.
                db.beginTransaction();
                StringBuilder where = new StringBuilder();
                for (CustomEmojiItem emoji : newEmojis)
                {
                    if (emoji.status == 1)
                    {
                        // 有效表情：插入或替换
                        values.clear();
                        values.put("id", emoji.id);
                        values.put("user_id", emoji.userId);
                        values.put("indexs", emoji.index);
                        values.put("describe", emoji.describe);
                        values.put("url", emoji.url);
                        values.put("thumbnail", emoji.thumbnail);
                        values.put("type", emoji.type);
                        values.put("status", emoji.status);
                        values.put("created", emoji.created);
                        values.put("modified", emoji.modified);
                        if (db instanceof SQLiteDatabase)
                        {
                            // CONFLICT_REPLACE removes any existing row that breaks a uniqueness
                            // constraint with this one and then inserts, so saving an emoji that
                            // is already stored updates it instead of failing.
                            NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db, "expression", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                        else
                        {
                            db.insertWithOnConflict("expression", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    }
                    else
                    {
                        where.setLength(0);
                        where.append(String.format("%s = %d", "indexs", emoji.index));
                        // Any status other than 1 removes rows by matching the indexs column, not
                        // id; for index 3 the clause reads indexs = 3, and every row with that
                        // index is deleted.
                        if (db instanceof SQLiteDatabase)
                        {
                            NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "expression", where.toString(), null);
                        }
                        else
                        {
                            db.delete("expression", where.toString(), null);
                        }
                    }
                }

                // Reached only after every item in the loop was applied without an exception.
                db.setTransactionSuccessful();
                rm.errorCode = 0;
            }
            else
            {
                LogUtil.e(TAG, "saveExpressions-> db is null or locked");
                rm.errorCode = 155;
            }
        }
        catch (SQLiteFullException s)
        {
            // SQLiteFullException is a subclass of SQLException, so this catch must stay before
            // the SQLException one or the later catch would make it unreachable.
            LogUtil.e(TAG, "saveExpressions->sqlite full exception: %s", s.getMessage());
            rm.errorCode = 151;
        }
        catch (IllegalStateException stateException)
        {
            LogUtil.e(TAG, "saveExpressions-> IllegalStateException", stateException);
            rm.errorCode = 150;
        }
        catch (SQLException e)
        {
            // Runtime exceptions other than IllegalStateException are not caught and reach the
            // caller, after the finally block has still rolled back and closed.
            LogUtil.d(TAG, "saveOrUpdateMemberList->sql exception: %s", e.getMessage());
            rm.errorCode = 156;
        }
        finally
        {
            if (db != null)
            {
                try
                {
                    // db can be non-null while no transaction is open, for example when
                    // beginTransaction itself throws; any exception from ending or closing is
                    // caught and ignored.
                    if (db.inTransaction())
                    {
                        db.endTransaction();
                    }
                    dbHelper.close(db);
                }
                catch (Exception e)
                {

                }
            }
        }
    }

}
