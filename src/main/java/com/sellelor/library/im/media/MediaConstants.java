/*
 * Bucket ids for three external-storage folders, used to filter media-store queries by album.
 */
package com.sellelor.library.im.media;

import android.os.Environment;

/**
 * 媒体相册常量
 */
public class MediaConstants {

    // 相册ID
    public static final int CAMERA_BUCKET_ID = getBucketId("/DCIM/Camera");
    public static final int MEDIA100_BUCKET_ID = getBucketId("/DCIM/100MEDIA");
    public static final int DOWNLOAD_BUCKET_ID = getBucketId("/Download");

    /**
     * 媒体库中相册的BUCKET_ID为相册目录小写路径的hashCode
     */
    private static int getBucketId(String relativePath) {
        String path = Environment.getExternalStorageDirectory().toString() + relativePath;
        // The path must be lowercased before hashing, or a mixed-case path yields a different id.
        // Each value is computed once, at class load, from the storage root at that moment.
        return path.toLowerCase().hashCode();
    }
}
