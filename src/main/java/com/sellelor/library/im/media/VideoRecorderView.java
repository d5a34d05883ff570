/*
 * Camera preview surface that records a short MP4 to a temporary file. The camera opens when the
 * surface is created and is released when the surface is destroyed. record opens the camera if
 * needed, unlocks it for a MediaRecorder and starts a one-second timer, which stops recording
 * after about ten seconds and then notifies the listener. stop and failed starts both end in
 * releaseRecorder, which frees the recorder and relocks the camera so that preview, camera
 * switching and flash toggling can go on.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sellelor.base.local.LocalFileHelper;
import com.sellelor.base.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频录制视图，预览摄像头并录制到临时文件
 */
public class VideoRecorderView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = VideoRecorderView.class.getSimpleName();

    /** 最长录制时间(秒) */
    private static final int RECORD_MAX_TIME = 10;

    public boolean isRecording;

    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private File mRecordFile;
    private Timer mTimer;
    private int mTimeCount;
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private OnRecordFinishListener mOnRecordFinishListener;

    /**
     * 录制达到最长时间时回调，在计时线程中调用
     */
    public interface OnRecordFinishListener {
        void onRecordFinish();
    }

    public VideoRecorderView(Context context) {
        this(context, null);
    }

    public VideoRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A failure here is only logged. The view stays without a camera until record or
        // changeCamera opens one.
        try {
            initCamera();
        } catch (Exception e) {
            LogUtil.e(TAG, "surfaceCreated->open camera failed: %s", e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        freeCameraResource();
    }

    private void initCamera() throws IOException {
        // Any camera already held is released first, since the same camera cannot be opened twice.
        // This is what lets changeCamera reopen with the new id.
        if (mCamera != null) {
            freeCameraResource();
        }
        mCamera = Camera.open(mCameraId);
        mCamera.setDisplayOrientation(90);
        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            mCamera.setParameters(params);
        }
        mCamera.setPreviewDisplay(getHolder());
        mCamera.startPreview();
    }

    /**
     * 切换前后摄像头
     */
    public void changeCamera() {
        // A switch is ignored while recording, because reopening would take the camera away from
        // the active recorder. It is also ignored on devices with fewer than two cameras.
        if (isRecording || Camera.getNumberOfCameras() < 2) {
            return;
        }
        mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        try {
            initCamera();
        } catch (Exception e) {
            LogUtil.e(TAG, "changeCamera->failed: %s", e.getMessage());
        }
    }

    /**
     * 切换闪光灯
     *
     * @return 切换后的闪光灯模式，不支持闪光灯时返回null
     */
    public String changeLightMode() {
        if (mCamera == null) {
            return null;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> flashModes = params.getSupportedFlashModes();
        // Only torch mode is toggled. Devices without torch get null back and keep their flash
        // setting. For example, torch becomes off, and any other mode becomes torch.
        if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return null;
        }
        String mode = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())
                ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
        params.setFlashMode(mode);
        mCamera.setParameters(params);
        return mode;
    }

    /**
     * 开始录制
     */
    public void record(OnRecordFinishListener listener) {
        mOnRecordFinishListener = listener;
        // A new temp file is chosen on every call, so getRecordFile afterwards points at the
        // latest attempt, even if that attempt failed to start.
        mRecordFile = new File(LocalFileHelper.getTempFilePathWithSuffix("mp4"));
        try {
            if (mCamera == null) {
                initCamera();
            }
            initRecorder();
            isRecording = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "record->start failed: %s", e.getMessage());
            // On failure the recorder is freed and the camera relocked. No timer is started, and
            // isRecording is not set.
            releaseRecorder();
            return;
        }
        mTimeCount = 0;
        mTimer = new Timer();
        // The first run has no delay, then runs follow every 1000 ms. The count is 1 at 0 s and
        // reaches 11, exceeding RECORD_MAX_TIME, at about 10 s. Then stop runs and the listener is
        // called on this timer thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimeCount++;
                if (mTimeCount > RECORD_MAX_TIME) {
                    stop();
                    if (mOnRecordFinishListener != null) {
                        mOnRecordFinishListener.onRecordFinish();
                    }
                }
            }
        }, 0, 1000);
    }

    private void initRecorder() throws IOException {
        // The camera must be unlocked before a MediaRecorder can use it. releaseRecorder locks it
        // again.
        mCamera.unlock();
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setPreviewDisplay(getHolder().getSurface());
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // The sources must be set before setProfile, which takes format, encoders, size and bit
        // rates from the 480p profile of the current camera.
        mMediaRecorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_480P));
        // The hint is 270 degrees for the front camera and 90 for the back one, matching the
        // 90-degree portrait preview set in initCamera.
        mMediaRecorder.setOrientationHint(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
        mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
        mMediaRecorder.prepare();
        mMediaRecorder.start();
    }

    /**
     * 停止录制
     */
    public synchronized void stop() {
        // stop is synchronized because the timer thread and other callers both reach it. The timer
        // is cancelled first so no later tick calls stop again.
        isRecording = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mMediaRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was captured,
                // for example when stop comes right after start. The exception is logged and the
                // release still runs.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "stop->recorder stop failed: %s", e.getMessage());
            }
        }
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.setOnErrorListener(null);
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mCamera != null) {
            try {
                // The camera is relocked so this process can drive preview and parameters again
                // after recording.
                mCamera.lock();
            } catch (RuntimeException e) {
                // 摄像头已释放
            }
        }
    }

    /**
     * 释放摄像头
     */
    public void freeCameraResource() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public File getRecordFile() {
        return mRecordFile;
    }

    /**
     * 已录制的秒数
     */
    public int getTimeCount() {
        // This counts timer ticks, which start at 1 immediately, so the value runs one ahead of
        // the whole seconds elapsed.
        return mTimeCount;
    }
}
