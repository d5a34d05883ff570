/*
 * Draws an audio sample buffer as one connected line across the view's width, centred vertically.
 * setSamples can be called from any thread because it only stores the array and calls
 * postInvalidate. onDraw then picks one sample per pixel column and scales it against
 * Short.MAX_VALUE.
 */
package com.velvovik.library.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 实时录音波形
 */
public class WaveformView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private short[] mSamples;

    public WaveformView(Context context) {
        super(context);
        mPaint.setColor(Color.rgb(0x2B, 0x8D, 0xE3));
        mPaint.setStrokeWidth(2);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.rgb(0x2B, 0x8D, 0xE3));
        mPaint.setStrokeWidth(2);
    }

    public void setSamples(short[] samples) {
        mSamples = samples;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Copying the field into a local keeps one array for the whole pass, even if setSamples
        // replaces it meanwhile.
        short[] samples = mSamples;
        if (samples == null || samples.length == 0) {
            return;
        }
        int width = getWidth();
        float centerY = getHeight() / 2f;
        // Samples per pixel column: 4000 samples on a 400-pixel view gives 10, so x = 5 reads
        // index 50. The max(1, width) avoids dividing by zero before layout.
        float step = (float) samples.length / Math.max(1, width);
        float lastY = centerY;
        for (int x = 0; x < width; x++) {
            int index = Math.min(samples.length - 1, (int) (x * step));
            // Full positive scale reaches the top edge: with height 200, centerY is 100, and a
            // sample of 16384 gives y ≈ 50.
            float y = centerY - samples[index] * centerY / Short.MAX_VALUE;
            // Each segment joins the previous column's point; the first starts at x = -1 on the
            // centre line.
            canvas.drawLine(x - 1, lastY, x, y, mPaint);
            lastY = y;
        }
    }
}
