/*
 * Holds one process-wide CameraManager. The first getInstance(mode, context) call creates it, and
 * every call with a mode overwrites the stored mode. The no-argument getInstance returns null
 * until that first call has happened. initCamera only forwards to openDriver.
 */
package com.sellelor.sdk.control.scan.camera;

import android.content.Context;
import android.view.SurfaceHolder;

/**
 * 扫码用的相机管理入口
 */
public class QRCodeManager {
    /**
     * Mode values that getInstance stores and getMode returns.
     */
    public static final int ZBar = 0;
    public static final int ZXing = 1;

    private static QRCodeManager mInstance;
    private final CameraManager mCameraManager;
    private int mMode;

    private QRCodeManager(Context context) {
        mCameraManager = new CameraManager(context);
    }

    public static synchronized QRCodeManager getInstance(int mode, Context context) {
        if (mInstance == null) {
            // The application context is used so the singleton does not keep the caller's context.
            mInstance = new QRCodeManager(context.getApplicationContext());
        }
        mInstance.mMode = mode;
        return mInstance;
    }

    public static synchronized QRCodeManager getInstance() {
        return mInstance;
    }

    public int getMode() {
        return mMode;
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public void initCamera(SurfaceHolder holder, PreviewFrameShotListener listener) {
        mCameraManager.openDriver(holder, listener);
    }
}
