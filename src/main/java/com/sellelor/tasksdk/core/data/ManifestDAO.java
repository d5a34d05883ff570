/*
 * Maps rows of the local manifest table to ManifestInternal objects and answers member-scoped
 * manifest queries. The list queries join manifest to the member's mf_mem_relation row and
 * left-join folder, with the SQL built by buildManifestListSQL or buildManifestListByFolderSQL.
 * Each row is read by position through getInternal, and the relation and folder columns are then
 * read by name. Every public read opens a readable database from dbHelper, reports the result
 * through a ReturnData code, and closes the cursor and database in finally. updateInternalFK
 * instead works on a database handle the caller passes in and leaves it open.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.internal.ManifestInternal;

import java.util.ArrayList;
import java.util.List;

/**
 * manifest表数据操作入口
 */
public class ManifestDAO extends SyncDAO<ManifestInternal> {
    private final static String TAG = ManifestDAO.class.getSimpleName();

    /**
     * getInternal reads these columns by position, so their order here must match its read order.
     * buildManifestListSQL and buildManifestListByFolderSQL also emit these columns first, which
     * keeps positions 0 to 17 valid for joined queries too.
     */
    private final static String[] QUERY_COLUMNS = {
        "uid",
        "internal_id",
        "mf_name",
        "creator_id",
        "manager_id",
        "task_order_by",
        "site_id",
        "is_shared",
        "is_deleted",
        "is_system_default",
        "is_archived",
        "mf_type",
        "relation_type",
        "complete_count",
        "create_time",
        "update_time",
        "action_type",
        "sync_state"
    };

    private final static String CHECK_SQL = "select uid from manifest where mf_id = ?";

    /**
     * The table name "manifest" and the log tag are handed to SyncDAO; the protected constructor
     * means instances come from this package or subclasses.
     */
    protected ManifestDAO(DBManager dbHelper) {
        super(dbHelper, "manifest");
        setTAG(TAG);
    }

    /**
     * Supplies the same array that getInternal's positional reads depend on.
     */
    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    /**
     * Builds one entity from the current cursor row without moving the cursor. The cursor must
     * start with the QUERY_COLUMNS columns in order.
     */
    @Override
    public ManifestInternal getInternal(Cursor cursor) {
        // k advances once per read, so inserting a column in QUERY_COLUMNS without a matching read
        // here shifts every later field.
        int k = 0;
        ManifestInternal mfInternal = new ManifestInternal();
        mfInternal.uid = cursor.getString(k++);
        mfInternal.internalId = cursor.getLong(k++);
        mfInternal.mfName = cursor.getString(k++);
        mfInternal.creatorId = cursor.getLong(k++);
        mfInternal.managerId = cursor.getLong(k++);
        mfInternal.taskOrderBy = cursor.getInt(k++);
        mfInternal.siteId = cursor.getInt(k++);
        // Flags are stored as integers, and any nonzero value reads as true.
        mfInternal.isShared = cursor.getInt(k++) != 0;
        mfInternal.isDeleted = cursor.getInt(k++) != 0;
        mfInternal.isSystemDefault = cursor.getInt(k++) != 0;
        mfInternal.isArchived = cursor.getInt(k++) != 0;
        mfInternal.mfType = cursor.getInt(k++);
        mfInternal.relationType = cursor.getInt(k++);
        mfInternal.completeCount = cursor.getInt(k++);
        mfInternal.createTime = cursor.getLong(k++);
        mfInternal.updateTime = cursor.getLong(k++);
        // action_type is narrowed to a byte, so values outside -128 to 127 wrap.
        mfInternal.action = (byte) cursor.getInt(k++);
        mfInternal.syncState = cursor.getInt(k++);
        return mfInternal;
    }

    /**
     * 查询userId成员的所有清单列表
     *
     * @param userId 用户成员id
     * @param isArchived true-查询归档清单列表 false-查询未归档清单列表
     * @return 清单列表
     */
    public ReturnData<List<Manifest>> getManifestList(long userId, boolean isArchived) {
        // Lists the member's non-deleted manifests filtered by archive state, oldest create_time
        // first; a member with no manifests yields code 0 and an empty list.
        ReturnData<List<Manifest>> returnData = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            // When no database handle comes back, the method returns early with code 602 and the
            // finally block has nothing to close.
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                returnData.setCode(602);
                return returnData;
            }

