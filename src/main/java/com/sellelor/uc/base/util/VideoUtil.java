/*
 * Handles local video files for chat media: copying and deleting them, building thumbnails and
 * frame images, and filling a MediaContent record. Videos stored locally live in the user video
 * directory as key.mp4, where the key is either a random UUID or the MD5 of a URL; delVideoFile
 * and getVideoLocalPath rebuild that MD5 name. Thumbnails come from ThumbnailUtils first and fall
 * back to a MediaMetadataRetriever frame. Every retriever is released in a finally block.
 */
package com.sellelor.uc.base.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * VideoUtil:视频文件相关处理类
 */
public class VideoUtil {

    private static final String TAG = VideoUtil.class.getSimpleName();

    private VideoUtil() {
    }

    /**
     * Swallows any exception from release, so cleanup in a finally block cannot replace the result
     * or exception of the work before it.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ex) {
            // Ignore failures while cleaning up.
        }
    }

    /**
     * <p>
     * 保存一个视频文件到指定的目标位置
     * </p>
     *
     * @param srcfile
     * @param destfile
     */
    public static void saveVideoFile(String srcfile, String destfile) {
        LogUtil.i(TAG, "saveVideo destPath: " + destfile);
        FileUtil.copyFile(srcfile, destfile, false);
    }

    /**
     * <p>
     * 删除指定的视频文件
     * </p>
     * @param videoPath
     * 视频文件路径
     */
    public static void delVideoFile(String videoPath) {
        if (videoPath != null) {
            // Absolute paths are deleted as given; anything else is treated as a URL key and
            // mapped to the same MD5-named file that getVideoLocalPath builds.
            if (videoPath.startsWith("/")) {
                FileUtil.deleteFile(videoPath);
            } else {
                FileUtil.deleteFile(Configuration.getUserVideoDirectoryPath() + UniqueKeyUtil.generateMD5(videoPath)
                        + ".mp4");
            }
        }
    }


    public static boolean isVideo(String destPath) {
        return MediaType.isVideoFileType(destPath);
    }

    /**
     * 生成视频文件缩略图
     *
     * @param destPath
     * @return Bitmap
     */
    public static Bitmap generateVideoThumb(String destPath) {
        LogUtil.d(TAG, "videoPath: " + destPath);
        // MINI_KIND asks the platform for a small thumbnail; a null result here triggers the frame
        // fallback below.
        Bitmap tempBitmap = ThumbnailUtils.createVideoThumbnail(destPath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (tempBitmap == null) {// 生成缩略图失败,取视频帧
            Bitmap bmap = VideoUtil.generateVideoSnapShot(destPath);
            if (bmap != null) {
                // Scales the fallback frame to 100 by 100 and then recycles the frame; when no
                // frame can be read the method returns null.
                tempBitmap = ThumbnailUtils.extractThumbnail(bmap, 100, 100);
                bmap.recycle();
            }
        }

        return tempBitmap;
    }

    private static Bitmap generateVideoSnapShot(String srcFilePath) {
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(srcFilePath);
            // getFrameAtTime with no time lets the retriever pick a frame at any position; any
            // failure, such as an unreadable path, is logged and yields null.
            bitmap = retriever.getFrameAtTime();
        } catch (Exception ex) {
            LogUtil.e(TAG, "exception", ex);
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }

        return bitmap;
    }

