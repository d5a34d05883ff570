/*
 * Returns the display's width and height in pixels as a two-element array, with the width first.
 */
package com.tang.gnettangsdkui;

import android.content.Context;
import android.util.DisplayMetrics;

public class TangSDKCompat {

    /**
     * 屏幕宽高（像素），[0]为宽，[1]为高
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}
