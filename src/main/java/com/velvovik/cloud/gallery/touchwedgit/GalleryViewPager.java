/*
 * ViewPager whose touch interception turns an IllegalArgumentException into "not intercepting",
 * leaving the gesture to the child view.
 */
package com.velvovik.cloud.gallery.touchwedgit;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 图片浏览的 ViewPager；缩放中的图片自己处理手势时不拦截
 */
public class GalleryViewPager extends ViewPager {

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // In the normal case, interception still decides paging swipes as usual; only the
            // exception path differs.
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // 多点缩放时 ViewPager 可能拿到无效的触点
            return false;
        }
    }
}
