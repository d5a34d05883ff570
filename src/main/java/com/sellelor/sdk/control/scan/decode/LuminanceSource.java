/*
 * Extends the ZXing luminance base with rendering, so a decoded crop can be shown as a greyscale
 * bitmap.
 */
package com.sellelor.sdk.control.scan.decode;

import android.graphics.Bitmap;

/**
 * 可以生成灰度图的亮度数据
 */
public abstract class LuminanceSource extends com.google.zxing.LuminanceSource {

    protected LuminanceSource(int width, int height) {
        super(width, height);
    }

    /**
     * 扫描区域的灰度图
     */
    public Bitmap renderCroppedGreyscaleBitmap() {
        // Each luminance byte becomes an opaque grey pixel. For example, 0x80 times 0x010101
        // places the value in R, G and B, giving 0xFF808080. The & 0xff undoes Java's sign
        // extension of bytes.
        int width = getWidth();
        int height = getHeight();
        byte[] matrix = getMatrix();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int grey = matrix[i] & 0xff;
            pixels[i] = 0xFF000000 | (grey * 0x00010101);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
