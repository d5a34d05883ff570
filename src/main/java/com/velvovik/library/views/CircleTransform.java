/*
 * A Picasso transformation that turns each loaded bitmap into a round one through
 * Util.makeRoundBitmap, cached under the fixed key "circle".
 */
package com.velvovik.library.views;

import android.content.Context;
import android.graphics.Bitmap;

import com.velvovik.library.util.Util;
import com.squareup.picasso.Transformation;

/**
 * Picasso 变换：裁成圆形
 */
public class CircleTransform implements Transformation {

    private final Context mContext;

    public CircleTransform(Context context) {
        mContext = context;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Util.makeRoundBitmap(source, mContext, false);
        // Picasso expects the input to be recycled once a new bitmap is returned, but if the
        // helper hands back the same bitmap, recycling it would destroy the result.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "circle";
    }
}
