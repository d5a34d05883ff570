/*
 * Checks whether the camera and microphone can really be used by briefly acquiring each and
 * releasing it, except that audio on API 23 and above reads the runtime permission state instead;
 * both answer false rather than throw.
 */
package com.sellelor.base.local;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

public class PermissionUtil {
    private static final String TAG = PermissionUtil.class.getSimpleName();

    /**
     * False when the device lacks the camera feature or Camera.open() throws, for instance because
     * permission is denied or another app holds the camera; a camera that did open is released at
     * once.
     */
    public static boolean checkCameraPermission(Context context) {

        boolean bIsCanUse = true;

        Camera c = null;
        boolean isPermitted = false;
        try {
            if (!context.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                Log.e(TAG, "has not camera service");
                bIsCanUse = false;
                return false;
            }
            c = Camera.open(); // 尝试获取 Camera.
            isPermitted = true;
        } catch (Exception e) {
            bIsCanUse = false;
            Log.e(TAG, "Open back-facing camera error: " + e.getMessage());
        } finally {
            if (isPermitted && c != null) {
                c.release();
            }
        }
        return bIsCanUse;
    }

    public static boolean checkAudioPermission(Context context) {
        boolean bIsCanUse = true;

        // From API 23 only the permission state is read; below it, a short recording to a temp
        // file is actually started, so a blocked microphone shows up as an exception.
        if (DeviceUtil.getSDKVersion() >= 23)
        {
            bIsCanUse = (PackageManager.PERMISSION_GRANTED == PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO));
        }
        else {

            MediaRecorder recorder = new MediaRecorder();

            try {

                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                String audioFile = LocalFileHelper.getTempFilePath("check_audio.amr");
                recorder.setOutputFile(audioFile);
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                bIsCanUse = false;
                Log.e(TAG, "startRecording->exception: %", e);
            } finally {
                // stop() is attempted only after a successful start, while release() always runs
                // to free the recorder.
                if (bIsCanUse) {
                    try {
                        recorder.stop();
                    } catch (Exception e) {
                        Log.e(TAG, "recording stop exception");
                    }
                }
                recorder.release();
            }
        }
        return bIsCanUse;
    }
}
