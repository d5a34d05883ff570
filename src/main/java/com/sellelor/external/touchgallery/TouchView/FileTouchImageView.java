/*
 * Loads a bitmap from a local file path on a background task for the touch image view. Media type
 * 3 takes one frame from a video, and any other type decodes the file as an image. The image path
 * wraps the file stream so read progress is published as a whole percentage while decoding. Both
 * tasks extend UrlTouchImageView.ImageLoadTask and override only doInBackground, so they inherit
 * the rest of that task's steps.
 */
package com.sellelor.external.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.Log;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.io.FileInputStream;

public class FileTouchImageView extends UrlTouchImageView
{

    public FileTouchImageView(Context ctx)
    {
        super(ctx);
    }

    public FileTouchImageView(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);
    }

    /**
     * The task is started before mediaType is stored on the view, and each call starts a new task.
     */
    @Override
    public void setUrl(String imageUrl, int mediaType)
    {

        // media type 3 is a video: load a frame snapshot instead of the file itself
        if (mediaType == 3)
        {
            new VideoSnapLoadTask().execute(imageUrl);
        }
        else
        {
            new  ImageLoadTask().execute(imageUrl);
        }

        this.mediaType = mediaType;
    }

    public class VideoSnapLoadTask extends UrlTouchImageView.ImageLoadTask
    {

        @Override
        protected Bitmap doInBackground(String... strings)
        {
            String path = strings[0];
            Bitmap bm = null;
            // The retriever is released in finally whether or not setDataSource or frame
            // extraction throws. Any failure is logged and yields a null bitmap.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                retriever.setDataSource(path);
                // With no time argument, the platform picks which frame to return.
                bm = retriever.getFrameAtTime();
            }
            catch (Exception e)
            {
                Log.e("FileTouchImageView", "exception", e);
            }
            finally
            {
                try
                {
                    retriever.release();
                }
                catch (Exception e)
                {
                    // Ignore failures while cleaning up.
                }
            }

            return bm;
        }
    }

    @NBSInstrumented
    public class ImageLoadTask extends UrlTouchImageView.ImageLoadTask
    {
        @Override
        protected Bitmap doInBackground(String... strings)
        {
            String path = strings[0];
            LogUtil.d(TAG, "doInBackground->loadImage: " + path);

            Bitmap bm = null;
            FileInputStream fis = null;
            try
            {
                File file = new File(path);
                fis = new FileInputStream(file);
                // The wrapper reads in 8192-byte chunks and is given the file length as the total,
                // which it uses when reporting progress.
                InputStreamWrapper bis = new InputStreamWrapper(fis, 8192, file.length());
                bis.setProgressListener(new InputStreamWrapper.InputStreamProgressListener()
                {
                    @Override
                    public void onProgress(float progressValue, long bytesLoaded, long bytesTotal)
                    {
                        //准备加载过程中，设置图片进度
                        int progressInt = (int)(progressValue * 100);
                        ImageLoadTask.this.publishProgress(progressInt);
                    }
                });

                // The bounds come from the path before the stream is read, so the read position of
                // the wrapped stream is untouched.
                BitmapFactory.Options options = ImageUtil.getBitmapOptions(path, 2073600);
                // When the file exists but its bounds can't be read (-1), the code decodes at a
                // sample size of 4. That gives a quarter of the width and height, and 1/16 of the
                // pixels.
                if (file.exists() && (options.outWidth == -1 || options.outHeight == -1))
                    options.inSampleSize = 4;
                // Decoding reads from the wrapper rather than fis, so the progress listener fires
                // while bytes are being read.
                bm = NBSBitmapFactoryInstrumentation.decodeStream(bis, null, options);
                // The result of ImageUtil.rotaingImageView replaces bm, so whatever it returns for
                // a null bitmap is what the task returns.
                bm = ImageUtil.rotaingImageView(path, bm);
                if( bm != null ) {
                    LogUtil.d(TAG, "loading bitmap, bm.length = " + bm.getByteCount()
                            +", bm.width = " + bm.getWidth() + ", bm.heigth = " + bm.getHeight());
                }
                // The wrapper is closed only when no exception occurs, while the finally block
                // closes fis in every case.
                bis.close();
            }
            catch (Exception e)
            {
                // After an exception, bm keeps whatever it held at that point. That is null if
                // decoding never finished, or the unrotated bitmap if only the rotation step
                // failed.
                e.printStackTrace();
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (Exception e)
                    {
                        // Ignore failures while cleaning up.
                    }
                }
            }
            return bm;
        }
    }
}
