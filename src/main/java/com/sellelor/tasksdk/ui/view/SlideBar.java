/*
 * Draws a vertical column of index letters and reports which one the finger is on. setLetter
 * replaces the column and resets the choice; onDraw lays each letter in a row at most 20dp tall
 * and colors the chosen one. dispatchTouchEvent maps the touch y to a row with the same row height
 * and notifies the listener and the optional overlay TextView only when the row changes. Up or
 * cancel clears both, and the TOP entry is reported to the listener as an empty string.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 成员列表右侧的字母索引条，“↑”表示置顶成员
 */
public class SlideBar extends View {

    /**
     * Up-arrow marker: the listener receives "" for it, while the overlay still shows the arrow.
     */
    private static final String TOP = "\u2191";

    private String[] letters = new String[0];
    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    /**
     * Index of the highlighted letter, -1 when none.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SlideBar(Context context) {
        this(context, null);
    }

    public SlideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
        // 11sp text, scaled by the user's font size setting.
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * 设置显示的字母
     */
    public void setLetter(String[] letters) {
        // Null becomes an empty array, so drawing and touch code never need a null check.
        this.letters = letters != null ? letters : new String[0];
        choose = -1;
        invalidate();
    }

    /**
     * 触摸时在屏幕中间显示当前字母的控件
     */
    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.length == 0) {
            return;
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Rows share the height evenly but are capped at 20dp, so short lists stay packed at the
        // top; 600px for 26 letters at density 3 gives min(23.08, 60) = 23.08px.
        float singleHeight = Math.min((float) height / letters.length, 20 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#2D8CF0") : Color.parseColor("#666666"));
            // Centers the glyph in its row: ascent is negative, so with row center 30, ascent -10
            // and descent 3 the baseline lands at 30 + 3.5 = 33.5.
            float y = getPaddingTop() + singleHeight * i + singleHeight / 2 - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(letters[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Up and cancel end the gesture: the highlight is cleared and the overlay hidden.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        if (letters.length == 0) {
            return true;
        }
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float singleHeight = Math.min((float) height / letters.length, 20 * getResources().getDisplayMetrics().density);
        // Uses the same row height as onDraw, so touch and drawing agree: y 130, top padding 10
        // and row 60 give index 2. The cast truncates toward zero, so a touch less than one row
        // above the top still maps to 0.
        int index = singleHeight > 0 ? (int) ((event.getY() - getPaddingTop()) / singleHeight) : -1;
        // Fires only when the row changes, and ignores touches below the last letter.
        if (index != choose && index >= 0 && index < letters.length) {
            String letter = TOP.equals(letters[index]) ? "" : letters[index];
            if (listener != null) {
                listener.onTouchingLetterChanged(letter);
            }
            if (textDialog != null) {
                textDialog.setText(letters[index]);
                textDialog.setVisibility(View.VISIBLE);
            }
            choose = index;
            invalidate();
        }
        // Always consumes the event, so a parent never receives the gesture.
        return true;
    }

    /**
     * 触摸字母变化回调，置顶项回调空字符串
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
