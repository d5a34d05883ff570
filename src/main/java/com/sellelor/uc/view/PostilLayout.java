/*
 * Shows an image from a URL or a local path, with numbered circular markers placed over it.
 * setData rebuilds one marker view per PostilDot and starts an ImageLoadTask on the shared thread
 * pool. The task downloads remote images into the cache directory, decodes a downscaled bitmap,
 * and applies it only if its path is still current. onLayout then centers each marker on its
 * percentage position within the image's bounds, so markers track the image size after it loads.
 */
package com.sellelor.uc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.external.common.FSDownloader;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.PostilDot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 带批注点的图片：显示图片（网络地址或本地路径），并在批注位置显示带序号的圆点。
 * 批注点的left、top是相对图片宽高的百分比。
 */
public class PostilLayout extends FrameLayout {

    private static final int DOT_SIZE_DP = 22;

    private ImageView imageView;
    private FSDownloader downloader;
    private String imagePath;
    private List<PostilDot> dots = new ArrayList<PostilDot>();
    private List<TextView> dotViews = new ArrayList<TextView>();

    public PostilLayout(Context context) {
        this(context, null);
    }

    public PostilLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostilLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 下载网络图片使用的下载器
     */
    public void setDownloader(FSDownloader downloader) {
        this.downloader = downloader;
        // Remote images are not loaded without a downloader, so supplying one later retries a path
        // whose image is still missing.
        if (imagePath != null && imageView.getDrawable() == null) {
            loadImage();
        }
    }

    /**
     * @param path 图片网络地址或本地路径
     * @param postilDots 批注点，可为null
     */
    public void setData(String path, List<PostilDot> postilDots) {
        this.imagePath = path;
        this.dots = postilDots != null ? postilDots : new ArrayList<PostilDot>();
        // Old markers are removed first so repeated calls do not stack them; numbering starts at 1
        // in list order.
        for (TextView v : dotViews) {
            removeView(v);
        }
        dotViews.clear();
        float density = getResources().getDisplayMetrics().density;
        // On a screen with density 2, for example, each marker is 44 by 44 pixels.
        int size = (int) (DOT_SIZE_DP * density);
        for (int i = 0; i < dots.size(); i++) {
            TextView dotView = new TextView(getContext());
            dotView.setText(String.valueOf(i + 1));
            dotView.setTextColor(Color.WHITE);
            dotView.setTextSize(11);
            dotView.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor("#ED4014"));
            dotView.setBackgroundDrawable(bg);
            addView(dotView, new LayoutParams(size, size));
            dotViews.add(dotView);
        }
        loadImage();
    }

    private void loadImage() {
        if (imagePath == null) {
            return;
        }
        new ImageLoadTask(imagePath).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = imageView.getWidth();
        int h = imageView.getHeight();
        for (int i = 0; i < dotViews.size() && i < dots.size(); i++) {
            TextView v = dotViews.get(i);
            PostilDot dot = dots.get(i);
            // A 400x300 image at 0,0, a dot at 25 and 50 percent, and a 44-pixel marker give x =
            // 78 and y = 128, so the marker is centered on the point.
            int x = imageView.getLeft() + (int) (w * dot.left / 100) - v.getWidth() / 2;
            int y = imageView.getTop() + (int) (h * dot.top / 100) - v.getHeight() / 2;
            v.layout(x, y, x + v.getWidth(), y + v.getHeight());
        }
    }

    private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String path;

        ImageLoadTask(String path) {
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            String localPath = path;
            if (path.startsWith("http://") || path.startsWith("https://")) {
                if (downloader == null) {
                    return null;
                }
                // The file is named by the URL's hash, and an existing file is reused without
                // downloading; a non-zero download result gives no image.
                File file = new File(getContext().getCacheDir(), "postil_" + Integer.toHexString(path.hashCode()));
                if (!file.exists() && downloader.download(path, file.getAbsolutePath()) != 0) {
                    return null;
                }
                localPath = file.getAbsolutePath();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, options);
            int sample = 1;
            // Doubles the sample size until the longer side fits within 2048: a 5000-pixel side
            // gives 5000, then 2500, then 1250 at sample 4. If the bounds decode failed, the size
            // is not above 2048, so the loop ends at once and the final decode yields null.
            while (Math.max(options.outWidth, options.outHeight) / sample > 2048) {
                sample *= 2;
            }
            // A fresh Options object clears inJustDecodeBounds, so this decode returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeFile(localPath, options);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Drops the result if setData switched to another path in the meantime. requestLayout
            // reruns onLayout so the markers follow the new image size.
            if (bitmap != null && path.equals(imagePath)) {
                imageView.setImageBitmap(bitmap);
                requestLayout();
            }
        }
    }
}
