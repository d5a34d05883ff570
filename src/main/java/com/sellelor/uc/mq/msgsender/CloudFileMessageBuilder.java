/*
 * Builds the outgoing Message that carries a cloud-file payload for a chat session. The static
 * header (id, timestamp, addresses, version, control and channel priorities) is filled the same
 * way for every session, and then the session's conversationType picks the protocol type, default
 * protocol id and priority. Four conversation kinds are handled: single chat, discussion group,
 * cluster group and cloud-file conversation. A caller may override the protocol id through the
 * first extra argument. The payload object is attached without inspection or conversion.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.UcMessageBody;

public class CloudFileMessageBuilder implements IMessageBuilder {
    private static final String TAG = "CloudFileMessageBuilder";

    /**
     * Returns the one shared builder; the JVM initializes InstanceHolder only on the first call,
     * so every call returns the same instance and nothing is created before it is needed.
     */
    public static CloudFileMessageBuilder getInstance() {
        return CloudFileMessageBuilder.InstanceHolder.instance;
    }

    @Override
    public Message build(ChatSession chatSession, Object obj, Object... paramArgs) {
        Message msg = new Message();
        msg.id = DateUtil.generateMsgId();
        msg.timestamp = System.currentTimeMillis();
        // The application id is the upper 16 bits of conversationType, narrowed to short; for
        // example a conversationType of 0x00030001 gives 0x0003 here, while the full value is
        // still compared in the branches below.
        msg.appid = (short) (chatSession.conversationType >> 16);
        msg.from = chatSession.fromJID;
        msg.to = chatSession.toJID;
        msg.conversation = chatSession.conversation;
        msg.version = 256;
        msg.state = 0;
        msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
        msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);

        // An explicit protocol id may be passed as the first extra argument
        if (paramArgs != null && paramArgs.length > 0 && paramArgs[0] instanceof Integer) {
            // The Integer is narrowed to short, so values outside the short range wrap: 70000
            // becomes 4464, and 40000 becomes -25536, which the not-positive checks below then
            // replace with the default id.
            msg.protocolid = (short) ((Integer) paramArgs[0]).intValue();
        }
        if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {// 单聊
            msg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
            msg.pri = MessageBuilder.getPri(true, false, false, false, false);
            // Only a protocolid that is not positive at this point is replaced, so an explicit
            // positive id from paramArgs wins over the single-chat cloud-file create id.
            if (msg.protocolid <= 0) {
                msg.protocolid = (short) ChatMessageId.CloudFileCreate.getValue();
            }
            msg.content = obj;
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {// 临时组讨论
            msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
            if (msg.protocolid <= 0) {
                msg.protocolid = (short) GroupMessageId.CloudFileCreate.getValue();
            }
            // Discussion, cluster and cloud-file conversations pass true as the last priority
            // flag, while single chat passes false.
            msg.pri = MessageBuilder.getPri(true, false, false, false, true);
            msg.content = obj;
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {// 群组
            msg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
            if (msg.protocolid <= 0) {
                msg.protocolid = (short) ClusterMessageId.CloudFileCreate.getValue();
            }
            msg.pri = MessageBuilder.getPri(true, false, false, false, true);
            msg.content = obj;
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {// 云文件会话
            msg.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
            if (msg.protocolid <= 0) {
                msg.protocolid = (short) CloudFileMessageId.CloudFileCreate.getValue();
            }
            msg.pri = MessageBuilder.getPri(true, false, false, false, true);
            msg.content = obj;
            msg.contentFieldId = UcMessageBody._Fields.CLOUD_FILE.getThriftFieldId();
        }
        // For a conversationType matching none of the four branches the message is still returned,
        // with only the common header set and no content, protocol type or protocol id assigned
        // here.
        return msg;
    }

    /**
     * 单例辅助类
     */
    private static class InstanceHolder {
        /**
         * Created once when InstanceHolder is first loaded, which only happens inside getInstance.
         */
        private static CloudFileMessageBuilder instance = new CloudFileMessageBuilder();
    }
}
