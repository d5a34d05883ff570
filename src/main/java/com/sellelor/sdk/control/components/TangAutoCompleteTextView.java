/*
 * An AutoCompleteTextView that tells one listener when its drop-down popup opens or closes.
 * showDropDown and dismissDropDown read isPopupShowing before the superclass call and notify only
 * on a real change. enoughToFilter lets a threshold of zero or less filter on empty text.
 */
package com.sellelor.sdk.control.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 下拉列表显示/隐藏时通知监听者的输入框
 */
public class TangAutoCompleteTextView extends AutoCompleteTextView {
    /**
     * Single optional listener. Null means changes are not reported, and setting a new one
     * replaces the old one.
     */
    private OnPopupWindowStateChangeListener mListener;

    public interface OnPopupWindowStateChangeListener {
        void onStateChanged(boolean showing);
    }

    public TangAutoCompleteTextView(Context context) {
        super(context);
    }

    public TangAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TangAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPopupWindowStateChangeListener(OnPopupWindowStateChangeListener listener) {
        mListener = listener;
    }

    /**
     * 阈值为0时空输入也显示下拉列表
     */
    @Override
    public boolean enoughToFilter() {
        // A non-positive threshold short-circuits to true, so empty text still filters; otherwise
        // the platform's length check decides.
        return getThreshold() <= 0 || super.enoughToFilter();
    }

    @Override
    public void showDropDown() {
        // Read before the super call, so calling showDropDown on a popup that is already open does
        // not fire a second true.
        boolean wasShowing = isPopupShowing();
        super.showDropDown();
        if (!wasShowing && isPopupShowing() && mListener != null) {
            mListener.onStateChanged(true);
        }
    }

    @Override
    public void dismissDropDown() {
        boolean wasShowing = isPopupShowing();
        super.dismissDropDown();
        // False fires only if the popup was open beforehand; dismissing a closed popup stays
        // silent.
        if (wasShowing && mListener != null) {
            mListener.onStateChanged(false);
        }
    }
}
