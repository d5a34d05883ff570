/*
 * Manages task folders in the local database: listing, creating, renaming, reordering, deleting
 * (optionally together with an inbox rule), querying one folder, and assigning mfs to a folder for
 * the current user. Most public methods queue a FolderTask on the shared pool. Its doInBackground
 * dispatches on the action code to an n* worker, and its onPostExecute reports the ReturnData to
 * the matching FolderEventListener callback. updateMfFolderSync is the exception: it runs
 * nUpdateMfFolder on the caller's thread. Each column update is written together with an
 * action_type value. Call ids come from one static counter.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.internal.FolderInternal;
import com.sellelor.tasksdk.core.event.listener.FolderEventListener;
import com.sellelor.tasksdk.core.service.IFolderService;
import com.sellelor.tasksdk.util.DBUtil;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * 文件夹Service
 */
public class FolderService implements IFolderService {
    private static final String TAG = FolderService.class.getSimpleName();

    private FolderEventListener mListener;
    private Executor mExecutor;
    /**
     * Static, so one call id sequence is shared by every FolderService instance. Each request
     * takes the current value and then advances it.
     */
    private static int mCallId = 0;
    private static final int ACTION_QUERY_FOLDERS = 1; // 获取所有任务文件夹和系统任务文件夹
    /**
     * The codes below pair each request with its worker and its callback. Codes 5 and 7 differ
     * only in whether an inbox rule is deleted before the folder.
     */
    private static final int ACTION_FOLDER_CREATE = 2;
    private static final int ACTION_FOLDER_NAME_UPDATE = 3;
    private static final int ACTION_FOLDER_ORDER_UPDATE = 4;
    private static final int ACTION_FOLDER_DELETE = 5;
    private static final int ACTION_FOLDER_QUERY = 6;
    private static final int ACTION_FOLDER_DELETE_WITH_INBOX_RULE = 7;

    public FolderService(FolderEventListener listener) {
        mListener = listener;
        mExecutor = ThreadUtil.COMMON_THREAD_POOL;
    }

    @Override
    public int queryFolderList() {
        // No arguments are passed; the ACTION_QUERY_FOLDERS branch reads no params.
        executeTask(mCallId, ACTION_QUERY_FOLDERS);
        return mCallId++;
    }

    @Override
    public int createFolder(Folder folder, String[] mfIds) {
        executeTask(mCallId, ACTION_FOLDER_CREATE, folder, mfIds);
        return mCallId++;
    }

    @Override
    public int deleteFolder(String folderId) {
        executeTask(mCallId, ACTION_FOLDER_DELETE, folderId);
        return mCallId++;
    }

    @Override
    public int deleteFolder(String folderId, InboxRule inboxRule) {
        executeTask(mCallId, ACTION_FOLDER_DELETE_WITH_INBOX_RULE, folderId, inboxRule);
        return mCallId++;
    }

    @Override
    public int updateFolderName(String folderId, String folderName) {
        executeTask(mCallId, ACTION_FOLDER_NAME_UPDATE, folderId, folderName);
        return mCallId++;
    }

    @Override
    public int updateFolderOrder(String folderId, long orderNumber) {
        executeTask(mCallId, ACTION_FOLDER_ORDER_UPDATE, folderId, orderNumber);
        // orderNumber is autoboxed to Long here and unboxed again by the (long) cast in
        // doInBackground.
        return mCallId++;
    }

    @Override
    public int queryFolder(String folderId) {
        executeTask(mCallId, ACTION_FOLDER_QUERY, folderId);
        return mCallId++;
    }

    /**
     * execute async task
     *
     * @param action Int, 任务类型
     * @param args   Object, 任务参数，列表类型
     */
    private void executeTask(int callId, int action, Object... args) {
        // A new FolderTask is created for each request because an AsyncTask instance can be
        // executed only once.
        new FolderTask(callId, action).executeOnExecutor(mExecutor, args);
    }

    private ReturnData<List<Folder>> nQueryFolders() {
        ReturnData<List<Folder>> rs = DBManager.instance().getFolderDAO().getFolderList();
        if (!rs.isOK()) {

        }

        return rs;
    }

