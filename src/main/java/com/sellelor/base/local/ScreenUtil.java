/*
 * Returns the navigation bar height in pixels from the platform dimen resource, or 0 when the
 * device reports a hardware Home key.
 */
package com.sellelor.base.local;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public class ScreenUtil {

	/**
	 * 获取底部虚拟NavigationBar高度
	 * @param context
	 * @return int
	 */
	public static int getNavigationHeight(Context context) {
		int rs = 0;
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
		if (!hasBackKey) {
			int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			rs = context.getResources().getDimensionPixelSize(resourceId);
		}
		return rs;
	}
}
