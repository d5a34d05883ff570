/*
 * Two-level thumbnail cache keyed by string: get looks in memory first, then in a disk file named
 * by the SHA-1 hex of the key, and copies any disk hit back into memory; put writes to both
 * levels.
 */
package com.velvovik.library.imageutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.velvovik.library.util.SHA1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 缩略图缓存：内存 LruCache 加磁盘目录
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskDir;

    public ImageCache(Context context, String dirName) {
        // The memory budget is one eighth of the maximum heap, in KB; for example a 64 MB heap
        // gives 65536 / 8 = 8192 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are counted in KB to match the budget's unit; a 200x200 ARGB_8888 bitmap
                // counts as 160000 / 1024 = 156.
                return value.getByteCount() / 1024;
            }
        };
        mDiskDir = new File(getExternalCacheDir(context), dirName);
        mDiskDir.mkdirs();
    }

    public static File getExternalCacheDir(Context context) {
        // Falls back to the internal cache dir when external storage is unavailable and
        // getExternalCacheDir returns null.
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    private File diskFile(String key) {
        return new File(mDiskDir, SHA1.hex_sha1(key));
    }

    public Bitmap get(String key) {
        Bitmap bitmap = mMemoryCache.get(key);
        if (bitmap == null) {
            File file = diskFile(key);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    mMemoryCache.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap) {
        mMemoryCache.put(key, bitmap);
        FileOutputStream fos = null;
        try {
            // A failed write is swallowed and leaves only the memory copy; PNG is lossless, so a
            // later reload from disk matches what was stored.
            fos = new FileOutputStream(diskFile(key));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException ignored) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void clearMemory() {
        // Clears only the memory level; disk files stay, and get finds them again.
        mMemoryCache.evictAll();
    }
}
