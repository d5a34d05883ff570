// Stands in for BasePagerAdapter of the touch-gallery library vendored under
// com.sellelor.external: the base library's gallery adapter, which also tells GIF items apart.
package com.sellelor.external.touchgallery.GalleryWidget;

import android.content.Context;

import java.util.List;

public abstract class BasePagerAdapter<T> extends com.sellelor.base.touchgallery.GalleryWidget.BasePagerAdapter<T> {

    public BasePagerAdapter(Context context, List<T> resources) {
        super(context, resources);
    }

    /**
     * @return whether the item is an animated GIF
     */
    public abstract boolean isGifMedia(T t);
}
