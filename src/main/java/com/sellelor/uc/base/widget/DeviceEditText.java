/*
 * On cut or copy, lets EditText place the selection on the clipboard, then replaces the clip with
 * a plain-text one in which every occurrence of the set tag string is removed; other menu actions
 * pass straight through.
 */
package com.sellelor.uc.base.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 扩展<code>EditText</code>类作用：屏蔽复制文本时所带的标签前缀
 */
public class DeviceEditText extends EditText {

	private String tag = "";

	public DeviceEditText(Context context) {
		super(context);
	}

	public DeviceEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeviceEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Takes a String, so it overloads View.setTag(Object) rather than overriding it; a String
	 * argument resolves here and only sets the text to strip.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean consumed = false;

		switch (id) {
		case android.R.id.cut:
		case android.R.id.copy:
			consumed = super.onTextContextMenuItem(id);
			ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = cm.getPrimaryClip();
			if (clipData != null && clipData.getItemCount() > 0) {
				// Only the first clip item's text is kept, and the new clip is given a null label.
				String label = clipData.getItemAt(0).getText().toString();
				if (label != null)
					label = label.replace(tag, "");
				cm.setPrimaryClip(ClipData.newPlainText(null, label));
			}
			consumed = true;
			break;

		default:
			consumed = super.onTextContextMenuItem(id);
			break;
		}
		return consumed;
	}
}
