/*
 * Generic SQLite access for one table whose rows carry both a string uid and a numeric
 * internal_id, plus the sync columns sync_state, action_type, update_time and is_deleted.
 * Subclasses supply the table name, the column list and the cursor-to-entity mapping. Each method
 * that touches the database takes a handle from the shared DBManager, runs its statements and
 * hands the handle back through dbHelper.close in finally, reporting the outcome as a numeric code
 * in ReturnData. Local edits through update, batchUpdate and delete flag rows pending (sync_state
 * 1) and stamp update_time. getUnSyncedList pages those rows out oldest first, and updateSyncState
 * clears the flag only for rows not touched after a given cutoff.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.internal.Internal;
import com.sellelor.tasksdk.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述: 数据库访问抽象类
 */
@SuppressWarnings(value={"unchecked", "deprecation", "all"})
public abstract class SyncDAO<T extends Internal> implements ISyncDAO<T>
{
    // Log tag for every message this instance writes; it starts as the simple name of SyncDAO
    // itself, not of the subclass, until setTAG replaces it.
    private String TAG = SyncDAO.class.getSimpleName();
    /**
     * DBManager 实例
     */
    protected DBManager dbHelper;

    // Name of the single table every statement targets; saveOrUpdate and saveInternalList
    // concatenate it into raw SQL, so it must be a valid table identifier.
    protected String tableName;

    // Only stores the manager and table name; no database is opened here, because each operation
    // acquires and releases its own handle.
    protected SyncDAO(DBManager dbHelper, String tableName)
    {
        this.dbHelper = dbHelper;
        this.tableName = tableName;
    }

    // Replaces the log tag for this instance only; it affects messages logged after the call.
    public void setTAG(String TAG)
    {
        this.TAG = TAG;
    }

    // Turns the cursor's current row into an entity; the cursor holds exactly the columns from
    // getQueryColumns. A null return makes querySingle report 600, while queryMulti and
    // getUnSyncedList just skip that row.
    protected abstract T getInternal(Cursor cr);

    // Projection used by the entity queries; a null or empty array makes querySingle, queryMulti
    // and getUnSyncedList stop with code 600 before querying.
    protected abstract String[] getQueryColumns();

    // Hook that updateInternalId calls with its own handle, inside its transaction and after the
    // row's internal_id has changed, so a subclass can repoint rows in other tables from oldDataId
    // to dataId. Returning false leaves the transaction unmarked, so the whole change rolls back;
    // the default has nothing to move and reports success.
    protected boolean updateInternalFK(SQLiteDatabase db, long oldDataId, long dataId)
    {
        return true;
    }

