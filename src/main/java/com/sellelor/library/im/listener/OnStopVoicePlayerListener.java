/*
 * One no-argument hook whose implementer halts any voice clip that is now playing.
 */
package com.sellelor.library.im.listener;

/**
 * 开始录音前停止正在播放的语音
 */
public interface OnStopVoicePlayerListener {

    void onStopPlayVoice();
}
