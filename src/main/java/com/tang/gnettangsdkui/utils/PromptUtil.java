/*
 * Converts dip to pixels by screen density; for example, 10 dip at density 2 gives 20 px.
 */
package com.tang.gnettangsdkui.utils;

import android.content.Context;

public class PromptUtil {

    public static float convertDipToPx(Context context, float dip) {
        return dip * context.getResources().getDisplayMetrics().density;
    }
}
