/*
 * Reads, deletes and replaces rows of the at_message table for one recipient id. Each public
 * method opens a database from the shared DBHelper, gives up when it is null or locked, and closes
 * it in finally. Results come back in a ReturnMessage whose errorCode is 0 on success and -1 on a
 * null or locked database, a null cursor or any caught exception. Reads join each row to contacter
 * on the sender id and map the columns by position, so the select list and the cursor getters must
 * stay in the same order.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.AtMessage;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@NBSInstrumented
public class AtMessageDao
{
    /**
     * Log tag shared by every method in this class.
     */
    private String TAG = AtMessageDao.class.getSimpleName();
    /**
     * Singleton helper that hands out the database, reports whether it is locked and closes it
     * after each call.
     */
    protected DBHelper dbHelper;

    public AtMessageDao(Context context)
    {
        this.dbHelper = DBHelper.getInstance(context);
    }

    /**
     * 从游标中获取AtMessage对象
     */
    private AtMessage CreateAtMessageFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        int index = 0;

        AtMessage atMessage = new AtMessage();

        atMessage.toId = cursor.getInt(index++);
        atMessage.fromId = cursor.getInt(index++);
        atMessage.msgSeq = cursor.getLong(index++);

        Contacter fromUserterer = new Contacter();
        fromUserterer.userAccount = cursor.getString(index++);
        fromUserterer.realName = cursor.getString(index++);
        fromUserterer.realNameEn = cursor.getString(index++);
        // The index letter is the upper-cased first character of realNameEn when it is A to Z,
        // otherwise "#". For example, "zhang" gives "Z", while "1abc", "" or null gives "#". Null
        // is the usual case for a sender with no matching contacter row under the left join.
        if (fromUserterer.realNameEn == null || "".equals(fromUserterer.realNameEn) || !fromUserterer.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH).matches("[A-Z]")) {
            fromUserterer.realPinyin = "#";
        } else {
            fromUserterer.realPinyin = fromUserterer.realNameEn.substring(0, 1).toUpperCase(Locale.ENGLISH);
        }
        fromUserterer.deptID = cursor.getInt(index++);
        fromUserterer.deptName = cursor.getString(index++);
        fromUserterer.position = cursor.getString(index++);
        fromUserterer.cardVersion = cursor.getLong(index++);
        fromUserterer.description = cursor.getString(index++);
        fromUserterer.personal_sign = cursor.getString(index++);
        // Only a stored value of exactly 1 counts as being in my contacts; 0, 2 or a missing value
        // give false.
        fromUserterer.isMyContacter = (cursor.getInt(index++) == 1);
        fromUserterer.avatarLocalPath = cursor.getString(index++);
        fromUserterer.avatarUrl = cursor.getString(index++);
        fromUserterer.siteID = cursor.getInt(index++);
        // userID comes from at_message.from_id, not from the joined table, so it is set even when
        // no contact row matched.
        fromUserterer.userID = atMessage.fromId;
        atMessage.fromUserinfo = fromUserterer;

        return atMessage;
    }

    /**
     * 查询容器内@消息.
     * @param toId 目标ID
     * @return ReturnMessage
     */
    public ReturnMessage queryAtMessageByToId(int toId) {
        ReturnMessage rm = new ReturnMessage();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            // A locked database is treated like a missing one: errorCode is -1 and nothing is
            // read.
            if (null == db || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = -1;
                return rm;
            }

            // toId is an int, so the %d placeholder can only put a number into the SQL text.
            String sql = String.format(QUERY_AT_MESSAGE, toId);
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.rawQuery(sql, null);
            } else {
                cursor = NBSSQLiteInstrumentation.rawQuery((SQLiteDatabase) db, sql, null);
            }

            if (null == cursor) {
                rm.errorCode = -1;
                return rm;
            }

            AtMessage item = null;

            List<AtMessage> atMessageList = new ArrayList<AtMessage>();
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                item = CreateAtMessageFromCursor(cursor);
                atMessageList.add(item);
                cursor.moveToNext();
            }
            rm.body = atMessageList;
            rm.errorCode = 0;
        } catch (Exception e) {
            rm.errorCode = -1;
            LogUtil.e(TAG, " queryAtMessageByChatSessionId-> query Exception");
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }

        return rm;
    }

    /**
     * The left join keeps every at-message for the recipient even when the sender has no contacter
     * row. In that case the contact columns come back null.
     */
    private String QUERY_AT_MESSAGE = new StringBuffer()
            .append("select ")
            .append("am.").append("to_id").append(",")
            .append("am.").append("from_id").append(",")
            .append("am.").append("msg_seq").append(",")
            .append("c.").append("user_account").append(",")
            .append("c.").append("real_name").append(",")
            .append("c.").append("real_name_en").append(",")
            .append("c.").append("dept_id").append(",")
            .append("c.").append("dept_name").append(",")
            .append("c.").append("position").append(",")
            .append("c.").append("card_version").append(",")
            .append("c.").append("description").append(",")
            .append("c.").append("personal_sign").append(",")
            .append("c.").append("my_contacter").append(",")
            .append("c.").append("avatar_local_path").append(",")
            .append("c.").append("avatar_url").append(",")
            .append("c.").append("site_id")
            .append(" from ").append("at_message").append(" am")
            .append(" left join ").append("contacter").append(" c")
            .append(" on am.").append("from_id").append(" = c.").append("userid")
            .append(" where am.").append("to_id").append(" = %d ")
            .append(" order by ").append("msg_seq").append(" DESC ").toString();

    /**
     * 删除被@的消息
     * @param toId 目标ID
     * @return ReturnMessage
     */
    public ReturnMessage delAtMessageByToId(int toId) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (null == db || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = -1;
                return rm;
            }
            String whereClause = String.format("to_id = %d", toId);
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("at_message", whereClause, null);
            } else {
                NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "at_message", whereClause, null);
            }
            rm.errorCode = 0;
        } catch (Exception e) {
            rm.errorCode = -1;
            LogUtil.e(TAG, "delAtMessageByChatSessionId-> db exception");
        } finally {
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 删除单个@的消息
     */
    public ReturnMessage delAtMessageBySeq(int toUserId, long msgSeq) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            if (null == db || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = -1;
                return rm;
            }
            String whereClause = String.format("msg_seq=%d and to_id=%d ", msgSeq, toUserId);
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("at_message", whereClause, null);
            } else {
                NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "at_message", whereClause, null);
            }
            rm.errorCode = 0;
        } catch (Exception e) {
            rm.errorCode = -1;
            LogUtil.e(TAG, " delAtMessageByMessageSeq-> db exception!");
        } finally {
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * 保存@消息
     * @param toId 目标ID
     */
    public ReturnMessage insertAtMessageByToId(int toId, List<AtMessage> atMessageList) {
        ReturnMessage rm = new ReturnMessage();
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            if (null == db || !dbHelper.isDBNotLock(db)) {
                rm.errorCode = -1;
                return rm;
            }
            // The delete and every insert commit together. If anything throws,
            // setTransactionSuccessful is skipped and endTransaction in finally rolls back, so the
            // old rows survive.
            db.beginTransaction();
            String whereClause = String.format("to_id= %d", toId);
            if (!(db instanceof SQLiteDatabase)) {
                db.delete("at_message", whereClause, null);
            } else {
                NBSSQLiteInstrumentation.delete((SQLiteDatabase) db, "at_message", whereClause, null);
            }
            if (VerifyUtil.isNullOrEmpty(atMessageList)) {
                // Marks the delete alone as successful. The commit itself happens in
                // endTransaction in finally.
                db.setTransactionSuccessful();
                rm.errorCode = 0;
                return rm;
            }
            for (AtMessage atMessage : atMessageList) {
                ContentValues values = createContentValues(atMessage);

                if (!(db instanceof SQLiteDatabase)) {
                    // With CONFLICT_REPLACE, a row that clashes with a unique constraint
                    // overwrites the earlier row. Without it, the clash would raise an error and
                    // roll back the whole batch.
                    db.insertWithOnConflict("at_message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db, "at_message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                LogUtil.d(TAG, " insertAtMessageByToId-> rowId = %d");
            }
            db.setTransactionSuccessful();
            rm.errorCode = 0;
        } catch (Exception e) {
            rm.errorCode = -1;
            LogUtil.e(TAG, "delAtMessageByChatSessionId-> db exception");
        } finally {
            if (null != db) {
                // endTransaction is only needed once beginTransaction has run. The early return
                // for a null or locked database happens before that, so inTransaction is false
                // there.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                dbHelper.close(db);
            }
        }
        return rm;
    }

    /**
     * Stores only the sender id, sequence number and recipient id. The sender's profile is not
     * written here; it is joined back from contacter when rows are read.
     */
    private ContentValues createContentValues(AtMessage atMessage)
    {
        if (atMessage == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("from_id", atMessage.fromId);
        values.put("msg_seq", atMessage.msgSeq);
        values.put("to_id", atMessage.toId);
        return values;
    }
}
