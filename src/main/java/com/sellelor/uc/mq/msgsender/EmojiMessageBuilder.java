/*
 * Builds the outgoing Message for an emoji payload across five conversation kinds: single chat,
 * discussion group, cluster group, cloud-file conversation and conference. The payload must be an
 * EmojiContent; otherwise a warning is logged and null is returned. After the common header,
 * conversationType selects the protocol type, protocol id, priority and channel priority. Four
 * branches attach the emoji directly under the EMOJI field. The conference branch wraps it in a
 * ConfChatContent carrying the session's conference id and event id.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.ConfChatMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.UcMessageBody;

public class EmojiMessageBuilder implements IMessageBuilder {
    private static final String TAG = "EmojiMessageBuilder";

    /**
     * Returns the single instance held by InstanceHolder, created by the JVM on first access.
     */
    public static EmojiMessageBuilder getInstance() {
        return EmojiMessageBuilder.InstanceHolder.instance;
    }

    @Override
    public Message build(ChatSession chatSession, Object obj, Object... paramArgs) {
        Message remoteMsg = null;
        // A null obj fails this check too, so the method returns null rather than throwing.
        if (obj instanceof EmojiContent) {
            EmojiContent mediaContent = (EmojiContent) obj;
            remoteMsg = new Message();
            remoteMsg.id = DateUtil.generateMsgId();
            remoteMsg.timestamp = System.currentTimeMillis();
            // The upper 16 bits of conversationType become the application id; a conversationType
            // of 0x00010002 yields 1.
            remoteMsg.appid = (short) (chatSession.conversationType >> 16);
            remoteMsg.from = chatSession.fromJID;
            remoteMsg.to = chatSession.toJID;
            remoteMsg.conversation = chatSession.conversation;
            remoteMsg.version = 256;
            remoteMsg.state = 0;
            remoteMsg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
            if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {// 单聊
                remoteMsg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
                remoteMsg.protocolid = (short) ChatMessageId.EmojiContent.getValue();
                // Single chat uses false as the last priority flag; every other branch below
                // passes true.
                remoteMsg.pri = MessageBuilder.getPri(true, false, false, false, false);
                remoteMsg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                remoteMsg.content = mediaContent;
                remoteMsg.contentFieldId = UcMessageBody._Fields.EMOJI.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {// 临时组讨论
                remoteMsg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
                remoteMsg.protocolid = (short) GroupMessageId.EmojiContent.getValue();
                remoteMsg.pri = MessageBuilder.getPri(true, false, false, false, true);
                remoteMsg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                remoteMsg.content = mediaContent;
                remoteMsg.contentFieldId = UcMessageBody._Fields.EMOJI.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {// 群组
                remoteMsg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
                remoteMsg.protocolid = (short) ClusterMessageId.EmojiContent.getValue();
                remoteMsg.pri = MessageBuilder.getPri(true, false, false, false, true);
                remoteMsg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                remoteMsg.content = mediaContent;
                remoteMsg.contentFieldId = UcMessageBody._Fields.EMOJI.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {// 云文件会话
                remoteMsg.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
                remoteMsg.protocolid = (short) CloudFileMessageId.EmojiContent.getValue();
                remoteMsg.pri = MessageBuilder.getPri(true, false, false, false, true);
                remoteMsg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                remoteMsg.content = mediaContent;
                remoteMsg.contentFieldId = UcMessageBody._Fields.EMOJI.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CONFERENCE) { //会议聊天
                // Conference messages use the conference message type and chat-message id set
                // rather than ChatMessageType, unlike the other four branches.
                remoteMsg.protocoltype = (byte) ConfMessageType.ConfChatMsg.getValue();
                remoteMsg.protocolid = (short) ConfChatMessageId.EmojiMsg.getValue();
                remoteMsg.pri = MessageBuilder.getPri(true, false, false, false, true);
                // This is the only branch that sets the second channel-priority flag instead of
                // the first.
                remoteMsg.channelPri = MessageBuilder.getChannelPri(false, true, false, false, false);
                // The emoji is wrapped rather than sent directly, so the conference id from the
                // session travels with it and the content goes under the CONF_CHAT field.
                final ConfChatContent confChatContent = new ConfChatContent(chatSession.confId);
                confChatContent.setEmoji(mediaContent);
                confChatContent.setEmojiIsSet(true);
                // The event id comes from the session's own identifier, tying the emoji to that
                // conference chat session.
                confChatContent.setEventId(chatSession.getIdentifyFromChatSessionID());
                remoteMsg.content = confChatContent;
                remoteMsg.contentFieldId = UcMessageBody._Fields.CONF_CHAT.getThriftFieldId();
            } else {
                // For unknown conversation types the Message is still returned, with its header
                // filled but no protocol fields, channel priority or content.
                LogUtil.w(TAG, "build->Invalid conversationType %d", chatSession.conversationType);
            }
        } else {
            LogUtil.w(TAG, "build->Invalid media content: %s", obj);
        }
        // Null only when the payload was not an EmojiContent; otherwise a Message that may lack
        // content for unsupported conversation types.
        return remoteMsg;
    }

    /**
     * 单例辅助类
     */
    private static class InstanceHolder {
        /**
         * Final and initialized once, so every caller of getInstance gets this object.
         */
        private static final EmojiMessageBuilder instance = new EmojiMessageBuilder();
    }
}
