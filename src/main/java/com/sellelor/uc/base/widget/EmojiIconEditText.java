/*
 * An EditText that decodes emoji after every edit so they show as image spans, lets a listener
 * take over paste using the clipboard's first item, and reports delete-key down and up events to a
 * listener. Paste is intercepted in onTextContextMenuItem. Delete keys are reported from
 * dispatchKeyEvent before normal handling, and the report does not consume them.
 */
package com.sellelor.uc.base.widget;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.sellelor.uc.base.widget.emoji.EmojiParser;

/**
 * 可输入表情的输入框：输入内容中的表情显示为图片，支持粘贴和删除键监听
 */
public class EmojiIconEditText extends EditText {

    /**
     * 粘贴事件，返回true表示已处理，不再执行默认粘贴
     */
    public interface OnPasteListener {
        boolean onPasteEvent(CharSequence text);
    }

    /**
     * 删除键事件
     */
    public interface OnDelKeyCodeListener {
        void onDelKeyDown(KeyEvent event);

        void onDelKeyUp(KeyEvent event);
    }

    private OnPasteListener onPasteListener;
    private OnDelKeyCodeListener onDelKeyCodeListener;

    public EmojiIconEditText(Context context) {
        this(context, null);
    }

    public EmojiIconEditText(Context context, AttributeSet attrs) {
        // Passing editTextStyle as the default style keeps the standard EditText look for both
        // shorter constructors.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public EmojiIconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int textSize = (int) getTextSize();
                // Emoji images are sized at 1.2× the text size in pixels and aligned to the
                // baseline. For example, 40px text gives 48px images.
                EmojiParser.decodeEmoji(getContext(), s, (int) (textSize * 1.2f), DynamicDrawableSpan.ALIGN_BASELINE,
                        textSize, 0, -1);
            }
        });
    }

    public void setOnPasteListener(OnPasteListener listener) {
        this.onPasteListener = listener;
    }

    public void setOnDelKeyCodeListener(OnDelKeyCodeListener listener) {
        this.onDelKeyCodeListener = listener;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Only the paste menu item is intercepted, and only when a listener is set.
        if (id == android.R.id.paste && onPasteListener != null) {
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence text = null;
            // The text stays null when the clipboard is empty, and the listener then receives
            // null. coerceToText turns non-text clips, such as a URI, into text.
            if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
                text = cm.getPrimaryClip().getItemAt(0).coerceToText(getContext());
            }
            // When the listener returns false, the default paste still runs.
            if (onPasteListener.onPasteEvent(text)) {
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }

    private void dispatchDelKey(KeyEvent event) {
        // Nothing is reported without a listener or for keys other than delete.
        if (onDelKeyCodeListener == null || event.getKeyCode() != KeyEvent.KEYCODE_DEL) {
            return;
        }
        // Actions other than down and up are ignored.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            onDelKeyCodeListener.onDelKeyDown(event);
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            onDelKeyCodeListener.onDelKeyUp(event);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener hears the key before the view handles it and cannot consume it, since the
        // return value always comes from super.
        dispatchDelKey(event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection target = super.onCreateInputConnection(outAttrs);
        if (target == null) {
            return null;
        }
        // The wrapper passes sendKeyEvent straight to the target, so it behaves like the unwrapped
        // connection.
        return new InputConnectionWrapper(target, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                return super.sendKeyEvent(event);
            }
        };
    }
}
