// Stands in for GalleryViewPager of the touch-gallery library vendored under
// com.sellelor.external; the base library's image pager.
package com.sellelor.external.touchgallery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;

public class GalleryViewPager extends com.sellelor.base.touchgallery.GalleryWidget.GalleryViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