    private ReturnData<Object> nCreateFolder(Folder folder, String[] mfIds) {
        ReturnData<Object> rs = new ReturnData<>();
        // The user-supplied Folder fields are copied into a FolderInternal, and the local fields
        // are filled in: a generated local internal id, site and creator from CacheManager, a
        // not-deleted flag, and action and syncState set to 1.
        FolderInternal newFolder = new FolderInternal(folder);
        newFolder.internalId = DBUtil.genLocalInternalId();
        newFolder.siteId = CacheManager.instance().getSiteId();
        newFolder.creatorId = CacheManager.instance().getUserId();
        newFolder.isDeleted = false;
        newFolder.action = 1;
        newFolder.syncState = 1;
        newFolder.createTime = DateUtil.getCurrentTimeMillis();
        newFolder.updateTime = newFolder.createTime;
        // The order number equals the creation time, so a folder created later gets a larger
        // value. For example, a folder created at 2000 ms sorts after one created at 1000 ms.
        newFolder.orderNum = newFolder.createTime;
        // The saved object returned by the DAO supplies the internalId used for the mf assignments
        // below.
        ReturnData<FolderInternal> folderData = DBManager.instance().getFolderDAO().save(newFolder);
        if (!folderData.isOK()) {
            return rs.setCode(folderData.getCode());
        }

        FolderInternal folderInternal = folderData.getData();
        // A null mfIds skips assignment. Otherwise each mf is assigned in turn, and the first
        // failure returns its code. The folder and any mfs already updated stay as written.
        if (mfIds != null) {
            for (String mfId : mfIds) {
                ReturnData result = nUpdateMfFolder(mfId, folderInternal.internalId);
                if (!result.isOK()) {
                    return rs.setCode(result.getCode());
                }
            }
        }

        // On success the data holds the saved FolderInternal followed by the mfIds array as given.
        return rs.setCode(0).setMultiData(folderInternal, mfIds);
    }

    private ReturnData nUpdateMfFolder(String mfUid, long folderInternalId) {
        // 1. 转化mfInternalId
        ReturnData<Long> taskIdRs = DBManager.instance().getMfDAO().queryInternalIdByUid(mfUid);
        if (!taskIdRs.isOK()) {
            LogUtil.w(TAG, "query mf internal id failed, uid = %s, errCode = %d",
                    mfUid, taskIdRs.getCode());
            return taskIdRs;
        } else {
            long mfInternalId = taskIdRs.getData();
            // The folder is stored in the mf's personal property row for the current user, so each
            // user can file the same mf in a different folder.
            long memberId = CacheManager.instance().getUserId();
            ContentValues cv = new ContentValues();
            cv.put("folder_id", folderInternalId);
            cv.put("action_type", (byte) 6);
            return DBManager.instance().getMfMemDAO().updateMfPersonalProperty(mfInternalId, memberId, cv);
        }
    }

    @Override
    public ReturnData updateMfFolderSync(String mfUid, long folderInternalId) {
        // Runs synchronously on the caller's thread. It never goes through FolderTask and fires no
        // listener callback.
        return nUpdateMfFolder(mfUid, folderInternalId);
    }

    private ReturnData nDeleteFolder(String uid) {
        ReturnData rs;
        // Both an empty uid and a folder that cannot be found yield code 11.
        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid null");
            rs = new ReturnData(11);
        } else {
            // 1. 根据uid查询文件夹
            ReturnData<FolderInternal> folderRs = DBManager.instance().getFolderDAO().querySingle(uid);
            if (!folderRs.isOK()) {
                LogUtil.w(TAG, "folder not found, uid = %s", uid);
                rs = new ReturnData(11);
            } else { // 2. 若为系统预设文件夹，则不可删除
                FolderInternal folder = folderRs.getData();
                // A folder flagged isDefault is never deleted and yields code -1.
                if (folder.isDefault) {
                    LogUtil.w(TAG, "folder is system default, can't delete");
                    rs = new ReturnData(-1);
                } else { // 3. 删除文件夹
                    rs = DBManager.instance().getFolderDAO().delete(uid);
                }
            }
        }

