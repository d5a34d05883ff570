/*
 * Keeps the default clickable-span text styling but draws the text without an underline.
 */
package com.sellelor.uc.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * 不带下划线的可点击文本
 */
public abstract class NoLineClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
