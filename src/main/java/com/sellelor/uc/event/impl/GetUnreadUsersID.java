/*
 * Gives the user list screen the ids of users who have not read one group message by querying the
 * server through UCClient. It returns an empty array when the message is null or the request
 * fails.
 */
package com.sellelor.uc.event.impl;

import com.sellelor.uc.activity.contact.UserListActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.rest.UCClient;

import java.util.Map;

/**
 * 给用户列表界面提供某条群消息的未读用户ID（向服务器查询）
 */
public class GetUnreadUsersID implements UserListActivity.IGetUseIdCallback {

    private static final long serialVersionUID = -7010328406950226931L;

    private static final String TAG = GetUnreadUsersID.class.getSimpleName();

    private final Message msg;

    public GetUnreadUsersID(Message msg) {
        this.msg = msg;
    }

    @Override
    public long[] queryUserId() {
        if (msg == null) {
            return new long[0];
        }
        int sessionType = Message.getSessionTypeByConvType(msg.getConversationType());
        // The request covers one sequence number, the message's seq, in the session the message
        // was sent to.
        ReturnMessage rm = UCClient.getInstance().requestMsgUnreadUsers(sessionType, msg.to.userID, new long[]{msg.seq});
        if (rm != null && rm.isSuccessFul() && rm.body instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, long[]> data = (Map<String, long[]>) rm.body;
            // The reply maps sequence numbers, as strings, to user id arrays. If the exact key is
            // absent but the map has exactly one entry, that entry is used: for seq 100, {"99":
            // [3,4]} still yields [3,4].
            long[] users = data.get(String.valueOf(msg.seq));
            if (users == null && data.size() == 1) {
                users = data.values().iterator().next();
            }
            return users != null ? users : new long[0];
        }
        LogUtil.w(TAG, "queryUserId->request unread users failed: %s", rm);
        return new long[0];
    }
}
