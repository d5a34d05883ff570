/*
 * Packs a LinkShareContent into an outgoing Message for the given ChatSession, following the same
 * two-step flow as the other builders here. Fields shared by every session type are set first.
 * Then a chain of comparisons on conversationType picks one of five protocol mappings, each with
 * its own protocol type, link-share protocol id and priority flags. Every mapping except the
 * conference one stores the content directly under the LINK_SHARE body field. The conference
 * mapping wraps it in a ConfChatContent. Multi-party sessions accept an optional list of mentioned
 * JIDs as the first extra argument.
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
import com.sellelor.uc.thrift.LinkShareContent;
import com.sellelor.uc.thrift.UcMessageBody;

import java.util.List;

public class LinkShareMessageBuilder implements IMessageBuilder {
    private static final String TAG = "LinkShareMessageBuilder";

    /**
     * Returns the single instance held by InstanceHolder, which is created the first time this
     * method runs.
     */
    public static LinkShareMessageBuilder getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final LinkShareMessageBuilder instance = new LinkShareMessageBuilder();
    }

    /**
     * 链接分享消息组包
     */
    @Override
    public Message build(ChatSession chatSession, Object contentObj, Object... args) {
        // null is returned only for content that is not a LinkShareContent. Any matching content
        // produces a Message, even when the session type is unknown.
        Message msg = null;

        if (contentObj instanceof LinkShareContent) {
            LinkShareContent content = (LinkShareContent) contentObj;
            msg = new Message();
            msg.id = DateUtil.generateMsgId();
            msg.timestamp = System.currentTimeMillis();
            // The upper 16 bits of the session type become the appid. For example, 0x00010002 >>
            // 16 gives 1, and the result is narrowed to a short.
            msg.appid = (short) (chatSession.conversationType >> 16);
            msg.from = chatSession.fromJID;
            msg.to = chatSession.toJID;
            msg.conversation = chatSession.conversation;
            msg.version = 256;
            msg.state = 0;
            // Control priority is fixed for all session types. Only pri and channelPri change in
            // the branches below.
            msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
            if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
                msg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
                msg.protocolid = (short) ChatMessageId.LinkShareContent.getValue();
                // The last getPri flag is false only for single chat. Discussion, cluster,
                // cloud-file and conference sessions pass true.
                msg.pri = MessageBuilder.getPri(true, false, false, false, false);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.LINK_SHARE.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {
                msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
                msg.protocolid = (short) GroupMessageId.LinkShareContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false,
                    false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.LINK_SHARE.getThriftFieldId();
                // The first extra argument, if present, must be a List or null, otherwise the cast
                // throws ClassCastException. Only a non-empty list is copied into groupAtUsers.
                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {
                msg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
                msg.protocolid = (short) ClusterMessageId.LinkShareContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.LINK_SHARE.getThriftFieldId();
                // Mention handling here matches the discussion branch.
                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {
                msg.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
                msg.protocolid = (short) CloudFileMessageId.LinkShareContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.LINK_SHARE.getThriftFieldId();

                // Cloud-file sessions read mentions from args[0] under the same rules.
                if (args.length > 0) {
                    @SuppressWarnings("unchecked")
                    List<JID> groupAtUsers = (List) args[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CONFERENCE) {
                msg.protocoltype = (byte) ConfMessageType.ConfChatMsg.getValue();
                msg.protocolid = (short) ConfChatMessageId.LinkShareMsg.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                // Conference is the only session type whose channel priority sets the second flag
                // rather than the first.
                msg.channelPri = MessageBuilder.getChannelPri(false, true, false, false, false);
                // The link share is nested inside a ConfChatContent built from the session's
                // confId, together with an event id from the session id. The outer field id is
                // therefore CONF_CHAT, not LINK_SHARE.
                ConfChatContent confContent = new ConfChatContent(chatSession.confId);
                confContent.setLinkShare(content);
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
                // The Message built above is still returned, so an unknown session type yields one
                // with no protocol type, protocol id or content.
                LogUtil.w(TAG, "build->Invalid conversationType %d", chatSession.conversationType);
            }
        } else {
            LogUtil.w(TAG, "build->Invalid media content: %s", contentObj);
        }
        return msg;
    }

}
