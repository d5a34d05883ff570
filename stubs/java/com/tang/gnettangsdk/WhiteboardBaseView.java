// Stand-in for the conference engine's Java binding (com.tang.gnettangsdk, a native library):
// the view a whiteboard session draws into. The strokes the user paints are drawn locally.
package com.tang.gnettangsdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.widget.ImageView;

public class WhiteboardBaseView extends ImageView {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WhiteboardBaseView(Context context) {
        super(context);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    public void handlePaint(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(ev.getX(), ev.getY());
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(ev.getX(), ev.getY());
                break;
            default:
                break;
        }
        invalidate();
    }

    public void setTailColor(int color) {
        paint.setColor(0xff000000 | color);
    }

    public void reSize(int width, int height) {
        if (getLayoutParams() != null) {
            getLayoutParams().width = width;
            getLayoutParams().height = height;
            requestLayout();
        }
    }

    public void recycle() {
        path.reset();
    }

    void clear() {
        path.reset();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }
}
