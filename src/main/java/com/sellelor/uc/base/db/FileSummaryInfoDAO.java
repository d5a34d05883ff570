/*
 * Stores and looks up per-file summary rows (URL, name, suffix and a count) in the
 * file_summary_info table of the database from DeviceDBHelper. Both queries share one column list
 * and the positional mapper getFileSummaryInfoFromCursor, and they put at most the first matching
 * row into a ReturnMessage body. The insert builds its row with getContentValues and returns the
 * new row id. Each method checks isDBNotLock before touching the database, reports failures
 * through errorCode, and returns the handle through dbHelper.close in finally.
 */
package com.sellelor.uc.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.FileSummaryInfo;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class FileSummaryInfoDAO
{
    private static final String TAG = FileSummaryInfoDAO.class.getSimpleName();

    private static final String INSERT_FILE_SUMMARY_INFO_SQL = "insert or replace into " + "file_summary_info"
            + "(" + "fs_url"
            + "," + "file_name"
            + "," + "count"
            + "," + "file_suffix"
            + ") values(?, ?, ?, ?, ?)";

    /**
     * This order is the contract for getFileSummaryInfoFromCursor, which reads index 0 as file_id
     * through index 4 as file_suffix, so the two must change together.
     */
    private static final String[] QUERY_FILE_SUMMARY_INFO_COLUMNS = new String[] {
            "file_id",
            "fs_url",
            "file_name",
            "count",
            "file_suffix"
    };

    protected DeviceDBHelper dbHelper;

    public FileSummaryInfoDAO(Context context)
    {
        dbHelper = DeviceDBHelper.getInstance(context);

        LogUtil.i(TAG, "Constructor->create FileSummaryInfoDAO instance for db: %s", dbHelper);
    }

    /**
     * Matches rows on both file_name and file_suffix. When several rows match, the count DESC
     * ordering puts the highest count in the body; for example, counts 5 and 2 give the count-5
     * row. errorCode 0 with no body means nothing matched.
     */
    public ReturnMessage queryByFileName(String fileName, String fileSuffix)
    {
        ReturnMessage message = new ReturnMessage();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        StringBuffer selection = new StringBuffer();
        selection.append("file_name" + " = ?");
        selection.append(" AND ").append("file_suffix" + " = ?");
        // 以参数绑定传值，null 按字符串 "null" 处理
        String[] selectionArgs = new String[] { String.valueOf(fileName), String.valueOf(fileSuffix) };
        String orderBy = "count" + " DESC";
        try
        {
            db = dbHelper.getReadableDatabase();

            // A null handle and a false isDBNotLock both end in errorCode 155 without querying.
            if (db != null && dbHelper.isDBNotLock(db))
            {
                if (db instanceof SQLiteDatabase)
                {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "file_summary_info", QUERY_FILE_SUMMARY_INFO_COLUMNS, selection.toString(), selectionArgs,
                            null, null, orderBy);
                }
                else
                {
                    cursor = db.query("file_summary_info", QUERY_FILE_SUMMARY_INFO_COLUMNS, selection.toString(), selectionArgs, null, null, orderBy);
                }

                // A null cursor is reported as 157, distinct from an empty result, which keeps
                // errorCode 0 and leaves body unset.
                if (cursor == null)
                {
                    LogUtil.w(TAG, "queryByFileName->cursor is null or move to first failure");
                    message.errorCode = 157;
                    // Returning here still runs the finally block, so the database is closed.
                    return message;
                }

                message.errorCode = 0;
                if (cursor.moveToFirst())
                {
                    FileSummaryInfo fileSummaryInfo = getFileSummaryInfoFromCursor(cursor);
                    message.body = fileSummaryInfo;
                }
            }
            else
            {
                message.errorCode = 155;
                message.errorMessage = "queryByFileName db is null.";
            }
        }
        catch (IllegalStateException e)
        {
            message.errorCode = 150;
            message.errorMessage = e.getMessage();
            LogUtil.w(TAG, "queryByFileName->IllegalStateException=>", e);
        }
        catch (Exception e)
        {
            // IllegalStateException is caught first so it keeps its own code 150; any other
            // exception maps to 156, with its message copied into errorMessage.
            LogUtil.w(TAG, "queryByFileName->exception", e);
            message.errorCode = 156;
            message.errorMessage = e.getMessage();
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return message;
    }

    /**
     * On success the body holds the new row id as a Long and errorCode is 0. Otherwise 155 means
     * no usable database, 156 an ignored insert or a generic failure, 151 a full database and 150
     * an illegal state.
     */
    public ReturnMessage insertFileSummaryInfo(FileSummaryInfo fileMessageInfo)
    {
        SQLiteDatabase db = null;
        ReturnMessage returnMessage = new ReturnMessage();
        try
        {
            db = dbHelper.getWritableDatabase();
            if (db != null && dbHelper.isDBNotLock(db))
            {
                db.beginTransaction();
                ContentValues contentValue = getContentValues(fileMessageInfo);
                // CONFLICT_IGNORE makes insertWithOnConflict return -1 instead of throwing when a
                // constraint conflict skips the row, so an existing row is left untouched.
                Long id = -1L;
                if (db instanceof SQLiteDatabase)
                {
                    id = NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase) db, "file_summary_info", null, contentValue,
                            SQLiteDatabase.CONFLICT_IGNORE);
                }
                else
                {
                    id = db.insertWithOnConflict("file_summary_info", null, contentValue, SQLiteDatabase.CONFLICT_IGNORE);
                }

                // A -1 from an ignored conflict lands here; returning before
                // setTransactionSuccessful lets endTransaction roll back, and the finally block
                // still closes the handle.
                if (id == null || id <= 0)
                {
                    returnMessage.errorCode = 156;
                    return returnMessage;
                }

                db.setTransactionSuccessful();
                returnMessage.errorCode = 0;
                returnMessage.body = id;
            }
            else
            {
                returnMessage.errorCode = 155;
            }
        }
        catch (SQLiteFullException s)
        {
            LogUtil.e(TAG, "insertFileSummaryInfo-> sqlite full exception: %s", s.getMessage());
            returnMessage.errorCode = 151;
        }
        catch (IllegalStateException stateException)
        {
            LogUtil.e(TAG, "insertFileSummaryInfo-> illegal state exception: %s", stateException.getMessage());
            returnMessage.errorCode = 150;
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "insertFileSummaryInfo-> db exception: %s", e.getMessage());
            returnMessage.errorCode = 156;
        }
        finally
        {
            if (db != null)
            {
                try
                {
                    // Checked because the handle can be open with no transaction, for example when
                    // isDBNotLock was false or beginTransaction threw; any exception during
                    // cleanup is caught and ignored.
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

        return returnMessage;

    }

    /**
     * Fields map to columns by name, and file_id is put only when positive. For example, 0 leaves
     * the key out so the database supplies the id, while 42 stores file_id 42. A null
     * fileMessageInfo throws at the first getter, which insertFileSummaryInfo reports as errorCode
     * 156.
     */
    public ContentValues getContentValues(FileSummaryInfo fileMessageInfo)
    {
        ContentValues contentValues = new ContentValues();
        if (fileMessageInfo.getFileId() > 0)
        {
            contentValues.put("file_id", fileMessageInfo.getFileId());
        }

        contentValues.put("file_name", fileMessageInfo.getFileName());
        contentValues.put("file_suffix", fileMessageInfo.getFileSuffix());
        contentValues.put("fs_url", fileMessageInfo.getFsUrl());
        contentValues.put("count", fileMessageInfo.getCount());

        return contentValues;
    }

    /**
     * Reads only the current row and does not move the cursor, so the caller must position it
     * first, as both queries do with moveToFirst.
     */
    private FileSummaryInfo getFileSummaryInfoFromCursor(Cursor cursor)
    {
        int index = 0;
        FileSummaryInfo fileSummaryInfo = new FileSummaryInfo();
        fileSummaryInfo.setFileId(cursor.getInt(index++));
        fileSummaryInfo.setFsUrl(cursor.getString(index++));
        fileSummaryInfo.setFileName(cursor.getString(index++));
        fileSummaryInfo.setCount(cursor.getInt(index++));
        fileSummaryInfo.setFileSuffix(cursor.getString(index++));
        return fileSummaryInfo;
    }

    /**
     * Same flow and error codes as queryByFileName, but this matches fs_url alone and sets no
     * ordering, so when several rows share a URL, SQLite decides which one becomes the body.
     */
    public ReturnMessage queryByFileUrl(String fsUrl)
    {
        ReturnMessage message = new ReturnMessage();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        String selection = "fs_url" + " = ?";
        // 以参数绑定传值，null 按字符串 "null" 处理
        String[] selectionArgs = new String[] { String.valueOf(fsUrl) };

        try
        {
            db = dbHelper.getReadableDatabase();

            if (db != null && dbHelper.isDBNotLock(db))
            {
                if (db instanceof SQLiteDatabase)
                {
                    cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase) db, "file_summary_info", QUERY_FILE_SUMMARY_INFO_COLUMNS, selection, selectionArgs, null, null,
                            null);
                }
                else
                {
                    cursor = db.query("file_summary_info", QUERY_FILE_SUMMARY_INFO_COLUMNS, selection, selectionArgs, null, null, null);
                }

                // 157 again marks a null cursor; no match gives errorCode 0 with body unset.
                if (cursor == null)
                {
                    LogUtil.w(TAG, "queryByFileName->cursor is null or move to first failure");
                    message.errorCode = 157;
                    return message;
                }

                message.errorCode = 0;
                if (cursor.moveToFirst())
                {
                    FileSummaryInfo fileSummaryInfo = getFileSummaryInfoFromCursor(cursor);
                    message.body = fileSummaryInfo;
                }
            }
            else
            {
                message.errorCode = 155;
                message.errorMessage = "queryByFileName db is null.";
            }
        }
        catch (IllegalStateException e)
        {
            message.errorCode = 150;
            message.errorMessage = e.getMessage();
            LogUtil.w(TAG, "queryByFileName->IllegalStateException=>", e);
        }
        catch (Exception e)
        {
            LogUtil.w(TAG, "queryByFileName->exception", e);
            message.errorCode = 156;
            message.errorMessage = e.getMessage();
        }
        finally
        {
            // The cursor is closed before the database handle goes back to the helper.
            if (cursor != null)
            {
                cursor.close();
            }

            if (db != null)
            {
                dbHelper.close(db);
            }
        }
        return message;
    }
}
