/*
 * Loads image and video thumbnails off the main thread and reuses them from a process-wide memory
 * cache keyed by file path. loadIcon serves a cached bitmap at once. Otherwise it records the path
 * the view wants, decodes on a shared two-thread pool, caches the result and posts back to the
 * main thread. There the bitmap is applied only if the view still wants that path. cancelRequest
 * drops a view's pending entry, so a late result for that view is ignored.
 */
package com.sellelor.library.im.media;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.sellelor.base.local.MediaType;
import com.sellelor.base.util.ImageUtil;
import com.sellelor.base.util.VideoUtil;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 媒体缩略图加载器，在后台线程解析缩略图并缓存在内存中
 */
public class ThumbnailLoader {

    private static final int CACHE_SIZE = 4 * 1024 * 1024;

    /**
     * The cache is measured in bytes, not entries, so the limit is 4 MiB of pixels. For example, a
     * 512x384 RGB_565 bitmap costs 512*384*2 = 393,216 bytes, so about ten of them fit.
     */
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final ContentResolver mResolver;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * The pool is static, so every loader instance shares the same two worker threads.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    private final ExecutorService mExecutor = sExecutor;
    /** 每个视图当前等待加载的文件路径 */
    private final Map<ImageView, String> mPendingRequests = new WeakHashMap<ImageView, String>();

    public ThumbnailLoader(Context context) {
        mResolver = context.getApplicationContext().getContentResolver();
    }

    /**
     * 加载缩略图
     *
     * @return 缓存中已有缩略图并已设置到视图时返回true，否则在后台加载后设置
     */
    public boolean loadIcon(final ImageView view, final String path, final long id) {
        Bitmap cached = sCache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return true;
        }
        // This overwrites any earlier path stored for this view, so a recycled view only shows its
        // newest request. Weak keys let discarded views be collected.
        mPendingRequests.put(view, path);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeThumbnail(path, id);
                if (bitmap != null) {
                    sCache.put(path, bitmap);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stale results are dropped here: if the view was rebound or cancelled in
                        // the meantime, the path no longer matches. A null bitmap leaves the
                        // pending entry in place.
                        if (bitmap != null && path.equals(mPendingRequests.get(view))) {
                            view.setImageBitmap(bitmap);
                            mPendingRequests.remove(view);
                        }
                    }
                });
            }
        });
        return false;
    }

    /**
     * 取消视图上等待中的加载
     */
    public void cancelRequest(ImageView view) {
        mPendingRequests.remove(view);
    }

    private Bitmap decodeThumbnail(String path, long id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = null;
        boolean isVideo = MediaType.isVideoFileType(path);
        try {
            // Media-store thumbnails need a row id. Ids of zero or below go straight to decoding
            // from the file path, and so do lookups that throw or return null.
            if (id > 0) {
                bitmap = isVideo
                        ? MediaStore.Video.Thumbnails.getThumbnail(mResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, options)
                        : MediaStore.Images.Thumbnails.getThumbnail(mResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, options);
            }
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap == null) {
            bitmap = isVideo ? VideoUtil.generateVideoThumb(path) : ImageUtil.generateImgThumb(path);
        }
        return bitmap;
    }
}
