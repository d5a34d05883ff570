/*
 * Builder-style setup for an activity's window: with makes a new builder, keyboardEnable records
 * the choice, and init applies it. Nothing changes the window until init is called.
 */
package com.cydelix.core.immersion;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 状态栏和软键盘设置
 */
public class ImmersionBar {
    private final Activity mActivity;
    private boolean mKeyboardEnable;

    private ImmersionBar(Activity activity) {
        mActivity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    /**
     * 为true时软键盘弹出调整布局，不遮挡输入框
     */
    public ImmersionBar keyboardEnable(boolean enable) {
        mKeyboardEnable = enable;
        return this;
    }

    public void init() {
        if (mKeyboardEnable) {
            mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
