/*
 * Thin subclass of the control SDK's letter index bar; each constructor only passes its arguments
 * through.
 */
package com.cydelix.tangmeeting.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 字母索引条，与遥控器SDK共用同一实现
 */
public class SideBar extends com.sellelor.sdk.control.components.SideBar {

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
