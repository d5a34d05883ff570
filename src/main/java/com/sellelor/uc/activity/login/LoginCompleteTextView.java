/*
 * An account input box with autocomplete that filters its adapter for input of any length, empty
 * input included. It tells an optional OnDropDownListener just before the suggestion list is shown
 * or dismissed. When no listener is set, only the default drop-down behaviour runs.
 */
package com.sellelor.uc.activity.login;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.sellelor.uc.base.log.LogUtil;

/**
 * 登录账号自动补全
 *
 */
public class LoginCompleteTextView extends AutoCompleteTextView {
    private static final String TAG = "LoginCompleteTextView";

    private OnDropDownListener listener;

    public LoginCompleteTextView(Context context) {
        super(context);
    }

    public LoginCompleteTextView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    public LoginCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        // Always returns true, so the threshold is ignored and filtering, and with it the
        // drop-down, can start before any text is typed.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        LogUtil.d(LoginCompleteTextView.class.getSimpleName(), "onFocusChanged");
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // With no adapter nothing is filtered. The cast to Filterable holds because
        // AutoCompleteTextView.setAdapter only accepts adapters that are both ListAdapter and
        // Filterable.
        ListAdapter adapter = getAdapter();
        if (adapter != null) {
            LogUtil.d(TAG, "performFiltering->text = %s", text);
            ((Filterable) adapter).getFilter().filter(text, this);
        }
    }

    public OnDropDownListener getListener() {
        return listener;
    }

    public void setListener(OnDropDownListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismissDropDown() {
        LogUtil.d("LoginCompleteTextView", "onDropDownDismiss");
        // The listener learns of the change before the list actually closes.
        if (listener != null) {
            listener.onDropDownDismiss();
        }
        super.dismissDropDown();
    }

    @Override
    public void showDropDown() {
        LogUtil.d("LoginCompleteTextView", "onDropDownShow");
        if (listener != null) {
            listener.onDropDownShow();
        }
        super.showDropDown();
    }

    /**
     * Callbacks fired by showDropDown and dismissDropDown, each one before the superclass acts.
     */
    public interface OnDropDownListener {
        public void onDropDownDismiss();

        public void onDropDownShow();
    }

}
