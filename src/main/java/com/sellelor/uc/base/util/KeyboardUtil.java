/*
 * Shows and hides the soft keyboard for a view, and watches global layout of the activity content
 * to tell when the keyboard opens or closes. attach measures the keyboard as the root view height
 * minus the bottom of the visible display frame. It passes every height that counts as showing to
 * the panel. The panel and listener callbacks fire only when the showing state changes. The
 * returned listener is the one registered, so the caller can remove it later.
 */
package com.sellelor.uc.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.sellelor.uc.base.widget.KPSwitchPanelFrameLayout;

/**
 * 软键盘显示、隐藏及高度监听
 */
public class KeyboardUtil {

    public interface OnKeyboardShowingListener {
        void onKeyboardShowing(boolean isShowing);
    }

    public static void showKeyboard(View view) {
        // The view is focused before the input method is asked to show for it.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    /**
     * 监听软键盘：弹出时记录高度给面板并隐藏面板
     */
    public static ViewTreeObserver.OnGlobalLayoutListener attach(Activity activity, final KPSwitchPanelFrameLayout panel,
            final OnKeyboardShowingListener listener) {
        final View contentView = activity.findViewById(android.R.id.content);
        // Only a gap taller than 100 dp counts as the keyboard; at a density of 3.0 the limit is
        // 300 px.
        final int minKeyboardHeight = (int) (100 * activity.getResources().getDisplayMetrics().density);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so no callback fires until the keyboard first shows.
            private boolean lastShowing = false;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                contentView.getWindowVisibleDisplayFrame(rect);
                int screenHeight = contentView.getRootView().getHeight();
                // For a 2000 px root view whose visible frame ends at 1200, this gives 800 px.
                int keyboardHeight = screenHeight - rect.bottom;
                boolean isShowing = keyboardHeight > minKeyboardHeight;
                // The height is pushed on every layout while the keyboard is shown, not only on
                // change, so the panel follows keyboard size changes.
                if (isShowing && panel != null) {
                    panel.refreshHeight(keyboardHeight);
                }
                if (isShowing != lastShowing) {
                    lastShowing = isShowing;
                    if (panel != null) {
                        panel.onKeyboardShowing(isShowing);
                    }
                    if (listener != null) {
                        listener.onKeyboardShowing(isShowing);
                    }
                }
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return layoutListener;
    }
}
