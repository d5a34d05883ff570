/*
 * A clickable, long-clickable text span that draws its text in the tag highlight color. A tap
 * always calls onNameClick. A long press passes the tag name as a String, but only when the name
 * is non-empty.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 标签span
 */
@NBSInstrumented
@SuppressWarnings("all")
public class TagSpan extends LongClickableSpan {

	private static final String TAG = TagSpan.class.getSimpleName();
	
	private Context context;
	private CharSequence tagName;
	private OnTagClickListener listener;

	/**
	 * @param context 上下文
	 * @param tagName 标签名
	 * @param listener 点击回调
	 */
	public TagSpan(Context context, CharSequence tagName, OnTagClickListener listener) {
		this.context = context;
		this.tagName = tagName;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		LogUtil.i(TAG, "click name");
		if(listener != null) {
			listener.onNameClick();
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	@Override
	public void onLongClick(View widget) {
		LogUtil.i(TAG, "long click tag: %s", tagName);
		// A null or empty tag name is not reported, so the listener never receives an empty string
		// from a long press.
		if(listener != null && !TextUtils.isEmpty(tagName)) {
			listener.onTagLongClick(String.valueOf(tagName));
		}
	}

	/**
	 * 设置标签显示的颜色
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		// Only the paint color is set here; the highlight color is read from the context's
		// resources on each draw.
		ds.setColor(context.getResources().getColor(R.color.ts_tag_highlight_color));
	}

	/**
	 * 回调接口
	 */
	public interface OnTagClickListener {
		void onNameClick();

		void onTagLongClick(String tagName);
	}
}
