/*
 * Turns the compact-Thrift bytes of a record back into a Message. The head is read first and the
 * body second from the same transport, and the bytes after the head are kept as the serialized
 * content. parseMessage copies head fields onto a new Message and hands content parsing to
 * ContentParserProxy. The other two overloads decode a standalone body, or a single content struct
 * chosen by field id. Every entry point logs and returns null or false instead of throwing.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;

import java.util.Arrays;

/**
 * 消息反序列化, 与MessageSerializer对应
 */
public class MessageDeserializer {
    private static final String TAG = MessageDeserializer.class.getSimpleName();

    /**
     * 解析通道收到的一条消息记录(包头+包体), 失败返回null
     */
    public static Message deserialize(byte[] record) {
        if (record == null || record.length == 0) {
            LogUtil.w(TAG, "deserialize->invalid record empty");
            return null;
        }
        try {
            TMemoryInputTransport transport = new TMemoryInputTransport(record);
            TCompactProtocol protocol = new TCompactProtocol(transport);
            UcMessageHead head = new UcMessageHead();
            head.read(protocol);
            // The transport's position right after reading the head marks where the body starts,
            // so this copy holds exactly the serialized body; it must run before body.read moves
            // the position.
            byte[] content = Arrays.copyOfRange(record, transport.getBufferPosition(), record.length);
            UcMessageBody body = new UcMessageBody();
            body.read(protocol);
            return parseMessage(head, body, content);
        } catch (Exception e) {
            LogUtil.e(TAG, "deserialize->exception: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 将序列化的消息体解析到body中
     *
     * @return 成功返回true
     */
    public static boolean deserialize(UcMessageBody body, byte[] content) {
        if (body == null || content == null) {
            LogUtil.w(TAG, "deserialize->invalid param, body = %s", body);
            return false;
        }
        try {
            new TDeserializer(new TCompactProtocol.Factory()).deserialize(body, content);
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "deserialize->body exception: %s", e.getMessage());
            return false;
        }
    }

    /**
     * 按消息体字段id解析单独保存的消息内容, 失败返回null
     */
    public static Object deserialize(short contentFieldId, byte[] content) {
        // The field id selects which body field the bytes belong to, and that field's metadata
        // gives the Thrift struct class to instantiate.
        UcMessageBody._Fields field = UcMessageBody._Fields.findByThriftId(contentFieldId);
        if (field == null || content == null) {
            LogUtil.w(TAG, "deserialize->invalid param, contentFieldId = %d", contentFieldId);
            return null;
        }
        FieldMetaData metaData = UcMessageBody.metaDataMap.get(field);
        // Non-struct fields give null, since there is no struct class to create.
        if (!(metaData.valueMetaData instanceof StructMetaData)) {
            return null;
        }
        try {
            TBase obj = ((StructMetaData) metaData.valueMetaData).structClass.newInstance();
            new TDeserializer(new TCompactProtocol.Factory()).deserialize(obj, content);
            return obj;
        } catch (Exception e) {
            LogUtil.e(TAG, "deserialize->content exception: %s", e.getMessage());
            return null;
        }
    }

    /**
     * 由包头和包体生成消息, 内容由ContentParserProxy按应用解析
     */
    public static Message parseMessage(UcMessageHead head, UcMessageBody body) {
        // Re-serializes the body so the message gets the same content bytes and contentLen as a
        // record decoded from the channel. If serialization fails, the content is null and
        // contentLen becomes 0.
        return parseMessage(head, body, MessageSerializer.serialize(body));
    }

    private static Message parseMessage(UcMessageHead head, UcMessageBody body, byte[] content) {
        Message msg = new Message();
        msg.version = head.version;
        msg.id = head.id;
        msg.seq = head.seq;
        msg.appid = head.appid;
        msg.pri = head.pri;
        msg.protocoltype = head.protocoltype;
        msg.protocolid = head.protocolid;
        msg.from = head.from;
        msg.to = head.to;
        msg.timestamp = head.timestamp;
        msg.conversation = head.conversation;
        msg.controlPri = head.controlPri;
        msg.channelPri = head.channelPri;
        msg.toPrivate = head.toPrivate;
        msg.groupAtUsers = head.groupAtUsers;
        msg.contentLen = content != null ? content.length : 0;
        ContentParserProxy.parseContent(msg, body, content);
        return msg;
    }
}
