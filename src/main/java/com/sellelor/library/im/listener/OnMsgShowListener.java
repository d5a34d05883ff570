/*
 * Callbacks a chat list calls while rendering messages, covering send state, display, @-mentions
 * and unread counts by sequence number. User display and voice-playback hooks come from the two
 * parent interfaces.
 */
package com.sellelor.library.im.listener;

import com.sellelor.library.im.data.AtData;
import com.sellelor.library.im.data.BaseData;

/**
 * 消息显示时的回调
 */
public interface OnMsgShowListener extends OnUserShowListener, OnVoicePlayListener {

    /**
     * 消息是否正在发送
     */
    boolean isMsgSending(BaseData data);

    void onMsgShowing(BaseData data);

    /**
     * 显示@我的消息
     */
    void onAtMsgFrom(BaseData data);

    void onAtTipsClicked(AtData atData);

    /**
     * 初始化消息的未读人数
     */
    void onInitUnreadCount(long[] seqList);
}
