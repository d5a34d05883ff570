/*
 * Bottom panel that takes the soft keyboard's height as its layout height and hides itself when
 * the keyboard shows. onKeyboardShowing(false) leaves its visibility unchanged.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 与软键盘切换的底部面板，高度与软键盘一致，软键盘弹出时隐藏
 */
public class KPSwitchPanelFrameLayout extends FrameLayout {

    private int keyboardHeight;

    public KPSwitchPanelFrameLayout(Context context) {
        super(context);
    }

    public KPSwitchPanelFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KPSwitchPanelFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 记录软键盘高度，面板按此高度显示
     */
    public void refreshHeight(int height) {
        // Non-positive heights are ignored, and an unchanged height skips a needless relayout.
        if (height <= 0 || height == keyboardHeight) {
            return;
        }
        keyboardHeight = height;
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Without layout params the height is still recorded, so a later call with the same height
        // returns early and never applies it.
        if (lp != null) {
            lp.height = height;
            setLayoutParams(lp);
        }
    }

    /**
     * 软键盘显示状态变化
     */
    public void onKeyboardShowing(boolean isShowing) {
        if (isShowing) {
            setVisibility(GONE);
        }
    }
}
