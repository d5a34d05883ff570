/*
 * Draws send progress as a ring outline centred in the view, whose arc grows clockwise from 12
 * o'clock as progress rises out of 100. The radius, colour and stroke width come from XML
 * attributes. setProgress stores the value and asks for a redraw.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sellelor.uc.R;

public class SendingProgressView extends View {
    /**最大进度值*/
    private final int maxProgress = 100;
    
    /**画环的画笔*/
    private Paint ringPaint;
    /**带发送进度圆环的半径大小*/
    private float ringRadius;
    /**画圆环的颜色*/
    private int ringColor;
    /**圆环的宽度值*/
    private float strokeWidth;
    /**当前进度*/
    private int progress;
    private int centerX;
    private int centerY;

    /**
     * 初始化属性
     * @param context
     * @param attrs
     */
    public SendingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(context,attrs);
        initVariable();
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SendingProgressView, 0,0);

        // The defaults apply when an attribute is absent; getDimension defaults are raw pixels, so
        // the radius falls back to 16 px.
        ringRadius = typedArray.getDimension(R.styleable.SendingProgressView_ring_radius, 16);
        ringColor = typedArray.getColor(R.styleable.SendingProgressView_ring_color, 0xFFFFFF);
        strokeWidth = typedArray.getDimension(R.styleable.SendingProgressView_ring_stroke_width, 2);
        typedArray.recycle();
    }

    private void initVariable(){
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(ringColor);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //以视图中心绘制当前进度的圆弧
        centerX = getWidth() / 2;
        // The centre is recomputed on every draw, so the arc follows changes in the view's size.
        centerY = getHeight() / 2;

        // A progress of 0 or less draws nothing.
        if(progress > 0) {
            RectF oval = new RectF();
            oval.left = centerX - ringRadius;
            oval.top = centerY - ringRadius;
            oval.right = centerX + ringRadius;
            oval.bottom = centerY + ringRadius;

            // The sweep is 360 × progress / 100, starting at −90°, the top. Example: progress 25
            // gives 90°, a quarter arc ending at 3 o'clock. The float cast keeps 25/100 from
            // truncating to 0.
            canvas.drawArc(oval, ((float)-90), (float) 360 * ((float) progress / maxProgress), false, ringPaint);
        }
    }

    public void setProgress(int progress){
        this.progress = progress;

        // postInvalidate lets setProgress be called from a thread other than the UI thread.
        postInvalidate();
    }
}
