/*
 * Lazily created shared holder of display metrics from the application context, giving screen
 * width and dp-to-pixel conversion.
 */
package com.sellelor.sdk.control.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DensityUtil {
    private static DensityUtil mInstance;
    private DisplayMetrics mDisplayMetrics;

    private DensityUtil(Context context) {
        mDisplayMetrics = context.getResources().getDisplayMetrics();
    }

    public static DensityUtil instance(Context context) {
        // Metrics are captured on the first call only; later calls ignore their context argument.
        if (mInstance == null) {
            mInstance = new DensityUtil(context.getApplicationContext());
        }
        return mInstance;
    }

    public int getScreenWidth() {
        return mDisplayMetrics.widthPixels;
    }

    public int dip2px(float dp) {
        // Rounds to nearest: 3 dp at density 2.75 is 8.25, plus 0.5 gives 8.75, cast to 8.
        return (int) (dp * mDisplayMetrics.density + 0.5f);
    }
}
