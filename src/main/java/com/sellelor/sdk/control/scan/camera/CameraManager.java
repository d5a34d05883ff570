/*
 * Drives the rear camera for QR scanning. openDriver opens the camera once, records the preview
 * size and screen orientation, and attaches the surface. startPreview and stopPreview toggle
 * previewing, and requestPreviewFrameShot arms a one-shot callback that hands a single NV21 frame
 * to the listener given to openDriver. Callers open the camera and start the preview before
 * requesting frames, and must request again for every further frame. getPreviewFrameRect maps the
 * on-screen scan box into frame pixels so decoders can crop it. closeDriver stops the preview and
 * releases the camera.
 */
package com.sellelor.sdk.control.scan.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;

import java.io.IOException;

/**
 * 扫码相机:打开后置摄像头预览,每次请求取一帧(NV21)交给解码
 */
public class CameraManager {
    private static final String TAG = CameraManager.class.getSimpleName();
    /** 界面缩放条的最大档位 */
    private static final int ZOOM_STEPS = 10;

    private final Context mContext;
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private PreviewFrameShotListener mShotListener;
    /**
     * Non-null only between a frame request and its delivery; the callback and stopPreview both
     * clear it.
     */
    private PreviewFrameShotListener mWaitingListener;
    private boolean mPreviewing;
    private boolean mPortrait;
    private int mZoom;
    /**
     * Read once when the camera opens and used for every delivered frame and crop mapping.
     */
    private Size mFrameSize;

    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Read and cleared before delivery, so one request yields at most one frame even if
            // the callback fires again.
            PreviewFrameShotListener listener = mWaitingListener;
            // 每次请求只交出一帧,下一帧等解码失败后再请求
            mWaitingListener = null;
            // Frames that arrive after stopPreview are dropped.
            if (listener != null && mPreviewing && data != null) {
                listener.onPreviewFrame(data, mFrameSize);
            }
        }
    };

    CameraManager(Context context) {
        mContext = context;
    }

    public void openDriver(SurfaceHolder holder, PreviewFrameShotListener listener) {
        mHolder = holder;
        mShotListener = listener;
        try {
            // Calling openDriver again with the camera already open only reattaches the holder and
            // reapplies zoom.
            if (mCamera == null) {
                mCamera = Camera.open();
                // Camera.open returns null when the device has no back-facing camera; the manager
                // then stays closed.
                if (mCamera == null) {
                    return;
                }
                Camera.Parameters parameters = mCamera.getParameters();
                Camera.Size size = parameters.getPreviewSize();
                mFrameSize = new Size(size.width, size.height);
                mPortrait = mContext.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_PORTRAIT;
                // 竖屏时预览画面转90度显示
                mCamera.setDisplayOrientation(mPortrait ? 90 : 0);
            }
            mCamera.setPreviewDisplay(holder);
            // Reapplies the stored zoom so a value set before opening takes effect.
            setZoom(mZoom);
        } catch (IOException | RuntimeException e) {
            CLogCatAdapter.i(TAG, "openDriver failed: " + e.getMessage());
            // Any failure releases the camera and clears the holder and listener, leaving the
            // manager closed.
            closeDriver();
        }
    }

    public void closeDriver() {
        stopPreview();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        mHolder = null;
        mShotListener = null;
    }

    public void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public void stopPreview() {
        if (mCamera != null && mPreviewing) {
            // The callback is removed before stopping so no frame reaches the listener during or
            // after the stop.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        }
        // Reset even without a camera so the next startPreview and frame request begin from a
        // known state.
        mPreviewing = false;
        mWaitingListener = null;
    }

    public void setZoom(int zoom) {
        // Stored even while closed so openDriver applies it later.
        mZoom = zoom;
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.isZoomSupported()) {
            // The UI level 0..10 (ZOOM_STEPS) is scaled linearly onto the camera's range, with
            // multiplication before division to keep precision. For example, level 5 with
            // getMaxZoom 30 gives 5*30/10 = 15, and levels above 10 are clamped to the maximum.
            parameters.setZoom(Math.min(zoom, ZOOM_STEPS) * parameters.getMaxZoom() / ZOOM_STEPS);
            mCamera.setParameters(parameters);
        }
    }

    public int getZoom() {
        return mZoom;
    }

    public void requestPreviewFrameShot() {
        if (mCamera != null && mPreviewing) {
            // Each call arms exactly one frame; after a failed decode the caller must call again.
            mWaitingListener = mShotListener;
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    /**
     * 将界面上的扫描框换算成预览帧中的区域
     */
    public Rect getPreviewFrameRect(Rect viewFrameRect) {
        // Without a known frame size the view rectangle is copied unchanged. Without a usable
        // surface or scan box, the whole frame is returned.
        Size size = mFrameSize;
        Rect surface = mHolder != null ? mHolder.getSurfaceFrame() : null;
        if (size == null) {
            return new Rect(viewFrameRect);
        }
        if (surface == null || surface.width() <= 0 || surface.height() <= 0 || viewFrameRect == null
                || viewFrameRect.isEmpty()) {
            return new Rect(0, 0, size.width, size.height);
        }
        Rect rect;
        // In portrait the preview is rotated 90°, so the view's vertical axis is the frame's
        // horizontal axis and the view's right edge is the frame's top. For example, a surface of
        // 1080x1920, a frame of 1920x1080 and a view box of (216,660,864,1308) give (660,
        // (1080-864)*1080/1080 = 216, 1308, 864).
        if (mPortrait) {
            // 画面转了90度:界面的纵向是帧的横向,界面的右边是帧的上边
            rect = new Rect(viewFrameRect.top * size.width / surface.height(),
                    (surface.width() - viewFrameRect.right) * size.height / surface.width(),
                    viewFrameRect.bottom * size.width / surface.height(),
                    (surface.width() - viewFrameRect.left) * size.height / surface.width());
        } else {
            rect = new Rect(viewFrameRect.left * size.width / surface.width(),
                    viewFrameRect.top * size.height / surface.height(),
                    viewFrameRect.right * size.width / surface.width(),
                    viewFrameRect.bottom * size.height / surface.height());
        }
        // Clipped to the frame, or replaced by the whole frame when there is no overlap, so the
        // crop always passes the bounds check in PlanarYUVLuminanceSource.
        if (!rect.intersect(0, 0, size.width, size.height)) {
            rect.set(0, 0, size.width, size.height);
        }
        return rect;
    }
}
