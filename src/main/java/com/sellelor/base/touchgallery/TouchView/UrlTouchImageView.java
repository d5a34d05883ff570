/*
 * Shows one local or remote image, with a play button for media type 3. setUrl stores the media
 * type and starts an ImageLoadTask. Off the main thread, the task resolves a local path, downloads
 * to it through FSDownloader when needed, and decodes the file while reporting read progress. The
 * layout stacks a zoomable image, a horizontal progress bar with a percent label below it, and a
 * centered play button, and the task switches their visibility before and after loading.
 * localPath, mediaType and the listeners are shared between the view and the task, and click,
 * long-click and play listeners are forwarded to the inner views.
 */
package com.sellelor.base.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.local.FSDownloader;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.LocalFileHelper;
import com.sellelor.base.util.ImageUtil;
import com.sellelor.base.util.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 显示本地或网络图片的可缩放视图，网络图片通过FSDownloader下载到本地后显示，视频(mediaType 3)显示播放按钮
 */
public class UrlTouchImageView extends RelativeLayout {

    protected static final String TAG = "UrlTouchImageView";

    /** 视频类型 */
    protected static final int MEDIA_TYPE_VIDEO = 3;

    /** 解码图片的最大像素数 */
    private static final int MAX_PIXELS = 2073600;

    protected Context mContext;
    protected TouchImageView mImageView;
    protected ProgressBar mProgressBar;
    protected TextView mProgressText;
    protected ImageView mPlayBtn;

    protected int mediaType;
    /**
     * Path of the file chosen for decoding; it is written on the background thread and read by
     * getLocalPath and the download listener.
     */
    protected String localPath;
    /**
     * When set, every URL is saved to this same path, so a file already there is decoded without
     * downloading.
     */
    protected String localSavePath;
    /**
     * Must be set before a remote URL loads; with no downloader, every remote load ends as a
     * failure.
     */
    protected FSDownloader downloader;

    private OnDownLoadOverListener downLoadOverListener;
    private View.OnClickListener playBtnClickListener;

    public UrlTouchImageView(Context ctx) {
        super(ctx);
        mContext = ctx;
        init();
    }

