/*
 * An EditText that tracks the tag word being typed and can replace it with a chosen tag. Every
 * constructor adds a TextWatcher. After each edit it finds the word ending at the edit, asks
 * TagUtil.isInputingTags whether it is a tag, and records that word's start and end in shared
 * fields. It also tells OnTagInputListener that tag input started or ended. onTagSelected later
 * reads those fields to replace the word, or inserts at the cursor when no range is recorded.
 * Every text change also runs TagUtil.highLightTag over the text.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.util.TagUtil;

/**
 * 支持标签的EditText
 */
public class TagEditText extends EditText {
	private static final String TAG = TagEditText.class.getSimpleName();
	
	/**
	 * Start and end (exclusive) of the tag word being typed; both are reset to 0 when the current
	 * word is not a tag.
	 */
	private int inputTagStartIndex;
	private int inputTagEndIndex;

	public TagEditText(Context context) {
		super(context);
		init();
	}
	
	public TagEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TagEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		addTextChangedListener(inputTextWather);
	}

	private TextWatcher inputTextWather = new TextWatcher() {
		private int beforeLength;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			beforeLength = s.length();
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
            LogUtil.d(TAG, "onTextChanged->start = %d, before = %d, count = %d, s= %s", start, before, count, s);

			// Looks only at text up to the end of this edit. Typing 'o' into 'buy #wo' gives start
			// 6, count 1 and end 7. The last space is at index 3, so inputingText is ' #wo', with
			// the space included.
			int lastSpaceIndex = s.subSequence(0, start + count).toString().lastIndexOf(' ');
            int trimStartIndex = lastSpaceIndex < 0 ? 0 : lastSpaceIndex;
            String inputingText = s.subSequence(trimStartIndex, start + count).toString();

            // 找到最后一个字符串
            if (TagUtil.isInputingTags(inputingText)) { // 如果是输入了特殊标签符号
                // The recorded range skips the space: for 'buy #wo' it is 4 to 7, and the listener
                // gets '#wo'. With no space before it, the range starts at 0.
                inputTagStartIndex = lastSpaceIndex < 0? 0 : lastSpaceIndex + 1;
				inputTagEndIndex = start + count;
                String tag = s.subSequence(inputTagStartIndex, start + count).toString();

                if (tagInputListener != null) {
                    tagInputListener.onTagInputStart(tag);
                }
                LogUtil.d(TAG, "inputTagStartIndex: %d, inputTagEndIndex = %d", inputTagStartIndex, inputTagEndIndex);
            } else {
                if (tagInputListener != null) {
                    tagInputListener.onTagInputEnd();
                }
				inputTagStartIndex = inputTagEndIndex = 0;
            }
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		LogUtil.d(TAG, "onTextChanged->text:%s, start: %d", text, start);
		// Highlighting runs on the editable for every change, before the superclass handles it.
		TagUtil.highLightTag(getText());
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}

	/**
	 * 点击标签后更新EditText中的文本
	 * @param tagText
	 */
	public void onTagSelected(String tagText) {
		// A trailing space is appended so the tag is closed off and the next word starts fresh.
		if (!tagText.endsWith(" ")) {
			tagText = tagText + " ";
		}
		LogUtil.d(TAG, "inputTagStartIndex: %d, inputTagEndIndex = %d", inputTagStartIndex, inputTagEndIndex);

		// Replaces the recorded word when the range is non-empty and still inside the text. For
		// example, '#work' over 4..7 in 'buy #wo' gives 'buy #work ' with the cursor at 10. The
		// length check rejects a range that now runs past the end of the text.
		if (inputTagEndIndex > inputTagStartIndex && inputTagEndIndex <= getText().length()) { // 如果标签处于正常被选中状态，则替换掉被选中的标签字符串
			int newSelectionIndex = inputTagStartIndex + tagText.length();
			getText().replace(inputTagStartIndex, inputTagEndIndex, tagText);
			setSelection(newSelectionIndex);
			LogUtil.d(TAG, "tagStart: %d, tagEnd: %d, new selection index: %d", inputTagStartIndex, inputTagEndIndex, newSelectionIndex);

		} else { // 否则直接插在光标后面
			int selectionIndex = getSelectionStart();

			// Inserting right after a non-space character adds a leading space: with the cursor at
			// 3 in 'buy', ' #work ' is inserted and the cursor moves to 10.
			if (selectionIndex != 0) {
				char charBefore = getText().charAt(selectionIndex - 1);
				if (!Character.isSpaceChar(charBefore)) {
					tagText = " " + tagText;
				}
			}

			int newSelectionIndex = selectionIndex + tagText.length();
			getText().insert(selectionIndex, tagText);

			setSelection(newSelectionIndex);
			LogUtil.d(TAG, "selectionIndex: %d, newSelectionIndex:%d", selectionIndex, newSelectionIndex);
		}
	}

	private View.OnKeyListener keyListener;
    
	/**
	 * This overloads rather than overrides TextView.setKeyListener, because it takes a
	 * View.OnKeyListener.
	 */
	public void setKeyListener(View.OnKeyListener keyListener) {
		this.keyListener = keyListener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyListener != null) {
			keyListener.onKey(this, keyCode, event);
		}
		return false;
	}

	private OnTagInputListener tagInputListener;

	public OnTagInputListener getTagInputListener() {
		return tagInputListener;
	}

	public void setTagInputListener(OnTagInputListener tagInputListener) {
		this.tagInputListener = tagInputListener;
	}

	public interface OnBackListener {
		public void back(TextView tv);
	}
	
	public interface OnTagInputListener {
		/**
		 * 标签输入提示结束
		 */
		void onTagInputEnd();

		/**
		 * 开始输入标签
		 * @param tag
		 */
		void onTagInputStart(String tag);
	}
	
}
