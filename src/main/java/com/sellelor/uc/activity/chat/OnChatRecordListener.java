/*
 * Recording lifecycle callbacks, each given the message being recorded. The finish callback also
 * receives the path of the recorded audio file.
 */
package com.sellelor.uc.activity.chat;

import com.sellelor.uc.biz.msgmgr.Message;

/**
 * 聊天录音面板的录音状态监听
 */
public interface OnChatRecordListener {

    void onStartRecord(Message recordMsg);

    void onFinishedRecord(Message recordMsg, String audioPath);

    void onCanceledRecord(Message recordMsg);

    void noVolumeRecord(Message recordMsg);
}
