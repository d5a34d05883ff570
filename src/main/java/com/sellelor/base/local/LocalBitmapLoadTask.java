/*
 * Loads a bitmap from a local file path on a background thread. For paths that MediaType classes
 * as video it makes a video thumbnail; for other paths it decodes the file with options from
 * LocalBitmapLoader.getOptions. Successful results go into LocalBitmapLoader's memory cache.
 * onPostExecute then delivers the bitmap, or a fallback resource, to every ImageView registered
 * under the path in the shared urlMaps whose tag still equals the path, and drops the entry.
 */
package com.sellelor.base.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sellelor.base.util.VideoUtil;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.Iterator;
import java.util.Set;

@NBSInstrumented
class LocalBitmapLoadTask extends AsyncTask<Integer, Void, Bitmap>{

	String path;

    ImageView iv;

    Context context;

    int failedResourceId;

    public LocalBitmapLoadTask(Context context, String path, ImageView iv, int failedResourceId) {
        this.context = context;
        this.path = path;
        this.iv = iv;
        this.failedResourceId = failedResourceId;
    }

	@Override
	protected Bitmap doInBackground(Integer... params) {
        Bitmap bitmap = null;
        if(!TextUtils.isEmpty(path)) {
            boolean isVideo = MediaType.isVideoFileType(path);
            if(isVideo)
                bitmap = VideoUtil.generateVideoThumb(path);
            else
                bitmap = NBSBitmapFactoryInstrumentation.decodeFile(path, LocalBitmapLoader.getOptions(context, path));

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
                // Views tagged with a different path since they were registered are skipped, so a
                // stale result never replaces their newer image.
                String objUrl = (String) iv.getTag();
                if(path != null && path.equals(objUrl)) {
                    if(bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    } else {
                        // A failedResourceId of zero or less leaves a failed view's current image
                        // unchanged.
                        if(failedResourceId > 0) {
                            iv.setImageBitmap(NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(),failedResourceId));
                        }
                    }
                }
            }
            // Dropping the entry ends this load; a later setBitmap for the same path starts a new
            // task.
            LocalBitmapLoader.urlMaps.remove(path);
		}
	}
	

}
