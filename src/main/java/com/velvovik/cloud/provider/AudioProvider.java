/*
 * Points the shared media-store provider at the external audio table and builds an AudioData from
 * the path, date, size and dateline values it is given.
 */
package com.velvovik.cloud.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.velvovik.library.data.AudioData;
import com.velvovik.library.provider.AbstractProvider;

/**
 * 媒体库中的音乐
 */
public class AudioProvider extends AbstractProvider {

    public AudioProvider(Context context) {
        super(context);
    }

    /**
     * The external table only, so audio in the internal media store is not listed.
     */
    @Override
    protected Uri getContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    protected Object createItem(String path, String filedate, long filesize, long dateline) {
        return new AudioData(path, filedate, filesize, dateline);
    }
}