    public UrlTouchImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mContext = ctx;
        init();
    }

    /**
     * Children are added in drawing order, so the play button, added last, draws over the image
     * and the progress views.
     */
    protected void init() {
        mImageView = new TouchImageView(mContext);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mImageView.setVisibility(GONE);

        mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        LayoutParams progressParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_VERTICAL);
        int margin = (int) (30 * getResources().getDisplayMetrics().density);
        progressParams.setMargins(margin, 0, margin, 0);
        // The id lets the percent label be placed BELOW the bar.
        mProgressBar.setId(android.R.id.progress);
        addView(mProgressBar, progressParams);

        mProgressText = new TextView(mContext);
        mProgressText.setTextColor(Color.WHITE);
        mProgressText.setGravity(Gravity.CENTER);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(BELOW, android.R.id.progress);
        textParams.addRule(CENTER_HORIZONTAL);
        addView(mProgressText, textParams);

        mPlayBtn = new ImageView(mContext);
        mPlayBtn.setImageResource(android.R.drawable.ic_media_play);
        LayoutParams playParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        playParams.addRule(CENTER_IN_PARENT);
        addView(mPlayBtn, playParams);
        mPlayBtn.setVisibility(GONE);
        // Delegates through the field so the play listener can be set or replaced after init.
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playBtnClickListener != null) {
                    playBtnClickListener.onClick(v);
                }
            }
        });
    }

    public TouchImageView getImageView() {
        return mImageView;
    }

    /**
     * 点击图片时回调
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        super.setOnClickListener(listener);
        if (listener == null) {
            mImageView.setOnViewTapListener(null);
            return;
        }
        // Taps on the zoomable image are reported through the view-tap listener and passed on with
        // this layout as the clicked view.
        mImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                listener.onClick(UrlTouchImageView.this);
            }
        });
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        super.setOnLongClickListener(listener);
        // Long presses on the inner image go to the same listener as long presses on the layout.
        mImageView.setOnLongClickListener(listener);
    }

    public void setOnPlayBtnClickListener(View.OnClickListener listener) {
        this.playBtnClickListener = listener;
    }

    public void setDownLoadOverListener(OnDownLoadOverListener listener) {
        this.downLoadOverListener = listener;
    }

    public void setDownloader(FSDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * 设置网络图片下载后的保存路径，未设置时保存到临时目录
     */
    public void setLocalSavePath(String localSavePath) {
        this.localSavePath = localSavePath;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * @param url       本地路径或网络地址
     * @param mediaType 媒体类型，3为视频
     */
    public void setUrl(String url, int mediaType) {
        // mediaType is stored before execute so onPostExecute reads the value for this load.
        this.mediaType = mediaType;
        new ImageLoadTask().execute(url);
    }

    /**
     * 解码本地图片，读取过程中回调进度
     */
    protected Bitmap decodeFile(String path, InputStreamWrapper.InputStreamProgressListener listener) {
        Bitmap bitmap = null;
        File file = new File(path);
        InputStreamWrapper bis = null;
        try {
            // The wrapper counts bytes read against the file length to report progress while
            // decoding.
            bis = new InputStreamWrapper(new FileInputStream(file), 8192, file.length());
            bis.setProgressListener(listener);
            // Reads the bounds and picks a sample size that keeps the decoded pixel count at or
            // under MAX_PIXELS.
            BitmapFactory.Options opts = ImageUtil.getBitmapOptions(path, MAX_PIXELS);
            // When the bounds read fails, the out sizes are -1 and computeSampleSize returned 1,
            // so a fixed quarter-size sample is used instead.
            if (opts.outWidth == -1 || opts.outHeight == -1) {
                opts.inSampleSize = 4;
            }
            bitmap = BitmapFactory.decodeStream(bis, null, opts);
            bitmap = ImageUtil.rotaingImageView(path, bitmap);
        } catch (Exception e) {
            // A failure is logged, not thrown; the bitmap assigned so far is returned, or null if
            // decoding did not finish.
            Log.e(TAG, "decodeFile->failed: " + e.getMessage());
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    Log.e(TAG, "decodeFile->close failed: " + e.getMessage());
                }
            }
        }
        return bitmap;
    }

    public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {

        private String url;
        /**
         * True only when this task fetched the file, so the download listener is not told about
         * local or already cached files.
         */
        private boolean downloaded;

        @Override
        protected void onPreExecute() {
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(VISIBLE);
            mProgressText.setText("");
            mProgressText.setVisibility(VISIBLE);
            mPlayBtn.setVisibility(GONE);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            if (url == null || url.length() == 0) {
                return null;
            }
            String path = url;
            // An existing local file is decoded in place; anything else is treated as a URL to
            // fetch.
            if (!new File(url).isFile()) {
                // Without a save path, the temp file is named by the MD5 of the URL, so the same
                // URL maps to the same cached file.
                path = localSavePath != null ? localSavePath
                        : LocalFileHelper.getTempFilePath(SecurityUtil.generateMD5(url));
                if (!FileUtil.fileExists(path)) {
                    // A downloader result other than 0 counts as failure, and the task ends with
                    // the error icon.
                    if (downloader == null || downloader.download(url, path) != 0) {
                        Log.w(TAG, "doInBackground->download failed: " + url);
                        return null;
                    }
                    downloaded = true;
                }
            }
            // localPath is written only once a file exists to decode.
            localPath = path;
            return decodeFile(path, new InputStreamWrapper.InputStreamProgressListener() {
                @Override
                public void onProgress(float progress, long bytesRead, long contentLength) {
                    // Converts the read fraction to a percent, e.g. 0.42 gives 42; this tracks
                    // reading the local file, not the download.
                    publishProgress((int) (progress * 100));
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[0];
            mProgressBar.setProgress(progress);
            mProgressText.setText(progress + "%");
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            mProgressBar.setVisibility(GONE);
            mProgressText.setVisibility(GONE);
            mImageView.setVisibility(VISIBLE);
            if (bitmap == null) {
                // CENTER keeps the small error icon at its own size instead of scaling it.
                mImageView.setScaleType(ImageView.ScaleType.CENTER);
                mImageView.setImageResource(android.R.drawable.ic_menu_report_image);
            } else {
                mImageView.setImageBitmap(bitmap);
            }
            if (mediaType == MEDIA_TYPE_VIDEO) {
                // The play button shows for video even when decoding failed.
                mPlayBtn.setVisibility(VISIBLE);
            }
            if (downloaded && downLoadOverListener != null) {
                // Runs on the main thread after the image is set, passing the URL and the file it
                // was saved to.
                downLoadOverListener.notifyDownLoadOver(url, localPath);
            }
        }
    }
}
