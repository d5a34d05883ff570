/*
 * Loads a local file into the zoomable image view on a background task, reusing the parent class's
 * loading flow but reading from disk. setUrl picks one of two tasks by media type, starts it, then
 * stores the type in the inherited field. The video task grabs a single frame; the image task
 * decodes the file through a progress-reporting stream, then applies rotation. Either task returns
 * null when loading throws.
 */
package com.sellelor.base.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.Log;

import com.sellelor.base.util.ImageUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.io.FileInputStream;

public class FileTouchImageView extends UrlTouchImageView {

    public FileTouchImageView(Context ctx){
        super(ctx);
    }

    public FileTouchImageView(Context ctx, AttributeSet attrs){
        super(ctx, attrs);
    }

    @Override
    public void setUrl(String url, int mediaType) {
        // media type 3 is a video: load a snapshot frame instead of the file itself
        if(mediaType == 3) {
            new VideoSnapLoadTask().execute(url);
        } else {
            new ImageLoadTask().execute(url);
        }
        this.mediaType = mediaType;
    }

    public class VideoSnapLoadTask extends UrlTouchImageView.ImageLoadTask{

        @Override
        protected Bitmap doInBackground(String... params) {
            String pathName = params[0];
            Bitmap bitmap = null;
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            try {
                media.setDataSource(pathName);
                // With no time argument the retriever chooses which frame to return.
                bitmap = media.getFrameAtTime();
            } catch (Exception ex) {
                Log.e("FileTouchImageView", "exception", ex);
            } finally {
                try {
                    // Released in finally so the retriever is freed even when setDataSource
                    // throws; errors from release are swallowed so the result still returns.
                    media.release();
                } catch (Exception ex) {
                }
            }
            return bitmap;
        }
    }


    @NBSInstrumented
    public class ImageLoadTask extends UrlTouchImageView.ImageLoadTask {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            String imgUrl = params[0];

            Log.d(TAG, "doInBackground->loadImage: " + imgUrl);

            FileInputStream fis = null;
            try {
                // Set before the file is opened, so the inherited path holds the value even if
                // decoding later fails.
                localPath = imgUrl;
                File file = new File(imgUrl);

                fis = new FileInputStream(file);
                // The file length is passed as the total so the wrapper can report the fraction
                // read.
                InputStreamWrapper bis = new InputStreamWrapper(fis, 8192, file.length());

                bis.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
                    @Override
                    public void onProgress(float progress, long bytesRead, long content_length) {
                        // The fraction becomes a truncated percentage, e.g. 0.5 gives 50 and 0.999
                        // gives 99.
                        publishProgress((int) (progress * 100));
                    }
                });

                BitmapFactory.Options opts = ImageUtil.getBitmapOptions(imgUrl, 2073600);
                // An existing file with -1 bounds falls back to sampling by 4, so a 4000x3000
                // image decodes at 1000x750.
                if(file.exists() && (opts.outWidth == -1 || opts.outHeight == -1)) {
                    opts.inSampleSize = 4;
                }
                bitmap = NBSBitmapFactoryInstrumentation.decodeStream(bis, null, opts);

                // 处理图片旋转
                bitmap = ImageUtil.rotaingImageView(imgUrl, bitmap);

                Log.d(TAG, "loading bitmap, bm.length = " + bitmap.getByteCount() + ", bm.width = " + bitmap.getWidth() + ", bm.heigth = " + bitmap.getHeight());

                bis.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every outcome, covering the case where an exception skips the wrapper's
                // close.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            return bitmap;
        }

    }

}
