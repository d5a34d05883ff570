/*
 * Draws a list of numeric sample strings as evenly spaced vertical bars, centered on a baseline at
 * half the view height. Each value is parsed as a short and divided by rateY, and rateY is
 * computed once from the height. Bars before playPoint take the playing color and the rest take
 * the normal color. setBuf and setPlayPoint only store values, so the bars change at the next
 * onDraw.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;

import java.util.ArrayList;
import java.util.List;

public class ChatRecordView extends View {
    /**
     * Each entry is parsed with Short.valueOf, so every entry must be a whole number within the
     * short range.
     */
    private List<String> buf = new ArrayList<>();
    private Paint mPaint;
    private int paintBgColor;
    private int paintColor;
    private int playingColor;

    private int baseLine;
    private int playPoint = 0;
    /**
     * Bars are strokeWidth wide with dividerWidth of gap, giving one bar per 8 pixels.
     */
    private int strokeWidth = 4;
    private int dividerWidth = 4;

    public int rateX = 0;
    public int rateY = 0;
    private Context context;

    public ChatRecordView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ChatRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ChatRecordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setColor(context.getResources().getColor(R.color.chat_from_time_color));
        mPaint.setStrokeWidth(strokeWidth);

        paintColor = context.getResources().getColor(R.color.chat_from_time_color);
        paintBgColor = context.getResources().getColor(R.color.base_bg_chat);
        playingColor = context.getResources().getColor(R.color.mg_text_yellow_color);
        playPoint = 0;
    }

    /**
     * Any parse or arithmetic error is caught and ends the draw; bars already drawn stay on the
     * canvas.
     */
    private void drawWaveView(List<String> buf, int playPoint, Canvas canvas) {
        if (canvas == null) {
            return;
        }
        try {
            /**
             * 先是计算X和y轴的缩放比例，意思是把要画的波形，按照比例进行缩放，没有这个长度是画不下的， 这里用0-100
             */
            if (rateY == 0) {
                if (getHeight() == 0) {
                    return;
                }
                // Integer division, computed once and kept while nonzero, never below 1. For example,
                // a height of 50 gives rateY 2 and baseLine 25.
                rateY = Math.max(1, 100 / getHeight());
                baseLine = getHeight() / 2;
            }

            // 清除画布
            canvas.drawColor(paintBgColor);

            /**
             * 开始画第一个波形
             */
            int py = baseLine;
            if (buf.size() > 0) {
                String dataString = buf.get(0);
                if (TxtUtil.isEmpty(dataString)) {
                    dataString = "0";
                }
                py = py + Short.valueOf(dataString) / rateY;
            }

            // With an 800-pixel canvas there is room for 100 bars; a 250-entry buf gives ratio 2,
            // so every second sample is drawn. A canvas narrower than 8 pixels gives zero here and
            // the division below throws.
            int lineCount = canvas.getWidth() / (dividerWidth + strokeWidth);
            int ratio = buf.size() / lineCount;
            if (ratio == 0) {
                ratio = 1;
            }

            short x = 0;

            /**
             * 开始画任意一个波形
             */
            for (int i = 0; i < buf.size(); i += ratio) {
                // Bars start at x = 1 and advance 8 pixels each: 1, 9, 17 and so on.
                float px = 1 + (dividerWidth + strokeWidth) * x;
                if (px + dividerWidth + strokeWidth > canvas.getWidth()) {
                    return;
                }
                x++;

                // 下一个坐标点+还原曲线
                short v = Short.valueOf(buf.get(i));

                // The magnitude is used and small values get a floor. With rateY 2, a sample of
                // -300 gives a bar of 150 pixels and a sample of 8 gives 4 + 10 = 14 pixels.
                int y = v / rateY;
                if (y < 0) {
                    y = -y;
                }

                // 这里是长度的控制
                if (y < 10) {
                    y = y + 10;
                }

                // Samples before playPoint are shown as already played.
                if (i >= playPoint) {
                    mPaint.setColor(paintColor);
                } else {
                    mPaint.setColor(playingColor);
                }
                canvas.drawLine(px, baseLine - y / 2, px, baseLine + y / 2, mPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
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

    public void setPlayingColor(int playingColor) {
        this.playingColor = playingColor;
    }

    public void setBaseLine(int baseLine) {
        this.baseLine = baseLine;
    }

    public void setBuf(List<String> buf) {
        this.buf = buf;
    }

    public void setPlayPoint(int playPoint) {
        this.playPoint = playPoint;
    }
}
