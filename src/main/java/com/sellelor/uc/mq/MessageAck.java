/*
 * Plain holder for one server acknowledgement of a sent message. It carries a result code plus the
 * app, message id, conversation, server seq and timestamp the acknowledgement refers to.
 */
package com.sellelor.uc.mq;

/**
 * 消息发送结果: 服务端对一条发送消息的确认(success_data / failed_data中的一项)
 */
public class MessageAck {
    public int code;
    public int appId;
    public int msgId;
    public int conversation;
    public long seq;
    public long timestamp;

    public MessageAck() {
    }

    /**
     * Copies each argument straight into the matching public field with no checks.
     */
    public MessageAck(int code, int appId, int msgId, int conversation, long seq, long timestamp) {
        this.code = code;
        this.appId = appId;
        this.msgId = msgId;
        this.conversation = conversation;
        this.seq = seq;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "MessageAck [code=" + code + ", appId=" + appId + ", msgId=" + msgId + ", conversation=" + conversation
                + ", seq=" + seq + ", timestamp=" + timestamp + "]";
    }
}
