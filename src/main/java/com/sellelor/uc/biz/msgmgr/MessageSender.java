/*
 * Tracks outgoing chat messages that await a server acknowledgement, and builds and sends the
 * app's file transfer, instant meeting, audio call, system and group notice messages. The two
 * static maps are keyed by a message's local key: waitForAckMap holds a failure task and
 * waitForSuccessAckMap a success task. deliverMessage registers the wait and passes the message to
 * SessionMgr when the network is up, and reports failure at once when it is not. The notify,
 * remove and handleFailedAck methods later take tasks out of the maps and run or cancel them;
 * every map access is done under the class lock. The builder methods fill Message fields with
 * version 256, MessageBuilder priority flags and a thrift field id, then send the message, return
 * it, or feed it to SessionMgr as a pushed message.
 */
package com.sellelor.uc.biz.msgmgr;

import android.content.Context;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.JobHandler;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.APIMessageSender;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.mq.msgsender.MessageBuilder;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.AudioChatMessageId;
import com.sellelor.uc.thrift.AudioChatMessageType;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.ContentType;
import com.sellelor.uc.thrift.DiscussionClose;
import com.sellelor.uc.thrift.FileTransmissionMessageId;
import com.sellelor.uc.thrift.FileTransmissionMessageType;
import com.sellelor.uc.thrift.FileTransmissionReceiveContent;
import com.sellelor.uc.thrift.FileTransmissionRejectContent;
import com.sellelor.uc.thrift.FileTransmissionStopContent;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.GroupRemindContent;
import com.sellelor.uc.thrift.GroupType;
import com.sellelor.uc.thrift.InstantConfInviteMessageId;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.SystemMessageId;
import com.sellelor.uc.thrift.SystemProtoMessageType;
import com.sellelor.uc.thrift.SystemWelcomeContent;
import com.sellelor.uc.thrift.UcMessageBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageSender {

    private final static String TAG = "MessageSender";

    /**
     * Maps a local key to the task that reports failure; both startWaitingForAck overloads fill
     * it, and having a key here is what isMsgSending reports as "still sending".
     */
    private static Map<Long, Runnable> waitForAckMap = new HashMap<Long, Runnable>(10);

    /**
     * Filled only by the listener overload of startWaitingForAck; emptied by notifySuccessTask and
     * by either listener task when it runs.
     */
    private static Map<Long, Runnable> waitForSuccessAckMap = new HashMap<Long, Runnable>(10);// 只有发送成功确认才会被触发

    /**
     * True from registration until a task runs or notifyFailTask, notifyAllTasksFail,
     * notifySuccessTask or removeSendTask takes the key out.
     */
    public synchronized static boolean isMsgSending(long localKey) {
        return waitForAckMap.containsKey(localKey);
    }

    /**
     * 登记等待业务服务器确认消息的任务,msg发送后需检验其是否成功
     */
    public synchronized static void startWaitingForAck(final long localKey, final long jobKey) {
        // A duplicate key keeps the first registration, so the jobKey of this second call is never
        // used for that message.
        if (waitForAckMap.containsKey(localKey)) {
            LogUtil.w(TAG, "startWaitingForAck->localKey = %d is already waitingFor", localKey);
            return;
        }

        // The failure task removes its own entry under the class lock; when a notify method has
        // already taken the entry out, this second remove does nothing.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "waitingForAck->msgKey:%s", localKey);
                synchronized (MessageSender.class) {
                    MessageSender.waitForAckMap.remove(localKey);
                }

                // The handler is looked up only when the task runs, so a handler registered or
                // dropped in the meantime is the one that counts.
                JobHandler handler = JobHandlerManager.instance().getJobHandler(jobKey);
                if (handler != null) {
                    // JOB_FAILED with the local key is the same failure signal that the
                    // offline branch of deliverMessage sends.
                    handler.obtainMessage(JobHandler.JOB_FAILED, localKey).sendToTarget();
                } else {
                    LogUtil.i(TAG, "waitingForAck->message handler is null");
                }
            }
        };

        waitForAckMap.put(localKey, task);
    }

    /**
     * 登记等待业务服务器确认消息的任务,msg发送后需检验其是否成功
     */
    public synchronized static void startWaitingForAck(final long localKey, final APIMessageSender.IMessageSendState listener) {
        // As in the other overload, a second registration for the same key is dropped and its
        // listener never hears about that message.
        if (waitForAckMap.containsKey(localKey)) {
            LogUtil.w(TAG, "startWaitingForAck->localKey = %d is already waitingFor", localKey);
            return;
        }

        // Failure task: it clears both maps so that a later success notice for the same key finds
        // no task and fires nothing.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "waitingForAck->msgKey:%s", localKey);
                synchronized (MessageSender.class) {
                    MessageSender.waitForAckMap.remove(localKey);
                    MessageSender.waitForSuccessAckMap.remove(localKey);
                }
                if (listener != null) {
                    listener.onFail(localKey);
                } else {
                    LogUtil.i(TAG, "waitingForAck->message handler is null");
                }
            }
        };

        // Success task: it also clears both maps, so exactly one of onFail or onSuccess is called
        // for the key through these tasks.
        final Runnable task2 = new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "waitingForAck->msgKey:%s", localKey);
                synchronized (MessageSender.class) {
                    MessageSender.waitForAckMap.remove(localKey);
                    MessageSender.waitForSuccessAckMap.remove(localKey);
                }
                if (listener != null) {
                    listener.onSuccess(localKey);
                } else {
                    LogUtil.i(TAG, "waitingForAck->message handler is null");
                }
            }
        };

        // The fail task goes into waitForAckMap and the success task into waitForSuccessAckMap
        // under the same key, so either notice path can find and cancel the other.
        waitForAckMap.put(localKey, task);
        waitForSuccessAckMap.put(localKey, task2);
    }

    /**
     * 通知指定发送失败
     */
    public synchronized static void notifyFailTask(long localKey) {
        // Only the failure entry is taken out here; for a listener registration the success entry
        // is cleared when the failure task itself runs.
        Runnable task = waitForAckMap.remove(localKey);

        if (task != null) {
            // The task is cancelled with TimerUtil first and then passed to TimerUtil.execute, so
            // the failure callback goes out once through this path.
            TimerUtil.cancelTask(task);
            TimerUtil.execute(task);
        }
    }

    /**
     * 全部通知发送失败
     */
    public synchronized static void notifyAllTasksFail() {
        // Walks the live map and drops each entry through the iterator after handing its task to
        // TimerUtil; success entries of listener keys are cleared by the failure tasks when they
        // run.
        Iterator<Map.Entry<Long, Runnable>> iter = waitForAckMap.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<Long, Runnable> entry = iter.next();
            Runnable task = entry.getValue();
            TimerUtil.cancelTask(task);
            TimerUtil.execute(task);
            iter.remove();
        }
    }

    /**
     * 通知指定发送成功
     */
    public synchronized static void notifySuccessTask(long localKey) {
        // A success notice drops the success task and its fail task here, so isMsgSending turns
        // false at once and a later failure notice finds nothing.
        Runnable task = waitForSuccessAckMap.remove(localKey);

        // Keys registered with a jobKey have no success task, so this method does nothing for them
        // and they stay in waitForAckMap until a failure or removeSendTask.
        if (task != null) {
            TimerUtil.cancelTask(task);
            // The matching failure task is cancelled and dropped before the success task runs, so
            // it cannot report a failure for a message already confirmed.
            Runnable failTask = waitForAckMap.remove(localKey);
            if (failTask != null) {
                TimerUtil.cancelTask(failTask);
            }
            TimerUtil.execute(task);
        }
    }

    /**
     * Drops the failure task without running it, so no callback fires; any entry for the key in
     * waitForSuccessAckMap is left in place.
     */
    public synchronized static void removeSendTask(long localKey) {
        Runnable task = waitForAckMap.remove(localKey);

        if (task != null) {
            TimerUtil.cancelTask(task);
        }
    }

    /**
     * 通知指定一部分消息发送失败
     */
    public synchronized static void handleFailedAck(int curMaxAckMsgId) {
        // 遍历副本，notifyFailTask 会从 waitForAckMap 中移除元素
        Iterator<Long> iterator = new ArrayList<Long>(waitForAckMap.keySet()).iterator();

        while (iterator.hasNext()) {
            Long localKey = iterator.next();

            // Fails every waiting key whose low 32 bits, read as an int, are below curMaxAckMsgId;
            // with keys 5, 9 and 12 and a value of 10, keys 5 and 9 fail and 12 keeps waiting.
            if (localKey.intValue() < curMaxAckMsgId) {
                notifyFailTask(localKey);
            }
        }
    }

    /***
     * 将msg发送到服务器
     */
    public static void deliverMessage(Message msg) {
        // The network check decides the path: online registers and sends, offline reports failure
        // without creating any map entry.
        if (NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
            // 发送msg, 并等待业务服务器的确认消息
            MessageSender.startWaitingForAck(msg.getLocalKey(), msg.getChatSessionID());
            SessionMgr.getInstance().sendChatMsg(msg);
        } else {
            LogUtil.d(TAG, "deliverMessage->deliver failed, network unavilable");

            // The no-network toast is handed to TimerUtil with a delay of 100, separate from the
            // failure notice sent right after.
            TimerUtil.execute(new Runnable() {

                @Override
                public void run() {
                    PromptUtil
                            .showToastMessage(MyApplication.getInstance().getString(R.string.common_nonetwork_msg2), MyApplication.getInstance(),
                                    false);
                }
            }, 100);
            JobHandler handler = JobHandlerManager.instance().getJobHandler(msg.getChatSessionID());
            if (handler != null) {
                // Offline failure uses the same JOB_FAILED and local key as an ack failure, so the
                // UI handles both alike. The chat session id serves as the job key.
                handler.obtainMessage(JobHandler.JOB_FAILED, msg.getLocalKey()).sendToTarget();
            } else {
                LogUtil.i(TAG, "deliverMessage->notify ui failed, message handler is null");
            }
        }
    }

    /***
     * 将msg发送到服务器
     */
    public static boolean deliverMessage(Message msg, APIMessageSender.IMessageSendState listener) {
        // Returns true once the message is handed to SessionMgr, false when offline; the return
        // value does not mean the server accepted it.
        if (NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
            // 发送msg, 并等待业务服务器的确认消息
            MessageSender.startWaitingForAck(msg.getLocalKey(), listener);
            SessionMgr.getInstance().sendChatMsg(msg);
            // onStart comes after the send call, and only on the online path.
            if (listener != null) {
                listener.onStart(msg.getLocalKey());
            }
            return true;
        } else {
            LogUtil.d(TAG, "deliverMessage->deliver failed, network unavilable");

            TimerUtil.execute(new Runnable() {

                @Override
                public void run() {
                    PromptUtil
                            .showToastMessage(MyApplication.getInstance().getString(R.string.common_nonetwork_msg2), MyApplication.getInstance(),
                                    false);
                }
            }, 100);
            // Offline, onFail is called directly; no task was registered, so nothing is left in
            // the maps for this key.
            if (listener != null) {
                listener.onFail(msg.getLocalKey());
            } else {
                LogUtil.i(TAG, "deliverMessage->notify ui failed, message handler is null");
            }
            return false;
        }
    }

    /**
     * 发送P2P文件传输接收应答消息
     *
     * @param chatsession
     * @param receiveContent
     */
    public static void sendP2PReceiveMsg(ChatSession chatsession, FileTransmissionReceiveContent receiveContent) {
        // Builds the receive reply with buildP2PReceiveMsg and sends it through MessageDeliver
        // rather than deliverMessage, so no acknowledgement wait is registered.
        Message receiveMessage = buildP2PReceiveMsg(chatsession, receiveContent);
        MessageDeliver.sendChatMessage(receiveMessage);
    }

    public static Message buildP2PReceiveMsg(ChatSession chatsession, FileTransmissionReceiveContent receiveContent) {
        // Positional fields follow the same order as buildGroupRemindMessage below: id in seconds,
        // version 256, pri 1, protocol type and id, file transfer app id, content, millisecond
        // timestamp, conversation, from, to, seq 0, state 0, field id, control and channel flags.
        Message receiveMessage = new Message(DateUtil.getCurrentTimeSeconds(), (short) 256, (byte) 1,
                (byte) FileTransmissionMessageType.DefaultType.getValue(),
                (short) FileTransmissionMessageId.TransReceive.getValue(), (short) AppId.AppFiletransfer.getValue(),
                receiveContent, System.currentTimeMillis(), chatsession.conversation, chatsession.fromJID, chatsession.toJID,
                0L, 0, UcMessageBody._Fields.TRANS_RECEIVE.getThriftFieldId(),
                MessageBuilder.getControlPri(false, false, false, false),
                MessageBuilder.getChannelPri(true, false, false, false, false), null);

        return receiveMessage;
    }

    /**
     * 发送P2P文件停止消息
     *
     * @param chatsession
     * @param stopContent
     */
    public static void sendP2PStopMsg(ChatSession chatsession, FileTransmissionStopContent stopContent) {
        // Same layout as the receive reply; only the protocol id TransStop and the TRANS_STOP
        // field id differ, and it is sent at once.
        Message stopMsg = new Message(DateUtil.getCurrentTimeSeconds(), (short) 256, (byte) 1,
                (byte) FileTransmissionMessageType.DefaultType.getValue(),
                (short) FileTransmissionMessageId.TransStop.getValue(), (short) AppId.AppFiletransfer.getValue(),
                stopContent, System.currentTimeMillis(), chatsession.conversation, chatsession.fromJID, chatsession.toJID,
                0L, 0, UcMessageBody._Fields.TRANS_STOP.getThriftFieldId(),
                MessageBuilder.getControlPri(false, false, false, false),
                MessageBuilder.getChannelPri(true, false, false, false, false), null);
        MessageDeliver.sendChatMessage(stopMsg);
    }

    /**
     * 发送P2P文件传输拒绝消息
     *
     * @param chatSession
     * @param rejectContent
     */
    public static void sendP2PRejectMsg(ChatRoomSession chatSession, FileTransmissionRejectContent rejectContent) {
        // Same layout again, with TransReject and TRANS_REJECT, reading conversation and JIDs from
        // a ChatRoomSession.
        Message rejMessage = new Message(DateUtil.getCurrentTimeSeconds(), (short) 256, (byte) 1,
                (byte) FileTransmissionMessageType.DefaultType.getValue(),
                (short) FileTransmissionMessageId.TransReject.getValue(), (short) AppId.AppFiletransfer.getValue(),
                rejectContent, System.currentTimeMillis(), chatSession.conversation, chatSession.fromJID, chatSession.toJID,
                0L, 0, UcMessageBody._Fields.TRANS_REJECT.getThriftFieldId(),
                MessageBuilder.getControlPri(false, false, false, false),
                MessageBuilder.getChannelPri(true, false, false, false, false), null);
        MessageDeliver.sendChatMessage(rejMessage);
    }

    // 以下为通用声音视频呼叫消息发送接口------------------------- BEGIN -------------------------

    /**
     * 发送即时会议邀请消息
     *
     * @param chatSession
     * @param content
     */
    public static void sendInstantInviteMsg(ChatRoomSession chatSession, Object content) {
        // Fields are set one by one instead of using the positional constructor; the session's
        // conversationType picks both pri and protocoltype.
        Message inviteMessage = new Message();
        inviteMessage.version = 256;
        inviteMessage.timestamp = System.currentTimeMillis();
        inviteMessage.appid = (short) AppId.AppMeeting.getValue();
        inviteMessage.state = 0;

        byte msgPri = MessageSender.getMessagePri(chatSession.conversationType);
        byte controlPri = MessageBuilder.getControlPri(false, false, false, false);
        short channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);

        inviteMessage.pri = msgPri;
        inviteMessage.protocolid = (short) InstantConfInviteMessageId.IQInvite.getValue();
        inviteMessage.protocoltype = MessageSender.getInstantProtocolType(chatSession.conversationType);// 用协议类型来区分1v1和讨论组
        inviteMessage.from = chatSession.fromJID;
        inviteMessage.to = chatSession.toJID;
        inviteMessage.conversation = chatSession.conversation;
        inviteMessage.content = content;
        inviteMessage.contentFieldId = UcMessageBody._Fields.INSTANT_INVITE.getThriftFieldId();
        // The id is the current time in seconds, so two invites built within the same second get
        // the same id.
        inviteMessage.id = DateUtil.getCurrentTimeSeconds();// 消息流水号
        inviteMessage.controlPri = controlPri;
        inviteMessage.channelPri = channelPri;
        MessageDeliver.sendChatMessage(inviteMessage);
    }

    /**
     * 发送即时会议接收消息
     *
     * @param chatSession
     * @param content
     */
    public static void sendInstantReceiveMsg(ChatRoomSession chatSession, Object content) {
        // Same shape as sendInstantInviteMsg; only protocolid IQReceive and the INSTANT_RECEIVE
        // field id differ.
        Message receiveMessage = new Message();
        receiveMessage.version = 256;
        receiveMessage.timestamp = System.currentTimeMillis();
        receiveMessage.appid = (short) AppId.AppMeeting.getValue();
        receiveMessage.state = 0;

        byte msgPri = MessageSender.getMessagePri(chatSession.conversationType);
        byte controlPri = MessageBuilder.getControlPri(false, false, false, false);
        short channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);

        receiveMessage.pri = msgPri;
        receiveMessage.protocolid = (short) InstantConfInviteMessageId.IQReceive.getValue();
        receiveMessage.protocoltype = MessageSender.getInstantProtocolType(chatSession.conversationType);// 用协议类型来区分1v1和讨论组
        receiveMessage.from = chatSession.fromJID;
        receiveMessage.to = chatSession.toJID;
        receiveMessage.conversation = chatSession.conversation;
        receiveMessage.content = content;
        receiveMessage.contentFieldId = UcMessageBody._Fields.INSTANT_RECEIVE.getThriftFieldId();
        receiveMessage.id = DateUtil.getCurrentTimeSeconds();// 消息流水号
        receiveMessage.controlPri = controlPri;
        receiveMessage.channelPri = channelPri;
        MessageDeliver.sendChatMessage(receiveMessage);
    }

    /**
     * 发送即时会议拒绝消息
     *
     * @param chatSession
     * @param content
     */
    public static void sendInstantRejectMsg(ChatRoomSession chatSession, Object content) {
        // Same shape again with IQReject and INSTANT_REJECT.
        Message rejMessage = new Message();
        rejMessage.version = 256;
        rejMessage.timestamp = System.currentTimeMillis();
        rejMessage.appid = (short) AppId.AppMeeting.getValue();
        rejMessage.state = 0;

        byte msgPri = MessageSender.getMessagePri(chatSession.conversationType);
        byte controlPri = MessageBuilder.getControlPri(false, false, false, false);
        short channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);

        rejMessage.pri = msgPri;
        rejMessage.protocolid = (short) InstantConfInviteMessageId.IQReject.getValue();
        rejMessage.protocoltype = MessageSender.getInstantProtocolType(chatSession.conversationType);// 用协议类型来区分1v1和讨论组
        rejMessage.from = chatSession.fromJID;
        rejMessage.to = chatSession.toJID;
        rejMessage.conversation = chatSession.conversation;
        rejMessage.content = content;
        rejMessage.contentFieldId = UcMessageBody._Fields.INSTANT_REJECT.getThriftFieldId();
        rejMessage.id = DateUtil.getCurrentTimeSeconds();// 消息流水号
        rejMessage.controlPri = controlPri;
        rejMessage.channelPri = channelPri;
        MessageDeliver.sendChatMessage(rejMessage);
    }

    /**
     * 发送语音接受呼叫消息
     *
     * @param jid
     * @param chatSession
     * @param content
     * @param sessionType
     * @param toPrivate
     */
    public static void sendAudioAcceptMsg(JID jid, ChatRoomSession chatSession, Object content, int sessionType, JID toPrivate) {
        // Accept and invite are the two senders here that set bit 3 on pri; reject, cancel and
        // recent-call keep the plain value from getMessagePri.
        short protoId = (short) AudioChatMessageId.AudioReceive.getValue();
        byte pri = MessageSender.getMessagePri(chatSession.conversationType);
        // The OR keeps the flags from getMessagePri and adds 8; a pri of 1 becomes 9.
        pri |= (byte) (1 << 3); // 标识呼叫类消息

        short contentFieldId = UcMessageBody._Fields.AUDIO_RECEIVE.getThriftFieldId();
        byte controlPri = MessageBuilder.getControlPri(false, false, false, false);
        short channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
        sendAudioCallMsg(chatSession, content, sessionType, pri, protoId, contentFieldId, jid, toPrivate, controlPri, channelPri);
    }

    /**
     * 发送语音拒绝呼叫消息
     *
     * @param jid
     * @param chatSession
     * @param content
     * @param sessionType
     * @param toPrivate
     */
    public static void sendAudioRejectMsg(JID jid, ChatRoomSession chatSession, Object content, int sessionType, JID toPrivate) {
        short protoId = (short) AudioChatMessageId.AudioReject.getValue();
        byte pri = MessageSender.getMessagePri(chatSession.conversationType);
        short contentFieldId = UcMessageBody._Fields.AUDIO_REJECT.getThriftFieldId();

        // Single chat rejects use control flags (false, false, true, true); the check below
        // switches group and discussion rejects to all false.
        byte controlPri = MessageBuilder.getControlPri(false, false, true, true);
        if (sessionType == Constants.SESSION_TYPE_CLUCHAT || sessionType == Constants.SESSION_TYPE_GRPCHAT) {
            controlPri = MessageBuilder.getControlPri(false, false, false, false); // 群组与讨论组使用另一组控制标志
        }
        short channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
        sendAudioCallMsg(chatSession, content, sessionType, pri, protoId, contentFieldId, jid, toPrivate, controlPri, channelPri);
    }

    /**
     * 发送语音邀请呼叫消息
     *
     * @param chatSession
     * @param content
     * @param sessionType
     * @param jid
     * @param toPrivate
     */
    public static void sendAudioInviteMsg(ChatRoomSession chatSession, Object content, int sessionType, JID jid, JID toPrivate) {
        byte pri = MessageSender.getMessagePri(chatSession.conversationType);
        pri |= (byte) (1 << 3); // 标识呼叫类消息
        short protoId = (short) AudioChatMessageId.AudioInvite.getValue();
        short contentFieldId = UcMessageBody._Fields.AUDIO_INVITE.getThriftFieldId();

        // Invites use the same control flags for every session type, unlike rejects.
        byte controlPri = MessageBuilder.getControlPri(false, false, true, true);
        short channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
        sendAudioCallMsg(chatSession, content, sessionType, pri, protoId, contentFieldId, jid, toPrivate, controlPri, channelPri);
    }

    /**
     * 发送语音取消呼叫消息
     *
     * @param jid
     * @param chatSession
     * @param content
     * @param sessionType
     * @param toPrivate
     */
    public static void sendAudioCancelCallMsg(JID jid, ChatRoomSession chatSession, Object content, int sessionType, JID toPrivate) {
        // 音频发送消息
        short protoId = (short) AudioChatMessageId.AudioCancelCall.getValue();
        // No call bit is added for a cancel, and the control flags are all false.
        byte pri = MessageSender.getMessagePri(chatSession.conversationType);
        short contentFieldId = UcMessageBody._Fields.CALL_CANCEL.getThriftFieldId();

        byte controlPri = MessageBuilder.getControlPri(false, false, false, false);
        short channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
        sendAudioCallMsg(chatSession, content, sessionType, pri, protoId, contentFieldId, jid, toPrivate, controlPri, channelPri);
    }

    /**
     * 发送语音最近的呼叫消息
     *
     * @param jid
     * @param chatSession
     * @param content
     * @param sessionType
     * @param toPrivate
     */
    public static void sendAudioRecentCallMsg(JID jid, ChatRoomSession chatSession, Object content, int sessionType, JID toPrivate) {
        short protoId = (short) AudioChatMessageId.AudioRecentCall.getValue();
        byte pri = MessageSender.getMessagePri(chatSession.conversationType);
        short contentFieldId = UcMessageBody._Fields.CALL_RECENT.getThriftFieldId();

        // Recent-call notices are the only audio message here with all four control flags set.
        byte controlPri = MessageBuilder.getControlPri(true, true, true, true);
        short channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
        sendAudioCallMsg(chatSession, content, sessionType, pri, protoId, contentFieldId, jid, toPrivate, controlPri, channelPri);
    }

    /**
     * Shared builder for the audio senders: the caller supplies pri, protocol id, field id and
     * flags, and this method adds the fixed fields and the protocol type from sessionType.
     */
    public static void sendAudioCallMsg(ChatRoomSession chatSession, Object content, int sessionType, byte pri, short protoId, short contentFieldId,
                                        JID jid, JID toPrivrate, byte controlPri, short channelPri) {
        Message messageContent = new Message();
        messageContent.version = 256;
        messageContent.timestamp = System.currentTimeMillis();
        messageContent.appid = (short) AppId.AppAudio.getValue();
        messageContent.state = 0;

        messageContent.pri = pri;

        // 按会话类型设置协议类型
        AudioChatMessageType msgType = AudioChatMessageType.DefaultType;
        // CLUCHAT maps to GroupType and GRPCHAT to DiscussionType; every other session type,
        // single chat included, stays DefaultType.
        if (sessionType == Constants.SESSION_TYPE_CLUCHAT) {
            msgType = AudioChatMessageType.GroupType;
        } else if (sessionType == Constants.SESSION_TYPE_GRPCHAT) {
            msgType = AudioChatMessageType.DiscussionType;
        }
        messageContent.protocoltype = (byte) msgType.getValue();

        messageContent.protocolid = protoId;
        messageContent.from = chatSession.fromJID;
        // The recipient is the jid argument, not chatSession.toJID, so callers choose who receives
        // the call message.
        messageContent.to = jid;
        messageContent.conversation = chatSession.conversation;
        messageContent.content = content;
        messageContent.contentFieldId = contentFieldId;
        messageContent.id = DateUtil.getCurrentTimeSeconds();// 消息流水号
        // When toPrivrate is null the Message keeps whatever toPrivate value it was created with.
        if (toPrivrate != null) {
            messageContent.toPrivate = toPrivrate;
        }
        messageContent.controlPri = controlPri;
        messageContent.channelPri = channelPri;
        MessageDeliver.sendChatMessage(messageContent);
    }

    // 以上为通用声音视频呼叫消息发送接口------------------------- END -------------------------

    public static byte getMessagePri(int sessionType) {
        // Group, channel and cloud sessions set the last getPri flag; single chat and any
        // unmatched type leave it false.
        if (sessionType == Constants.SESSION_TYPE_SINGLECHAT) { // 1v1单聊
            return MessageBuilder.getPri(true, false, false, false, false);
        } else if (sessionType == Constants.SESSION_TYPE_GRPCHAT) { // 内部讨论组
            return MessageBuilder.getPri(true, false, false, false, true);
        } else if (sessionType == Constants.SESSION_TYPE_CLUCHAT) { // 频道组
            return MessageBuilder.getPri(true, false, false, false, true);
        } else if (sessionType == Constants.SESSION_TYPE_CLOUDCHAT) {
            return MessageBuilder.getPri(true, false, false, false, true);
        }
        return MessageBuilder.getPri(true, false, false, false, false);
    }

    public static byte getInstantProtocolType(int sessionType) {
        int protocolType;
        // Only single chat gets the normal invite type; every other value, unknown ones included,
        // is treated as a discussion.
        if (sessionType == Constants.SESSION_TYPE_SINGLECHAT) { // 1v1单聊
            protocolType = ConfMessageType.NormalInstantConfInviteMsg.getValue();
        } else { // 讨论组
            protocolType = ConfMessageType.DiscussionInstantConfInviteMsg.getValue();
        }

        return (byte) protocolType;
    }

    /**
     * 生成系统欢迎消息
     */
    public static void generateSystemWelcomeMsg(final Context context) {
        // Builds a welcome notice locally and feeds it to processPushMsg as if it had been pushed,
        // so it goes through the normal incoming path.
        Message message = new Message();
        int curSiteId = MyApplication.getInstance().getCurSiteId();

        message.version = 256;
        message.appid = (short) AppId.AppNotify.getValue();
        // pri here is the bitwise AND of the two enum values instead of a MessageBuilder.getPri
        // result.
        message.pri = (byte) (ContentType.thrift_type.getValue() & GroupType.to_person.getValue());
        message.protocoltype = (byte) SystemProtoMessageType.SystemWelcome.getValue();
        message.protocolid = (short) SystemMessageId.DefaultId.getValue();
        // seq, conversation and id are fixed at 1, so each welcome built carries the same
        // identifiers.
        message.seq = 1L;
        message.conversation = 1;
        message.timestamp = System.currentTimeMillis();
        message.state = 3;
        // The sender is user 1 on the current site and the recipient is the logged in user, both
        // with the third JID field 0.
        JID from = new JID(1, curSiteId, 0);
        JID to = new JID(MyApplication.getInstance().getAppUserId(), curSiteId, 0);
        message.from = from;
        message.to = to;
        message.id = 1;// 流水号

        message.controlPri = MessageBuilder.getControlPri(true, true, true, true);
        message.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);

        SystemWelcomeContent content = new SystemWelcomeContent();
        content.title = context.getString(R.string.msg_system_welcome_title);
        content.target_link = context.getString(R.string.msg_system_welcome_targetlink);
        // desc and image_url are set to empty strings instead of being left null.
        content.desc = "";
        content.image_url = "";
        message.content = content;
        message.contentFieldId = UcMessageBody._Fields.WELCOME.getThriftFieldId();
        SessionMgr.getInstance().processPushMsg(message);
    }

    /**
     * 通知移除群成员的消息
     */
    public static Message buildGroupMemberDelMessage(int quitUserId, int quitGrpId, int conversationType) {
        // Builds a member-removed notice locally and returns it; the conversation type picks the
        // protocol type and id.
        Message msg = new Message();

        msg.version = 256;
        msg.appid = (short) AppId.AppChat.getValue();
        msg.pri = MessageBuilder.getPri(true, false, false, false, true);
        if (conversationType == Constants.SESSION_TYPE_GRPCHAT) { // 讨论组
            msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
            msg.protocolid = (short) GroupMessageId.DisMemberDel.getValue();
        } else if (conversationType == Constants.SESSION_TYPE_CLUCHAT) { // 频道
            msg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
            msg.protocolid = (short) ClusterMessageId.DisMemberDel.getValue();
        } else if (conversationType == Constants.SESSION_TYPE_CLOUDCHAT) { // 云盘
            msg.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
            msg.protocolid = (short) ClusterMessageId.DisMemberDel.getValue();
        } else {
            LogUtil.w(TAG, "buildGroupMemberDelMessage->invalid convType: %d", conversationType);
            msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
            msg.protocolid = (short) GroupMessageId.DisMemberDel.getValue();
        }

        // seq is the current milliseconds and id comes from DateUtil.generateMsgId, so notices
        // built in a row get fresh values.
        msg.seq = System.currentTimeMillis();
        msg.conversation = 1;
        msg.timestamp = System.currentTimeMillis();
        msg.state = 3;
        // from is the quitting user and to is the group id, both on the current site; the content
        // repeats the user id in its first and third positions.
        JID from = new JID(quitUserId, MyApplication.getInstance().getCurSiteId(), 0);
        JID to = new JID(quitGrpId, MyApplication.getInstance().getCurSiteId(), 0);
        msg.from = from;
        msg.to = to;
        msg.id = DateUtil.generateMsgId();
        GroupMemberDelContent delContent = new GroupMemberDelContent(quitUserId, quitGrpId, quitUserId);
        msg.content = delContent;
        msg.contentFieldId = UcMessageBody._Fields.GROUP_DEL.getThriftFieldId();
        msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
        msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
        return msg;
    }

    /**
     * 通知讨论组已失效的消息
     */
    public static Message buildGroupEndMessage(int fromUserId, int grpId, int conversationType) {
        // protocoltype and protocolid are fixed to the discussion close values, and the content
        // records fromUserId as the one who closed it.
        Message message = new Message();
        message.version = 256;
        message.appid = (short) AppId.AppChat.getValue();
        message.pri = MessageBuilder.getPri(true, false, false, false, true);
        message.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
        message.protocolid = (short) GroupMessageId.DiscussionClose.getValue();
        message.seq = System.currentTimeMillis();
        message.conversation = 1;
        message.timestamp = System.currentTimeMillis();
        message.state = 3;

        JID from = new JID(fromUserId, MyApplication.getInstance().getCurSiteId(), 0);
        JID to = new JID(grpId, MyApplication.getInstance().getCurSiteId(), 0);
        message.from = from;
        message.to = to;
        message.id = DateUtil.generateMsgId();
        DiscussionClose closeContent = new DiscussionClose(fromUserId);
        message.content = closeContent;
        message.contentFieldId = UcMessageBody._Fields.GROUP_CLOSE.getThriftFieldId();
        message.controlPri = MessageBuilder.getControlPri(true, true, true, true);
        message.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
        return message;
    }

    /**
     * 是否需要上传多媒体文件
     */
    public static boolean needMediaUpload(MediaContent mediaContent) {
        // True only when the download URL is a path beginning with "/", meaning a local file still
        // to be uploaded; "/sdcard/a.jpg" gives true, an http URL false, and null content or URL
        // false.
        return (mediaContent != null && mediaContent.media_down_url != null && mediaContent.media_down_url.startsWith("/"));
    }

    /**
     * 是否需要上传多媒体文件
     */
    public static boolean needMediaUpload(APIImageContent apiImageContent) {
        // Same test on mediaId: a leading "/" marks a local path that still needs uploading.
        return (apiImageContent != null && apiImageContent.mediaId != null && apiImageContent.mediaId.startsWith("/"));
    }

    public static Message buildGroupRemindMessage(int conversaionId, List<Integer> groupIdList) {
        // A null or empty list throws IllegalArgumentException rather than building a message with
        // no target.
        if (groupIdList == null || groupIdList.size() <= 0) {
            throw new IllegalArgumentException("Invalid param of groupIdList null or empty");
        }
        // The first group id becomes the peer JID, while the whole list goes into the content.
        int groupId = groupIdList.get(0);
        GroupRemindContent content = new GroupRemindContent(groupIdList);
        long currTime = System.currentTimeMillis();
        JID selfJid = MessageParserUtil.getUccServerJID();
        // The peer takes its site from the server JID returned by MessageParserUtil, not from the
        // current app site.
        JID peerJid = new JID(groupId, selfJid.siteID, 0);
        // The id is the millisecond time divided by 1000 and cast to int, so 123456789 ms gives
        // 123456; seq takes System.nanoTime() and state is 3.
        Message message = new Message((int) (currTime / 1000), // 消息id要 32位 秒
                (short) 256, MessageBuilder.getPri(true, false, false, false, true),
                (byte) SystemProtoMessageType.GroupRemind.getValue(), (short) SystemMessageId.DefaultId.getValue(),
                (short) AppId.AppNotify.getValue(), content, currTime, conversaionId, selfJid, peerJid,
                System.nanoTime(), 3, UcMessageBody._Fields.REMIND.getThriftFieldId(),
                MessageBuilder.getControlPri(true, true, true, true), MessageBuilder.getChannelPri(true, false, false, false, false), null);
        LogUtil.i(TAG, "buildGroupRemindMessage->groupid = %d, bulid msg: %s", groupId, message);
        return message;
    }

    /**
     * 按目标类型（联系人或讨论组）发送消息
     *
     * @param targetObj
     * @param content
     */
    public static boolean sendMessage(Object targetObj, Object content) {
        // Dispatches on the runtime type; a target that is neither Contacter nor Discussion, null
        // included, returns false without sending.
        boolean ret = false;
        if (targetObj instanceof Contacter) {
            ret = sendMessage((Contacter) targetObj, content);
        } else if (targetObj instanceof Discussion) {
            ret = sendMessage((Discussion) targetObj, content);
        }
        return ret;
    }

    public static boolean sendMessage(Contacter contacter, Object content) {
        boolean ret = false;
        int selfUserId = MyApplication.getInstance().getAppUserId();
        // Sending to yourself returns true without building or sending anything.
        if (contacter.userID == selfUserId) {
            // 目标为本人时不发送，直接视为成功
            ret = true;
        } else {
            // The result is whatever MessageDeliver.sendChatMessage returns for the built chat
            // message.
            ChatSession chatSession = ChatSession.fromContacter(contacter);
            Message msg = MessageBuilder.buildChatMessage(chatSession, content);
            ret = MessageDeliver.sendChatMessage(msg);
        }
        return ret;
    }

    public static boolean sendMessage(Discussion discussion, Object content) {
        // Discussions have no self check; the message is always built and its send result
        // returned.
        ChatSession chatSession = ChatSession.fromDiscussion(discussion);
        Message msg = MessageBuilder.buildChatMessage(chatSession, content);
        return MessageDeliver.sendChatMessage(msg);
    }

}
