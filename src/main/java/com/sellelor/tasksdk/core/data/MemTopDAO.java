/*
 * Keeps per-user member "top" marks in the member_top SQLite table and reads them back, on top of
 * SyncDAO. save and delete set sync_state to 1 and update_time to the current time on every row
 * they write. Removal is soft: delete sets is_deleted to 1, queryMemTopIds and
 * queryMemTopByMemberIds match only rows with is_deleted = 0, and querySingle returns the row
 * whatever its flag. Each public method opens its own database from dbHelper, releases it through
 * dbHelper.close in finally, and reports through a ReturnData code, 0 on success, with the result
 * in data. The uid-based SyncDAO operations are refused with code 605.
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
import com.sellelor.tasksdk.core.entity.internal.MemTopInternal;
import com.sellelor.tasksdk.util.DBUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for member_top rows, keyed for lookups by the pair user_id and member_id rather than by a
 * uid string.
 */
@SuppressWarnings("unused")
public class MemTopDAO extends SyncDAO<MemTopInternal> {
    private static final String TAG = MemTopDAO.class.getSimpleName();

    /**
     * The order matters: getInternal reads cursor columns by position, so any query that feeds it
     * must select exactly these columns in this order.
     */
    private static final String[] QUERY_COLUMNS = {
            "internal_id",
            "user_id",
            "member_id",
            "is_deleted",
            "update_time",
            "action_type",
            "sync_state"
    };

    protected MemTopDAO(DBManager dbHelper) {
        // Binds the inherited tableName to member_top, which every query and write here uses.
        super(dbHelper, "member_top");
        setTAG(TAG);
    }

    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    @Override
    public MemTopInternal getInternal(Cursor cursor) {
        // Positional read that follows QUERY_COLUMNS; internal_id goes to mtId, and is_deleted is
        // true for any non-zero value.
        int index = 0;
        MemTopInternal memTopInternal = new MemTopInternal();
        memTopInternal.mtId = cursor.getLong(index++);
        memTopInternal.userId = cursor.getLong(index++);
        memTopInternal.memberId = cursor.getLong(index++);
        memTopInternal.isDeleted = cursor.getInt(index++) == 0 ? false : true;
        memTopInternal.updateTime = cursor.getLong(index++);
        memTopInternal.action = (byte) cursor.getInt(index++);
        memTopInternal.syncState = cursor.getInt(index++);
        return memTopInternal;
    }

    /**
     * 保存置顶成员信息
     *
     * @return if success returns insert count else returned {@link ReturnData} object
     * will set err code.
     */
    public ReturnData save(long userId, long[] memIds) {
        // Writes every id in memIds as a new top row in one transaction; the data on success is
        // the number of rows written, so an empty array gives code 0 with data 0.
        ReturnData retData = new ReturnData();
        SQLiteDatabase db = null;
        int result = 0;
        try {
            db = dbHelper.getWritableDatabase();
            if (null == db) {
                LogUtil.w(TAG, "unexpected db null");
                // No database available: code 602, and no transaction was begun.
                retData.setCode(602);
                return retData;
            }
            db.beginTransaction();

            // One ContentValues object is reused for every row and cleared after each successful
            // insert, so no column from one id carries over to the next.
            ContentValues val = new ContentValues();
            for (long id : memIds) {
                // Read per row, so ids in one batch can get slightly different update_time values.
                long curTs = DateUtil.getCurrentTimeMillis();
                val.put("internal_id", DBUtil.genLocalInternalId());
                val.put("user_id", userId);
                val.put("member_id", id);
                val.put("is_deleted", (byte) 0);
                val.put("action_type", (byte) 1);
                val.put("sync_state", (byte) 1);
                val.put("update_time", curTs);
                // CONFLICT_REPLACE makes an insert that breaks a table constraint delete the
                // clashing row and write this one in its place, instead of failing.
                long insert = db.insertWithOnConflict(tableName, null, val, SQLiteDatabase.CONFLICT_REPLACE);
                if (insert == -1) {
                    retData.setCode(603);
                    LogUtil.w(TAG, "update data failed for userid = %d, memberIds = %s", userId, StrUtil.longArrayToStr(memIds));
                    // Returning before setTransactionSuccessful makes endTransaction in finally
                    // roll back every insert of this batch, including the ones already counted.
                    return retData;
                } else {
                    ++result;
                    val.clear();
                }
            }
            db.setTransactionSuccessful();
            retData.setCode(0).setData(result);
            LogUtil.i(TAG, "update data success, userId = %d, memIds = %s, resultCount: %d",
                    userId, StrUtil.longArrayToStr(memIds), result);
        } catch (Exception e) {
            LogUtil.e(TAG, "update data exception: %s", e.getMessage());
            // Any exception, such as a null memIds array at the loop, gives code 601 and the
            // transaction is rolled back in finally.
            retData.setCode(601);
            return retData;
        } finally {
            if (null != db) {
                // endTransaction commits only when setTransactionSuccessful was reached; otherwise
                // it rolls back.
                db.endTransaction();
                dbHelper.close(db);
            }
        }
        return retData;
    }

