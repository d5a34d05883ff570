package com.sellelor.uc.base.channel;

import com.sellelor.uc.base.log.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * 下行通道：读取响应码和下行数据，交给文件传输引擎
 */
public class ResponseReceiver {

    private static final String TAG = ResponseReceiver.class.getSimpleName();

    /**
     * 读取响应码并通知引擎
     */
    public static int readResponse(HttpURLConnection conn, long channel) throws java.io.IOException {
        int code = conn.getResponseCode();
        LogUtil.i(TAG, "readResponse->channel = %d, code = %d", channel, code);
        onDsResponse(channel, code);
        return code;
    }

    private static native void onDsResponse(long channel, int code);

    private static native void onDsData(long channel, byte[] data, int len);

    private static native void onDsClosed(long channel, int reason);

    /**
     * 读取下行数据的线程
     */
    public static class DsTask extends Thread {

        private final InputStream stream;
        private final long channel;
        private volatile boolean stopFlag = false;

        public DsTask(InputStream stream, long channel) {
            this.stream = stream;
            this.channel = channel;
        }

        public void setStopFlag(boolean stop) {
            this.stopFlag = stop;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[8 * 1024];
            int reason = 0;
            try {
                int len;
                while (!stopFlag && !isInterrupted() && (len = stream.read(buffer)) != -1) {
                    if (len > 0) {
                        byte[] data = new byte[len];
                        System.arraycopy(buffer, 0, data, 0, len);
                        onDsData(channel, data, len);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "DsTask->read failed, channel = %d, error: %s", channel, e.getMessage());
                reason = 5;
            }
            if (!stopFlag) {
                onDsClosed(channel, reason);
            }
        }
    }
}
