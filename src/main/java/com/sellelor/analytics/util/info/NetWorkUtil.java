/*
 * Reports whether the device has an active network that is currently connected, by asking the
 * ConnectivityManager system service.
 */
package com.sellelor.analytics.util.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetWorkUtil {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service there is nothing to query, so the device counts as
        // offline.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which also counts as not connected.
        return info != null && info.isConnected();
    }
}
