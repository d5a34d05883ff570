/*
 * Stores which members follow which tasks in the local task_attention table and feeds changes to a
 * server sync step. Local edits go through save and delete, which write every member of a batch
 * inside one transaction and stamp update_time with the current time. onMemberQuitMf soft-deletes
 * one member's rows for all tasks of one group in a single statement, and incoming rows pass
 * through saveInternalList, which updates or inserts by the task and member pair. getUnSyncedList
 * reads rows with sync_state 1 changed after a time mark, grouped per task and action, and
 * getBatchInternal turns each group back into entities. Each method opens its own database handle,
 * closes it in finally, and reports its outcome through ReturnData codes.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.internal.TaskAttentionBatchInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskAttentionInternal;
import com.sellelor.tasksdk.util.DBUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * task_attention表DAO实现类
 */
@NBSInstrumented
public class TaskAttentionDAO extends SyncDAO<TaskAttentionInternal>
{
    /**
     * Log tag, also handed to the base class through setTAG in the constructor.
     */
    private static final String TAG = TaskAttentionDAO.class.getSimpleName();

    /**
     * 构造函数
     * @param dbHelper
     */
    protected TaskAttentionDAO(DBManager dbHelper) {
        // "task_attention" is the table name given to SyncDAO; getUnSyncedList also spells this
        // name inside its raw SQL, so a rename has to change both places.
        super(dbHelper, "task_attention");
        setTAG(TAG);
    }

    /**
     * Column order matters: getInternal reads the cursor by position, so index 0 is internal_id
     * and index 7 is sync_state. Adding, removing or reordering an entry here needs the same
     * change in getInternal.
     */
    private static final String[] QUERY_COLUMNS = new String[]{
            "internal_id",
            "task_id",
            "member_id",
            "is_deleted",
            "update_time",
            "no_send_msg",
            "action_type",
            "sync_state"
    };

    /**
     * 获取查询关注人相关字段
     * @return
     */
    @Override
    protected String[] getQueryColumns() {
        // getUnSyncedList only checks that this array is non-empty before running its own grouped
        // SQL, which does not select these columns.
        return QUERY_COLUMNS;
    }

    /**
     * 从Cursor中构造实体
     * @param c
     * @return
     */
    @Override
    public TaskAttentionInternal getInternal(Cursor c) {
        // Reads columns by position in QUERY_COLUMNS order, so the cursor must come from a query
        // over exactly those columns, as the one in querySingle does; j steps from 0 to 7.
        int j = 0;
        TaskAttentionInternal taskAtten = new TaskAttentionInternal();
        taskAtten.ttId = c.getLong(j++); // .INTERNAL_ID
        taskAtten.internalTaskId = c.getLong(j++); // .TASK_ID
        taskAtten.memberId = c.getLong(j++); // .MEMBER_ID
        // Any non-zero stored value counts as deleted.
        taskAtten.isDeleted = (c.getInt(j++) != 0); // .IS_DELETED
        taskAtten.updateTime = c.getLong(j++); // .UPDATE_TIME
        taskAtten.noSendMsg = c.getInt(j++); // .NO_SEND_MSG
        // Narrowed to byte, so only the low 8 bits of the stored action type survive.
        taskAtten.action = (byte) c.getInt(j++); // .ACTION_TYPE
        taskAtten.syncState = c.getInt(j++); // .SYNC_STATE
        return taskAtten;
    }

