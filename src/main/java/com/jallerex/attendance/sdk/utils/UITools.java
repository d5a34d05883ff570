/*
 * Applies the SDK's two refresh colors to a SwipeRefreshLayout spinner; the layout must not be
 * null.
 */
package com.jallerex.attendance.sdk.utils;

import android.support.v4.widget.SwipeRefreshLayout;

import com.jallerex.attendance.sdk.R;

public class UITools {

    /**
     * 下拉刷新的圈圈颜色
     */
    public static void setColorSchemeResources(SwipeRefreshLayout refreshLayout) {
        refreshLayout.setColorSchemeResources(R.color.woqu_refresh_color_1, R.color.woqu_refresh_color_2);
    }
}
