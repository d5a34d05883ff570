/*
 * Draws a ring progress indicator: a full grey circle as the track, with a blue arc over it whose
 * sweep is proportional to progress out of 100. setProgress clamps the value and redraws, and
 * onDraw fits both arcs inside the padding.
 */
package com.sellelor.uc.ykwidget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度条：灰色底圈上按进度（0-100）画出蓝色圆弧
 */
public class CircleProgressView extends View {

    private static final int MAX_PROGRESS = 100;

    private int progress;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke width is 3 dp converted to pixels and is shared by the track and the arc.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        bgPaint.setStyle(Paint.Style.STROKE);
        bgPaint.setStrokeWidth(stroke);
        bgPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.parseColor("#2D8CF0"));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * 设置进度，取值0-100
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centered on the path, so the oval is inset by half the stroke width to keep
        // the whole ring inside the padded area.
        float half = bgPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawArc(oval, 0, 360, false, bgPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise: progress 25 gives 360*25/100 = 90
        // degrees, a quarter ring.
        canvas.drawArc(oval, -90, 360f * progress / MAX_PROGRESS, false, progressPaint);
    }
}
