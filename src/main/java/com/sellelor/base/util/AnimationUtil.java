/*
 * Animation helpers built on AnimationUtils: a pair of enter and exit animation ids held in
 * mutable static fields, set by setLayout and reset to 0 by clear, plus methods that start
 * animations on a given view.
 */
package com.sellelor.base.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

public class AnimationUtil extends AnimationUtils {
    /**
     * Zero means no animation id is set; being static, both fields are shared by every caller.
     */
    public static int ANIM_IN = 0;
    public static int ANIM_OUT = 0;

    /**
     * 设置切换的动画
     *
     * @param layoutIn
     *            进入的动画
     * @param layoutOut
     *            退出的动画
     */
    public static void setLayout(int layoutIn, int layoutOut) {

        ANIM_IN = layoutIn;
        ANIM_OUT = layoutOut;

    }

    public static void clear() {

        ANIM_IN = 0;
        ANIM_OUT = 0;

    }
    /**
     * 公共的设置的动画
     *
     * @param context
     *            上下文
     * @param view
     *            view
     * @param resId
     *            动画id
     */
    public static void startCommonSettingAnimation(Context context, View view,
                                                   int resId) {

        final Animation animation = loadAnimation(context, resId);

        // Fill-after keeps the view at the animation's end state instead of snapping back to where
        // it started.
        animation.setFillAfter(true);

        // 开始执行动画
        view.startAnimation(animation);

    }

    /**
     * 下拉刷新的动画
     *
     * @param view
     *            view
     */
    public static void tipPullDownAnim(View view) {
        // Y runs from -1.0 times the view's own height to 0, so the view slides down from one
        // height above into its place; X does not move.
        final Animation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                0.0f);
        view.startAnimation(animate);
        animate.setDuration(1000);
    }
}
