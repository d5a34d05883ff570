/*
 * Handles vertical drags for a LinearLayout that animates its own content upward by maxUpScrollDis
 * and back. onInterceptTouchEvent takes over a gesture only when it starts below the bottom edge
 * of the public view and moves mostly vertically; onTouchEvent then starts scrollTop on the first
 * move. Scrolling runs through an OverScroller that computeScroll advances. When the scroll
 * reaches 0 or maxUpScrollDis, onScrollChanged flips the scrollable and drag flags before
 * forwarding to the OnScrollListener. scrollOrigin animates back and re-enables interception.
 */
package com.sellelor.uc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.sellelor.uc.base.log.LogUtil;

public class ScrollLinearLayout extends LinearLayout
{
    private String TAG = ScrollLinearLayout.class.getSimpleName();

    /**最大上滚距离*/
    private int maxUpScrollDis;
    /**标记当前view距离父view的距离*/
    private int boundary;
    private int startY;
    private OverScroller mScroller;
    /**
     * This child's bottom decides where a gesture may start; it must be set before a move reaches
     * the interception check.
     */
    public View view;

    private int InterceptDownY;
    private int InterceptDownX;
    boolean drag;
    public int mTouchSlop; // 用来识别是否是滑动
    private boolean scrollable = true; //是否可滑动，默认可以

    public ScrollLinearLayout(Context context)
    {
        super(context);
        init(context);
    }

    public ScrollLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public ScrollLinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        // 获取系统允许的最小的滚动间隔
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Two thirds of the system slop is used, with integer division done first: a slop of 8
        // becomes 8/3*2 = 4.
        mTouchSlop = mTouchSlop / 3 * 2;
        mScroller = new OverScroller(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {

        boolean ret = false;
        int action = ev.getAction();
        LogUtil.d(TAG, " onInterceptTouchEvent-> action = %d", action);
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                ret = false;
                InterceptDownX = (int)ev.getX();
                // startY and InterceptDownY share the down position; drag is reset so the next
                // intercepted move starts a new upward animation.
                startY = InterceptDownY = (int)ev.getY();
                drag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Nothing is intercepted once the content already sits at the top offset, or while
                // scrolling is disabled after scrollTop.
                if (!scrollable || hasScrollToTop())
                {
                    ret = false;
                }
                // 按下点在view之下且为竖直滑动时，拦截事件
                else if (InterceptDownY > view.getBottom() && Math.abs(ev.getX() - InterceptDownX) < mTouchSlop && Math.abs(ev.getY() - InterceptDownY) > mTouchSlop)
                {
                    ret = true;
                }
                else
                {
                    ret = false;
                }
                break;
            default:
                break;
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        LogUtil.d(TAG, " onTouchEvent-> action = %d", action);
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                InterceptDownY = (int)event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drag)
                {
                    drag = true;
                    // Only the first move of an intercepted gesture starts the animation; later
                    // moves do nothing until drag is cleared.
                    scrollTop();
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    public void scrollTop()
    {
        int delta = getScrollY();
        // The animation runs from the current scrollY to maxUpScrollDis: at 100 with a maximum of
        // 300, it scrolls 200 pixels over 500 ms.
        mScroller.startScroll(0, delta, 0, maxUpScrollDis - delta, 500);// 用500毫秒滚到目标点
        postInvalidate();
        // Interception stays disabled until onScrollChanged sees the offset return to 0.
        setScrollable(false);
    }

    public void scrollOrigin()
    {
        int delta = getScrollY();
        // The content animates back to offset 0 over 500 ms; scrollable is set right away rather
        // than when the animation ends.
        mScroller.startScroll(0, delta, 0, -delta, 500);
        postInvalidate();
        setScrollable(true);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reaching 0 re-enables interception; reaching the top offset clears drag so a later move
        // can trigger scrollTop again.
        if (t == 0)
        {
            setScrollable(true);
        }
        else if (t == maxUpScrollDis)
        {
            drag = false;
        }
        if (null != onScrollListener)
        {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public void computeScroll()
    {
        // Each frame applies the scroller's current Y and requests another frame until the
        // animation finishes.
        if (mScroller.computeScrollOffset())
        {
            int currY = mScroller.getCurrY();
            scrollTo(0, currY);
            postInvalidate();
        }
    }

    private OnScrollListener onScrollListener;

    public OnScrollListener getOnScrollListener()
    {
        return onScrollListener;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener)
    {
        this.onScrollListener = onScrollListener;
    }

    public boolean isScrollable()
    {
        return scrollable;
    }

    public int getMaxUpScrollDis()
    {
        return maxUpScrollDis;
    }

    public void setMaxUpScrollDis(int maxUpScrollDis)
    {
        this.maxUpScrollDis = maxUpScrollDis;
    }

    public int getBoundary()
    {
        return boundary;
    }

    public void setBoundary(int boundary)
    {
        this.boundary = boundary;
    }

    public boolean hasScrollToTop()
    {
        // The check uses exact equality, so an offset between 0 and the maximum counts as not at
        // the top.
        return getScrollY() == maxUpScrollDis;
    }

    public void setScrollable(boolean scroll)
    {
        this.scrollable = scroll;
    }

    public void setDrag(boolean drag)
    {
        this.drag = drag;
    }

    public interface OnScrollListener
    {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

}
