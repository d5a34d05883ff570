/*
 * Tells one listener when this layout's height changes, treating a smaller height as the input
 * method opening and a larger one as it closing, and passing on the new size.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 能感知输入法弹出/收起的布局：高度变小时认为输入法弹出
 */
public class InputMethodRelativeLayout extends RelativeLayout {

    /**
     * A single listener; setting a new one replaces the old, and null turns notifications off.
     */
    private OnSizeChangedListenner onSizeChangedListenner;

    public InputMethodRelativeLayout(Context context) {
        super(context);
    }

    public InputMethodRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputMethodRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSizeChangedListenner(OnSizeChangedListenner listenner) {
        this.onSizeChangedListenner = listenner;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // oldh > 0 skips the first layout pass, where the old height is 0, and a change in width
        // alone is not reported. For example, 1200 to 700 reports true, and 700 back to 1200
        // reports false.
        if (onSizeChangedListenner != null && oldh > 0 && h != oldh) {
            onSizeChangedListenner.onSizeChange(h < oldh, w, h);
        }
    }

    /**
     * 布局大小变化监听
     */
    public interface OnSizeChangedListenner {
        /**
         * @param inputMethodShown true表示输入法弹出（布局变矮）
         */
        void onSizeChange(boolean inputMethodShown, int w, int h);
    }
}
