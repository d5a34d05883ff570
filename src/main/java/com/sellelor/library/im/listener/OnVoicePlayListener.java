/*
 * Two hooks that bracket the playback of a single voice message, each given that message's data.
 */
package com.sellelor.library.im.listener;

import com.sellelor.library.im.data.VoiceData;

/**
 * 语音播放状态监听
 */
public interface OnVoicePlayListener {

    void onPlayStart(VoiceData voiceData);

    void onPlayFinish(VoiceData voiceData);
}
