/*
 * Main-thread handler that drives the scan screen's camera preview through the camera manager held
 * by QRCodeManager. Construction starts the preview and asks for one frame; a decoded result
 * arrives as MSG_DECODE_SUCCEEDED and goes to the activity, while MSG_RESTART_PREVIEW asks for
 * another frame. quitSynchronously stops the preview and drops anything still queued.
 */
package com.sellelor.sdk.control.zbar.lib.decode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sellelor.sdk.control.scan.CaptureActivity;
import com.sellelor.sdk.control.scan.camera.CameraManager;
import com.sellelor.sdk.control.scan.camera.QRCodeManager;

/**
 * 扫码界面的预览控制:创建时开始预览并取第一帧,退出时停止预览
 */
public class CaptureActivityHandler extends Handler {
    public static final int MSG_DECODE_SUCCEEDED = 1;
    public static final int MSG_RESTART_PREVIEW = 2;

    private final CaptureActivity mActivity;

    public CaptureActivityHandler(CaptureActivity activity) {
        // Bound to the main looper, so handleMessage and calls into the activity run on the UI
        // thread whichever thread creates this.
        super(Looper.getMainLooper());
        mActivity = activity;
        CameraManager cameraManager = getCameraManager();
        // Each camera call is skipped when QRCodeManager or its camera manager is null.
        if (cameraManager != null) {
            cameraManager.startPreview();
            cameraManager.requestPreviewFrameShot();
        }
    }

    private CameraManager getCameraManager() {
        QRCodeManager manager = QRCodeManager.getInstance();
        return manager != null ? manager.getCameraManager() : null;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case MSG_DECODE_SUCCEEDED:
                // obj must be the decoded String; any other type throws ClassCastException.
                mActivity.handleDecode((String) message.obj);
                break;
            case MSG_RESTART_PREVIEW:
                CameraManager cameraManager = getCameraManager();
                if (cameraManager != null) {
                    cameraManager.requestPreviewFrameShot();
                }
                break;
            default:
                break;
        }
    }

    public void quitSynchronously() {
        CameraManager cameraManager = getCameraManager();
        if (cameraManager != null) {
            cameraManager.stopPreview();
        }
        // Null removes every pending message and callback, so a result queued before quitting is
        // not delivered.
        removeCallbacksAndMessages(null);
    }
}
