/*
 * Draws a progress arc centred in the view. Radius, color and stroke width come from styled
 * attributes and are read once at construction into a stroke Paint. setProgress stores the value
 * and requests a redraw, and onDraw sweeps clockwise from the top in proportion to progress out of
 * 100.
 */
package com.sellelor.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sellelor.base.R;

/**
 * <br>Class:  SendingProgressView
 */
public class SendingProgressView extends View {
	private final int maxProgress = 100;
	private float ringRadius;
	private int ringColor;
	private float strokeWidth;
	private int progress;
	private int centerX;
	private int centerY;
	private Paint ringPaint;
	
	public SendingProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initAttrs(context, attrs);
		initVariable();
	}
	
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray typeArray = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.SendingProgressView, 0, 0);
		
		// getDimension returns pixels; the fallbacks of 16 and 2 are used as raw pixel values when
		// the attribute is absent.
		ringRadius = typeArray.getDimension(R.styleable.SendingProgressView_ring_radius, 16);
		ringColor = typeArray.getColor(R.styleable.SendingProgressView_ring_color, 0xffffff);
		strokeWidth = typeArray.getDimension(R.styleable.SendingProgressView_ring_stroke_width, 2);
		// The TypedArray is recycled once all values have been read.
		typeArray.recycle();
	}
	
	private void initVariable() {
		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setColor(ringColor);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The centre is recomputed on each draw, so the arc follows size changes.
		centerX = getWidth() / 2;
		centerY = getHeight() / 2;
		// A progress of zero or less draws nothing.
		if (progress > 0) {
			RectF oval = new RectF();
	        oval.left = centerX - ringRadius;
	        oval.top = centerY - ringRadius;
	        oval.right = centerX + ringRadius;
	        oval.bottom = centerY + ringRadius;
	        
			// The cast keeps the division from being integer. For example, progress 25 gives 360 ×
			// 0.25 = 90 degrees, starting at the top (−90) and ending at three o'clock.
			canvas.drawArc(oval, -90, 360 * (float)(progress / (float) maxProgress), false, ringPaint);
		}
	}
	
	/**
	 * setProgress
	 * 
	 * @param progress
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		// postInvalidate can be called off the UI thread, so progress updates may come from a
		// background sender.
		postInvalidate();
	} 
}
