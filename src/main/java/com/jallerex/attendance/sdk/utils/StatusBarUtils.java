/*
 * Switches status bar icons between dark and light on Android M and later through the decor view's
 * system UI flags.
 */
package com.jallerex.attendance.sdk.utils;

import android.os.Build;
import android.view.View;
import android.view.Window;

public class StatusBarUtils {

    /**
     * 设置状态栏文字为深色(dark为true)或浅色,系统不支持时返回false
     */
    public static boolean setStatusBarLightMode(Window window, boolean dark) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        View decorView = window.getDecorView();
        // Starts from the current flags and toggles only the light-status-bar bit, so other system
        // UI flags stay as they are.
        int flags = decorView.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
        return true;
    }
}
