/*
 * Maps rows of the task_source table to TaskSourceInternal objects and looks up the single source
 * row of a task. Table access comes from SyncDAO, which receives the table name and this class's
 * tag when constructed. getTaskSourceByTaskId selects non-deleted rows for the task and converts
 * each through getInternal. It then reports by count: one row is returned with code 0, none gives
 * 604, and more than one gives -1. The database is opened per call and closed in a finally block.
 */
package com.sellelor.tasksdk.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.internal.TaskSourceInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务来源数据操作类
 */
@NBSInstrumented public class TaskSourceDAO extends SyncDAO<TaskSourceInternal> {
    private final static String TAG = TaskSourceDAO.class.getSimpleName();
    /**
     * These names are read by position in getInternal, so their order decides which field each
     * index fills.
     */
    private final static String[] QUERY_COLUMNS = {
        "uid",
        "internal_id",
        "task_id",
        "mf_id",
        "source_type",
        "source_id",
        "is_deleted",
        "update_time",
        "no_send_msg",
        "action_type",
        "sync_state"
    };

    protected TaskSourceDAO(DBManager dbHelper) {
        super(dbHelper, "task_source");
        setTAG(TAG);
    }

    /**
     * 需要返回的字段
     */
    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    /**
     * 将一条数据库记录转为Java对象
     */
    @Override
    public TaskSourceInternal getInternal(Cursor cursor) {
        TaskSourceInternal taskSourceInternal = new TaskSourceInternal();
        int index = 0;
        taskSourceInternal.uid = cursor.getString(index++);
        taskSourceInternal.internalId = cursor.getLong(index++);
        taskSourceInternal.taskId = cursor.getLong(index++);
        taskSourceInternal.mfId = cursor.getLong(index++);
        // source_type is read as a long like the id columns, so TaskSourceInternal.sourceType must
        // hold a long value.
        taskSourceInternal.sourceType = cursor.getLong(index++);
        taskSourceInternal.sourceId = cursor.getLong(index++);
        taskSourceInternal.isDeleted = cursor.getInt(index++) != 0;
        taskSourceInternal.updateTime = cursor.getLong(index++);
        taskSourceInternal.noSendMsg = cursor.getInt(index++);
        // Narrowing to byte keeps only the low 8 bits of action_type.
        taskSourceInternal.action = (byte) cursor.getInt(index++);
        taskSourceInternal.syncState = cursor.getInt(index++);
        return taskSourceInternal;
    }

    /**
     * 获取指定任务的TaskSource
     *
     * @param taskId 待查询的任务ID
     * @return 仅存在一条时返回该TaskSource；不存在时为604，多于一条时为-1
     *         数据库不可用时为602，异常时为601
     */
    public ReturnData<TaskSourceInternal> getTaskSourceByTaskId(long taskId) {
        ReturnData<TaskSourceInternal> retData = new ReturnData<TaskSourceInternal>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // A null database is returned straight away as 602; since db is still null, the
            // finally block then closes nothing.
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                return retData.setCode(602);
            }

            // For taskId 7 this becomes "is_deleted = 0 AND task_id = 7", with the id inlined as a
            // number.
            String selection = "is_deleted = 0 AND "
                + "task_id = " + taskId;
            String sortOrder = "update_time ASC";
            cursor = NBSSQLiteInstrumentation.query(db, "task_source", QUERY_COLUMNS, selection, null, null,
                null, sortOrder);

            List<TaskSourceInternal> idList = new ArrayList<TaskSourceInternal>();
            while (cursor.moveToNext()) {
                TaskSourceInternal data = getInternal(cursor);
                idList.add(data);
            }

            // Each count maps to its own code: 604 for no source, -1 for duplicates (which are
            // logged with their count), and 0 with data only for exactly one row.
            if (idList.size() == 0) {
                LogUtil.i(TAG, "get task source success: empty");
                retData.setCode(604);
            } else if (idList.size() == 1) {
                LogUtil.i(TAG, "get task source success");
                retData.setData(idList.get(0)).setCode(0);
            } else {
                LogUtil.w(TAG, "get task source failed: count = %d", idList.size());
                retData.setCode(-1);
            }

        } catch (Exception e) {
            // Exceptions during the query or while reading the cursor become 601, keeping them
            // apart from the count codes above.
            LogUtil.e(TAG, "get task source exception: %s", e.getMessage());
            retData.setCode(601);
        } finally {
            // The cursor is closed before the database is handed back to dbHelper.close, and this
            // runs on the success, count and exception paths alike.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return retData;
    }
}
