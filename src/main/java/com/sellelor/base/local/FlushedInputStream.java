/*
 * Input stream wrapper whose skip keeps trying until the requested count is skipped or the stream
 * ends.
 */
package com.sellelor.base.local;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * skip能跳过全部请求字节的输入流，避免网络流中途返回0导致图片解码失败
 */
public class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
            long bytesSkipped = in.skip(n - totalBytesSkipped);
            // When the inner skip makes no progress, reading one byte tells a stalled stream from
            // its end, and -1 stops with a short count. Example: skip(10) with inner results 4, 0
            // (then the read succeeds), 5 totals 4 + 1 + 5 = 10.
            if (bytesSkipped == 0L) {
                if (read() < 0) {
                    break;
                }
                bytesSkipped = 1;
            }
            totalBytesSkipped += bytesSkipped;
        }
        return totalBytesSkipped;
    }
}
