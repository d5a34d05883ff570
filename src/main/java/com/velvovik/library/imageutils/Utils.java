/*
 * Reports whether the running Android version is Honeycomb or later.
 */
package com.velvovik.library.imageutils;

import android.os.Build;

public class Utils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
