/*
 * Reads, counts and deletes attachment rows in the attach table, building on SyncDAO, to which the
 * constructor passes the DB manager and the table name. QUERY_COLUMNS fixes the column order that
 * getInternal reads by position into an AttachInternal. All three public queries are scoped to one
 * task_id and skip rows flagged is_deleted, and getAttachList returns them a page at a time,
 * newest first. Each one gets a database from dbHelper and reports code 0 with data on success,
 * 602 when no database is returned and 601 on any exception, closing the cursor and database in
 * finally.
 */
package com.sellelor.tasksdk.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.entity.internal.AttachInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class AttachDAO extends SyncDAO<AttachInternal> {
    private static final String TAG = AttachDAO.class.getSimpleName();
    /**
     * Order matters here: getInternal reads index 0 as uid, index 1 as internal_id and so on, so
     * inserting a column shifts every later read.
     */
    private static final String[] QUERY_COLUMNS = new String[]{
            "uid",
            "internal_id",
            "file_name",
            "file_thumb",
            "file_thumb_type",
            "content_type",
            "file_url",
            "file_duration",
            "file_size",
            "file_type",
            "file_suffix",
            "file_owner",
            "file_owner_name",
            "is_deleted",
            "is_temp",
            "task_id",
            "create_time",
            "update_time",
            "action_type",
            "sync_state"
    };

    public AttachDAO(DBManager dbHelper) {
        super(dbHelper, "attach");
        setTAG(TAG);
    }

    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    @Override
    public AttachInternal getInternal(Cursor cursor) {
        int index = 0;
        AttachInternal attachInternal = new AttachInternal();

        attachInternal.uid = cursor.getString(index++);
        attachInternal.internalId = cursor.getLong(index++);
        attachInternal.fileName = cursor.getString(index++);
        attachInternal.fileThumb = cursor.getString(index++);
        attachInternal.fileThumbType = (byte) cursor.getInt(index++);
        attachInternal.contentType = (byte) cursor.getInt(index++);
        attachInternal.fileUrl = cursor.getString(index++);
        attachInternal.fileDuration = cursor.getInt(index++);
        attachInternal.fileSize = cursor.getLong(index++);
        attachInternal.fileType = (byte) cursor.getInt(index++);
        attachInternal.fileSuffix = cursor.getString(index++);
        attachInternal.fileOwner = cursor.getLong(index++);
        attachInternal.fileOwnerName = cursor.getString(index++);
        attachInternal.isDeleted = cursor.getInt(index++) != 0;
        attachInternal.isTemp = cursor.getInt(index++) != 0;
        attachInternal.internalTaskId = cursor.getLong(index++);
        attachInternal.createTime = cursor.getLong(index++);
        attachInternal.updateTime = cursor.getLong(index++);
        attachInternal.action = (byte) cursor.getInt(index++);
        attachInternal.syncState = cursor.getInt(index++);

        return attachInternal;
    }

    /**
     * Returns one page of undeleted attachments for taskId, ordered by create_time from newest to
     * oldest.
     */
    public ReturnData<List<Attach>> getAttachList(long taskId, int pageNumber, int pageRows) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ReturnData<List<Attach>> rtnData = new ReturnData<>();
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                rtnData.setCode(602);
                return rtnData;
            }

            StringBuilder selectOrig = new StringBuilder();
            selectOrig.append("is_deleted" + " = " + 0)
                    .append(" AND ")
                    .append("task_id" + " = ?");
            String[] selectValue = new String[] {
                    String.valueOf(taskId)
            };

            // Page numbers start at 1, and zero or a negative number is treated as the first page.
            if (pageNumber <= 0) {
                pageNumber = 1;
            }
            // For pageNumber 3 and pageRows 20, the offset is 40, and the limit string "40,20"
            // skips 40 rows and returns up to 20.
            int offset = (pageNumber - 1) * pageRows;
            String limit = offset + "," + pageRows;
            String orderBy = "create_time DESC";
            cursor = NBSSQLiteInstrumentation.query(db, "attach", QUERY_COLUMNS, selectOrig.toString(), selectValue,
                    null, null, orderBy, limit);
            List<Attach> dataList = new ArrayList<>();
            // A new cursor sits before the first row, so moveToNext visits every row, and an empty
            // result gives an empty list.
            while (cursor.moveToNext()) {
                AttachInternal attachInternal = getInternal(cursor);
                // convertUTCTimeToLocal runs on each row object before it is added to the list;
                // nothing is written back to the table.
                attachInternal.convertUTCTimeToLocal();
                dataList.add(attachInternal);
            }
            rtnData.setCode(0).setData(dataList);
            LogUtil.i(TAG, "get data list success: count = %d", dataList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "get data list exception: %s", e.getMessage());
            rtnData.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null)
                dbHelper.close(db);
        }
        return rtnData;
    }

    /**
     * Counts the undeleted attachments for taskId with count(*), which yields a single row.
     */
    public ReturnData<Integer> getAttachCount(long taskId) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ReturnData<Integer> rtnData = new ReturnData<>();
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                rtnData.setCode(602);
                return rtnData;
            }

            StringBuilder selectOrig = new StringBuilder();
            selectOrig.append("is_deleted" + " = " + 0)
                    .append(" AND ")
                    .append("task_id" + " = ?");
            String[] selectValue = new String[] { String.valueOf(taskId) };

            cursor = NBSSQLiteInstrumentation.query(db, tableName, new String[]{"count(*)"},
                    selectOrig.toString(), selectValue, null, null, null, null);
            int count = 0;
            // The count stays 0 if no row comes back.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            rtnData.setCode(0).setData(count);
            LogUtil.i(TAG, "get attach count success: count = %d", count);
        } catch (Exception e) {
            LogUtil.e(TAG, "get attach count exception: %s", e.getMessage());
            rtnData.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null)
                dbHelper.close(db);
        }
        return rtnData;
    }

    /**
     * Deletes the attachments of taskId that are not deleted, not temporary and have sync_state 0,
     * and whose create_time lies in the inclusive range startTime to endTime; it returns the
     * deleted count.
     */
    public ReturnData<Integer> deleteByTime(long taskId, long startTime, long endTime) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ReturnData<Integer> rtnData = new ReturnData<>();
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                rtnData.setCode(602);
                return rtnData;
            }

            StringBuilder whereClause = new StringBuilder();
            // With startTime 1000 and endTime 2000, rows with create_time 1000, 1500 or 2000 are
            // removed, while 999 and 2001 stay, as does any row with a non-zero is_deleted,
            // sync_state or is_temp.
            whereClause.append("is_deleted").append(" = ").append(0)
                    .append(" AND ")
                    .append("sync_state").append(" = ").append(0)
                    .append(" AND ")
                    .append("task_id").append(" = ?")
                    .append(" AND ")
                    .append("is_temp").append(" = ").append(0)
                    .append(" AND ")
                    .append("create_time").append(" >= ?")
                    .append(" AND ")
                    .append("create_time").append(" <= ?");
            // The arguments follow the order of the three placeholders: task_id, then the lower
            // bound, then the upper bound.
            String[] whereArgs = new String[] {
                    String.valueOf(taskId),
                    String.valueOf(startTime),
                    String.valueOf(endTime)
            };

            int deleteCount = NBSSQLiteInstrumentation.delete(db, tableName, whereClause.toString(), whereArgs);
            rtnData.setCode(0).setData(deleteCount);
            LogUtil.i(TAG, "delete attach by time success: count = %d", deleteCount);
        } catch (Exception e) {
            LogUtil.e(TAG, "delete attach by time exception: %s", e.getMessage());
            rtnData.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null)
                dbHelper.close(db);
        }

        return rtnData;
    }
}
