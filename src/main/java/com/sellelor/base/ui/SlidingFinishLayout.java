/*
 * Wraps an activity's content so that a rightward drag starting within 30dp of the left edge
 * slides the content away and reports the finish. attachToActivity moves the decor view's first
 * child inside this layout. onInterceptTouchEvent records the down point and takes a qualifying
 * drag away from the children. onTouchEvent moves the content with the finger and, on release,
 * either animates it out and calls the listener or springs it back. downX, downY, isEdgeDown and
 * isSliding are shared between the two touch methods.
 */
package com.sellelor.base.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 从屏幕左边缘向右滑动关闭页面的布局
 */
public class SlidingFinishLayout extends FrameLayout {

    /** 可开始滑动的左边缘宽度(dp) */
    private static final int EDGE_WIDTH_DP = 30;

    private final int touchSlop;
    private final int edgeWidth;
    private View contentView;
    private float downX;
    private float downY;
    private boolean isSliding;
    private boolean isEdgeDown;
    private OnSlidingFinishListener onSlidingFinishListener;

    public interface OnSlidingFinishListener {
        void onSlidingFinish();
    }

    public SlidingFinishLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeWidth = (int) (EDGE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setOnSlidingFinishListener(OnSlidingFinishListener listener) {
        this.onSlidingFinishListener = listener;
    }

    /**
     * 将Activity的内容视图放到本布局中
     */
    public void attachToActivity(Activity activity) {
        // The decor's first child is re-parented here and this layout takes its place; calling
        // again once this layout is the first child does nothing.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        if (decorChild == null || decorChild == this) {
            return;
        }
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                // The edge test uses the layout-local x, while the deltas use raw screen
                // coordinates.
                isEdgeDown = ev.getX() < edgeWidth;
                isSliding = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                // Takes the gesture only for a rightward move past the touch slop that is more
                // horizontal than vertical, e.g. dx 40 with dy 10 qualifies, but dx 40 with dy 50
                // does not.
                if (isEdgeDown && dx > touchSlop && Math.abs(dy) < dx) {
                    isSliding = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before attachToActivity there is no content to move, so default handling applies.
        if (contentView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the down event; claiming it only at the edge lets
                // later moves arrive here.
                return isEdgeDown;
            case MotionEvent.ACTION_MOVE:
                float moveDx = event.getRawX() - downX;
                // Repeats the intercept test for gestures that came here directly without
                // interception.
                if (!isSliding && isEdgeDown && moveDx > touchSlop
                        && Math.abs(event.getRawY() - downY) < moveDx) {
                    isSliding = true;
                }
                if (isSliding) {
                    // Clamped at 0 so the content cannot be dragged left of its resting place.
                    contentView.setTranslationX(Math.max(0, event.getRawX() - downX));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isSliding) {
                    isSliding = false;
                    // A release past a third of the width finishes, e.g. width 1080 gives 360, so
                    // a 400 offset slides out and 300 springs back.
                    if (contentView.getTranslationX() > getWidth() / 3f) {
                        scrollOut();
                    } else {
                        // setListener(null) removes any listener left by scrollOut on the
                        // content's animator, so springing back does not report a finish.
                        contentView.animate().translationX(0).setListener(null).start();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollOut() {
        contentView.animate().translationX(getWidth()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only reports the finish; closing the activity is left to the listener.
                if (onSlidingFinishListener != null) {
                    onSlidingFinishListener.onSlidingFinish();
                }
            }
        }).start();
    }
}
