/*
 * Shows a toast from the application context, doing nothing when the context or message is null.
 */
package com.sellelor.sdk.control.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * 提示信息
 */
public class PromptUtil {

    /**
     * @param duration Integer.MAX_VALUE为长时间显示
     * @param parent   保留的父视图,可为null
     */
    public static void prompt(Context context, String message, int duration, View parent) {
        if (context == null || message == null) {
            return;
        }
        // Only LENGTH_SHORT stays short; every other value, Integer.MAX_VALUE included, becomes
        // LENGTH_LONG.
        Toast.makeText(context.getApplicationContext(), message,
                duration == Toast.LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }
}
