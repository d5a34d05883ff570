/*
 * Draws a stored list of waveform samples as evenly spaced vertical bars centred on the view's
 * horizontal midline, over a background fill. Bars before the play point use the playing colour
 * and the rest the normal colour. Callers set samples, play point and colours through setters that
 * only store values, so the owner must call invalidate for onDraw to show them.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.VerifyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天语音绘制视图
 */
public class ChatRecordView extends View {
    private Paint mPaint;
    /**
     * 声音线的基准位置(Y轴)
     */
    private int baseLine;
    /**
     * 绘制的声音源文件
     */
    private List<String> buf = new ArrayList<String>();

    private int playPoint = 0;
    /**
     * Bar width and gap are both 4 px, so each bar takes 8 px of width.
     */
    private int strokeWidth = 4;// 竖线宽度
    private int dividerWidth =4;

    private Context context;

    public ChatRecordView(Context context) {
        super(context);
        this.context = context;
        this.init();
    }

    public ChatRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.init();
    }

    public ChatRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.init();
    }

    private int paintBgColor;
    private int paintColor;
    private int playingColor;
    public int rateX = 0;
    /**
     * Computed on the first draw and then kept; baseLine is computed at the same time.
     */
    public int rateY = 0;

    private void init() {
        this.mPaint = new Paint();
        this.mPaint.setColor(context.getResources().getColor(R.color.chat_from_time_color));
        this.mPaint.setStrokeWidth(strokeWidth);

        this.paintColor = context.getResources().getColor(R.color.chat_from_time_color);
        this.paintBgColor = context.getResources().getColor(R.color.base_bg_chat);
        this.playingColor = context.getResources().getColor(R.color.mg_text_yellow_color);
        playPoint = 0;
    }

    /**
     * 按采样数据绘制竖线波形，playPoint 之前的部分使用播放中颜色
     */
    private void drawWaveView(List<String> buf, int playPoint, Canvas canvas) {
        if (canvas != null) {
            try {
                if (rateY == 0) {
                    // Integer division makes this 1 for any height above 50; e.g. a height of 40
                    // gives 2. A height of 0 throws here and the catch skips the whole draw,
                    // leaving rateY 0 so the next draw tries again.
                    rateY = Math.max(1, 100 / this.getHeight());// 单位像素的数值量
                    baseLine = this.getHeight() / 2; // 声音线的基准位置(Y轴)
                }

                // 绘制语音的背景
                canvas.drawColor(paintBgColor);
                int px = 0;//x初始位置
                int py = baseLine;//线绘制的初始位置，中线即中间位置
                int py1 = 0;//随声音量跳动的波形距离

                if (buf.size() > 0) {
                	String dataString=buf.get(0);
                	if(VerifyUtil.isNull(dataString)){
                		dataString = "0";
                	}
                    py1 = Short.valueOf(dataString) / rateY;
                    int py2 = py + py1;
                }

                // Samples are thinned to fit: e.g. a 400 px canvas holds 50 bars, so 380 samples
                // give a step of 7 and every seventh sample is drawn. With fewer samples than bars
                // the step is 1 and the bars stop short of the right edge.
                int lineCount = canvas.getWidth()/(dividerWidth + strokeWidth);
                int ratio = buf.size()/lineCount;
                if (ratio == 0) {
                    ratio = 1;
                }
                int xStep = 0;
             
                for (int i = 0; i < buf.size(); i += ratio) {
                    px = (dividerWidth + strokeWidth) * xStep + 1;
                    // Drawing ends as soon as the next bar would run past the right edge.
                    if (px + dividerWidth + strokeWidth > canvas.getWidth()) {
                        return;
                    } 
                    ++xStep;
    
                    // Each entry must parse as a short; one that does not ends the draw through
                    // the catch.
                    short pointValue = Short.valueOf(buf.get(i));
                    py1 = pointValue / rateY;
                    // The bar length is the magnitude, and anything under 10 gets 10 added, so
                    // small or silent samples still show as a 10 to 19 px bar; e.g. 48 with rateY
                    // 1 draws from baseLine-24 to baseLine+24.
                    if(py1 < 0){
                        py1 = -py1;
                    }
                    
                    if(py1 < 10){
                        py1 += 10;
                    }
                  
                    
                    // playPoint is a sample index, so the comparison uses i, not the bar count.
                    if(i >= playPoint){
                        mPaint.setColor(paintColor);
                    }else{
                        mPaint.setColor(playingColor);
                    }
                    canvas.drawLine(px, baseLine-(py1/2), px, baseLine+(py1/2), mPaint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawWaveView(buf, playPoint, canvas);
    }

    public void setmPaint(Paint mPaint) {
        this.mPaint = mPaint;
    }

    public void setPaintBgColor(int paintBgColor) {
        this.paintBgColor = paintBgColor;
    }

    public void setPaintColor(int paintColor) {
        this.paintColor = paintColor;
    }
    
    public void setPlayingColor(int playingColor){
        this.playingColor = playingColor;
    }

    /**
     * @param baseLine the baseLine to set
     */
    public void setBaseLine(int baseLine) {
        this.baseLine = baseLine;
    }

    /**
     * @param buf the buf to set
     */
    public void setBuf(List<String> buf) {
        this.buf = buf;
    }

    public void setPlayPoint(int playPoint) {
        this.playPoint = playPoint;
    }

}
