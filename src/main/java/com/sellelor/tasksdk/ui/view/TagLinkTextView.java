/*
 * A TextView that passes each non-empty text through TagUtil.highLightClickableTag with the
 * current tag listener, and handles clicks through LinkMovementClickMethod.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.sellelor.tasksdk.util.TagUtil;

public class TagLinkTextView extends TextView {
	private static final String TAG = TagLinkTextView.class.getSimpleName();

	private TagSpan.OnTagClickListener tagListener;

	boolean dontConsumeNonUrlClicks = true;
	boolean linkHit = false;

	public TagLinkTextView(Context context) {
		super(context);
		this.init();
	}

	public TagLinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public TagLinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		linkHit = false;
		boolean res = super.onTouchEvent(event);
		// linkHit is cleared before each event. While dontConsumeNonUrlClicks is true, the touch
		// counts as handled only if linkHit became true during super.onTouchEvent.
		if (dontConsumeNonUrlClicks) {
			return linkHit;
		}
		return res;
	}

	private void init() {
		setMovementMethod(LinkMovementClickMethod.getInstance());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (!TextUtils.isEmpty(text)) {
			// The listener is applied when text is set, so setTagListener must be called before
			// setText to take effect.
			text = TagUtil.highLightClickableTag(getContext(), text, tagListener);
		}
		super.setText(text, type);
	}

	public TagSpan.OnTagClickListener getTagListener() {
		return tagListener;
	}

	public void setTagListener(TagSpan.OnTagClickListener tagListener) {
		this.tagListener = tagListener;
	}

	@Override
	public boolean hasFocusable() {
		return false;
	}

}
