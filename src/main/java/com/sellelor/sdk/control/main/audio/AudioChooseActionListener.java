/*
 * Callbacks the audio-choice panel raises for its two options and for a tap on the mask behind it.
 */
package com.sellelor.sdk.control.main.audio;

/**
 * 音频选择界面的操作
 */
public interface AudioChooseActionListener {
    void onVoipClicked();

    void onPstnClicked();

    void onMaskViewClicked();
}
