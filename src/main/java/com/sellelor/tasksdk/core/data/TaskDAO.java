/*
 * Reads and updates rows of the "task" table on top of SyncDAO, and every public method returns a
 * ReturnData. The code is usually 0 on success, 602 when no database handle is obtained and 601
 * when an exception is caught, and a few paths pass through another DAO's code. The public methods
 * open a database through dbHelper, build a selection or raw SQL string and walk the cursor. In
 * finally they close whatever cursor they hold before handing the database back with
 * dbHelper.close. Rows become TaskInternal objects through the positional reader getInternal, so
 * every SELECT must start with the QUERY_COLUMNS columns in that order; the join-based readers
 * then fetch extra aliased columns by name. Private SQL builders write "?" markers and push the
 * matching values onto a caller-supplied list in the same order, and the filter methods consult
 * the attention DAO and group tasks into Category buckets through TaskUtil.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.SmartFilterRule;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.util.TaskUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds the generic SyncDAO to TaskInternal rows of the "task" table; the annotation belongs to
 * the same instrumentation library whose static wrappers stand in for the direct SQLiteDatabase
 * query, rawQuery and update calls below.
 */
@NBSInstrumented
public class TaskDAO extends SyncDAO<TaskInternal> {
    /**
     * Log tag handed to the base class through setTAG in the constructor and used by every log
     * call in this class.
     */
    private static final String TAG = TaskDAO.class.getSimpleName();
    /**
     * Projection for single-table queries, and a contract with getInternal, which reads by
     * position: index 0 is uid, index 9 is end_time (stored as deadline), index 22 is action_type
     * and index 23 is sync_state. Adding, removing or reordering a name needs the same change in
     * getInternal and in every hand-written SELECT list built below, or values land in the wrong
     * fields.
     */
    private static final String[] QUERY_COLUMNS = {
            // SUPPRESS CHECKSTYLE
            "uid", "internal_id", "task_name", "task_desc", "mf_id", "creator_id", "site_id", "executor_id", "order_num",
            "end_time", "is_star", "is_complete", "is_archived", "is_deleted", "complete_time", "complete_uid",
            "complete_pct", "create_time", "update_time", "is_exist_comment", "is_exist_attach", "no_send_msg",
            "action_type", "sync_state"
    };

    private static final String CHECK_SQL = "select uid from task where task_id = ?";

    /**
     * The table name "task" goes to SyncDAO, which exposes it as tableName for the queries and
     * updates in this class.
     */
    public TaskDAO(DBManager dbHelper) {
        super(dbHelper, "task");
        setTAG(TAG);
    }

    /**
     * Returns the shared static array itself, not a copy, so callers must not modify its elements.
     */
    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    /**
     * Maps the current cursor row to a TaskInternal by reading columns in QUERY_COLUMNS order with
     * a running index. Integer flags become booleans through "!= 0", and action_type is narrowed
     * to a byte. The cursor must already be positioned on a row.
     */
    @Override
    protected TaskInternal getInternal(Cursor c) {
        TaskInternal task = new TaskInternal();

        // i is post-incremented on each read, so the order of the assignments below must mirror
        // the projection exactly; swapping two lines silently swaps their values.
        int i = 0;
        task.uid              = c.getString(i++);
        task.internalId       = c.getLong(i++);
        task.taskName         = c.getString(i++);
        task.taskDesc         = c.getString(i++);
        task.internalMfId     = c.getLong(i++);
        task.creatorId        = c.getLong(i++);
        task.siteId           = c.getInt(i++);
        task.executorId       = c.getLong(i++);
        task.orderNum         = c.getLong(i++);
        task.deadline            = c.getLong(i++);
        task.isStar           = c.getInt(i++) != 0;
        task.isComplete       = c.getInt(i++) != 0;
        task.isArchived       = c.getInt(i++) != 0;
        task.isDeleted        = c.getInt(i++) != 0;
        task.completeTime     = c.getLong(i++);
        task.completeUserId   = c.getLong(i++);
        task.completePercent  = c.getInt(i++);
        task.createTime       = c.getLong(i++);
        task.updateTime       = c.getLong(i++);
        task.isExistComment   = c.getInt(i++) != 0;
        task.isExistAttach    = c.getInt(i++) != 0;
        task.noSendMsg        = c.getInt(i++);
        // The integer action_type is cast to byte; onMemberQuitMf writes this column as a byte
        // value, so values fit without loss.
        task.action           = (byte) c.getInt(i++);
        task.syncState        = c.getInt(i++);

        return task;
    }

    /**
     * Used on cursors from the smart-filter SQL builders, which append mf_uid, mf_name and
     * mf_order_num after the task columns. These extras are looked up by name, so their position
     * does not matter, but the aliases must match exactly.
     */
    private TaskInternal getSmartTaskInternal(Cursor c) {
        TaskInternal task = getInternal(c);
        task.mfId          = c.getString(c.getColumnIndex("mf_uid"));
        task.mfName        = c.getString(c.getColumnIndex("mf_name"));
        task.mfOrderNum    = c.getLong(c.getColumnIndex("mf_order_num"));
        return task;
    }

    /**
     * For cursors from getTagQuerySQL, which selects mf_uid and mf_name but no member order
     * column, so mfOrderNum is filled from the task's own internal mf id.
     */
    private TaskInternal getTagTaskInternal(Cursor c) {
        TaskInternal task = getInternal(c);
        task.mfId = c.getString(c.getColumnIndex("mf_uid"));
        task.mfName = c.getString(c.getColumnIndex("mf_name"));
        task.mfOrderNum = task.internalMfId;
        return task;
    }

    /**
     * Same mapping as the tag reader, applied to cursors from getContactQuerySQL, whose SELECT
     * also has no order alias.
     */
    private TaskInternal getContactTaskInternal(Cursor c) {
        TaskInternal task = getInternal(c);
        task.mfId = c.getString(c.getColumnIndex("mf_uid"));
        task.mfName = c.getString(c.getColumnIndex("mf_name"));
        task.mfOrderNum = task.internalMfId;
        return task;
    }

