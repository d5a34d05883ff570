/*
 * Shows and hides the image with a fade of DURATION milliseconds. Each call checks the current
 * visibility first, so show() on a visible view or hide() on a hidden one starts no animation.
 */
package com.velvovik.cloud.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

/**
 * 浮动的添加按钮：滚动时淡出隐藏、停止后淡入显示
 */
public class AnimationView extends ImageView {

    private static final int DURATION = 200;

    public AnimationView(Context context) {
        super(context);
    }

    public AnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        if (getVisibility() != VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(DURATION);
            // Made visible before the fade starts so that the 0-to-1 alpha animation is actually
            // drawn.
            setVisibility(VISIBLE);
            startAnimation(animation);
        }
    }

    public void hide() {
        if (getVisibility() == VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(DURATION);
            startAnimation(animation);
            setVisibility(GONE);
        }
    }
}
