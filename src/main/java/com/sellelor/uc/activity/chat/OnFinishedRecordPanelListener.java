/*
 * Outcome callbacks from the record widget: finish, cancel, silence, and MediaRecorder info
 * events. The finish callback and both limit-reached callbacks carry the audio path.
 */
package com.sellelor.uc.activity.chat;

/**
 * 录音控件完成录音时的回调
 */
public interface OnFinishedRecordPanelListener {

    void onFinishedRecord(String audioPath);

    void onCanceledRecord();

    void noVolumeRecord();

    void onMediaRecorderInfoUnknown();

    void onMediaRecorderInfoMaxDurationReached(String audioPath);

    void onMediaRecorderInfoMaxFilesizeReached(String audioPath);
}
