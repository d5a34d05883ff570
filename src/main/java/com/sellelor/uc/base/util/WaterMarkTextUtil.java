/*
 * Draws the text faint and tilted on a small bitmap, then sets that bitmap as a repeating
 * background so the text tiles across the whole view. Each call allocates a new bitmap and caches
 * nothing.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * 聊天背景的文字水印（平铺、倾斜）
 */
public class WaterMarkTextUtil {

    /**
     * Black with alpha 0x1A, about 10% opacity, so the text stays faint behind content.
     */
    private static final int TEXT_COLOR = 0x1A000000;

    public static void waterBitmap(Context context, View view, String text) {
        if (view == null || text == null) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(TEXT_COLOR);
        paint.setTextSize(14 * density);
        // The tile is the text width plus 60dp, which leaves a 30dp margin on each side to match
        // the x offset in drawText. For example, 100px of text at density 2 gives a 220px tile.
        int width = (int) (paint.measureText(text) + 60 * density);
        int height = (int) (100 * density);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas turns 20 degrees counterclockwise about the tile center before drawing, so
        // every tile slants the same way.
        canvas.rotate(-20, width / 2f, height / 2f);
        canvas.drawText(text, 30 * density, height / 2f, paint);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        view.setBackgroundDrawable(drawable);
    }
}
