/*
 * Stores and reads per-user settings rows in the "user_settings" SQLite table, turning each cursor
 * row into a USetInternal. Each public method opens its own database from dbHelper, does one query
 * or write, and closes both cursor and database in a finally block. Results come back in a
 * ReturnData whose code tells callers what happened: 0 on success, 602 when no database is
 * returned, 601 on any exception, and other codes for not-found, failed insert, empty input or
 * unsupported calls. Lookups by uid or internal id are not supported here and return 605.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.UserSetting;
import com.sellelor.tasksdk.core.entity.internal.USetInternal;
import com.sellelor.tasksdk.util.DBUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class UserSetDAO extends SyncDAO<USetInternal> {
    private final static String TAG = UserSetDAO.class.getSimpleName();

    /**
     * Order matters: getInternal reads columns by position, so adding, removing or reordering
     * names here must be matched there.
     */
    private static final String[] QUERY_COLUMNS = new String[]{
            "internal_id",
            "user_id",
            "category",
            "key_name",
            "key_value",
            "value_type",
            "update_time",
            "action_type",
            "sync_state"
    };

    protected UserSetDAO(DBManager dbHelper) {
        // Binds the DAO to the "user_settings" table; the inherited tableName is used by every
        // query and insert below.
        super(dbHelper, "user_settings");
        this.setTAG(TAG);
    }

    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    @Override
    public USetInternal getInternal(Cursor cursor) {
        int index = 0;
        USetInternal uSet = new USetInternal();
        uSet.internalId = cursor.getLong(index++);
        uSet.userId = cursor.getLong(index++);

        uSet.category = cursor.getString(index++);
        uSet.keyName = cursor.getString(index++);
        uSet.keyValue = cursor.getString(index++);
        // The stored value is narrowed to a byte and keeps only its low 8 bits, so a stored 300
        // reads back as 44.
        uSet.valueType = (byte) cursor.getLong(index++);

        uSet.updateTime = cursor.getLong(index++);
        uSet.action = (byte) cursor.getInt(index++);
        uSet.syncState = cursor.getInt(index++);

        return uSet;
    }

    /**
     * Returns every setting of one user in one category. A match of zero rows still gives code 0
     * with an empty list, not an error code.
     */
    public ReturnData<List<UserSetting>> getUserSettingList(long userId, String category) {
        ReturnData<List<UserSetting>> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            // Both values are bound as parameters, so a category with quotes or SQL text is
            // matched literally.
            String selectStatement = "user_id" + " = ?" + " AND " + "category" + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(userId), category};
            cursor = NBSSQLiteInstrumentation.query(db, tableName, QUERY_COLUMNS, selectStatement, selectionArgs, null, null, null);
            // Pre-sizes the list to the row count; USetInternal must be a UserSetting subtype for
            // the add below to compile.
            List<UserSetting> dataList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                dataList.add(getInternal(cursor));
            }

            result.setCode(0).setData(dataList);
            LogUtil.i(TAG, "get setting list success: count = %d", dataList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "get setting list exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) dbHelper.close(db);
        }

        return result;
    }

    /**
     * Looks up one setting by user, category and key name. If several rows match, only the first
     * row the cursor returns is used; no match gives code 606 and no data.
     */
    public ReturnData<UserSetting> getUserSetting(long userId, String category, String keyName) {
        ReturnData<UserSetting> result = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
                return result;
            }

            String selectStatement = "user_id" + " = ?" + " AND " +
                    "category" + " = ?" + " AND " +
                    "key_name" + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(userId), category, keyName};
            cursor = NBSSQLiteInstrumentation.query(db, tableName, QUERY_COLUMNS, selectStatement, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                UserSetting uSet = getInternal(cursor);
                result.setCode(0).setData(uSet);
            } else {
                result.setCode(606);
                LogUtil.w(TAG, "not found user setting by category = %s and key = %s", category, keyName);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get user setting by category = %s and keyName = %s exception: %s", category, keyName, e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) dbHelper.close(db);
        }

        return result;
    }

    /**
     * Inserts the setting, or replaces an existing row that clashes on a unique or primary key, so
     * it serves as both insert and update. On success the same object passed in is returned as
     * data.
     */
    public ReturnData updateSetting(USetInternal uSet) {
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

            ContentValues values = DBUtil.getInternalInsertValues(uSet);
            long id = NBSSQLiteInstrumentation.insertWithOnConflict(db, tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict returns -1 on error, which is reported as 603 instead of being
            // thrown.
            if (id < 0) {
                result.setCode(603);
                LogUtil.w(TAG, "update data failed for uid = %s");
                return result;
            }

            result.setCode(0).setData(uSet);
            LogUtil.i(TAG, "update data success: %s", uSet);
        } catch (Exception e) {
            LogUtil.e(TAG, "update data exception: %s", e.getMessage());
            result.setCode(601);
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) dbHelper.close(db);
        }

        return result;
    }

    @Override
    public ReturnData delete(String uid) {
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData(605);
    }

    @Override
    public ReturnData update(String uid, ContentValues values) {
        LogUtil.e(TAG, "not support this method, uid: %s", uid);
        return new ReturnData(605);
    }

    @Override
    public ReturnData<USetInternal> querySingle(String uid) {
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

    @Override
    public ReturnData saveInternalList(List<USetInternal> dataList, boolean canUpdateIfExist) {
        ReturnData result = new ReturnData<>();
        if (TxtUtil.isEmpty(dataList)) {
            LogUtil.w(TAG, "save internal list failed, invalid param of dataList empty");
            result = result.setCode(11)
                    .setMessage("invalid param of datalist empty");
        } else {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                if (db == null) {
                    result.setCode(602);
                    LogUtil.w(TAG, "unexpected db null");
                    return result;
                }

                db.beginTransaction();
                int count = 0;
                for (USetInternal uSet : dataList) {
                    long id = NBSSQLiteInstrumentation.insertWithOnConflict(db, tableName, null, DBUtil.getInternalInsertValues(uSet), SQLiteDatabase.CONFLICT_REPLACE);
                    if (id < 0) {
                        LogUtil.w(TAG, "insert row failed : %s", uSet);
                    } else {
                        count++;
                    }
                }
                // Marks the transaction to commit when endTransaction runs. If an exception comes
                // first, this line is skipped and endTransaction rolls back every row written in
                // the loop.
                db.setTransactionSuccessful();

                result.setCode(0).setData(count);
                LogUtil.i(TAG, "save data list success, dataList.size: %d, success count: %d", dataList.size(), count);
            } catch (Exception e) {
                LogUtil.e(TAG, "save data list exception: %s", e.getMessage());
                result.setCode(601);
            } finally {
                if (db != null) {
                    // Must end the transaction before the database is closed; it runs in finally
                    // so the transaction also ends after a failure.
                    db.endTransaction();
                    dbHelper.close(db);
                }
            }
        }
        return result;
    }
}
