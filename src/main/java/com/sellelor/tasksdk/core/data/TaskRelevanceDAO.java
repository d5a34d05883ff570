/*
 * Maps rows of the task_relevance table, the links between tasks, to TaskRelevanceInternal objects
 * and runs two lookups on them for one task id. Table access and shared behaviour come from
 * SyncDAO, which gets the table name and this class's tag at construction. isTaskRelevance and
 * getTaskRelevance each build a selection over non-deleted rows where the task is on either the
 * from or the to side. Each reads every matching row through getInternal, then decides the result
 * from the row count: exactly one row counts as success, and any other count is reported as code
 * 602. Each call opens and closes its own database.
 */
package com.sellelor.tasksdk.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.TaskRelevance;
import com.sellelor.tasksdk.core.entity.internal.TaskRelevanceInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务依赖数据操作类
 */
@NBSInstrumented public class TaskRelevanceDAO extends SyncDAO<TaskRelevanceInternal> {
    private final static String TAG = TaskRelevanceDAO.class.getSimpleName();
    /**
     * The order here must match the positional reads in getInternal, index 0 (uid) to index 13
     * (sync_state), and the same array is passed directly to both queries.
     */
    private final static String[] QUERY_COLUMNS = {
        "uid",
        "internal_id",
        "from_data_type",
        "from_tid",
        "from_mf_id",
        "to_tid",
        "to_mf_id",
        "is_deleted",
        "relation_type",
        "create_time",
        "update_time",
        "no_send_msg",
        "action_type",
        "sync_state"
    };

    protected TaskRelevanceDAO(DBManager dbHelper) {
        // The table name goes to SyncDAO and the local TAG is handed over with setTAG; the
        // dbHelper used below is the one kept by the superclass.
        super(dbHelper, "task_relevance");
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
    public TaskRelevanceInternal getInternal(Cursor cursor) {
        TaskRelevanceInternal taskRelevanceInternal = new TaskRelevanceInternal();
        int index = 0;
        taskRelevanceInternal.uid = cursor.getString(index++);
        taskRelevanceInternal.internalId = cursor.getLong(index++);
        taskRelevanceInternal.fromDataType = cursor.getInt(index++);
        taskRelevanceInternal.fromTaskId = cursor.getLong(index++);
        taskRelevanceInternal.fromMfId = cursor.getLong(index++);
        taskRelevanceInternal.toTaskId = cursor.getLong(index++);
        taskRelevanceInternal.toMfId = cursor.getLong(index++);
        // is_deleted is stored as an integer, and any non-zero value means deleted.
        taskRelevanceInternal.isDeleted = cursor.getInt(index++) != 0;
        taskRelevanceInternal.relationType = cursor.getInt(index++);
        taskRelevanceInternal.createTime = cursor.getLong(index++);
        taskRelevanceInternal.updateTime = cursor.getLong(index++);
        taskRelevanceInternal.noSendMsg = cursor.getInt(index++);
        // The cast keeps only the low 8 bits of the stored integer, so action_type values outside
        // -128..127 would wrap.
        taskRelevanceInternal.action = (byte) cursor.getInt(index++);
        taskRelevanceInternal.syncState = cursor.getInt(index++);
        return taskRelevanceInternal;
    }

    /**
     * 查询指定任务是否跟其他任务存在任务依赖（relation_type为0）
     *
     * @param taskId 待查询的任务ID
     * @return 存在一条依赖为true，不存在为false
     *         多于一条或数据库不可用时为602，异常时为601
     */
    public ReturnData<Boolean> isTaskRelevance(long taskId) {
        ReturnData<Boolean> retData = new ReturnData<Boolean>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                return retData.setCode(602);
            }

            // The task id is concatenated as a numeric literal instead of a bound argument. For
            // taskId 42 the clause reads "is_deleted=0 AND relation_type=0 AND (from_tid=42 OR
            // to_tid=42)", matching the task on either side of the link.
            String selection = "is_deleted=0 AND "
                + "relation_type=0 AND ("
                + "from_tid=" + taskId + " OR "
                + "to_tid=" + taskId + ")";
            String sortOrder = "create_time ASC";
            cursor = NBSSQLiteInstrumentation.query(db, "task_relevance", QUERY_COLUMNS, selection, null, null,
                null, sortOrder);

            List<TaskRelevance> idList = new ArrayList<TaskRelevance>();
            while (cursor.moveToNext()) {
                TaskRelevance relevance = getInternal(cursor);
                idList.add(relevance);
            }

            LogUtil.i(TAG, "get task relevance success: count = %d", idList.size());
            // Zero rows is a valid "no dependency" answer (0, false), one row is true, and two or
            // more give 602 with no data, the same code as an unavailable database.
            if (idList.size() == 1) {
                retData.setCode(0).setData(true);
            } else if (idList.size() == 0) {
                retData.setCode(0).setData(false);
            } else {
                LogUtil.w(TAG, "get task relevance count wrong");
                retData.setCode(602);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "get  task relevance exception: %s", e.getMessage());
            retData.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return retData;
    }

    /**
     * 获取指定任务与其他任务的TaskRelevance
     *
     * @param taskId 待查询的任务ID
     * @return 仅存在一条时返回该TaskRelevance
     *         否则或数据库不可用时为602，异常时为601
     */
    public ReturnData<TaskRelevance> getTaskRelevance(long taskId) {
        ReturnData<TaskRelevance> retData = new ReturnData<TaskRelevance>();

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                return retData.setCode(602);
            }

            // Unlike isTaskRelevance, this clause has no relation_type filter, so links of every
            // type count toward the single-row rule.
            String selection = "is_deleted=0 AND ("
                + "from_tid=" + taskId + " OR "
                + "to_tid=" + taskId + ")";
            String sortOrder = "create_time ASC";
            cursor = NBSSQLiteInstrumentation.query(db, "task_relevance", QUERY_COLUMNS, selection, null, null,
                null, sortOrder);

            List<TaskRelevance> idList = new ArrayList<TaskRelevance>();
            while (cursor.moveToNext()) {
                TaskRelevance data = getInternal(cursor);
                idList.add(data);
            }

            LogUtil.i(TAG, "get task relevance success: count = %d", idList.size());
            // Zero matches and several matches are both reported as 602 without data, so callers
            // cannot tell "no link" from "ambiguous" by code alone.
            if (idList.size() == 1) {
                retData.setCode(0).setData(idList.get(0));
            } else {
                LogUtil.w(TAG, "get task relevance count wrong");
                retData.setCode(602);
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "get  task relevance exception: %s", e.getMessage());
            retData.setCode(601);
        } finally {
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
