/*
 * Converts dp to pixels using the screen density, rounding positive results to the nearest whole
 * pixel.
 */
package com.cydelix.tangmeeting.util;

import android.content.Context;

public class DisplayUtil {

    public static int dip2px(Context context, float dipValue) {
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
