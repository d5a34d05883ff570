/*
 * Stores one chat message with its sender, text, time in milliseconds and flags, and formats the
 * time for display. Only the read flag can change after construction.
 */
package com.cydelix.db.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 会议中的一条聊天消息
 */
public class BeanChatMessage {
    private long senderId;
    private String senderName = "";
    private String content = "";
    private long msgTime;
    private int isSendMsg;   // 1：自己发送的消息
    private int isRead;

    public BeanChatMessage(long senderId, String senderName, String content, long msgTime, int isSendMsg) {
        this.senderId = senderId;
        // A null sender name becomes an empty string, so its getter never returns null; content is
        // kept as given, including null.
        this.senderName = senderName != null ? senderName : "";
        this.content = content;
        this.msgTime = msgTime;
        this.isSendMsg = isSendMsg;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getContent() {
        return content;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public int getIsSendMsg() {
        return isSendMsg;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    /**
     * 消息日期，如 "2017-06-01"
     */
    public String getMsgDate() {
        // msgTime is in epoch milliseconds and is formatted in the default time zone, so the same
        // message can show a different day on another device.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(msgTime));
    }

    /**
     * 消息时间，如 "14:05"
     */
    public String getMsgTimeString() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(msgTime));
    }
}