    /**
     * Returns the tasks of one mf id that are not deleted, completed or archived, highest
     * order_num first, as Task objects with their times converted from UTC to local. The id is
     * concatenated into the selection as a number, so no selection arguments are bound.
     */
    public ReturnData<List<Task>> queryTaskList(long mfIid) {
        ReturnData<List<Task>> result = new ReturnData<List<Task>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            // A null handle gives code 602 and an early return; finally still runs, but db is null
            // there, so nothing is closed.
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            // Example: mfIid 42 produces "is_deleted= 0 AND mf_id=42 AND is_complete=0 AND
            // is_archived=0".
            String selection = "is_deleted= 0 AND " + "mf_id" + "=" + mfIid
                    + " AND " + "is_complete" + "=0" + " AND " + "is_archived" + "=0";
            String orderBy = "order_num DESC";
            c = NBSSQLiteInstrumentation.query(db, this.tableName, QUERY_COLUMNS, selection, null, null, null, orderBy);
            List<Task> dataList = new ArrayList<Task>();
            while (c.moveToNext()) {
                TaskInternal task = this.getInternal(c);
                // Each object is converted from UTC to local before it is handed out, so this list
                // never mixes UTC and local values.
                task.convertUTCTimeToLocal();
                dataList.add(task);
            }

            // Code 0 with an empty list means the query ran and found nothing; an empty result is
            // not treated as an error.
            result.setCode(0);
            result.setData(dataList);
            LogUtil.i(TAG, "get data list success: count = %d", dataList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "get data list exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            // The cursor is closed before the database goes back to dbHelper; the same order holds
            // on the success path and on the exception path.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }
    /**
     * Same selection, ordering and UTC conversion as queryTaskList(long), but typed as
     * TaskInternal so callers such as onMemberQuitMf can read internalId without casting.
     */
    public ReturnData<List<TaskInternal>> queryTaskListByMf(long mfIid) {
        ReturnData<List<TaskInternal>> result = new ReturnData<List<TaskInternal>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String selection = "is_deleted= 0 AND " + "mf_id" + "=" + mfIid
                    + " AND " + "is_complete" + "=0" + " AND " + "is_archived" + "=0";
            String orderBy = "order_num DESC";
            c = NBSSQLiteInstrumentation.query(db, this.tableName, QUERY_COLUMNS, selection, null, null, null, orderBy);
            List<TaskInternal> dataList = new ArrayList<TaskInternal>();
            while (c.moveToNext()) {
                TaskInternal task = this.getInternal(c);
                task.convertUTCTimeToLocal();
                dataList.add(task);
            }

            result.setCode(0);
            result.setData(dataList);
            LogUtil.i(TAG, "get data list success: count = %d", dataList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "get data list exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }
    /**
     * Fetches the tasks whose internal_id is in the given array, highest order_num first. Unlike
     * the mf queries, it applies no deleted, complete or archived filter. It also leaves times in
     * UTC, because convertUTCTimeToLocal is never called on these rows.
     */
    public ReturnData<List<TaskInternal>> queryTaskList(long[] taskIdArr) {
        ReturnData<List<TaskInternal>> result = new ReturnData<List<TaskInternal>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String whereCol = "internal_id";
            // The ids are written into the IN list as literal text produced by
            // StrUtil.longArrayToStr rather than bound as arguments, so the query call below
            // receives null selection arguments.
            String selection = whereCol + " in (" + StrUtil.longArrayToStr(taskIdArr) + ")";
            String orderBy = "order_num DESC";
            c = NBSSQLiteInstrumentation.query(db, this.tableName, QUERY_COLUMNS, selection, null, null, null, orderBy);
            List<TaskInternal> dataList = new ArrayList<TaskInternal>();
            while (c.moveToNext()) {
                TaskInternal task = this.getInternal(c);
                dataList.add(task);
            }

            result.setCode(0);
            result.setData(dataList);
            LogUtil.i(TAG, "query task list success: count = %d", dataList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "query task list exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Lists the completed, non-deleted, non-archived tasks of one mf id, most recently completed
     * first, with times converted to local. startTime and endTime are exclusive bounds on
     * complete_time, and a value of 0 or less disables that bound. A pageCount of 0 or less means
     * no LIMIT.
     */
    public ReturnData<List<Task>> queryCompleteTaskList(long mfId, long startTime, long endTime, int pageCount) {
        ReturnData<List<Task>> result = new ReturnData<List<Task>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            StringBuilder selection = new StringBuilder();
            // Arguments must be added in the same order as their "?" markers: mf_id first, then
            // the start bound, then the end bound.
            List<String> selectionArgs = new ArrayList<String>(3);

            selection.append("is_deleted").append('=').append(0);
            selection.append(" AND ").append("is_archived").append('=').append(0);
            selection.append(" AND ").append("is_complete").append("=").append(1);

            selectionArgs.add(String.valueOf(mfId));
            selection.append(" AND ").append("mf_id").append(" = ? ");

            // Example: startTime 1000 and endTime 0 give the arguments [mfId, "1000"] and only
            // "complete_time > ?", so a task completed at exactly 1000 is excluded.
            if (startTime > 0) {
                selection.append(" AND ").append("complete_time").append(" > ?");
                selectionArgs.add(String.valueOf(startTime));
            }
            if (endTime > 0) {
                selection.append(" AND ").append("complete_time").append(" < ?");
                selectionArgs.add(String.valueOf(endTime));
            }

            String limit = null;
            // The limit travels as a string; leaving it null sends no LIMIT, so the query returns
            // every matching row.
            if (pageCount > 0) {
                limit = String.valueOf(pageCount);
            }

            String orderBy = "complete_time DESC";
            // Arguments follow SQLiteDatabase.query's table, columns, selection, args, groupBy,
            // having, orderBy and limit order, with groupBy and having left null.
            c = NBSSQLiteInstrumentation.query(
                    db, this.tableName, QUERY_COLUMNS, selection.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    null, null, orderBy, limit
            );
            List<Task> dataList = new ArrayList<Task>();
            while (c.moveToNext()) {
                TaskInternal task = this.getInternal(c);
                task.convertUTCTimeToLocal();
                dataList.add(task);
            }

            result.setCode(0);
            result.setData(dataList);
            LogUtil.i(TAG, "get complete list success: count = %d", dataList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "get complete list exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Rewrites references from oldDataId to dataId in six related tables, touching only the
     * reference column of each: sub_task.task_id, attach.task_id, notify_msg.data_id,
     * task_attention.task_id, task_relevance.to_tid and task_source.task_id. It works on the
     * caller's database handle and neither opens nor closes it. It returns true whatever each
     * update counts, including zero, and an exception from any update propagates to the caller.
     */
    @Override
    protected boolean updateInternalFK(SQLiteDatabase db, long oldDataId, long dataId) {
        //update subtask.task_id
        ContentValues values = new ContentValues();
        values.put("task_id", dataId);

        String whereClause = "task_id= ? ";
        String[] whereArgs = {String.valueOf(oldDataId)};
        int count = NBSSQLiteInstrumentation.update(db, "sub_task", values, whereClause, whereArgs);
        LogUtil.i(TAG, "update subtask.task_id count: %d", count);

        //update attach.task_id
        values.clear();
        values.put("task_id", dataId);
        whereClause = "task_id= ?";
        whereArgs = new String[]{ String.valueOf(oldDataId) };
        count = NBSSQLiteInstrumentation.update(db, "attach", values, whereClause, whereArgs);
        LogUtil.i(TAG, "update attach.task_id count: %d", count);

        //update notify.data_id
        values.clear();
        // notify_msg names its reference column data_id rather than task_id, so both the value
        // column and the where clause change for this table.
        values.put("data_id", dataId);
        whereClause = "data_id= ?";
        whereArgs = new String[]{ String.valueOf(oldDataId) };
        count = NBSSQLiteInstrumentation.update(db, "notify_msg", values, whereClause, whereArgs);
        LogUtil.i(TAG, "update notify.data_id count: %d", count);

        //update task attention.task_id
        values.clear();
        values.put("task_id", dataId);
        whereClause = "task_id= ?";
        whereArgs = new String[]{ String.valueOf(oldDataId) };
        count = NBSSQLiteInstrumentation.update(db, "task_attention", values, whereClause, whereArgs);
        LogUtil.i(TAG, "update task attention.task_id count: %d", count);

        //update task relevance.to_tid
        values.clear();
        // In task_relevance only the to_tid column is rewritten.
        values.put("to_tid", dataId);
        whereClause = "to_tid= ?";
        whereArgs = new String[]{ String.valueOf(oldDataId) };
        count = NBSSQLiteInstrumentation.update(db, "task_relevance", values, whereClause, whereArgs);
        LogUtil.i(TAG, "update task relevance.to_tid count: %d", count);

        //update task source task id
        values.clear();
        values.put("task_id", dataId);
        whereClause = "task_id= ?";
        whereArgs = new String[]{ String.valueOf(oldDataId) };
        count = NBSSQLiteInstrumentation.update(db, "task_source", values, whereClause, whereArgs);
        LogUtil.i(TAG, "update task source task id count: %d", count);

        return true;
    }

    /**
     * Unassigns one member from the tasks of one mf id. Rows with that executor get executor_id 0,
     * sync_state 0, update_time set to now and action_type 11, and the number of updated rows is
     * returned as data. It then collects the ids of the mf's open tasks through queryTaskListByMf
     * and hands them, with the user id, to the sub-task DAO. Example: if user 5 executed 3 tasks
     * in mf 9, the data is 3, and every open task of mf 9 is forwarded, whether or not user 5 was
     * its executor.
     */
    public ReturnData<Integer> onMemberQuitMf(long mfId, long userId) {
        ReturnData<Integer> result = new ReturnData<Integer>();
        SQLiteDatabase db = null;
        try {
            // A writable handle is needed because the first step is an UPDATE; the later read
            // inside queryTaskListByMf opens and closes its own readable handle.
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String whereClause = "mf_id= ? AND " + "executor_id= ?";
            String[] whereArgs = {String.valueOf(mfId), String.valueOf(userId)};

            ContentValues values = new ContentValues();
            values.put("executor_id", 0);
            values.put("sync_state", (byte) 0);
            // update_time takes the current millisecond clock from DateUtil, the same value for
            // every row changed by this update.
            values.put("update_time", DateUtil.getCurrentTimeMillis());
            values.put("action_type", (byte) 11);

            int count = NBSSQLiteInstrumentation.update(db, tableName, values, whereClause, whereArgs);

            // The result is marked successful before the sub-task step runs. If that step throws,
            // the catch block replaces the code with 601 even though the task rows are already
            // updated.
            result.setCode(0).setData(count);
            LogUtil.i(TAG, "update data success, count: %d", count);

            ReturnData<List<TaskInternal>> queryResult = this.queryTaskListByMf(mfId);
            // If the lookup fails, the sub-task step is skipped and the method still reports code
            // 0 with the task count.
            if (queryResult.isOK()) {
                List<TaskInternal> taskList = queryResult.getData();
                // The array is sized to the list, so each internalId lands at the next index; an
                // empty list produces an empty array, which is still passed on.
                long[] taskIdArr = new long[taskList.size()];
                int i = 0;
                for (TaskInternal task : taskList) {
                    taskIdArr[i++] = task.internalId;
                }

                DBManager.instance().getSubTaskDAO().onMemberQuitMf(taskIdArr, userId);

            }


        } catch (Exception e) {
            LogUtil.e(TAG, "update data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Runs a smart-filter query and returns tasks grouped by Category. When the rule's attention
     * condition is negative, only tasks attended by the user cached in CacheManager are
     * considered, which is not necessarily the userId argument. An empty attention set returns
     * code 0 with an empty map, and a failed attention lookup passes its code through. userId
     * joins mf_mem_relation, so only tasks in manifests where that user is a non-deleted member
     * come back.
     */
    public ReturnData<Map<Category, List<Task>>> queryTaskListByFilter(
            SmartFilterRule filterRule, long userId, String startUid, int pageCount
    ) {
        ReturnData<Map<Category, List<Task>>> result = new ReturnData<Map<Category, List<Task>>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String[] selectionArgs;
            List<String> selectionArgsList = new ArrayList<String>();
            String sql;
            Map<Category, List<Task>> container = new HashMap<Category, List<Task>>();
            // A negative value switches to the attended-task builder; zero or a positive value
            // skips the attention lookup and applies the full rule.
            if (filterRule.getAttentionIdCondition() < 0) {
                ReturnData<long[]> queryResult = DBManager.instance().getAttenDAO().queryTaskIds(CacheManager.instance().getUserId());
                if (queryResult.isOK()) {
                    // Returning here avoids building an IN list with no ids; the caller gets
                    // success with an empty map rather than unrestricted tasks.
                    if (queryResult.getData().length == 0) {
                        result.setCode(0);
                        result.setMultiData(container);
                        return result;
                    }
                    sql = getFilterRuleQuerySQLByTaskid(filterRule, userId, queryResult.getData(), pageCount, selectionArgsList);
                    // Arguments are read from the list only after the builder returns, because the
                    // builder appends them as it writes each "?".
                    selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
                    c = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
                } else {
                    result.setCode(queryResult.getCode());
                    return result;
                }

            } else {
                sql = getFilterRuleQuerySQL(filterRule, userId, pageCount, selectionArgsList);
                selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
                c = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);

            }

            // Each row goes through the smart reader, which relies on the mf_uid, mf_name and
            // mf_order_num aliases that both filter builders select.
            while (c.moveToNext()) {
                TaskInternal task = this.getSmartTaskInternal(c);
                addContainer(container, task, filterRule);
            }

            result.setCode(0);
            result.setMultiData(container);
            // container.size() counts categories, not tasks.
            LogUtil.i(TAG, "query task list by filter success: count = %d", container.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "query task list by filter exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Adds a task to the list for the Category that TaskUtil derives from the task and the rule,
     * creating that list on first use. Each list keeps the order in which tasks arrive, so the SQL
     * ORDER BY decides the order inside every bucket. The map is changed in place.
     */
    public static void  addContainer(
            Map<Category, List<Task>> container, TaskInternal task, SmartFilterRule rule
    ) {
        Category category = TaskUtil.getTaskCategory(task, rule);

        if (!container.containsKey(category)) {
            List<Task> taskList = new ArrayList<Task>();
            taskList.add(task);
            container.put(category, taskList);
        } else {
            List<Task> taskList = container.get(category);
            taskList.add(task);
            container.put(category, taskList);
        }
    }

    /**
     * Variant used by the contact query: the category comes from the task alone, without a filter
     * rule.
     */
    private void addContainer(Map<Category, List<Task>> container, TaskInternal task) {
        Category category = TaskUtil.getTaskCategory(task);

        if (!container.containsKey(category)) {
            List<Task> taskList = new ArrayList<Task>();
            taskList.add(task);
            container.put(category, taskList);
        } else {
            List<Task> taskList =container.get(category);
            taskList.add(task);
            container.put(category, taskList);
        }
    }

    /**
     * Builds the smart-filter SELECT over task joined to manifest and mf_mem_relation, appending
     * bound values to selectionArgsList in the exact order of their "?" markers; the returned
     * string and the filled list must be used together. Example: user 5, start 100, end 0,
     * show-expired on and mf 7 give the arguments ["5", "100", today 00:00 in millis, "7"],
     * matching "mm.member_id = ?", "end_time >= ?", "end_time < ?" and "mf_id = ?".
     */
    private String getFilterRuleQuerySQL(
            SmartFilterRule filterRule, long userId, int pageCount, List<String> selectionArgsList
    ) {
        // Task columns are listed in QUERY_COLUMNS order with the t. prefix so that getInternal
        // reads them by position; the three aliased manifest and member columns follow at the end.
        StringBuilder builder = new StringBuilder();
        //查询列
        builder.append("SELECT t.").append("uid").append(", t.").append("internal_id").append(", t.").append("task_name")
                .append(", t.").append("task_desc").append(", t.").append("mf_id").append(", t.").append("creator_id")
                .append(", t.").append("site_id").append(", t.").append("executor_id").append(", t.").append("order_num")
                .append(", t.").append("end_time").append(", t.").append("is_star").append(", t.").append("is_complete")
                .append(", t.").append("is_archived").append(", t.").append("is_deleted").append(", t.").append("complete_time")
                .append(", t.").append("complete_uid").append(", t.").append("complete_pct").append(", t.").append("create_time")
                .append(", t.").append("update_time").append(", t.").append("is_exist_comment").append(", t.").append("is_exist_attach").append(", t.").append("no_send_msg")
                .append(", t.").append("action_type").append(", t.").append("sync_state").append(", m.").append("uid").append(" as mf_uid")
                .append(", m.").append("mf_name").append(", mm.")
                .append("order_num").append(" as mf_order_num")
        ;

        //表名
        builder.append(" from ").append("task").append(" as t")
                .append(" inner join ").append("manifest").append(" as m")
                .append(" on t.").append("mf_id").append(" = m.").append("internal_id")
                .append(" and m.").append("is_deleted").append(" = ").append(0)
                .append(" AND m.").append("is_archived").append('=').append(0)

                .append(" inner join ").append("mf_mem_relation").append(" as mm")
                .append(" on m.").append("internal_id").append(" = mm.").append("mf_id")
                .append(" and mm.").append("member_id").append(" = ?")
                .append(" and mm.").append("is_deleted").append(" = ").append(0)
        ;
        // userId is always the first argument, because its "?" sits in the join clause, which
        // comes before every WHERE marker.
        selectionArgsList.add(String.valueOf(userId));

        //where条件
        builder.append(" where t.").append("is_deleted").append('=').append(0)
                .append(" AND t.").append("is_archived").append('=').append(0);

        //任务截止时间范围
        long startTime = filterRule.getStartTimeCondition();
        long endTime = filterRule.getEndTimeCondition();
        // With either bound set, a task matches if its end_time lies inside the bounds or, with
        // show-expired on, if its end_time is positive and before today 00:00. The "1 = 1" seed
        // lets each optional bound start with " AND". Example with start 100, end 200 and
        // show-expired on: " AND ( (1 = 1 AND t.end_time >= ? AND t.end_time <= ?) OR (t.end_time
        // < ? AND t.end_time > 0 ))". If neither bound is positive, show-expired adds nothing.
        if (startTime > 0 || endTime > 0) {
            builder.append(" AND (");
            builder.append( " (");
            builder.append("1 = 1");
            if (startTime > 0) {
                builder.append(" AND t.").append("end_time").append(" >= ?");
                selectionArgsList.add(String.valueOf(startTime));
            }

            if (endTime > 0) {
                builder.append(" AND t.").append("end_time").append(" <= ?");
                selectionArgsList.add(String.valueOf(endTime));
            }
            builder.append(")");
            if(filterRule.isShowExpired()){
                builder.append(" OR (");
                builder.append("t.").append("end_time").append(" < ?")
                        .append(" AND t.").append("end_time").append(" > 0 ");
                builder.append(")");

                // This midnight argument is added only together with its "?" in the OR branch,
                // keeping the list aligned with the markers.
                selectionArgsList.add(String.valueOf(DateUtil.getToday00TimeMillis()));
            }
            builder.append(")");
        }


        //所属清单
        if (filterRule.getMfIdCondition() > 0) {
            // Only positive ids filter, so 0 or a negative value means any mf here, and the
            // creator and executor blocks below follow the same rule.
            builder.append(" AND t.").append("mf_id").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getMfIdCondition()));
        }

        //创建者
        if (filterRule.getCreatorIdCondition() > 0) {
            builder.append(" AND t.").append("creator_id").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getCreatorIdCondition()));
        }

        //执行者
        if (filterRule.getExecutorIdCondition() > 0) {
            builder.append(" AND t.").append("executor_id").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getExecutorIdCondition()));
        }

        //完成状态
        if (filterRule.getCompleteCondition() >= 0) {
            // A zero or positive completion value is bound as given, so 0 matches is_complete = 0;
            // a negative value adds no completion filter at all.
            builder.append(" AND t.").append("is_complete").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getCompleteCondition()));
        }

        //标星
        if (filterRule.isStar()) {
            // The star filter applies only when requested; false does not restrict the result to
            // unstarred tasks.
            builder.append(" AND t.").append("is_star").append(" = ").append(1);
        }

        //排序
        builder.append(" ORDER BY ");
        // Grouping by mf sorts first by the member relation's order_num, keeping the tasks of one
        // mf together before end_time and uid. The trailing ASC applies only to uid, and end_time
        // sorts ascending by SQLite's default.
        if (filterRule.isGroupByMf()) {
            builder.append(" mm.").append("order_num").append(",");
        }

        builder.append(" t.").append("end_time").append(", t.") .append("uid").append(" ASC");

        // LIMIT counts rows, not categories.
        if (pageCount > 0) {
            builder.append(" LIMIT ").append(pageCount);
        }
        return builder.toString();
    }
    /**
     * Uses the same SELECT, joins, time window and ordering as getFilterRuleQuerySQL, restricted
     * to the given attended task ids. Of the rule's other conditions it keeps only completion,
     * with no mf, creator, executor or star filter.
     */
    private String getFilterRuleQuerySQLByTaskid(
            SmartFilterRule filterRule, long userId, long[] taskIdArr,int pageCount, List<String> selectionArgsList
    ) {
        StringBuilder builder = new StringBuilder();
        //查询列
        builder.append("SELECT t.").append("uid").append(", t.").append("internal_id").append(", t.").append("task_name")
                .append(", t.").append("task_desc").append(", t.").append("mf_id").append(", t.").append("creator_id")
                .append(", t.").append("site_id").append(", t.").append("executor_id").append(", t.").append("order_num")
                .append(", t.").append("end_time").append(", t.").append("is_star").append(", t.").append("is_complete")
                .append(", t.").append("is_archived").append(", t.").append("is_deleted").append(", t.").append("complete_time")
                .append(", t.").append("complete_uid").append(", t.").append("complete_pct").append(", t.").append("create_time")
                .append(", t.").append("update_time").append(", t.").append("is_exist_comment").append(", t.").append("is_exist_attach").append(", t.").append("no_send_msg")
                .append(", t.").append("action_type").append(", t.").append("sync_state").append(", m.").append("uid").append(" as mf_uid")
                .append(", m.").append("mf_name").append(", mm.")
                .append("order_num").append(" as mf_order_num")
        ;

        //表名
        builder.append(" from ").append("task").append(" as t")
                .append(" inner join ").append("manifest").append(" as m")
                .append(" on t.").append("mf_id").append(" = m.").append("internal_id")
                .append(" and m.").append("is_deleted").append(" = ").append(0)
                .append(" AND m.").append("is_archived").append('=').append(0)

                .append(" inner join ").append("mf_mem_relation").append(" as mm")
                .append(" on m.").append("internal_id").append(" = mm.").append("mf_id")
                .append(" and mm.").append("member_id").append(" = ?")
                .append(" and mm.").append("is_deleted").append(" = ").append(0)
        ;
        // As in the other builder, userId must go in before any WHERE argument.
        selectionArgsList.add(String.valueOf(userId));

        //where条件
        builder.append(" where t.").append("is_deleted").append('=').append(0)
                .append(" AND t.").append("is_archived").append('=').append(0);

        //关注的任务id
        if (taskIdArr.length > 0) {
            // The ids are inserted as literal text and add nothing to selectionArgsList;
            // queryTaskListByFilter returns before calling this with an empty array, and the
            // length check keeps an empty one from writing "in ()".
            builder.append(" AND t.").append("internal_id").append(" in (")
                    .append(StrUtil.longArrayToStr(taskIdArr))
                    .append(")");
        }


        //任务截止时间范围
        long startTime = filterRule.getStartTimeCondition();
        long endTime = filterRule.getEndTimeCondition();
        // Same time-window logic and argument order as getFilterRuleQuerySQL.
        if (startTime > 0 || endTime > 0) {
            builder.append(" AND (");
            builder.append( " (");
            builder.append("1 = 1");
            if (startTime > 0) {
                builder.append(" AND t.").append("end_time").append(" >= ?");
                selectionArgsList.add(String.valueOf(startTime));
            }

            if (endTime > 0) {
                builder.append(" AND t.").append("end_time").append(" <= ?");
                selectionArgsList.add(String.valueOf(endTime));
            }
            builder.append(")");
            if(filterRule.isShowExpired()){
                builder.append(" OR (");
                builder.append("t.").append("end_time").append(" < ?")
                        .append(" AND t.").append("end_time").append(" > 0 ");
                builder.append(")");

                selectionArgsList.add(String.valueOf(DateUtil.getToday00TimeMillis()));
            }
            builder.append(")");
        }


        //完成状态
        if (filterRule.getCompleteCondition() >= 0) {
            builder.append(" AND t.").append("is_complete").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getCompleteCondition()));
        }

        //排序
        builder.append(" ORDER BY ");
        if (filterRule.isGroupByMf()) {
            builder.append(" mm.").append("order_num").append(",");
        }

        builder.append(" t.").append("end_time").append(", t.") .append("uid").append(" ASC");
        if (pageCount > 0) {
            builder.append(" LIMIT ").append(pageCount);
        }
        return builder.toString();
    }

    /**
     * Counts open tasks (incomplete, not deleted, not archived) per manifest uid among manifests
     * not marked deleted, optionally only overdue ones. A manifest with no matching task is absent
     * from the map rather than present with 0.
     */
    public ReturnData<Map<String, Integer>> queryMfNum(boolean isQueryExpireNum) {
        ReturnData<Map<String, Integer>> result = new ReturnData<Map<String, Integer>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.e(TAG, "get database failed");
                result.setCode(602);
                return result;
            }
            // The SQL embeds today's midnight as a literal instead of binding it, so rawQuery
            // receives null arguments.
            final String sql = getNumQuerySQL(isQueryExpireNum);
            c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
            Map<String, Integer> numMap = new HashMap<String, Integer>();
            // Column 0 is m.uid and column 1 the count, read by position; GROUP BY m.uid yields
            // one row per uid, so no entry is overwritten.
            while (c.moveToNext()) {
                int index = 0;
                final String mfUid = c.getString(index++);
                final int num = c.getInt(index++);
                numMap.put(mfUid, num);
            }
            result.setCode(0);
            result.setData(numMap);

            LogUtil.i(TAG, "query mf num success: %d, isQueryExpireNum: %b", numMap.size(), isQueryExpireNum);
        } catch (Exception e) {
            LogUtil.e(TAG, "query mf num exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    private String getNumQuerySQL(boolean isQueryExpireNum) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT m.").append("uid").append(", count(t.").append("internal_id").append(")")
                ;

        //table
        builder.append(" FROM ").append("task").append(" t")
                .append(" INNER JOIN ").append("manifest").append(" m ")
                .append(" ON t.").append("mf_id").append(" = m.").append("internal_id")
        ;

        //where条件
        builder.append(" WHERE t.").append("is_complete").append(" = ").append(0)
                .append(" AND t.").append("is_deleted").append(" = ").append(0)
                .append(" AND t.").append("is_archived").append('=').append(0)
                .append(" AND m.").append("is_deleted").append(" = ").append(0)

        ;
        //查询过期任务
        if (isQueryExpireNum) {
            // Overdue means end_time is positive and earlier than today's 00:00 from DateUtil.
            // Example: if today begins at T, a task due at T-1 counts and one due at T does not.
            final long todayBeginTime = DateUtil.getToday00TimeMillis();
            builder.append(" AND (")
                    .append(" t.").append("end_time").append(" > 0")
                    .append(" AND t.").append("end_time").append(" < ").append(todayBeginTime)
                    .append(")");
        }

        //group by
        builder.append(" GROUP BY m.").append("uid");

        return builder.toString();
    }
    /**
     * Returns a single count for a smart filter and follows the same attention branch as
     * queryTaskListByFilter. A negative attention condition limits the count to tasks attended by
     * the cached user, an empty attention set gives 0 directly, and a failed lookup passes its
     * code through. mfIds restricts manifests only when the rule names none, and isQueryExpireNum
     * further limits the count to overdue tasks.
     */
    public ReturnData<Integer> queryNumByFilter(SmartFilterRule filterRule, long[] mfIds,
                                                final boolean isQueryExpireNum) {
        ReturnData<Integer> result = new ReturnData<Integer>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }
            String sql;
            String[] selectionArgs;
            List<String> selectionArgsList = new ArrayList<String>();
            if (filterRule.getAttentionIdCondition() < 0) {
                // The attention lookup uses the user cached in CacheManager; this method has no
                // user parameter.
                ReturnData<long[]> queryResult = DBManager.instance().getAttenDAO().queryTaskIds(CacheManager.instance().getUserId());
                if (queryResult.isOK()) {
                    if (queryResult.getData().length == 0) {
                        result.setCode(0);
                        result.setData(0);
                        return result;
                    }
                    sql = getFilterQueryNumSQLByTaskid(
                            filterRule, mfIds, queryResult.getData(), isQueryExpireNum, selectionArgsList
                    );

                    selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
                    c = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
                } else {
                    result.setCode(queryResult.getCode());
                    return result;
                }

            } else {
                sql = getFilterQueryNumSQL(filterRule, mfIds, isQueryExpireNum, selectionArgsList);
                selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);
                c = NBSSQLiteInstrumentation.rawQuery(db, sql, selectionArgs);
            }

