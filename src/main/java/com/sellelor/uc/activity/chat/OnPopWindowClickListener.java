/*
 * Popup button callbacks, where confirm passes the popup together with a typed result value.
 */
package com.sellelor.uc.activity.chat;

import android.widget.PopupWindow;

/**
 * 弹出窗口的取消和确定按钮监听
 */
public interface OnPopWindowClickListener<T> {

    void onCancle(PopupWindow pop);

    void onConfirm(PopupWindow pop, T result);
}