        return rs;
    }

    private ReturnData nDeleteFolder(String uid, InboxRule inboxRule) {
        ReturnData rs;
        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid null");
            rs = new ReturnData(11);
        } else {
            // 1. 根据uid查询文件夹
            ReturnData<FolderInternal> folderRs = DBManager.instance().getFolderDAO().querySingle(uid);
            if (!folderRs.isOK()) {
                LogUtil.w(TAG, "folder not found, uid = %s", uid);
                rs = new ReturnData(11);
            } else { // 2. 若为系统预设文件夹，则不可删除
                FolderInternal folder = folderRs.getData();
                if (folder.isDefault) {
                    LogUtil.w(TAG, "folder is system default, can't delete");
                    rs = new ReturnData(-1);
                } else { // 3. 删除指定收件规则
                    // The inbox rule is deleted first; if that fails, the folder is kept and the
                    // rule deletion's code is returned. inboxRule is dereferenced here, so it must
                    // not be null.
                    ReturnData deleteInboxRuleResult = DBManager.instance().getInboxRuleDAO().delete(inboxRule.uid);
                    if (!deleteInboxRuleResult.isOK()) {
                        LogUtil.w(TAG, "deleteInboxRuleResult failed");
                        rs = new ReturnData(deleteInboxRuleResult.getCode());
                    } else { // 4. 删除文件夹
                        rs = DBManager.instance().getFolderDAO().delete(uid);
                    }
                }
            }
        }

        return rs;
    }

    private ReturnData<UpdateReturnValue> nUpdateFolderName(String uid, String folderName) {
        ReturnData<UpdateReturnValue> rs;
        // The UpdateReturnValue is built before validation, so the listener receives the uid and
        // the new name even when the result is code 11.
        UpdateReturnValue<String> valueT = new UpdateReturnValue<>((byte) 3, uid, folderName);
        ReturnData<UpdateReturnValue> rdValue = new ReturnData<UpdateReturnValue>().setData(valueT);

        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(folderName)) {
            LogUtil.w(TAG, "invalid param of uid[%s] or folderName[%s]", uid, folderName);
            rs = rdValue.setCode(11);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("folder_name", folderName);
            cv.put("action_type", (byte) 3);
            // Only the DAO's code is copied into the result; the data stays the UpdateReturnValue
            // built above.
            ReturnData updateRs = DBManager.instance().getFolderDAO().update(uid, cv);
            rs = rdValue.setCode(updateRs.getCode());
        }

        return rs;
    }

    private ReturnData<UpdateReturnValue> nUpdateOrder(String uid, long orderNumber) {
        ReturnData<UpdateReturnValue> rs;
        // Same pattern as the rename: kind 12 with the uid and the new order number. The same
        // value is written to action_type.
        UpdateReturnValue<Long> valueT = new UpdateReturnValue<>((byte) 12, uid, orderNumber);
        ReturnData<UpdateReturnValue> rdValue = new ReturnData<UpdateReturnValue>().setData(valueT);

        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid[%s]", uid);
            rs = rdValue.setCode(11);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("order_num", orderNumber);
            cv.put("action_type", (byte) 12);
            ReturnData updateRs = DBManager.instance().getFolderDAO().update(uid, cv);
            rs = rdValue.setCode(updateRs.getCode());
        }

        return rs;
    }

    /**
     * The loaded FolderInternal is returned as the Folder data. An empty id yields code 11, and a
     * failed lookup passes its code through.
     */
    private ReturnData<Folder> nFolderQuery(String folderId) {
        ReturnData<Folder> mfRs = new ReturnData<>();
        if (TextUtils.isEmpty(folderId)) {
            LogUtil.w(TAG, "invalid param of mfId = %s", folderId);
            mfRs = mfRs.setCode(11);
        } else {
            ReturnData<FolderInternal> mfIRs = DBManager.instance().getFolderDAO().querySingle(folderId);
            if (!mfIRs.isOK()) {
                LogUtil.w(TAG, "query folder internal failed: %d", mfIRs.getCode());
                mfRs = mfRs.setCode(mfIRs.getCode());
            } else {
                FolderInternal folderInternal = mfIRs.getData();
                mfRs = mfRs.setCode(0).setData(folderInternal);
            }
        }

        return mfRs;
    }

    private class FolderTask extends AsyncTask<Object, Void, ReturnData> {
        private int callId;
        private int action;

        public FolderTask(int callId, int action) {
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnData rs) {
            // Callbacks run on the main thread under AsyncTask.
            switch (action) {
                case ACTION_QUERY_FOLDERS:
                    mListener.onFolderQuery(callId, rs);
                    break;
                case ACTION_FOLDER_CREATE:
                    mListener.onFolderCreate(callId, rs);
                    break;
                case ACTION_FOLDER_DELETE:
                // Both delete variants report through onFolderDelete.
                case ACTION_FOLDER_DELETE_WITH_INBOX_RULE:
                    mListener.onFolderDelete(callId, rs);
                    break;
                case ACTION_FOLDER_NAME_UPDATE:
                    mListener.onFolderNameUpdate(callId, rs);
                    break;
                case ACTION_FOLDER_ORDER_UPDATE:
                    mListener.onFolderOrderUpdate(callId, rs);
                    break;
                case ACTION_FOLDER_QUERY:
                    mListener.onSingleFolderQuery(callId, rs);
                    break;
                default:
                    break;
            }

            super.onPostExecute(rs);
        }

        @Override
        protected ReturnData doInBackground(Object... params) {
            // The -1 default survives only for an unknown action, because every listed case
            // overwrites rs.
            ReturnData rs = new ReturnData(-1); // 默认：0xFFFFFFFF
            switch (action) {
                case ACTION_QUERY_FOLDERS:
                    rs = nQueryFolders();
                    break;
                case ACTION_FOLDER_CREATE:
                    rs = nCreateFolder((Folder) params[0], (String[]) params[1]);
                    break;
                case ACTION_FOLDER_DELETE:
                    rs = nDeleteFolder((String) params[0]);
                    break;
                case ACTION_FOLDER_NAME_UPDATE:
                    rs = nUpdateFolderName((String) params[0], (String) params[1]);
                    break;
                case ACTION_FOLDER_ORDER_UPDATE:
                    // params[1] arrives as a boxed Long, and the (long) cast unboxes it.
                    rs = nUpdateOrder((String) params[0], (long) params[1]);
                    break;
                case ACTION_FOLDER_QUERY:
                    rs = nFolderQuery((String) params[0]);
                    break;
                case ACTION_FOLDER_DELETE_WITH_INBOX_RULE:
                    rs = nDeleteFolder((String) params[0], (InboxRule) params[1]);
                    break;
                default:
                    break;
            }

            return rs;
        }
    }
}
