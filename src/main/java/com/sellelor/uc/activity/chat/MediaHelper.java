/*
 * Helpers for chat media: resolving a download URL to a local path by media type, building
 * MediaContent objects from selected files, and measuring how much disk space a compression needs.
 * MediaCompressTask calls getSpaceNeed first and only calls the matching compress method when the
 * space check passes.
 */
package com.sellelor.uc.activity.chat;

import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.util.VideoUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaHelper {
    private static final String TAG = "MediaHelper";

    /**
     * Returns null, after logging a warning, for any type other than audio, image or video.
     */
    public static String getLocalPath(ChatMediaType mediaType, String downUrl) {
        String destPath = null;
        if (mediaType == ChatMediaType.MediaTypeAudio) {
            destPath = VoiceUtil.getVoiceLocalPath(downUrl);
        } else if (mediaType == ChatMediaType.MediaTypeImage) {
            destPath = ImageUtil.getImageLocalPath(downUrl);
        } else if (mediaType == ChatMediaType.MediaTypeVideo) {
            destPath = VideoUtil.getVideoLocalPath(downUrl);
        } else {
            LogUtil.w(TAG, "getLocalPath->unknown mediatype: %s", mediaType);
        }

        return destPath;
    }

    /**
     * 将多媒体信息(上传到服务器前需要将原始图片/视频，拷贝到指定目录，获取缩略图)压缩成pb的mediainfo
     */
    public static List<MediaContent> compressMediaInfo(CopyOnWriteArrayList<MediaInfo> selectedMediaList) {
        // Keeps input order and yields one MediaContent per MediaInfo. Iterating a
        // CopyOnWriteArrayList walks a snapshot, so entries added or removed during the loop are
        // not seen.
        List<MediaContent> mediaList = new ArrayList<>(selectedMediaList.size());

        for (MediaInfo info : selectedMediaList) {
            MediaContent media = new MediaContent();
            media.media_filename = info.fileName;
            media.media_filesize = (int) info.size;
            // A fresh random UUID names each copy, so two selections with the same fileName do not
            // overwrite each other; media_down_url then points at that local copy.
            String key = UniqueKeyUtil.generateRandomUUID();
            // 3: 视频
            if (info.mediaType == 3) {
                media.media_type = ChatMediaType.MediaTypeVideo;
                media.media_duration = info.duration;
                media.setMedia_durationIsSet(true);

                String filePath = Configuration.getUserVideoDirectoryPath() + key + ".mp4";
                VideoUtil.saveVideoFile(info.data, filePath);
                media.media_down_url = filePath;

                media.media_thumb = ImageUtil.convertThumbToBase64Data(VideoUtil.generateVideoThumb(filePath), 10);
                media.setMedia_thumbIsSet(true);

            } else {
                media.media_type = ChatMediaType.MediaTypeImage;

                String filePath = Configuration.getUserImageDirectoryPath() + key + ".jpg";
                ImageUtil.saveImgFile(info.data, filePath);
                media.media_down_url = filePath;

                media.media_thumb = ImageUtil.convertThumbToBase64Data(ImageUtil.generateImgThumb(filePath));
                media.setMedia_thumbIsSet(true);
            }

            mediaList.add(media);
        }

        return mediaList;
    }


    /**
     * 获取图片文件的详细信息
     *
     * @param mediaPath 图片路径
     */
    public static MediaContent compressImage(String mediaPath) {
        // Delegates entirely to ImageUtil; a null from it is what MediaCompressTask reports as
        // errorCode -1.
        return ImageUtil.getMediaInfoOfImage(mediaPath);
    }

    /**
     * 获取视频文件的详细信息
     *
     * @param mediaPath 视频路径
     */
    public static MediaContent compressVideo(String mediaPath) {
        return VideoUtil.getMediaInfoOfVideo(mediaPath);
    }


    /**
     * 压缩多个媒体文件前计算需要的空间
     */
    public static long getSpaceNeed(List<MediaInfo> mediaList) {
        long needSize = 0L;
        // A null list needs 0 bytes. Example: files of 300 and 700 bytes give 1000.
        if (mediaList == null) {
            return needSize;
        }

        for (MediaInfo media : mediaList) {
            needSize += FileUtil.getFileSize(media.data);
        }

        return needSize;
    }

    /**
     * 压缩单个文件前计算需要的空间
     */
    public static long getSpaceNeed(String path) {
        return FileUtil.getFileSize(path);
    }
}
