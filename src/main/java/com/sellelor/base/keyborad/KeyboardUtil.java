/*
 * Converts a fixed 100 dp threshold to pixels for the current screen density through DimenUtil.
 */
package com.sellelor.base.keyborad;

import android.content.Context;

import com.sellelor.base.util.DimenUtil;

/**
 * 软键盘工具类
 */
public class KeyboardUtil {

    /** 软键盘的最小高度(dp) */
    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    /**
     * 可见区域高度变化超过该值时认为软键盘弹出或收起
     */
    public static int getMinKeyboardHeight(Context context) {
        return DimenUtil.dip2px(context, MIN_KEYBOARD_HEIGHT_DP);
    }
}
