/*
 * Horizontal tip bar built in code, with a "!" label on the left and a content text that takes the
 * remaining width. Callers can hide the label, set the text from a resource or a string, and
 * center it.
 */
package com.cydelix.tangmeeting.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提示条：左侧提示图标加一行文字
 */
public class ErrorTipNew extends LinearLayout {
    private final TextView mLeftIcon;
    private final TextView mContent;

    public ErrorTipNew(Context context) {
        this(context, null);
    }

    public ErrorTipNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp converted to pixels, for example 16 px at density 2. It is used for all four sides
        // and for the gap after the icon.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        mLeftIcon = new TextView(context);
        mLeftIcon.setText("!");
        mLeftIcon.setPadding(0, 0, padding, 0);
        addView(mLeftIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mContent = new TextView(context);
        // Zero width with weight 1 makes the text fill whatever space the icon leaves.
        addView(mContent, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void hideLeftIcon() {
        mLeftIcon.setVisibility(GONE);
    }

    public void setContentText(int resId) {
        mContent.setText(resId);
    }

    public void setContentText(String text) {
        mContent.setText(text);
    }

    public void setTextAlignCenter() {
        // Centers only the content text within its own share, not the icon.
        mContent.setGravity(Gravity.CENTER);
    }
}
