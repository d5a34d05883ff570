/*
 * Coordinates loading local file and asset bitmaps into ImageViews in the background. setBitmap
 * and setAssertBitmap tag each view with its path and add it to urlMaps, but start a task only for
 * the first request per path, so views asking for the same path at once share one decode. The
 * tasks fill the LRU memory cache through addCache and clear the urlMaps entry when they finish.
 * release shuts the pool down and drops the waiting views and the cache; the next request
 * recreates the pool, and the next addCache rebuilds the cache.
 */
package com.sellelor.base.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.WindowManager;
import android.widget.ImageView;

import com.sellelor.base.util.ImageUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LocalBitmapLoader {

    /**
     * Created lazily, and recreated whenever it is null or shut down, with 5 core threads, a
     * maximum of 10, and a queue capacity of Integer.MAX_VALUE.
     */
    private static ExecutorService THREAD_POOL;// 线程池
    /**
     * Maps each path with a load in flight to the views waiting for it; a present key means a task
     * is already queued or running. The tasks read and remove entries only in onPostExecute, on
     * the main thread.
     */
    public static Map<String, Set<ImageView>> urlMaps = new HashMap<String, Set<ImageView>>();

    public static void setBitmap(Context context, String path, ImageView iv, int failedResourceId) {
        if (THREAD_POOL == null || THREAD_POOL.isShutdown()) {
            THREAD_POOL = (new ThreadPoolExecutor(5, 10, 10L, TimeUnit.SECONDS,
                    new BlockingLifoQueue<Runnable>(Integer.MAX_VALUE)));
        }

        // A path that is already loading only gains another waiting view; setting its tag lets the
        // task's tag check accept it.
        if (urlMaps.containsKey(path)) {
            Set<ImageView> ivs = urlMaps.get(path);
            iv.setTag(path);
            ivs.add(iv);
        } else {
            Set<ImageView> ivs = new HashSet<ImageView>();
            ivs.add(iv);
            urlMaps.put(path, ivs);
            iv.setTag(path);
            // The first request for a path creates the set and starts the single task that serves
            // every view added before it completes.
            LocalBitmapLoadTask task = new LocalBitmapLoadTask(context, path, iv, failedResourceId);
            task.executeOnExecutor(THREAD_POOL);
        }
    }

    /**
     * Same flow as setBitmap, but the path names an asset read through AssetManager instead of a
     * file.
     */
    public static void setAssertBitmap(Context context, String path, ImageView iv, int failedResourceId) {
        if (THREAD_POOL == null || THREAD_POOL.isShutdown()) {
            THREAD_POOL = (new ThreadPoolExecutor(5, 10, 10L, TimeUnit.SECONDS,
                    new BlockingLifoQueue<Runnable>(Integer.MAX_VALUE)));
        }

        if (urlMaps.containsKey(path)) {
            Set<ImageView> ivs = urlMaps.get(path);
            iv.setTag(path);
            ivs.add(iv);
        } else {
            Set<ImageView> ivs = new HashSet<ImageView>();
            ivs.add(iv);
            urlMaps.put(path, ivs);
            iv.setTag(path);
            LocalAssertBitmapLoadTask task = new LocalAssertBitmapLoadTask(context, path, iv, failedResourceId);
            task.executeOnExecutor(THREAD_POOL);
        }
    }

    public static void release() {
        if (THREAD_POOL != null) {
            THREAD_POOL.shutdown();
            THREAD_POOL = null;
        }
        urlMaps.clear();
        // Clearing the cache under the class lock keeps this from interleaving with addCache,
        // which is synchronized on the same class.
        synchronized (LocalBitmapLoader.class) {
            mMemoryCache = null;
        }
    }

    private static LruCache<String, Bitmap> mMemoryCache;

    public synchronized static void addCache(String key, Bitmap bitmap) {
        if (mMemoryCache == null) {
            // The cache holds up to one eighth of the VM's maximum heap, measured in bytes; for
            // example, a 256 MB heap allows 32 MB of bitmaps before the least recently used ones
            // are evicted.
            final int maxMemory = (int) Runtime.getRuntime().maxMemory();
            final int cacheSize = maxMemory / 8;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in bytes rather than
                    // number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
        mMemoryCache.put(key, bitmap);
    }

    public static Bitmap getBitmapFromCache(String key) {
        // Returns null before the first addCache and after release.
        return (mMemoryCache != null ? mMemoryCache.get(key) : null);
    }

    private static int maxPixels;
    public static BitmapFactory.Options getOptions(Context context, String filePath) {
        BitmapFactory.Options options = null;
        // maxPixels is computed once and then reused; for example, a 1080-pixel-wide display gives
        // a maxWidth of 360 and a budget of 360 * 360 = 129600 pixels.
        if(maxPixels <= 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int maxWidth = wm.getDefaultDisplay().getWidth() / 3;
            maxPixels = maxWidth * maxWidth;
        }
        options = ImageUtil.getBitmapOptions(filePath, maxPixels);
        return options;
    }
}
