/*
 * Thin subclass of the chat library's smiley panel; each constructor only passes its arguments to
 * the library.
 */
package com.cydelix.tangmeeting.chat;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 表情面板，与聊天库共用同一实现
 */
public class SmileyPanel extends com.sellelor.library.im.widget.SmileyPanel {

    public SmileyPanel(Context context) {
        super(context);
    }

    public SmileyPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmileyPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
