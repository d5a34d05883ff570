/*
 * TextView whose text is always centered.
 */
package com.cydelix.tangmeeting.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 聊天列表顶部悬浮的日期
 */
public class CommonDateLineText extends TextView {

    public CommonDateLineText(Context context) {
        // The one-argument constructor goes through the two-argument one, so both get centered
        // gravity.
        this(context, null);
    }

    public CommonDateLineText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }
}
