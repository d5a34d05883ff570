/*
 * Draws a vertical column of index entries and maps touches on it to entries. Each time the
 * touched entry changes, it tells the listener and shows the entry in an optional TextView;
 * releasing or cancelling the touch hides that view and clears the highlight. The field choose is
 * shared: dispatchTouchEvent sets it, and onDraw uses it to color the highlighted row.
 */
package com.sellelor.uc.activity.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 通讯录右侧的字母索引条，第一个“↑”表示回到顶部
 */
public class SideBar extends View {

    private static final String TOP = "\u2191";

    /**
     * 28 entries. The row height in onDraw and the touch index in dispatchTouchEvent are both
     * derived from this length, so changing the array rescales both together.
     */
    protected String[] letters = {TOP, "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener listener;
    private TextView textDialog;
    /**
     * Index of the highlighted entry, or -1 when nothing is touched.
     */
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text size is 11 scaled pixels, so it follows the user's font scale.
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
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
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth();
        // Float row height, so rows fill the space between the paddings exactly even when the
        // height is not a multiple of 28.
        float singleHeight = (float) height / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#2D8CF0") : Color.parseColor("#666666"));
            // Moves the baseline down by half of (ascent + descent), which is negative, so each
            // glyph is centered vertically in its row rather than resting on the row's midline.
            float y = getPaddingTop() + singleHeight * i + singleHeight / 2 - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(letters[i], width / 2f, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // For example, with an inner height of 560 and a touch 100 px below the top padding, 100 /
        // 560 * 28 = 5, which is "E". The int cast truncates toward zero, so a touch less than one
        // row above the padding still gives 0. A zero height gives -1 and fires nothing.
        int index = height > 0 ? (int) ((event.getY() - getPaddingTop()) / height * letters.length) : -1;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Clearing choose on release means touching the same entry again fires the listener
            // again.
            choose = -1;
            if (textDialog != null) {
                textDialog.setVisibility(View.INVISIBLE);
            }
            invalidate();
            return true;
        }
        // Fires only when the index changes, so dragging within one row notifies once, and indexes
        // outside 0..27 are ignored.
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
        // Returns true for every event, so touches on the bar never reach parent views.
        return true;
    }
}
