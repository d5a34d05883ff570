/*
 * Decodes an image from the app's assets on a background thread, caches it, and then, on the main
 * thread, shows it in every ImageView still waiting for that asset path. LocalBitmapLoader
 * registers the waiting views in its shared urlMaps and starts the task. doInBackground opens and
 * decodes the asset and adds the result to LocalBitmapLoader's cache. onPostExecute hands the
 * bitmap, or a fallback resource, to the matching views and removes the path's entry, so a later
 * request starts a new load.
 */
package com.sellelor.base.local;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sellelor.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

@NBSInstrumented
class LocalAssertBitmapLoadTask extends AsyncTask<Integer, Void, Bitmap>{

    public static final String TAG = "LocalAssertBitmapLoadTask";

    String path;

    ImageView iv;

    Context context;

    /**
     * Drawable resource shown when loading fails; zero or below means no fallback, and the view
     * keeps its current image.
     */
    int failedResourceId;

    public LocalAssertBitmapLoadTask(Context context, String path, ImageView iv, int failedResourceId) {
        this.context = context;
        this.path = path;
        this.iv = iv;
        this.failedResourceId = failedResourceId;
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(path)) {
            MediaType.isVideoFileType(path);

                AssetManager assmgr = context.getAssets();
                // Returning null here skips the cache, and onPostExecute then falls back to
                // failedResourceId for the waiting views.
                if (assmgr == null) {
                    return null;
                }
                InputStream is = null;
                try {
                    is = assmgr.open(path);
                    bitmap = NBSBitmapFactoryInstrumentation.decodeStream(is);
                } catch (Exception e) {
                    LogUtil.e(TAG, "decodeStream Exception:" + e.getMessage());

                } finally {
                    // The stream is closed whether decoding succeeded or not; is stays null if
                    // open itself threw.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            LogUtil.e(TAG, "close Exception:" + e.getMessage());
                        }
                    }
                }
            // Only successful decodes are cached, so a failed path is loaded again on a later
            // request.
            if(bitmap != null){
                LocalBitmapLoader.addCache(path, bitmap);
            }
        }
        return bitmap;
    }


    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if(LocalBitmapLoader.urlMaps.containsKey(path)) {
            Set<ImageView> ivs = LocalBitmapLoader.urlMaps.get(path);
            Iterator<ImageView> iter = ivs.iterator();
            while(iter.hasNext()) {
                ImageView iv = iter.next();
                // A view registered for this path may since have been tagged with another path;
                // the tag check skips such views so a late result does not overwrite a newer
                // image.
                String objUrl = (String) iv.getTag();
                if(path != null && path.equals(objUrl)) {
                    if(bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    } else {
                        if(failedResourceId > 0) {
                            iv.setImageBitmap(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(),failedResourceId));
                        }
                    }
                }
            }
            // Removing the entry lets the next setAssertBitmap call for this path start a fresh
            // task instead of joining this finished one.
            LocalBitmapLoader.urlMaps.remove(path);
        }
    }


}
