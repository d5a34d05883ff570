/*
 * Reports each stage of a voice recording for one VoiceData, including a recording with no volume,
 * on top of the inherited stop-playback callback.
 */
package com.sellelor.library.im.listener;

import com.sellelor.library.im.data.VoiceData;

/**
 * 聊天录音状态监听
 */
public interface OnChatRecordListener extends OnStopVoicePlayerListener {

    void onStartRecord(VoiceData data);

    void onFinishedRecord(VoiceData data, String audioPath);

    void onCanceledRecord(VoiceData data);

    void noVolumeRecord(VoiceData data);
}
