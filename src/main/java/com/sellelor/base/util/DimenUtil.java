/*
 * Converts between dp and pixels using the screen density, adding 0.5 before truncating so
 * positive values round to nearest.
 */
package com.sellelor.base.util;

import android.content.Context;

/**
 * 尺寸转换工具类
 */
public class DimenUtil {

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Example: 10dp at density 2.75 gives 27.5 + 0.5, which truncates to 28px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
