/*
 * Stacks a zoomable image view under a border overlay of the same size and exposes clipping
 * through the image view. The overlay is added second so it draws on top, and its black background
 * at 0.4 alpha gives the translucent mask. setSrc feeds the image view and clip delegates to it.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sellelor.uc.R;

/**
 * 自定义头像选中layout控件（有选中框，半透明式）的重载类
 */
public class ClipImageLayout extends RelativeLayout {
    private ClipZoomImageView mZoomImageView;
    private ClipImageBorderView mClipImageView;
    private int width = 500;

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mZoomImageView = new ClipZoomImageView(context);
        mClipImageView = new ClipImageBorderView(context);

        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Order matters: children added later draw above earlier ones, so the overlay covers the
        // image.
        this.addView(mZoomImageView, lp);
        this.addView(mClipImageView, lp);

        mClipImageView.setBackgroundResource(R.color.black);
        mClipImageView.setAlpha(0.4f);
    }

    public Bitmap clip() {
        return mZoomImageView.clip();
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setSrc(Drawable drawable) {
        mZoomImageView.setImageDrawable(drawable);
    }

    public void setSrc(Bitmap bitmap) {
        mZoomImageView.setImageBitmap(bitmap);
    }
}
