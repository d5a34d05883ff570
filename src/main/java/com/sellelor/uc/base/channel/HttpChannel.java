/*
 * Runs two separate HTTP exchanges for one channel id: an upstream request whose body is written
 * by pool threads, and a downstream request whose response body is read by a DsTask thread. The
 * connect methods only record host and port, and the network work starts in sendRequestUs and
 * sendRequestDs, which return 0 or an error code. writeDataUs needs the connection that
 * sendRequestUs stored, and a 200 downstream reply starts the reader thread. The disconnect
 * methods and unInit close streams and connections and null the fields, so the next request starts
 * fresh.
 */
package com.sellelor.uc.base.channel;

import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Each direction has its own HttpURLConnection field, and each disconnect closes only its own
 * connection.
 */
@NBSInstrumented
public class HttpChannel {
    private static final String TAG = "HttpChannel";

    private String host;
    private int port;
    private Map<String, String> options;

    /**
     * Id passed unchanged to every UsPacket, to ResponseReceiver.readResponse and to each DsTask;
     * set only by the constructor.
     */
    private long channel;
    private NetConnectProtocolType protocol;
    // http
    private HttpURLConnection tunnel;
    // us
    private BufferedOutputStream usStream;
    // ds
    private HttpURLConnection dsTunnel;
    private InputStream dsStream;
    /**
     * Reader thread for dsStream; only the latest is kept, and an older live one is interrupted
     * when a new one starts.
     */
    private ResponseReceiver.DsTask dsTask;

    public HttpChannel(int protocol, long channel) {
        this.protocol = NetConnectProtocolType.valueOf(protocol);
        this.channel = channel;
    }

    public void init() {
        LogUtil.d(TAG, "init");
    }


    public void setConfigOption(Map<String, String> options) {
        this.options = options;
        LogUtil.d(TAG, "setConfigOption");
    }

    // up stream
    public boolean connectUs(String szHost, int nPort) {
        LogUtil.i(TAG, "connectUs->szHost = %s, nPort = %d", szHost, nPort);

        // No socket is opened here; host and port go into the fields shared with connectDs, and
        // the result is always true.
        host = szHost;
        port = nPort;
        return true;
    }

    /**
     * Returns 0 once the connection is set up and the body is queued, 10005 for a malformed URL, 5
     * for an I/O failure and 10009 for any other exception; writeDataUs can also give -1, 5 or
     * 10009.
     */
    public int sendRequestUs(String requestUrl, int methodType, Map<String, String> headers, byte[] data, int dataLen, int timeOut) {
        LogUtil.i(TAG, "sendRequestUs->requestUrl = %s, method = %d, timeOut = %d", requestUrl, methodType, timeOut);

        int ret = 0;
        try {
            URL url = new URL(requestUrl);
            // Overwrites tunnel, which writeDataUs reads later; disconnectUs between requests
            // nulls usStream so it is rebuilt on the new connection.
            tunnel = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
            tunnel.setRequestMethod(HttpMethod.valueOf(methodType).getMethod());
            // Only a connect timeout is set here, in milliseconds as HttpURLConnection takes it;
            // the upstream side has no read timeout.
            tunnel.setConnectTimeout(timeOut);
            tunnel.setUseCaches(false);
            tunnel.setDoInput(true);
            tunnel.setDoOutput(true);
            // Declares a body of exactly 1024 * 1024 = 1048576 bytes, so HttpURLConnection streams
            // writes out directly instead of buffering the whole body in memory.
            tunnel.setFixedLengthStreamingMode(1024 * 1024);
            RequestSender.setConnectParams(tunnel, headers);

            // No connect() call is made; getOutputStream inside writeDataUs opens the connection.
            ret = writeDataUs(data, dataLen);
            LogUtil.d(TAG, "sendRequestUs->send requestUs successful");
        } catch (MalformedURLException e) {
            LogUtil.e(TAG, "sendRequestUs->exception: %s", e.getMessage());
            ret = 10005;
        } catch (IOException e) {
            LogUtil.e(TAG, "sendRequestUs->exception: %s", e.getMessage());
            ret = 5;
        } catch (Exception e) {
            LogUtil.e(TAG, "sendRequestUs->exception: %s", e.getMessage());
            ret = 10009;
        }

        return ret;
    }

    /**
     * Returns 0 as soon as the chunk is queued, before any byte reaches the network; later calls
     * keep writing to the same buffered stream.
     */
    public int writeDataUs(byte[] data, int dataLen) {
        LogUtil.d(TAG, "writeDataUs->data = %d", dataLen);

        int ret = 0;
        try {
            // Built once per connection; if sendRequestUs never set tunnel, the
            // NullPointerException reaches the generic catch and gives 10009.
            if (usStream == null) {
                usStream = new BufferedOutputStream(tunnel.getOutputStream());
            }
            // Emptiness is judged by the array length, while dataLen is what the packet carries.
            if (data != null && data.length > 0) {
                // send data asynchronously
                UsPacket packet = new UsPacket(usStream, data, dataLen, channel);
                RequestSender.sendData(packet);
            } else {
                LogUtil.w(TAG, "writeData->data is null or empty, data = %s", data);
                ret = -1;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "writeDataUs->io exception: %s", e.getMessage());
            ret = 5;
        } catch (Exception e) {
            LogUtil.e(TAG, "writeDataUs->exception: ", e);
            ret = 10009;
        }

        return ret;
    }