    // Builds one bind marker per IN-list element, comma separated, so each array entry binds to
    // its own marker: 3 gives "?,?,?", 0 gives an empty string.
    private static String buildPlaceholders(int count)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * 保存内部对象
     */
    public ReturnData<T> save(T data)
    {
        // Plain insert with no existence check. SQLiteDatabase.insert returns -1 instead of
        // throwing when the row is rejected, so only a positive rowId counts as success (0 with
        // the entity); anything else is 603, a null handle 602 and a thrown error 601.
        ReturnData<T> result = new ReturnData<>();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            ContentValues values = DBUtil.getInternalInsertValues(data);
            long rowId = db.insert(tableName, null, values);
            if (rowId > 0) {
                // Times are converted to local only after the row has been written, so the stored
                // values come from the entity as it was passed in, while the returned entity
                // carries the converted times.
                data.convertUTCTimeToLocal();
                result.setCode(0).setData(data);
                LogUtil.i(TAG, "insert data success, internalId = %s, insertId = %d", data.getDataId(), rowId);
            } else {
                result.setCode(603);
                LogUtil.w(TAG, "insert data failed: %s", data);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "insert data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * 保存或更新
     */
    public ReturnData<T> saveOrUpdate(T data)
    {
        // Upsert keyed by internal_id: a lookup on the same open handle decides between insert and
        // update, so the database is not reopened between the check and the write.
        ReturnData<T> result = new ReturnData<>();

        // Entities implementing ILocal are turned away with code 11 before the database is opened.
        if (data instanceof ILocal) {
            LogUtil.w(TAG, "saveOrUpdate method not support this data: %s", data);
            result = result.setCode(11);
            return result;
        }

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            // check local id
            String localID = null;
            // Only uid is read; the first row matching internal_id decides that the row exists,
            // and its uid is kept in localID.
            String sql = "select uid from " + tableName + " where " + "internal_id" + " = ?";
            String[] args = new String[]{String.valueOf(data.getDataId())};
            boolean exist = false;
            Cursor cursor = db.rawQuery(sql, args);
            if (cursor.moveToFirst()) {
                localID = cursor.getString(0);
                exist = true;
            }
            cursor.close();

            if (!exist) {
                ContentValues values = DBUtil.getInternalInsertValues(data);
                // Unlike insert, insertWithOnConflict lets a constraint failure surface as an
                // SQLException, which the catch below turns into 601; a non-positive rowId gives
                // -1.
                long rowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_FAIL);
                if (rowId > 0) {
                    result.setCode(0).setData(data);
                    LogUtil.i(TAG, "saveOrUpdatesuccess, internalId = %s, insertId = %d", data.getDataId(), rowId);
                } else {
                    result.setCode(-1);
                }
            } else {
                String whereClause = "internal_id=?";
                String[] whereArgs = new String[] {String.valueOf(data.getDataId())};
                // The update path writes the getInternalUpdateValues set rather than the insert
                // set; zero affected rows gives 603.
                int count = db.update(tableName, DBUtil.getInternalUpdateValues(data), whereClause, whereArgs);
                if (count <= 0) {
                    LogUtil.w(TAG, "update row failed: %s", data);
                    result = result.setCode(603);
                } else {
                    if (data instanceof ILocal) {
                        ((ILocal)data).setLocalID(localID);
                    }
                    result.setCode(0).setData(data);
                    LogUtil.i(TAG, "saveOrUpdate data success: %d", data.getDataId());
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "insert data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * 更新使用
     */
    public ReturnData update(String uid, ContentValues values)
    {
        // Shorthand that always flags the row pending.
        return update(uid, values, true);
    }

    // Updates one row found by uid. It first reads action_type and sync_state so that, while the
    // row is still pending, the action already recorded survives. Example: a row with sync_state 1
    // and action_type 1, updated with action_type 2, keeps 1; after it syncs (sync_state 0) the
    // same call stores 2. In the table named "task", action_type 6 is kept the same way. A missing
    // uid gives 603 without any write.
    public ReturnData update(String uid, ContentValues values, boolean updateSyncState)
    {
        ReturnData result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String selection = "uid= ?";
            String[] selectionArgs = new String[] {String.valueOf(uid)};
            cursor = db.query(tableName, new String[] {"action_type", "sync_state"}, selection,
                    selectionArgs, null, null, null);
            if (!cursor.moveToFirst()) {
                LogUtil.w(TAG, "not found data by uid: %s", uid);
                result.setCode(603);
            } else {
                // Indexes follow the two-column projection above: 0 is action_type, 1 is
                // sync_state.
                int actionType = cursor.getInt(0);
                int syncState = cursor.getInt(1); // sync状态，0表示已同步，1表示未同步
                if(syncState == 1){ //判断syncState，当状态为1时：
                    if(actionType == 1){
                        // Removing the key changes the caller's ContentValues object, so it no
                        // longer holds action_type after the call.
                        values.remove("action_type"); //不更新actionType

                    }else if (actionType == 6 && "task".equals(tableName)) {
                        values.remove("action_type"); //不更新actionType
                    }
                }

                // When requested, the row is flagged pending (1) so getUnSyncedList will pick it
                // up.
                if (updateSyncState) {
                    values.put("sync_state", (byte) 1);
                }
                // update_time is stamped on every call, even when sync_state is left alone. This
                // moves the row past any cutoff an in-progress sync passes to updateSyncState, so
                // that call will not clear it.
                values.put("update_time", DateUtil.getCurrentTimeMillis());
                int count = db.update(tableName, values, selection, selectionArgs);
                if (count <= 0) {
                    result.setCode(603);
                    LogUtil.w(TAG, "update data failed for uid = %s", uid);
                } else {
                    result.setCode(0).setData(count);
                    LogUtil.i(TAG, "update data success, count: %d", count);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "update data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    // Shorthand that flags every listed row pending.
    public ReturnData batchUpdate(String[] uidArr, ContentValues values)
    {
        return batchUpdate(uidArr, values, true);
    }

    // Writes the same values to each uid inside one transaction. Unlike update, it does not read
    // action_type first, and it sets update_time only when updateSyncState is true.
    public ReturnData batchUpdate(String[] uidArr, ContentValues values, boolean updateSyncState)
    {
        ReturnData result = new ReturnData<>();
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            // Everything below is committed only if setTransactionSuccessful runs; otherwise the
            // endTransaction in finally rolls it back.
            db.beginTransaction();
            int successCount = 0;
            for (String uid : uidArr) {

                // Put again on each pass, so each uid gets its own current timestamp; the caller's
                // ContentValues keeps these keys afterwards.
                if (updateSyncState) {
                    values.put("sync_state", (byte) 1);
                    values.put("update_time", DateUtil.getCurrentTimeMillis());
                }

                String selection = "uid= ?";
                String[] selectionArgs = new String[] {String.valueOf(uid)};
                int count = db.update(tableName, values, selection, selectionArgs);
                // A uid that matches no row ends the batch with 603. Because
                // setTransactionSuccessful has not run, endTransaction rolls back the rows already
                // written. Example: with uids a, b and c where b is missing, a's change is undone
                // and c is never touched.
                if (count <= 0) {
                    result.setCode(603);
                    LogUtil.w(TAG, "update data failed for uid = %s", uid);
                    return result;
                } else {
                    // Counts affected rows, so a uid that matches several rows adds more than one.
                    successCount = successCount + count;
                }
            }

            db.setTransactionSuccessful();

            result.setCode(0).setData(successCount);
            LogUtil.i(TAG, "batch update data success, count: %d", successCount);
        } catch (Exception e) {
            LogUtil.e(TAG, "batch update data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (db != null) {
                db.endTransaction();
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * 删除使用（假删除）
     */
    public ReturnData delete(String uid)
    {
        // Soft delete: the row stays in the table with is_deleted 1, flagged pending with
        // action_type 14 and a fresh update_time, so the sync path sees it. Success returns the
        // uid as data; no matching row gives 603.
        ReturnData result = new ReturnData<>();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null, uid = %s", uid);
                result.setCode(602);
                return result;
            }

            ContentValues values = new ContentValues();
            values.put("is_deleted", (byte) 1);
            values.put("sync_state", (byte) 1);
            values.put("update_time", DateUtil.getCurrentTimeMillis());
            values.put("action_type", (byte) 14);
            String selection = "uid= ?";
            String[] selectionArgs = new String[] {String.valueOf(uid)};
            int count = db.update(tableName, values, selection, selectionArgs);
            if (count <= 0) {
                result.setCode(603);
                LogUtil.w(TAG, "delete data failed for uid = %s", uid);
            } else {
                result.setCode(0).setData(uid);
                LogUtil.i(TAG, "delete data success, uid = %s, count: %d", uid, count);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "delete data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * 根据uid数组查询多条数据
     */
    public ReturnData<List<T>> queryMulti(String[] uidArray)
    {
        // Loads entities for a set of uids with one IN query, each uid bound as an argument. Uids
        // with no row are simply missing from the result, and the order follows the query, not the
        // array.
        ReturnData<List<T>> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String[] queryColumns = getQueryColumns();
            if (queryColumns == null || queryColumns.length <= 0) {
                LogUtil.w(TAG, "invalid queryColumns empty, Do you implemented it?");
                result = result.setCode(600);
                return result;
            }

            String selection = "uid in (" + buildPlaceholders(uidArray.length) + ")";
            cursor = db.query(tableName, getQueryColumns(), selection, uidArray, null, null, null);
            // Capacity comes from the cursor count, but rows for which getInternal returns null
            // are logged and skipped, so the list can be shorter.
            List<T> dataList = new ArrayList<>(cursor.getCount());
            while(cursor.moveToNext()) {
                T data = getInternal(cursor);
                if (data == null) {
                    LogUtil.e(TAG, "unexpected getInternal method return null for tableName = %s, do you implemented it?", tableName);
                    continue;
                }
                dataList.add(data);
            }
            // Unlike querySingle, entities here are not passed through convertUTCTimeToLocal.
            result.setCode(0).setData(dataList);
            LogUtil.i(TAG, "query multi data.count: %d", dataList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "query multi data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * 根据uid查询单条数据
     */
    public ReturnData<T> querySingle(String uid)
    {
        // Loads the first row matching uid, with three outcomes: a mapped entity with times
        // converted to local (0), no row (1012), or a row the mapper could not build (600).
        ReturnData<T> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String[] queryColumns = getQueryColumns();
            if (queryColumns == null || queryColumns.length <= 0) {
                LogUtil.w(TAG, "invalid queryColumns empty, Do you implemented it?");
                result = result.setCode(600);
                return result;
            }

            String selection = "uid= ? ";
            String[] selectionArgs = new String[] {uid};
            cursor = db.query(tableName, getQueryColumns(), selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                T data = getInternal(cursor);
                if (data != null) {
                    data.convertUTCTimeToLocal();
                    result.setCode(0).setData(data);
                    LogUtil.i(TAG, "get data success for uid: %s", uid);
                } else {
                    result.setCode(600);
                    LogUtil.e(TAG, "unexpected getInternal method return null for uid = %s, do you implemented it?", uid);
                }
            } else {
                result.setCode(1012);
                LogUtil.i(TAG, "data empty for uid: %s", uid);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get internal id exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * @param internalId 内部id
     */
    public ReturnData<T> querySingle(long internalId)
    {
        // Same flow as the uid variant, but keyed by internal_id, which is bound as its decimal
        // text.
        ReturnData<T> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String[] queryColumns = getQueryColumns();
            if (queryColumns == null || queryColumns.length <= 0) {
                LogUtil.w(TAG, "invalid queryColumns empty, Do you implemented it?");
                result = result.setCode(600);
                return result;
            }

            String selection = "internal_id= ? ";
            String[] selectionArgs = new String[] {String.valueOf(internalId)};
            cursor = db.query(tableName, getQueryColumns(), selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                T data = getInternal(cursor);
                if (data != null) {
                    data.convertUTCTimeToLocal();
                    result.setCode(0).setData(data);
                    LogUtil.i(TAG, "get data success for internalId: %d", internalId);
                } else {
                    result.setCode(600);
                    LogUtil.e(TAG, "unexpected getInternal method return null for internalId = %d, do you implemented it?", internalId);
                }
            } else {
                result.setCode(1012);
                LogUtil.i(TAG, "data empty for internalId: %s", internalId);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get single data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    /**
     * 批量插入数据，已存在的数据按 canUpdateIfExist 决定是否更新
     */
    @Override
    public ReturnData saveInternalList(List<T> dataList, boolean canUpdateIfExist)
    {
        // Inserts or updates each entity by internal_id inside one transaction. A failure on one
        // item is logged and skipped, not fatal, so the count can be lower than the list size.
        // Example: three entities where one already exists and canUpdateIfExist is false gives
        // count 2. A thrown exception rolls back every item and gives 601, and an empty list
        // returns 11 before the database is opened.
        ReturnData result = new ReturnData<>();

        if (TxtUtil.isEmpty(dataList)) {
            LogUtil.w(TAG, "save internal list failed, invalid param of dataList empty");
            result = result.setCode(11).setMessage("invalid param of datalist empty");
            return result;
        }

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                result.setCode(602);
                LogUtil.w(TAG, "unexpected db null");
                return result;
            }

            // 开启事务
            db.beginTransaction();
            int successCount = 0;
            for (T task : dataList) {
                boolean exist = false;
                String sql = "select uid from "+ tableName + " where " + "internal_id" +" = ?";
                String[] args = new String[]{String.valueOf(task.getDataId())};
                Cursor cr = db.rawQuery(sql, args);
                // getCount runs the query; any count above zero means a row with this internal_id
                // is already stored.
                if (cr.getCount() > 0) {
                    exist = true;
                }
                cr.close();

                if (exist) {
                    if (canUpdateIfExist) {
                        String whereClause = "internal_id=?";
                        String[] whereArgs = new String[] {String.valueOf(task.getDataId())};
                        int count = db.update(tableName, DBUtil.getInternalUpdateValues(task), whereClause, whereArgs);
                        if (count <= 0) {
                            LogUtil.w(TAG, "update row failed: %s", task);
                        } else {
                            ++successCount;
                        }
                    } else {
                        LogUtil.i(TAG, "data already exist, can't update: %s", task);
                    }
                } else {
                    long rowId = db.insert(tableName, null, DBUtil.getInternalInsertValues(task));
                    // insert reports a rejected row as -1 instead of throwing, so one bad row does
                    // not abort the transaction.
                    if (rowId < 0) {
                        LogUtil.w(TAG, "insert row failed : %s", task);
                    } else {
                        ++successCount;
                    }
                }
            }

            // 数据库操作执行成功，则进行提交
            db.setTransactionSuccessful();

            result.setCode(0).setData(successCount);
            LogUtil.i(TAG, "save data list success, dataList.size: %d, success count: %d", dataList.size(), successCount);
        } catch (Exception e) {
            LogUtil.e(TAG, "save data list exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (db != null) {
                db.endTransaction();
                dbHelper.close(db);
            }
        }

        return result;
    }

    // Returns up to pageCount pending rows with update_time strictly after startTime, oldest
    // first. Example: with pending rows at 100, 200 and 300, startTime 100 and pageCount 1 return
    // only the row at 200; passing 200 next returns the row at 300. Rows the mapper cannot build
    // are dropped without a log entry.
    @Override
    public ReturnData<List<T>> getUnSyncedList(long startTime, int pageCount)
    {
        ReturnData result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result = result.setCode(602);
                return result;
            }

            String[] columns = getQueryColumns();
            if (columns == null || columns.length <= 0) {
                LogUtil.w(TAG, "invalid queryColumns empty, Do you implemented it?");
                result = result.setCode(600);
                return result;
            }

            String selection = "sync_state= ? AND update_time> ?";
            String[] selectionArg = new String[] {String.valueOf(1), String.valueOf(startTime)};
            // The limit goes to SQLite as text, where a negative LIMIT means no upper bound and 0
            // returns no rows.
            String limit = String.valueOf(pageCount);
            String orderBy = "update_time ASC";

            cursor = db.query(tableName, columns, selection, selectionArg, null, null, orderBy, limit);

            List<T> dataList = new ArrayList<>();
            while (cursor.moveToNext()) {
                T val = getInternal(cursor);
                if (val != null) {
                    dataList.add(val);
                }
            }
            result.setCode(0).setData(dataList);
            LogUtil.d(TAG, "get unsynced data success: count = %d", dataList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "get unsynced data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    // Changes a row's internal_id from oldDataId to dataId and runs updateInternalFK in the same
    // transaction, so the row and its dependents change together or not at all. No matching row,
    // or a false result from the hook, gives 603 with everything rolled back.
    @Override
    public ReturnData updateInternalId(long oldDataId, long dataId)
    {
        ReturnData result = new ReturnData<>();
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            ContentValues values = new ContentValues();
            values.put("internal_id", dataId);

            String selection = "internal_id= ? ";
            String[] selectionArgs = new String[] {String.valueOf(oldDataId)};
            int count = db.update(tableName, values, selection, selectionArgs);
            if (count <= 0) {
                result.setCode(603);
                LogUtil.w(TAG, "update internal data_id failed");
                return result;
            }

            boolean upFKResult = updateInternalFK(db, oldDataId, dataId);
            if (!upFKResult) {
                result = result.setCode(603);
                return result;
            }

            db.setTransactionSuccessful();

            result.setCode(0);
            LogUtil.i(TAG, "update task.data_id count: %d", count);
        } catch (SQLiteConstraintException cie) {
            // 为了防止出现重复数据，此处删除旧数据
            LogUtil.e(TAG, "update internal id constraint exception: %s", cie.getMessage());
            // A constraint failure, such as another row already holding dataId, is resolved by
            // deleting the row still keyed by oldDataId. Marking the transaction successful
            // commits that delete together with whatever already ran, yet the result still reports
            // 601.
            String selection = "internal_id= ? ";
            String[] selectionArgs = new String[] {String.valueOf(oldDataId)};
            db.delete(tableName, selection, selectionArgs);

            db.setTransactionSuccessful();
            LogUtil.i(TAG, "delete row at constraint internal_id: %d", oldDataId);

            result.setCode(601);

        } catch (Exception e) {
            LogUtil.e(TAG, "update internal id exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (db != null) {
                db.endTransaction();
                dbHelper.close(db);
            }
        }
        return result;
    }

    // Uses the current time as the cutoff, so the row is cleared unless its update_time lies in
    // the future.
    public ReturnData updateSyncState(long dataId)
    {
        return updateSyncState(dataId, DateUtil.getCurrentTimeMillis());
    }

    // Marks one row synced by setting sync_state and action_type to 0, but only if its update_time
    // is at or before updateTimeBeforeSync. Example: a sync reads the row at 1000 and the user
    // edits it at 1005; update stamps 1005, the condition fails, count is 0, 603 is returned and
    // the row stays pending for the next round.
    @Override
    public ReturnData updateSyncState(long dataId, long updateTimeBeforeSync)
    {
        ReturnData result = new ReturnData<>();
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            ContentValues values = new ContentValues();
            values.put("sync_state", (byte) 0);

            // 清空对应的action_type
            values.put("action_type", 0);

            String selection = "internal_id= ? AND update_time<= ?";
            String[] selectionArgs = new String[] {String.valueOf(dataId), String.valueOf(updateTimeBeforeSync)};
            int count = db.update(tableName, values, selection, selectionArgs);
            if (count <= 0) {
                result.setCode(603);
                LogUtil.w(TAG, "update sync state failed");
                return result;
            }

            result.setCode(0).setData(count);
            LogUtil.i(TAG, "update sync state success, count: %d", count);
        } catch (Exception e) {
            LogUtil.e(TAG, "update sync state exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }

        return result;
    }

    // Physical delete by internal_id, unlike the soft delete by uid; 603 when no row matched.
    @Override
    public ReturnData deleteInternal(long dataId)
    {
        ReturnData result = new ReturnData<>();
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String selection = "internal_id= ?";
            String[] selectionArgs = new String[] {String.valueOf(dataId)};
            int count = db.delete(tableName, selection, selectionArgs);
            if (count <= 0) {
                result.setCode(603);
                LogUtil.w(TAG, "delete data failed");
            } else {
                result.setCode(0).setData(count);
                LogUtil.i(TAG, "delete data success, count: %d", count);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "delete data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (db != null) {
                dbHelper.close(db);
            }
        }

        return result;
    }

    /**
     * 根据uid获取对应的内部ID
     */
    public ReturnData<Long> queryInternalIdByUid(String uid)
    {
        // Looks up the internal_id for a uid; the first matching row wins, and no row gives 1012.
        ReturnData<Long> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String selection = "uid=?";
            String[] selectionArgs = {uid};
            String[] queryColumns = {"internal_id"};
            cursor = db.query(tableName, queryColumns, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                result.setCode(0).setData(id);
                LogUtil.i(TAG, "get internal id success, uid = %s, id = %d", uid, id);
            } else {
                result.setCode(1012);
                LogUtil.i(TAG, "not found internal id by uid = %s", uid);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get internal id exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    // Batch form: one IN query with each uid bound, returning a map from uid to internal_id. Uids
    // not in the table are missing from the map; if several rows share a uid, the last one read
    // wins. uidsStr only feeds the log line.
    public ReturnData<Map<String, Long>> queryInternalIdByUid(String[] uids)
    {
        ReturnData<Map<String, Long>> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String uidsStr = StrUtil.stringArrayToStr(uids);
            String selection = "uid in (" + buildPlaceholders(uids.length) + ")";
            String[] queryColumns = {"uid", "internal_id"};
            cursor = db.query(tableName, queryColumns, selection, uids, null, null, null);

            // Sized from the row count so the map does not need to grow while filling.
            Map<String, Long> container = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String uid = cursor.getString(0);
                long id = cursor.getLong(1);
                container.put(uid, Long.valueOf(id));
            }
            result.setCode(0).setData(container);
            LogUtil.i(TAG, "get uid by internal id array success, uid.count = %d, internalIdArr = %s", container.size(), uidsStr);
        } catch (Exception e) {
            LogUtil.e(TAG, "get internal id exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    // Reverse lookup of uid by internal_id; no row gives 604 here, not the 1012 used by the
    // uid-keyed lookups.
    public ReturnData<String> queryUidByInternalId(long internalId)
    {
        ReturnData<String> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String selection = "internal_id = ?";
            String[] selectionArgs = {String.valueOf(internalId)};
            String[] queryColumns = {"uid"};
            cursor = db.query(tableName, queryColumns, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                String uid = cursor.getString(0);
                result.setCode(0).setData(uid);
                LogUtil.i(TAG, "get uid success, uid = %s, id = %d", uid, internalId);
            } else {
                result.setCode(604);
                LogUtil.i(TAG, "get uid failed, data empty for internalId: %d", internalId);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get internal id exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }

    // A null or empty array returns 11 before the database is opened.
    public ReturnData<Map<Long, String>> queryUidByInternalIdArray(long[] internalId)
    {
        ReturnData<Map<Long, String>> result = new ReturnData<>();
        if (internalId == null || internalId.length <= 0) {
            LogUtil.w(TAG, "invalid param of internalId empty");
            result = result.setCode(11);
            return result;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String internalIdStr = StrUtil.longArrayToStr(internalId);
            // The ids are written into the SQL text rather than bound, which is why selectionArgs
            // is null. Since the map is keyed by id, duplicate ids in the input give one entry.
            String selection = "internal_id in (" + internalIdStr + ")";
            String[] queryColumns = {"internal_id", "uid"};
            cursor = db.query(tableName, queryColumns, selection, null, null, null, null);

            Map<Long, String> container = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String uid = cursor.getString(1);
                container.put(id, uid);
            }
            result.setCode(0).setData(container);
            LogUtil.i(TAG, "get uid by internal id array success, uid.count = %d, internalIdArr = %s", container.size(), internalIdStr);
        } catch (Exception e) {
            LogUtil.e(TAG, "get uid by internal id array exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return result;
    }
}
