/*
 * Subclass of the control SDK's title bar that adds a way to attach a click listener to its
 * right-side button.
 */
package com.cydelix.tangmeeting.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cydelix.tangmeeting.R;

/**
 * 会议界面的标题栏，与遥控器SDK共用同一个标题栏
 */
public class AppBar extends com.sellelor.sdk.control.components.AppBar {

    public AppBar(Context context) {
        super(context);
    }

    public AppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRightBtnClickListener(View.OnClickListener listener) {
        View rightBtn = findViewById(R.id.id_title_bar_right_tv);
        // If the layout has no such view, the listener is dropped without error.
        if (rightBtn != null) {
            rightBtn.setOnClickListener(listener);
        }
    }
}
