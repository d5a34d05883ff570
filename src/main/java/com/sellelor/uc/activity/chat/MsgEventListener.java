/*
 * Callbacks for taps on a chat message view. They cover message clicks, resend and cancel actions,
 * avatar taps identified by user id, and unread markers.
 */
package com.sellelor.uc.activity.chat;

import android.view.View;

import com.sellelor.uc.biz.msgmgr.Message;

/**
 * 聊天消息视图上的事件监听
 */
public interface MsgEventListener {

    void onMsgClick(View v, Message msg);

    void onMsgLongClick(Message msg);

    void onResendClick(Message msg);

    void onCancelSendClick(Message msg);

    void onAvatarClick(int userID);

    void onAvatarLongClick(int userID);

    void onUnreadClick(Message msg);
}
