/*
 * Runs attachment operations off the UI thread and reports back through an AttachEventListener.
 * Each public method starts an AttachTask with an action code and its arguments, then returns a
 * call id at once. doInBackground dispatches to the matching n-method, which works against the
 * local DAOs and, for listing and deleting, AttachRestAPI. onPostExecute then hands the ReturnData
 * to the listener method for that action with the same call id. Create, delete and undo-delete
 * finish by calling nUpdateAttachCount, which keeps the owning task's attachment flag in step with
 * the local attachment count.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.conn.AttachRestAPI;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.internal.AttachInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.event.listener.AttachEventListener;
import com.sellelor.tasksdk.core.service.IAttachService;
import com.sellelor.tasksdk.util.DBUtil;

import java.util.List;
import java.util.concurrent.Executor;

public class AttachService implements IAttachService {

    private static final String TAG = AttachService.class.getSimpleName();

    // 执行的任务类型
    private static final int ACTION_QUERY_ATTACHS = 1; // 查询附件集合
    private static final int ACTION_ATTACH_CREATE = 2; // 创建附件
    private static final int ACTION_ATTACH_UPDATE = 3; // 更新附件
    private static final int ACTION_ATTACH_UNDO_DELETE = 4; // 撤销删除附件
    private static final int ACTION_ATTACH_DELETE = 5; // 删除附件

    private AttachEventListener mListener; // 附件相关事件监听器
    private Executor mExecutor; // 内部使用的线程池
    /**
     * Static, so all AttachService instances share it. Each public call hands the current value to
     * its task, returns that same value and then increments it, so successive calls get 0, 1, 2
     * and a caller can match the later listener callback by id.
     */
    private static int mCallId = 0; // 用户任务标识

    public AttachService(AttachEventListener listener) {
        // Tasks run on this shared pool through executeOnExecutor rather than on AsyncTask's
        // default serial executor.
        this.mExecutor = ThreadUtil.COMMON_THREAD_POOL;
        this.mListener = listener;
    }

    @Override
    public int queryAttachList(String taskUid, int page, int count) {
        executeTask(mCallId, ACTION_QUERY_ATTACHS, taskUid, page, count);
        return mCallId++;
    }

    @Override
    public int createAttach(Attach file) {
        executeTask(mCallId, ACTION_ATTACH_CREATE, file);
        return mCallId++;
    }

    /**
     * The string is handed to nDeleteAttach as the attachment uid.
     */
    @Override
    public int deleteAttach(String mfId) {
        executeTask(mCallId, ACTION_ATTACH_DELETE, mfId);
        return mCallId++;
    }

    @Override
    public int updateAttach(Attach file) {
        executeTask(mCallId, ACTION_ATTACH_UPDATE, file);
        return mCallId++;
    }

    @Override
    public int undoDeleteAttach(String fileId) {
        executeTask(mCallId, ACTION_ATTACH_UNDO_DELETE, fileId);
        return mCallId++;
    }

    // 执行任务
    private void executeTask(int callId, int action, Object... args) {
        // args must be in the order and types that the matching doInBackground case casts them to;
        // a query, for example, needs String, Integer, Integer.
        AttachTask task = new AttachTask(callId, action);
        task.executeOnExecutor(mExecutor, args);
    }

    /**
     * 异步执行任务
     */
    private class AttachTask extends AsyncTask<Object, Void, ReturnData> {
        private int callId; // 用户任务id
        private int action; // 任务行为

        public AttachTask(int callId, int action) {
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(ReturnData rs) {
            // Runs on the UI thread after doInBackground and routes the result to the listener
            // method for this task's action, along with its callId. An unknown action produces no
            // callback.
            switch (action) {
                case ACTION_QUERY_ATTACHS:
                    mListener.onAttachQuery(callId, rs);
                    break;
                case ACTION_ATTACH_CREATE:
                    mListener.onAttachCreate(callId, rs);
                    break;
                case ACTION_ATTACH_UPDATE:
                    mListener.onAttachUpdate(callId, rs);
                    break;
                case ACTION_ATTACH_DELETE:
                    mListener.onAttachDelete(callId, rs);
                    break;
                case ACTION_ATTACH_UNDO_DELETE:
                    mListener.onAttachUndoDelete(callId, rs);
                    break;
                default:
                    break;
            }

            super.onPostExecute(rs);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ReturnData doInBackground(Object... params) {
            // Starts with code -1, so an unknown action still returns a non-null result.
            ReturnData rs = new ReturnData<>(-1);

            switch (action) {
                case ACTION_QUERY_ATTACHS:
                    rs = nQueryAttachList((String) params[0], (Integer) params[1], (Integer) params[2]);
                    break;
                case ACTION_ATTACH_UPDATE:
                    rs = nUpdateAttach((Attach) params[0]);
                    break;
                case ACTION_ATTACH_CREATE:
                    rs = nSaveAttach((Attach) params[0]);
                    break;
                case ACTION_ATTACH_DELETE:
                    rs = nDeleteAttach((String) params[0]);
                    break;
                case ACTION_ATTACH_UNDO_DELETE:
                    rs = nUndoDeleteAttach((String) params[0]);
                    break;
                default:
                    break;
            }

            return rs;
        }
    }

    /**
     * Validates input, maps taskUid to the task's internal id, then stores a new local record with
     * a generated internal id, the current user as owner and equal create and update times.
     * syncState is 0 for temp attachments and 1 otherwise. Invalid input yields code 11, and DAO
     * failures pass their own code through. After a successful save, the task's attachment flag is
     * recomputed.
     */
    private ReturnData<Attach> nSaveAttach(Attach attach) {
        ReturnData<Attach> result = new ReturnData<>();

        if (attach == null) {
            LogUtil.w(TAG, "invalid param of attach null");
            return result.setCode(11);
        }

        if (TextUtils.isEmpty(attach.taskUid)) {
            LogUtil.w(TAG, "invalid param of attach.taskUid empty");
            return result.setCode(11);
        }

        ReturnData<Long> idConvertResult = DBManager.instance().getTaskDAO().queryInternalIdByUid(attach.taskUid);
        if (!idConvertResult.isOK()) {
            LogUtil.w(TAG, "query task.internalId failed for taskUid[%s], errCode = %d", attach.taskUid, idConvertResult.getCode());
            return result.setCode(idConvertResult.getCode());
        }

        long taskInternalId = idConvertResult.getData();
        AttachInternal internal = new AttachInternal(attach);
        internal.internalTaskId = taskInternalId;
        internal.internalId = DBUtil.genLocalInternalId();
        internal.isDeleted = false;
        if (internal.isTemp) {
            internal.syncState = 0;
        } else {
            internal.syncState = 1;
        }
        internal.fileOwner = CacheManager.instance().getUserId();
        internal.fileOwnerName = CacheManager.instance().getUserName();
        internal.action = 1;
        internal.createTime = DateUtil.getCurrentTimeMillis();
        internal.updateTime = internal.createTime;

        ReturnData<AttachInternal> createResult = DBManager.instance().getAttachDAO().save(internal);
        if (!createResult.isOK()) {
            return result.setCode(createResult.getCode());
        }

        nUpdateAttachCount(taskInternalId);

        return result.setCode(createResult.getCode()).setData(createResult.getData());
    }

    /**
     * Deletes on the server first, using the local record's internal ids, and only then deletes
     * the local row. A server failure returns its code with nothing removed locally. A local
     * delete failure is only logged, and the result keeps code 0 with the uid. An empty uid
     * returns code 11 with no data.
     */
    private ReturnData<String> nDeleteAttach(String uid) {
        ReturnData<String> result = new ReturnData<>(0, uid);
        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid null");
            return new ReturnData<>(11);
        }
        ReturnData<AttachInternal> queryResult = DBManager.instance().getAttachDAO().querySingle(uid);
        if (!queryResult.isOK()) {
            result = result.setCode(queryResult.getCode());
            return result;
        }

        AttachInternal attach = queryResult.getData();

        ReturnData serverResult = AttachRestAPI.instance().requestDeleteFile(attach.internalId, attach.internalTaskId, true);
        if (!serverResult.isOK()) {
            result = result.setCode(serverResult.getCode());
            return result;
        }

        ReturnData<String> localResult = DBManager.instance().getAttachDAO().delete(uid);
        if (!localResult.isOK()) {
            LogUtil.e(TAG, "delete attach by local uid: %s failed, errCode = %d", uid, localResult.getCode());
        }

        nUpdateAttachCount(attach.internalTaskId);
        return result;
    }

    private ReturnData<Attach> nUndoDeleteAttach(String uid) {
        ReturnData<Attach> result = new ReturnData<>();

        if (TextUtils.isEmpty(uid)) {
            LogUtil.w(TAG, "invalid param of uid null");
            return result.setCode(11);
        }

        // 重置删除标记
        ContentValues values = new ContentValues();
        // Clears the delete flag and sets action_type 16 before the row is read back, so the
        // returned attachment reflects the restored state. This is a local change only, with no
        // server request.
        values.put("is_deleted", (byte) 0);
        values.put("action_type", (byte) 16);
        ReturnData undoResult = DBManager.instance().getAttachDAO().update(uid, values);
        if (!undoResult.isOK()) {
            LogUtil.w(TAG, "undo delete failed, uid = %s, errCode = %d", uid, undoResult.getCode());
            return result.setCode(undoResult.getCode());
        }

        // 查询该附件
        ReturnData<AttachInternal> queryResult = DBManager.instance().getAttachDAO().querySingle(uid);
        if (!queryResult.isOK()) {
            LogUtil.w(TAG, "query single internal failed for uid: %s", uid);
            return result.setCode(queryResult.getCode());
        }

        AttachInternal attach = queryResult.getData();
        // 获取taskUid
        ReturnData<String> idConvertResult = DBManager.instance().getTaskDAO().queryUidByInternalId(attach.internalTaskId);
        // The stored record carries only internalTaskId, so taskUid is resolved from the task
        // table before returning. If that lookup fails, the flags stay reset but the lookup's
        // error code is returned.
        if (!idConvertResult.isOK()) {
            LogUtil.w(TAG, "query attach.taskUid failed for internalTaskId[%d], errCode = %d", attach.internalTaskId, idConvertResult.getCode());
            return result.setCode(idConvertResult.getCode());
        }

        attach.taskUid = idConvertResult.getData();
        nUpdateAttachCount(attach.internalTaskId);
        return result.setCode(queryResult.getCode()).setData(attach);
    }

    /**
     * Overwrites the file fields with the caller's values, sets sync_state 1, is_temp false and
     * update_time to now, and keys the update by attach.uid. internal_id is written only for an
     * AttachInternal whose internalId is positive. The caller's own object is returned as data
     * with the DAO's code, even when the update fails.
     */
    private ReturnData<Attach> nUpdateAttach(Attach attach) {
        ReturnData<Attach> result = new ReturnData<>();
        if (attach == null) {
            LogUtil.w(TAG, "invalid param of attach: %s", attach);
            return result.setCode(11);
        }

        ContentValues values = new ContentValues();
        values.put("file_name", attach.fileName);
        values.put("file_thumb", attach.fileThumb);
        values.put("file_size", attach.fileSize);
        values.put("file_type", attach.fileType);
        values.put("file_duration", attach.fileDuration);
        values.put("file_url", attach.fileUrl);
        values.put("file_suffix", attach.fileSuffix);
        values.put("sync_state", (byte) 1);
        values.put("update_time", DateUtil.getCurrentTimeMillis());
        values.put("is_temp", false);
        if (attach instanceof AttachInternal) {
            if (((AttachInternal) attach).internalId > 0) {
                values.put("internal_id", ((AttachInternal) attach).internalId);
            }
        }
        ReturnData updateResult = DBManager.instance().getAttachDAO().update(attach.uid, values);

        return result.setCode(updateResult.getCode()).setData(attach);
    }

    /**
     * 查询附件集合
     */
    private ReturnData<List<Attach>> nQueryAttachList(String taskUid, int page, int count) {
        ReturnData<List<Attach>> result = new ReturnData<>();
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid param of taskUid null");
            return result.setCode(11);
        }
        ReturnData<Long> idConvertResult = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
        if (!idConvertResult.isOK()) {
            LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
            return result.setCode(idConvertResult.getCode());
        }

        // 请求附件
        long internalTaskId = idConvertResult.getData();
        // When the server request fails, this block is skipped and the local page is returned as
        // already stored.
        ReturnData<List<AttachInternal>> queryResult = AttachRestAPI.instance().requestFileList(internalTaskId, page, count);
        if (queryResult.isOK()) {
            // 获取最小时间和最大时间
            List<AttachInternal> attachList = queryResult.getData();
            // The server list is taken as newest first: index 0 gives maxTime and the last item
            // gives minTime. For example, createTimes 300, 200, 100 give the window 100 to 300,
            // and this task's local rows in that window are deleted and replaced by the three
            // server items. An empty list leaves both bounds at 0.
            long minTime = 0, maxTime = 0;
            if (!TxtUtil.isEmpty(attachList)) {
                minTime = attachList.get(attachList.size()-1).createTime;
                maxTime = attachList.get(0).createTime;
            }

            // 本地删除区间附件
            DBManager.instance().getAttachDAO().deleteByTime(internalTaskId, minTime, maxTime);

            if (!TxtUtil.isEmpty(attachList)) {
                // 保存列表数据
                ReturnData localSaveResult = DBManager.instance().getAttachDAO().saveInternalList(attachList, true);
                if (!localSaveResult.isOK()) {
                    return result.setCode(localSaveResult.getCode());
                }
            }
        }

        // 本地获取返回
        ReturnData<List<Attach>> localQueryResult = DBManager.instance().getAttachDAO().getAttachList(internalTaskId, page, count);
        if (!localQueryResult.isOK()) {
            return result.setCode(localQueryResult.getCode());
        }

        // 转换id
        List<Attach> attachList = localQueryResult.getData();
        // Local rows store only the internal task id, so each returned attachment gets the
        // caller's taskUid filled in.
        for (Attach attach : attachList) {
            attach.taskUid = taskUid;
        }
        return result.setCode(0).setData(attachList);
    }

    /**
     * Recomputes from the local count whether the task has any attachments. Only if that differs
     * from the task's stored isExistAttach does it write the new flag and tell the task listener,
     * with update type 65 and callId -1. For example, deleting the last attachment gives count 0,
     * so a task still marked true is updated and reported. Lookup failures are logged and change
     * nothing.
     */
    public void nUpdateAttachCount(long taskId) {
        ReturnData<TaskInternal> taskResult = DBManager.instance().getTaskDAO().querySingle(taskId);
        if (!taskResult.isOK()) {
            LogUtil.w(TAG, "query task failed by taskId: %d, errCode: %d", taskId, taskResult.getCode());
            return;
        }

        TaskInternal task = taskResult.getData();
        ReturnData<Integer> attachResult = DBManager.instance().getAttachDAO().getAttachCount(taskId);
        if (!attachResult.isOK()) {
            LogUtil.w(TAG, "query attach count by taskId[%d] failed: %d", taskId, attachResult.getCode());
            return;
        }

        boolean isExistAttach = (attachResult.getData() > 0);
        if (task.isExistAttach != isExistAttach) {
            ContentValues values = new ContentValues();
            values.put("is_exist_attach", isExistAttach);
            DBManager.instance().getTaskDAO().update(task.uid, values, false);

            // 通知UI任务其他属性被更新
            UpdateReturnValue returnVal = new UpdateReturnValue<>((byte) 65, task.uid, isExistAttach);
            ServiceFactory.instance().getTaskListener().onTaskUpdate(-1, new ReturnData<>(0, returnVal));
        }
    }

}
