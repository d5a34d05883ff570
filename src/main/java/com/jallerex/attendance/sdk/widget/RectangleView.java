/*
 * Draws a camera framing overlay. getFramingRect computes a centred rectangle lazily and caches it
 * until the size or ratio changes. onDraw dims everything around it, outlines it in white and
 * centres the hint text below it.
 */
package com.jallerex.attendance.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * 拍照取景框:中间按比例(高/宽)留出的方框,四周半透明,框下显示提示文字
 */
public class RectangleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double ratio = 1.0;
    private String textHint;
    private Rect framingRect;

    public RectangleView(Context context) {
        super(context);
    }

    public RectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRatio(double ratio) {
        // Non-positive ratios fall back to 1.0; clearing the cache makes the next draw recompute
        // the frame.
        this.ratio = ratio > 0 ? ratio : 1.0;
        framingRect = null;
        invalidate();
    }

    public void setTextHint(String textHint) {
        this.textHint = textHint;
        invalidate();
    }

    /**
     * 取景框在本View中的位置,宽为View宽的80%
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            int width = getWidth() * 4 / 5;
            int height = (int) (width * ratio);
            // If 80% of the width makes the frame too tall, height is capped at 80% of the view
            // height and width derived from it: in a 1000x1000 view with ratio 1.5, width 800
            // gives height 1200, so height becomes 800 and width 533, with left 233 and top 100.
            if (height > getHeight() * 4 / 5) {
                height = getHeight() * 4 / 5;
                width = (int) (height / ratio);
            }
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        }
        return framingRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A frame cached for the old size would be off-centre, so it is dropped.
        framingRect = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // Four bands cover everything outside the frame: full-width strips above and below, and
        // side strips between frame.top and frame.bottom.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);

        if (!TextUtils.isEmpty(textHint)) {
            // The shared paint still has STROKE style from the border, so it is switched back to
            // FILL before drawing text.
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
            float textWidth = paint.measureText(textHint);
            // Text is 14 scaled pixels, centred horizontally, with its baseline two text heights
            // below the frame.
            canvas.drawText(textHint, (width - textWidth) / 2, frame.bottom + paint.getTextSize() * 2, paint);
        }
    }
}
