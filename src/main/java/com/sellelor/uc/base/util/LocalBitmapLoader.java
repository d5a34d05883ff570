/*
 * Loads bitmaps for ImageViews from files or assets off the caller's thread, merging requests for
 * the same path. Each request tags the view with its path and adds it to urlMaps; only the first
 * request for a path starts a task, which later updates every registered view whose tag still
 * matches and then removes the entry. The thread pool and the LRU memory cache are created lazily,
 * and release drops both and clears urlMaps, so they are rebuilt on next use.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LocalBitmapLoader {
	private static ExecutorService THREAD_POOL;
	/**
	 * An entry exists from a path's first request until its task's onPostExecute removes it; its
	 * presence is what stops a second task for that path.
	 */
	public static Map<String,Set<ImageView>> urlMaps = new HashMap<String,Set<ImageView>>();
	private static LruCache<String,Bitmap> mMemoryCache;
	private static int maxPixels;

	/*
	 * Load File Bitmap
	 */
	public static void setBitmap(Context c, String path, ImageView iv, int failedResourceId) {
		if (THREAD_POOL == null || THREAD_POOL.isShutdown()) {
			THREAD_POOL = new ThreadPoolExecutor(5, 10, 10,TimeUnit.SECONDS, new BlockingLifoQueue<Runnable>(Integer.MAX_VALUE));
		}
		// A pending path only gains another view, and the HashSet ignores a view added twice. A
		// view waiting on path A and then requested for B sits in both sets, but its tag is B, so
		// A's task skips it.
		if (urlMaps.containsKey(path)) {
			Set<ImageView> sets = urlMaps.get(path);
			iv.setTag(path);
			sets.add(iv);
		} else {
			Set<ImageView> sets = new HashSet<ImageView>();
			sets.add(iv);
			urlMaps.put(path, sets);
			iv.setTag(path);
			LocalBitmapLoadTask task = new LocalBitmapLoadTask(c, path, iv, failedResourceId);
            task.executeOnExecutor(THREAD_POOL);
		}
	}

	/*
	 * Load Asset Bitmap
	 */
	public static void setAssertBitmap(Context c, String path, ImageView iv, int failedResourceId) {
		if (THREAD_POOL == null || THREAD_POOL.isShutdown()) {
			THREAD_POOL = new ThreadPoolExecutor(5, 10, 10,TimeUnit.SECONDS, new BlockingLifoQueue<Runnable>(Integer.MAX_VALUE));
		}
		
		if (urlMaps.containsKey(path)) {
			Set<ImageView> sets = urlMaps.get(path);
			iv.setTag(path);
			sets.add(iv);
		} else {
			Set<ImageView> sets = new HashSet<ImageView>();
			sets.add(iv);
			urlMaps.put(path, sets);
			iv.setTag(path);
			LocalAssertBitmapLoadTask task = new LocalAssertBitmapLoadTask(c, path, iv, failedResourceId);
            task.executeOnExecutor(THREAD_POOL);
		}
	}

    public static void release() {
        if (THREAD_POOL != null) {
            // shutdown still runs queued tasks, but because urlMaps is cleared next, their results
            // are not applied to views.
            THREAD_POOL.shutdown();
            THREAD_POOL = null;
        }

        urlMaps.clear();
        synchronized (LocalBitmapLoader.class) {
            mMemoryCache = null;
        }
    }

	public synchronized static void addCache(String key,Bitmap bitmap){
		if(mMemoryCache == null){
			// The cache holds an eighth of the maximum heap in bytes, the same unit as sizeOf: a
			// 256 MB heap gives 32 MB, and a 100x100 ARGB_8888 bitmap counts about 400 × 100 =
			// 40,000 bytes.
			int maxMemory = (int) Runtime.getRuntime().maxMemory();
			int mCacheSize = maxMemory / 8;
			mMemoryCache = new LruCache<String,Bitmap>(mCacheSize){
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getRowBytes() * value.getHeight();
				}
			};
		}
		mMemoryCache.put(key,bitmap);
	}
	
	public static Bitmap getBitmapFromCache(String key){
		// Returns null before the first addCache and after release.
		return mMemoryCache!=null ? mMemoryCache.get(key):null;
	}

	public static BitmapFactory.Options getOptions(Context context,String bitmapPath) {
		// Computed once and kept as the square of a third of the display width: a width of 1080
		// gives 360 × 360 = 129,600 pixels, passed on to ImageUtil.getBitmapOptions.
		if(maxPixels <= 0) {
		    int screenWidth = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() / 3;
			maxPixels = screenWidth * screenWidth;
		}

		return ImageUtil.getBitmapOptions(bitmapPath,maxPixels);
	}

}