    /**
     * 根据用户id 和 成员id 将成员标记为 已被删除, 操作记录写入传入的 opType
     *
     * @return 成功时 data 为更新条数
     */
    public ReturnData delete(long userId, long memId, int opType) {
        // Soft delete: updates every row matching userId and memId, storing opType as action_type
        // and setting is_deleted to 1; no transaction is used because a single update statement is
        // run.
        ReturnData retData = new ReturnData();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            if (null == db) {
                LogUtil.w(TAG, "unexpected db null, userId = %d, memId = %d", userId, memId);
                retData.setCode(602);
                return retData;
            }
            ContentValues val = new ContentValues();
            val.put("action_type", opType);
            val.put("is_deleted", (byte) 1);
            val.put("sync_state", (byte) 1);
            val.put("update_time", DateUtil.getCurrentTimeMillis());
            String whereArgs = "user_id= ? AND member_id = ?";
            String[] params = {String.valueOf(userId), String.valueOf(memId)};
            // The update can touch more than one row if several share the same user and member
            // pair; affectRow counts them all.
            int affectRow = db.update(tableName, val, whereArgs, params);
            if (affectRow <= 0) {
                // Code 603 when no row matched, for example when the member was never marked as
                // top for this user.
                retData.setCode(603);
                LogUtil.w(TAG, "del failed for userId = %d, memberId = %d", userId, memId);
            } else {
                retData.setCode(0).setData(affectRow);
                LogUtil.i(TAG, "del data success, userId = %d, memId = %d, count: %d", userId, memId, affectRow);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "update data exception: %s", e.getMessage());
            retData.setCode(601);
        } finally {
            if (null != db) {
                dbHelper.close(db);
            }
        }
        return retData;
    }

    @Override
    public ReturnData saveInternalList(List<MemTopInternal> dataList, boolean canUpdateIfExist) {
        // Merges rows, usually from sync, into the table in one transaction, counting inserts and
        // updates that succeed.
        ReturnData ret = new ReturnData();
        if (TxtUtil.isEmpty(dataList)) {
            // A null or empty list gives code 11 without opening the database.
            ret = ret.setCode(11).setMessage("invalid param of datalist empty");
            LogUtil.w(TAG, "save internal list failed, invalid param of dataList empty");
        } else {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (null == db) {
                    ret.setCode(602);
                    LogUtil.w(TAG, "unexpected db null");
                    return ret;
                }
                db.beginTransaction();
                int successCount = 0;
                for (MemTopInternal item : dataList) {
                    String selection = "user_id = ? AND member_id = ?";
                    String[] uk = {String.valueOf(item.userId), String.valueOf(item.memberId)};
                    // uk is exist ?
                    long id = -1;
                    // Existence check by the pair user_id and member_id, not by internal_id; only
                    // the row count of the result is used.
                    String query = "select internal_id from " + tableName + " where " + selection;
                    Cursor cursor = db.rawQuery(query, uk);
                    if (cursor.getCount() > 0) {
                        id = 1; // 这里随便设置一个值 主要是判断是否存在
                    }
                    cursor.close();

                    if (id > 0) { // 已经存在, 根据uk更新
                        // An existing row is left untouched and uncounted when canUpdateIfExist is
                        // false.
                        if (!canUpdateIfExist) {
                            continue;
                        }
                        int update = db.update(tableName, DBUtil.getInternalUpdateValues(item), selection, uk);
                        if (update <= 0) {
                            LogUtil.w(TAG, "update row failed: %s", item);
                            // A failed row is logged and skipped rather than aborting the batch,
                            // so the transaction still commits the other rows.
                            continue;
                        }
                        ++successCount;
                    } else { // insert
                        long insertCount = db.insert(tableName, null, DBUtil.getInternalInsertValues(item));
                        if (insertCount < 0) {
                            LogUtil.w(TAG, "insert row failed : %s", item);
                            continue;
                        }
                        ++successCount;
                    }
                }
                // Example: three items, one already stored and canUpdateIfExist false, the others
                // inserted without error, gives code 0 with data 2.
                db.setTransactionSuccessful();
                ret.setCode(0).setData(successCount);
                LogUtil.i(TAG, "save data list success, dataList.size: %d, success count: %d", dataList.size(), successCount);
            } catch (Exception e) {
                LogUtil.e(TAG, "save data list exception: %s", e.getMessage());
                ret.setCode(601);
                // An exception skips setTransactionSuccessful, so every write of this call is
                // rolled back in finally.
                return ret;
            } finally {
                if (null != db) {
                    db.endTransaction();
                    dbHelper.close(db);
                }
            }
        }
        return ret;
    }

    public ReturnData<MemTopInternal> querySingle(long userId, long memId) {
        // Returns the first row for userId and memId as a MemTopInternal, soft-deleted rows
        // included, so callers must check isDeleted themselves.
        ReturnData ret = new ReturnData();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null == db) {
                ret.setCode(602);
                LogUtil.w(TAG, "unexpected db null, userId = %d", userId);
                return ret;
            }
            String selection = "user_id" + "= ?" + " AND " + "member_id" + "= ?";
            String[] params = {String.valueOf(userId), String.valueOf(memId)};
            cursor = db.query(tableName, QUERY_COLUMNS, selection, params, null, null, null);
            if (cursor.moveToFirst()) {
                MemTopInternal memTopInternal = getInternal(cursor);
                ret.setCode(0).setData(memTopInternal);
                LogUtil.i(TAG, "get MemTopInternal success, userId = %d, memId = %d", userId, memId);
            } else {
                LogUtil.i(TAG, "MemTopInternal not found by userId = %d, memId = %d", userId, memId);
                // Code 606 when no row matches.
                ret.setCode(606);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get MemTopInternal exception: %s", e.getMessage());
            ret.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return ret;
    }

    /**
     * 根据userId 查询置顶的成员id
     */
    public ReturnData<long[]> queryMemTopIds(long userId) {
        // Collects the member ids of this user's rows that are not soft-deleted; a user with none
        // gets code 0 and an empty array.
        ReturnData ret = new ReturnData();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null == db) {
                LogUtil.w(TAG, "unexpected db null, userId = %d", userId);
                ret.setCode(602);
                return ret;
            }

            String selection = "user_id" + "= ?" + " AND " + "is_deleted" + " = " + 0;
            String[] selectionArgs = {String.valueOf(userId)};
            String[] columns = {"member_id"};
            cursor = db.query(tableName, columns, selection, selectionArgs, null, null, null);
            // The array is sized from the cursor's row count, so it holds exactly one slot per
            // returned row.
            long[] memTopIds = new long[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                memTopIds[i++] = cursor.getLong(0);
            }

            ret.setCode(0).setData(memTopIds);
            LogUtil.i(TAG, "get queryMemTopIds success, userId = %d, memberIds = %s", userId, StrUtil.longArrayToStr(memTopIds));
        } catch (Exception e) {
            LogUtil.e(TAG, "get queryMemTopIds exception: %s", e.getMessage());
            ret.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return ret;
    }

    /**
     * 根据memberid 批量查询mem是否被top
     */
    public ReturnData<Map<Long, Boolean>> queryMemTopByMemberIds(long userId, long[] memberIds) {
        // Answers, for each given member id, whether this user currently has it marked as top.
        ReturnData ret = new ReturnData();
        // A null or empty array or a non-positive userId gives code 11 without touching the
        // database.
        if (memberIds == null || memberIds.length <= 0 || userId <= 0) {
            LogUtil.w(TAG, "invalid param of userId: %d, memberIds: %s", userId, StrUtil.longArrayToStr(memberIds));
            ret = ret.setCode(11);
            return ret;
        }

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null == db) {
                LogUtil.w(TAG, "unexpected db null");
                ret.setCode(602);
                return ret;
            }
            String longArrayToStr = StrUtil.longArrayToStr(memberIds);
            // one placeholder per member id
            StringBuilder placeholders = new StringBuilder();
            // selectionArgs[0] is userId and the member ids follow, matching the order of the
            // placeholders in the selection.
            String[] selectionArgs = new String[memberIds.length + 1];
            selectionArgs[0] = String.valueOf(userId);
            for (int i = 0; i < memberIds.length; i++) {
                placeholders.append(i == 0 ? "?" : ",?");
                selectionArgs[i + 1] = String.valueOf(memberIds[i]);
            }
            StringBuilder selectionBuilder = new StringBuilder();
            // Example: memberIds {5, 7} gives "user_id = ? AND member_id in (?,?) AND is_deleted =
            // 0" with args {userId, "5", "7"}.
            selectionBuilder.append("user_id").append(" = ?")
                    .append(" AND ").append("member_id").append(" in (").append(placeholders).append(")")
                    .append(" AND ").append("is_deleted").append(" = ").append(0);

            String[] columns = {"member_id"};
            cursor = db.query(tableName, columns, selectionBuilder.toString(), selectionArgs, null, null, null);
            // Every requested id starts as false so ids without a live row still get an answer; a
            // duplicate id in memberIds produces a single key.
            Map<Long, Boolean> container = new HashMap<>(memberIds.length);
            for (long s : memberIds) {
                container.put(s, false);
            }
            while (cursor.moveToNext()) {
                // Overwrites the default with true for each member id that has a row not marked
                // deleted.
                container.put(cursor.getLong(0), true);
            }
            ret.setCode(0).setData(container);
            LogUtil.i(TAG, "get membertop success, memberIdStr = %s", longArrayToStr);
        } catch (Exception e) {
            LogUtil.e(TAG, "get membertop exception: %s", e.getMessage());
            ret.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return ret;
    }

    @Override
    public ReturnData delete(String uid) {
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData(605);
    }

    @Override
    public ReturnData update(String uid, ContentValues val) {
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData(605);
    }

    @Override
    public ReturnData<MemTopInternal> querySingle(String uid) {
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData(605);
    }

    @Override
    public ReturnData<Long> queryInternalIdByUid(String uid) {
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData(605);
    }

    @Override
    public ReturnData<String> queryUidByInternalId(long internalId) {
        LogUtil.e(TAG, "not support this method, uid: %d", internalId);
        return new ReturnData(605);
    }
}
