/*
 * Reacts to acknowledgement messages by updating stored message state and broadcasting to the UI.
 * It always returns null, so acks themselves are never stored. A sent ack moves a locally held
 * temporary message into the message table with server values. A read ack also decrements the
 * unread count on this user's own sent message.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.AckMessageType;
import com.sellelor.uc.thrift.AckPlay;
import com.sellelor.uc.thrift.AckRead;
import com.sellelor.uc.thrift.AckSent;
import com.sellelor.uc.thrift.BatchAckRead;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.SessionType;

import java.util.List;

/**
 * @FileName AckMsgProcessor.java
 * @brief ack message processor
 */
public class AckMsgProcessor extends AbsMessageProcessor {
    private static final String TAG = AckMsgProcessor.class.getSimpleName();

    private AckMsgProcessor() {
    }

    public static AckMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final AckMsgProcessor instance = new AckMsgProcessor();
    }

    /**
     * ack消息只更新本地消息状态并通知界面, 不保存
     */
    @Override
    protected Message processMsg(Message msg) {
        // The batch type is tested on protocoltype before any protocolid, so a batch ack is never
        // handled as a single read.
        if (msg.protocoltype == AckMessageType.BatchAckType.getValue()) {
            processBatchAckRead(msg);
        } else if (msg.protocolid == AckMessageID.AckSent.getValue()) {
            processAckSent(msg);
        } else if (msg.protocolid == AckMessageID.AckRead.getValue()) {
            // State is updated only when the content decoded as AckRead, but the broadcast goes
            // out either way.
            if (msg.content instanceof AckRead) {
                AppFactory.getMessageDAO().updateState(((AckRead) msg.content).seq, 4);
                processAckRead(((AckRead) msg.content).seq);
            }
            BroadcastUtil.sendAckBroadcast(getAckSessionID(msg), msg);
        } else if (msg.protocolid == AckMessageID.AckPlay.getValue()) {
            if (msg.content instanceof AckPlay) {
                AppFactory.getMessageDAO().updateState(((AckPlay) msg.content).seq, 5);
            }
            BroadcastUtil.sendAckBroadcast(getAckSessionID(msg), msg);
        } else if (msg.protocolid == AckMessageID.AckReceived.getValue()) {
            BroadcastUtil.sendAckBroadcast(getAckSessionID(msg), msg);
        } else {
            LogUtil.w(TAG, "processMsg->Unknown protocolid of msg: %s", msg);
        }
        return null;
    }

    /**
     * 自己发送的消息已被服务端接收: 临时消息带上服务端的seq、时间和会话id转存到消息表
     */
    private void processAckSent(Message ack) {
        // The ack's id is the local id of the message that was sent; without a matching temporary
        // record, nothing is updated or broadcast.
        ReturnMessage rm = AppFactory.getMessageDAO().queryTempMsg(ack.id);
        if (!rm.isSuccessFul() || rm.body == null) {
            LogUtil.w(TAG, "processAckSent->temp msg not found, msgId = %d", ack.id);
            return;
        }
        Message sentMsg = (Message) rm.body;
        AckSent content = ack.content instanceof AckSent ? (AckSent) ack.content : null;
        // Values from the AckSent content take priority over the ack's head; for example, a
        // content seq of 1205 wins over a head seq of 0. Timestamp and conversation are
        // overwritten only when positive.
        sentMsg.seq = content != null ? content.seq : ack.seq;
        if (ack.timestamp > 0) {
            sentMsg.timestamp = ack.timestamp;
        }
        int conversation = content != null ? content.conversation : ack.conversation;
        if (conversation > 0) {
            sentMsg.conversation = conversation;
        }
        sentMsg.state = 2;
        // Copies the final conversation back onto the ack so listeners of the broadcast below see
        // the same conversation as the stored message.
        ack.conversation = sentMsg.conversation;

        // The temporary copy is deleted whether or not the save below succeeds.
        AppFactory.getMessageDAO().delTempMsg(sentMsg.id);
        // Only a savable message that is stored successfully rebuilds its session and notifies the
        // session list; the ack broadcast follows in every case.
        if (sentMsg.canSave && AppFactory.getMessageDAO().saveMsg(sentMsg).isSuccessFul()) {
            SessionInfo sInfo = SessionMgr.getInstance().processBuildSession(sentMsg);
            BroadcastUtil.sendSessionBroadcast(sInfo);
        }
        BroadcastUtil.sendAckBroadcast(sentMsg.getChatSessionID(), ack);
    }

    /**
     * 对方或群成员读了我的一条消息: 该消息的未读人数减一, 存库并通知聊天界面
     */
    private void processAckRead(long seq) {
        ReturnMessage rm = AppFactory.getMessageDAO().queryMsg(new long[] { seq });
        if (!rm.isSuccessFul() || rm.body == null) {
            LogUtil.w(TAG, "processAckRead->msg not found, seq = %d", seq);
            return;
        }
        // Uses the first row of the result, and the count only drops while it is positive, so
        // repeated read acks stop at 0.
        Message readMsg = ((List<Message>) rm.body).get(0);
        if (readMsg.isFromMe() && readMsg.unReadCount > 0) {
            readMsg.unReadCount--;
            AppFactory.getMessageDAO().updateMsg(seq, readMsg);
            BroadcastUtil.sendUnreadCountBroadcast(readMsg.getChatSessionID(), readMsg);
        }
    }

    private void processBatchAckRead(Message msg) {
        // A missing or wrongly typed content, or a null seq list, is logged and ignored.
        if (!(msg.content instanceof BatchAckRead) || ((BatchAckRead) msg.content).seqList == null) {
            LogUtil.w(TAG, "processBatchAckRead->invalid content: %s", msg);
            return;
        }
        for (Long seq : ((BatchAckRead) msg.content).seqList) {
            AppFactory.getMessageDAO().updateState(seq, 4);
        }
    }

    /**
     * 对端确认所在的会话: 群消息为群本身, 单聊为确认方(自己其他终端的确认则为接收方)
     */
    private long getAckSessionID(Message ack) {
        // Group acks address the group in to.userID. The session type from an AckRead can switch
        // the conversation type; otherwise group chat is assumed.
        if ((ack.pri & PriType.group_type.getValue()) != 0) {
            int conversationType = Constants.SESSION_TYPE_GRPCHAT;
            if (ack.content instanceof AckRead) {
                SessionType sessionType = SessionType.findByValue(((AckRead) ack.content).sessionType);
                if (sessionType != null) {
                    conversationType = Message.getConversationTypeBySessionType(sessionType);
                }
            }
            return Message.getChatSessionID(conversationType, ack.to.userID);
        }
        // For a single chat, the peer is the recipient when the ack came from this user on another
        // device, and the sender otherwise.
        int peerId = ack.isFromMe() ? ack.to.userID : ack.from.userID;
        return Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, peerId);
    }
}