            // If the cursor has no first row, the code becomes 600 and no data is set.
            if (c.moveToFirst()) {
                final int num = c.getInt(0);
                result.setCode(0);
                result.setData(num);
                LogUtil.d(TAG, "query num success: count = %d", num);
            } else {
                result.setCode(600);
                LogUtil.e(TAG, "invalid num query cursor empty");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "query num exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }
    /**
     * Count counterpart of getFilterRuleQuerySQL over the task table alone, with no join, ORDER BY
     * or LIMIT, so manifest membership and manifest state are not part of this count. Placeholders
     * are added in this order: start, end, midnight for show-expired, midnight for overdue, mf id,
     * creator, executor, completion.
     */
    private String getFilterQueryNumSQL(
            SmartFilterRule filterRule, long[] mfIds, final boolean isQueryExpireNum,
            List<String> selectionArgsList
    ) {
        StringBuilder builder = new StringBuilder();
        //查询列
        builder.append("SELECT COUNT(t.").append("internal_id").append(")");

        //表名
        builder.append(" from ").append("task").append(" t")
        ;

        //where条件
        builder.append(" where t.").append("is_deleted").append('=').append(0)
                .append(" AND t.").append("is_archived").append('=').append(0);

        //任务截止时间范围
        long startTime = filterRule.getStartTimeCondition();
        long endTime = filterRule.getEndTimeCondition();
        if (startTime > 0 || endTime > 0) {
            builder.append(" AND (");
            builder.append( " (");
            builder.append("1 = 1");
            if (startTime > 0) {
                builder.append(" AND t.").append("end_time").append(" >= ?");
                selectionArgsList.add(String.valueOf(startTime));
            }

            if (endTime > 0) {
                builder.append(" AND t.").append("end_time").append(" <= ?");
                selectionArgsList.add(String.valueOf(endTime));
            }
            builder.append(")");
            if(filterRule.isShowExpired()){
                builder.append(" OR (");
                builder.append("t.").append("end_time").append(" < ?")
                        .append(" AND t.").append("end_time").append(" > 0 ");
                builder.append(")");

                selectionArgsList.add(String.valueOf(DateUtil.getToday00TimeMillis()));
            }
            builder.append(")");
        }

        //查询过期任务
        if (isQueryExpireNum) {
            // The overdue filter stacks on the time window, so with both set a task must fall
            // inside the window and also be overdue; here the midnight value is bound, not written
            // as a literal.
            builder.append(" AND (")
                    .append(" t.").append("end_time").append(" > 0")
                    .append(" AND t.").append("end_time").append(" < ?")
                    .append(")");
            selectionArgsList.add(String.valueOf(DateUtil.getToday00TimeMillis()));
        }

        //所属清单
        if (filterRule.getMfIdCondition() > 0) {
            builder.append(" AND t.").append("mf_id").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getMfIdCondition()));
        }else if (mfIds != null && mfIds.length > 0){
            // When the rule names no mf, a non-empty mfIds restricts the count to those manifests
            // as literal ids; null or empty adds no manifest restriction.
            builder.append(" AND t.").append("mf_id").append(" in (")
                    .append(StrUtil.longArrayToStr(mfIds))
                    .append(")");
        }

