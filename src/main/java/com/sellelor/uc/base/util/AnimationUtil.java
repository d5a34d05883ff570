package com.sellelor.uc.base.util;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * 动画工具
 */
public class AnimationUtil extends com.sellelor.base.util.AnimationUtil {

    public static Animation loadAnimation(Context context, int animResId) {
        return AnimationUtils.loadAnimation(context, animResId);
    }
}