    /**
     * 从Cursor中构造批量实体
     * @param c
     * @return TaskAttentionBatchInternal
     */
    public TaskAttentionBatchInternal getBatchInternal(Cursor c) {
        // Expects a row of the grouped query in getUnSyncedList: task_id, action_type,
        // max_update_time, atten_mem_list, in that order. Returns null rather than an empty batch
        // when no usable member entry remains, and getUnSyncedList drops those nulls.
        int j = 0;
        TaskAttentionBatchInternal taskAtten = new TaskAttentionBatchInternal();
        taskAtten.internalTaskId = c.getLong(j++); // .TASK_ID
        taskAtten.action = (byte) c.getInt(j++); // .ACTION_TYPE
        // The latest update_time in the group, not the time of each member row.
        taskAtten.updateTime = c.getLong(j++); // max_update_time
        String memberStr = c.getString(j++); // atten_mem_list
        if (TxtUtil.isEmpty(memberStr)) {
            LogUtil.w(TAG, "invalid memberStr empty, taskId: %d", taskAtten.internalTaskId);
            return null;
        }
        // A string made only of commas, such as ",,", splits to an empty array because trailing
        // empty strings are dropped; this check catches that case.
        String[] memberStrArray = memberStr.split(",");
        if (memberStrArray.length <= 0) {
            LogUtil.w(TAG, "invalid memberStrArray empty, taskId: %d, memberStr: %s", taskAtten.internalTaskId, memberStr);
            return null;
        }
        List<TaskAttentionInternal> attenMemList = new ArrayList<TaskAttentionInternal>(memberStrArray.length);
        for (String s : memberStrArray) {
            // Each entry is internal_id:member_id as built by the tt_mem column; "5:100" gives
            // ttId 5 and memberId 100, while an entry without a colon is skipped.
            String[] itemArray = s.split(":");
            if (itemArray.length < 2) {
                continue;
            }
            TaskAttentionInternal internal = new TaskAttentionInternal();
            internal.ttId = StrUtil.stringToLong(itemArray[0], 0L);
            internal.memberId = StrUtil.stringToLong(itemArray[1], 0L);
            // Entries whose id parses to 0 or whose member id is not positive are skipped; a
            // negative ttId still passes, since only 0 is rejected for it.
            if (internal.ttId == 0L || internal.memberId <= 0) {
                continue;
            }
            attenMemList.add(internal);
        }
        if (attenMemList.size() <= 0) {
            LogUtil.w(TAG, "invalid attenMemList empty, taskId: %d, memberStr : %s", taskAtten.internalTaskId, memberStr);
            return null;
        }
        taskAtten.attenMemList = attenMemList;
        return taskAtten;
    }

