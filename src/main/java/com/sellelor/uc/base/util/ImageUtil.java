/*
 * Keeps decoded bitmaps in a process-wide LRU memory cache keyed by URL, backed by disk files
 * whose paths getImageLocalPath derives from the URL. getBitmapFromCache checks memory, then disk,
 * and downloadBitmap fetches over HTTP into the disk path before decoding and caching;
 * displayImage combines the two with an ImageView tag. Decodes go through compressImage with an
 * IMAGE_MAX_PIXELS cap. The class also builds chat image MediaContent, encodes bitmaps to Base64
 * or bytes, and launches the camera, gallery, crop and preview screens with the request codes
 * below.
 */
package com.sellelor.uc.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import com.sellelor.uc.activity.chat.ShootImagePreviewActivity;
import com.sellelor.uc.activity.settings.ClipPhotoActivity;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.emojis.CustomEmojiItem;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 图片处理工具：缓存、下载、拍照、裁剪、压缩
 */
public class ImageUtil extends com.sellelor.base.util.ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    // 拍照、裁剪、选图的请求码
    public static final int REQUEST_TAKE_PHOTO = 2;
    /**
     * These request codes go to startActivityForResult below, and callers match the same values in
     * onActivityResult.
     */
    public static final int REQUEST_CROP_PHOTO = 7;
    public static final int REQUEST_CHOOSE_PHOTO = 8;
    public static final int REQUEST_PREVIEW_PHOTO = 1;

    // 发送图片的最大像素
    private static final int IMAGE_MAX_PIXELS = 1920 * 1080;

    /**
     * sizeOf returns bytes, so the capacity is one eighth of the maximum heap in bytes, such as 32
     * MB for a 256 MB heap; the least recently used entries are evicted first.
     */
    private static final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * An empty URL returns null. On a memory miss with loadFromLocal, the URL is used as a file
     * path if it is local, or mapped to its cache file otherwise; the capped decode is stored
     * under the original URL key. This disk decode runs on the calling thread.
     */
    public static Bitmap getBitmapFromCache(String url, boolean loadFromLocal) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = imageCache.get(url);
        if (bitmap == null && loadFromLocal) {
            String localPath = FileUtil.isLocalPath(url) ? url : getImageLocalPath(url);
            if (FileUtil.fileExists(localPath)) {
                bitmap = compressImage(localPath, IMAGE_MAX_PIXELS);
                if (bitmap != null) {
                    imageCache.put(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    public static void addImageToCache(String url, Bitmap bitmap) {
        if (!TextUtils.isEmpty(url) && bitmap != null) {
            imageCache.put(url, bitmap);
        }
    }

    /**
     * 将本地图片作为下载地址对应的缓存
     */
    public static void addImageToCache(String url, String localPath) {
        if (TextUtils.isEmpty(url) || !FileUtil.fileExists(localPath)) {
            return;
        }
        String cachePath = getImageLocalPath(url);
        if (!localPath.equals(cachePath)) {
            FileUtil.copyFile(localPath, cachePath, false);
        }
        Bitmap bitmap = compressImage(localPath, IMAGE_MAX_PIXELS);
        addImageToCache(url, bitmap);
    }

    public static String getImageLocalPath(String url) {
        return getImageLocalPath(url, "jpg");
    }

    public static String getImageLocalPath(String url, String imgType) {
        String type = TextUtils.isEmpty(imgType) ? "jpg" : imgType;
        // The file name is the hex of url.hashCode(), an underscore, the URL length and the
        // extension: a hash of -1 with a length of 20 gives "ffffffff_20.jpg", and a null URL
        // gives "0_0.jpg". Two URLs share a file only when both hash and length match.
        return Configuration.getUserImageDirectoryPath() + Integer.toHexString(url == null ? 0 : url.hashCode())
                + "_" + (url == null ? 0 : url.length()) + "." + type;
    }

    /**
     * 删除图片的本地文件及缓存
     */
    public static void delImgFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The memory entry is removed first; the deleted file is the URL itself when it is a local
        // path, otherwise its mapped cache file.
        imageCache.remove(url);
        if (FileUtil.isLocalPath(url)) {
            FileUtil.deleteFile(url);
        } else {
            FileUtil.deleteFile(getImageLocalPath(url));
        }
    }

    /**
     * 是否为GIF图片（按文件名或本地文件头判断）
     */
    public static boolean isGifImage(MediaContent media) {
        if (media == null) {
            return false;
        }
        // The name check uses media_filename, or media_down_url when that is null, and ignores
        // case. Files cached via getImageLocalPath always end in ".jpg", so the header check below
        // is what detects them.
        String name = media.media_filename != null ? media.media_filename : media.media_down_url;
        if (name != null && name.toLowerCase(Locale.ENGLISH).endsWith(".gif")) {
            return true;
        }
        String path = media.media_down_url;
        if (path != null && !FileUtil.isLocalPath(path)) {
            path = getImageLocalPath(path);
        }
        if (path == null || !FileUtil.fileExists(path)) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the header and fills outMimeType without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return "image/gif".equals(options.outMimeType);
    }

    public static Bitmap downloadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Local paths skip the network and are decoded directly with the pixel cap.
        if (FileUtil.isLocalPath(url)) {
            return compressImage(url, IMAGE_MAX_PIXELS);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are 20 s for connect and 30 s for read. All network I/O runs on the calling
            // thread, so the method belongs on a background thread, as in displayImage.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            String localPath = getImageLocalPath(url);
            long size = FileUtil.saveFile(in, localPath);
            in.close();
            // A save that wrote no bytes returns null before any decode is tried.
            if (size <= 0) {
                return null;
            }
            Bitmap bitmap = compressImage(localPath, IMAGE_MAX_PIXELS);
            addImageToCache(url, bitmap);
            return bitmap;
        } catch (Exception e) {
            LogUtil.e(TAG, "downloadBitmap->exception: %s, url: %s", e.getMessage(), url);
            return null;
        } finally {
            if (conn != null) {
                // disconnect runs in finally, so the connection is released on success, on a
                // non-200 response and on exceptions.
                conn.disconnect();
            }
        }
    }

    /**
     * 显示网络图片：先显示缓存或loading图，下载完成后刷新
     */
    public static void displayImage(final ImageView imageView, final String url, Bitmap loadingBitmap,
            final Bitmap failBitmap) {
        if (imageView == null) {
            return;
        }
        // The tag is set before anything else so a reused view, such as a list row, can reject a
        // download that finishes for an earlier URL.
        imageView.setTag(url);
        // Cache lookup includes the disk decode, which runs on the caller's thread before any
        // background work begins.
        Bitmap cached = getBitmapFromCache(url, true);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            imageView.setImageBitmap(failBitmap);
            return;
        }
        imageView.setImageBitmap(loadingBitmap);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return downloadBitmap(url);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The view is updated only when its tag still equals this URL; a null result shows
                // failBitmap.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap != null ? bitmap : failBitmap);
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    public static Bitmap getImgThumb(String filePath) {
        return generateImgThumb(filePath);
    }

    public static Bitmap getImgThumb(String filePath, int maxPixels) {
        return compressImage(filePath, maxPixels);
    }

    /**
     * 缩略图转Base64，maxKB为数据大小上限（KB）
     */
    public static String convertThumbToBase64Data(Bitmap bitmap, int maxKB) {
        if (bitmap == null) {
            return null;
        }
        int quality = 80;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        while (bos.size() > maxKB * 1024 && quality > 10) {
            quality -= 10;
            bos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        }
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    public static String convertThumbToBase64DataWithNoCompress(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect and the output can be much larger
        // than the JPEG variant.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    public static byte[] convertBmpToByteArray(Bitmap bitmap, boolean needRecycle) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        // Recycling happens after encoding, so the caller must not use the bitmap again when
        // needRecycle is true.
        if (needRecycle) {
            bitmap.recycle();
        }
        return bos.toByteArray();
    }

    /**
     * 压缩源图片并保存到目标路径
     */
    public static boolean saveImgFile(String srcPath, String destPath) {
        // Decodes with the pixel cap, then hands the bitmap to the inherited Bitmap overload.
        Bitmap bitmap = compressImage(srcPath, IMAGE_MAX_PIXELS);
        return saveImgFile(bitmap, destPath);
    }

    public static Bitmap compressAvatar(Bitmap bitmap, int maxPixels) {
        if (bitmap == null) {
            return null;
        }
        int pixels = bitmap.getWidth() * bitmap.getHeight();
        if (pixels <= maxPixels) {
            return bitmap;
        }
        // Each side is scaled by sqrt(max / pixels) so the area lands near the cap: 4000x3000
        // (12,000,000) with a cap of 3,000,000 gives scale 0.5 and 2000x1500. Within the cap, the
        // same instance is returned.
        double scale = Math.sqrt((double) maxPixels / pixels);
        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
    }

    public static boolean saveAvatarToLocalPath(Bitmap bitmap, String path) {
        return saveImgFile(bitmap, path);
    }

    public static boolean isImg(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Positive bounds from a header-only decode mean the format was recognised; the pixels are
        // not checked.
        return options.outWidth > 0 && options.outHeight > 0;
    }

    /**
     * 图片文件压缩后生成图片消息内容
     */
    public static MediaContent getMediaInfoOfImage(String mediaPath) {
        if (!FileUtil.fileExists(mediaPath)) {
            return null;
        }
        // The compressed copy gets a new random name in the user image directory, so the source
        // file is never overwritten.
        String destPath = Configuration.getUserImageDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".jpg";
        Bitmap bitmap = compressImage(mediaPath, IMAGE_MAX_PIXELS);
        if (bitmap == null || !saveImgFile(bitmap, destPath)) {
            return null;
        }
        MediaContent media = new MediaContent();
        media.media_type = ChatMediaType.MediaTypeImage;
        // media_filename keeps the original file's name, while size, URL and thumbnail all
        // describe the compressed copy; the size is truncated to int.
        media.media_filename = new File(mediaPath).getName();
        media.media_filesize = (int) FileUtil.getFileSize(destPath);
        media.media_down_url = destPath;
        media.media_thumb = convertThumbToBase64Data(generateImgThumb(destPath));
        return media;
    }

    /**
     * 自定义表情生成图片消息内容
     */
    public static MediaContent getMediaInfoOfImage(CustomEmojiItem item) {
        if (item == null) {
            return null;
        }
        // Fields are copied straight from the emoji item; no file is read, and no size is set.
        MediaContent media = new MediaContent();
        media.media_type = ChatMediaType.MediaTypeImage;
        media.media_filename = item.name;
        media.media_down_url = item.url;
        media.media_thumb = item.thumbnail;
        return media;
    }

    public static ReturnMessage saveToDCIM(Context context, String path) {
        ReturnMessage rm = new ReturnMessage();
        if (!FileUtil.fileExists(path)) {
            // Error codes: 102 when the file is missing, 103 when the insert returns null or
            // throws, and 0 on success with body holding the returned URI string.
            rm.errorCode = 102;
            return rm;
        }
        try {
            String name = new File(path).getName();
            // The extension test runs on the lower-cased name, so "a.PNG" is kept, while "photo"
            // becomes "photo.jpg".
            if (!name.toLowerCase(Locale.ENGLISH).matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$")) {
                name = name + ".jpg";
            }
            String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), path, name, null);
            rm.errorCode = uri != null ? 0 : 103;
            rm.body = uri;
        } catch (Exception e) {
            LogUtil.e(TAG, "saveToDCIM->exception: %s", e.getMessage());
            rm.errorCode = 103;
        }
        return rm;
    }

    public static void takePhoto(Activity activity, String path) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full-size image to this path via a file URI, and the result
        // arrives under REQUEST_TAKE_PHOTO.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public static void choosePhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
    }

    public static void doCropPhoto(Activity activity, String path) {
        // ClipPhotoActivity receives the source either as a path under "extra_file_name" or, in
        // the overload below, as PNG bytes under "data".
        Intent intent = new Intent(activity, ClipPhotoActivity.class);
        intent.putExtra("extra_file_name", path);
        activity.startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    public static void doCropPhoto(Activity activity, Bitmap bitmap) {
        Intent intent = new Intent(activity, ClipPhotoActivity.class);
        intent.putExtra("data", convertBmpToByteArray(bitmap, false));
        activity.startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    public static void doPreviewPhone(Activity activity, String path) {
        Intent intent = new Intent(activity, ShootImagePreviewActivity.class);
        // The preview screen gets the path under "extra_file_path", and its result returns with
        // REQUEST_PREVIEW_PHOTO.
        intent.putExtra("extra_file_path", path);
        activity.startActivityForResult(intent, REQUEST_PREVIEW_PHOTO);
    }
}
