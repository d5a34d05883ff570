/*
 * ViewPager for the image gallery. It holds the current page's image view in a public field that
 * the adapter sets. It catches IllegalArgumentException from touch handling, so a failed gesture
 * is ignored instead of crashing.
 */
package com.sellelor.base.touchgallery.GalleryWidget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.sellelor.base.touchgallery.TouchView.TouchImageView;

/**
 * 图片浏览的ViewPager，当前页的图片放大时由图片处理拖动
 */
public class GalleryViewPager extends ViewPager {

    /** 当前显示的图片 */
    public TouchImageView mCurrentView;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // 多指缩放时ViewPager可能取不到触点
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
            // Returning false reports the event as not handled.
            return false;
        }
    }
}
