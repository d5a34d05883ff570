/*
 * Callbacks for taps on a chat message row, each passing the touched view and the row position.
 * They cover click and long click on the message and on the avatar, plus resend, cancel send and
 * unread.
 */
package com.sellelor.library.im.listener;

import android.view.View;

/**
 * 聊天消息视图上的事件监听，position为消息在列表中的位置
 */
public interface MsgEventListener {

    void onMsgClick(View v, int position);

    void onMsgLongClick(View v, int position);

    void onAvatarClick(View v, int position);

    void onAvatarLongClick(View v, int position);

    void onResendClick(View v, int position);

    void onCancelSendClick(View v, int position);

    void onUnreadClick(View v, int position);
}
