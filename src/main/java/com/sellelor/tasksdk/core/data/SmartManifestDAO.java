/*
 * Reads and writes rows of the smart_manifest table on top of SyncDAO, reporting every outcome as
 * a ReturnData code rather than throwing. getInternal maps one cursor row, taken in QUERY_COLUMNS
 * order, onto a SmartManifestInternal. save fills in the fields a caller does not supply, taking
 * them from CacheManager and the clock, and then inserts the row. getSmartManifestList reads the
 * undeleted rows in a version range and passes each one through getInternal. Each public method
 * opens its own database through dbHelper and returns it to dbHelper.close in a finally block, so
 * no connection is held between calls.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.core.entity.internal.SmartManifestInternal;
import com.sellelor.tasksdk.util.DBUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for smart manifests
 *
 */
@NBSInstrumented
public class SmartManifestDAO extends SyncDAO<SmartManifestInternal> {

    private static final String TAG = SmartManifestDAO.class.getSimpleName();

    // Columns for query
    private static final String[] QUERY_COLUMNS = {
        "uid", "internal_id", "smf_name", "smf_avatar", "creator_id",
        "site_id", "order_num", "filter_rule", "can_create_task", "can_show_complete",
        "is_deleted", "is_system_default", "smf_type", "version", "create_time",
        "update_time", "action_type", "sync_state"
    };

    /**
     * Constructor with DBHelper specified
     *
     * @param dbHelper db helper
     */
    protected SmartManifestDAO(DBManager dbHelper) {
        // Registers smart_manifest as this DAO's table with SyncDAO, then hands TAG to SyncDAO for
        // its log lines.
        super(dbHelper, "smart_manifest");
        setTAG(TAG);
    }

    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    @Override
    protected SmartManifestInternal getInternal(Cursor c) {
        // Columns are read by position, so the getter order must match QUERY_COLUMNS exactly. A
        // column added in one place but not the other shifts every later field.
        int index = 0;
        SmartManifestInternal mf = new SmartManifestInternal();
        mf.uid = c.getString(index++);
        mf.internalId = c.getLong(index++);
        mf.mfName = c.getString(index++);
        mf.mfAvatar = c.getString(index++);

        mf.creatorId = c.getLong(index++);
        mf.siteId = c.getInt(index++);
        mf.orderNum = c.getLong(index++);
        mf.filterRule = c.getString(index++);
        // Flags are stored as integers, and any non-zero value reads as true.
        mf.canCreateTask = (c.getInt(index++) != 0);
        mf.canShowComplete = (c.getInt(index++) != 0);
        mf.isDeleted = (c.getInt(index++) != 0);
        mf.isSystemDefault = (c.getInt(index++) != 0);

        mf.mfType = c.getInt(index++);
        mf.version = c.getInt(index++);
        mf.createTime = c.getLong(index++);
        mf.updateTime = c.getLong(index++);
        // The cast keeps only the low 8 bits, so stored action_type values must fit in a byte.
        mf.action = (byte) c.getInt(index++);
        // The last column is read without incrementing index because nothing follows it.
        mf.syncState = c.getInt(index);
        return mf;
    }

    /**
     * Save smart Manifest into database
     *
     * @param mf SmartManifest to save
     * @return ReturnData<SmartManifest>
     */
    public ReturnData<SmartManifest> save(SmartManifest mf) {
        ReturnData<SmartManifest> result = new ReturnData<>();

        SQLiteDatabase db = null;
        try {
            // A null database is reported as 602 rather than as an exception.
            db = dbHelper.getWritableDatabase();
            if (null != db) {
                // Generate info to insert into db
                SmartManifestInternal mfInternal = new SmartManifestInternal(mf);
                // internalId, siteId and creatorId come from DBUtil and CacheManager here, so the
                // caller's mf does not need to carry them.
                mfInternal.internalId = DBUtil.genLocalInternalId();
                mfInternal.siteId = CacheManager.instance().getSiteId();
                mfInternal.creatorId = CacheManager.instance().getUserId();
                mfInternal.isDeleted = false;
                mfInternal.isSystemDefault = false;
                // Every row inserted through save gets these fixed values: mfType, action and
                // syncState are all 1, and neither deleted flag is set.
                mfInternal.mfType = 1;
                mfInternal.action = 1;
                mfInternal.syncState = 1;
                mfInternal.createTime = DateUtil.getCurrentTimeMillis();
                mfInternal.updateTime = mfInternal.createTime;
                // orderNum reuses the creation time, so a manifest saved later gets a larger
                // orderNum than one saved earlier.
                mfInternal.orderNum = mfInternal.createTime;

                // Insert into db
                ContentValues values = DBUtil.getSmartMFInternalInsertValues(mfInternal);
                // SQLiteDatabase.insert returns the new row id, or -1 on failure, so only a
                // positive id counts as success.
                long insertId = NBSSQLiteInstrumentation.insert(db, "smart_manifest", null, values);
                if (insertId > 0) {
                    // The result carries mfInternal with its generated id and times, not the mf
                    // argument.
                    result.setCode(0).setData(mfInternal);
                    LogUtil.i(TAG, "insert mf success, uid = %s, insertId = %d", mf.uid, insertId);
                } else {
                    result.setCode(603);
                    LogUtil.w(TAG, "insert smart mf failed: %s", mfInternal);
                }
            } else {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
            }
        } catch (Exception e) {
            // Any exception, including one from DBUtil or CacheManager, ends in code 601.
            result.setCode(601);
            LogUtil.e(TAG, "insert mf exception: %s", e.getMessage());
        } finally {
            if (null != db) {
                // This runs on success, on failure and after an exception alike.
                dbHelper.close(db);
            }
        }

        return result;
    }

    /**
     * Get all smart manifests
     *
     * @return ReturnData<List<SmartManifest>>
     */
    public ReturnData<List<SmartManifest>> getSmartManifestList() {
        ReturnData<List<SmartManifest>> result = new ReturnData<>();

        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null != db) {
                // Keeps undeleted rows and leaves out any row whose version is 0 or above 4. For
                // example, rows with version 5 are never listed.
                String selection = "is_deleted = 0 AND version <= 4 AND version != 0";
                // Rows come back oldest update first.
                String orderBy = "update_time ASC";
                c = NBSSQLiteInstrumentation.query(db, "smart_manifest", QUERY_COLUMNS, selection, null, null, null, orderBy);

                List<SmartManifest> mfList = new ArrayList<>();
                while (c.moveToNext()) {
                    SmartManifestInternal mfInfo = getInternal(c);
                    // The internal object goes into the list unchanged, because a
                    // SmartManifestInternal is accepted where a SmartManifest is expected.
                    mfList.add(mfInfo);
                }

                // No matching rows still gives code 0, with an empty list.
                result.setCode(0).setData(mfList);
                LogUtil.i(TAG, "get data list success: count = %d", mfList.size());
            } else {
                LogUtil.w(TAG, "unexpected db null");
                result.setCode(602);
            }
        } catch (Exception e) {
            result.setCode(601);
            LogUtil.e(TAG, "get data list exception: %s", e.getMessage());
        } finally {
            // The cursor is closed before its database is handed back.
            if (c != null) {
                c.close();
            }
            if (null != db) {
                dbHelper.close(db);
            }
        }

        return result;
    }
}
