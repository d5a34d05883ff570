/*
 * Loads one image from the application's assets on a background thread and hands it to every view
 * waiting for that path. LocalBitmapLoader.setAssertBitmap creates the task only for the first
 * pending request of a path and records each requesting ImageView in LocalBitmapLoader.urlMaps.
 * doInBackground decodes and caches the bitmap; onPostExecute, on the main thread, applies it or
 * the fallback resource, then removes the path's entry so a later request starts a new task.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

@NBSInstrumented
class LocalAssertBitmapLoadTask extends AsyncTask<Integer, Void, Bitmap> {
    public static final String TAG = "LocalAssertBitmapLoadTask";

    Context context;
    String path;
    ImageView iv;
    int failedResourceId;

    public LocalAssertBitmapLoadTask(Context c, String path, ImageView iv, int failedResourceId) {
        this.context = c;
        this.path = path;
        this.iv = iv;
        this.failedResourceId = failedResourceId;
    }

    @Override
    protected Bitmap doInBackground(Integer... paras) {
        // Returns null for an empty path, a missing AssetManager or any open or decode failure;
        // only a non-null bitmap is put in the shared cache.
        if (!TextUtils.isEmpty(path)) {
            VideoUtil.isVideo(path);
            AssetManager assmgr = context.getAssets();
            if(assmgr == null){
                return null;
            }
            Bitmap bp = null;
            InputStream is = null;
            try {
                is = assmgr.open(path);
                bp = NBSBitmapFactoryInstrumentation.decodeStream(is);
            } catch (Exception e) {
                LogUtil.e(TAG, "decodeStream Exception:"+ e.getMessage());
            } finally {
                // The stream is closed whether or not decoding succeeded.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LogUtil.e(TAG, "close Exception:" + e.getMessage());
                    }
                }
            }
            if (bp != null) {
                LocalBitmapLoader.addCache(path, bp);
                return bp;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        // If the entry is gone, for instance because LocalBitmapLoader.release cleared urlMaps,
        // the result is not applied to any view.
        if (LocalBitmapLoader.urlMaps.containsKey(path)) {
            Set<ImageView> sets = LocalBitmapLoader.urlMaps.get(path);
            for (ImageView image : sets) {
                // A view bound to another path since it was registered carries that path as its
                // tag and is skipped.
                if (null != path && path.equals(image.getTag())) {
                    if (null != bitmap) {
                        image.setImageBitmap(bitmap);
                    } else {
                        // A failedResourceId of 0 or less means no fallback, so the view keeps
                        // what it already shows.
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