    private void testInputStream() {
        try {
            tunnel.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void disconnectUs() {
        LogUtil.d(TAG, "disconnectUs");

        if (usStream != null) {
            try {
                usStream.close();
            } catch (Exception e) {
                //do nothing
            }
            usStream = null;
        }
        if (tunnel != null) {
            tunnel.disconnect();
            tunnel = null;
        }
        System.gc();
    }

    // down stream
    public boolean connectDs(String szHost, int nPort) {
        LogUtil.i(TAG, "connectUs->szHost = %s, nPort = %d", szHost, nPort);

        // Like connectUs, this stores host and port in the shared fields, opens nothing and
        // returns true.
        host = szHost;
        port = nPort;
        return true;
    }

    /**
     * Returns 0 after a 200 reply has started the reader thread, 11 for any other status from
     * readResponse, and 10005, 5 or 10009 for the same failures as sendRequestUs.
     */
    public int sendRequestDs(String requestUrl, int methodType, Map<String, String> headers, int timeOut) {
        LogUtil.i(TAG, "sendRequestDs->requestUrl = %s, method = %d, timeOut = %d", requestUrl, methodType, timeOut);

        int ret = 0;
        try {
            URL url = new URL(requestUrl);
            dsTunnel = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
            dsTunnel.setRequestMethod(HttpMethod.valueOf(methodType).getMethod());
            dsTunnel.setConnectTimeout(timeOut);
            // 20 * 1000 = 20000 ms limits each blocking read on this connection's input stream.
            dsTunnel.setReadTimeout(20 * 1000);
            dsTunnel.setUseCaches(false);
            dsTunnel.setDoInput(true);
            RequestSender.setConnectParams(dsTunnel, headers);

            // Connects explicitly so that the status is read before any body stream is taken.
            dsTunnel.connect();
            int resCode = ResponseReceiver.readResponse(dsTunnel, channel);
            if (resCode == 200) {
                startReadDsStream();
                LogUtil.d(TAG, "sendRequestDs->send requestDs successful");
            } else {
                ret = 11;
            }
        } catch (MalformedURLException e) {
            LogUtil.e(TAG, "sendRequestDs->exception: %s", e.getMessage());
            ret = 10005;
        } catch (IOException e) {
            LogUtil.e(TAG, "sendRequestDs->exception: %s", e.getMessage());
            ret = 5;
        } catch (Exception e) {
            LogUtil.e(TAG, "sendRequestDs->exception: %s", e.getMessage());
            ret = 10009;
        }

        return ret;
    }

    private void startReadDsStream() throws IOException {
        LogUtil.d(TAG, "startReadDsStream-> read ...");

        if (dsStream == null) {
            dsStream = new BufferedInputStream(dsTunnel.getInputStream());
        }

        // A reader still alive is interrupted before it is replaced.
        if (dsTask != null && dsTask.isAlive()) {
            dsTask.interrupt();
        }

        //start a new task
        dsTask = new ResponseReceiver.DsTask(dsStream, channel);
        dsTask.start();
    }

    public int writeDataDs(byte[] data, int dataLen) {
        LogUtil.w(TAG, "writeDataDs-> dataLen = %d", dataLen);

        // nonused method
        return 0;
    }

    public void disconnectDs() {
        LogUtil.d(TAG, "disconnectDs");

        // The task is only flagged, not joined, so it may still be running when the stream below
        // is closed.
        if (dsTask != null) {
            dsTask.setStopFlag(true);
            dsTask = null;
        }

        if (dsStream != null) {
            try {
                dsStream.close();
            } catch (Exception e) {
                //do nothing
            }
            dsStream = null;
        }

        if (dsTunnel != null) {
            dsTunnel.disconnect();
            dsTunnel = null;
        }
        System.gc();
    }

    public boolean isConnected() {
        LogUtil.d(TAG, "isConnected->");

        return false;
    }

    public void unInit() {
        // A live task is interrupted and nulled first, so disconnectDs skips the stop flag for it;
        // a finished task is still flagged there.
        if (dsTask != null && dsTask.isAlive()) {
            dsTask.interrupt();
            dsTask = null;
        }

        // Downstream is closed before upstream; each step does nothing for fields that are already
        // null.
        disconnectDs();
        disconnectUs();
        LogUtil.d(TAG, "unInit");
    }
}
