/*
 * A one-shot asynchronous fetch of one member's info. loadMember registers the task as a listener
 * and then starts the request, keeping the returned call id. The callback ignores replies for
 * other call ids. For its own reply it caches the member on success, passes the constructor args
 * to onMemberLoad, then clears the args and unregisters the task.
 */
package com.sellelor.tasksdk.util;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.event.MemberEvent;

public abstract class MemberLoadTask implements MemberEvent.IMemberLoadEvent {
    private static final String TAG = MemberLoadTask.class.getSimpleName();

    private int mCallId;
    private Object[] args;

    public MemberLoadTask(Object... args) {
        this.args = args;
    }

    public void loadMember(long memberId) {
        ServiceFactory.instance().getMemberListener().registerEvent(this);
        mCallId = ServiceFactory.instance().getMemberService().getMemberInfo(memberId);
    }

    @Override
    public void onMemberInfoLoad(int callId, ReturnData<Member> result) {
        if (mCallId == callId) {
            if (result.isOK()) {
                CacheManager.instance().putMember(result.getData());
                onMemberLoad(true, result.getData(), args);
            } else {
                LogUtil.i(TAG, "onMemberInfoLoad->invalid resultCode = %d for callId = %d", result.getCode(), callId);
                onMemberLoad(false, null, args);
            }

            // args are cleared once the task finishes, so calling loadMember again hands null args
            // to onMemberLoad.
            args = null;
            ServiceFactory.instance().getMemberListener().unregisterEvent(this);
        }
    }

    protected abstract void onMemberLoad(boolean success, Member member, Object... args);
}
