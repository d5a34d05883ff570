/*
 * Drawn on/off toggle that holds one boolean. setOpened and toggleSwitch both store it and redraw.
 * Without a listener, a tap flips the state itself. The view paints a rounded track, green when on
 * and grey when off, with a white knob at the matching end.
 */
package com.sellelor.sdk.control.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 开关:点击时只通知监听者,由监听者调用toggleSwitch改变状态
 */
public class SwitchView extends View {
    private boolean mOpened;
    private OnStateChangedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public interface OnStateChangedListener {
        void toggleToOn(View view);

        void toggleToOff(View view);
    }

    public SwitchView(Context context) {
        super(context);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mListener = listener;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOpened(boolean opened) {
        mOpened = opened;
        invalidate();
    }

    public void toggleSwitch(boolean opened) {
        setOpened(opened);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The view acts only on ACTION_UP but returns true for all events, so it keeps receiving
        // the gesture through to the up.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mListener != null) {
                if (mOpened) {
                    mListener.toggleToOff(this);
                } else {
                    mListener.toggleToOn(this);
                }
            } else {
                toggleSwitch(!mOpened);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = getHeight();
        float w = getWidth();
        mRect.set(0, 0, w, h);
        mPaint.setColor(mOpened ? Color.parseColor("#4CD964") : Color.parseColor("#DDDDDD"));
        // A corner radius of h/2 makes both ends fully round.
        canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
        mPaint.setColor(Color.WHITE);
        // The knob is 2 px smaller than half the height and is centred h/2 from one end. For
        // example, w 100 and h 40 put a radius-18 knob at x 20 when off and at x 80 when on.
        float r = h / 2 - 2;
        canvas.drawCircle(mOpened ? w - h / 2 : h / 2, h / 2, r, mPaint);
    }
}
