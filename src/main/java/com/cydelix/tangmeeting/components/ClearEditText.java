/*
 * Thin subclass of the control SDK's clearable edit text; each constructor only passes its
 * arguments through.
 */
package com.cydelix.tangmeeting.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 带清除按钮的输入框，与遥控器SDK共用同一实现
 */
public class ClearEditText extends com.sellelor.sdk.control.components.ClearEditText {

    public ClearEditText(Context context) {
        super(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
