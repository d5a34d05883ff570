/*
 * Builds an outgoing chat Message carrying ReportContent for a ChatSession; it is one of the
 * builders that MessageBuilder.buildChatMessage dispatches to. Common header fields come from the
 * session, a generated id and the current time. The protocol type and id, pri and channelPri are
 * then chosen by the session's conversation type. For every type except single chat, an optional
 * first extra parameter supplies the users mentioned with @. A single shared instance is reached
 * through getInstance.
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
import com.sellelor.uc.thrift.ConfChatMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.ReportContent;
import com.sellelor.uc.thrift.UcMessageBody;

import java.util.List;

public class ReportMessageBuilder implements IMessageBuilder {

    private static final String TAG = "ReportMessageBuilder";

    /**
     * Holder idiom: the JVM creates the instance once, when InstanceHolder is initialised on the
     * first call.
     */
    public static ReportMessageBuilder getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public Message build(ChatSession chatSession, Object content, Object... params) {

        // msg stays null, and null is returned, when content is not a ReportContent.
        Message msg = null;
        if (content instanceof ReportContent) {
            ReportContent reportContent = (ReportContent) content;

            msg = new Message();
            msg.id = DateUtil.generateMsgId();
            msg.timestamp = System.currentTimeMillis();
            // appid is the conversation type shifted right by 16: a conversationType of 0x00030005
            // gives 0x0003, which is 3, and the result is then narrowed to short.
            msg.appid = (short) (chatSession.conversationType >> 16);
            msg.from = chatSession.fromJID;
            msg.to = chatSession.toJID;

            msg.conversation = chatSession.conversation;
            msg.version = 256;
            msg.state = 0;
            // Report messages set all four control flags in every conversation type: unread count,
            // display, web push send and web push count.
            msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);

            if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {// 如果是单聊的上报消息
                msg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
                msg.protocolid = (short) ChatMessageId.ReportContent.getValue();
                // Single chat sets only bit 0 of pri, giving 1. The group, cluster, cloud and
                // conference branches below also set bit 4, giving 1 | 16 = 17.
                msg.pri = MessageBuilder.getPri(true, false, false, false, false);
                // Every branch except conference uses only channel0, the common channel.
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = reportContent;
                msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {// 如果是群聊的上报消息
                msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
                msg.protocolid = (short) GroupMessageId.ReportContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = reportContent;
                msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
                // If present, params[0] is cast to List<JID>. A value that is not a List throws
                // ClassCastException, while a null or empty list leaves groupAtUsers unset. The
                // same handling is repeated in the cluster, cloud and conference branches.
                if (params.length > 0) {
                    List<JID> groupAtUsers = (List<JID>) params[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {// 如果是群组的上报消息
                msg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
                msg.protocolid = (short) ClusterMessageId.ReportContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = reportContent;
                msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
                if (params.length > 0) {
                    List<JID> groupAtUsers = (List<JID>) params[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {// 如果是群盘的上报消息
                msg.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
                msg.protocolid = (short) CloudFileMessageId.ReportContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = reportContent;
                msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
                if (params.length > 0) {
                    List<JID> groupAtUsers = (List<JID>) params[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CONFERENCE) {// 如果是会议的上报消息
                msg.protocoltype = (byte) ConfMessageType.ConfReportMsg.getValue();
                msg.protocolid = (short) ConfChatMessageId.TextType.getValue();
                msg.pri = MessageBuilder.getPri(true, false, false, false, true);
                // Conference reports use channel1, the real-time message channel in
                // getChannelPri's parameter docs, instead of channel0.
                msg.channelPri = MessageBuilder.getChannelPri(false, true, false, false, false);
                // The caller's ReportContent is changed in place: its eventId becomes the
                // identifier taken from the chat session id before the content is attached.
                reportContent.eventId = chatSession.getIdentifyFromChatSessionID();
                msg.content = reportContent;
                msg.contentFieldId = UcMessageBody._Fields.REPORT.getThriftFieldId();
                if (params.length > 0) {
                    List<JID> groupAtUsers = (List<JID>) params[0];
                    if (!VerifyUtil.isNullOrEmpty(groupAtUsers)) {
                        msg.groupAtUsers = groupAtUsers;
                    }
                }
            } else {
                // An unmatched conversation type is only logged. The message built so far is still
                // returned, with the common fields set but no protocol ids, pri, channelPri or
                // content.
                LogUtil.w(TAG, "build->Invalid conversationType %d", chatSession.conversationType);
            }

        } else {
            LogUtil.w(TAG, "build->Invalid media content: %s", content);
        }

        return msg;
    }

    private static class InstanceHolder {
        private static final ReportMessageBuilder instance = new ReportMessageBuilder();
    }
}
