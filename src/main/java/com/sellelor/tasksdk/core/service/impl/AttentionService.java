/*
 * Runs task-follower queries and updates in the background and reports each outcome to an
 * AttentionEventListener under a call id. The public methods pass their arguments to executeTask,
 * which starts a LoadTask on the shared thread pool. doInBackground dispatches on the action code
 * to nQueryAttentionMembers or nUpdateAttenMember, and onPostExecute hands the resulting
 * ReturnData to the listener callback for the same action. Both workers first resolve the task uid
 * to an internal numeric id and then read the follower ids stored locally. An update diffs those
 * ids against the requested ones, deletes the removed followers, saves the added ones and adds
 * them as members of the task's mf.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.os.AsyncTask;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.core.event.listener.AttentionEventListener;
import com.sellelor.tasksdk.core.service.IAttentionService;
import com.sellelor.tasksdk.util.DBUtil;
import com.sellelor.tasksdk.util.SyncUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** 任务关注人 */
public class AttentionService implements IAttentionService {
    private static final String TAG = AttentionService.class.getSimpleName();
    private Executor mExecutor;
    /**
     * Static, so call ids come from one sequence shared by every AttentionService instance. Each
     * request takes the current value and then advances it.
     */
    private static int mCallId = 0;
    /**
     * Action codes tie a queued LoadTask to its worker in doInBackground and to its listener
     * callback in onPostExecute.
     */
    private static final int ACTION_QUERY_ATTENTION_MEMBERS = 1;
    private static final int ACTION_UPDATE_ATTENTION_MEMBER = 2;

    private AttentionEventListener mListener;

    public AttentionService(AttentionEventListener listener) {
        mListener = listener;
        // Every LoadTask is started on this pool through executeOnExecutor.
        mExecutor = ThreadUtil.COMMON_THREAD_POOL;
    }

    @Override
    public int updateAttenMembers(String taskUid, long[] attenMemIds) {
        // The post-increment returns the same value that was passed to the task, so the caller can
        // match it with the callId in the callback. For example, the first call returns 0 and its
        // callback also receives 0.
        executeTask(mCallId, ACTION_UPDATE_ATTENTION_MEMBER, taskUid, attenMemIds);
        return mCallId++;
    }

    @Override
    public int queryAttenMembers(String taskUid, int start, int pageSize) {
        // The argument order taskUid, start, pageSize must match the casts of params[0..2] in
        // doInBackground. The ints are autoboxed to Integer here.
        executeTask(mCallId, ACTION_QUERY_ATTENTION_MEMBERS, taskUid, start, pageSize);
        return mCallId++;
    }

    /** execute async task
     * @param action Int, 任务类型
     * @param args Object, 任务参数，列表类型
     */
    private void executeTask(int callId, int action, Object... args) {
        // A new LoadTask is created for each call because an AsyncTask instance can be executed
        // only once.
        new LoadTask(callId, action).executeOnExecutor(mExecutor, args);
    }

    /** 查询关注者
     * @param taskUid String, 任务ID
     * @param start Integer, 关注者查询-起始索引
     * @param pageSize Integer, 页容量
     * @return ReturnData<List<Member>>, 关注者列表
     */
    private ReturnData<List<Member>> nQueryAttentionMembers(String taskUid, int start, int pageSize) {
        ReturnData<List<Member>> rs = new ReturnData<>();
        long taskId;
        // A uid that is not already internal is mapped through the task DAO. If the lookup fails,
        // the result carries the lookup's code and no follower query runs.
        if (!SyncUtil.isInternalId(taskUid)) {
            ReturnData<Long> taskIdRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (!taskIdRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
                return rs.setCode(taskIdRs.getCode());
            }
            taskId = taskIdRs.getData();
        } else { // 已经是内部ID了
            // The uid string is converted directly to a long, with 0L as the fallback argument.
            taskId = StrUtil.stringToLong(taskUid, 0L);
        }

        // 获取本地已关注的成员ID列表
        ReturnData<long[]> memberIdsRs = DBManager.instance().getAttenDAO().queryTaskAttentionIds(taskId);
        if (!memberIdsRs.isOK()) {
            LogUtil.w(TAG, "query local task atten memIds by taskId:%d failed:%d", taskId, memberIdsRs.getCode());
            rs = rs.setCode(memberIdsRs.getCode());
        } else {
            long[] attenMemberIds = memberIdsRs.getData();
            // An empty stored follower list is reported as success (code 0) with an empty list,
            // not as an error.
            if (NumberUtil.isEmpty(attenMemberIds)) {
                LogUtil.w(TAG, "unexpected attenMemberIds empty for taskId : %d", taskId);
                rs = rs.setCode(0).setData(new ArrayList<Member>(0));
            } else {
                // The concrete MemberService is used so that its nQueryMembers can turn the stored
                // ids into Member objects. Its ReturnData replaces rs entirely.
                MemberService memSevice = (MemberService) ServiceFactory.instance().getMemberService();
                rs = memSevice.nQueryMembers(memberIdsRs.getData());
            }
        }

        return rs;
    }

