/*
 * Runs inbox-rule create, delete, update and list requests on a shared thread pool and reports
 * each result to an InboxRuleEventListener under a numeric call id. Each public async method
 * passes the current call id and an action code to executeTask, which starts a TaskRelevanceTask.
 * Its doInBackground routes the action to the matching n* method, which works against DBManager's
 * DAOs, and onPostExecute hands the ReturnData to the listener callback for that action. The call
 * id counter is static, so ids keep rising across every instance. getInboxRuleListSync runs the
 * list query on the caller's thread instead.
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
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.internal.FolderInternal;
import com.sellelor.tasksdk.core.entity.internal.InboxRuleInternal;
import com.sellelor.tasksdk.core.event.listener.InboxRuleEventListener;
import com.sellelor.tasksdk.core.service.IInboxRuleService;
import com.sellelor.tasksdk.util.DBUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class InboxRuleService implements IInboxRuleService {

    private final static int ACTION_INBOXRULE_CREATE = 1;

    private final static int ACTION_INBOXRULE_DELETE = 2;

    private final static int ACTION_INBOXRULE_UPDATE = 3;

    private final static int ACTION_INBOXRULE_GET = 4;

    /**
     * Every async method hands the current value to its task and then returns it while
     * incrementing. The first call therefore gets 1, the next 2, and so on, across all instances.
     */
    private static int mCallId = 1;

    private static final String TAG = InboxRuleService.class.getSimpleName();

    /**
     * Set once in the constructor; it receives every task result from onPostExecute.
     */
    private InboxRuleEventListener mListener;
    private Executor mExecutor;

    public InboxRuleService(InboxRuleEventListener listener) {
        this.mListener = listener;
        this.mExecutor = ThreadUtil.COMMON_THREAD_POOL;
    }

    @Override
    public int createInboxRule(InboxRule inboxRule) {
        // The task is started before the counter moves, so the id the listener later receives
        // equals the value this method returns.
        executeTask(mCallId, ACTION_INBOXRULE_CREATE, inboxRule);
        return mCallId ++;
    }

    @Override
    public int deleteInboxRule(String inboxRuleId) {
        executeTask(mCallId, ACTION_INBOXRULE_DELETE, inboxRuleId);
        return mCallId ++;
    }

    @Override
    public int updateInboxRule(InboxRule inboxRule) {
        executeTask(mCallId, ACTION_INBOXRULE_UPDATE, inboxRule);
        return mCallId ++;
    }

    @Override
    public int getInboxRuleList() {
        executeTask(mCallId, ACTION_INBOXRULE_GET);
        return mCallId ++;
    }

    /**
     * params become the AsyncTask varargs. The get action passes none, and each n* method reads
     * only params[0].
     */
    private void executeTask(int callId, int action, Object... params) {
        new TaskRelevanceTask(callId, action).executeOnExecutor(mExecutor, params);
    }

    /**
     * One instance is made per request. action selects both the background work and the listener
     * callback, and callId is echoed back so the caller can match the callback to its request.
     */
    private class TaskRelevanceTask extends AsyncTask<Object,Void,ReturnData> {

        private int callId;
        private int action;

        public TaskRelevanceTask(int callId, int action){
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnData rs) {
            // An action outside the four known codes reaches no callback.
            switch (action){
                case ACTION_INBOXRULE_CREATE:
                    mListener.onInboxRuleCreate(callId, rs);
                    break;
                case ACTION_INBOXRULE_DELETE:
                    mListener.onInboxRuleDelete(callId, rs);
                    break;
                case ACTION_INBOXRULE_UPDATE:
                    mListener.onInboxRuleUpdate(callId, rs);
                    break;
                case ACTION_INBOXRULE_GET:
                    mListener.onInboxRuleGet(callId, rs);
                    break;
            }
            super.onPostExecute(rs);
        }

        @Override
        protected ReturnData doInBackground(Object... params) {
            // Starts as a ReturnData built with -1, which is what is returned if no case matches
            // the action.
            ReturnData rs = new ReturnData(-1);

            switch (action){
                case ACTION_INBOXRULE_CREATE:
                    rs = nCreateInboxRule((InboxRule) params[0]);
                    break;
                case ACTION_INBOXRULE_DELETE:
                    rs = nDeleteInboxRule((String) params[0]);
                    break;
                case ACTION_INBOXRULE_UPDATE:
                    rs = nUpdateInboxRule((InboxRule) params[0]);
                    break;
                case ACTION_INBOXRULE_GET:
                    rs = nGetInboxRule();
                    break;
            }

            return rs;
        }
    }

    /**
     * Resolves the target folder uid to its internal id, fills in the local id, creator,
     * timestamps and sync flags, then saves the rule through the inbox rule DAO. A null rule
     * returns code 11 before any query, and a failed folder lookup returns that lookup's code
     * without saving.
     */
    private ReturnData<InboxRule> nCreateInboxRule(InboxRule inboxRule) {
        ReturnData<InboxRule> result = new ReturnData<>();

        if (inboxRule == null) {
            LogUtil.w(TAG, "invalid param of inboxRule null");
            return result.setCode(11);
        }
        ReturnData<Long> targetFolderUidResult = DBManager.instance().getFolderDAO().queryInternalIdByUid(inboxRule.targetFolderUid);
        if (!targetFolderUidResult.isOK()) {
            LogUtil.w(TAG, "query to mf id failed for [%s], errCode = %d", inboxRule.targetFolderUid, targetFolderUidResult.getCode());
            return result.setCode(targetFolderUidResult.getCode());
        }

        InboxRuleInternal internal = new InboxRuleInternal(inboxRule);
        internal.internalId = DBUtil.genLocalInternalId();
        internal.targetFolderId = targetFolderUidResult.getData();
        internal.creatorId = CacheManager.instance().getUserId();
        internal.createTime = DateUtil.getCurrentTimeMillis();
        // Reusing the same value keeps createTime and updateTime equal on a newly made rule.
        internal.updateTime = internal.createTime;
        internal.isDeleted = false;
        // Both action and syncState are set to 1 here, while the update path writes action_type 2.
        internal.action = 1;
        internal.syncState = 1;

        ReturnData<InboxRuleInternal> createResult = DBManager.instance().getInboxRuleDAO().save(internal);
        if (!createResult.isOK()) {
            return result.setCode(createResult.getCode());
        }

        // The saved InboxRuleInternal from the DAO becomes the result data, along with the DAO's
        // code.
        return result.setCode(createResult.getCode()).setData(createResult.getData());
    }

    /**
     * A null or empty uid is rejected with code 11; otherwise the DAO's delete result is returned
     * as is.
     */
    private ReturnData nDeleteInboxRule(String inboxRuleUid){
        ReturnData<String> result = new ReturnData<>();

        if (TextUtils.isEmpty(inboxRuleUid)){
            LogUtil.w(TAG, "invalid param of inboxRuleUid null");
            return result.setCode(11);
        }

        return DBManager.instance().getInboxRuleDAO().delete(inboxRuleUid);
    }

    /**
     * Writes four columns by uid: the manager id, the target folder's internal id from
     * querySingle, is_apply_now as 1 or 0, and action_type 2. On success it returns the input rule
     * itself with code 0, not a fresh read from the database.
     */
    private ReturnData<InboxRule> nUpdateInboxRule(InboxRule inboxRule){
        ReturnData<InboxRule> result = new ReturnData<>();

        if (inboxRule == null) {
            LogUtil.w(TAG, "invalid param of inboxRule null");
            return result.setCode(11);
        }

        // The target folder must resolve; otherwise its failure code is passed straight back and
        // no update is made.
        ReturnData<FolderInternal> querySingleFolderResult = DBManager.instance().getFolderDAO().querySingle(inboxRule.targetFolderUid);
        if (!querySingleFolderResult.isOK()) {
            LogUtil.w(TAG, "querySingle folder failed, error code: " + querySingleFolderResult.getCode());
            return result.setCode(querySingleFolderResult.getCode());
        }

        ContentValues values = new ContentValues();
        values.put("from_manager_id", inboxRule.fromManagerId);
        values.put("target_folder_id", querySingleFolderResult.getData().internalId);
        values.put("is_apply_now", inboxRule.isApplyNow ? (byte) 1 : (byte) 0);
        values.put("action_type", (byte) 2);

        ReturnData resultUpdate = DBManager.instance().getInboxRuleDAO().update(inboxRule.uid, values);

        if (!resultUpdate.isOK()) {
            LogUtil.w(TAG, "update inboxRule failed, error code: " + resultUpdate.getCode());
            return result.setCode(resultUpdate.getCode());
        }

        return result.setData(inboxRule).setCode(0);
    }

    /**
     * Reads all rules from the DAO and turns each into an InboxRule with its target folder and
     * from-manager filled in. The first folder or member lookup that fails ends the whole call
     * with that code, so one bad rule yields no list at all.
     */
    private ReturnData<List<InboxRule>> nGetInboxRule(){
        ReturnData<List<InboxRule>> result = new ReturnData<>();

        ReturnData<List<InboxRuleInternal>> getInboxRuleResult = DBManager.instance().getInboxRuleDAO().getInboxRule();
        if (!getInboxRuleResult.isOK()) {
            LogUtil.w(TAG, "getInboxRuleList failed, error code: " + getInboxRuleResult.getCode());
            return result.setCode(getInboxRuleResult.getCode());
        }

        List<InboxRule> inboxRuleList  = new ArrayList<>();
        for (InboxRuleInternal inboxRuleInternal : getInboxRuleResult.getData()) {
            InboxRule inboxRule = new InboxRule(inboxRuleInternal);
            ReturnData<FolderInternal> querySingleFolderResult = DBManager.instance().getFolderDAO().querySingle(inboxRuleInternal.targetFolderId);
            if (!querySingleFolderResult.isOK()) {
                LogUtil.w(TAG, "querySingle folder failed, error code: " + querySingleFolderResult.getCode());
                return result.setCode(querySingleFolderResult.getCode());
            }

            inboxRule.targetFolderUid = querySingleFolderResult.getData().uid;
            inboxRule.targetFolder = querySingleFolderResult.getData();
            // The member cache is tried first. Only on a miss does the member service's
            // getMemberInfoSync run synchronously, which can mean a database read and a server
            // request on this thread.
            Member member = CacheManager.instance().getMember(inboxRuleInternal.fromManagerId);
            if (member != null) {
                inboxRule.fromManager = member;
            } else {
                ReturnData<Member> getMemberResult = ServiceFactory.instance().getMemberService().getMemberInfoSync(inboxRuleInternal.fromManagerId);
                if (!getMemberResult.isOK()) {
                    LogUtil.w(TAG, "getMemberInfoSync failed, error code: " + getMemberResult.getCode());
                    return result.setCode(getMemberResult.getCode());
                }

                inboxRule.fromManager = getMemberResult.getData();
            }

            inboxRuleList.add(inboxRule);
        }

        return result.setData(inboxRuleList).setCode(0);
    }

    /**
     * Runs the same query as getInboxRuleList, but on the calling thread. The result is returned
     * directly, with no listener callback and no call id.
     */
    @Override
    public ReturnData<List<InboxRule>> getInboxRuleListSync() {
        return nGetInboxRule();
    }
}
