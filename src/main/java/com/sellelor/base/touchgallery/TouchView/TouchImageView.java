/*
 * Adds a zoom check to the pinch- and double-tap-zoomable PhotoView, reporting whether the current
 * scale is above the minimum.
 */
package com.sellelor.base.touchgallery.TouchView;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * 支持双指缩放、双击放大和拖动的图片视图
 */
public class TouchImageView extends PhotoView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 图片是否处于放大状态
     */
    public boolean isZoomed() {
        // The 0.01 margin keeps float rounding at the minimum scale from counting as zoomed.
        return getScale() > getMinimumScale() + 0.01f;
    }
}
