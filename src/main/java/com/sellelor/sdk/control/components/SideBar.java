/*
 * Vertical index strip of A to Z plus #. It draws the letters in equal rows, highlights the one
 * under the finger, and reports a letter to the listener whenever a touch moves onto a new row.
 * Lifting or cancelling the touch clears the highlight.
 */
package com.sellelor.sdk.control.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条
 */
public class SideBar extends View {
    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
            "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener mListener;
    private int mChoose = -1;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This uses integer division. For example, a height of 550 gives 20 px rows for 27 letters
        // and leaves 10 px unused at the bottom.
        int singleHeight = getHeight() / LETTERS.length;
        // Text size is 11 sp, scaled by the user's font size setting through scaledDensity.
        mPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 11);
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == mChoose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
            float x = getWidth() / 2f - mPaint.measureText(LETTERS[i]) / 2f;
            // y is the text baseline, so row i's letter sits on the bottom edge of that row.
            float y = singleHeight * i + singleHeight;
            canvas.drawText(LETTERS[i], x, y, mPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch y maps to a row by proportion: height 540 and y 100 give 100/540*27 = 5, letter F.
        // Touches above or below the bar give an index outside 0..26, which the range check below
        // ignores.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mChoose = -1;
                invalidate();
                break;
            default:
                // The listener is called only when the row changes, so sliding within one letter
                // fires once.
                if (index != mChoose && index >= 0 && index < LETTERS.length) {
                    mChoose = index;
                    if (mListener != null) {
                        mListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                break;
        }
        // Every event is consumed, so parent views never get touches made on the bar.
        return true;
    }
}
