/*
 * ImageView that draws its image and then a circular stroke on top, centered and sized to fit the
 * smaller side.
 */
package com.cydelix.tangmeeting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形边框的图标
 */
public class CircleIcon extends ImageView {
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleIcon(Context context) {
        this(context, null);
    }

    public CircleIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp wide, for example 6 px at density 3.
        mBorderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        mBorderPaint.setColor(Color.GRAY);
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        // Redraws so the new color shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mBorderPaint.getStrokeWidth() / 2;
        // The radius is inset by half the stroke so the whole ring stays inside the view. For
        // example, a 100 by 80 view with a 6 px stroke gets a radius of 40 minus 3, which is 37.
        float radius = Math.min(getWidth(), getHeight()) / 2f - half;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mBorderPaint);
    }
}