        //创建者
        if (filterRule.getCreatorIdCondition() > 0) {
            builder.append(" AND t.").append("creator_id").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getCreatorIdCondition()));
        }

        //执行者
        if (filterRule.getExecutorIdCondition() > 0) {
            builder.append(" AND t.").append("executor_id").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getExecutorIdCondition()));
        }

        //完成状态
        if (filterRule.getCompleteCondition() >= 0) {
            builder.append(" AND t.").append("is_complete").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getCompleteCondition()));
        }

        //标星
        if (filterRule.isStar()) {
            builder.append(" AND t.").append("is_star").append(" = ").append(1);
        }


        return builder.toString();
    }
    /**
     * Attended-task version of the count builder: it adds an internal_id IN list of the given ids
     * and otherwise keeps every condition of getFilterQueryNumSQL in the same argument order,
     * including mf, creator, executor and star, unlike getFilterRuleQuerySQLByTaskid.
     */
    private String getFilterQueryNumSQLByTaskid(
            SmartFilterRule filterRule,long[] mfIds,long[] taskIdArr, final boolean isQueryExpireNum,
            List<String> selectionArgsList
    ) {
        StringBuilder builder = new StringBuilder();
        //查询列
        builder.append("SELECT COUNT(t.").append("internal_id").append(")");

        //表名
        builder.append(" from ").append("task").append(" t")
        ;

        //where条件
        builder.append(" where t.").append("is_deleted").append('=').append(0)
                .append(" AND t.").append("is_archived").append('=').append(0);

        //关注任务
        if (taskIdArr.length > 0) {
            // The ids are literal text, so the argument list is unaffected.
            builder.append(" AND t.").append("internal_id").append(" in (")
                    .append(StrUtil.longArrayToStr(taskIdArr))
                    .append(")");
        }

        //任务截止时间范围
        long startTime = filterRule.getStartTimeCondition();
        long endTime = filterRule.getEndTimeCondition();
        if (startTime > 0 || endTime > 0) {
            builder.append(" AND (");
            builder.append( " (");
            builder.append("1 = 1");
            if (startTime > 0) {
                builder.append(" AND t.").append("end_time").append(" >= ?");
                selectionArgsList.add(String.valueOf(startTime));
            }

            if (endTime > 0) {
                builder.append(" AND t.").append("end_time").append(" <= ?");
                selectionArgsList.add(String.valueOf(endTime));
            }
            builder.append(")");
            if(filterRule.isShowExpired()){
                builder.append(" OR (");
                builder.append("t.").append("end_time").append(" < ?")
                        .append(" AND t.").append("end_time").append(" > 0 ");
                builder.append(")");

                selectionArgsList.add(String.valueOf(DateUtil.getToday00TimeMillis()));
            }
            builder.append(")");
        }

        //查询过期任务
        if (isQueryExpireNum) {
            builder.append(" AND (")
                    .append(" t.").append("end_time").append(" > 0")
                    .append(" AND t.").append("end_time").append(" < ?")
                    .append(")");
            selectionArgsList.add(String.valueOf(DateUtil.getToday00TimeMillis()));
        }

        //所属清单
        if (filterRule.getMfIdCondition() > 0) {
            builder.append(" AND t.").append("mf_id").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getMfIdCondition()));
        }else if (mfIds != null && mfIds.length > 0){
            builder.append(" AND t.").append("mf_id").append(" in (")
                    .append(StrUtil.longArrayToStr(mfIds))
                    .append(")");
        }

        //创建者
        if (filterRule.getCreatorIdCondition() > 0) {
            builder.append(" AND t.").append("creator_id").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getCreatorIdCondition()));
        }

        //执行者
        if (filterRule.getExecutorIdCondition() > 0) {
            builder.append(" AND t.").append("executor_id").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getExecutorIdCondition()));
        }

        //完成状态
        if (filterRule.getCompleteCondition() >= 0) {
            builder.append(" AND t.").append("is_complete").append(" = ?");
            selectionArgsList.add(String.valueOf(filterRule.getCompleteCondition()));
        }

        //标星
        if (filterRule.isStar()) {
            builder.append(" AND t.").append("is_star").append(" = ").append(1);
        }


        return builder.toString();
    }

    /**
     * Finds tasks in the given manifests whose name equals the keyword or contains it as a
     * space-separated word, and returns them with local times. With isComplete false, only open
     * tasks are returned and the time bounds apply to end_time. With isComplete true, no
     * completion filter is added and the bounds apply to complete_time. Bounds are exclusive, 0 or
     * less disables them, and a pageCount of 0 or less means no limit.
     */
    public ReturnData<List<TaskInternal>> queryTaskListByTag(
            String keyword, long[] mfIds, long startTime, long endTime, int pageCount, boolean isComplete
    ) {
        ReturnData<List<TaskInternal>> result = new ReturnData<List<TaskInternal>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }
            // The builder writes every value into the SQL itself, so no argument array is passed.
            final String sql = getTagQuerySQL(keyword, mfIds, startTime, endTime, pageCount, isComplete);
            c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
            List<TaskInternal> dataList = new ArrayList<TaskInternal>(c.getCount());
            while (c.moveToNext()) {
                TaskInternal task = this.getTagTaskInternal(c);
                task.convertUTCTimeToLocal();
                dataList.add(task);
            }
            result.setCode(0);
            result.setData(dataList);
            LogUtil.i(TAG, "get task list by tag success: count = %d, tag = %s", dataList.size(), keyword);
        } catch (Exception e) {
            LogUtil.e(TAG, "get task list by tag[%s] exception: %s", keyword, e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }

        return result;
    }
    /**
     * Builds raw SQL with every value written as a literal; mfIds always forms an IN list. The
     * SELECT lists the task columns in QUERY_COLUMNS order plus mf_uid and mf_name, matching
     * getTagTaskInternal.
     */
    private String getTagQuerySQL(
            String keyword, long[] mfIds, long startTime, long endTime, int pageCount, boolean isComplete
    ) {
        StringBuilder builder = new StringBuilder();
        //查询列
        builder.append("SELECT t.").append("uid").append(", t.").append("internal_id").append(", t.").append("task_name")
                .append(", t.").append("task_desc").append(", t.").append("mf_id").append(", t.").append("creator_id")
                .append(", t.").append("site_id").append(", t.").append("executor_id").append(", t.").append("order_num")
                .append(", t.").append("end_time").append(", t.").append("is_star").append(", t.").append("is_complete")
                .append(", t.").append("is_archived").append(", t.").append("is_deleted").append(", t.").append("complete_time")
                .append(", t.").append("complete_uid").append(", t.").append("complete_pct").append(", t.").append("create_time")
                .append(", t.").append("update_time").append(", t.").append("is_exist_comment").append(", t.").append("is_exist_attach").append(", t.").append("no_send_msg")
                .append(", t.").append("action_type").append(", t.").append("sync_state").append(", m.").append("uid").append(" as mf_uid")
                .append(", m.").append("mf_name")
        ;

        //表名
        builder.append(" from ").append("task").append(" as t")
                .append(" inner join ").append("manifest").append(" as m")
                .append(" on t.").append("mf_id").append(" = m.").append("internal_id")
        ;

        //where条件
        builder.append(" where t.").append("is_deleted").append('=').append(0)
                .append(" AND t.").append("is_archived").append('=').append(0);
        //清单
        builder.append(" AND t.").append("mf_id").append(" in (")
                .append(StrUtil.longArrayToStr(mfIds)).append(")");
        //完成状态
        if (!isComplete) {
            // Only the open-task mode filters on completion; completed mode keeps both states and
            // relies on the complete_time bounds and ordering.
            builder.append(" AND t.").append("is_complete").append(" = ").append(0);
        }

        //任务名条件
        // double single quotes so the keyword stays inside the SQL string literal
        String safeKeyword = keyword == null ? null : keyword.replace("'", "''");
        // The four alternatives match the whole name or a space-delimited word. Example: "buy"
        // matches "buy", "buy milk", "go buy" and "go buy milk" but not "buyer", because each LIKE
        // pattern needs a space beside the keyword. SQLite's LIKE ignores ASCII case, while the
        // "=" branch does not.
        builder.append(" AND (");
        builder.append(" t.").append("task_name").append(" = '").append(safeKeyword).append("'");
        builder.append(" OR t.").append("task_name").append(" like '").append(safeKeyword).append(" %'");
        builder.append(" OR t.").append("task_name").append(" like '% ").append(safeKeyword).append("'");
        builder.append(" OR t.").append("task_name").append(" like '% ").append(safeKeyword).append(" %'");
        builder.append(" )");

        //时间范围
        String timeCol;
        // Completed mode bounds and sorts by complete_time, open mode by end_time. Example:
        // isComplete false, start 100 and end 0 add " AND t.end_time > 100".
        if (isComplete) {
            timeCol = "complete_time";
        } else {
            timeCol = "end_time";
        }
        if (startTime > 0) {
            builder.append(" AND t.").append(timeCol).append(" > ").append(startTime);
        }
        if (endTime > 0) {
            builder.append(" AND t.").append(timeCol).append(" < ").append(endTime);
        }

        //排序
        builder.append(" ORDER BY ");
        // Open tasks come earliest deadline first, with ties broken by higher order_num; completed
        // tasks come most recently completed first.
        if (!isComplete) {
            builder.append(" t.").append("end_time").append(", t.").append("order_num").append(" DESC");
        } else {
            builder.append(" t.").append("complete_time").append(" DESC");
        }

        //分页大小
        if (pageCount > 0) {
            builder.append(" LIMIT ").append(pageCount);
        }

        return builder.toString();
    }

    /**
     * Sets executor_id to 0 on the listed task uids whose executor is not a non-deleted member of
     * the workspace manifest. The membership subquery also requires is_shared = 1, so for a
     * manifest that is not shared the subquery is empty and every listed task is cleared. The
     * number of updated rows is returned as data.
     */
    public ReturnData checkAndUpdateExecutor(String[] taskUidArr, long workspaceId) {
        ReturnData result = new ReturnData();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            //update execute user to 0 when the execute user is not in the workspace
            StringBuilder uidPlaceholders = new StringBuilder();
            // One "?" per uid, separated by commas: three uids give "?,?,?", matching the copied
            // array bound as whereArgs in the same order.
            for (int i = 0; i < taskUidArr.length; i++) {
                if (i > 0) {
                    uidPlaceholders.append(',');
                }
                uidPlaceholders.append('?');
            }
            // workspaceId is written into the subquery as a literal number; only the uids are
            // bound.
            String whereClause = "uid in (" + uidPlaceholders + ") AND executor_id not in ( select member_id from mf_mem_relation mm inner join manifest m on m.internal_id = mm.mf_id where mm.mf_id= " + workspaceId + " AND mm.is_deleted=0 AND m.is_shared=1)";
            String[] whereArgs = taskUidArr.clone();

            ContentValues values = new ContentValues();
            values.put("executor_id", 0);

            int count = NBSSQLiteInstrumentation.update(db, tableName, values, whereClause, whereArgs);

            result.setCode(0).setData(count);
            LogUtil.i(TAG, "check and update executor success, count: %d", count);

        } catch (Exception e) {
            LogUtil.e(TAG, "check and update executor exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Lists tasks assigned to one executor across non-deleted, non-archived manifests, grouped
     * into Category buckets by task alone. isComplete selects completed or open tasks exactly and
     * picks complete_time or end_time for the exclusive bounds; 0 or less disables a bound or the
     * limit.
     */
    public ReturnData<Map<Category, List<Task>>> queryContactTaskList(
            long contacterId, long startTime, long endTime, int pageCount, boolean isComplete
    ) {
        ReturnData<Map<Category, List<Task>>> result = new ReturnData<Map<Category, List<Task>>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String sql = getContactQuerySQL(contacterId, startTime, endTime, pageCount, isComplete);
            c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);
            Map<Category, List<Task>> container = new HashMap<Category, List<Task>>();
            while (c.moveToNext()) {
                TaskInternal task = this.getContactTaskInternal(c);
                // Uses the rule-free private addContainer, so categories depend only on each task.
                addContainer(container, task);
            }

            result.setCode(0);
            // The map is stored with setData here, while queryTaskListByFilter stores the same map
            // type with setMultiData.
            result.setData(container);
            LogUtil.i(TAG, "get task list by contacterId[%d] success: count = %d", contacterId, container.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "get task list by contacterId[%d] exception: %s", contacterId, e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * Every value, contacterId included, is a literal in the SQL, so the query runs with null
     * arguments. The SELECT matches getContactTaskInternal: the task columns in order, then mf_uid
     * and mf_name.
     */
    private String getContactQuerySQL(
            long contacterId, long startTime, long endTime, int pageCount, boolean isComplete
    ) {
        StringBuilder builder = new StringBuilder();
        //查询列
        builder.append("SELECT t.").append("uid").append(", t.").append("internal_id").append(", t.").append("task_name")
                .append(", t.").append("task_desc").append(", t.").append("mf_id").append(", t.").append("creator_id")
                .append(", t.").append("site_id").append(", t.").append("executor_id").append(", t.").append("order_num")
                .append(", t.").append("end_time").append(", t.").append("is_star").append(", t.").append("is_complete")
                .append(", t.").append("is_archived").append(", t.").append("is_deleted").append(", t.").append("complete_time")
                .append(", t.").append("complete_uid").append(", t.").append("complete_pct").append(", t.").append("create_time")
                .append(", t.").append("update_time").append(", t.").append("is_exist_comment").append(", t.").append("is_exist_attach").append(", t.").append("no_send_msg")
                .append(", t.").append("action_type").append(", t.").append("sync_state")
                .append(", m.").append("uid").append(" as mf_uid")
                .append(", m.").append("mf_name")
        ;
        //表名
        builder.append(" from ").append("task").append(" as t")
                .append(" inner join ").append("manifest").append(" as m")
                .append(" on t.").append("mf_id").append(" = m.").append("internal_id")
                .append(" and m.").append("is_deleted").append(" = ").append(0)
                .append(" AND m.").append("is_archived").append('=').append(0)

        ;
        //where条件
        builder.append(" where t.").append("is_deleted").append('=').append(0)
                .append(" AND t.").append("is_archived").append('=').append(0)

                .append(" AND t.").append("executor_id").append(" = ").append(contacterId);
        //完成状态
        builder.append(" AND t.").append("is_complete").append(" = ").append(isComplete ? 1 : 0);

        //时间范围
        String timeCol;
        if (isComplete) {
            timeCol = "complete_time";
        } else {
            timeCol = "end_time";
        }
        if (startTime > 0) {
            builder.append(" AND t.").append(timeCol).append(" > ").append(startTime);
        }
        if (endTime > 0) {
            builder.append(" AND t.").append(timeCol).append(" < ").append(endTime);
        }

        //排序
        builder.append(" ORDER BY ");
        // Open tasks are ordered by mf id, then earliest end_time, then higher order_num, which
        // keeps each mf's tasks adjacent; completed tasks come most recently completed first.
        if (!isComplete) {
            builder.append(" t.").append("mf_id").append(" ASC")
                    .append(", t.").append("end_time").append(" ASC")
                    .append(", t.").append("order_num").append(" DESC");
        } else {
            builder.append(" t.").append("complete_time").append(" DESC");
        }

        //分页大小
        if (pageCount > 0) {
            builder.append(" LIMIT ").append(pageCount);
        }

        return builder.toString();
    }

    /**
     * Counts open tasks per executor across non-deleted, non-archived manifests, optionally only
     * overdue ones, keyed by executor_id. Tasks with executor_id 0, the value onMemberQuitMf and
     * checkAndUpdateExecutor write, are left out by the "executor_id > 0" condition, and executors
     * with no matching task are absent from the map.
     */
    public ReturnData<Map<Long, Integer>> queryContactTaskNum(final boolean isQueryExpireNum) {
        ReturnData<Map<Long, Integer>> result = new ReturnData<Map<Long, Integer>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.e(TAG, "get database failed");
                result.setCode(602);
                return result;
            }
            final String sql = getContactNumQuerySQL(isQueryExpireNum);
            c = NBSSQLiteInstrumentation.rawQuery(db, sql, null);

            Map<Long, Integer> numMap = new HashMap<Long, Integer>();
            while (c.moveToNext()) {
                int index = 0;
                // Column 0 is executor_id and column 1 the count; GROUP BY yields one row per
                // executor, so each key is put once.
                final long contacterId = c.getLong(index++);
                final int num = c.getInt(index++);
                numMap.put(contacterId, num);
            }

            result.setCode(0);
            result.setData(numMap);

            LogUtil.i(TAG, "query contact num success: %d, isQueryExpireNum: %b", numMap.size(), isQueryExpireNum);
        } catch (Exception e) {
            LogUtil.e(TAG, "query contact num exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    private String getContactNumQuerySQL(boolean isQueryExpireNum) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT t.").append("executor_id").append(", count(t.").append("internal_id").append(")")
        ;

        //table
        builder.append(" FROM ").append("task").append(" t")
                .append(" INNER JOIN ").append("manifest").append(" m ")
                .append(" ON t.").append("mf_id").append(" = m.").append("internal_id")
        ;

        //where条件
        builder.append(" WHERE t.").append("is_complete").append(" = ").append(0)
                .append(" AND t.").append("is_deleted").append(" = ").append(0)
                .append(" AND t.").append("is_archived").append('=').append(0)
                .append(" AND m.").append("is_deleted").append(" = ").append(0)
                .append(" AND m.").append("is_archived").append('=').append(0)
                .append(" AND t.").append("executor_id").append(" > 0")
        ;
        //查询过期任务
        if (isQueryExpireNum) {
            // Midnight is read once per call and embedded as a literal; a task due at or after it
            // is not counted as overdue.
            final long todayBeginTime = DateUtil.getToday00TimeMillis();
            builder.append(" AND (")
                    .append(" t.").append("end_time").append(" > 0")
                    .append(" AND t.").append("end_time").append(" < ").append(todayBeginTime)
                    .append(")");
        }

        //group by
        builder.append(" GROUP BY t.").append("executor_id");

        return builder.toString();
    }
}
