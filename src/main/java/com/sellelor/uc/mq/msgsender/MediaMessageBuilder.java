/*
 * Packs a MediaContent into an outgoing Message for the given ChatSession. build sets the fields
 * common to all session types, then derives an audio flag from the content's media type and passes
 * it into every getPri call. It then matches conversationType against five session constants to
 * choose protocol type, protocol id and channel priority. Four of those session types store the
 * content under the MEDIA body field. Conference sessions wrap it in a ConfChatContent instead.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.ConfChatContent;
import com.sellelor.uc.thrift.ConfChatMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.UcMessageBody;

public class MediaMessageBuilder implements IMessageBuilder {
    private static final String TAG = "MediaMessageBuilder";

    /**
     * The holder class delays creating the instance until the first call and guarantees only one
     * is created.
     */
    public static MediaMessageBuilder getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final MediaMessageBuilder instance = new MediaMessageBuilder();
    }

    /**
     * 多媒体消息组包
     */
    @Override
    public Message build(ChatSession chatSession, Object contentObj, Object... args) {
        // Remains null only when contentObj is not a MediaContent, null included. Otherwise a
        // Message is returned whatever the session type.
        Message msg = null;
        if (contentObj instanceof MediaContent) {
            MediaContent content = (MediaContent) contentObj;
            msg = new Message();
            msg.id = DateUtil.generateMsgId();
            msg.timestamp = System.currentTimeMillis();
            // appid is conversationType shifted right by 16 and narrowed to a short. For example,
            // 0x00020005 gives 2.
            msg.appid = (short) (chatSession.conversationType >> 16);
            msg.from = chatSession.fromJID;
            msg.to = chatSession.toJID;
            msg.conversation = chatSession.conversation;
            msg.version = 256;
            msg.state = 0;
            msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
            // Enum equals returns false for a null argument, so content without a media type
            // counts as non-audio instead of throwing.
            boolean isAudio = ChatMediaType.MediaTypeAudio.equals(content.getMedia_type());
            if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
                msg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
                msg.protocolid = (short) ChatMessageId.MediaContent.getValue();
                // isAudio drives the third getPri flag in every branch. Single chat is the only
                // branch whose last flag is false.
                msg.pri = MessageBuilder.getPri(true, false, isAudio, false, false);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.MEDIA.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {
                msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
                msg.protocolid = (short) GroupMessageId.MediaContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, isAudio, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.MEDIA.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {
                msg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
                msg.protocolid = (short) ClusterMessageId.MediaContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, isAudio, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.MEDIA.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {
                msg.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
                msg.protocolid = (short) CloudFileMessageId.MediaContent.getValue();
                msg.pri = MessageBuilder.getPri(true, false, isAudio, false, true);
                msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                msg.content = content;
                msg.contentFieldId = UcMessageBody._Fields.MEDIA.getThriftFieldId();
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CONFERENCE) {
                msg.protocoltype = (byte) ConfMessageType.ConfChatMsg.getValue();
                msg.protocolid = (short) ConfChatMessageId.MediaType.getValue();
                msg.pri = MessageBuilder.getPri(true, false, isAudio, false, true);
                // Conference messages set the second channel-priority flag, while all other
                // branches set the first.
                msg.channelPri = MessageBuilder.getChannelPri(false, true, false, false, false);
                // The media is nested in a ConfChatContent built from the session's confId, and
                // the media is also marked as set. The event id comes from the session id, and the
                // outer field id becomes CONF_CHAT.
                ConfChatContent confContent = new ConfChatContent(chatSession.confId);
                confContent.setMedia(content);
                confContent.setMediaIsSet(true);
                confContent.setEventId(chatSession.getIdentifyFromChatSessionID());
                msg.content = confContent;
                msg.contentFieldId = UcMessageBody._Fields.CONF_CHAT.getThriftFieldId();
            } else {
                // msg already exists at this point, so the caller receives it with only the common
                // fields filled and no protocol type, id or content.
                LogUtil.w(TAG, "build->Invalid conversationType %d", chatSession.conversationType);
            }
        } else {
            LogUtil.w(TAG, "build->Invalid media content: %s", contentObj);
        }
        return msg;
    }

}
