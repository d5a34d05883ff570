package com.sellelor.uc.base.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 右滑关闭界面的布局：包住Activity的内容，向右滑过三分之一宽度后滑出并回调
 */
public class SildingFinishLayout extends RelativeLayout {

    public interface OnSildingFinishListener {
        void onSildingFinish();
    }

    private final Scroller scroller;
    private final int touchSlop;
    private OnSildingFinishListener onSildingFinishListener;
    private int downX;
    private int downY;
    private int lastX;
    private boolean isSilding;
    private boolean isFinish;
    private int viewWidth;

    public SildingFinishLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SildingFinishLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
    }

    /**
     * 把Activity的内容放进本布局
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        if (content == null) {
            return;
        }
        decor.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnSildingFinishListener(OnSildingFinishListener listener) {
        this.onSildingFinishListener = listener;
    }

    /**
     * 设置滑出后是否已结束界面；为false时界面保留，可用scrollOrigin()滑回
     */
    public void setFinish(boolean finish) {
        this.isFinish = finish;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            viewWidth = getWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = (int) ev.getRawX();
                downY = (int) ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) ev.getRawX();
                if (moveX - downX > touchSlop && Math.abs((int) ev.getRawY() - downY) < touchSlop) {
                    isSilding = true;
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
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getRawX();
                int deltaX = lastX - moveX;
                lastX = moveX;
                if (moveX - downX > touchSlop && Math.abs((int) event.getRawY() - downY) < touchSlop) {
                    isSilding = true;
                }
                if (moveX - downX >= 0 && isSilding) {
                    scrollBy(deltaX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isSilding = false;
                if (getScrollX() <= -viewWidth / 3) {
                    isFinish = true;
                    scrollRight();
                } else {
                    scrollOrigin();
                    isFinish = false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void scrollRight() {
        final int delta = viewWidth + getScrollX();
        scroller.startScroll(getScrollX(), 0, -delta + 1, 0, Math.abs(delta));
        postInvalidate();
    }

    /**
     * 滑回初始位置
     */
    public void scrollOrigin() {
        int delta = getScrollX();
        scroller.startScroll(getScrollX(), 0, -delta, 0, Math.abs(delta));
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
            if (scroller.isFinished() && isFinish && onSildingFinishListener != null) {
                onSildingFinishListener.onSildingFinish();
            }
        }
    }
}
