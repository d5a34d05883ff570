/*
 * Receives the text of a sent chat message, as ChatActionBar forwards it.
 */
package com.cydelix.tangmeeting.chat;

/**
 * 会议聊天输入栏的发送回调
 */
public interface OnMessageSendListener {
    void onMessageSend(String msg);
}