    /**
     *  批量添加关注人
     * @param taskId
     * @param memberIds
     * @param isSync 是否要同步到服务端
     * @param noSendMsg 是否要发关注的服务端消息
     * @return
     */
    public ReturnData save(long taskId, long[] memberIds, boolean isSync, boolean noSendMsg) {
        // Adds all members to one task as new rows with action type 23 and one shared sync flag.
        // On success data holds the number of rows written, which equals memberIds.length.
        ReturnData ret = new ReturnData();
        SQLiteDatabase db = null;
        int resultCount = 0;
        long result = 0;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                ret.setCode(602);
                LogUtil.w(TAG, "unexpected db null");
                return ret;
            }
            // All inserts share one transaction: an early return or exception skips
            // setTransactionSuccessful, so endTransaction in finally rolls back every row written
            // earlier in this call.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            for (long memId : memberIds) {
                long now = DateUtil.getCurrentTimeMillis();
                // A fresh local id is generated for every member, even when the task and member
                // pair already has a row.
                values.put("internal_id", DBUtil.genLocalInternalId());
                values.put("task_id", taskId);
                values.put("member_id", memId);
                values.put("is_deleted", (byte) 0);
                // Stored as 1 or 0. The sync flag below uses the same encoding, and
                // getUnSyncedList picks only rows whose sync_state is 1, so isSync false keeps
                // these rows out of the upload batches.
                values.put("no_send_msg", noSendMsg ? 1 : 0);
                values.put("action_type", (byte) 23);
                values.put("sync_state", isSync ? (byte) 1 : (byte) 0);
                values.put("update_time", now);
                // With CONFLICT_REPLACE, a row that breaks a unique constraint makes SQLite delete
                // the clashing row and insert this one; -1 comes back only when the insert still
                // fails.
                result = NBSSQLiteInstrumentation.insertWithOnConflict(db, tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The first failure stops the loop with 603, and because the transaction is never
                // marked successful, none of the members inserted before it in this call are kept.
                if (result == -1L) {
                    ret.setCode(603);
                    LogUtil.w(TAG, "update data failed for userid = %d, memberIds = %s", taskId, StrUtil.longArrayToStr(memberIds));
                    return ret;
                }
                // Every key is put again on the next pass, so one ContentValues object is reused
                // for each member.
                values.clear();

                ++resultCount;
            }
            //在事务中提交为成功
            db.setTransactionSuccessful();
            ret.setCode(0).setData(resultCount);
            LogUtil.i(TAG, "update data success, taskid = %d, memIds = %s, resultCount: %d", taskId, StrUtil.longArrayToStr(memberIds), resultCount);
            return ret;
        }
        catch(Exception e) {
            LogUtil.e(TAG, "update data exception: %s", e.getMessage());
            ret.setCode(601);
            return ret;
        }
        finally {
            //在事务结束时关闭，否则回滚
            if (db != null) {
                // Commits if setTransactionSuccessful was reached and rolls back otherwise, then
                // returns the handle through dbHelper.close.
                db.endTransaction();
                dbHelper.close(db);
            }
        }
    }

    /**
     * 用actionType作为标识，批量删除关注人
     * @param taskId
     * @param memberIds
     * @param actionType
     * @return
     */
    public ReturnData delete(long taskId, long[] memberIds, int actionType) {
        // Soft-deletes each member's row for the task: rows stay in the table with is_deleted 1,
        // sync_state 1 and the given action type, so getUnSyncedList later reports them under that
        // action. data holds the total number of rows changed.
        SQLiteDatabase db = null;
        int result, resultCount = 0;
        ReturnData ret = new ReturnData();
        try {
            String memberIdStr = StrUtil.longArrayToStr(memberIds);
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null, taskid = %d, memId = %s", taskId, memberIdStr);
                ret.setCode(602);
                return ret;
            }
            db.beginTransaction();
            ContentValues values = new ContentValues();
            for(long memId : memberIds) {
                values.put("action_type", actionType);
                values.put("is_deleted", (byte) 1);
                values.put("sync_state", (byte) 1);
                long now = DateUtil.getCurrentTimeMillis();
                values.put("update_time", now);
                // Matches on the task and member pair; if several rows share that pair, all of
                // them are updated and all count toward the total.
                String whereClause = "task_id" + "= ?" + " AND " + "member_id" + " = ?";
                String[] whereArgs = new String[]{String.valueOf(taskId), String.valueOf(memId)};
                result = NBSSQLiteInstrumentation.update(db, tableName, values, whereClause, whereArgs);
                // A member with no matching row is logged and the loop moves on to the next
                // member, so the other updates in the batch still commit.
                if (result <= 0) {
                    ret.setCode(603);
                    LogUtil.w(TAG, "del attention failed for taskid = %d, memberId = %d", taskId, memId);
                }
                else {
                    resultCount += result;
                }
            }
            //在事务中提交为成功
            db.setTransactionSuccessful();
            ret.setCode(0).setData(resultCount);
            LogUtil.i(TAG, "del data success, taskid = %d, memIds = %s, count: %d", taskId, memberIdStr, resultCount);
        }
        catch(Exception e) {
            LogUtil.e(TAG, "update data exception: %s", e.getMessage());
            ret.setCode(601);
        }
        finally {
            //在事务结束时关闭，否则回滚
            if (db != null) {
                db.endTransaction();
                dbHelper.close(db);
            }
        }
        return ret;
    }

    /**
     * 保存同步推送的关注人相关数据
     * @param dataList
     * @param canUpdateIfExist
     * @return
     */
    @Override
    public ReturnData saveInternalList(List<TaskAttentionInternal> dataList, boolean canUpdateIfExist) {
        // Merges rows received from the server. Each entity is matched on its task and member
        // pair, updated through DBUtil.getInternalUpdateValues when a row exists and inserted
        // through getInternalInsertValues otherwise. An empty list returns code 11 without
        // touching the database.
        ReturnData ret = new ReturnData();
        if (TxtUtil.isEmpty(dataList)) {
            LogUtil.w(TAG, "save internal list failed, invalid param of dataList empty");
            ret = ret.setCode(11).setMessage("invalid param of datalist empty");
            return ret;
        }
        SQLiteDatabase db = null;
        int result = 0;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                ret.setCode(602);
                LogUtil.w(TAG, "unexpected db null");
                return ret;
            }
            db.beginTransaction();
            ContentValues values;
            for(TaskAttentionInternal data : dataList) {
                String ukSelection = "task_id" + " = ?" + " AND " + "member_id" + " = ?";
                String[] ukSelectionArgs = new String[] {String.valueOf(data.internalTaskId), String.valueOf(data.memberId)};
                String checkSQL = "select internal_id from " + tableName + " where " + ukSelection;
                Cursor c = NBSSQLiteInstrumentation.rawQuery(db, checkSQL, ukSelectionArgs);
                // Only the row count matters here, so the cursor is closed right away, before the
                // write.
                boolean exist = (c.getCount() > 0);
                c.close();
                if (exist) {
                    values = DBUtil.getInternalUpdateValues(data);
                    int count = NBSSQLiteInstrumentation.update(db, tableName, values, ukSelection, ukSelectionArgs);
                    // A row that fails to update or insert is logged and skipped without aborting;
                    // the transaction still commits and data counts only the rows written, for
                    // example 3 when one of 4 inserts fails.
                    if (count <= 0) {
                        LogUtil.w(TAG, "update row failed: %s", data);
                        continue;
                    }
                }
                else {
                    values = DBUtil.getInternalInsertValues(data);
                    long rowId = NBSSQLiteInstrumentation.insert(db, tableName, null, values);
                    if (rowId < 0) {
                        LogUtil.w(TAG, "insert row failed : %s", data);
                        continue;
                    }
                }
                ++result;
            }
            //在事务中提交为成功
            db.setTransactionSuccessful();
            ret.setCode(0).setData(result);
            LogUtil.i(TAG, "save data list success, dataList.size: %d, success count: %d", dataList.size(), result);
        }
        catch(Exception e) {
            LogUtil.e(TAG, "save data list exception: %s", e.getMessage());
            ret.setCode(601);
        }
        finally {
            //在事务结束时关闭，否则回滚
            if (db != null) {
                db.endTransaction();
                dbHelper.close(db);
            }
        }
        return ret;
    }

    /**
     * 查找单个关注关系
     * @param taskId
     * @param memberId
     * @return
     */
    public ReturnData<TaskAttentionInternal> querySingle(long taskId, long memberId) {
        // Looks up a row for the task and member pair: code 0 with the entity when found, 606 when
        // nothing matches. Soft-deleted rows are returned too, with isDeleted true.
        ReturnData<TaskAttentionInternal> ret = new ReturnData<TaskAttentionInternal>();
        SQLiteDatabase db = null;
        Cursor c = null;
        String selection = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null, taskid = %d", taskId);
                ret.setCode(602);
                return ret;
            }
            selection = "task_id" + "= ?" + " AND " + "member_id" + "= ?";
            String[] selectionArgs = new String[] {String.valueOf(taskId), String.valueOf(memberId)};
            c = NBSSQLiteInstrumentation.query(db, tableName, QUERY_COLUMNS, selection, selectionArgs, null, null, null);
            // Only the first row is read if several match.
            if (c.moveToFirst()) {
                TaskAttentionInternal taskAtten = getInternal(c);
                ret.setCode(0).setData(taskAtten);
                LogUtil.i(TAG, "get TaskAttentionInternal success, taskid = %d, memId = %d", taskId, memberId);
            }
            else {
                LogUtil.i(TAG, "TaskAttentionInternal not found by taskid = %d, memId = %d", taskId, memberId);
                ret.setCode(606);
            }
        }
        catch(Exception e) {
            LogUtil.e(TAG, "get TaskAttentionInternal exception: %s", e.getMessage());
            ret.setCode(601);
        }
        finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return ret;
    }

    /**
     * 查询所有未删除关注人Id列表
     * @param taskId
     * @return
     */
    public ReturnData<long[]> queryTaskAttentionIds(long taskId) {
        // Returns the member ids of live rows (is_deleted 0) for the task; an empty array with
        // code 0 means no one follows it.
        ReturnData<long[]> ret = new ReturnData<long[]>();
        SQLiteDatabase db = null;
        Cursor c = null;
        String selection = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null, taskid = %d", taskId);
                ret.setCode(602);
                return ret;
            }
            // is_deleted is matched against a literal 0, while only task_id is bound as an
            // argument.
            selection = "task_id" + "= ?"
                    + " AND " + "is_deleted" + " = " + 0;
            String[] selectionArgs = new String[] {String.valueOf(taskId)};
            //查询所有未删除的关注人
            String[] queryColumns = new String[]{"member_id"};
            c = NBSSQLiteInstrumentation.query(db, tableName, queryColumns, selection, selectionArgs, null, null, null);
            // The array is sized from the cursor count so the loop fills it exactly; a task with 3
            // live rows gives an array of 3.
            long[] memberIds = new long[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                memberIds[i++] = c.getLong(0);
            }
            ret.setCode(0).setData(memberIds);
            LogUtil.i(TAG, "get queryTaskAttentionIds success, taskid = %d, memberIds = %s", taskId, StrUtil.longArrayToStr(memberIds));
        }
        catch(Exception e) {
            LogUtil.e(TAG, "get queryTaskAttentionIds exception: %s", e.getMessage());
            ret.setCode(601);
        }
        finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return ret;
    }

    /**
     * 查找我关注的任务列表
     * @param userId
     * @return
     */
    public ReturnData<long[]> queryTaskIds(long userId) {
        // Same shape as queryTaskAttentionIds, keyed the other way: the task ids of every live row
        // whose member is userId.
        ReturnData<long[]> ret = new ReturnData<long[]>();
        SQLiteDatabase db = null;
        Cursor c = null;
        String selection = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null, userId = %d", userId);
                ret.setCode(602);
                return ret;
            }
            selection = "member_id" + "= ?"
                    + " AND " + "is_deleted" + " = " + 0;
            String[] selectionArgs = new String[] {String.valueOf(userId)};
            //查询所有未删除的关注任务
            String[] queryColumns = new String[]{"task_id"};
            c = NBSSQLiteInstrumentation.query(db, tableName, queryColumns, selection, selectionArgs, null, null, null);
            long[] taskIds = new long[c.getCount()];
            int i = 0;
            while (c.moveToNext()) {
                taskIds[i++] = c.getLong(0);
            }
            ret.setCode(0).setData(taskIds);
            LogUtil.i(TAG, "get queryTaskIds success, userId = %d, taskIds = %s", userId, StrUtil.longArrayToStr(taskIds));
        }
        catch(Exception e) {
            LogUtil.e(TAG, "get queryTaskIds exception: %s", e.getMessage());
            ret.setCode(601);
        }
        finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return ret;
    }

    /**
     * 群成员退出时，清除群任务关注人
     * @param mfId
     * @param memberId
     * @return
     */
    public ReturnData<Integer> onMemberQuitMf(long mfId, long memberId) {
        // Soft-deletes the member's rows on every task whose row in the task table has this mf_id,
        // as one update with no explicit transaction. It sets sync_state 0, unlike delete, so
        // getUnSyncedList does not pick these rows up; data is the number of rows changed, 0 when
        // nothing matched.
        ReturnData<Integer> ret = new ReturnData<Integer>();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                ret.setCode(602);
                return ret;
            }
            // task_id in this table is compared with internal_id of the task table, and the
            // subquery selects those ids for the given mf_id.
            String whereClause = "task_id" + " in " +
                    "(select " + "internal_id" + " from " + "task"
                    + " where " + "mf_id" + " = ?) "
                    + "AND " + "member_id" + "= ?";
            String[] whereArgs = new String[]{String.valueOf(mfId), String.valueOf(memberId)};
            ContentValues values = new ContentValues();
            values.put("is_deleted", (byte) 1);
            values.put("sync_state", (byte) 0);
            values.put("update_time", DateUtil.getCurrentTimeMillis());
            values.put("action_type", (byte) 24);
            int count = NBSSQLiteInstrumentation.update(db, tableName, values, whereClause, whereArgs);
            ret.setCode(0).setData(count);
            LogUtil.i(TAG, "update data success, count: %d", count);
        }
        catch(Exception e) {
            LogUtil.e(TAG, "update data exception: %s", e.getMessage());
            ret.setCode(601);
        }
        finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return ret;
    }

    /**
     * 获取关注人未同步的变化记录
     * @param startTime
     * @param pageCount
     * @return
     */
    @Override
    public ReturnData<List<TaskAttentionInternal>> getUnSyncedList(long startTime, int pageCount) {
        // Builds upload batches: rows changed after startTime with sync_state 1, grouped by task
        // and action type. pageCount caps the number of groups returned, not the number of member
        // rows.
        ReturnData ret = new ReturnData<List<TaskAttentionInternal>>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                ret = ret.setCode(602);
                return ret;
            }
            String[] queryColumns = getQueryColumns();
            if (queryColumns == null || queryColumns.length <= 0) {
                LogUtil.w(TAG, "invalid queryColumns empty, Do you implemented it?");
                ret = ret.setCode(600);
                return ret;
            }
            //@see TaskAttentionBatchInternal
            String querySQL = "select task_id, "
                    + "action_type, "
                    + "max(update_time) as max_update_time, "
                    + "group_concat(tt_mem) as atten_mem_list"
                    + " from "
                    + "(select task_id, action_type"
                    + ", update_time, "
                    + "(internal_id || ':' || member_id) as tt_mem"
                    + " from task_attention "
                    + " where update_time > ?"
                    + " and sync_state = ? "
                    + " order by update_time asc)"
                    + " group by task_id, "
                    + "action_type"
                    + " limit " + pageCount;
            // The second argument binds sync_state to 1, the value save with isSync true and
            // delete write for rows that need uploading.
            String[] selectionArgs = new String[] {String.valueOf(startTime), String.valueOf(1)};
            c = NBSSQLiteInstrumentation.rawQuery(db, querySQL, selectionArgs);
            List<TaskAttentionInternal> dataList = new ArrayList<TaskAttentionInternal>();
            // Groups whose member list yields no valid entry come back null and are left out, so
            // the list can be shorter than the number of groups read.
            while (c.moveToNext()) {
                TaskAttentionBatchInternal val = getBatchInternal(c);
                if (val != null) {
                    dataList.add(val);
                }
            }
            ret.setCode(0).setData(dataList);
            LogUtil.d(TAG, "get unsynced data success: count = %d", dataList.size());
        }
        catch(Exception e) {
            LogUtil.e(TAG, "get unsynced data exception: %s", e.getMessage());
            ret.setCode(601);
        }
        finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return ret;
    }

    /**
     * 刪除关注人对象（不使用）
     * @param uid
     * @return
     */
    @Override
    public ReturnData delete(String uid) {
        // Rows here are addressed by task and member pair, not by a uid, so this override only
        // logs and answers code 605.
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData(605);
    }

    /**
     * 更新相关实体（不使用）
     * @param uid
     * @param values
     * @return
     */
    @Override
    public ReturnData update(String uid, ContentValues values) {
        // Unsupported like delete(String): logs and returns 605 without touching the database.
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData(605);
    }

    /**
     * 查询相关实体(不使用)
     * @param uid
     * @return
     */
    @Override
    public ReturnData<TaskAttentionInternal> querySingle(String uid) {
        // Returns 605; lookups go through querySingle(long, long) with a task and member id
        // instead.
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData<TaskAttentionInternal>(605);
    }

    /**
     * 由uid查询内部id(不使用)
     * @param uid
     * @return
     */
    @Override
    public ReturnData<Long> queryInternalIdByUid(String uid) {
        // Returns 605 with no data; the uid is only logged.
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData<Long>(605);
    }

    /**
     * 由内部id查询uid(不使用)
     * @param internalId
     * @return
     */
    @Override
    public ReturnData<String> queryUidByInternalId(long internalId) {
        // Returns 605 with no data; the id is only logged.
        LogUtil.e(TAG, "not support this method, uid: %d", internalId);
        return new ReturnData<String>(605);
    }

}
