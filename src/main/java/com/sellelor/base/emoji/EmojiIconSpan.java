/*
 * Span that draws an emoji drawable in place of its text, sized to a fixed square. The drawable is
 * loaded on first use and cached. If loading fails, the span takes no width and draws nothing.
 * With baseline alignment, the image is centred vertically in the line rather than resting on the
 * baseline.
 */
package com.sellelor.base.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * 在文本中显示表情图片的Span
 */
public class EmojiIconSpan extends DynamicDrawableSpan {

    private final Context mContext;
    private final int mResourceId;
    private final int mSize;
    private final int mTextSize;
    /**
     * Null until getDrawable first succeeds; it stays null after a failed load, so each later call
     * tries the load again.
     */
    private Drawable mDrawable;

    public EmojiIconSpan(Context context, int resourceId, int size, int alignment, int textSize) {
        super(alignment);
        mContext = context;
        mResourceId = resourceId;
        mSize = size;
        mTextSize = textSize;
    }

    @Override
    public Drawable getDrawable() {
        if (mDrawable == null) {
            try {
                mDrawable = mContext.getResources().getDrawable(mResourceId);
                mDrawable.setBounds(0, 0, mSize, mSize);
            } catch (Exception e) {
                // 资源不存在时不显示图片
                mDrawable = null;
            }
        }
        return mDrawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        // A missing image reports zero width, so no blank gap is left in the line.
        return drawable == null ? 0 : super.getSize(paint, text, start, end, fm);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        canvas.save();
        // Default placement puts the image's bottom edge on the line's bottom.
        int transY = bottom - drawable.getBounds().bottom;
        // Example: top 0, bottom 40 and an image 30 px tall give 0 + 20 - 15 = 5, which leaves 5
        // px above and 5 px below.
        if (mVerticalAlignment == ALIGN_BASELINE) {
            // 图片与文字居中对齐
            transY = top + ((bottom - top) / 2) - ((drawable.getBounds().bottom - drawable.getBounds().top) / 2);
        }
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
