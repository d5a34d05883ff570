/*
 * Builds a record as the compact-Thrift head followed directly by the compact-Thrift body, the
 * layout MessageDeserializer reads back. The single-object overload also encodes stored content on
 * its own. parseHeaderFromMsg copies a Message's routing fields into a head before sending.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

import org.apache.thrift.TBase;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

/**
 * 消息序列化: 一条消息记录为包头与包体依次以TCompactProtocol编码的字节
 */
public class MessageSerializer {
    private static final String TAG = MessageSerializer.class.getSimpleName();

    /**
     * 序列化包头和包体, 失败返回null
     */
    public static byte[] serialize(UcMessageHead head, UcMessageBody body) {
        if (head == null || body == null) {
            LogUtil.w(TAG, "serialize->invalid param, head = %s, body = %s", head, body);
            return null;
        }
        byte[] headBytes = serialize(head);
        byte[] bodyBytes = serialize(body);
        // If either half fails to encode, the whole record is abandoned rather than returned
        // half-built.
        if (headBytes == null || bodyBytes == null) {
            return null;
        }
        // Concatenates with no length prefix; the reader finds the boundary because each
        // compact-Thrift struct ends with a stop field.
        byte[] record = new byte[headBytes.length + bodyBytes.length];
        System.arraycopy(headBytes, 0, record, 0, headBytes.length);
        System.arraycopy(bodyBytes, 0, record, headBytes.length, bodyBytes.length);
        return record;
    }

    /**
     * 序列化一个thrift对象(消息体或消息内容); 已是字节数组的内容原样返回, 其他类型返回null
     */
    public static byte[] serialize(Object content) {
        // Byte-array content is returned as is, not copied, so callers share the same array.
        if (content instanceof byte[]) {
            return (byte[]) content;
        }
        if (!(content instanceof TBase)) {
            LogUtil.w(TAG, "serialize->unsupported content: %s", content);
            return null;
        }
        try {
            TSerializer serializer = new TSerializer(new TCompactProtocol.Factory());
            return serializer.serialize((TBase) content);
        } catch (Exception e) {
            LogUtil.e(TAG, "serialize->exception: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 由消息生成包头
     */
    public static UcMessageHead parseHeaderFromMsg(Message msg) {
        UcMessageHead head = new UcMessageHead();
        head.version = msg.version;
        head.id = msg.id;
        // Direct assignment to a primitive field does not raise its isSet flag, so id and
        // conversation are flagged explicitly.
        head.setIdIsSet(true);
        head.seq = msg.seq;
        head.appid = msg.appid;
        head.pri = msg.pri;
        head.protocoltype = msg.protocoltype;
        head.protocolid = msg.protocolid;
        head.from = msg.from;
        head.to = msg.to;
        head.timestamp = msg.timestamp;
        head.conversation = msg.conversation;
        head.setConversationIsSet(true);
        head.controlPri = msg.controlPri;
        head.channelPri = msg.channelPri;
        head.toPrivate = msg.toPrivate;
        head.groupAtUsers = msg.groupAtUsers;
        return head;
    }
}
