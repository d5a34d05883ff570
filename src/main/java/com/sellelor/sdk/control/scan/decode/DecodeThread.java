/*
 * Decodes one LuminanceSource as a QR code on a new background thread and posts everything back to
 * the main looper. Candidate points are posted as ZXing finds them, followed by exactly one
 * success or failure call. cancel only suppresses callbacks that have not run yet; decoding
 * continues until it finishes.
 */
package com.sellelor.sdk.control.scan.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * 在后台线程解码二维码,结果回到主线程
 */
public class DecodeThread {
    private final LuminanceSource mSource;
    private final DecodeListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked inside each posted runnable; volatile so a cancel from another thread is seen.
     */
    private volatile boolean mCancelled;

    public DecodeThread(LuminanceSource source, DecodeListener listener) {
        mSource = source;
        mListener = listener;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                decode();
            }
        }, "QRDecode").start();
    }

    public void cancel() {
        mCancelled = true;
    }

    private void decode() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // Restricting the reader to QR codes and TRY_HARDER trades speed for accuracy on each
        // frame.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // ZOHing reports points on the decode thread, so each one is posted to the main thread and
        // dropped once cancelled.
        hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
            @Override
            public void foundPossibleResultPoint(final ResultPoint point) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCancelled) {
                            mListener.foundPossibleResultPoint(point);
                        }
                    }
                });
            }
        });
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        Result result = null;
        try {
            // decodeWithState keeps the hints set above, and HybridBinarizer thresholds the
            // luminance locally before detection.
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(mSource)));
        } catch (NotFoundException e) {
            result = null;
        } catch (ReaderException e) {
            result = null;
        } finally {
            reader.reset();
        }
        final Result rawResult = result;
        // The crop is rendered on the background thread, and only for a successful decode.
        final Bitmap barcode = rawResult != null ? mSource.renderCroppedGreyscaleBitmap() : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                if (rawResult != null) {
                    mListener.onDecodeSuccess(rawResult, mSource, barcode);
                } else {
                    mListener.onDecodeFailed(mSource);
                }
            }
        });
    }
}
