/*
 * Serializable summary of one MediaStore album, filled by AlbumsLoader, with a natural ordering
 * that puts special albums first.
 */
package com.sellelor.library.im.media;

import android.provider.MediaStore.Files;

import java.io.Serializable;

public class AlbumsMediaInfo implements Serializable, Comparable<AlbumsMediaInfo> {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after unrelated changes to the
     * class.
     */
    private static final long serialVersionUID = -6401845758480204683L;

    //相册ID，对应Media.BUCKET_ID
    public int albumsId;
    //媒体类型，包含文件, 视频, 图片
    public int albumsType;
    //相册名称，对应Media.BUCKET_DISPLAY_NAME
    public String albumsName;
    //相册内文件数目
    public int count;
    //文件ID，实例中的图片ID，对应Media._ID
    public int id;
    //文件路径，对应Media.DATA
    public String data;

    @Override
    public String toString() {
        return "AlbumsMediaInfo{" +
                "albumsId=" + albumsId +
                ", albumsType=" + albumsType +
                ", albumsName='" + albumsName + '\'' +
                ", count=" + count +
                ", id=" + id +
                ", data='" + data + '\'' +
                '}';
    }

    /**
     * Order: the camera bucket first, then the 100Media bucket, then the download bucket, then
     * video albums, and all other pairs compare equal. With a stable sort such as
     * Collections.sort, those equal albums keep their incoming order, such as the newest-first
     * order from loadAlbumsList.
     */
    @Override
    public int compareTo(AlbumsMediaInfo another) {
        //相机在最头部显示
        if (this.albumsId == MediaConstants.CAMERA_BUCKET_ID) {
            return another.albumsId == MediaConstants.CAMERA_BUCKET_ID ? 0 : -1;
        } else if (another.albumsId == MediaConstants.CAMERA_BUCKET_ID) {
            return 1;
        }

        //100Media放两位
        if (this.albumsId == MediaConstants.MEDIA100_BUCKET_ID) {
            return another.albumsId == MediaConstants.MEDIA100_BUCKET_ID ? 0 : -1;
        } else if (another.albumsId == MediaConstants.MEDIA100_BUCKET_ID) {
            return 1;
        }

        //下载相册放第三位
        if (this.albumsId == MediaConstants.DOWNLOAD_BUCKET_ID) {
            return another.albumsId == MediaConstants.DOWNLOAD_BUCKET_ID ? 0 : -1;
        } else if (another.albumsId == MediaConstants.DOWNLOAD_BUCKET_ID) {
            return 1;
        }

        //视频相册排在其他相册之前
        if (this.albumsType == Files.FileColumns.MEDIA_TYPE_VIDEO) {
            // Type is checked only after the three bucket IDs, so a video album never sorts ahead
            // of the camera, 100Media or download bucket.
            return another.albumsType == Files.FileColumns.MEDIA_TYPE_VIDEO ? 0 : -1;
        } else if (another.albumsType == Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return 1;
        }

        // Returning 0 here leaves all remaining albums unordered relative to each other.
        return 0;
    }
}
