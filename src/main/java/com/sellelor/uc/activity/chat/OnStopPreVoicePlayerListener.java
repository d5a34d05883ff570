/*
 * A single void callback with no parameters, so it carries no playback details.
 */
package com.sellelor.uc.activity.chat;

/**
 * 开始录音前停止正在播放的语音
 */
public interface OnStopPreVoicePlayerListener {
    void onStopPreVoice();
}
