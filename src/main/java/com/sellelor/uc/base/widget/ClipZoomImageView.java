/*
 * An ImageView for cropping. It scales the drawable to cover a centered square, lets the user
 * pinch-zoom and drag, and clip() returns the pixels inside that square. All transforms go into
 * one Matrix: initMatrix sets the cover scale once per drawable, onScale and onTouchEvent post
 * further scales and moves, and checkBorder shifts the image back after each one so the square
 * never shows a gap. Zoom stays between the cover scale and four times it.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片，clip()截取中间正方形区域
 */
public class ClipZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * The zoom limit is a multiple of initScale, not an absolute scale.
     */
    private static final float MAX_SCALE = 4.0f;

    private final Matrix matrix = new Matrix();
    /**
     * A scratch array for reading matrix entries, reused on every call.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final int horizontalPadding;
    private float initScale = 1.0f;
    /**
     * This flag keeps later layout passes from resetting the user's zoom and pan. It is cleared
     * when a new drawable is set.
     */
    private boolean initialized = false;
    private float lastX;
    private float lastY;
    /**
     * A change in pointer count resets the drag reference point, which keeps the image from
     * jumping.
     */
    private int lastPointerCount;

    public ClipZoomImageView(Context context) {
        this(context, null);
    }

    public ClipZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, this);
        horizontalPadding = (int) (20 * context.getResources().getDisplayMetrics().density);
    }

    private int getClipSize() {
        // The result can be zero or negative on a small view, and initMatrix does nothing in that
        // case.
        return Math.min(getWidth(), getHeight()) - 2 * horizontalPadding;
    }

    private RectF getClipRect() {
        int size = getClipSize();
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        return new RectF(left, top, left + size, top + size);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size is only known after layout, so a drawable set earlier gets its base matrix
        // here.
        initMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        initialized = false;
        // Before layout the width is 0 and initMatrix returns early, so onLayout finishes the
        // setup.
        initMatrix();
    }

    private void initMatrix() {
        Drawable d = getDrawable();
        if (initialized || d == null || getWidth() == 0 || getClipSize() <= 0) {
            return;
        }
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) {
            return;
        }
        int size = getClipSize();
        // The larger ratio makes the image cover the square. For example, with size 960 and a
        // 1920x1080 drawable the ratios are 0.5 and 0.889, so 0.889 wins and the image becomes
        // about 1707x960: the height fits exactly and the width overflows.
        initScale = Math.max(size * 1.0f / dw, size * 1.0f / dh);
        matrix.reset();
        matrix.postScale(initScale, initScale);
        // Centers the scaled image in the view, which also centers it on the crop square.
        matrix.postTranslate((getWidth() - dw * initScale) / 2f, (getHeight() - dh * initScale) / 2f);
        setImageMatrix(matrix);
        initialized = true;
    }

    private float getScale() {
        matrix.getValues(values);
        // Only uniform scales and translations are posted, so MSCALE_X alone is the current zoom.
        return values[Matrix.MSCALE_X];
    }

    private RectF getMatrixRect() {
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // Maps the drawable's bounds through the current matrix to get its on-screen
            // rectangle. Without a drawable the rectangle stays empty.
            matrix.mapRect(rect);
        }
        return rect;
    }

    /**
     * 保证图片始终覆盖截取区域
     */
    private void checkBorder() {
        RectF rect = getMatrixRect();
        RectF clip = getClipRect();
        float dx = 0;
        float dy = 0;
        // Each axis is corrected on its own. Since scale never drops below initScale, the image is
        // at least as large as the square, so at most one edge per axis can leave a gap. For
        // example, an image left edge at 100 against a clip left edge at 60 gives dx of -40.
        if (rect.left > clip.left) {
            dx = clip.left - rect.left;
        } else if (rect.right < clip.right) {
            dx = clip.right - rect.right;
        }
        if (rect.top > clip.top) {
            dy = clip.top - rect.top;
        } else if (rect.bottom < clip.bottom) {
            dy = clip.bottom - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (getDrawable() == null) {
            return true;
        }
        float scale = getScale();
        float factor = detector.getScaleFactor();
        // Zooming happens only when the gesture moves away from the limit it is at, and the factor
        // is clamped to stay within initScale and 4×initScale. For example, at 3.5×initScale a
        // factor of 1.5 is cut to 4/3.5, about 1.14.
        if ((scale < initScale * MAX_SCALE && factor > 1.0f) || (scale > initScale && factor < 1.0f)) {
            if (scale * factor < initScale) {
                factor = initScale / scale;
            }
            if (scale * factor > initScale * MAX_SCALE) {
                factor = initScale * MAX_SCALE / scale;
            }
            // The zoom centers on the fingers' focus point. checkBorder follows because zooming
            // out can open gaps.
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            checkBorder();
            setImageMatrix(matrix);
        }
        // Returning true marks the step as handled, so the detector reports the next factor
        // relative to this event.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first. The drag below runs on the same events, so a pinch
        // also pans by the movement of the centroid of all pointers.
        scaleDetector.onTouchEvent(event);
        float x = 0;
        float y = 0;
        int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= pointerCount;
        y /= pointerCount;
        // When a finger is added or lifted, the reference is reset to the new centroid, so the
        // move that follows starts from zero.
        if (pointerCount != lastPointerCount) {
            lastX = x;
            lastY = y;
        }
        lastPointerCount = pointerCount;
        // getAction carries the pointer index for secondary pointer down and up events, so those
        // fall through to default, while moves still match.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                matrix.postTranslate(x - lastX, y - lastY);
                checkBorder();
                setImageMatrix(matrix);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting the count to 0 makes the first event of the next gesture set lastX and
                // lastY again.
                lastPointerCount = 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 截取中间正方形区域的图片
     */
    public Bitmap clip() {
        // Renders the whole view into a full-size bitmap, then crops the square, with float edges
        // truncated to int. The view must be laid out first, because a width of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        RectF clip = getClipRect();
        return Bitmap.createBitmap(bitmap, (int) clip.left, (int) clip.top, (int) clip.width(), (int) clip.height());
    }
}
