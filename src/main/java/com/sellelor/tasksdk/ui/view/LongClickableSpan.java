package com.sellelor.tasksdk.ui.view;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 支持长按的ClickableSpan，由LinkMovementClickMethod分发点击与长按
 */
public abstract class LongClickableSpan extends ClickableSpan {

    /**
     * 长按回调
     */
    public abstract void onLongClick(View widget);
}
