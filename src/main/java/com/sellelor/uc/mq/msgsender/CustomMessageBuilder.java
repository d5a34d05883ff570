/*
 * Builds the outgoing Message for a custom-content payload, but only for single-chat sessions. The
 * payload is checked first: anything that is not a CustomContent, including null, is logged and
 * null is returned. For a valid payload the header is filled, and then only the single-chat branch
 * sets protocol type, id, priorities and content. Channel priority here is set inside that branch
 * rather than with the header.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CustomContent;
import com.sellelor.uc.thrift.UcMessageBody;

public class CustomMessageBuilder implements IMessageBuilder {
    private static final String TAG = "CustomMessageBuilder";

    public static CustomMessageBuilder getInstance() {
        return CustomMessageBuilder.InstanceHolder.instance;
    }

    @Override
    public Message build(ChatSession chatSession, Object obj, Object... paramArgs) {
        Message remoteMsg = null;
        // A null obj also fails this instanceof test, so callers must be ready for a null result.
        if (obj instanceof CustomContent) {
            CustomContent customContent = (CustomContent) obj;
            remoteMsg = new Message();
            remoteMsg.id = DateUtil.generateMsgId();
            remoteMsg.timestamp = System.currentTimeMillis();
            remoteMsg.appid = (short) (chatSession.conversationType >> 16);
            remoteMsg.from = chatSession.fromJID;
            remoteMsg.to = chatSession.toJID;
            remoteMsg.conversation = chatSession.conversation;
            remoteMsg.version = 256;
            remoteMsg.state = 0;
            remoteMsg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
            // Any other conversationType is only logged; the Message already created is still
            // returned, with the header set but no protocol fields, channel priority or content.
            if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {// 单聊
                remoteMsg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
                remoteMsg.protocolid = (short) ChatMessageId.CustomContent.getValue();
                remoteMsg.pri = MessageBuilder.getPri(true, false, false, false, false);
                remoteMsg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);
                remoteMsg.content = customContent;
                remoteMsg.contentFieldId = UcMessageBody._Fields.CUSTOM_CONTENT.getThriftFieldId();
            } else {
                LogUtil.w(TAG, "build->Invalid conversationType %d", chatSession.conversationType);
            }
        } else {
            LogUtil.w(TAG, "build->Invalid custom content: %s", obj);
        }
        // Null when the payload was rejected, otherwise a Message that may or may not have its
        // content set depending on the conversation type.
        return remoteMsg;
    }

    /**
     * 单例辅助类
     */
    private static class InstanceHolder {
        private static final CustomMessageBuilder instance = new CustomMessageBuilder();
    }
}
