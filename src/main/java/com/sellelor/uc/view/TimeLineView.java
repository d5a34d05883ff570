/*
 * Draws a horizontally repeating scale of hourly labels with vertical grid lines, gray row markers
 * and a translucent green highlight box, and lets the user long-press the box and drag it
 * sideways. onMeasure fixes the title band height, the origin x at half the measured width, and
 * the highlight rectangle kept in selectedPoint. onDraw then paints the rows, grid and highlight
 * from that state. getTitle maps any x to a label by counting title_width steps from originalX,
 * wrapping through the 24 labels in both directions. Touches go to a GestureDetector whose
 * long-press callback starts a drag, and onTouchEvent moves the box until the finger lifts.
 */
package com.sellelor.uc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.sellelor.uc.R;

import java.util.Calendar;

public class TimeLineView extends View implements GestureDetector.OnGestureListener
{
    /**
     * There are 24 labels, one per title_width pixels, and getTitle indexes them modulo their
     * count.
     */
    private String[] titles = {"00:00", "1:00", "2:00", "3:00", "4:00", "5:00", "6:00", "7:00", "8:00", "9:00", "10:00",
            "11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00",
            "23:00"};
    public int title_width = 125;
    private int itemsCount = 15;
    private int itemHeight = 240;
    StaticLayout layout;
    public int originalX;
    private long originalTime;//首次选中的时间刻度
    int downX, downY;
    private int titleHeight;
    public int count;
    public int leftX, rightX;

    /**
     * These are the highlight bounds as left, top, right, bottom, filled in onMeasure and shifted
     * by drags.
     */
    int[] selectedPoint = new int[4];
    private int selectedIndex = -1;
    private Paint linePaint = new Paint();
    private TextPaint textPaint;
    private Paint bitmapPaint;
    private Drawable selectedDrawable;
    private Drawable ninePatchDrawable;

    public TimeLineView(Context context)
    {
        this(context, null);
    }

