/*
 * Outcome of one DecodeThread run, delivered on the main thread: success carries the result,
 * source and greyscale crop, failure only the source.
 */
package com.sellelor.sdk.control.scan.decode;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

/**
 * 解码结果回调(主线程)
 */
public interface DecodeListener {
    void onDecodeSuccess(Result rawResult, LuminanceSource source, Bitmap barcode);

    void onDecodeFailed(LuminanceSource source);

    void foundPossibleResultPoint(ResultPoint point);
}
