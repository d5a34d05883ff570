/*
 * Buffered stream that counts bytes as they are read or skipped and reports the running fraction
 * of a known total to an optional listener. Each read and skip override, synchronized like its
 * superclass method, sends its count to onBytesRead.
 */
package com.sellelor.base.touchgallery.TouchView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取时回调进度的输入流
 */
public class InputStreamWrapper extends BufferedInputStream {

    private final long totalLength;
    private long bytesRead;
    private InputStreamProgressListener progressListener;

    public interface InputStreamProgressListener {

        /**
         * @param progress      已读比例(0~1)
         * @param bytesRead     已读字节数
         * @param contentLength 总字节数
         */
        void onProgress(float progress, long bytesRead, long contentLength);
    }

    public InputStreamWrapper(InputStream in, int bufferSize, long totalLength) {
        super(in, bufferSize);
        this.totalLength = totalLength;
    }

    public void setProgressListener(InputStreamProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    public synchronized int read() throws IOException {
        int b = super.read();
        // The -1 returned at end of stream is not counted.
        if (b >= 0) {
            onBytesRead(1);
        }
        return b;
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        int count = super.read(buffer, offset, length);
        if (count > 0) {
            onBytesRead(count);
        }
        return count;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        // Skipped bytes are consumed, so they count as progress.
        long skipped = super.skip(n);
        if (skipped > 0) {
            onBytesRead(skipped);
        }
        return skipped;
    }

    private void onBytesRead(long count) {
        bytesRead += count;
        // A zero or negative total suppresses callbacks and avoids division by zero. Example: 750
        // of 1000 bytes reports 0.75, and min caps the fraction at 1 if more bytes arrive than
        // declared.
        if (progressListener != null && totalLength > 0) {
            progressListener.onProgress(Math.min(1f, (float) bytesRead / totalLength), bytesRead, totalLength);
        }
    }
}
