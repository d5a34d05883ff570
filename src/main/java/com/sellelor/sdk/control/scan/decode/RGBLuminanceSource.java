/*
 * Converts ARGB pixels of an image into one luminance byte per pixel at construction; pixels must
 * hold at least width times height entries.
 */
package com.sellelor.sdk.control.scan.decode;

import com.sellelor.sdk.control.scan.camera.Size;

/**
 * 图片(ARGB像素)的亮度数据
 */
public class RGBLuminanceSource extends LuminanceSource {
    private final byte[] luminances;

    public RGBLuminanceSource(int[] pixels, Size size) {
        super(size.width, size.height);
        luminances = new byte[size.width * size.height];
        for (int i = 0; i < luminances.length; i++) {
            int pixel = pixels[i];
            int r = (pixel >> 16) & 0xff;
            int g = (pixel >> 8) & 0xff;
            int b = pixel & 0xff;
            // Weights green twice as much as red and blue. For example, pure red gives 255/4 = 63
            // and white gives 255.
            luminances[i] = (byte) ((r + 2 * g + b) / 4);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        System.arraycopy(luminances, y * width, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        // Returns the internal array itself, not a copy.
        return luminances;
    }
}
