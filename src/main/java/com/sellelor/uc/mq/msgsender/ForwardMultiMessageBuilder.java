/*
 * Packs a MessageForwardContent into an outgoing Message for the given ChatSession. build first
 * fills the fields that every session type shares: a new message id, the send time, an appid cut
 * from the session type, sender, receiver, conversation, version, state and control priority. It
 * then compares conversationType with five session constants to pick the protocol type, protocol
 * id, priority flags and the UcMessageBody field that carries the content. Discussion, cluster,
 * cloud-file and conference sessions can also attach mentioned users from the first extra
 * argument.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.ConfChatMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.sellelor.uc.thrift.UcMessageBody;

import java.util.List;

public class ForwardMultiMessageBuilder implements IMessageBuilder {
    private static final String TAG = "ForwardMultiMessageBuilder";

    /**
     * InstanceHolder is loaded only on the first call here, so the builder is created lazily, and
     * class initialisation ensures concurrent first calls still get one instance.
     */
    public static ForwardMultiMessageBuilder getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final ForwardMultiMessageBuilder instance = new ForwardMultiMessageBuilder();
    }

    /**
     * 合并转发消息组包
     */
    @Override
    public Message build(ChatSession chatSession, Object contentObj, Object... args) {
        // Stays null only when contentObj is not a MessageForwardContent, which includes null
        // because instanceof is false for null. Once that check passes, a Message is always
        // returned.
        Message msg = null;

        if (contentObj instanceof MessageForwardContent) {
            MessageForwardContent content = (MessageForwardContent) contentObj;
            msg = new Message();
            msg.id = DateUtil.generateMsgId();
            msg.timestamp = System.currentTimeMillis();
            // Keeps the bits of conversationType above the low 16 and narrows them to a short. For
            // example, 0x00030001 shifted right by 16 gives appid 3. The branches below still
            // compare the full int.
            msg.appid = (short) (chatSession.conversationType >> 16);
            msg.from = chatSession.fromJID;
            msg.to = chatSession.toJID;
            msg.conversation = chatSession.conversation;
            msg.version = 256;
            msg.state = 0;
            msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
            if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
                msg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
                msg.protocolid = (short) ChatMessageId.MessageForward.getValue();
                // Single chat clears the last getPri flag. The four multi-party branches set it,
                // and that flag is the only difference in their pri.
                msg.pri = MessageBuilder.getPri(true, false, false, false, false);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                // The id tells the encoder which UcMessageBody field holds msg.content. Here the
                // forward payload is stored as it is, without a wrapper.
                msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {
                msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
                msg.protocolid = (short) GroupMessageId.MessageForward.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false,
                    false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();

                // args[0] is read as a List<JID> of mentioned users. Any non-null value that is
                // not a List fails the cast with ClassCastException. A null or empty list leaves
                // groupAtUsers unset.
                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {
                msg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
                msg.protocolid = (short) ClusterMessageId.MessageForward.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
                // Cluster sessions handle the optional mention list exactly like the discussion
                // branch.
                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {
                msg.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
                msg.protocolid = (short) CloudFileMessageId.MessageForward.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();

                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CONFERENCE) {
                msg.protocoltype = (byte) ConfMessageType.ConfChatMsg.getValue();
                msg.protocolid = (short) ConfChatMessageId.MessageForward.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                // Unlike the other four branches, conference messages set the second getChannelPri
                // flag instead of the first.
                msg.channelPri = MessageBuilder.getChannelPri(false, true, false, false, false);
                // Conference sessions wrap the payload: a ConfChatContent keyed by the session's
                // confId holds the forward and an event id taken from the session id. That wrapper
                // becomes msg.content, so the field id switches to CONF_CHAT.
                ConfChatContent confContent = new ConfChatContent(chatSession.confId);
                confContent.setMessageForward(content);
                confContent.setEventId(chatSession.getIdentifyFromChatSessionID());
                msg.content = confContent;
                msg.contentFieldId = UcMessageBody._Fields.CONF_CHAT.getThriftFieldId();

                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else {
                // msg was created before this branch, so the caller still gets a Message with only
                // the common fields set and no protocol type, id or content.
                LogUtil.w(TAG, "build->Invalid conversationType %d", chatSession.conversationType);
            }
        } else {
            LogUtil.w(TAG, "build->Invalid media content: %s", contentObj);
        }
        return msg;
    }

}
