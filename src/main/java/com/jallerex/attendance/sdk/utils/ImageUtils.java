/*
 * Prefixes relative paths with WoquSdk.getHost(), adding no slash; empty input and http, https or
 * file URLs return unchanged.
 */
package com.jallerex.attendance.sdk.utils;

import android.text.TextUtils;

import com.jallerex.attendance.sdk.WoquSdk;

public class ImageUtils {

    /**
     * 相对地址前加上服务器地址
     */
    public static String getUrlWithHost(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("file://")) {
            return url;
        }
        return WoquSdk.getHost() + url;
    }
}
