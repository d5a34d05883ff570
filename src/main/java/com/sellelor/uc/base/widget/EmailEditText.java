/*
 * An EditText that sends delete presses through onDelKeyDown, whether they come from hardware key
 * events or from the input method connection, so subclasses can swallow the deletion. It also
 * holds two listeners. The delete listener is called here, and the count listener is only stored,
 * for subclasses to notify.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * 输入多个外部联系人（邮箱或手机号）的输入框，处理删除键
 */
public class EmailEditText extends EditText {

    /**
     * 删除键事件
     */
    public interface OnKeyEventListener {
        void onDelClick();
    }

    /**
     * 已输入的外部联系人数量变化
     */
    public interface AddedExternalsUpdateListener {
        void onAddCountUpdate(int nowAddCount);
    }

    protected OnKeyEventListener onKeyEventListener;
    protected AddedExternalsUpdateListener externalsUpdateListener;

    public EmailEditText(Context context) {
        super(context);
    }

    public EmailEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeyEventListener(OnKeyEventListener listener) {
        this.onKeyEventListener = listener;
    }

    public void setExternalsUpdateListener(AddedExternalsUpdateListener listener) {
        this.externalsUpdateListener = listener;
    }

    /**
     * 删除键按下，返回true表示已处理，不再删除字符
     */
    protected boolean onDelKeyDown() {
        // The base version only notifies the listener and returns false, so the character is still
        // deleted. Subclasses override the return value.
        if (onKeyEventListener != null) {
            onKeyEventListener.onDelClick();
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete keys from a hardware keyboard arrive here.
        if (keyCode == KeyEvent.KEYCODE_DEL && onDelKeyDown()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Soft keyboards may delete through the input connection instead of onKeyDown, so the
        // wrapper checks both routes.
        InputConnection target = super.onCreateInputConnection(outAttrs);
        if (target == null) {
            return null;
        }
        return new InputConnectionWrapper(target, true) {
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Only ACTION_DOWN is checked, so the matching ACTION_UP still passes to the
                // target.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL
                        && onDelKeyDown()) {
                    return true;
                }
                return super.sendKeyEvent(event);
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Only a deletion of exactly one character before the cursor and none after counts
                // as a backspace. For example, deleteSurroundingText(2, 0) passes through
                // untouched.
                if (beforeLength == 1 && afterLength == 0 && onDelKeyDown()) {
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
