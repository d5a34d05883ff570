/*
 * Draws an emoji image resource inline in text. The drawable is loaded and cached on the first
 * getDrawable call. It is scaled to the given height, keeping its aspect ratio, and centred
 * vertically against the text size.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * 文本中的表情图片
 */
public class EmojiIconSpan extends DynamicDrawableSpan {

    private final Context context;
    private final int resourceId;
    private final int size;
    private final int textSize;
    private Drawable drawable;

    public EmojiIconSpan(Context context, int resourceId, int size, int alignment, int textSize) {
        super(alignment);
        this.context = context;
        this.resourceId = resourceId;
        this.size = size;
        this.textSize = textSize;
    }

    public int getResourceId() {
        return resourceId;
    }

    @Override
    public Drawable getDrawable() {
        // If loading fails, the field stays null, so each later call tries again.
        if (drawable == null) {
            try {
                drawable = context.getResources().getDrawable(resourceId);
                int height = size;
                // Width keeps the aspect ratio: size 24 with a 64x48 image gives 24*64/48 = 32. A
                // drawable with no intrinsic height is drawn square.
                int width = drawable.getIntrinsicHeight() > 0
                        ? height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight() : height;
                // Centres the image on the text height: textSize 20 and size 24 give top -2, so
                // the image sticks out 2px above and below.
                int top = (textSize - height) / 2;
                drawable.setBounds(0, top, width, top + height);
            } catch (Exception e) {
                // 资源不存在时不显示
            }
        }
        return drawable;
    }
}
