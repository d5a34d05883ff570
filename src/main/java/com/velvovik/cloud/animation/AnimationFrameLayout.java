/*
 * A FrameLayout whose expanded state is just its visibility. toggle flips that state and then
 * reports the new value to a registered ExpandListener, and setExpanded changes it without
 * notifying anyone.
 */
package com.velvovik.cloud.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 列表项下方的操作栏，展开时显示、收起时隐藏
 */
public class AnimationFrameLayout extends FrameLayout {

    public interface ExpandListener {
        void onExpandChanged(AnimationFrameLayout layout, boolean expanded);
    }

    private ExpandListener mListener;

    public AnimationFrameLayout(Context context) {
        super(context);
    }

    public AnimationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(ExpandListener listener) {
        mListener = listener;
    }

    /**
     * Only VISIBLE counts as expanded; INVISIBLE reads as collapsed just like GONE.
     */
    public boolean isExpanded() {
        return getVisibility() == VISIBLE;
    }

    /**
     * GONE also frees the layout space, so the row shrinks when collapsed; no listener is told of
     * this change.
     */
    public void setExpanded(boolean expanded) {
        setVisibility(expanded ? VISIBLE : GONE);
    }

    /**
     * The listener gets the state after the flip, so it learns whether the bar ended up open or
     * closed.
     */
    public void toggle() {
        setExpanded(!isExpanded());
        if (mListener != null) {
            mListener.onExpandChanged(this, isExpanded());
        }
    }
}
