/*
 * Builds the outgoing Message for a document, choosing the wire form by conversation: single chat
 * sends a DocumentContent under DOC_SEND, while discussion and cluster groups send a
 * SummaryCreateContent under SUMMARY_CREATE. Callers may pass either payload type. The two private
 * converters turn one into the other by copying the shared fields, so the same object can be sent
 * to any supported session. Other conversation types get a message with only the header filled.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.SummaryCreateContent;
import com.sellelor.uc.thrift.UcMessageBody;

public class DocumentMessageBuilder implements IMessageBuilder {
    private static final String TAG = "DocumentMessageBuilder";

    public static DocumentMessageBuilder getInstance() {
        return DocumentMessageBuilder.InstanceHolder.instance;
    }

    @Override
    public Message build(ChatSession chatSession, Object obj, Object... paramArgs) {
        Message msg = new Message();
        msg.id = DateUtil.generateMsgId();
        msg.timestamp = System.currentTimeMillis();
        msg.appid = (short) (chatSession.conversationType >> 16);
        msg.from = chatSession.fromJID;
        msg.to = chatSession.toJID;
        msg.conversation = chatSession.conversation;
        msg.version = 256;
        msg.state = 0;
        msg.controlPri = MessageBuilder.getControlPri(true, true, true, true);
        msg.channelPri = MessageBuilder.getChannelPri(true, false, false, false, false);

        // Each branch converts the payload to the type that its content field expects before
        // attaching it.
        if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {// 单聊
            msg.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
            msg.protocolid = (short) ChatMessageId.DocumentSend.getValue();
            msg.pri = MessageBuilder.getPri(true, false, false, false, false);
            // A payload that is neither DocumentContent nor SummaryCreateContent leaves content
            // null, but the protocol id and field id are still set.
            msg.content = getDocumentContent(obj);
            msg.contentFieldId = UcMessageBody._Fields.DOC_SEND.getThriftFieldId();
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {// 临时组讨论
            msg.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
            msg.protocolid = (short) GroupMessageId.SummaryCreate.getValue();
            msg.pri = MessageBuilder.getPri(true, false, false, false, true);
            // Group conversations use the summary form, so a DocumentContent passed here is
            // converted rather than sent under a mismatched field.
            msg.content = getSummaryContent(obj);
            msg.contentFieldId = UcMessageBody._Fields.SUMMARY_CREATE.getThriftFieldId();
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {// 群组
            msg.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
            msg.protocolid = (short) ClusterMessageId.SummaryCreate.getValue();
            msg.pri = MessageBuilder.getPri(true, false, false, false, true);
            msg.content = getSummaryContent(obj);
            msg.contentFieldId = UcMessageBody._Fields.SUMMARY_CREATE.getThriftFieldId();
        }
        // No branch for cloud-file or conference sessions, so those return a header-only message.
        return msg;
    }

    /**
     * Returns the object unchanged when it already is a DocumentContent; a SummaryCreateContent is
     * copied into a new DocumentContent (content id, size, name, operator id and download URL,
     * with summary_name becoming doc_name); anything else, including null, yields null.
     */
    private DocumentContent getDocumentContent(Object obj) {
        if (obj instanceof DocumentContent) {
            return (DocumentContent) obj;
        }
        else if (obj instanceof SummaryCreateContent) {
            SummaryCreateContent summaryCreateContent = (SummaryCreateContent) obj;
            DocumentContent documentContent = new DocumentContent();
            documentContent.setContentId(summaryCreateContent.getContentId());
            documentContent.setSize(summaryCreateContent.getSize());
            documentContent.doc_name = summaryCreateContent.summary_name;
            documentContent.operatorid = summaryCreateContent.operatorid;
            documentContent.down_url = summaryCreateContent.down_url;
            return documentContent;
        }
        return null;
    }

    /**
     * Mirror of getDocumentContent: a SummaryCreateContent is returned as-is, a DocumentContent is
     * copied field by field with doc_name becoming the summary name, and any other input yields
     * null.
     */
    private SummaryCreateContent getSummaryContent(Object obj) {
        if (obj instanceof SummaryCreateContent) {
            return (SummaryCreateContent) obj;
        }
        else if (obj instanceof DocumentContent) {
            DocumentContent documentContent = (DocumentContent) obj;
            SummaryCreateContent summaryCreateContent = new SummaryCreateContent();
            summaryCreateContent.setContentId(documentContent.contentId);
            summaryCreateContent.setSize(documentContent.size);
            summaryCreateContent.setSummary_name(documentContent.doc_name);
            summaryCreateContent.operatorid = documentContent.operatorid;
            summaryCreateContent.down_url = documentContent.down_url;
            return summaryCreateContent;
        }
        return null;
    }

    private static class InstanceHolder {
        /**
         * Single shared builder, created when InstanceHolder is first loaded by getInstance.
         */
        private static final DocumentMessageBuilder instance = new DocumentMessageBuilder();
    }
}
