/*
 * A ViewPager whose swiping can be switched off at runtime through setHorizontalScrollEnable.
 * While it is off, both touch methods return false without calling the parent, so the pager
 * neither intercepts nor handles touches and its children still receive them. setCurrentItem can
 * still change pages.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可关闭左右滑动的 ViewPager
 */
public class CustomViewPager extends ViewPager {

    private boolean mHorizontalScrollEnable = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHorizontalScrollEnable(boolean enable) {
        mHorizontalScrollEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mHorizontalScrollEnable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mHorizontalScrollEnable && super.onTouchEvent(ev);
    }
}
