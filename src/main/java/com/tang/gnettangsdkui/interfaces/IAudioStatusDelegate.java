/*
 * The callback carries no arguments, so a receiver has to read the current audio state for itself.
 */
package com.tang.gnettangsdkui.interfaces;

/**
 * 音频状态（电话接通、挂断、出错）变化的通知
 */
public interface IAudioStatusDelegate {
    void onAudioStatusChanged();
}
