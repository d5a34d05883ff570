/*
 * Reads the app's current configuration locale and reports whether its language code is "zh",
 * whatever the region, so zh_CN and zh_TW both count.
 */
package com.sellelor.tasksdk.util;

import com.sellelor.base.local.ContextHolder;

import java.util.Locale;

/**
 * 语言相关工具类
 */
public class LangUtil {

    /**
     * 当前语言是否为中文
     */
    public static boolean isLunarSetting() {
        Locale locale = ContextHolder.getContext().getResources().getConfiguration().locale;
        return Locale.CHINESE.getLanguage().equals(locale.getLanguage());
    }
}
