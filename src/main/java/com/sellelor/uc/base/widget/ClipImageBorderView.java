/*
 * Draws the crop frame: a white square outline centered in the view, inset 20dp from the shorter
 * side. The size math matches ClipZoomImageView's crop rectangle, so views of equal size outline
 * the same square.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 头像截取框：中间正方形边框
 */
public class ClipImageBorderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int horizontalPadding;
    private final int borderWidth;

    public ClipImageBorderView(Context context) {
        this(context, null);
    }

    public ClipImageBorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        horizontalPadding = (int) (20 * density);
        // The stroke is at least 1px. For example, density 0.75 truncates to 0 and becomes 1, and
        // density 2.75 gives 2.
        borderWidth = Math.max(1, (int) density);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, 1080x1920 at density 3 gives a padding of 60, a size of 960, a left edge of
        // 60 and a top edge of 480.
        int size = Math.min(getWidth(), getHeight()) - 2 * horizontalPadding;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        canvas.drawRect(left, top, left + size, top + size, paint);
    }
}
