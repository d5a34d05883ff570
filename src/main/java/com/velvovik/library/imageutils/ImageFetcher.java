/*
 * Loads bitmaps from http(s) URLs or local file paths into ImageViews. loadImage first shows a
 * placeholder chosen by view type and answers from ImageCache when it can. Otherwise it starts an
 * AsyncTask that decodes, downscales, optionally rounds and caches the bitmap before posting it.
 * Every task shares the pause flag and lock, so setPauseWork(true) holds tasks before they decode
 * and setPauseWork(false) releases them. setExitTasksEarly(true) makes pending tasks drop their
 * result, and caching happens only after addImageCache.
 */
package com.velvovik.library.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.velvovik.library.net.NetConnection;
import com.velvovik.library.util.Util;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.InputStream;

/**
 * 按地址或本地路径加载缩略图到 ImageView；加载前按 ImageView 的 tag（0 图片，1 psd，2 ai）显示默认图
 */
public class ImageFetcher {

    private final Context mContext;
    private final int mImageSize;
    private ImageCache mImageCache;
    private int[] mDefaultSourceIds = new int[3];
    private volatile boolean mExitTasksEarly;
    private volatile boolean mPauseWork;
    private final Object mPauseLock = new Object();

    public ImageFetcher(Context context, int imageSize) {
        mContext = context.getApplicationContext();
        mImageSize = imageSize;
    }

    public void addImageCache(Context context, String dirName) {
        mImageCache = new ImageCache(context, dirName);
    }

    public void setDefaultSourceId(int aiId, int psdId, int imgId) {
        // The arguments come in the order ai, psd, img, but the array is stored as img, psd, ai so
        // it lines up with the tag indices 0, 1, 2 used in loadImage.
        mDefaultSourceIds = new int[]{imgId, psdId, aiId};
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        // Also unpauses, so tasks waiting on the lock wake up and see the exit flag instead of
        // blocking.
        setPauseWork(false);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                // Wakes every task waiting in doInBackground; pausing needs no notify because
                // tasks check the flag before they wait.
                mPauseLock.notifyAll();
            }
        }
    }

    public void flushCache() {
        if (mImageCache != null) {
            mImageCache.clearMemory();
        }
    }

    public void closeCache() {
        flushCache();
        // Tasks already started keep their own captured reference; later loads skip caching
        // entirely.
        mImageCache = null;
    }

    public void loadImage(final String path, final ImageView imageView, final boolean round) {
        Object tag = imageView.getTag();
        // Any tag that is not an Integer in 0..2 falls back to index 0, the image placeholder.
        int index = tag instanceof Integer && (Integer) tag >= 0 && (Integer) tag < 3 ? (Integer) tag : 0;
        if (mDefaultSourceIds[index] != 0) {
            imageView.setImageResource(mDefaultSourceIds[index]);
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // Captured once, so the task keeps using the same cache even if closeCache runs meanwhile.
        final ImageCache cache = mImageCache;
        // The suffix keeps round and square versions of the same path as separate cache entries.
        final String key = round ? path + "#round" : path;
        // Stored under the view id so it does not overwrite the plain tag that holds the file
        // type; onPostExecute compares against it to drop results for a view since reused for
        // another path.
        imageView.setTag(imageView.getId(), path);
        Bitmap cached = cache == null ? null : cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                synchronized (mPauseLock) {
                    // Loops because wait can return while still paused; cancellation also ends the
                    // wait.
                    while (mPauseWork && !isCancelled()) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                }
                // Checked after the pause, so a task released by setExitTasksEarly(true) does no
                // decoding.
                if (mExitTasksEarly) {
                    return null;
                }
                Bitmap bitmap = decode(path);
                if (bitmap != null && round) {
                    bitmap = Util.makeRoundBitmap(bitmap, mContext, false);
                }
                if (bitmap != null && cache != null) {
                    cache.put(key, bitmap);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Skips the bitmap if loading was aborted or the view now shows another path; a
                // result already put in the cache stays there.
                if (bitmap != null && !mExitTasksEarly && path.equals(imageView.getTag(imageView.getId()))) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute();
    }

    private Bitmap decode(String path) {
        try {
            // Remote paths are downloaded with a fresh OkHttp client, and the response body is
            // closed whether or not decoding succeeds.
            if (path.startsWith("http://") || path.startsWith("https://")) {
                Request request = new Request.Builder().url(path).get().build();
                Response response = NetConnection.getOkHttpClient().newCall(request).execute();
                InputStream is = response.body().byteStream();
                try {
                    return scale(BitmapFactory.decodeStream(is));
                } finally {
                    response.body().close();
                }
            }
            File file = new File(path);
            // Anything else is treated as a local file path; a missing file, or an exception in
            // either branch, yields null.
            return file.exists() ? scale(Util.decodeSampledBitmapFromFile(file)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private Bitmap scale(Bitmap bitmap) {
        // Returns the bitmap unchanged when scaling is off (size <= 0) or it already fits a size x
        // size square; smaller images are never enlarged.
        if (bitmap == null || mImageSize <= 0 || (bitmap.getWidth() <= mImageSize && bitmap.getHeight() <= mImageSize)) {
            return bitmap;
        }
        // Takes the tighter of the two ratios to keep the aspect ratio: 800x400 at size 200 gives
        // min(0.25, 0.5) = 0.25, so 200x100.
        float ratio = Math.min((float) mImageSize / bitmap.getWidth(), (float) mImageSize / bitmap.getHeight());
        // Math.max keeps each side at least 1 pixel; for example 1000x2 at size 100 becomes 100x1
        // instead of 100x0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * ratio)),
                Math.max(1, (int) (bitmap.getHeight() * ratio)), true);
    }
}
