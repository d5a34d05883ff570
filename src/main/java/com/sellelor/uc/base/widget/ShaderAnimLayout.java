package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

/**
 * 列表项的删除区域，显示时淡入
 */
public class ShaderAnimLayout extends FrameLayout {

    public ShaderAnimLayout(Context context) {
        super(context);
    }

    public ShaderAnimLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShaderAnimLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == VISIBLE && getVisibility() != VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(200);
            startAnimation(animation);
        }
        super.setVisibility(visibility);
    }
}