    public TimeLineView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        linePaint.setColor(Color.GRAY);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);
        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(30f);
        textPaint.setAntiAlias(true);
        bitmapPaint = new Paint();
        bitmapPaint.setAlpha(100);
        // This places the highlight two columns to the right of originalX once onMeasure runs.
        selectedIndex = 2;
        selectedDrawable = getResources().getDrawable(R.drawable.green);
        selectedDrawable.setAlpha(100);
        ninePatchDrawable = getResources().getDrawable(R.drawable.gray);

        detector = new GestureDetector(getContext(), this);

        initOriginTime();
    }

    /**
     * 初始化日历显示时的锚点时间刻度
     */
    private void initOriginTime()
    {
        Calendar c = Calendar.getInstance();
        // The stored time is the current time minus one hour.
        c.add(Calendar.HOUR_OF_DAY, -1);
        setOriginalTime(c.getTimeInMillis());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        /************* 计算宽度 ****************/
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int width = widthSize;
        if (widthMode != MeasureSpec.EXACTLY)
        {
            // 如果是自适应大小  按照title的总长度作为控件宽度
            int w = titles.length * title_width;
            width = w;
        }
        int height = 0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Without an exact height, the height is paddingTop + title height + 240*15 = 3600 px of rows.
        if (heightMode == MeasureSpec.EXACTLY)
        {
            height = heightSize;
            // The exact-height branch measures only titles[0] for the label band.
            titleHeight = getPaddingTop() + new StaticLayout(titles[0], textPaint, title_width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                    true).getHeight();
        }
        else
        {
            if (titles != null && titles.length > 0)
            {
                String maxlengthTitle = titles[0];
                for (int i = 1; i < titles.length; i++)
                {
                    // Only a strictly longer title wins, so among equal-length titles the first is
                    // kept; with these labels that is 00:00.
                    if (maxlengthTitle.length() < titles[i].length())
                    {
                        maxlengthTitle = titles[i];
                    }
                }
                // 计算最长的title 的高度
                layout = new StaticLayout(maxlengthTitle, textPaint, title_width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                        true);
            }
            // layout is assigned only inside the check above, so titles must be non-empty when
            // this line runs.
            titleHeight = getPaddingTop() + layout.getHeight();
            height = titleHeight + itemHeight * itemsCount;
        }
        width = Integer.MAX_VALUE;
        setMeasuredDimension(width, height);

        // The origin column sits at half the measured width, and the draw range starts there and
        // spans all 24 labels.
        originalX = getMeasuredWidth() / 2;
        setDrawRangeX(originalX);

        // With originalX 500 and selectedIndex 2, the box spans x 752 to 877 and runs from the
        // title band down to the bottom.
        selectedPoint[0] = originalX + selectedIndex * title_width + 2;
        selectedPoint[1] = titleHeight;
        selectedPoint[2] = selectedPoint[0] + title_width;
        selectedPoint[3] = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        for (int i = 0; i < itemsCount; i++)
        {
            // Row i is drawn at y (i+1)*240, three columns wide from originalX, with a height of
            // three times the drawable's minimum height.
            ninePatchDrawable.setBounds(originalX, (i + 1) * itemHeight, originalX + 3 * title_width,
                    (i + 1) * itemHeight + 3 * ninePatchDrawable.getMinimumHeight());
            ninePatchDrawable.draw(canvas);
        }
        // Grid positions run from leftX to rightX inclusive in title_width steps, so a full 3000
        // px range draws 25 lines, and the last label wraps back to 00:00.
        for (int i = leftX; i <= rightX; i += title_width)
        {
            canvas.drawLine(i, titleHeight, i + 2, getMeasuredHeight(), linePaint);
            // A new StaticLayout is built for each label on every frame, replacing the field set
            // in onMeasure.
            layout = new StaticLayout(getTitle(i), textPaint, title_width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            canvas.save();
            // Each label sits 5px to the right of its line, with its bottom on the edge of the
            // title band.
            canvas.translate(i + 5, titleHeight - layout.getHeight());
            layout.draw(canvas);
            canvas.restore();
        }

        selectedDrawable.setBounds(selectedPoint[0], selectedPoint[1], selectedPoint[2], selectedPoint[3]);
        selectedDrawable.draw(canvas);
    }

    GestureDetector detector;

    int[] tempPoint;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every event goes to the detector first so it can time the long press that enables
        // dragging.
        detector.onTouchEvent(event);
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                downX = (int)event.getX();
                downY = (int)event.getY();
                // The box is snapshotted so moves apply relative to its position at touch down
                // instead of accumulating.
                tempPoint = selectedPoint.clone();
                break;
            case MotionEvent.ACTION_UP:
                ViewParent parent = getParent();
                isDrag = false;
                // The parent may intercept touches again once the finger lifts.
                parent.requestDisallowInterceptTouchEvent(false);
                System.out.println("-------------" + (selectedPoint[0] - tempPoint[0]));
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDrag)
                {
                    int dis = (int)event.getX() - downX;
                    System.out.println("========" + dis);
                    // Only the horizontal edges move: a dx of 40 shifts left from 752 to 792 and
                    // right from 877 to 917.
                    selectedPoint[0] = tempPoint[0] + dis;
                    selectedPoint[2] = tempPoint[2] + dis;
                    selectedDrawable.setBounds(selectedPoint[0], selectedPoint[1], selectedPoint[2], selectedPoint[3]);
                    invalidate();
                }
                break;
            default:
                break;
        }

        // The event is always consumed, so the view receives the whole gesture, including the
        // moves and the up after a long press.
        return true;
    }

    private boolean isDrag;

    @Override
    public boolean onDown(MotionEvent e)
    {

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        // A drag starts only when the press lies strictly between the box's left and right edges;
        // the vertical position is not checked.
        if (e.getX() - selectedPoint[2] < 0 && e.getX() - selectedPoint[0] > 0)
        {
            ViewParent parent = getParent();
            isDrag = true;
            // The parent is stopped from intercepting moves while the box is dragged.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    /**
     * 根据x坐标获取对应的时间刻度标题
     * @param x
     * @return
     */
    public String getTitle(int x)
    {
        if (x >= originalX)
        {
            // For example, with originalX 500 and x 750, (250/125)%24 = 2, which gives 2:00.
            return titles[((x - originalX) / title_width) % titles.length];
        }
        else
        {
            // Left of the origin the steps count backwards: x 375 gives t = 1 and titles[23],
            // 23:00, while a t of 0, as for x 450, maps to titles[0].
            int t = ((originalX - x) / title_width) % titles.length;
            return titles[titles.length - (t == 0?titles.length:t)];
        }
    }

    public void setDrawRangeX(int x)
    {
        leftX = x;
        // The range covers one full cycle: leftX + 125*24 = leftX + 3000.
        rightX = leftX + title_width * titles.length;
    }

    public void setDrawRangeX(int left, int right)
    {
        leftX = left;
        rightX = right;
    }

    public long getOriginalTime()
    {
        return originalTime;
    }

    public void setOriginalTime(long originalTime)
    {
        this.originalTime = originalTime;
    }

    public int nextRightDrawX()
    {
        // This is six columns, 750 px, to the right of leftX.
        return leftX + title_width * 6;
    }

    public int nextLeftDrawX()
    {
        // This is one full cycle, 3000 px, to the left of leftX.
        return leftX - title_width * titles.length;
    }

    public void refresh()
    {
        // Only the current draw range is invalidated, across the full height.
        invalidate(leftX, 0, rightX, getMeasuredHeight());
    }

}
