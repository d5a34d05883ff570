/*
 * Colors the status bar from a color resource on Lollipop and later; older versions are left
 * unchanged.
 */
package com.sellelor.sdk.control.util;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

public class ViewUtil {

    /**
     * 设置状态栏背景色
     */
    public static void setStatusBarBg(Activity activity, int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without this flag the window does not paint the status bar background, so the color
            // set next would not show.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        }
    }
}