            // Passing null ids skips the id filter. The boolean maps to 1 or 0, for example true
            // gives " and m.is_archived = 1".
            String sql = buildManifestListSQL(userId, null, (isArchived ? 1 : 0));
            cursor = db.rawQuery(sql, null);

            ManifestInternal mf = null;
            List<Manifest> mfList = new ArrayList<>();
            while (cursor.moveToNext()) {
                mf = getInternal(cursor);
                // These columns sit after the QUERY_COLUMNS block and are looked up by name, so
                // their position in the select list does not matter.
                mf.isNotDisturb = cursor.getInt(cursor.getColumnIndex("is_disturb")) != 0;
                mf.isNewFlag = cursor.getInt(cursor.getColumnIndex("new_flag")) != 0;
                mf.orderNum = cursor.getLong(cursor.getColumnIndex("order_num"));
                mf.internalFolderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
                // f_uid comes from the left join, so it is NULL when the relation has no folder or
                // the folder is deleted, and getString then returns null.
                mf.folderUid = cursor.getString(cursor.getColumnIndex("f_uid"));
                mfList.add(mf);
            }

            returnData.setCode(0).setData(mfList);
            LogUtil.i(TAG, "get mf list success: count = %d", mfList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "get mf list exception: %s", e.getMessage());
            returnData.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return returnData;
    }


    /**
     * 查询userId成员分组下的所有清单列表
     *
     * @param userId 用户成员id
     * @param folderId 分组id
     * @return 清单列表
     */
    public ReturnData<List<Manifest>> getManifestListByFolder(long userId, long folderId) {
        ReturnData<List<Manifest>> returnData = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                returnData.setCode(602);
                return returnData;
            }

            // A folderId of 0 or less adds no folder filter, and this query has no archive filter,
            // so the result then holds all of the member's non-deleted manifests, archived ones
            // included.
            String sql = buildManifestListByFolderSQL(userId, folderId);
            cursor = db.rawQuery(sql, null);

            ManifestInternal mf = null;
            List<Manifest> mfList = new ArrayList<>();
            while (cursor.moveToNext()) {
                mf = getInternal(cursor);
                mf.isNotDisturb = cursor.getInt(cursor.getColumnIndex("is_disturb")) != 0;
                mf.isNewFlag = cursor.getInt(cursor.getColumnIndex("new_flag")) != 0;
                mf.orderNum = cursor.getLong(cursor.getColumnIndex("order_num"));
                mf.internalFolderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
                mf.folderUid = cursor.getString(cursor.getColumnIndex("f_uid"));
                mfList.add(mf);
            }

            returnData.setCode(0).setData(mfList);
            LogUtil.i(TAG, "get mf list success: count = %d", mfList.size());
        } catch (Exception e) {
            LogUtil.e(TAG, "get mf list exception: %s", e.getMessage());
            returnData.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return returnData;
    }

    /**
     * Rewrites every mf_id equal to oldDataId to dataId in mf_mem_relation, task and mf_third, in
     * that order, using the caller's database. The caller keeps ownership of the handle, and
     * exceptions from update reach the caller. It returns true whatever the counts, including when
     * no rows match.
     */
    @Override
    public boolean updateInternalFK(SQLiteDatabase db, long oldDataId, long dataId) {
        ContentValues values = new ContentValues();
        int count = 0;
        final String WHERE = "mf_id= ? ";
        String[] ARGS = {String.valueOf(oldDataId)};

        values.put("mf_id", dataId);
        count = db.update("mf_mem_relation", values, WHERE, ARGS);
        LogUtil.i(TAG, "update mf_mem_relation.mf_id count: %d", count);

        // The values are cleared and refilled before each table so each update carries only the
        // mf_id column.
        values.clear();
        values.put("mf_id", dataId);
        count = db.update("task", values, "mf_id= ?", ARGS);
        LogUtil.i(TAG, "update task.mf_id count: %d", count);

        values.clear();
        values.put("mf_id", dataId);
        count = db.update("mf_third", values, "mf_id= ?", ARGS);
        LogUtil.i(TAG, "update mf_third.mf_id count: %d", count);
        return true;
    }

    /**
     * 查询本地系统默认清单(mf_type = 2)的内部id和uid
     *
     * @return  清单内部id和uid
     */
    public ReturnData<Object> queryToAssignMfId() {
        ReturnData<Object> returnData = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                returnData.setCode(602);
                return returnData;
            }

            // Picks the manifest marked as system default whose mf_type is 2.
            String mfStr = "is_system_default = 1 AND mf_type = 2";
            cursor = db.query("manifest", new String[] {"internal_id", "uid"},
                    mfStr, null, null, null, null);
            // Only the first matching row is used. When several rows match, SQLite decides which
            // one comes first, because no order is given.
            if (cursor.moveToFirst()) {
                long mfId = cursor.getLong(0);
                String mfUid = cursor.getString(1);
                // The id goes first and the uid second in the multi-data result.
                returnData.setCode(0).setMultiData(mfId, mfUid);
                LogUtil.i(TAG, "get internal id success, id = %d", mfId);
            } else {
                // An empty result is reported with code 1012, not as an error.
                returnData.setCode(1012);
                LogUtil.i(TAG, "get internal id failed, data empty");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get internal id exception: %s", e.getMessage());
            returnData.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return returnData;
    }

    /**
     * 查询成员拥有的未删除、未归档清单的id列表
     *
     * @param memberId 用户成员id
     * @return 清单id列表
     */
    public ReturnData<long[]> queryUserMfIdArray(long memberId) {
        ReturnData<long[]> returnData = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                returnData.setCode(602);
                return returnData;
            }

            // Joins each manifest to the member's relation row and keeps it only when the manifest
            // is neither deleted nor archived and the relation is not deleted. No folder join is
            // needed because only the id is returned.
            StringBuilder sql = new StringBuilder();
            sql.append("select m.").append("internal_id");
            sql.append(" from ").append("manifest").append(" as m");
            sql.append(" inner join ").append("mf_mem_relation").append(" as mm");
            sql.append(" on m.").append("internal_id").append(" = ");
            sql.append("mm.").append("mf_id");
            sql.append(" where m.").append("is_deleted").append(" = ");
            sql.append(0);
            sql.append(" and m.").append("is_archived").append('=').append(0);
            sql.append(" and mm.").append("is_deleted").append(" = ");
            sql.append(0);
            sql.append(" and mm.").append("member_id").append(" = ?");

            // member_id is bound as an argument rather than concatenated into the SQL text.
            final String[] args = {String.valueOf(memberId)};
            cursor = db.rawQuery(sql.toString(), args);
            // The array is sized from the row count before iterating, so it holds exactly one
            // entry per matching relation row.
            long[] mfIdArray = new long[cursor.getCount()];
            int index = 0;
            while (cursor.moveToNext()) {
                mfIdArray[index++] = cursor.getLong(0);
            }
            returnData.setCode(0).setData(mfIdArray);
            LogUtil.i(TAG, "get mf id array success, result = %s", StrUtil.longArrayToStr(mfIdArray));
        } catch (Exception e) {
            LogUtil.e(TAG, "get mf id array exception: %s", e.getMessage());
            returnData.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return returnData;
    }


    /**
     * 查询指定mfIds列表的清单数据实体列表
     *
     * @param userId 用户成员id
     * @param mfIds  清单id列表
     * @return 清单列表
     */
    public ReturnData<List<Manifest>> getManifestListByMfIds(long userId, long[] mfIds) {
        ReturnData<List<Manifest>> returnData = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (db == null) {
                LogUtil.w(TAG, "unexpected db null");
                returnData.setCode(602);
                return returnData;
            }

            // Passing -1 disables the archive filter, so archived manifests are returned too.
            String sql = buildManifestListSQL(userId, mfIds, -1);
            cursor = db.rawQuery(sql, null);

            ManifestInternal mf = null;
            // The list is presized to the cursor's row count, since every row becomes one entry.
            List<Manifest> mfList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                mf = getInternal(cursor);
                mf.isNotDisturb = cursor.getInt(cursor.getColumnIndex("is_disturb")) != 0;
                mf.isNewFlag = cursor.getInt(cursor.getColumnIndex("new_flag")) != 0;
                mf.orderNum = cursor.getLong(cursor.getColumnIndex("order_num"));
                mf.internalFolderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
                mf.folderUid = cursor.getString(cursor.getColumnIndex("f_uid"));
                mfList.add(mf);
            }

            returnData.setCode(0).setData(mfList);
            // The log echoes the requested ids next to the count, so the two can be compared.
            LogUtil.i(TAG, "get mf by id success: count = %d, mfIds = %s", mfList.size(), StrUtil.longArrayToStr(mfIds));
        } catch (Exception e) {
            LogUtil.e(TAG, "get mf by id exception: %s", e.getMessage());
            returnData.setCode(601);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return returnData;
    }

    /**
     * Builds the member-scoped list query. memberId and each id are longs appended as numeric
     * text, and isArchived is used only when it is 0 or greater.
     */
    private String buildManifestListSQL(long memberId, long[] mfIds, int isArchived) {
        StringBuilder sql = new StringBuilder("select ");
        for (String column : QUERY_COLUMNS) {
            sql.append(" m.").append(column).append(",");
        }
        // A trailing comma is left after the last QUERY_COLUMNS entry, and this column completes
        // it.
        sql.append(" mm.").append("folder_id").append(",");
        sql.append(" mm.").append("is_disturb").append(",");
        sql.append(" mm.").append("new_flag").append(",");
        sql.append(" mm.").append("order_num").append(",");
        // The folder uid is aliased to f_uid so it does not clash with m.uid when read by name.
        sql.append(" f.").append("uid").append(" as f_uid");

        sql.append(" from ").append("manifest").append(" as m");
        sql.append(" inner join ").append("mf_mem_relation").append(" as mm");
        sql.append(" on m.").append("internal_id").append(" = ");
        sql.append("mm.").append("mf_id");
        // The folder's is_deleted test sits in the ON clause, so a deleted folder yields NULL
        // folder columns instead of dropping the manifest row.
        sql.append(" left join ").append("folder").append(" as f ");
        sql.append(" on mm.").append("folder_id");
        sql.append(" = f.").append("internal_id").append(" and f.").append("is_deleted").append(" = ").append(0);
        sql.append(" where m.").append("is_deleted").append(" = ");
        sql.append(0);
        sql.append(" and mm.").append("is_deleted").append(" = ");
        sql.append(0);
        // Only relation rows for this member count, and a manifest with no relation row for the
        // member is excluded by the inner join.
        sql.append(" and mm.").append("member_id").append(" = ").append(memberId);

        // A null or empty id array adds no id restriction, so the query then covers all of the
        // member's manifests. The text from StrUtil.longArrayToStr is placed inside the in list as
        // is.
        if (mfIds != null && mfIds.length > 0) {
            sql.append(" and m.").append("internal_id");
            sql.append(" in (");
            sql.append(StrUtil.longArrayToStr(mfIds));
            sql.append(")");
        }

        // isArchived < 0 表示不限归档状态
        if (isArchived >= 0) {
            sql.append(" and m.").append("is_archived").append(" = ").append(isArchived);
        }

        // Ascending create_time puts the oldest manifests first.
        sql.append(" order by m.").append("create_time").append(" ASC");

        return sql.toString();
    }

    /**
     * Emits the same select list and joins as buildManifestListSQL and swaps the id and archive
     * filters for an optional folder filter.
     */
    private String buildManifestListByFolderSQL(long memberId, long folderId) {
        StringBuilder sql = new StringBuilder("select ");
        for (String column : QUERY_COLUMNS) {
            sql.append(" m.").append(column).append(",");
        }
        sql.append(" mm.").append("folder_id").append(",");
        sql.append(" mm.").append("is_disturb").append(",");
        sql.append(" mm.").append("new_flag").append(",");
        sql.append(" mm.").append("order_num").append(",");
        sql.append(" f.").append("uid").append(" as f_uid");

        sql.append(" from ").append("manifest").append(" as m");
        sql.append(" inner join ").append("mf_mem_relation").append(" as mm");
        sql.append(" on m.").append("internal_id").append(" = ");
        sql.append("mm.").append("mf_id");
        sql.append(" left join ").append("folder").append(" as f ");
        sql.append(" on mm.").append("folder_id");
        sql.append(" = f.").append("internal_id").append(" and f.").append("is_deleted").append(" = ").append(0);
        sql.append(" where m.").append("is_deleted").append(" = ");
        sql.append(0);
        sql.append(" and mm.").append("is_deleted").append(" = ");
        sql.append(0);
        sql.append(" and mm.").append("member_id").append(" = ").append(memberId);

        // Filtering on f.internal_id also drops manifests whose folder is deleted, because the
        // left join leaves f NULL for them.
        if (folderId > 0) {
            sql.append(" and f.").append("internal_id").append(" = ").append(folderId);
        }

        // Matches the ordering of buildManifestListSQL, so both list sources return manifests
        // oldest first.
        sql.append(" order by m.").append("create_time").append(" ASC");

        return sql.toString();
    }
}
