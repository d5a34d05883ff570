/*
 * Reads and updates rows of the sub_task table, whose task_id column holds a task's internal id.
 * getInternal maps one row, in QUERY_COLUMNS order, onto a SubTaskInternal. The two getSubTaskList
 * overloads select a task's undeleted subtasks either by that internal id or by the task uid, and
 * apply convertUTCTimeToLocal to each result. getCompletePercent counts complete and incomplete
 * undeleted subtasks to give a whole-number percentage. onMemberQuitMf clears one executor from
 * the subtasks of several tasks. Each method reports through a ReturnData code and closes its
 * cursor and database in finally.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.internal.SubTaskInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for subtask
 *
 */
@NBSInstrumented
public class SubTaskDAO extends SyncDAO<SubTaskInternal> {

    private static final String TAG = SubTaskDAO.class.getSimpleName();

    // Columns for query
    private static final String[] QUERY_COLUMNS = {
        "uid", "internal_id", "subtask_name", "task_id",
        "executor_id", "end_time", "is_complete",
        "is_deleted", "create_time", "complete_time",
        "update_time", "no_send_msg", "action_type",
        "sync_state"
    };

    /**
     * Constructor with DBHelper specified
     *
     * @param dbHelper db helper
     */
    protected SubTaskDAO(DBManager dbHelper) {
        // Sets sub_task as the table name, which SyncDAO exposes as tableName and which
        // onMemberQuitMf uses.
        super(dbHelper, "sub_task");
        setTAG(TAG);
    }

    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    @Override
    public SubTaskInternal getInternal(Cursor c) {
        // Reading is positional, so these getters must stay in QUERY_COLUMNS order.
        int index = 0;
        SubTaskInternal subTask = new SubTaskInternal();

        subTask.uid = c.getString(index++);
        subTask.internalId = c.getLong(index++);
        subTask.subtaskName = c.getString(index++);
        // The task_id column holds the parent task's internal id.
        subTask.internalTaskId = c.getLong(index++);

        subTask.executorId = c.getLong(index++);
        // The end_time column is read into deadline.
        subTask.deadline = c.getLong(index++);
        subTask.isComplete = (c.getInt(index++) != 0);
        subTask.isDeleted = (c.getInt(index++) != 0);
        subTask.createTime = c.getLong(index++);

        subTask.completeTime = c.getLong(index++);
        subTask.updateTime = c.getLong(index++);
        // noSendMsg is kept as an int, unlike the boolean flags above.
        subTask.noSendMsg = c.getInt(index++);
        subTask.action = (byte) c.getInt(index++);

        // The last column is read without incrementing index.
        subTask.syncState = c.getInt(index);

        return subTask;
    }

