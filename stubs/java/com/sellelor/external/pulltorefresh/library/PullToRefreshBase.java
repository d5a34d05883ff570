// Stands in for PullToRefreshBase of the pull-to-refresh library vendored under
// com.sellelor.external: wraps a scrolling view; pulling it past its start (or end) shows a
// header (or footer) and, when released far enough, calls the refresh listener until
// onRefreshComplete.
package com.sellelor.external.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED,
        PULL_FROM_START,
        PULL_FROM_END,
        BOTH,
        MANUAL_REFRESH_ONLY;

        public static Mode PULL_DOWN_TO_REFRESH = Mode.PULL_FROM_START;
        public static Mode PULL_UP_TO_REFRESH = Mode.PULL_FROM_END;

        boolean showHeader() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooter() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2.0f;
    private static final int HEADER_HEIGHT_DP = 60;

    private final T refreshableView;
    private final LoadingLayout headerLayout;
    private final LoadingLayout footerLayout;
    private final int headerHeight;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    private boolean isBeingDragged;
    private boolean pullingFromStart;
    private boolean refreshing;
    private float initialY;
    private float initialX;
    private ValueAnimator animator;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerHeight = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);

        headerLayout = new LoadingLayout(context, true);
        footerLayout = new LoadingLayout(context, false);
        refreshableView = createRefreshableView(context, attrs);

        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
        setPadding(0, -headerHeight, 0, -headerHeight);
    }

    /**
     * Creates the view that is pulled.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * @return whether the view is scrolled to its very top
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * @return whether the view is scrolled to its very bottom
     */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    /**
     * The proxy here only sets the last-updated label. The library's ILoadingLayout also sets the
     * pull, release and refreshing labels, the loading drawable and the typeface.
     */
    public final ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                headerLayout.setLastUpdatedLabel(label);
                footerLayout.setLastUpdatedLabel(label);
            }
        };
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
        this.onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.onRefreshListener2 = listener;
        this.onRefreshListener = null;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Hides the header or footer again after a refresh.
     */
    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            smoothScrollTo(0);
            headerLayout.pullToRefresh();
            footerLayout.pullToRefresh();
        }
    }

    /**
     * Ends the refresh and shows lastUpdatedLabel under the pull label next time.
     */
    public final void onRefreshComplete(CharSequence lastUpdatedLabel) {
        getLoadingLayoutProxy().setLastUpdatedLabel(lastUpdatedLabel);
        onRefreshComplete();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // MANUAL_REFRESH_ONLY blocks pulling, as in the library. The library starts a refresh in
        // that mode through setRefreshing(), which this stub lacks, so nothing here starts a
        // refresh in that mode.
        if (mode == Mode.DISABLED || mode == Mode.MANUAL_REFRESH_ONLY) {
            return false;
        }
        // While a refresh runs, touches pass on to the wrapped view, so it can still scroll. By
        // default the library intercepts and eats move events during a refresh unless scrolling
        // while refreshing is enabled.
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                initialX = event.getX();
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                float dx = event.getX() - initialX;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    if (dy > 0 && mode.showHeader() && isReadyForPullStart()) {
                        isBeingDragged = true;
                        pullingFromStart = true;
                        initialY = event.getY();
                    } else if (dy < 0 && mode.showFooter() && isReadyForPullEnd()) {
                        isBeingDragged = true;
                        pullingFromStart = false;
                        initialY = event.getY();
                    }
                }
                break;
            default:
                isBeingDragged = false;
                break;
        }
        return isBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isBeingDragged) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float dy = (event.getY() - initialY) / FRICTION;
                int scroll = pullingFromStart ? Math.min(0, (int) -dy) : Math.max(0, (int) -dy);
                scrollTo(0, scroll);
                LoadingLayout layout = pullingFromStart ? headerLayout : footerLayout;
                if (Math.abs(scroll) >= headerHeight) {
                    layout.releaseToRefresh();
                } else {
                    layout.pullToRefresh();
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                // A release past the header height starts a refresh even when no listener is set,
                // and it then lasts until onRefreshComplete. The library starts one only when a
                // refresh listener is set, and otherwise scrolls back.
                if (Math.abs(getScrollY()) >= headerHeight) {
                    startRefresh();
                } else {
                    smoothScrollTo(0);
                }
                return true;
            default:
                return true;
        }
    }

    private void startRefresh() {
        refreshing = true;
        LoadingLayout layout = pullingFromStart ? headerLayout : footerLayout;
        layout.refreshing();
        smoothScrollTo(pullingFromStart ? -headerHeight : headerHeight);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (pullingFromStart) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void smoothScrollTo(int y) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(getScrollY(), y);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
