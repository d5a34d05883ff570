/*
 * Builds the Thrift head and body objects for outgoing protocol messages: acknowledgements for
 * received messages or stored MessageAck records, heartbeat and presence packets, and chat
 * messages. The ack builders return head and body separately, and the caller serializes them as a
 * pair. The heartbeat and status builders fill both parts themselves and return the bytes from
 * MessageSerializer.serialize. buildChatMessage hands each content type to a per-type
 * IMessageBuilder singleton. Those builders use getPri, getControlPri and getChannelPri to pack
 * boolean flags into the message's priority bit masks.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.mq.MessageAck;
import com.sellelor.uc.mq.msgparser.MessageParserUtil;
import com.sellelor.uc.mq.msgparser.MessageSerializer;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.AckMessageType;
import com.sellelor.uc.thrift.AckRead;
import com.sellelor.uc.thrift.AckReceived;
import com.sellelor.uc.thrift.AckSent;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChannelPriType;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CodeCreateContent;
import com.sellelor.uc.thrift.ControlPriType;
import com.sellelor.uc.thrift.CustomContent;
import com.sellelor.uc.thrift.DeviceType;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.LinkShareContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.sellelor.uc.thrift.MessagePing;
import com.sellelor.uc.thrift.MessagePresence;
import com.sellelor.uc.thrift.PingMessageID;
import com.sellelor.uc.thrift.PingMessageType;
import com.sellelor.uc.thrift.PresenceMessageID;
import com.sellelor.uc.thrift.PresenceMessageType;
import com.sellelor.uc.thrift.PresenceType;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.ReportContent;
import com.sellelor.uc.thrift.SummaryCreateContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

public class MessageBuilder {
    private static final String TAG = MessageBuilder.class.getSimpleName();

    /**
     * 创建一个ACK消息体
     *
     * @param originalMsg
     *            原始消息
     * @return {@link UcMessageBody} 消息体
     */
    public static UcMessageBody buildAckBody(Message originalMsg, AckMessageID ackType) {
        // Only the body member that matches ackType is filled and flagged; any ackType other than
        // AckRead, AckReceived or AckSent leaves the body empty. The head must be built separately
        // with buildAckHead using the same message and ackType.
        UcMessageBody body = new UcMessageBody();
        if (ackType == AckMessageID.AckRead) {
            body.ackRead = new AckRead(originalMsg.id, originalMsg.seq);
            body.setAckReadIsSet(true);

            // Read acks also carry a session type, which Message derives from the conversation
            // type; it is narrowed to a byte before it is stored.
            int session_type = Message.getAckReadSessionTypeByConvType(originalMsg.getConversationType());
            body.ackRead.setSessionType((byte) session_type);
        } else if (ackType == AckMessageID.AckReceived) {
            body.ackReceived = new AckReceived(originalMsg.id, originalMsg.seq);
            body.setAckReadIsSet(true);
        } else if (ackType == AckMessageID.AckSent) {
            // Sent acks also carry the original conversation id, in addition to id and seq.
            body.ackSent = new AckSent(originalMsg.id, originalMsg.seq, originalMsg.conversation);
            body.setAckSentIsSet(true);
        }
        return body;
    }

    /**
     * Builds the same body layout as the Message overload, but from a stored MessageAck's msgId
     * and seq, so read acks built here get no session type.
     */
    public static UcMessageBody buildAckBody(MessageAck ack, AckMessageID ackType) {
        UcMessageBody body = new UcMessageBody();
        if (ackType == AckMessageID.AckRead) {
            body.ackRead = new AckRead(ack.msgId, ack.seq);
            body.setAckReadIsSet(true);
        } else if (ackType == AckMessageID.AckReceived) {
            body.ackReceived = new AckReceived(ack.msgId, ack.seq);
            body.setAckReadIsSet(true);
        } else if (ackType == AckMessageID.AckSent) {
            body.ackSent = new AckSent(ack.msgId, ack.seq, ack.conversation);
            body.setAckSentIsSet(true);
        }
        return body;
    }

    /**
     * 创建一个包头
     *
     * @param originalMsg
     *            原始消息
     * @return {@link UcMessageHead} 包头
     */
    public static UcMessageHead buildAckHead(Message originalMsg, AckMessageID ackType) {
        // The head echoes the original message's id, seq, pri, timestamp and conversation, while
        // appid and the protocol type and id mark it as an ack of kind ackType.
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.id = originalMsg.id;
        head.seq = originalMsg.seq;
        head.appid = (short) AppId.AppAck.getValue();
        head.pri = originalMsg.pri;
        head.protocoltype = (byte) AckMessageType.DefaultType.getValue();
        head.protocolid = (short) ackType.getValue();

        // If the group_type bit is set in the original pri, the ack goes to the original
        // recipient; otherwise it goes back to the original sender. In both cases 0 is passed as
        // the third JID argument in place of the original value.
        if ((head.pri & PriType.group_type.getValue()) != 0) {
            head.to = new JID(originalMsg.to.userID, originalMsg.to.siteID, 0);
        } else {
            head.to = new JID(originalMsg.from.userID, originalMsg.from.siteID, 0);
        }
        // The current user is always the sender of an ack.
        head.from = MessageParserUtil.getCurrentUserJID();
        head.timestamp = originalMsg.timestamp;
        head.conversation = originalMsg.conversation;
        // Only id and conversation are flagged as set here; the other head fields are assigned
        // directly.
        head.setIdIsSet(true);
        head.setConversationIsSet(true);
        return head;
    }

    /**
     * This variant has no original message to copy pri or a recipient from. It uses pri 1, the
     * mask getPri(true) would give, and addresses the ack to the server JID instead of a peer.
     */
    public static UcMessageHead buildAckHead(MessageAck ack, AckMessageID ackType) {
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.id = ack.msgId;
        head.seq = ack.seq;
        head.appid = (short) AppId.AppAck.getValue();
        head.pri = 1;
        head.protocoltype = (byte) AckMessageType.DefaultType.getValue();
        head.protocolid = (short) ackType.getValue();

        head.to = MessageParserUtil.getUccServerJID();
        head.from = MessageParserUtil.getCurrentUserJID();
        head.timestamp = ack.timestamp;
        head.conversation = ack.conversation;
        head.setIdIsSet(true);
        head.setConversationIsSet(true);
        return head;
    }

    /**
     * Returns serialized heartbeat bytes, or whatever MessageSerializer.serialize gives on
     * failure. The head id is the current time in seconds and the timestamp is the current time in
     * milliseconds, so the two fields use different units.
     */
    public static byte[] buildHeatbeatMsg() {
        UcMessageHead head = new UcMessageHead();
        head.from = MessageParserUtil.getCurrentUserJID();
        head.to = MessageParserUtil.getUccServerJID();
        head.id = DateUtil.getCurrentTimeSeconds();
        head.setIdIsSet(true);
        // A heartbeat belongs to no conversation, so conversation is explicitly marked unset.
        head.setConversationIsSet(false);

        head.appid = (short) AppId.AppHeartbeat.getValue();
        head.pri = 1;
        head.protocoltype = (byte) PingMessageType.DefaultType.getValue();
        head.protocolid = (short) PingMessageID.DefaultId.getValue();
        head.version = 256;
        head.timestamp = System.currentTimeMillis();

        UcMessageBody body = new UcMessageBody();
        // The ping body reports the device as Android, along with the value 300.
        body.ping = new MessagePing(300, DeviceType.Android);
        body.setPingIsSet(true);
        return MessageSerializer.serialize(head, body);
    }

    /**
     * Builds serialized presence bytes sent from the current user to the server with the given
     * status and show text. seq is 0, and neither id nor conversation is flagged as set.
     */
    public static byte[] buildStatusMsg(PresenceType status, String show) {
        UcMessageHead head = new UcMessageHead();
        UcMessageBody body = new UcMessageBody();

        MessagePresence presence = new MessagePresence();
        presence.pri = 1;
        presence.show = show;
        presence.status = status;
        presence.deviceType = DeviceType.Android;
        body.presence = presence;
        body.setPresenceIsSet(true);

        head.from = MessageParserUtil.getCurrentUserJID();
        head.to = MessageParserUtil.getUccServerJID();
        head.seq = 0;
        head.appid = (short) AppId.AppPresence.getValue();
        head.protocoltype = (byte) PresenceMessageType.DefaultType.getValue();
        head.protocolid = (short) PresenceMessageID.DefaultId.getValue();
        head.pri = 1;
        head.timestamp = System.currentTimeMillis();
        head.version = 256;
        head.setIdIsSet(false);
        head.setConversationIsSet(false);

        return MessageSerializer.serialize(head, body);
    }

    /**
     * Chooses a builder from the runtime class of content and passes the session and extra params
     * to it unchanged. Null content matches no instanceof test, so it returns null after a
     * warning, just like an unknown type. SummaryCreateContent is built by DocumentMessageBuilder,
     * the same builder used for DocumentContent.
     */
    public static Message buildChatMessage(ChatSession chatSession, Object content, Object... params) {
        IMessageBuilder messageBuilder = null;
        if (content instanceof TextContent) {
            messageBuilder = TextMessageBuilder.getInstance();
        } else if (content instanceof MediaContent) {
            messageBuilder = MediaMessageBuilder.getInstance();
        } else if (content instanceof EmojiContent) {
            messageBuilder = EmojiMessageBuilder.getInstance();
        } else if (content instanceof DocumentContent) {
            messageBuilder = DocumentMessageBuilder.getInstance();
        } else if (content instanceof SummaryCreateContent) {
            messageBuilder = DocumentMessageBuilder.getInstance();
        } else if (content instanceof CodeCreateContent) {
            messageBuilder = CodeMessageBuilder.getInstance();
        } else if (content instanceof CloudFileContent) {
            messageBuilder = CloudFileMessageBuilder.getInstance();
        } else if (content instanceof LinkShareContent) {
            messageBuilder = LinkShareMessageBuilder.getInstance();
        } else if (content instanceof ReportContent) {
            messageBuilder = ReportMessageBuilder.getInstance();
        } else if (content instanceof MessageForwardContent) {
            messageBuilder = ForwardMultiMessageBuilder.getInstance();
        } else if (content instanceof CustomContent) {
            messageBuilder = CustomMessageBuilder.getInstance();
        }

        Message msg;
        if (messageBuilder != null) {
            msg = messageBuilder.build(chatSession, content, params);
        } else {
            msg = null;
            LogUtil.w(TAG, "buildChatMessage->Unknown Content type : %s", content);
        }
        return msg;
    }

    /**
     * Packs the flags into a bit mask, the flag at index i setting bit i.
     */
    public static byte getPri(final boolean... params) {
        // Bit i is set when params[i] is true: getPri(true, false, false, false, true) sets bits 0
        // and 4, giving 1 | 16 = 17. A null array logs and yields 0. The byte cast keeps only bits
        // 0 to 7, so flags from index 8 on are lost, and a true at index 7 makes the result
        // negative.
        int pri = 0;
        if (params == null) {
            LogUtil.i(TAG, "getPri->invalid ");
        } else {
            int length = params.length;
            for (int index = 0; index < length; ++index) {
                if (params[index]) {
                    pri |= 1 << index;
                }
            }
        }
        return (byte) pri;
    }

    /**
     * ORs the ControlPriType value of each true flag into one mask; with all four false the result
     * is 0. The byte cast keeps only the low 8 bits of the combined values.
     */
    public static byte getControlPri(boolean isUnreadCount, boolean isSave, boolean isWebPushSend, boolean isWebPushCount) {
        int controlPri = 0;
        if (isUnreadCount) {
            controlPri |= ControlPriType.unread_count_type.getValue();
        }
        if (isSave) {
            controlPri |= ControlPriType.display_type.getValue();
        }
        if (isWebPushSend) {
            controlPri |= ControlPriType.webpush_send_type.getValue();
        }
        if (isWebPushCount) {
            controlPri |= ControlPriType.webpush_count_type.getValue();
        }
        return (byte) controlPri;
    }

    /**
     * @param isCommonMsg 通用通道标志
     * @param isConfChatMsg 实时消息通道标志
     * @param isConfSummaryMsg 摘要信息通道标志
     * @param isConfPartMsg 其他信息通道标志
     * @param isConfControlMsg 控制信息通道标志
     */
    public static short getChannelPri(boolean isCommonMsg, boolean isConfChatMsg, boolean isConfSummaryMsg, boolean isConfPartMsg, boolean isConfControlMsg) {
        // Each true flag ORs in the value of channel0 to channel4, in parameter order; with all
        // flags false the result is 0.
        int channelPri = 0;
        if (isCommonMsg) {
            channelPri |= ChannelPriType.channel0.getValue();
        }
        if (isConfChatMsg) {
            channelPri |= ChannelPriType.channel1.getValue();
        }
        if (isConfSummaryMsg) {
            channelPri |= ChannelPriType.channel2.getValue();
        }
        if (isConfPartMsg) {
            channelPri |= ChannelPriType.channel3.getValue();
        }
        if (isConfControlMsg) {
            channelPri |= ChannelPriType.channel4.getValue();
        }
        // The mask is cast to byte and then widened to short, so only its low 8 bits survive and
        // bit 7, if set, is sign-extended into a negative short.
        return (short) (byte) channelPri;
    }
}
