/*
 * Process-wide singleton that caches team members by user id and holds the logged-in user. The
 * constructor registers the instance with the member listener. loadData starts an asynchronous
 * full load, and onAllMembersLoad replaces the cache when it succeeds. onMemberRequestLoad adds
 * members not yet cached, and onMembersSync starts a new full load when the sync reports a
 * positive count. setUser writes the user id and session id to shared preferences, and
 * getSessionId and getUserId read those stored values whenever no user is held in memory.
 */
package com.sellelor.tasksdk.core;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.local.PreferenceMgr;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.config.LocalConfig;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.event.MemberEvent;

import java.util.List;

public class CacheManager implements MemberEvent.IAllMembersLoadEvent, MemberEvent.ISyncMemberEvent {
    private static final String TAG = CacheManager.class.getSimpleName();

    /**
     * Keyed by Member.userId; filled by putMember and by the two load callbacks.
     */
    private LongSparseArray<Member> memberCache = new LongSparseArray<Member>();

    /**
     * Holds the call id returned by the most recent full load; each call to loadAllMembers
     * overwrites it.
     */
    private int callId;
    private User user;

    /**
     * Runs once, when InstanceHolder is first touched, so the instance is registered as a listener
     * only once.
     */
    private CacheManager() {
        ServiceFactory.instance().getMemberListener().registerEvent(this);
    }

    public static CacheManager instance() {
        return InstanceHolder.instance;
    }

    public Member getMember(long memId) {
        return memberCache.get(memId);
    }

    /**
     * Returns an empty string, not null, when the member is not cached.
     */
    public String getMemberName(long memId) {
        String name = "";
        Member member = getMember(memId);
        if (member != null) {
            name = member.userName;
        }
        return name;
    }

    /**
     * Replaces any cached member that has the same userId.
     */
    public void putMember(Member member) {
        memberCache.put(member.userId, member);
    }

    public void clear() {
        // 清空缓存的用户登录信息
        PreferenceMgr.getInstance(ContextHolder.getContext()).remove("g_key_last_user_sessionid");

        // The stored last user id is kept, so after clear getUserId still returns that stored id,
        // while getSessionId finds no stored session.
        memberCache.clear();
        user = null;
    }

    public void loadData() {
        loadAllMembers();
    }

    private void loadAllMembers() {
        callId = ServiceFactory.instance().getMemberService().loadAllMembers();
        LogUtil.i(TAG, "start load members, callId = %d", callId);
    }

    @Override
    public void onAllMembersLoad(int callId, ReturnData<List<Member>> result) {
        LogUtil.i(TAG, "members load result, callId = %d, resultCode = %d", callId, result.getCode());
        // On failure the old cache stays as it was. On success it is cleared first, so members
        // missing from the new list are dropped.
        if (result.isOK()) {
            memberCache.clear();
            List<Member> memberList = result.getData();
            for (Member mem : memberList) {
                memberCache.put(mem.userId, mem);
            }
        }
    }

    @Override
    public void onMemberRequestLoad(int callId, ReturnData<List<Member>> result) {
        if (result.isOK()) {
            List<Member> newDataList = result.getData();
            int cacheCount = 0;
            for (Member item : newDataList) {
                // Only ids not yet present are added; cached entries are never overwritten here.
                if (memberCache.indexOfKey(item.userId) < 0) {
                    memberCache.put(item.userId, item);
                    cacheCount++;
                }
            }
            LogUtil.d(TAG, "new cache member count: %d", cacheCount);
        }
    }

    @Override
    public void onMembersSync(int callId, ReturnData<Integer> result) {
        LogUtil.i(TAG, "callId = %d, result: %s", callId, result);
        // Reloads only when the sync succeeded and its count is above zero; a count of 0 leaves
        // the cache alone.
        if (result.isOK() && result.getData() > 0) {
            loadAllMembers();
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * The user must not be null, because its fields are read to persist them. The in-memory user
     * and the stored id and session change together.
     */
    public void setUser(User user) {
        this.user = user;
        LogUtil.i(TAG, "setUser->%s", user);

        PreferenceMgr pref = PreferenceMgr.getInstance(ContextHolder.getContext());
        pref.setLong("g_key_last_user_id", user.userId);
        pref.setString("g_key_last_user_sessionid", user.sessionId);
    }

    public String getSessionId() {
        // Falls back to the stored session from the last setUser, which clear removes.
        return user != null ? user.sessionId : PreferenceMgr.getInstance(ContextHolder.getContext()).getString("g_key_last_user_sessionid");
    }

    public long getUserId() {
        return user != null ? user.userId : PreferenceMgr.getInstance(ContextHolder.getContext()).getLong("g_key_last_user_id");
    }

    public String getUserName() {
        // The name, login time and site id have no stored fallback: they give "", 0 or 0 when no
        // user is held.
        return user != null ? user.userName : "";
    }

    public long getUserlastLoginTime() {
        return user != null ? user.lastLoginTime : 0;
    }

    public int getSiteId() {
        return user != null ? user.siteId : 0;
    }

    public String getUserDBName() {
        // The database name and preference name both follow getUserId, so they switch when a
        // different user is set.
        return LocalConfig.getUserDBName(getUserId());
    }

    public String getUserPrefName() {
        return LocalConfig.getUserPrefName(getUserId());
    }

    public PreferenceMgr getUserPref() {
        return PreferenceMgr.getUserInstance(ContextHolder.getContext(), getUserPrefName());
    }

    public PreferenceMgr getCommonPref() {
        return PreferenceMgr.getInstance(ContextHolder.getContext());
    }

    public boolean isLogined() {
        // Checks only the in-memory user, not the stored values; a user with userId 0 or an empty
        // sessionId counts as logged out.
        return user != null && !TextUtils.isEmpty(user.sessionId) && user.userId > 0;
    }

    /**
     * Holder idiom: the instance is built lazily on the first instance() call, and class loading
     * makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final CacheManager instance = new CacheManager();
    }

}
