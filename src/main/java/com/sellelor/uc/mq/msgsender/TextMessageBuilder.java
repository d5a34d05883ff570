/*
 * Turns a TextContent into an outgoing Message whose protocol fields match the chat session's
 * conversation type. build first fills the fields every type shares: a fresh id, the current time,
 * an app id taken from conversationType, sender, receiver, conversation, version, state and
 * control priority. It then picks protocol type, protocol id, priority, channel priority and
 * content by conversation type. Single, group, cluster and cloud sessions carry the TextContent
 * itself in the TEXT field, while conference sessions wrap it in a ConfChatContent in the
 * CONF_CHAT field. Every branch except single chat also takes an optional list of mentioned users
 * as the first extra argument.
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
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.UcMessageBody;

import java.util.List;

public class TextMessageBuilder implements IMessageBuilder {
    private static final String TAG = "TextMessageBuilder";

    /**
     * Returns the one shared builder; the holder class is initialised on the first call, so the
     * instance is created lazily and only once.
     */
    public static TextMessageBuilder getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public Message build(ChatSession chatSession, Object contentObj, Object... args) {
        // Stays null, and null is returned, only when contentObj is not a TextContent; a null
        // contentObj also fails instanceof and takes that path.
        Message msg = null;
        if (contentObj instanceof TextContent) {
            TextContent content = (TextContent) contentObj;
            msg = new Message();

            msg.id = DateUtil.generateMsgId();
            msg.timestamp = System.currentTimeMillis();
            // The app id is the part of conversationType above its low 16 bits, cast to short; for
            // example 0x00030001 >> 16 gives 3.
            msg.appid = (short) (chatSession.conversationType >> 16);
            msg.from = chatSession.fromJID;
            msg.to = chatSession.toJID;
            msg.conversation = chatSession.conversation;
            msg.version = 256;
            msg.state = 0;
            // Control priority is the same for every conversation type, with all four flags set.
            msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);

            //点对点聊天
            if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
                // Point-to-point chat is the only branch whose pri has its last flag cleared, and
                // it ignores args, so no mention list is attached.
                msg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
                msg.protocolid = (short) ChatMessageId.TextContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, false);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
            }
            // 群聊
            else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {
                // Group chat uses the DiscussionChat protocol type with GroupMessageId's text id.
                msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
                msg.protocolid = (short) GroupMessageId.TextContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
                // args may be empty; its first element is cast unchecked to List<JID>, so passing
                // any other object type throws ClassCastException, and a list that VerifyUtil
                // reports as null or empty leaves groupAtUsers unset.
                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List<JID>) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            }
            // 集群聊天
            else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {
                // Cluster chat uses the GroupChat protocol type together with ClusterMessageId's
                // text id; the mention handling matches the group branch.
                msg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
                msg.protocolid = (short) ClusterMessageId.TextContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List<JID>) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            }
            // 云盘会话
            else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {
                // Cloud-file sessions use CloudFileChat and CloudFileMessageId, otherwise set up
                // like group chat.
                msg.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
                msg.protocolid = (short) CloudFileMessageId.TextContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List<JID>) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            }
            // 会议聊天
            else if (chatSession.conversationType == Constants.SESSION_TYPE_CONFERENCE) {
                // Conference chat is the only branch that sets channelPri's second flag instead of
                // the first and that wraps the text instead of sending it directly.
                msg.protocoltype = (byte) ConfMessageType.ConfChatMsg.getValue();
                msg.protocolid = (short) ConfChatMessageId.TextType.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(false, true, false, false, false);
                // The wrapper takes the session's conference id, and its event id comes from the
                // session's chat-session id via getIdentifyFromChatSessionID.
                ConfChatContent confContent = new ConfChatContent(chatSession.confId);
                confContent.setText(content);
                confContent.setEventId(chatSession.getIdentifyFromChatSessionID());
                msg.content = confContent;
                // contentFieldId has to name the type placed in content: CONF_CHAT for the wrapper
                // here, TEXT in the other branches.
                msg.contentFieldId = UcMessageBody._Fields.CONF_CHAT.getThriftFieldId();
                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List<JID>) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else {
                // For an unknown conversation type the message is still returned, but with only
                // the shared fields set and no protocol type, protocol id or content.
                LogUtil.w(TAG, "build->Invalid conversationType %d", chatSession.conversationType);
            }
        } else {
            LogUtil.w(TAG, "build->Invalid media content: %s", contentObj);
        }

        return msg;
    }

    /**
     * Holder idiom: JVM class initialisation makes creation of the instance happen once without
     * explicit locking.
     */
    private static class InstanceHolder {
        private static final TextMessageBuilder instance = new TextMessageBuilder();
    }
}
