/*
 * Button subclass that adds no behavior; its three constructors pass straight to Button, so it can
 * be created in code or inflated from XML with or without a default style attribute.
 */
package com.sellelor.sdk.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 带图标的按钮,图标由drawableLeft/drawableTop设置
 */
public class IconButton extends Button {

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
