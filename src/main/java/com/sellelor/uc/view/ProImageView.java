/*
 * Draws an image with an upload-progress overlay: while progress is shown and below 100, a
 * translucent dark mask covers part of the image and the percentage is drawn in its center.
 * setProgress clamps the value, turns the overlay on and requests a redraw, and onDraw paints the
 * mask and text over the normal image.
 */
package com.sellelor.uc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 带上传进度的图片：进度未完成时在图片上盖一层半透明遮罩并显示百分比
 */
public class ProImageView extends ImageView {

    private int progress = 0;
    private boolean showProgress = false;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ProImageView(Context context) {
        this(context, null);
    }

    public ProImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maskPaint.setColor(Color.parseColor("#80000000"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * 设置进度（0-100），并显示进度
     */
    public void setProgress(int progress) {
        // Clamps to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        this.showProgress = true;
        invalidate();
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // At 100 nothing is overlaid, even while showProgress is true.
        if (showProgress && progress < 100) {
            // The mask covers the share still to go, measured from the top: at 30 on a 200 px view
            // it covers the top 140 px.
            float maskHeight = getHeight() * (100 - progress) / 100f;
            canvas.drawRect(0, 0, getWidth(), maskHeight, maskPaint);
            // Shifting the baseline by half the sum of ascent and descent centers the glyphs
            // vertically on the view.
            canvas.drawText(progress + "%", getWidth() / 2f,
                    getHeight() / 2f - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
