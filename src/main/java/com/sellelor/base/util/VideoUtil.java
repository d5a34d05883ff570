/*
 * Produces video thumbnails in two ways. From a file path, the platform thumbnail helper is tried
 * first, and a frame read by MediaMetadataRetriever is the fallback. From a media store video id,
 * the thumbnail is looked up through the content resolver. The path variant returns null when both
 * of its attempts fail.
 */
package com.sellelor.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.sellelor.base.log.LogUtil;

/**
 * 视频工具类
 */
public class VideoUtil {

    private static final String TAG = "VideoUtil";

    /**
     * 生成视频文件缩略图，失败时取视频帧
     */
    public static Bitmap generateVideoThumb(String videoPath) {
        // MINI_KIND asks for the smaller platform thumbnail size; only a null result here sends
        // control to the frame fallback.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (thumb == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                Bitmap frame = retriever.getFrameAtTime();
                if (frame != null) {
                    // Scales the grabbed frame to a 100 by 100 pixel thumbnail, a size unrelated
                    // to the MINI_KIND path, then frees the full-size frame's pixels.
                    thumb = ThumbnailUtils.extractThumbnail(frame, 100, 100);
                    frame.recycle();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "generateVideoThumb->failed: %s, path: %s", e.getMessage(), videoPath);
            } finally {
                // Release sits in finally so the retriever is freed whether the frame read
                // succeeded or threw; its own exception is swallowed so it cannot replace the
                // returned thumbnail.
                try {
                    retriever.release();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return thumb;
    }

    /**
     * 根据视频ID获取媒体库中的视频缩略图
     */
    public static Bitmap getResolverVideoThumbInfo(Context context, long videoId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 drops alpha and stores 2 bytes per pixel, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId,
                MediaStore.Video.Thumbnails.MINI_KIND, options);
    }
}
