/*
 * TextView that marks tags in any non-empty text it displays. Overriding setText(CharSequence,
 * BufferType) catches every setText call, because TextView routes its other overloads through it.
 * The text is copied into a SpannableString and handed to TagUtil.highLightTag; null or empty text
 * passes through unchanged.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sellelor.tasksdk.util.TagUtil;

/**
 * 高亮显示标签（#标签）的TextView，标签不可点击
 */
public class TagTextView extends TextView {

	public TagTextView(Context context) {
		super(context);
	}

	public TagTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!TextUtils.isEmpty(text)) {
			SpannableString spannable = new SpannableString(text);
			TagUtil.highLightTag(spannable);
			text = spannable;
		}
		super.setText(text, type);
	}
}
