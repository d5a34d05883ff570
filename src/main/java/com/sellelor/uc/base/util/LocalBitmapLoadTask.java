/*
 * Loads one local file as a bitmap on a background thread and delivers it to every view waiting
 * for that path. LocalBitmapLoader.setBitmap starts it once per pending path; the result is
 * cached, then applied on the main thread to registered views whose tag still matches, with
 * failedResourceId as fallback, before the path's entry is removed.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.Set;

@NBSInstrumented
class LocalBitmapLoadTask extends AsyncTask<Integer, Void, Bitmap> {

    Context context;
    String path;
    ImageView iv;
    int failedResourceId;

    public LocalBitmapLoadTask(Context c, String path, ImageView iv, int failedResourceId) {
        this.context = c;
        this.path = path;
        this.iv = iv;
        this.failedResourceId = failedResourceId;
    }

    @Override
    protected Bitmap doInBackground(Integer... paras) {
        if (!TextUtils.isEmpty(path)) {
            boolean videoFlag = VideoUtil.isVideo(path);
            Bitmap bp = null;
            // Paths VideoUtil.isVideo accepts get a generated thumbnail; other files are decoded
            // with options from LocalBitmapLoader.getOptions, which depend on the screen width.
            if (videoFlag) {
                bp = VideoUtil.generateVideoThumb(path);
            } else {
                bp = NBSBitmapFactoryInstrumentation.decodeFile(path, LocalBitmapLoader.getOptions(context, path));
            }
            // A null result from either branch is not cached and leads to the fallback image in
            // onPostExecute.
            if (bp != null) {
                LocalBitmapLoader.addCache(path, bp);
                return bp;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        if (LocalBitmapLoader.urlMaps.containsKey(path)) {
            Set<ImageView> sets = LocalBitmapLoader.urlMaps.get(path);
            for (ImageView image : sets) {
                // The tag test skips views bound to another path since registration.
                if (null != path && path.equals(image.getTag())) {
                    if (null != bitmap) {
                        image.setImageBitmap(bitmap);
                    } else {
                        if (failedResourceId > 0) {
                            image.setImageBitmap(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(),failedResourceId));
                        }
                    }
                }
            }
            LocalBitmapLoader.urlMaps.remove(path);
        }
    }
}