    /**
     * Get local subtask list for specified task
     *
     * @param taskId task id
     * @return ReturnData with local subtask list
     */
    public ReturnData<List<SubTask>> getSubTaskList(long taskId) {
        ReturnData<List<SubTask>> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null == db) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
            } else {
                // taskId is a long, so it is joined straight into the clause and no selectionArgs
                // are needed.
                String selection = "is_deleted= 0 AND task_id=" + taskId;
                // Subtasks come back in creation order, oldest first.
                String orderBy = "create_time ASC";
                cursor = NBSSQLiteInstrumentation.query(db, "sub_task", QUERY_COLUMNS, selection, null, null, null, orderBy);
                List<SubTask> dataList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    SubTaskInternal internal = getInternal(cursor);
                    // getInternal returns times exactly as stored, so the conversion is applied
                    // here for each row before it reaches the caller.
                    internal.convertUTCTimeToLocal();
                    dataList.add(internal);
                }
                // A task with no subtasks gives code 0 and an empty list.
                result.setCode(0).setData(dataList);
                LogUtil.i(TAG, "get unsynced mf success: count = %d", dataList.size());
            }
        } catch (Exception e) {
            // An exception from the query or from the conversion yields 601, and no partial list
            // is returned.
            result.setCode(601);
            LogUtil.e(TAG, "get unsynced mf exception: %s", e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Get sub task list
     *
     * @param taskUid task uid
     * @return ReturnData with sub task list
     */
    public ReturnData<List<SubTask>> getSubTaskList(String taskUid) {
        ReturnData<List<SubTask>> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null == db) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
            } else {
                // The uid is bound through selectionArgs, so it needs no quoting in the clause.
                // task_id holds the task's internal id, so the uid is looked up in the task table.
                String selection = "is_deleted= 0 AND task_id in (select internal_id from task where uid=?)";
                // String.valueOf turns a null taskUid into the text "null" instead of putting a
                // null into selectionArgs, so the query then matches only a task with that uid
                // text.
                String[] selectionArgs = {String.valueOf(taskUid)};
                String orderBy = "create_time ASC";
                // If several task rows share the uid, the subtasks of all of them are returned
                // together.
                cursor = NBSSQLiteInstrumentation.query(db, "sub_task", QUERY_COLUMNS, selection, selectionArgs, null, null, orderBy);
                List<SubTask> dataList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    SubTaskInternal internal = getInternal(cursor);
                    // Times are converted exactly as in the internal-id overload.
                    internal.convertUTCTimeToLocal();
                    dataList.add(internal);
                }
                result.setCode(0).setData(dataList);
                LogUtil.i(TAG, "get unsynced mf success: count = %d", dataList.size());
            }
        } catch (Exception e) {
            result.setCode(601);
            LogUtil.e(TAG, "get unsynced mf exception: %s", e.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Get complete percent for specific task
     *
     * @param taskId task id
     * @return percent
     */
    public ReturnData<Integer> getCompletePercent(long taskId) {
        ReturnData<Integer> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null == db) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
            } else {
                // Uses the same filter as getSubTaskList(long), so deleted subtasks are not
                // counted.
                String selection = "is_deleted= 0 AND task_id=" + taskId;
                String orderBy = "create_time ASC";
                // Only the completion flag is needed for counting.
                String[] queryColumns = {"is_complete"};
                cur = NBSSQLiteInstrumentation.query(db, "sub_task", queryColumns, selection, null, null, null, orderBy);
                // total is incremented only for incomplete rows, so the full count is
                // completeCount + total.
                int total =0;
                int completeCount = 0;
                while (cur.moveToNext()) {
                    boolean isComplete = (cur.getInt(0) != 0);
                    if (isComplete) {
                        completeCount++;
                    } else {
                        total++;
                    }
                }
                int percent = 0;
                // The guard also keeps the division away from zero: a task with no subtasks, or
                // with none complete, gives 0. Integer division truncates, so 2 of 3 complete
                // gives 200 / 3 = 66.
                if (completeCount > 0) {
                    percent = completeCount * 100 / (completeCount + total);
                }

                result.setCode(0).setData(percent);
                LogUtil.i(TAG, "get percent success: percent = %d", percent);
            }
        } catch (Exception e) {
            result.setCode(601);
            LogUtil.e(TAG, "get percent exception: %s", e.getMessage());
        } finally {
            if (null != cur) {
                cur.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Modify specified tasks' executor when local user quit mf
     *
     * @param taskIds task internal ids
     * @param executorId user id to reset
     * @return number of affected rows
     */
    public ReturnData<Integer> onMemberQuitMf(long[] taskIds, long executorId) {
        ReturnData<Integer> result = new ReturnData<>();

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (null != db) {
                // StrUtil.longArrayToStr supplies the text placed inside IN (...). The ids are
                // longs, so they need no quoting.
                String internalIdStr = StrUtil.longArrayToStr(taskIds);
                String selection = "task_id in (" + internalIdStr +")";
                // Despite its name, selectionArgs holds the whole WHERE clause. Its single ? is
                // bound to executorId through exeIds.
                String selectionArgs = selection + " AND executor_id = ?";
                String[] exeIds = {String.valueOf(executorId)};
                ContentValues updateValues = new ContentValues();
                // Matching rows are unassigned by setting executor_id to 0.
                updateValues.put("executor_id", 0);
                // Each matched row also gets sync_state 0, action_type 11 and the current time as
                // update_time.
                updateValues.put("sync_state", (byte) 0);
                updateValues.put("update_time", DateUtil.getCurrentTimeMillis());
                updateValues.put("action_type", (byte) 11);

                // The clause has no is_deleted test, so deleted subtasks of those tasks are
                // updated as well. The call returns the number of rows changed, which is 0 when
                // nothing matches.
                int count = NBSSQLiteInstrumentation.update(db, tableName, updateValues, selectionArgs, exeIds);
                result.setCode(0).setData(count);
                LogUtil.i(TAG, "update data success, count: %d", count);
            } else {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
            }
        } catch (Exception e) {
            // If an exception occurs, no row count is returned, only code 601.
            result.setCode(601);
            LogUtil.e(TAG, "update data exception: %s", e.getMessage());
        } finally {
            if (null != db) {
                dbHelper.close(db);
            }
        }

        return result;
    }
}
