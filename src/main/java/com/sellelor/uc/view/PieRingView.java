/*
 * Draws a ring chart in which each RingInfoHolder gets an arc in its own color and stroke width.
 * Each arc's angle is the holder's share of the summed sizes, drawn clockwise from the top.
 * setData replaces the segments and redraws. startAnimation drives animFraction from 0 to 1, so
 * all arcs grow together while keeping their proportions.
 */
package com.sellelor.uc.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 环形占比图：每段按大小占圆环的比例，用各自颜色和宽度画出
 */
public class PieRingView extends View {

    private List<RingInfoHolder> data = new ArrayList<RingInfoHolder>();
    /**
     * 1 means fully drawn, so without startAnimation the whole ring shows at once.
     */
    private float animFraction = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieRingView(Context context) {
        this(context, null);
    }

    public PieRingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PieRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setData(List<RingInfoHolder> data) {
        this.data = data != null ? data : new ArrayList<RingInfoHolder>();
        invalidate();
    }

    /**
     * 以动画画出圆环
     *
     * @param duration 动画时长（毫秒）
     */
    public void startAnimation(int duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animFraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double total = 0;
        float maxWidth = 0;
        for (RingInfoHolder holder : data) {
            total += holder.size;
            maxWidth = Math.max(maxWidth, holder.ringWidth);
        }
        // An empty list or all-zero sizes leaves nothing drawn, which also avoids dividing by zero
        // below.
        if (total <= 0) {
            return;
        }
        float size = Math.min(getWidth(), getHeight());
        // Insets the centered square by half the widest stroke so the thickest segment stays
        // inside the view.
        float half = maxWidth / 2;
        oval.set((getWidth() - size) / 2 + half, (getHeight() - size) / 2 + half,
                (getWidth() + size) / 2 - half, (getHeight() + size) / 2 - half);
        float start = -90;
        for (RingInfoHolder holder : data) {
            // Sizes 1 and 3 give sweeps of 90 and 270 degrees starting from the top at -90; at
            // animFraction 0.5 they are 45 and 135.
            float sweep = (float) (holder.size / total * 360 * animFraction);
            paint.setColor(holder.color);
            paint.setStrokeWidth(holder.ringWidth);
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }

    /**
     * 圆环的一段：大小、颜色、环宽（像素）
     */
    public static class RingInfoHolder {
        public long size;
        public int color;
        public float ringWidth;

        public RingInfoHolder(long size, int color, float ringWidth) {
            this.size = size;
            this.color = color;
            this.ringWidth = ringWidth;
        }
    }
}
