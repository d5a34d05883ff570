/*
 * Checks whether the calling process or this app holds a given permission; a null Context counts
 * as not granted.
 */
package com.sellelor.analytics.util.log;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * 是否已获得权限
     */
    public static boolean checkPermissions(Context context, String permission) {
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
