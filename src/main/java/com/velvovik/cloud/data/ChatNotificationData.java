/*
 * An immutable holder of one new chat message for a notification: who sent it, their avatar, the
 * text, the member name and the receiving dialog id.
 */
package com.velvovik.cloud.data;

/**
 * 新聊天消息的通知内容
 */
public class ChatNotificationData {

    private String senderId;
    private String avatar;
    private String content;
    private String memberName;
    private String receiver;

    public ChatNotificationData(String senderId, String avatar, String content, String memberName, String receiver) {
        this.senderId = senderId;
        this.avatar = avatar;
        this.content = content;
        this.memberName = memberName;
        this.receiver = receiver;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getContent() {
        return content;
    }

    public String getMemberName() {
        return memberName;
    }

    /**
     * @return 消息所在的对话 id
     */
    public String getReceiver() {
        return receiver;
    }
}
