/*
 * Reads and writes rows of file_summary_info, each tying a download url to a local directory, file
 * name, suffix and a duplicate-name count. Both queries follow the same steps: open a readable
 * database from the BaseDBManager helper, query through the NBS wrapper, map the first row with
 * getFileSummaryInfoFromCursor, and close the cursor in finally. Caught exceptions are logged and
 * turned into a null result, or into -1 for insert.
 */
package com.sellelor.base.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

@NBSInstrumented
public class FileUrlPathDAO {
    private static final String TAG  = FileUrlPathDAO.class.getSimpleName();

    /**
     * getFileSummaryInfoFromCursor reads columns by index in this order, so adding or moving a
     * column means changing both.
     */
    private static final String[] QUERY_COLUMNS = {"file_id", "file_url", "file_path", "file_name",
            "count", "file_suffix"};

    protected BaseDBManager dbHelper;

    public FileUrlPathDAO(BaseDBManager dbMgr) {
        this.dbHelper = dbMgr;
    }

    /**
     * @description: 根據文件路徑，文件名(包含后 缀) 在本地插被查询 FileSummaryInfo
     * @param filePath 文件路径
     * @param fileName 文件名称
     * @param fileSuffix 文件后缀
     * @return "FileSummaryInfo 文件链接对象"
     */
    public FileUrlPath queryByFileName(String filePath, String fileName, String fileSuffix) {
        StringBuffer selection = new StringBuffer();
        FileUrlPath fileSummaryInfo = null;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        // 1.根据file_path 和 file_name 判断是否有重复文件名操作
        selection.append("file_path").append("= ?").append(" AND ")
                .append("file_name").append(" = ?").append(" AND ")
                .append("file_suffix").append(" = ?");
        // The three values bind to the placeholders in order, so they are matched as literal
        // values, not as SQL text.
        String[] selectionArgs = { filePath, fileName, fileSuffix };
        // Ordering by count descending puts the row with the highest duplicate count first, and
        // that is the only row returned; UrlPathHelper adds one to it to number the next copy.
        String orderBy = "count DESC";

        try {
            // db stays null if getReadableDatabase throws, so finally only hands back a database
            // that was actually opened.
            db = this.dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "invalid database null.");
                return null;
            }
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query("file_summary_info", QUERY_COLUMNS, selection.toString(), selectionArgs, null,
                        null, orderBy);
            } else {
                cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase)db,"file_summary_info", QUERY_COLUMNS, selection.toString(), selectionArgs, null,
                        null, orderBy);
            }

            // moveToFirst is false on an empty result, which leaves the null return.
            if (cursor.moveToFirst()) {
                fileSummaryInfo = getFileSummaryInfoFromCursor(cursor);
            }
            return fileSummaryInfo;

        } catch (IllegalStateException e) {
            LogUtil.w(TAG, "queryByFileName->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.w(TAG, "queryByFileName->exception", e);
        } finally {
            // finally also runs after the return above, so the cursor is closed whether or not a
            // row was found.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                this.dbHelper.close(db);
            }
        }
        // Reached only when an exception was caught, and fileSummaryInfo is still null at that
        // point.
        return fileSummaryInfo;
    }

    /**
     * @description: 根据一个文件链接对象 插入数据库
     * @param fileMessageInfo
     * @return 0 为成功，-1 为失败
     */

    public int insert(FileUrlPath fileMessageInfo) {
        int resultCode = -1;
        SQLiteDatabase db = null;
        try {
            db = this.dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "invalid database null.");
                return -1;
            }

            // A null fileMessageInfo throws inside getContentValues and is caught below, which
            // gives -1.
            ContentValues contentValue = getContentValues(fileMessageInfo);
            long rowId = -1;
            // CONFLICT_REPLACE makes SQLite delete any existing row that clashes on a unique or
            // primary key constraint and insert this one in its place, so a clash overwrites
            // instead of failing.
            if (!(db instanceof SQLiteDatabase)) {
                rowId = db.insertWithOnConflict("file_summary_info", null, contentValue,
                        SQLiteDatabase.CONFLICT_REPLACE);
            } else {
                rowId = NBSSQLiteInstrumentation.insertWithOnConflict((SQLiteDatabase)db,"file_summary_info", null, contentValue,SQLiteDatabase.CONFLICT_REPLACE);
            }
            // insertWithOnConflict returns -1 on failure; any positive row id counts as success
            // and maps to 0.
            if (rowId > 0L) {
                resultCode = 0;
            } else {
                LogUtil.i(TAG, "insert file info failed, invalid rowId: %d", rowId);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "insert file summaryInfo exception: %s", e.getMessage());
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }

        return resultCode;
    }

    private ContentValues getContentValues(FileUrlPath fileMessageInfo) {
        ContentValues contentValues = new ContentValues();
        // file_id is left out when it is 0 or negative, so the table supplies its own value for
        // it.
        if (fileMessageInfo.getFileId() > 0) {
            contentValues.put("file_id", fileMessageInfo.getFileId());
        }

        contentValues.put("file_name", fileMessageInfo.getFileName());
        contentValues.put("file_path", fileMessageInfo.getFilePath());
        contentValues.put("file_suffix", fileMessageInfo.getFileSuffix());
        contentValues.put("file_url", fileMessageInfo.getFileUrl());
        contentValues.put("count", fileMessageInfo.getCount());
        return contentValues;
    }
    /**
     * @description:將SQLite的遊標對象的非爲空的對象轉在換在對應的類的屬性上
     * @param cursor 遊標
     * @return "FileSummaryInfo 文件链接对象"
     */
    private FileUrlPath getFileSummaryInfoFromCursor(Cursor cursor) {
        FileUrlPath fileUrlPath = new FileUrlPath();
        // Indexes 0 to 5 follow QUERY_COLUMNS: id, url, path, name, count, suffix.
        int index = 0;

        fileUrlPath.setFileId(cursor.getInt(index++));
        fileUrlPath.setFileUrl(cursor.getString(index++));
        fileUrlPath.setFilePath(cursor.getString(index++));
        fileUrlPath.setFileName(cursor.getString(index++));
        fileUrlPath.setCount(cursor.getInt(index++));
        fileUrlPath.setFileSuffix(cursor.getString(index++));

        return fileUrlPath;
    }
    /**
     * @description: 根据文件链接查询文件链接对象
     * @param: fsUrl 文件链接
     */
    public FileUrlPath queryByFileUrl(String fsUrl) {
        SQLiteDatabase db = null;
        FileUrlPath fileSummaryInfo = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "queryByFileName db is null.");
                return null;
            }

            // Matches the url exactly. There is no ORDER BY, so if several rows share a url, which
            // one comes first is not fixed.
            String selection = "file_url = ?";
            String[] selectionArgs = { fsUrl };
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query("file_summary_info", QUERY_COLUMNS, selection, selectionArgs, null,
                        null, null);
            } else {
                cursor = NBSSQLiteInstrumentation.query((SQLiteDatabase)db,"file_summary_info", QUERY_COLUMNS, selection, selectionArgs, null,
                        null, null);
            }

            if (cursor.moveToFirst()) {
                fileSummaryInfo = getFileSummaryInfoFromCursor(cursor);
            }
            return fileSummaryInfo;
        } catch (IllegalStateException e) {
            LogUtil.w(TAG, "queryByFileName->IllegalStateException=>", e);
        } catch (Exception e) {
            LogUtil.w(TAG, "queryByFileName->exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                this.dbHelper.close(db);
            }
        }

        return fileSummaryInfo;

    }
}
