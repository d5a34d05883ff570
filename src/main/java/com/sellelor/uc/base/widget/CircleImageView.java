/*
 * Adds an optional white ring on top of the base library's circular image. setBorderWidth sets up
 * the stroke paint and triggers a redraw. onDraw draws the ring after the parent's drawing, but
 * only when the width is positive.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 圆形图片，同基础库的CircleImageView
 */
public class CircleImageView extends com.sellelor.base.widget.CircleImageView {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * A value of 0 means no ring. Negative values are skipped the same way, because onDraw tests
     * for greater than 0.
     */
    private int borderWidth = 0;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 圆形边框宽度（像素），0为无边框
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(borderWidth);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderWidth > 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            // The stroke is centered on the circle path, so subtracting its width from the
            // diameter keeps it inside the content box. For example, 100px of content with a 4px
            // border gives radius 48, and the outer edge lands at 50.
            float radius = (Math.min(width, height) - borderWidth) / 2f;
            canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, borderPaint);
        }
    }
}
