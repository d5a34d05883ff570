/*
 * Zoomable image page that turns a data object into a local file and decodes it off the main
 * thread. setData shows a placeholder, cancels any earlier load and starts a task. The task's
 * background step resolves a file through getLocalFile and decodes a sampled bitmap, and the
 * result is shown only if decoding worked. getLocalFile handles three kinds of data. Local data is
 * used directly. Library files use a hash-keyed big-thumb cache, filled by decrypting the local
 * cache copy or by downloading. Plain URLs use a cache keyed by the URL's hash.
 */
package com.velvovik.cloud.gallery.touchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.cache.CacheEncryptHelper;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.LocalFileData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.imageutils.AsyncTask;
import com.velvovik.library.net.NetConnection;
import com.velvovik.library.util.SHA1;
import com.velvovik.library.util.Util;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoView;

/**
 * 可缩放的图片页：本地文件直接显示；库中的图片或图片地址先下载到大图缓存再显示
 */
public class UrlTouchImageView extends PhotoView {

    private OnClickListener mClickListener;
    private AsyncTask<Void, Void, Bitmap> mLoadTask;

    public UrlTouchImageView(Context context) {
        super(context);
    }

    public UrlTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        mClickListener = listener;
        // Clicks arrive through PhotoView's view-tap callback and are forwarded to the stored
        // listener, which may be null.
        setOnViewTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (mClickListener != null) {
                    mClickListener.onClick(view);
                }
            }
        });
    }

    /**
     * @param data FileData、LocalFileData 或图片地址
     */
    public void setData(final Object data, int mode) {
        // The placeholder stays until a bitmap arrives; if loading fails it remains, because a
        // null bitmap is ignored.
        setImageResource(R.drawable.ic_img);
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }
        mLoadTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                File file = getLocalFile(data);
                return file == null ? null : Util.decodeSampledBitmapFromFile(file);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    setImageBitmap(bitmap);
                }
            }
        };
        mLoadTask.execute();
    }

    private File getLocalFile(Object data) {
        if (data instanceof LocalFileData) {
            return new File(((LocalFileData) data).getFullpath());
        }
        if (data instanceof FileData) {
            FileData fileData = (FileData) data;
            File cache = new File(YKConfig.getLocalFilePath(fileData.getFilehash()));
            File bigThumb = new File(YKConfig.getBigThumbPath(fileData.getFilehash()));
            // An existing big thumb is reused instead of decrypting or downloading again.
            if (bigThumb.exists()) {
                return bigThumb;
            }
            // The local cache copy is decrypted into the big-thumb path; if decrypt reports
            // failure, the code falls through to downloading.
            if (cache.exists() && CacheEncryptHelper.getInstance().decrypt(cache, bigThumb)) {
                return bigThumb;
            }
            String[] urls = YKHttpEngine.getInstance().getDownloadFileUrlByFileHash(fileData.getMountId(),
                    fileData.getFilehash());
            // Only the first returned URL is tried; no URL means no image and the placeholder
            // stays.
            return urls == null || urls.length == 0 ? null : download(urls[0], bigThumb);
        }
        if (data instanceof String && !TextUtils.isEmpty((String) data)) {
            String url = (String) data;
            // The URL's SHA1 hex plus the "_url" suffix names the cache file, keeping URL entries
            // apart from file-hash entries.
            File bigThumb = new File(YKConfig.getBigThumbPath(SHA1.hex_sha1(url) + "_url"));
            return bigThumb.exists() ? bigThumb : download(url, bigThumb);
        }
        return null;
    }

    /**
     * Blocking download of url into target. It returns target after a 200 reply and null
     * otherwise, so it must run off the main thread.
     */
    private static File download(String url, File target) {
        try {
            Request request = new Request.Builder().url(url).get().build();
            Response response = NetConnection.getOkHttpClient().newCall(request).execute();
            if (response.code() != 200) {
                // The body is closed on the non-200 path too, so the connection is released.
                response.body().close();
                return null;
            }
            InputStream is = response.body().byteStream();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
                response.body().close();
            }
            return target;
        } catch (Exception e) {
            // A partly written file is deleted so a later exists() check does not take it for a
            // complete thumbnail.
            target.delete();
            return null;
        }
    }
}
