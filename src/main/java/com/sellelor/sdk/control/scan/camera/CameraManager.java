/*
 * Stands in for the camera device: the "preview" is a still image, read from scan_frame.png in the
 * app's files directory (or its external files directory), turned into an NV21 frame and handed to
 * the listener on each requestPreviewFrameShot while previewing. The frame is decoded for real.
 */
package com.sellelor.sdk.control.scan.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.File;

public class CameraManager {
    public static final String FRAME_FILE_NAME = "scan_frame.png";
    private static final long FRAME_INTERVAL = 300L;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SurfaceHolder mHolder;
    private PreviewFrameShotListener mListener;
    private boolean mPreviewing;
    private int mZoom;
    private Size mFrameSize;

    private final Runnable mShot = new Runnable() {
        @Override
        public void run() {
            deliverFrame();
        }
    };

    CameraManager(Context context) {
        mContext = context;
    }

    public void openDriver(SurfaceHolder holder, PreviewFrameShotListener listener) {
        mHolder = holder;
        mListener = listener;
    }

    public void closeDriver() {
        stopPreview();
        mHolder = null;
        mListener = null;
    }

    public void startPreview() {
        mPreviewing = true;
    }

    public void stopPreview() {
        mPreviewing = false;
        mHandler.removeCallbacks(mShot);
    }

    public void setZoom(int zoom) {
        mZoom = zoom;
    }

    public int getZoom() {
        return mZoom;
    }

    public void requestPreviewFrameShot() {
        mHandler.removeCallbacks(mShot);
        mHandler.postDelayed(mShot, FRAME_INTERVAL);
    }

    /**
     * 将界面上的扫描框换算成预览帧中的区域
     */
    public Rect getPreviewFrameRect(Rect viewFrameRect) {
        Size size = mFrameSize != null ? mFrameSize : loadFrameSize();
        if (size == null) {
            return new Rect(viewFrameRect);
        }
        Rect surface = mHolder != null ? mHolder.getSurfaceFrame() : null;
        if (surface == null || surface.width() <= 0 || surface.height() <= 0 || viewFrameRect == null) {
            return new Rect(0, 0, size.width, size.height);
        }
        Rect rect = new Rect(viewFrameRect.left * size.width / surface.width(),
                viewFrameRect.top * size.height / surface.height(),
                viewFrameRect.right * size.width / surface.width(),
                viewFrameRect.bottom * size.height / surface.height());
        if (!rect.intersect(0, 0, size.width, size.height)) {
            rect.set(0, 0, size.width, size.height);
        }
        return rect;
    }

    private File frameFile() {
        File file = new File(mContext.getFilesDir(), FRAME_FILE_NAME);
        if (!file.exists() && mContext.getExternalFilesDir(null) != null) {
            file = new File(mContext.getExternalFilesDir(null), FRAME_FILE_NAME);
        }
        return file;
    }

    private Size loadFrameSize() {
        File file = frameFile();
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        mFrameSize = new Size(options.outWidth, options.outHeight);
        return mFrameSize;
    }

    private void deliverFrame() {
        if (!mPreviewing || mListener == null) {
            return;
        }
        File file = frameFile();
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap == null) {
            // 没有画面,稍后再取
            requestPreviewFrameShot();
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            nv21[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        for (int i = width * height; i < nv21.length; i++) {
            nv21[i] = (byte) 128;
        }
        mFrameSize = new Size(width, height);
        mListener.onPreviewFrame(nv21, mFrameSize);
    }
}
