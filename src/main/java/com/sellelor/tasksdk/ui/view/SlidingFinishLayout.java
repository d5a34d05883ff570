/*
 * Subclass of the base library's sliding-finish layout with only the XML constructor, so it can be
 * inflated from this module's layouts.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 右滑关闭页面的布局，与基础库的滑动关闭布局一致
 */
public class SlidingFinishLayout extends com.sellelor.base.ui.SlidingFinishLayout {

    public SlidingFinishLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
