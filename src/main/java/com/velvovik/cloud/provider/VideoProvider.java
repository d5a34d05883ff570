/*
 * Points the shared media-store provider at the external video table and builds a VideoData from
 * the path, date, size and dateline values it is given.
 */
package com.velvovik.cloud.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.velvovik.library.data.VideoData;
import com.velvovik.library.provider.AbstractProvider;

/**
 * 媒体库中的视频
 */
public class VideoProvider extends AbstractProvider {

    public VideoProvider(Context context) {
        super(context);
    }

    /**
     * The external table only, so videos in the internal media store are not listed.
     */
    @Override
    protected Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected Object createItem(String path, String filedate, long filesize, long dateline) {
        return new VideoData(path, filedate, filesize, dateline);
    }
}
