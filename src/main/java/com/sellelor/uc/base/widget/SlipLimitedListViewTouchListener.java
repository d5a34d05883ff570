package com.sellelor.uc.base.widget;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 列表项左右滑动：滑动超过一定距离时通知显示或隐藏删除区域
 */
public class SlipLimitedListViewTouchListener implements View.OnTouchListener {

    /**
     * 列表项被移除
     */
    public interface OnDismissCallback {
        void onDismiss(ListView listView, int[] reverseSortedPositions);

        void onDismiss(int position);
    }

    /**
     * 列表项滑动超过限制距离，show为true表示向左滑（显示），false表示向右滑（隐藏）
     */
    public interface OnSlipLimitedListener {
        void onSlipLimited(AdapterView<?> parent, View view, int position, long id, boolean show);
    }

    private final ListView listView;
    private final OnSlipLimitedListener slipListener;
    private final OnDismissCallback dismissCallback;
    private final int slop;
    private final int minFlingVelocity;
    private float downX;
    private float downY;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private VelocityTracker velocityTracker;
    private boolean handled;

    public SlipLimitedListViewTouchListener(ListView listView, OnSlipLimitedListener slipListener,
            OnDismissCallback dismissCallback) {
        this.listView = listView;
        this.slipListener = slipListener;
        this.dismissCallback = dismissCallback;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop() * 3;
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
    }

    /**
     * 移除指定位置的列表项
     */
    public void dismiss(int position) {
        if (dismissCallback != null) {
            dismissCallback.onDismiss(listView, new int[]{position});
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                handled = false;
                downX = event.getRawX();
                downY = event.getRawY();
                downView = null;
                downPosition = ListView.INVALID_POSITION;
                Rect rect = new Rect();
                int[] location = new int[2];
                listView.getLocationOnScreen(location);
                int x = (int) downX - location[0];
                int y = (int) downY - location[1];
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        downView = child;
                        downPosition = listView.getPositionForView(child);
                        break;
                    }
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || downView == null || handled) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                if (Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(deltaY) * 2) {
                    handled = true;
                    notifySlip(deltaX < 0);
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker != null && downView != null && !handled) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    if (Math.abs(velocityX) > minFlingVelocity
                            && Math.abs(velocityX) > Math.abs(velocityTracker.getYVelocity())) {
                        notifySlip(velocityX < 0);
                        handled = true;
                    }
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                boolean result = handled;
                downView = null;
                handled = false;
                return result;
            }
            default:
                break;
        }
        return false;
    }

    private void notifySlip(boolean show) {
        if (slipListener != null && downPosition != ListView.INVALID_POSITION) {
            slipListener.onSlipLimited(listView, downView, downPosition, listView.getItemIdAtPosition(downPosition), show);
        }
    }
}