    /**
     * Grabs the sync frame nearest to 1,000,000 microseconds (one second) and writes it as a JPEG
     * at quality 80 to imgName.jpg in the external storage root. The returned path is the same
     * whether or not a file was written, so callers must check that the file exists.
     */
    public String getBitmapsFromVideo(String srcFilePath, String imgName) {
        String localPath = Environment.getExternalStorageDirectory() + File.separator + imgName
                + ".jpg";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        try {
            retriever.setDataSource(srcFilePath);
            // setDataSource errors are not caught here and propagate after the finally block
            // releases the retriever.
            bitmap = retriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } finally {
            releaseRetriever(retriever);
        }
        if (bitmap == null) {
            return localPath;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(localPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return localPath;
    }

    /**
     * 根据视频ID获取媒体库中的视频缩略图
     */
    public static Bitmap getResolverVideoThumbInfo(Context context, int videoId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of the decoded
        // thumbnail.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoId,
                MediaStore.Video.Thumbnails.MINI_KIND, options);
        return bitmap;
    }

    /**
     * 将bitmap对象保存为文件
     * 
     * @param bitmap
     *            位图对象
     * @param fileName
     *            文件名
     * @return 文件路径
     */
    public static String convertBitmapToFile(Bitmap bitmap, String fileName) {
        // Writes at JPEG quality 100 into the user image directory, replacing the contents of any
        // file with that name. The absolute path is returned even if the write failed, since
        // exceptions are only printed.
        File f = new File(Configuration.getUserImageDirectoryPath() + fileName + ".jpg");
        FileOutputStream fOut = null;
        try {
            f.createNewFile();
            fOut = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        LogUtil.i(TAG, "saved bitmap: " + f.getAbsolutePath());

        return f.getAbsolutePath();
    }

    /**
     * 将视频的路径复制到剪贴板
     *
     * @param videoPath
     */
    public static void copyVideoToClipboard(String videoPath) {
        ClipboardManager clipMgr = (ClipboardManager) MyApplication.getInstance()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Stores the path as plain text, not the video data itself.
        clipMgr.setText(videoPath);
    }

    /**
     * <p>
     * 获取视频的媒体信息
     * </p>
     *
     * @param videoPath
     * @return MediaContent
     */
    public static MediaContent getMediaInfoOfVideo(String videoPath) {
        // Copies the source to a new random-key file first, so media_down_url and media_filename
        // point at that copy, while the thumbnail, duration and size are read from the original
        // path.
        MediaContent mediaContent = new MediaContent();

        String fileKey = UniqueKeyUtil.generateRandomUUID();
        String destPath = Configuration.getUserVideoDirectoryPath() + fileKey + ".mp4";
        saveVideoFile(videoPath, destPath);
        LogUtil.i(TAG, "videoPath: " + videoPath + ", destFile: " + destPath);

        mediaContent.media_type = ChatMediaType.MediaTypeVideo;

        mediaContent.media_down_url = destPath;
        mediaContent.media_thumb = ImageUtil.convertThumbToBase64Data(generateVideoThumb(videoPath), 10);

        // The IsSet flags mark these fields as present; media_duration is flagged here before it
        // is filled inside the try below.
        mediaContent.setMedia_thumbIsSet(true);
        mediaContent.setMedia_durationIsSet(true);
        mediaContent.setMedia_filenameIsSet(true);

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            mediaContent.media_filename = destPath.substring(destPath.lastIndexOf("/") + 1);
            // METADATA_KEY_DURATION is in milliseconds, and integer division turns it into whole
            // seconds: 95400 gives 95, and anything under 1000 gives 0.
            mediaContent.media_duration = StringUtil
                    .parseStringToInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
        } finally {
            releaseRetriever(mmr);
        }
        mediaContent.media_filesize = (int) FileUtil.getFileSize(videoPath);
        return mediaContent;
    }

    /**
     * 将视频文件保存到Android DCIM目录下
     */
    public static String saveToDCIM(Context context, String mPath) {
        // Takes the name after the last separator and appends .mp4 unless it already ends with it
        // in any letter case; for example clip.MP4 stays as is and clip becomes clip.mp4.
        String fileName = mPath.substring(mPath.lastIndexOf(File.separatorChar) + 1);
        if (!fileName.toLowerCase().endsWith(".mp4".toLowerCase())) {// 文件名缺少扩展名
            fileName += ".mp4";
        }
        String mPicPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/" + fileName;

        // Copies only when the DCIM file is missing or its size differs from the source, so
        // repeated calls for the same video do not copy again; the new copy is then passed to
        // DeviceUtil.galleryAddMedia.
        if (!FileUtil.fileExists(mPicPath) || FileUtil.getFileSize(mPicPath) != FileUtil.getFileSize(mPath)) {
            FileUtil.copyFile(mPath, mPicPath, false);
            DeviceUtil.galleryAddMedia(context, mPicPath);
        }
        return mPicPath;
    }

    /**
     * 获取视频文件本地路径
     *
     * @param videoUrl 视频网络路径
     * @return
     */
    public static String getVideoLocalPath(String videoUrl) {
        // A null or empty URL makes generateMD5 return null, so TextUtils.isEmpty is true and the
        // method logs a warning and returns null.
        String keyMd5 = UniqueKeyUtil.generateMD5(videoUrl);
        String localPath = null;
        if (!TextUtils.isEmpty(keyMd5)) {
            localPath = Configuration.getUserVideoDirectoryPath() + keyMd5 + ".mp4";
        } else {
            LogUtil.w(TAG, "getVideoLocalPath->invalid param of downUrl is null");
        }
        return localPath;
    }
}
