package com.sellelor.uc.base.util;

import android.content.Context;

import com.sellelor.uc.base.log.LogUtil;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * 桌面图标上的未读数角标
 */
public class AppShortCutUtil {

    private static final String TAG = AppShortCutUtil.class.getSimpleName();

    public static void updateNumShortCut(Context context, int count) {
        try {
            if (count > 0) {
                ShortcutBadger.applyCount(context, count);
            } else {
                ShortcutBadger.removeCount(context);
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "updateNumShortCut->exception: %s", e.getMessage());
        }
    }
}
