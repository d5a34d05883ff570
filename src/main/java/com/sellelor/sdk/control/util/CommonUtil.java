/*
 * Null guard that returns its argument or throws NullPointerException, and a dp-to-pixel
 * conversion.
 */
package com.sellelor.sdk.control.util;

import android.content.Context;

public class CommonUtil {

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static int getPixelFromDp(Context context, int dp) {
        // Adding 0.5 before the cast rounds to nearest: 11 dp at density 1.5 is 16.5, plus 0.5 is
        // 17.0, cast to 17.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
