/*
 * Points the shared media-store provider at the external images table and builds an ImageData from
 * the path, date, size and dateline values it is given.
 */
package com.velvovik.cloud.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.velvovik.library.data.ImageData;
import com.velvovik.library.provider.AbstractProvider;

/**
 * 媒体库中的图片
 */
public class ImageProvider extends AbstractProvider {

    public ImageProvider(Context context) {
        super(context);
    }

    /**
     * The external table only, so images in the internal media store are not listed.
     */
    @Override
    protected Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected Object createItem(String path, String filedate, long filesize, long dateline) {
        return new ImageData(path, filedate, filesize, dateline);
    }
}
