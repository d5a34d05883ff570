/*
 * Runs mf-third create, delete and lookup work off the calling thread and reports each result to
 * one MfThirdEventListener. Every public method hands its arguments to executeTask under an action
 * constant and returns the call id it used, so a caller can match the later listener callback.
 * CommonAsyncTask runs the matching n* method on the shared thread pool and dispatches the result
 * in onPostExecute. The external lookups first consult the server status or a local row, check the
 * hoster's permission when no mapping exists, and finally require the user to be a member of the
 * mf.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.conn.TaskRestAPI;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfThird;
import com.sellelor.tasksdk.core.entity.MfThirdStatus;
import com.sellelor.tasksdk.core.entity.UserPermission;
import com.sellelor.tasksdk.core.entity.internal.MfMemInternal;
import com.sellelor.tasksdk.core.entity.internal.MfThirdInternal;
import com.sellelor.tasksdk.core.event.listener.MfThirdEventListener;
import com.sellelor.tasksdk.core.service.IMfThirdService;
import com.sellelor.tasksdk.util.DBUtil;

import java.util.List;
import java.util.concurrent.Executor;

public class MfThirdService implements IMfThirdService {
    private static final String TAG = MfThirdService.class.getSimpleName();

    /**
     * Carries the call id and action from the public method; doInBackground picks the worker
     * method by action and onPostExecute sends its ReturnData to the listener callback for that
     * same action.
     */
    private class CommonAsyncTask extends AsyncTask<Object, Void, ReturnData> {
        private int callId;
        private int action;

        public CommonAsyncTask(int callId, int action) {
            this.callId = callId;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ReturnData doInBackground(Object... params) {
            // An unknown action leaves this initial ReturnData(-1) as the result, and
            // onPostExecute calls no listener for it.
            ReturnData rs = new ReturnData(-1);
            switch (action) {
            case ACTION_MF_THIRD_CREATE:
                rs = nCreateMfThird((MfThird) params[0]);
                break;
            case ACTION_MF_THIRD_DELETE:
                rs = nDeleteMfThird((String) params[0]);
                break;
            case ACTION_MF_THIRD_GET:
                rs = nGet((String) params[0]);
                break;
            case ACTION_MF_THIRD_GET_BY_THIRD: {
                // The params arrive boxed and in the order the public method passed them; the
                // casts unbox them, and a value of another type throws ClassCastException on the
                // worker thread.
                rs = nGetByThird((long) params[0], (long) params[1], (long) params[2]);
            }
            break;
            case ACTION_MF_THIRD_GET_BY_MF: {
                rs = nGetByMf((long) params[0]);
            }
            break;
            case ACTION_MF_THIRD_GET_BY_THIRD_EXTERNAL: {
                rs = nGetByThird((long) params[0], (long) params[1], (long) params[2], (long) params[3]);
            }
            break;
            case ACTION_MF_THIRD_GET_BY_THIRD_EXTERNAL_LOCAL: {
                rs = nGetByThirdLocal((long) params[0], (long) params[1], (long) params[2], (long) params[3]);
            }
            break;
            default:
                break;
            }
            return rs;
        }

        @Override
        protected void onPostExecute(ReturnData rs) {
            switch (action) {
            case ACTION_MF_THIRD_CREATE:
                mListener.onMfThirdCreate(callId, rs);
                break;
            case ACTION_MF_THIRD_DELETE:
                mListener.onMfThirdDelete(callId, rs);
                break;
            // The plain, by-mf and server-backed lookups all report through onMfThirdGet; only the
            // local external lookup uses onMfThirdGetLocal.
            case ACTION_MF_THIRD_GET_BY_THIRD:
            case ACTION_MF_THIRD_GET:
            case ACTION_MF_THIRD_GET_BY_MF:
            case ACTION_MF_THIRD_GET_BY_THIRD_EXTERNAL:
                mListener.onMfThirdGet(callId, rs);
                break;
            case ACTION_MF_THIRD_GET_BY_THIRD_EXTERNAL_LOCAL:
                mListener.onMfThirdGetLocal(callId, rs);
                break;
            default:
                break;
            }
            super.onPostExecute(rs);
        }
    }

    private static final int ACTION_MF_THIRD_CREATE = 1;
    private static final int ACTION_MF_THIRD_DELETE = 2;
    private static final int ACTION_MF_THIRD_GET = 3;
    private static final int ACTION_MF_THIRD_GET_BY_THIRD = 4;
    private static final int ACTION_MF_THIRD_GET_BY_MF = 5;
    private static final int ACTION_MF_THIRD_GET_BY_THIRD_EXTERNAL = 6;
    private static final int ACTION_MF_THIRD_GET_BY_THIRD_EXTERNAL_LOCAL = 7;

    private MfThirdEventListener mListener;
    /**
     * Static, so ids keep rising across all MfThirdService instances; each public method passes
     * the current value to the task and returns it before incrementing, e.g. the first call sends
     * and returns 1 and the next uses 2.
     */
    private static int mCallId = 1;
    private Executor mExecutor = ThreadUtil.COMMON_THREAD_POOL;

    public MfThirdService(MfThirdEventListener listener) {
        mListener = listener;
    }

    @Override
    public int create(MfThird mfThird) {
        executeTask(mCallId, ACTION_MF_THIRD_CREATE, mfThird);
        return mCallId++;
    }

    @Override
    public int delete(String mfThirdUid) {
        executeTask(mCallId, ACTION_MF_THIRD_DELETE, mfThirdUid);
        return mCallId++;
    }

    @Override
    public int get(String mfThirdUid) {
        executeTask(mCallId, ACTION_MF_THIRD_GET, mfThirdUid);
        return mCallId++;
    }

    @Override
    public int getByThird(long thirdId, long thirdType, long userId) {
        executeTask(mCallId, ACTION_MF_THIRD_GET_BY_THIRD, thirdId, thirdType, userId);
        return mCallId++;
    }

    @Override
    public int getByMf(long mfId) {
        executeTask(mCallId, ACTION_MF_THIRD_GET_BY_MF, mfId);
        return mCallId++;
    }

    @Override
    public int getByThirdExternal(long thirdId, long thirdType, long userId, long hostId, boolean isLocal) {
        // isLocal chooses a server-backed or a local-database check of the same four ids, and the
        // two report to different listener methods.
        if (isLocal) {
            executeTask(mCallId, ACTION_MF_THIRD_GET_BY_THIRD_EXTERNAL_LOCAL, thirdId, thirdType, userId, hostId);
        } else {
            executeTask(mCallId, ACTION_MF_THIRD_GET_BY_THIRD_EXTERNAL, thirdId, thirdType, userId, hostId);
        }
        return mCallId++;
    }

    private void executeTask(int callId, int action, Object... args) {
        // executeOnExecutor on the common pool lets tasks run in parallel instead of on
        // AsyncTask's default serial executor, so callbacks may arrive in a different order from
        // the calls.
        new CommonAsyncTask(callId, action).executeOnExecutor(mExecutor, args);
    }

    private ReturnData<MfThird> nCreateMfThird(MfThird mfThird) {
        ReturnData<MfThird> result = new ReturnData<>();
        // A null entity returns code 11 without touching the database.
        if (mfThird == null) {
            LogUtil.w(TAG, "invalid param of MfThird null");
            return result.setCode(11);
        }

        //query mf internal id
        ReturnData<Long> mfIdResult = DBManager.instance().getMfDAO().queryInternalIdByUid(mfThird.mfUid);
        // The mf must already exist locally: its uid is resolved to the internal id stored on the
        // new row, and a failed lookup's code is passed through.
        if (!mfIdResult.isOK()) {
            LogUtil.w(TAG, "query mf id failed for [%s], errCode = %d", mfThird.mfUid, mfIdResult.getCode());
            return result.setCode(mfIdResult.getCode());
        }

        MfThirdInternal internal = new MfThirdInternal(mfThird);
        // The row gets a locally generated internal id and the current time, and both action and
        // syncState are set to 1 before saving.
        internal.internalId = DBUtil.genLocalInternalId();
        internal.mfId = mfIdResult.getData();
        internal.updateTime = DateUtil.getCurrentTimeMillis();
        internal.isDeleted = false;
        internal.action = 1;
        internal.syncState = 1;

        ReturnData<MfThirdInternal> createResult = DBManager.instance().getMfThirdDAO().save(internal);
        if (!createResult.isOK()) {
            LogUtil.w(TAG, "save mf third failed, errCode = " + createResult.getCode());
            return result.setCode(createResult.getCode());
        }

        // The saved MfThirdInternal is returned as the MfThird data with code 0.
        return result.setData(createResult.getData()).setCode(0);
    }

    private ReturnData nDeleteMfThird(String mfThirdUid) {
        ReturnData<String> result = new ReturnData<>();
        // A null or empty uid gives code 11; otherwise the DAO's delete result is returned
        // unchanged.
        if (TextUtils.isEmpty(mfThirdUid)) {
            LogUtil.w(TAG, "invalid param of mfThirdUid null");
            return result.setCode(11);
        }
        return DBManager.instance().getMfThirdDAO().delete(mfThirdUid);
    }

    private ReturnData<MfThird> nGet(String mfThirdUid) {
        ReturnData<MfThird> result = new ReturnData<>();
        if (TextUtils.isEmpty(mfThirdUid)) {
            LogUtil.w(TAG, "invalid param of mfThirdUid null");
            return result.setCode(11);
        }
        ReturnData<MfThirdInternal> mfThirdInternalResult = DBManager.instance().getMfThirdDAO().querySingle(mfThirdUid);
        // Any non-OK DAO code is passed on; on success the internal row itself is returned as the
        // MfThird.
        if (!mfThirdInternalResult.isOK()) {
            LogUtil.w(TAG, "get MfThirdInternal failed, error code: " + mfThirdInternalResult.getCode());
            return result.setCode(mfThirdInternalResult.getCode());
        }

        return result.setData(mfThirdInternalResult.getData()).setCode(0);
    }

    private ReturnData<MfThird> nGetByThird(long mfThirdId, long mfThirdType, long userId) {
        ReturnData<MfThird> result = new ReturnData<>();
        // The row is found by third id and type alone; userId only matters for the membership
        // check afterwards.
        ReturnData<MfThirdInternal> mfThirdInternalResult = DBManager.instance().getMfThirdDAO().getMfThird(mfThirdId, mfThirdType);
        if (!mfThirdInternalResult.isOK()) {
            LogUtil.w(TAG, "get MfThirdInternal failed, error code: " + mfThirdInternalResult.getCode());
            return result.setCode(mfThirdInternalResult.getCode());
        }

        MfThirdInternal mfThirdInternal = mfThirdInternalResult.getData();

        // The mf uid is looked up from the row's mfId so the returned object carries the uid as
        // well.
        ReturnData<String> mfUidResult = DBManager.instance().getMfDAO().queryUidByInternalId(mfThirdInternal.mfId);
        if (!mfUidResult.isOK()) {
            LogUtil.w(TAG, "get mf uid failed: %s", mfUidResult.toString());
            return result.setCode(mfUidResult.getCode());
        }

        mfThirdInternal.mfUid = mfUidResult.getData();

        // The row is returned only for a member of its mf, otherwise code 609; a failed member
        // query also ends as 609 because isUserInMf then returns false.
        if (isUserInMf(mfThirdInternal.mfId, userId)) {
            return result.setData(mfThirdInternal).setCode(0);
        } else {
            return result.setCode(609);
        }
    }

    /**
     * Server-backed external lookup: status code 1012 leads to a permission check of hosterId, any
     * other failure is passed on, and a successful status must have isAllow set before the local
     * lookup runs.
     */
    private ReturnData<MfThird> nGetByThird(long mfThirdId, long mfThirdType, long userId, long hosterId) {
        ReturnData<MfThird> result = new ReturnData<>();

        //request mf third status from server
        ReturnData<MfThirdStatus> mfThirdStatusReturnData = TaskRestAPI.instance().requestMfThirdStatus(mfThirdId, mfThirdType);
        // This branch never carries data: an allowed hoster gives 604, a disallowed one 608, and a
        // failed permission request passes its own code.
        if (mfThirdStatusReturnData.getCode() == 1012) {
            ReturnData<Boolean> isAllowResult = isAllow(hosterId);
            if (!isAllowResult.isSuccess()) {
                LogUtil.w(TAG, "get mf conf is allow failed, error code: " + isAllowResult.getCode());
                return result.setCode(isAllowResult.getCode());
            }

            boolean isAllow = isAllowResult.getData();
            if (isAllow) {
                return result.setCode(604);
            } else {
                LogUtil.i(TAG, "conf hoster don't have tudou permission");
                return result.setCode(608);
            }
        } else if (!mfThirdStatusReturnData.isSuccess()) {
            LogUtil.w(TAG, "request mf third status from server failed: %d", mfThirdStatusReturnData.getCode());
            return result.setCode(mfThirdStatusReturnData.getCode());
        }

        MfThirdStatus mfThirdStatus = mfThirdStatusReturnData.getData();
        // A status with isAllow false returns 609 without reading the local database.
        if (!mfThirdStatus.isAllow) {
            return result.setCode(609);
        }

        // Finishes through the three-argument lookup, which also requires the user to be an mf
        // member.
        return nGetByThird(mfThirdId, mfThirdType, userId);
    }

    private ReturnData<MfThird> nGetByThirdLocal(long mfThirdId, long mfThirdType, long userId, long hosterId) {
        ReturnData<MfThird> result = new ReturnData<>();

        //request mf third status from local
        ReturnData<MfThirdInternal> mfThirdInternalReturnData = DBManager.instance().getMfThirdDAO().getMfThird(mfThirdId, mfThirdType);
        // Local variant of the external lookup: a failed query passes its code on, and an empty
        // result means there is no local row for this third id and type.
        if (!mfThirdInternalReturnData.isSuccess()) {
            LogUtil.w(TAG, "request mf third from local failed: %d", mfThirdInternalReturnData.getCode());
            return result.setCode(mfThirdInternalReturnData.getCode());
        }

        if (mfThirdInternalReturnData.isEmpty()) {
            // With no row, the hoster's local member record decides the code: a missing record or
            // an allowed hoster gives 604, a disallowed one 608.
            ReturnData<Boolean> isAllowResult = isAllowLocal(hosterId);
            if (!isAllowResult.isSuccess()) {
                LogUtil.w(TAG, "get mf conf is allow failed, error code: " + isAllowResult.getCode());
                return result.setCode(isAllowResult.getCode());
            }

            // local user info doesn't exist
            if (isAllowResult.isEmpty()) {
                return result.setCode(604);
            }

            boolean isAllow = isAllowResult.getData();
            if (isAllow) {
                return result.setCode(604);
            } else {
                LogUtil.i(TAG, "conf hoster don't have tudou permission");
                return result.setCode(608);
            }
        }

        MfThirdInternal mfThirdInternal = mfThirdInternalReturnData.getData();

        // whether the user is in mf
        boolean isInMf = isUserInMf(mfThirdInternal.mfId, userId);
        // Membership is tested here and again inside the three-argument nGetByThird, which also
        // re-reads the row and fills in the mf uid before returning it.
        if (!isInMf) {
            return result.setCode(609);
        }

        return nGetByThird(mfThirdId, mfThirdType, userId);
    }

    private ReturnData<MfThird> nGetByMf(long mfId) {
        ReturnData<MfThird> result = new ReturnData<>();
        // The row is looked up by the mf's internal id, and the mf uid is then resolved from that
        // same mfId.
        ReturnData<MfThirdInternal> mfThirdInternalResult = DBManager.instance().getMfThirdDAO().getMfThirdByMfId(mfId);
        if (!mfThirdInternalResult.isOK()) {
            LogUtil.w(TAG, "get MfThirdInternal failed, error code: " + mfThirdInternalResult.getCode());
            return result.setCode(mfThirdInternalResult.getCode());
        }

        MfThirdInternal mfThirdInternal = mfThirdInternalResult.getData();
        ReturnData<String> mfUidResult = DBManager.instance().getMfDAO().queryUidByInternalId(mfId);
        if (!mfUidResult.isOK()) {
            LogUtil.w(TAG, "get mf uid failed: %s", mfUidResult.toString());
            return result.setCode(mfUidResult.getCode());
        }

        mfThirdInternal.mfUid = mfUidResult.getData();

        // get current user
        long userId = CacheManager.instance().getUserId();

        // whether the current user is in mf
        ReturnData<List> getMemResult = DBManager.instance().getMfMemDAO().getMemberList(mfId);
        // Membership is checked for the cached current user, not a passed-in id; a failed member
        // query returns its own code here, whereas isUserInMf turns it into false.
        if (!getMemResult.isOK()) {
            LogUtil.w(TAG, "get mem failed, error code: " + getMemResult.getCode());
            return result.setCode(getMemResult.getCode());
        }
        // getMemberList yields two data slots: slot 0 a list of Member rows and slot 1 a list of
        // user ids; a match in either one counts as membership.
        List<Member> localMembers = (List<Member>) getMemResult.getData(0);
        List<Long> notExistIdList = getMemResult.getData(1);

        boolean isMember = false;
        for (Member member : localMembers) {
            if (member.userId == userId) {
                isMember = true;
            }
        }

        for (Long id : notExistIdList) {
            // The Long is unboxed and compared by value, not by reference.
            if (id == userId) {
                isMember = true;
            }
        }

        if (isMember) {
            return result.setData(mfThirdInternal).setCode(0);
        } else {
            return result.setCode(609);
        }
    }

    /**
     * Asks the server about one user and expects exactly one entry back; any other count gives
     * code -1, and a failed request passes its code on.
     */
    private ReturnData<Boolean> isAllow(long userId) {
        ReturnData<Boolean> result = new ReturnData<>();
        ReturnData<List<UserPermission>> serverResult = TaskRestAPI.instance().requestUserPermission(new long[] { userId });
        if (!serverResult.isOK()) {
            LogUtil.w(TAG, "request user permission from server failed: %d", serverResult.getCode());
            return result.setCode(serverResult.getCode());
        }

        if (serverResult.getData().size() != 1) {
            LogUtil.w(TAG, "request user permission from server failed, size: %d", serverResult.getData().size());
            return result.setCode(-1);
        }

        // Only the isAllow flag of that single entry is returned, with code 0.
        Boolean isAllow = serverResult.getData().get(0).isAllow;
        return result.setData(isAllow).setCode(0);
    }

    private ReturnData<Boolean> isAllowLocal(long userId) {
        ReturnData<Boolean> result = new ReturnData<>();
        // Reads the member row for userId from the local database; an OK but empty result returns
        // code 604 with no data.
        ReturnData<MfMemInternal> mfMemResult = DBManager.instance().getMfMemDAO().querySingle(userId);
        if (!mfMemResult.isOK()) {
            LogUtil.w(TAG, "request user info from local failed: %d", mfMemResult.getCode());
            return result.setCode(mfMemResult.getCode());
        }

        if (mfMemResult.isEmpty()) {
            return result.setCode(604);
        }

        MfMemInternal member = mfMemResult.getData();
        // A deleted member, or one whose memState is true, counts as not allowed; every other
        // stored member is allowed.
        if (member.isDeleted || member.memState) {
            return result.setData(false).setCode(0);
        }

        return result.setData(true).setCode(0);
    }

    /**
     * Same two-slot membership test as in nGetByMf, but a failed member query is logged and
     * treated as not a member.
     */
    private boolean isUserInMf(long mfId, long userId) {
        // whether the user is in mf
        ReturnData<List> getMemResult = DBManager.instance().getMfMemDAO().getMemberList(mfId);
        if (!getMemResult.isOK()) {
            LogUtil.w(TAG, "get mem failed, error code: " + getMemResult.getCode());
            return false;
        }
        List<Member> localMembers = (List<Member>) getMemResult.getData(0);
        List<Long> notExistIdList = getMemResult.getData(1);

        boolean isMember = false;
        for (Member member : localMembers) {
            if (member.userId == userId) {
                isMember = true;
            }
        }

        for (Long id : notExistIdList) {
            if (id == userId) {
                isMember = true;
            }
        }

        return isMember;
    }
}
