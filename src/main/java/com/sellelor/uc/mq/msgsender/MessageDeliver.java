/*
 * Sends protocol messages to the server through UCACClient.sendMsg. Ack, presence and chat
 * messages are built and serialized here and then passed to one private sendMessage, which returns
 * whether the client accepted them. Heartbeats are instead handed to the user manager on a
 * background thread. Each serializing path logs and returns without sending when serialization
 * yields null.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.mq.msgparser.ContentParserProxy;
import com.sellelor.uc.mq.msgparser.MessageSerializer;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.PresenceType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

/**
 * 消息投递类
 */
public class MessageDeliver {

    private static final String TAG = MessageDeliver.class.getSimpleName();

    public static void sendAckMessage(Message originalMsg, AckMessageID ackType) {

        // Either argument missing is only logged, and nothing is sent.
        if (originalMsg == null||ackType==null) {
            LogUtil.e(TAG, "sendAckMessage->error param: originalMsg = %s, ackType = %s", originalMsg, ackType);
            return;
        }
        // No ack is sent for a message whose sender id equals the current app user's id, so the
        // user's own messages are never acknowledged.
        if (originalMsg.from.userID == MyApplication.getInstance().getAppUserId()) {
            LogUtil.w(TAG, "sendAckMessage->original msg from current user");
            return;
        }
        UcMessageBody body = MessageBuilder.buildAckBody(originalMsg, ackType);
        UcMessageHead head = MessageBuilder.buildAckHead(originalMsg, ackType);
        // Body and head are built separately from the same message and ackType and only combined
        // here at serialization.
        byte[] content = MessageSerializer.serialize(head, body);
        if (content != null) {
            // The original message id is the send id, tying this ack to that message; whether the
            // send succeeded is not checked.
            sendMessage(originalMsg.id, content);
            LogUtil.i(TAG, "sendAckMessage->head = %s, body = %s", head.toString(), body.toString());
        } else {
            LogUtil.e(TAG, "sendAckMessage->serialize failure");
        }

    }

    public static void sendStatusMessage(PresenceType status, String show) {
        byte[] content = MessageBuilder.buildStatusMsg(status, show);
        if (content != null) {
            // Presence updates belong to no message, so 0 is used as the send id.
            sendMessage(0, content);
            LogUtil.d(TAG, "sendStatusMessage->status = %s", status);
        } else {
            LogUtil.e(TAG, "sendStatusMessage->serialize failure");
        }
    }

    public static void sendHeatMessage() {
        LogUtil.i(TAG, "sendHeatMessage");
        try {
            // The heartbeat runs later on the thread pool. The catch covers only failures while
            // submitting the task, not exceptions thrown inside run.
            ThreadPool.executeAsyncTask(new Runnable() {
                public void run() {
                    AppFactory.getUserMgr().sendHeartbeat();
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }

    }

    /**
     * Returns true only when msg is non-null, serialization succeeds and sendMsg reports a
     * non-negative result. The head comes from the message fields and the body from its packed
     * content, and the message's own id is the send id.
     */
    public static boolean sendChatMessage(Message msg) {
        boolean isSuccess = false;

        if (msg == null) {
            LogUtil.w(TAG, "sendChatMessage->param of msg is null");

        } else {
            UcMessageHead head = MessageSerializer.parseHeaderFromMsg(msg);
            UcMessageBody body = ContentParserProxy.packContent(msg);
            byte[] content = MessageSerializer.serialize(head, body);
            if (content != null) {
                LogUtil.i(TAG, "sendChatMessage->head = %s", msg);
                isSuccess = sendMessage(msg.id, content);
            } else {
                LogUtil.w(TAG, "sendChatMessage->serialize failure, msg = %s", msg.toString());
            }
        }

        return isSuccess;
    }

    /**
     * message must be non-null because its length is read; every caller checks the serialized
     * bytes first. Any negative result from sendMsg counts as failure, and zero or above counts as
     * success.
     */
    private static boolean sendMessage(int msgId, byte[] message) {
        // send message to the server
        int result = UCACClient.sendMsg(message, message.length, msgId);
        return result >= 0 ? true : false;
    }
}
