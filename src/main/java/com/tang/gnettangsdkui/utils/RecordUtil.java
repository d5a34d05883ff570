/*
 * Probes whether audio capture works by creating a temporary AudioRecord from the shared static
 * settings and trying to start it. The public static fields act as configuration that other code
 * can change before calling getRecordPermission. Creating the recorder and starting it are each
 * retried up to three times, and the result is read from the recorder's final state.
 */
package com.tang.gnettangsdkui.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class RecordUtil {

    private static final String TAG = "RecordUtil";

    public static int audioSource = MediaRecorder.AudioSource.MIC;
    public static int sampleRateInHz = 44100; //采样率，默认为44100
    public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO; //声道，默认为立体声
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public static int bufferSizeInBytes = 0;


    /**
     * 录音权限判断
     */
    public static boolean getRecordPermission(Context context) {

        LogUtil.info(TAG, "getRecordPermission");

        bufferSizeInBytes = 0;
        // This is recomputed on every call, so changes to the static rate, channel or format
        // fields take effect on the next probe.
        bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        LogUtil.info(TAG, "bufferSizeInBytes = " + bufferSizeInBytes);

        AudioRecord audioRecord = null;
        int nRetryInitCount = 3;
        // Up to three attempts. An instance that never reaches STATE_INITIALIZED is released but
        // still kept, so the state check below decides the result.
        while (nRetryInitCount-- > 0) {
            try {
                audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
                if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED){
                    audioRecord.release();
                    continue;
                }
            } catch (Exception e) {
                LogUtil.info(TAG, "nRetryInitCount-" + nRetryInitCount + " AudioRecord create fail. " + e.getMessage());
                continue;
            }
            break;
        }


        // The recorder is null only when the constructor threw on all three attempts.
        if (audioRecord == null) {
            return false;
        }


        LogUtil.info(TAG, "AudioRecord state = " + audioRecord.getState());

        //录音权限可以从AudioRecord的状态来判断，只要状态正常，权限是正常获取的
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            int retryStartCount = 3;
            while (retryStartCount-- > 0) {
                try {
                    audioRecord.startRecording();
                    // If the start call does not throw but the recorder is not recording, that
                    // counts as a failed attempt, and the same instance is started again.
                    if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        continue;
                    }
                } catch (Exception e) {
                    LogUtil.info(TAG, "retryStartCount-" + retryStartCount + " AudioRecord startRecording Error " + e.getMessage());
                    continue;
                }
                break;
            }

            LogUtil.info(TAG, "AudioRecord record state " + audioRecord.getRecordingState());
            // The recording state is read again here rather than tracked in the loop, so the
            // result reflects the last start attempt. On success the recorder is stopped before
            // release so the microphone is freed.
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.release();
                return false;
            } else {
                audioRecord.stop();
                audioRecord.release();
                return true;
            }
        }
        // This is reached when the last instance never initialized; it was already released inside
        // the creation loop.
        return false;
    }
}
