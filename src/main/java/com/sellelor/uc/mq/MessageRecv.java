/*
 * Holds one line read from the channel: the raw body bytes, a length and a type string that
 * callers test with the two case-insensitive checks.
 */
package com.sellelor.uc.mq;

/**
 * 从UCAS通道收到的一行消息: type为"data"时body为解压后的消息记录,
 * "error"表示通道出错需要重新登录, "noop"为保活消息
 */
public class MessageRecv {
    public byte[] body;
    public int length;
    public String type;

    public MessageRecv(byte[] body, int length, String type) {
        this.body = body;
        this.length = length;
        this.type = type;
    }

    /**
     * A null type yields false here rather than throwing, because the literal is the receiver.
     */
    public boolean isErrorMsg() {
        return "error".equalsIgnoreCase(type);
    }

    public boolean isNoopMsg() {
        return "noop".equalsIgnoreCase(type);
    }

    @Override
    public String toString() {
        return "MessageRecv [type=" + type + ", length=" + length + "]";
    }
}
