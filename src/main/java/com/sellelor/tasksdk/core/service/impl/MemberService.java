/*
 * Loads, syncs and caches member information, and keeps a per-user set of members marked as top.
 * Each public async method starts a LoadTask on the shared pool with the current call id and an
 * action code. doInBackground dispatches to an n* method or a DAO call, and onPostExecute passes
 * the result to the MemberEventListener callback for that action. Single-member, batch and contact
 * lookups read the local database or CacheManager first and fall back to MemberRestAPI; fetched
 * members are saved and announced through onMemberRequestLoad with call id -1. getMemberInfoSync
 * and a non-async checkAndCache run on the caller's thread.
 */
package com.sellelor.tasksdk.core.service.impl;

import android.os.AsyncTask;

import com.sellelor.base.local.PreferenceMgr;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.conn.MemberRestAPI;
import com.sellelor.tasksdk.core.data.DBManager;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.event.listener.MemberEventListener;
import com.sellelor.tasksdk.core.service.IMemberService;
import com.sellelor.tasksdk.util.SyncUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class MemberService implements IMemberService {
    private static final String TAG = MemberService.class.getSimpleName();

    private static final int ACTION_LOAD_MEMBER_INFO = 1;

    private static final int ACTION_LOAD_MEMBER_INFO_LOCAL = 2;

    private static final int ACTION_LOAD_ALL_MEMBERS = 3;

    private static final int ACTION_SYNC_MEMBERS = 4;

    private static final int ACTION_LOAD_MEMBER_BY_IDS = 5;

    private static final int ACTION_LOAD_CONTACTERS = 6;

    private static final int ACTION_ADD_MEMTOP = 7;

    private static final int ACTION_DELETE_MEMTOP = 8;

    private static final int ACTION_LOAD_MEMTOP = 9;

    private static final int ACTION_CHECK_MEMBER_CACHE = 16;

    private MemberEventListener mListener;
    private Executor mExecutor;
    /**
     * A per-instance counter starting at 0. Each public method passes the current value to its
     * task and returns it while incrementing, so ids run 0, 1, 2 for a given service.
     */
    private int mCallId;

    public MemberService(MemberEventListener listener) {
        mListener = listener;
        mExecutor = ThreadUtil.COMMON_THREAD_POOL;
    }

    @Override
    public int getMemberInfo(long memberId) {
        executeTask(mCallId, ACTION_LOAD_MEMBER_INFO, memberId);
        return mCallId ++;
    }

    @Override
    public int getMemberInfoLocal(long memberId) {
        executeTask(mCallId, ACTION_LOAD_MEMBER_INFO_LOCAL, memberId);
        return mCallId ++;
    }

    @Override
    public int getMembers(long[] memberIds) {
        // The array travels as the single element of params, and doInBackground casts it back to
        // long[].
        executeTask(mCallId, ACTION_LOAD_MEMBER_BY_IDS, new Object[] {memberIds});
        return mCallId ++;
    }

    /**
     * With isAsync false the check runs on the caller's thread, yet a call id is still consumed
     * and returned. ACTION_CHECK_MEMBER_CACHE has no case in onPostExecute, so in either mode the
     * caller is not handed the result itself. Only fetched members are announced, through
     * onMemberRequestLoad.
     */
    @Override
    public int checkAndCache(long[] memberIds, boolean isAsync) {
        if (isAsync){
            executeTask(mCallId, ACTION_CHECK_MEMBER_CACHE, new Object[] {memberIds});
        } else {
            nCheckAndCache(memberIds);
        }
        return mCallId ++;
    }

    @Override
    public int loadAllMembers() {
        executeTask(mCallId, ACTION_LOAD_ALL_MEMBERS);
        return mCallId ++;
    }

    @Override
    public int syncMembers() {
        executeTask(mCallId, ACTION_SYNC_MEMBERS);
        return mCallId ++;
    }

    @Override
    public int addMemberTop(long memberId) {
        executeTask(mCallId, ACTION_ADD_MEMTOP, memberId);
        return mCallId ++;
    }

    @Override
    public int delMemberTop(long memberId) {
        executeTask(mCallId, ACTION_DELETE_MEMTOP, memberId);
        return mCallId ++;
    }

    @Override
    public int loadContacters() {
        executeTask(mCallId, ACTION_LOAD_CONTACTERS);
        return mCallId ++;
    }

    @Override
    public int loadMemberTop(long[] memberIds) {
        executeTask(mCallId, ACTION_LOAD_MEMTOP, new Object[] {memberIds});
        return mCallId ++;
    }

    private void executeTask(int callId, int action, Object... param){
        new LoadTask(action, callId).executeOnExecutor(mExecutor, param);
    }

    /**
     * Runs nQueryMember on the calling thread. This can block on a server request when the member
     * is not stored locally.
     */
    @Override
    public ReturnData<Member> getMemberInfoSync(long memberId) {
        return nQueryMember(memberId);
    }

    /**
     * One instance is made per request. action picks the work in doInBackground and the callback
     * in onPostExecute, and callId is echoed back to the listener.
     */
    private class LoadTask extends AsyncTask<Object, Void, ReturnData> {

        private int action;
        private int callId;

        public LoadTask(int action, int callId) {
            this.action = action;
            this.callId = callId;
        }

        @Override
        protected ReturnData doInBackground(Object... params) {
            // -1 is the result for an action with no case.
            ReturnData rs = new ReturnData<>(-1);
             switch (action) {
                case ACTION_LOAD_MEMBER_INFO:
                    rs = nQueryMember((Long) params[0]);
                    break;
                case ACTION_LOAD_MEMBER_INFO_LOCAL:
                    rs = nQueryMemberLocal((Long) params[0]);
                    break;
                case ACTION_LOAD_ALL_MEMBERS:
                    // Loading all members is a plain DAO read with no server fallback.
                    rs = DBManager.instance().getUserDAO().queryAllMemberList();
                    break;
                case ACTION_SYNC_MEMBERS:
                    rs = nSyncMembers();
                    break;
                 case ACTION_LOAD_MEMBER_BY_IDS:
                     rs = MemberService.this.nQueryMembers((long []) params[0]);
                     break;
                 case ACTION_LOAD_CONTACTERS:
                     rs = MemberService.this.nQueryContacterList();
                     break;
                 case ACTION_ADD_MEMTOP:
                     rs = MemberService.this.nAddMemTop((Long) params[0]);
                     break;
                 case ACTION_DELETE_MEMTOP:
                     rs = MemberService.this.nDelMemTop((Long) params[0]);
                     break;
                 case ACTION_LOAD_MEMTOP:
                     rs = MemberService.this.nQueryMemTop((long[]) params[0]);
                     break;
                 case ACTION_CHECK_MEMBER_CACHE:
                    rs = nCheckAndCache((long[]) params[0]);
                    break;
            }
            return rs;
        }

        @Override
        protected void onPostExecute(ReturnData rs) {
            // Both member-info actions share onMemberInfoLoad, so the listener can tell them apart
            // only by call id.
            switch (action){
                case ACTION_LOAD_MEMBER_INFO:
                case ACTION_LOAD_MEMBER_INFO_LOCAL:
                    mListener.onMemberInfoLoad(callId, rs);
                    break;
                case ACTION_LOAD_ALL_MEMBERS:
                    mListener.onAllMembersLoad(callId, rs);
                    break;
                case ACTION_SYNC_MEMBERS:
                    mListener.onMembersSync(callId, rs);
                    break;
                case ACTION_LOAD_MEMBER_BY_IDS:
                    mListener.onMemberListLoad(callId, rs);
                    break;
                case ACTION_LOAD_CONTACTERS:
                    mListener.onContacterListLoad(callId, rs);
                    break;
                case ACTION_ADD_MEMTOP:
                    mListener.onMemTopAdd(callId, rs);
                    break;
                case ACTION_DELETE_MEMTOP:
                    mListener.onMemTopDel(callId, rs);
                    break;
                case ACTION_LOAD_MEMTOP:
                    mListener.onMemTopLoad(callId, rs);
                    break;
            }
            super.onPostExecute(rs);
        }
    }

    /**
     * Reads the database first and, on a miss, asks the server for this one id. A server error
     * code, or 606 for an empty reply, is written into the local result object. On success the
     * fetched list is saved, announced with call id -1, and its first member is returned with code
     * 0.
     */
    private ReturnData<Member> nQueryMember(long memberId)  {
        //先在数据库中读取，返回
        ReturnData result = DBManager.instance().getUserDAO().queryMember(memberId);
        if (!result.isOK()) {//未找到联系人，等待从服务器获取
            ReturnData<List<Member>> serverResult = MemberRestAPI.instance().requestMemberList(new long[]{memberId});
            if (!serverResult.isOK()) {
                result = result.setCode(serverResult.getCode());
            } else {
                List<Member> memberList = serverResult.getData();
                if (memberList.isEmpty()) {//new member list is empty, return error
                    result = result.setCode(606);
                } else {
                    DBManager.instance().getUserDAO().saveMemberList(memberList);//持久化member列表
                    // onMemberRequestLoad is called on whatever thread runs this query, not
                    // through onPostExecute.
                    mListener.onMemberRequestLoad(-1, serverResult);
                    result = result.setCode(0).setData(memberList.get(0));
                }
            }
        }

        return result;
    }

    /**
     * Reads the database only, with no server fallback, so a member not stored locally yields the
     * DAO's failure code.
     */
    private ReturnData<Member> nQueryMemberLocal(long memberId) {
        ReturnData<Member> result = DBManager.instance().getUserDAO().queryMember(memberId);

        return result;
    }

    /**
     * 查询联系人信息
     * @param memberIds 联系人编号数组
     * @return 联系人信息列表
     */
    protected ReturnData<List<Member>> nQueryMembers(long[] memberIds) {
        //先从本地数据库读取，若未找到其中一个，就去联系人接口获取
        ReturnData<List<Member>> result = DBManager.instance().getUserDAO().queryMember(memberIds);
        // The server is asked for the whole id array in two cases: the DAO succeeded but returned
        // a different number of members than ids, or it failed with any code other than 11.
        // Example: ids {3, 5, 8} with only 3 and 5 stored gives size 2 != 3, so all three ids are
        // requested and the server list replaces the local one.
        if (result.isOK() ? result.getData().size() != memberIds.length : result.getCode() != 11) {
            //未找到完整联系人列表，等待从服务器获取
            ReturnData<List<Member>> serverResult = MemberRestAPI.instance().requestMemberList(memberIds);
            if (!serverResult.isOK()) {
                result = result.setCode(serverResult.getCode());
            } else {
                List<Member> memberList = serverResult.getData();
                if (memberList.isEmpty()) {//new member list is empty, return error
                    result = result.setCode(606);
                } else {
                    DBManager.instance().getUserDAO().saveMemberList(memberList);//持久化member列表
                    mListener.onMemberRequestLoad(-1, serverResult);
                    result = result.setCode(0).setData(memberList);
                }
            }
        }

        return result;
    }

    /**
     * Collects the ids missing from CacheManager, requests only those from the server, then saves
     * and announces them and returns the newly fetched members. Example: ids {1, 2, 3} with 2
     * cached requests {1, 3}. If every id is cached it returns code 0 with no data and no network
     * call; an empty server reply returns 1012.
     */
    protected ReturnData nCheckAndCache(long[] memberIds) {
        ReturnData result = new ReturnData();

        long[] notExistIds = null;
        CacheManager cacheMgr = CacheManager.instance();
        for (long memId : memberIds) {
            Member member = cacheMgr.getMember(memId);
            if (member == null) {
                notExistIds = NumberUtil.addElement(notExistIds, memId);
            }
        }
        if (NumberUtil.isEmpty(notExistIds)) {
            return result.setCode(0);
        }

        ReturnData<List<Member>> serverResult = MemberRestAPI.instance().requestMemberList(notExistIds);
        if (!serverResult.isOK()) {
            return result.setCode(serverResult.getCode());
        }

        List<Member> memberList = serverResult.getData();
        if(memberList.isEmpty()) {
            return result.setCode(1012);
        }

        DBManager.instance().getUserDAO().saveMemberList(memberList);//持久化member列表
        mListener.onMemberRequestLoad(-1, serverResult);

        LogUtil.i(TAG, "checkAndCache->cache new member count: %d", memberList.size());
        return result.setCode(0).setData(memberList);
    }

    private ReturnData<Integer> nSyncMembers(){
        LogUtil.i(TAG, "start sync members");
        PreferenceMgr pMgr = CacheManager.instance().getUserPref();
        // The last sync time is read from the user's preferences under key (byte) 127 and passed
        // to every page request.
        long lastSyncTime = SyncUtil.getLastSyncTime(pMgr, (byte) 127);
        long thisSyncTime;
        int curPageSize;
        int totalCount = 0;
        int page = 1;
        // Pages of 200 are requested from page 1, and a page with fewer than 200 members ends the
        // loop. Example: 450 members come back as 200, 200 and 50, so three requests are made and
        // totalCount is 450.
        do {
            ReturnData<List<Member>> result = MemberRestAPI.instance()
                    .requestSyncMemberList(lastSyncTime, page, 200);
            if (!result.isOK()) {
                // A failed page or save ends the sync with count 0 before the stored sync time is
                // touched, so the next sync starts from the old timestamp.
                return new ReturnData<>(result.getCode(), 0);
            }

            List<Member> dataList = result.getData();
            // Each page overwrites this, so the last page's timestamp becomes the new sync time.
            thisSyncTime = result.getTimestamp();
            curPageSize = dataList.size();
            if (curPageSize > 0) {
                ReturnData localResult = DBManager.instance().getUserDAO().saveMemberList(dataList);
                if (!localResult.isOK()) {
                    return new ReturnData<>(localResult.getCode(), 0);
                }

                totalCount += curPageSize;
            }
            page++;
        } while (curPageSize >= 200);
        // A timestamp of 0 or less is not stored.
        if (thisSyncTime > 0) {
            SyncUtil.setLastSyncTime(pMgr, (byte) 127, thisSyncTime);
        }
        LogUtil.i(TAG, "contacter sync success: %d", totalCount);
        return new ReturnData<>(0, totalCount);
    }

    //获取登录联系人列表
    private ReturnData<List<Member>> nQueryContacterList() {
        // Returns the locally stored contacts plus any the server supplies for ids the DAO lists
        // separately. A server failure or an empty reply still gives code 0 with the local members
        // only.
        ReturnData<List<Member>> result = new ReturnData<>();

        long userId = CacheManager.instance().getUserId();
        // The DAO result holds two values. getData(0) is the list of stored contact members, and
        // getData(1) is the list of ids that are requested from the server below.
        ReturnData<List> localResult = DBManager.instance().getUserDAO().queryContacterList(userId);
        if (!localResult.isOK()) {
            return result.setCode(localResult.getCode());
        }

        List<Member> localMembers = localResult.getData(0);
        long[] topMemIds = null;
        List<Long> memIdList = localResult.getData(1);
        // If the top query fails, topMemIds stays null and setMemTopForContacters leaves isTop as
        // it was.
        ReturnData<long[]> topResult = DBManager.instance().getmTopDAO().queryMemTopIds(userId);
        if(topResult.isOK()) {
            topMemIds = topResult.getData();
        }
        setMemTopForContacters(localMembers, topMemIds);

        if (memIdList.isEmpty()) {
            return result.setCode(0).setData(localMembers);
        }

        long[] memIdArray = StrUtil.collectionsToLongArray(memIdList);
        ReturnData<List<Member>> serverResult = MemberRestAPI.instance().requestMemberList(memIdArray);
        if (!serverResult.isOK()) { //查询联系人信息失败，不修改运行环境中的联系人列表
            LogUtil.w(TAG, "get member from server failed: %d", serverResult.getCode());
            return result.setCode(0).setData(localMembers);
        }

        List<Member> serverMembers = serverResult.getData();
        if (serverMembers.isEmpty()) {
            LogUtil.w(TAG, "not found member for memberIds: %s", StrUtil.longArrayToStr(memIdArray));
            return result.setCode(0).setData(localMembers);
        }

        //将联系人更新到数据库
        DBManager.instance().getUserDAO().saveMemberList(serverMembers);
        mListener.onMemberRequestLoad(-1, serverResult);

        // Fetched members get their isTop flag too and are appended after the local ones.
        setMemTopForContacters(serverMembers, topMemIds);
        localMembers.addAll(serverMembers);

        return result.setCode(0).setData(localMembers);
    }

    /**
     * The result data is memberId whether or not the save succeeds, so even a failure callback
     * identifies the member.
     */
    private ReturnData<Long> nAddMemTop(long memberId) {
        ReturnData<Long> result = new ReturnData<Long>().setData(memberId);

        long userId = CacheManager.instance().getUserId();
        ReturnData saveResult = DBManager.instance().getmTopDAO().save(userId, new long[] {memberId});
        if (!saveResult.isOK()) {
            return result.setCode(saveResult.getCode());
        }

        return result.setCode(0);
    }

    private ReturnData<Long> nDelMemTop(long memberId) {
        ReturnData<Long> result = new ReturnData<Long>().setData(memberId);

        long userId = CacheManager.instance().getUserId();
        ReturnData saveResult = DBManager.instance().getmTopDAO().delete(userId, memberId, 14);
        if (!saveResult.isOK()) {
            return result.setCode(saveResult.getCode());
        }

        return result.setCode(0);
    }

    /**
     * On success the DAO's map is copied into a fresh result with code 0; on failure only the
     * DAO's code is carried.
     */
    private ReturnData<Map<Long, Boolean>> nQueryMemTop(long[] memberIds) {
        ReturnData<Map<Long, Boolean>> result = new ReturnData<>();
        long userId = CacheManager.instance().getUserId();
        ReturnData<Map<Long, Boolean>> saveResult = DBManager.instance()
                .getmTopDAO().queryMemTopByMemberIds(userId, memberIds);
        if (!saveResult.isOK()) {
            return result.setCode(saveResult.getCode());
        }

        return result.setCode(0).setData(saveResult.getData());
    }

    /**
     * Sets isTop on each member by whether its userId appears in topMemIds. Example: topMemIds {7,
     * 9} marks a member with userId 9 true and one with userId 4 false. Null or empty inputs are
     * logged and skip the loop, so members keep whatever isTop they had.
     */
    private void setMemTopForContacters(List<Member> contacterList, long[] topMemIds){
        if ((contacterList == null) || (topMemIds == null)) {
            LogUtil.w(TAG, "invalid param of contacterList: %s, topMemIds: %s", contacterList, topMemIds);
            return;
        }

        if ((contacterList.isEmpty() == true) || (topMemIds.length<=0)) {
            LogUtil.i(TAG, "param of contacterList or topMemIds is empty");
            return;
        }

        for (Member member : contacterList) {
            member.isTop = NumberUtil.contains(topMemIds, member.userId);
        }
    }
}
