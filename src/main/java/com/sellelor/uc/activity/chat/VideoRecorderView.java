/*
 * A camera preview surface that records H.264/AAC MP4 clips to a temp file in the external cache
 * directory. When the surface is created, the chosen camera is opened, its preview starts, and it
 * is unlocked so MediaRecorder can use it; when the surface is destroyed, the camera is released.
 * record() configures and starts the recorder, then a one-second Timer counts elapsed seconds.
 * Once the count passes the limit, the timer posts stop() and the finish callback to the main
 * thread. Failures while opening the camera or starting a recording release what was acquired and
 * notify the exception listener.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sellelor.uc.base.log.LogUtil;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频录制控件：相机预览并用MediaRecorder录制，达到最长时间后自动结束
 */
public class VideoRecorderView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "VideoRecorderView";

    /**
     * Set after start() succeeds and cleared in stop(). changeCamera refuses to switch cameras
     * while it is true.
     */
    public boolean isRecording = false;

    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private File mRecordFile;
    /**
     * Starts on the back camera. changeCamera toggles it and reopens the camera.
     */
    private int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Limit in seconds, 10 by default. Recording stops on the tick where the elapsed count exceeds
     * it.
     */
    private int mRecordMaxTime = 10;
    /**
     * Seconds elapsed. The timer thread increments it and getTimeCount reads it.
     */
    private int mTimeCount;
    private Timer mTimer;
    /**
     * Main-looper handler used to move the automatic stop from the timer thread to the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnRecordFinishListener mOnRecordFinishListener;
    private OnRecordExceptionListener mOnExceptionListener;

    public VideoRecorderView(Context context) {
        this(context, null);
    }

    public VideoRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        freeCameraResource();
    }

    /**
     * Releases any camera already held first, so calling this again, for example after switching
     * cameras, never leaves two cameras open.
     */
    private void initCamera() {
        if (mCamera != null) {
            freeCameraResource();
        }
        try {
            mCamera = Camera.open(mCameraId);
            // Rotates the preview by 90 degrees for portrait display.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(getHolder());
            mCamera.startPreview();
            // unlock() after starting the preview lets MediaRecorder.setCamera take over the
            // camera. freeCameraResource locks it again before stopping the preview.
            mCamera.unlock();
        } catch (Exception e) {
            LogUtil.e(TAG, "initCamera->exception", e);
            // On failure the partly opened camera is released and mCamera becomes null, so
            // record() will try to open it again.
            freeCameraResource();
            notifyException();
        }
    }

    /**
     * 开始录制
     */
    public void record(OnRecordFinishListener listener) {
        mOnRecordFinishListener = listener;
        try {
            if (mCamera == null) {
                initCamera();
            }
            // Each recording gets a new temp file with a recording prefix and an .mp4 suffix.
            // getRecordFile returns it afterwards.
            mRecordFile = File.createTempFile("recording", ".mp4", getContext().getExternalCacheDir());
            mMediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: camera and sources first, then the output format,
            // then size, bit rate and encoders, then the output file, and finally prepare and
            // start.
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setPreviewDisplay(getHolder().getSurface());
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoSize(640, 480);
            // Target is about 1 Mbps, since 1024 * 1024 = 1,048,576 bits per second.
            mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            // Matches the 90-degree preview: the back camera gets 90 and the front camera, which
            // faces the other way, gets 270.
            mMediaRecorder.setOrientationHint(mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            isRecording = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "record->exception", e);
            // A failure releases the recorder but leaves the camera open, and no timer is started.
            releaseRecord();
            notifyException();
            return;
        }

        // The timer fires at once and then every second. With the default limit of 10, ticks raise
        // the count from 1 to 11, and the 11th tick, about 10 seconds after start, posts the stop.
        mTimeCount = 0;
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimeCount++;
                if (mTimeCount > mRecordMaxTime) {
                    // Posted to the main looper so that stop() and the finish callback run on the
                    // UI thread rather than the timer thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                            if (mOnRecordFinishListener != null) {
                                mOnRecordFinishListener.onRecordFinish();
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * 停止录制
     */
    public void stop() {
        // Cancelling the timer first ends the per-second ticks before the recorder is torn down.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mMediaRecorder != null) {
            try {
                // MediaRecorder.stop() throws when no valid data was recorded, for example when
                // stop follows start at once. The exception is only logged, and release still
                // runs.
                mMediaRecorder.stop();
            } catch (Exception e) {
                LogUtil.w(TAG, "stop->exception: %s", e.getMessage());
            }
        }
        releaseRecord();
        // Cleared even when stop() threw, so the camera can be switched again.
        isRecording = false;
    }

    private void releaseRecord() {
        if (mMediaRecorder != null) {
            // Detaches the preview surface before release. The camera itself stays open for
            // further recordings.
            mMediaRecorder.setPreviewDisplay(null);
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    /**
     * 释放相机
     */
    public void freeCameraResource() {
        // lock() takes the camera back from MediaRecorder before stopPreview and release. Any
        // exception is logged, and mCamera is still set to null.
        if (mCamera != null) {
            try {
                mCamera.lock();
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                LogUtil.w(TAG, "freeCameraResource->exception: %s", e.getMessage());
            }
            mCamera = null;
        }
    }

    /**
     * 切换前后摄像头
     */
    public void changeCamera() {
        // initCamera releases the current camera, which an active recorder is using, so a switch
        // is refused while recording. A switch is also refused on devices with fewer than two
        // cameras.
        if (Camera.getNumberOfCameras() < 2 || isRecording) {
            return;
        }
        mCameraId = mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        initCamera();
    }

    /**
     * 切换闪光灯
     *
     * @return 切换后的模式（"off"或"torch"），不支持闪光灯时为null
     */
    public String changeLightMode() {
        if (mCamera == null) {
            return null;
        }
        try {
            // After initCamera the camera is unlocked for MediaRecorder, so it is locked here to
            // edit parameters and unlocked again before each normal return.
            mCamera.lock();
            Camera.Parameters params = mCamera.getParameters();
            List<String> modes = params.getSupportedFlashModes();
            // Only torch mode counts: a device that lists no flash modes, or none that is torch,
            // gets null.
            if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                mCamera.unlock();
                return null;
            }
            // For example, a current mode of torch gives off, and any other current mode,
            // including off or auto, gives torch.
            String mode = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())
                    ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
            params.setFlashMode(mode);
            mCamera.setParameters(params);
            mCamera.unlock();
            return mode;
        } catch (Exception e) {
            LogUtil.w(TAG, "changeLightMode->exception: %s", e.getMessage());
            return null;
        }
    }

    /**
     * Also applies during a recording already in progress, because each tick compares against this
     * field afresh.
     */
    public void setRecordMaxTime(int seconds) {
        mRecordMaxTime = seconds;
    }

    public int getTimeCount() {
        return mTimeCount;
    }

    public File getRecordFile() {
        return mRecordFile;
    }

    public void setOnExceptionListener(OnRecordExceptionListener listener) {
        mOnExceptionListener = listener;
    }

    /**
     * Called when opening the camera or starting a recording fails.
     */
    private void notifyException() {
        if (mOnExceptionListener != null) {
            mOnExceptionListener.onRecordException();
        }
    }

    /**
     * 录制达到最长时间
     */
    public interface OnRecordFinishListener {
        void onRecordFinish();
    }

    /**
     * 相机或录制出错
     */
    public interface OnRecordExceptionListener {
        void onRecordException();
    }
}
