/*
 * Builds the outgoing Message for a code-create payload. Every session gets the same header fields
 * and priorities, then conversationType selects one of three branches (single chat, discussion
 * group, cluster group). Each branch sets the matching protocol type and fixed CodeCreate protocol
 * id. Unlike the cloud-file builder, extra arguments are ignored and the protocol id cannot be
 * overridden.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.UcMessageBody;

public class CodeMessageBuilder implements IMessageBuilder {
    private static final String TAG = "CodeMessageBuilder";

    /**
     * Returns the shared builder held by InstanceHolder, which the JVM initializes once on first
     * use.
     */
    public static CodeMessageBuilder getInstance() {
        return CodeMessageBuilder.InstanceHolder.instance;
    }

    @Override
    public Message build(ChatSession chatSession, Object obj, Object... paramArgs) {
        Message msg = new Message();
        msg.id = DateUtil.generateMsgId();
        msg.timestamp = System.currentTimeMillis();
        // The application id is taken from the upper 16 bits of conversationType, so 0x00020005
        // yields 2.
        msg.appid = (short) (chatSession.conversationType >> 16);
        msg.from = chatSession.fromJID;
        msg.to = chatSession.toJID;
        msg.conversation = chatSession.conversation;
        msg.version = 256;
        msg.state = 0;
        msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
        msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);

        // The three branches differ only in protocol type, protocol id family and the last
        // priority flag; all three store the payload as-is under the CODE_CREATE thrift field.
        if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {// 单聊
            msg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
            msg.protocolid = (short) ChatMessageId.CodeCreate.getValue();
            msg.pri = MessageBuilder.getPri(true, false, false, false, false);
            msg.content = obj;
            msg.contentFieldId = UcMessageBody._Fields.CODE_CREATE.getThriftFieldId();
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {// 临时组讨论
            msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
            msg.protocolid = (short) GroupMessageId.CodeCreate.getValue();
            msg.pri = MessageBuilder.getPri(true, false, false, false, true);
            msg.content = obj;
            msg.contentFieldId = UcMessageBody._Fields.CODE_CREATE.getThriftFieldId();
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {// 群组
            msg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
            msg.protocolid = (short) ClusterMessageId.CodeCreate.getValue();
            msg.pri = MessageBuilder.getPri(true, false, false, false, true);
            msg.content = obj;
            msg.contentFieldId = UcMessageBody._Fields.CODE_CREATE.getThriftFieldId();
        }
        // Any other conversationType, including cloud-file or conference sessions, returns a
        // message with only the header filled and no content or protocol id assigned here.
        return msg;
    }

    private static class InstanceHolder {
        /**
         * Final and created once, so all callers share one builder.
         */
        private static final CodeMessageBuilder instance = new CodeMessageBuilder();
    }
}
