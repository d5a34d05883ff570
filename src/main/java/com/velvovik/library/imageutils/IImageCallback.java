/*
 * Receives the bitmap that IImage loaded for a member id.
 */
package com.velvovik.library.imageutils;

import android.graphics.Bitmap;

public interface IImageCallback {
    void callBack(Bitmap bitmap, int memberId);
}
