/*
 * Gives sync code and callers access to the `folder` table through `SyncDAO`. `getInternal` turns
 * one cursor row into a `FolderInternal` by reading columns in the order of `QUERY_COLUMNS`, so
 * that array and the reader must change together. `getFolderList` reads all non-deleted folders,
 * oldest update first, and wraps them in a `ReturnData` with a status code. `updateInternalFK`
 * rewrites the `folder_id` references in `mf_mem_relation` when a folder's internal id changes.
 */
package com.sellelor.tasksdk.core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.internal.FolderInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc user folder data access object
 */
@NBSInstrumented
public class FolderDAO extends SyncDAO<FolderInternal> {
    private static final String TAG = FolderDAO.class.getSimpleName();

    protected FolderDAO(DBManager dbHelper) {
        // Passes the table name to `SyncDAO`, which the base class uses for its own operations on
        // this table.
        super(dbHelper, "folder");
        setTAG(TAG);
    }

    /**
     * Column order is a contract. `getInternal` reads by position, so a new column must be added
     * here and read at the same index there.
     */
    private static final String[] QUERY_COLUMNS = new String[]{
            "uid",//文件夹ID（全局）
            "internal_id",//For internal use
            "folder_name",//文件夹名称
            "folder_type",//文件夹类型
            "creator_id",//创建者ID
            "site_id",//文件夹所在公司ID
            "order_num",//For sort
            "is_system_default",//是否系统默认
            "is_deleted",//是否删除
            "create_time",//创建时间
            "update_time",//更新时间
            "action_type",
            "sync_state"
    };

    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    @Override
    public FolderInternal getInternal(Cursor c) {
        FolderInternal folder = new FolderInternal();
        int i = 0;
        folder.uid = c.getString(i++);
        folder.internalId = c.getLong(i++);
        folder.folderName = c.getString(i++);
        folder.folderType = c.getLong(i++);
        folder.creatorId = c.getLong(i++);
        folder.siteId = c.getInt(i++);
        folder.orderNum = c.getLong(i++);
        folder.isDefault = c.getInt(i++) != 0;
        folder.isDeleted = c.getInt(i++) != 0;
        folder.createTime = c.getLong(i++);
        folder.updateTime = c.getLong(i++);
        folder.action = (byte) c.getInt(i++);
        folder.syncState = c.getInt(i++);
        return folder;
    }


    /**
     * Returns code 602 if no database could be obtained, 601 on any exception (data left unset),
     * and 0 with the list on success. An empty table gives code 0 with an empty list.
     */
    public ReturnData<List<Folder>> getFolderList() {
        ReturnData<List<Folder>> returnData = new ReturnData<>();

        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if(db == null) {
                LogUtil.w(TAG, "unexpected db null");
                returnData.setCode(602);
                return returnData;
            }

            String selection = "is_deleted= 0";
            // Ascending update time: rows updated at 200 and 100 come back in the order 100, 200.
            String orderBy = "update_time ASC";

            if(!(db instanceof SQLiteDatabase)) {
                c = db.query("folder", QUERY_COLUMNS, selection, null, null, null, orderBy);
            } else {
                c = NBSSQLiteInstrumentation.query(db, "folder", QUERY_COLUMNS, selection, null, null, null, orderBy);
            }
            List<Folder> folderList = new ArrayList<>();

            Folder folder;
            // Each row goes through `getInternal`, so the cursor must use `QUERY_COLUMNS` in its
            // declared order.
            while(c.moveToNext()) {
                folder = getInternal(c);
                folderList.add(folder);
            }

            returnData.setCode(0).setData(folderList);
            LogUtil.i(TAG, "get folder list success: count = %d", folderList.size());
        } catch(Exception e) {
            LogUtil.e(TAG, "get folder list exception: %s", e.getMessage());
            returnData.setCode(601);
        } finally {
            // The finally block releases the cursor even after the early 602 return, where it is
            // still null and skipped.
            if(c != null) { c.close(); }
            if(db != null) { dbHelper.close(db); }
        }

        return returnData;
    }

    // 更新自定义文件夹关联数据的internalId
    @Override
    public boolean updateInternalFK(SQLiteDatabase dbWriter, long oldDataId, long newDataId) {
        // Example: a folder renumbered from internal id 7 to 42 makes every `mf_mem_relation` row
        // with `folder_id` 7 point to 42. The row count is only logged, so the method returns true
        // even when no rows match.
        ContentValues contentValues = new ContentValues();
        contentValues.put("folder_id", newDataId);
        String whereClause = "folder_id= ? ";
        String[] whereArgs = new String[]{ String.valueOf(oldDataId) };
        int count;
        if(!(dbWriter instanceof SQLiteDatabase)) {
            count = dbWriter.update("mf_mem_relation", contentValues, whereClause, whereArgs);
        } else {
            count = NBSSQLiteInstrumentation.update(dbWriter, "mf_mem_relation", contentValues, whereClause, whereArgs);
        }
        LogUtil.i(TAG, "update mf_mem_relation.folder_id count: %d", count);
        return true;
    }

}
