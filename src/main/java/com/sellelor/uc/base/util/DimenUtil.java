/*
 * Adds an int dp-to-pixel shortcut that passes the application context to the inherited dip2px.
 */
package com.sellelor.uc.base.util;

import com.sellelor.uc.MyApplication;

/**
 * 尺寸换算
 */
public class DimenUtil extends com.sellelor.base.util.DimenUtil {

    public static int dp2px(int dp) {
        return dip2px(MyApplication.getInstance(), dp);
    }
}
