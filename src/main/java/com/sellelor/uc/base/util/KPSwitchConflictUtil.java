/*
 * Wires trigger buttons so that each one toggles a bottom panel layout between its own sub-panel
 * and the soft keyboard. attach gives every non-null trigger a click handler. If the panel and
 * that trigger's sub-panel are both visible, the handler hides the panel and raises the keyboard
 * on the focus view. Otherwise it shows only that sub-panel, hides the keyboard and shows the
 * panel. Both paths reset every trigger's background and report the direction to the
 * SwitchClickListener before the trigger's own callback runs. The only state is the visibility of
 * the views themselves.
 */
package com.sellelor.uc.base.util;

import android.view.View;

/**
 * 底部面板与软键盘的切换：点击触发按钮在对应子面板和软键盘之间切换
 */
public class KPSwitchConflictUtil {

    /**
     * Told after each trigger click which side is now shown; it runs before the clicked trigger's
     * TriggerViewListener.
     */
    public interface SwitchClickListener {
        /**
         * @param switchToPanel true切换到面板，false切换到软键盘
         */
        void onClickSwitch(boolean switchToPanel);
    }

    /**
     * Runs last in a trigger's click handling, after visibility, keyboard and switch callback have
     * all been handled.
     */
    public interface TriggerViewListener {
        void onAfterTriggerClick();
    }

    /**
     * 子面板及其触发按钮，defaultIconResId为按钮的默认背景
     */
    public static class SubPanelAndTrigger {
        final View subPanelView;
        final View triggerView;
        final TriggerViewListener listener;
        /**
         * A value of 0 makes resetTriggers leave this trigger's background untouched.
         */
        final int defaultIconResId;

        public SubPanelAndTrigger(View subPanelView, View triggerView, TriggerViewListener listener, int defaultIconResId) {
            this.subPanelView = subPanelView;
            this.triggerView = triggerView;
            this.listener = listener;
            this.defaultIconResId = defaultIconResId;
        }
    }

    public static void attach(final View panelLayout, final View focusView, final SwitchClickListener switchClickListener,
            final SubPanelAndTrigger... subPanelAndTriggers) {
        for (final SubPanelAndTrigger item : subPanelAndTriggers) {
            if (item.triggerView == null) {
                continue;
            }
            item.triggerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts as showing only when both the panel layout and this trigger's own
                    // sub-panel are visible. If a different sub-panel is open, the click switches
                    // sub-panels instead of going back to the keyboard.
                    boolean panelShowing = panelLayout.getVisibility() == View.VISIBLE && item.subPanelView != null
                            && item.subPanelView.getVisibility() == View.VISIBLE;
                    if (panelShowing) {
                        // 切回软键盘
                        panelLayout.setVisibility(View.GONE);
                        resetTriggers(subPanelAndTriggers);
                        if (focusView != null) {
                            KeyboardUtil.showKeyboard(focusView);
                        }
                        if (switchClickListener != null) {
                            switchClickListener.onClickSwitch(false);
                        }
                    } else {
                        // 显示对应的子面板
                        for (SubPanelAndTrigger other : subPanelAndTriggers) {
                            if (other.subPanelView != null) {
                                // Only the clicked trigger's sub-panel stays visible and all
                                // others become GONE; null sub-panels are skipped.
                                other.subPanelView.setVisibility(other == item ? View.VISIBLE : View.GONE);
                            }
                        }
                        resetTriggers(subPanelAndTriggers);
                        if (focusView != null) {
                            KeyboardUtil.hideKeyboard(focusView);
                        }
                        panelLayout.setVisibility(View.VISIBLE);
                        if (switchClickListener != null) {
                            switchClickListener.onClickSwitch(true);
                        }
                    }
                    if (item.listener != null) {
                        item.listener.onAfterTriggerClick();
                    }
                }
            });
        }
        if (focusView != null) {
            // A view holds a single touch listener, so this replaces any touch listener already
            // set on the focus view.
            focusView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, android.view.MotionEvent event) {
                    // Only the finger-up action hides the panel, and only while it is visible.
                    // Returning false lets the focus view go on handling the touch itself.
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP
                            && panelLayout.getVisibility() == View.VISIBLE) {
                        panelLayout.setVisibility(View.GONE);
                        resetTriggers(subPanelAndTriggers);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Restores each trigger's default background; triggers with no view or a zero icon id are
     * skipped.
     */
    private static void resetTriggers(SubPanelAndTrigger... items) {
        for (SubPanelAndTrigger item : items) {
            if (item.triggerView != null && item.defaultIconResId != 0) {
                item.triggerView.setBackgroundResource(item.defaultIconResId);
            }
        }
    }

    /**
     * Hides the panel and the keyboard together; the keyboard is closed through the panel view's
     * window token, and the panel then loses focus.
     */
    public static void hidePanelAndKeyboard(View panelLayout) {
        panelLayout.setVisibility(View.GONE);
        KeyboardUtil.hideKeyboard(panelLayout);
    }
}
