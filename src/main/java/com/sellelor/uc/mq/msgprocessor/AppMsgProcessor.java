/*
 * Routes API-application messages by protocoltype. Ordinary app messages are returned so the base
 * class can save them, while app acks and control messages only trigger broadcasts and return
 * null. Unknown types are logged.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.APIAckMessageId;
import com.sellelor.uc.thrift.APIControlMessageId;
import com.sellelor.uc.thrift.APIMessageType;

/**
 * @FileName AppMsgProcessor.java
 * @brief application (API) message processor
 */
public class AppMsgProcessor extends AbsMessageProcessor {
    private static final String TAG = AppMsgProcessor.class.getSimpleName();

    private AppMsgProcessor() {
    }

    public static AppMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final AppMsgProcessor instance = new AppMsgProcessor();
    }

    /**
     * 应用消息原样返回保存; 应用ack与控制消息只发广播
     */
    @Override
    protected Message processMsg(Message msg) {
        Message resultMsg = null;
        if (msg.protocoltype == APIMessageType.AppMsg.getValue()) {
            // The message itself is returned, so whether it is stored still depends on canSave
            // from parsing.
            resultMsg = msg;
        } else if (msg.protocoltype == APIMessageType.AppAck.getValue()) {
            if (msg.protocolid == APIAckMessageId.AckSent.getValue()) {
                // The session is keyed by the app's id, taken from the recipient when this user
                // sent the message and from the sender otherwise. For example, an ack from app 300
                // to this user uses the session of app 300.
                int appId = msg.isFromMe() ? msg.to.userID : msg.from.userID;
                BroadcastUtil.sendAckBroadcast(Message.getChatSessionID(Constants.SESSION_TYPE_APPLY, appId), msg);
            }
        } else if (msg.protocoltype == APIMessageType.AppControl.getValue()) {
            // Only the three listed control ids are broadcast; other control ids are dropped
            // silently.
            if (msg.protocolid == APIControlMessageId.OAStatusChange.getValue()) {
                BroadcastUtil.sendOaMsgBroadcast(msg);
            } else if (msg.protocolid == APIControlMessageId.AppChangeNotify.getValue()) {
                BroadcastUtil.sendApiAppChangeMsgBroadcast(msg);
            } else if (msg.protocolid == APIControlMessageId.AppEventChangeNotify.getValue()) {
                BroadcastUtil.sendApiEventNumberMsgBroadcast(msg);
            }
        } else {
            LogUtil.w(TAG, "processMsg->Unknown protocoltype of msg: %s", msg);
        }
        return resultMsg;
    }
}
