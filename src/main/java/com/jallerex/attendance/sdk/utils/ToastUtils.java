/*
 * Shows short or long toasts with the SDK context; empty messages, or a missing context, are
 * skipped silently.
 */
package com.jallerex.attendance.sdk.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.jallerex.attendance.sdk.WoquSdk;

public class ToastUtils {

    public static void showShortToast(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    private static void show(String message, int duration) {
        if (WoquSdk.getContext() == null || TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(WoquSdk.getContext(), message, duration).show();
    }
}
