/*
 * Reports how a panel recording ended: finished with a file path, canceled, without volume,
 * stopped by the duration or file size limit, or ended with unknown recorder info.
 */
package com.sellelor.library.im.listener;

/**
 * 录音面板结束录音的监听
 */
public interface OnFinishedRecordPanelListener {

    void onFinishedRecord(String audioPath);

    void onCanceledRecord();

    void noVolumeRecord();

    void onMediaRecorderInfoMaxDurationReached(String audioPath);

    void onMediaRecorderInfoMaxFilesizeReached(String audioPath);

    void onMediaRecorderInfoUnknown();
}
