// Stands in for FinalBitmap of the afinal library: loads images into views in the background,
// through a configured Downloader, with a memory cache and a disk cache of the fetched bytes.
package com.sellelor.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.sellelor.afinal.bitmap.download.Downloader;
import com.sellelor.afinal.bitmap.download.SimpleDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalBitmap {

    /**
     * Tag key on a view holding the URL of its pending load; clearing it detaches the view from
     * that load.
     */
    public static final int imageViewLoadAndDisplayTaskId = 0x7f7fff01;

    private static FinalBitmap instance;

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int threadSize = 3;
    private int maxWidth;
    private int maxHeight;
    private String diskCachePath;
    private float memoryCachePercent = 0.125f;
    private int loadfailImageResId;
    private int loadingImageResId;
    private long diskCacheSize = 50 * 1024 * 1024;
    private int singleBitmapMaxSize = Integer.MAX_VALUE;
    private Downloader downloader;
    private LruCache<String, Bitmap> memoryCache;
    private ExecutorService executor;

    protected FinalBitmap(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized FinalBitmap create(Context context) {
        if (instance == null) {
            instance = new FinalBitmap(context);
            instance.init();
        }
        return instance;
    }

    public FinalBitmap configBitmapLoadThreadSize(int size) {
        this.threadSize = Math.max(1, size);
        return this;
    }

    public FinalBitmap configBitmapMaxHeight(int height) {
        this.maxHeight = height;
        return this;
    }

    public FinalBitmap configBitmapMaxWidth(int width) {
        this.maxWidth = width;
        return this;
    }

    public FinalBitmap configDiskCachePath(String path) {
        this.diskCachePath = path;
        return this;
    }

    /**
     * @param percent part of the app's memory the memory cache may use, 0.05 to 0.8
     */
    public FinalBitmap configMemoryCachePercent(float percent) {
        this.memoryCachePercent = Math.max(0.05f, Math.min(0.8f, percent));
        return this;
    }

    public FinalBitmap configLoadfailImage(int resId) {
        this.loadfailImageResId = resId;
        return this;
    }

    public FinalBitmap configLoadingImage(int resId) {
        this.loadingImageResId = resId;
        return this;
    }

    /**
     * Bitmaps are never recycled here; the setting is kept for the callers' configuration only.
     */
    public FinalBitmap configRecycleImmediately(boolean recycleImmediately) {
        return this;
    }

    public FinalBitmap configDiskCacheSize(int size) {
        this.diskCacheSize = size;
        return this;
    }

    /**
     * @param size largest bitmap, in bytes, that is kept in the memory cache
     */
    public FinalBitmap configSingleBitmapMaxSize(int size) {
        this.singleBitmapMaxSize = size;
        return this;
    }

    public FinalBitmap configDownloader(Downloader downloader) {
        this.downloader = downloader;
        return this;
    }

    /**
     * Applies the configuration: creates the memory cache and the loader threads.
     */
    public synchronized FinalBitmap init() {
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() * memoryCachePercent);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        if (executor != null) {
            executor.shutdown();
        }
        executor = Executors.newFixedThreadPool(threadSize);
        if (downloader == null) {
            downloader = new SimpleDownloader();
        }
        if (diskCachePath == null) {
            diskCachePath = new File(context.getCacheDir(), "afinal").getAbsolutePath();
        }
        return this;
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        return memoryCache == null || key == null ? null : memoryCache.get(key);
    }

    public void addToMemoryCache(String key, Bitmap bitmap) {
        if (memoryCache != null && key != null && bitmap != null && bitmap.getByteCount() <= singleBitmapMaxSize) {
            memoryCache.put(key, bitmap);
        }
    }

    public void clearMemoryCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    public void onDestroy() {
        clearMemoryCache();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public void display(View imageView, String uri) {
        display(imageView, uri, decodeResource(loadingImageResId), decodeResource(loadfailImageResId));
    }

    public void display(final View imageView, final String uri, Bitmap loadingBitmap, final Bitmap loadfailBitmap) {
        display(imageView, uri, loadingBitmap, loadfailBitmap, maxWidth, maxHeight);
    }

    /**
     * Shows the image of uri in imageView, scaled down to fit width x height when they are above 0.
     */
    protected void display(final View imageView, final String uri, Bitmap loadingBitmap,
                           final Bitmap loadfailBitmap, final int width, final int height) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(uri)) {
            setBitmap(imageView, loadfailBitmap);
            return;
        }
        if (memoryCache == null) {
            init();
        }
        Bitmap cached = memoryCache.get(uri);
        if (cached != null) {
            imageView.setTag(imageViewLoadAndDisplayTaskId, null);
            setBitmap(imageView, cached);
            return;
        }
        setBitmap(imageView, loadingBitmap);
        imageView.setTag(imageViewLoadAndDisplayTaskId, uri);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(uri, width, height);
                if (bitmap != null) {
                    addToMemoryCache(uri, bitmap);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uri.equals(imageView.getTag(imageViewLoadAndDisplayTaskId))) {
                            imageView.setTag(imageViewLoadAndDisplayTaskId, null);
                            setBitmap(imageView, bitmap != null ? bitmap : loadfailBitmap);
                        }
                    }
                });
            }
        });
    }

    private Bitmap loadBitmap(String uri, int width, int height) {
        File cacheFile = new File(diskCachePath, md5(uri));
        byte[] data = null;
        if (!cacheFile.isFile()) {
            data = downloader.download(uri);
            if (data == null) {
                return null;
            }
            saveToDisk(cacheFile, data);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
                : BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
    }

    private static int sampleSize(int outWidth, int outHeight, int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0 || outWidth <= 0 || outHeight <= 0) {
            return sample;
        }
        while (outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        return sample;
    }

    private void saveToDisk(File file, byte[] data) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        trimDiskCache(dir, data.length);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Deletes the oldest cached files until the new bytes fit in the disk cache size.
     */
    private void trimDiskCache(File dir, long incoming) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        long total = incoming;
        for (File f : files) {
            total += f.length();
        }
        java.util.Arrays.sort(files, new java.util.Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > diskCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private Bitmap decodeResource(int resId) {
        return resId == 0 ? null : BitmapFactory.decodeResource(context.getResources(), resId);
    }

    private void setBitmap(View view, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return new BigInteger(1, digest.digest(text.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }
}
