/*
 * Gives sync code and callers access to the `inbox_rule` table through `SyncDAO`. `getInternal`
 * maps one cursor row to an `InboxRuleInternal` by reading columns in the order of
 * `QUERY_COLUMNS`, so the two must stay aligned. `getInboxRule` returns the non-deleted rules,
 * oldest first, wrapped in a `ReturnData` with a status code.
 */
package com.sellelor.tasksdk.core.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.internal.InboxRuleInternal;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * desc: the data access object for inbox rule table
 */
@NBSInstrumented
public class InboxRuleDAO extends SyncDAO<InboxRuleInternal> {
    private static final String TAG = InboxRuleDAO.class.getSimpleName();

    protected InboxRuleDAO(DBManager dbManager) {
        // The table name passed here is the one the `SyncDAO` base works on.
        super(dbManager, "inbox_rule");
        setTAG(TAG);
    }

    /**
     * Position matters: `getInternal` reads index 0 as `uid` through index 11 as `sync_state`, so
     * the columns must be added or moved in step with it.
     */
    private static final String[] QUERY_COLUMNS = new String[] {
            "uid",// 任务应用接收箱Id（全局）
            "internal_id",// for internal use
            "creator_id",// 创建者ID
            "from_manager_id",// 来源审批人ID
            "target_folder_id",// 归档文件夹Id
            "is_apply_now",
            "is_deleted",// delete flag
            "create_time",// 创建时间
            "update_time",// 更新时间
            "no_send_msg",// 不推送任务消息
            "action_type",
            "sync_state",// synchronization state
    };

    @Override
    protected String[] getQueryColumns() {
        return QUERY_COLUMNS;
    }

    @Override
    public InboxRuleInternal getInternal(Cursor c) {
        InboxRuleInternal data = new InboxRuleInternal();
        int i = 0;
        data.uid = c.getString(i++);
        data.internalId = c.getLong(i++);
        data.creatorId = c.getLong(i++);
        data.fromManagerId = c.getLong(i++);
        data.targetFolderId = c.getLong(i++);
        data.isApplyNow = c.getInt(i++) != 0;
        data.isDeleted = c.getInt(i++) != 0;
        data.createTime = c.getLong(i++);
        data.updateTime = c.getLong(i++);
        data.noSendMsg = c.getInt(i++);
        data.action = (byte) c.getInt(i++);
        data.syncState = c.getInt(i++);
        return data;
    }

    /**
     * Returns the internal entity type directly rather than a public one. The codes are 602 when
     * no database is obtained, 601 on any exception with data unset, and 0 with the list
     * otherwise. No matching rows gives code 0 with an empty list.
     */
    public ReturnData<List<InboxRuleInternal>> getInboxRule() {
        ReturnData<List<InboxRuleInternal>> returnData = new ReturnData<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = dbHelper.getReadableDatabase();
            if (null == db) {
                LogUtil.w(TAG, "unexpected db null");
                returnData = returnData.setCode(602);
            } else {
                String selection = "is_deleted = 0";
                // Ordered by creation time, so a rule created at 100 comes before one created at
                // 300.
                String orderBy = "create_time ASC";

                if (!(db instanceof SQLiteDatabase)) {
                    c = db.query("inbox_rule", QUERY_COLUMNS, selection, null, null, null, orderBy);
                } else {
                    c = NBSSQLiteInstrumentation.query(db, "inbox_rule", QUERY_COLUMNS, selection, null, null, null, orderBy);
                }
                List<InboxRuleInternal> dataList = new ArrayList<>();
                InboxRuleInternal data;
                while (c.moveToNext()) {
                    data = getInternal(c);
                    dataList.add(data);
                }
                LogUtil.i(TAG, "get inbox rule success: count = %d", dataList.size());
                returnData = returnData.setCode(0).setData(dataList);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get inbox rule exception: %s", e.getMessage());
            returnData.setCode(601);
        } finally {
            // Runs on every path. The cursor stays null when the database was missing, so only
            // non-null handles are released.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                dbHelper.close(db);
            }
        }
        return returnData;
    }
}
