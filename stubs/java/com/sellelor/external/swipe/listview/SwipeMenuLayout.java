// Part of the stand-in for the swipe-menu list library vendored under com.sellelor.external: one
// list row, the item's own view with its menu beside it on the right, scrolled open by a swipe.
package com.sellelor.external.swipe.listview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class SwipeMenuLayout extends ViewGroup {

    private static final int ANIMATION_DURATION = 200;

    private View contentView;
    private SwipeMenuView menuView;
    private ValueAnimator animator;

    SwipeMenuLayout(Context context) {
        super(context);
    }

    View getContentView() {
        return contentView;
    }

    SwipeMenuView getMenuView() {
        return menuView;
    }

    void setViews(View contentView, SwipeMenuView menuView) {
        if (this.contentView != contentView) {
            if (this.contentView != null) {
                removeView(this.contentView);
            }
            ViewGroup oldParent = (ViewGroup) contentView.getParent();
            if (oldParent != null) {
                oldParent.removeView(contentView);
            }
            addView(contentView);
            this.contentView = contentView;
        }
        if (this.menuView != null) {
            removeView(this.menuView);
        }
        this.menuView = menuView;
        if (menuView != null) {
            addView(menuView);
        }
        cancelAnimation();
        scrollTo(0, 0);
    }

    int getMenuWidth() {
        return menuView == null ? 0 : menuView.getMeasuredWidth();
    }

    boolean isOpen() {
        return getScrollX() > 0;
    }

    /**
     * Moves the row by dx pixels (negative opens the menu), kept between closed and fully open.
     */
    void swipeBy(int dx) {
        int x = Math.max(0, Math.min(getMenuWidth(), getScrollX() - dx));
        scrollTo(x, 0);
    }

    /**
     * Opens the menu when more than half of it shows, else closes it.
     */
    void settle() {
        if (getScrollX() > getMenuWidth() / 2) {
            smoothOpen();
        } else {
            smoothClose();
        }
    }

    void smoothOpen() {
        animateTo(getMenuWidth());
    }

    void smoothClose() {
        animateTo(0);
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void animateTo(int x) {
        cancelAnimation();
        animator = ValueAnimator.ofInt(getScrollX(), x);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (contentView != null) {
            LayoutParams lp = contentView.getLayoutParams();
            int childHeightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
            height = contentView.getMeasuredHeight();
        }
        if (menuView != null) {
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        if (contentView != null) {
            contentView.layout(0, 0, width, contentView.getMeasuredHeight());
        }
        if (menuView != null) {
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), menuView.getMeasuredHeight());
        }
    }
}
