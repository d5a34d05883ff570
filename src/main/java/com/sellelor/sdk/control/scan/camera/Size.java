/*
 * Immutable width and height in pixels, used for preview frames and picked images.
 */
package com.sellelor.sdk.control.scan.camera;

/**
 * 预览帧的宽高
 */
public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
