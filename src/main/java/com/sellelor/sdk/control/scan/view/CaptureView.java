/*
 * Draws the scan overlay: a dimmed mask around a centred square, a blue border, and yellow dots
 * for candidate points reported during decoding. The square is computed lazily from the view size
 * and reset on each size change. Points are kept in a bounded list under its own lock, so they can
 * be added from any thread, and postInvalidate schedules the redraw.
 */
package com.sellelor.sdk.control.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描框:中间透明的方框,四周半透明遮罩,显示解码时找到的定位点
 */
public class CaptureView extends View {
    /**
     * Once the list exceeds 20 points, the oldest one is dropped.
     */
    private static final int MAX_RESULT_POINTS = 20;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ResultPoint> mPossibleResultPoints = new ArrayList<>();
    private Rect mFrameRect;

    public CaptureView(Context context) {
        super(context);
    }

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 扫描框在本View中的位置,边长为短边的60%
     */
    public Rect getFrameRect() {
        // Also recomputed when empty, which happens when it was computed before layout gave the
        // view a size.
        if (mFrameRect == null || mFrameRect.isEmpty()) {
            int width = getWidth();
            int height = getHeight();
            // Side is 60% of the shorter dimension. For example, 1080x1920 gives a side of 648 and
            // the box (216, 636, 864, 1284).
            int side = Math.min(width, height) * 3 / 5;
            int left = (width - side) / 2;
            int top = (height - side) / 2;
            mFrameRect = new Rect(left, top, left + side, top + side);
        }
        return mFrameRect;
    }

    public void addPossibleResultPoint(ResultPoint point) {
        synchronized (mPossibleResultPoints) {
            mPossibleResultPoints.add(point);
            if (mPossibleResultPoints.size() > MAX_RESULT_POINTS) {
                mPossibleResultPoints.remove(0);
            }
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drops the cached square so the next draw recomputes it for the new size.
        mFrameRect = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFrameRect();
        int width = getWidth();
        int height = getHeight();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x60000000);
        // Four rectangles cover everything outside the square and leave its inside unshaded.
        canvas.drawRect(0, 0, width, frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, width, height, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(Color.parseColor("#2FA0F0"));
        canvas.drawRect(frame, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.YELLOW);
        synchronized (mPossibleResultPoints) {
            for (ResultPoint point : mPossibleResultPoints) {
                // Point coordinates are offset by the square's top-left corner, so they are
                // treated as relative to the scan box.
                canvas.drawCircle(frame.left + point.getX(), frame.top + point.getY(), 6, mPaint);
            }
        }
    }
}
