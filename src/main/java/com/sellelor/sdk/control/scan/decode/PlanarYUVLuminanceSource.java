/*
 * Presents a rectangle of a YUV preview frame as luminance without copying the frame. Rows are
 * read from the leading width-by-height Y plane, which NV21 stores first.
 */
package com.sellelor.sdk.control.scan.decode;

import android.graphics.Rect;

import com.sellelor.sdk.control.scan.camera.Size;

/**
 * 预览帧(YUV)中扫描区域的亮度数据
 */
public class PlanarYUVLuminanceSource extends LuminanceSource {
    private final byte[] yuvData;
    private final int dataWidth;
    private final int left;
    private final int top;

    public PlanarYUVLuminanceSource(byte[] yuvData, Size dataSize, Rect previewRect) {
        super(previewRect.width(), previewRect.height());
        // The crop must lie inside the frame; getPreviewFrameRect clips its rectangle to satisfy
        // this.
        if (previewRect.left < 0 || previewRect.top < 0 || previewRect.right > dataSize.width
                || previewRect.bottom > dataSize.height) {
            throw new IllegalArgumentException("Crop rectangle does not fit within image data.");
        }
        this.yuvData = yuvData;
        this.dataWidth = dataSize.width;
        this.left = previewRect.left;
        this.top = previewRect.top;
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        // The caller's buffer is reused when it is long enough.
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Offset into the frame, for example with dataWidth 1920, top 216 and left 660, row 0
        // starts at 216*1920+660 = 415380.
        System.arraycopy(yuvData, (y + top) * dataWidth + left, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        int width = getWidth();
        int height = getHeight();
        // A fresh array is built on each call, copying one row at a time.
        byte[] matrix = new byte[width * height];
        for (int y = 0; y < height; y++) {
            System.arraycopy(yuvData, (y + top) * dataWidth + left, matrix, y * width, width);
        }
        return matrix;
    }
}
