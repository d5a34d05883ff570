/*
 * Chat input field that lets an OnPasteListener take over the context-menu paste action. When
 * paste is chosen and a listener is set, the current clipboard text is offered to it. The normal
 * EditText paste runs only if the listener declines or the clipboard has no text. The other
 * overrides log size, shortcut and text-change events and otherwise defer to EditText.
 */
package com.sellelor.uc.activity.chat;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sellelor.uc.base.log.LogUtil;

public class ChatEditText extends EditText implements TextWatcher {
    private static final String TAG = "ChatEditText";
    private static final int ID_PASTE = android.R.id.paste;
    private OnPasteListener listener;

    public ChatEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEditText(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogUtil.d(TAG, "onSizeChanged->");
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        LogUtil.i(TAG, "onKeyShortCut->keycode = %d, event.action = %d", keyCode, event.getAction());
        return super.onKeyShortcut(keyCode, event);
    }

    /**
     * Returns true without calling super when the listener accepts the text, which stops the
     * default paste from inserting it a second time.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        LogUtil.d(TAG, "onTextContextMenuItem->id = %d", id);
        boolean consumed = false;
        // Give the paste listener a chance to handle clipboard text first
        if (id == ID_PASTE && listener != null) {
            ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence clipText = clip.getText();
            if (clipText != null && listener.onPasteEvent(clipText)) {
                return true;
            }
        }
        if (!consumed) {
            consumed = super.onTextContextMenuItem(id);
        }
        return consumed;
    }

    public void setOnPasteListener(OnPasteListener listener) {
        this.listener = listener;
    }

    public interface OnPasteListener {
        /**
         * Return true to mark the paste as handled and skip the default insert; return false to
         * let the default paste proceed.
         */
        public boolean onPasteEvent(CharSequence text);
    }

    // ----------------- implements -----------------
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogUtil.d(TAG, "onTextChanged->s = %s, start = %d, before = %d, count = %d", s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Forces a redraw after every edit.
        LogUtil.d(TAG, "afterTextChanged->s = %s", s);
        invalidate();
    }
}
