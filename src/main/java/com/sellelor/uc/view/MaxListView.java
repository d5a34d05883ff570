/*
 * Lets a list grow with its content up to a pixel height set by setListViewHeight, then scroll
 * inside that height.
 */
package com.sellelor.uc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 限制最大高度的列表：内容少时随内容展开，超过最大高度后在列表内滚动
 */
public class MaxListView extends ListView {

    /**
     * -1 means no cap, so the parent's height spec is used as given.
     */
    private int listViewHeight = -1;

    public MaxListView(Context context) {
        super(context);
    }

    public MaxListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置最大高度（像素），小于0表示不限制
     */
    public void setListViewHeight(int listViewHeight) {
        this.listViewHeight = listViewHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (listViewHeight >= 0) {
            // Replaces the parent's height spec: with a cap of 300 pixels, 120 pixels of rows
            // measure to 120, and 800 pixels measure to 300 with scrolling inside.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(listViewHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
