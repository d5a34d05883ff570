/*
 * Chat-package subclass of the shared circular progress view. Each of its three constructors only
 * forwards to the parent, so all drawing and attributes come from there.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 聊天界面使用的圆形进度条
 */
public class CircleProgressView extends com.sellelor.uc.ykwidget.progress.CircleProgressView {

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