    /** 更新任务关注者 */
    private ReturnData nUpdateAttenMember(String taskUid, long[] newAttenMemIds) {
        // The uid and the requested ids are attached as multi-data before any work runs, so every
        // outcome, including failures, carries them back to the listener.
        ReturnData rs = new ReturnData().setMultiData(taskUid, newAttenMemIds);
        long taskId;
        if (!SyncUtil.isInternalId(taskUid)) {
            ReturnData<Long> taskIdRs = DBManager.instance().getTaskDAO().queryInternalIdByUid(taskUid);
            if (!taskIdRs.isOK()) {
                LogUtil.w(TAG, "query internal taskid for uid[%s] failed", taskUid);
                return rs.setCode(taskIdRs.getCode());
            }
            taskId = taskIdRs.getData();
        } else { // 已经是内部ID了
            taskId = StrUtil.stringToLong(taskUid, 0L);
        }

        // 获取本地已关注的成员ID列表
        ReturnData<long[]> localAttenMemberIdsRs = DBManager.instance().getAttenDAO().queryTaskAttentionIds(taskId);
        if (!localAttenMemberIdsRs.isOK()) {
            LogUtil.w(TAG, "query local task atten memIds by taskId:%d failed:%d", taskId, localAttenMemberIdsRs.getCode());
            rs = rs.setCode(localAttenMemberIdsRs.getCode());
        } else {
            long[] localAttenMemIds = localAttenMemberIdsRs.getData();
            // Diff step: each stored id is either removed from the added list or appended to the
            // delete list. Example: stored {1,2,3} and requested {2,3,4}. Id 1 is missing, so
            // del={1}. Id 2 is present, so added becomes {3,4}. Id 3 is present, so added becomes
            // {4}. The result deletes 1 and adds 4.
            long[] addedMemIds = newAttenMemIds, delMemIds = null;
            // 提取出新增的成员
            for (long memId : localAttenMemIds) {
                if (NumberUtil.contains(addedMemIds, memId)) { // 新关注者列表中存在旧关注者ID
                    addedMemIds = NumberUtil.removeElement(addedMemIds, memId);
                } else { // 新关注者列表中不存在原有关注者ID，表示需要删除关注
                    delMemIds = NumberUtil.addElement(delMemIds, memId);
                }
            }

            // 删除关注
            if (!NumberUtil.isEmpty(delMemIds)) {
                // Deletions run before additions. A failed delete returns at once, so no additions
                // are attempted.
                ReturnData delLocalAttenRs = DBManager.instance().getAttenDAO().delete(taskId, delMemIds, 24);
                if (!delLocalAttenRs.isOK()) {
                    LogUtil.e(TAG, "del attenIds failed, attenIds: %s, errCode: %d",
                            StrUtil.longArrayToStr(delMemIds), delLocalAttenRs.getCode());
                    rs = rs.setCode(delLocalAttenRs.getCode());
                    return rs;
                }
            }

            // 添加关注
            if (!NumberUtil.isEmpty(addedMemIds)) {
                // 保存关注信息
                ReturnData saveLocalAttenRs = DBManager.instance().getAttenDAO().save(taskId, addedMemIds, true, false);
                // If saving fails, the method returns before nAddMember. Deletions made above are
                // not undone here.
                if (!saveLocalAttenRs.isOK()) {
                    LogUtil.e(TAG, "save attenIds failed, attenIds: %s, errCode: %d",
                            StrUtil.longArrayToStr(addedMemIds), saveLocalAttenRs.getCode());
                    rs = rs.setCode(saveLocalAttenRs.getCode());
                    return rs;
                }

                // 添加任务成员
                nAddMember(taskUid, addedMemIds);
            }
            // Code 0 is set even when nAddMember logged a failure, because that helper returns
            // nothing.
            rs = rs.setCode(0);
        }

        return rs;
    }

    /**
     * Loads the task row by uid and adds the given member ids to the task's internalMfId through
     * DBUtil. Every failure is only logged, so the caller's result is unaffected.
     */
    private void nAddMember(String taskUid, long[] members) {
        if (members == null || members.length <= 0) { return; }
        // The lookup uses the uid as received, not the internal id resolved by the caller.
        ReturnData<TaskInternal> taskRs = DBManager.instance().getTaskDAO().querySingle(taskUid);
        if (!taskRs.isOK()) {
            LogUtil.w(TAG, "query task by taskUid[%s] failed:%d ", taskUid, taskRs.getCode());
            return;
        }

        TaskInternal task = taskRs.getData();
        ReturnData<Integer> addMemRs = DBUtil.addMfMembers(task.internalMfId, members);
        if (!addMemRs.isOK()) {
            LogUtil.w(TAG, "add member failed, mfId: %d, memberIds: %s, code: %d",
                    task.internalMfId, StrUtil.longArrayToStr(members), addMemRs.getCode());
        }
    }


    /**
     * A one-shot background job that runs the worker chosen by action and reports to mListener
     * with the call id it was created with.
     */
    private class LoadTask extends AsyncTask<Object, Void, ReturnData> {
        private int callId;
        private int action;

        public LoadTask(int callId, int action) {
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnData rs) {
            // onPostExecute runs on the main thread under AsyncTask, so the listener callbacks run
            // there.
            switch(action) {
                case ACTION_QUERY_ATTENTION_MEMBERS:
                    mListener.onAttenMemQueryEvent(callId, rs);
                    break;
                case ACTION_UPDATE_ATTENTION_MEMBER:
                    mListener.onAttenMemUpdateEvent(callId, rs);
                default:
                    break;
            }

            super.onPostExecute(rs);
        }

        @Override
        protected ReturnData doInBackground(Object... params) {
            ReturnData rs;
            switch(action) {
                case ACTION_QUERY_ATTENTION_MEMBERS:
                    // These casts follow the argument order used by the public methods. The
                    // Integer values are unboxed into the int parameters.
                    rs = nQueryAttentionMembers((String) params[0], (Integer) params[1], (Integer) params[2]);
                    break;
                case ACTION_UPDATE_ATTENTION_MEMBER:
                    rs = nUpdateAttenMember((String) params[0], (long[]) params[1]);
                    break;
                default:
                    LogUtil.w(TAG, "unknown action: %d", action);
                    // An unrecognised action produces a ReturnData with code -1 and no data.
                    rs = new ReturnData(-1);
                    break;
            }

            return rs;
        }
    }
}
