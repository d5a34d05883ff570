package com.sellelor.uc.base.media;

import android.content.Context;

/**
 * 缩略图加载，同聊天库的ThumbnailLoader
 */
public class ThumbnailLoader extends com.sellelor.library.im.media.ThumbnailLoader {

    public ThumbnailLoader(Context context) {
        super(context);
    }
}
