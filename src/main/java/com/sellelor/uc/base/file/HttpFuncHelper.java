/*
 * Wraps a single HttpURLConnection behind a sequence of calls that return numeric status codes
 * instead of throwing. connect only records scheme, host and port. openRequest builds the URL,
 * drops any earlier connection and opens a new one. For POST, writeData streams the body and
 * closeRequest ends it; getResponseHeader and readData then consume the response, and disconnect
 * releases everything. The fields conn, inStream and outStream are shared across these calls, and
 * the streams are created lazily. openRequest must succeed first, because the later calls
 * dereference conn.
 */
package com.sellelor.uc.base.file;

import android.text.TextUtils;
import android.util.Pair;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

@NBSInstrumented
public class HttpFuncHelper {

    private static final String TAG = HttpFuncHelper.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * These pseudo header names are intercepted instead of being passed through as plain headers:
     * Status-Code in getResponseHeader, and Content-Length in both getResponseHeader and
     * setRequestHeader.
     */
    private static final String HEADER_RESPONSE_CODE = "Status-Code";
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";

    /**
     * Stays "http" when connect receives a null or empty scheme.
     */
    private String scheme = "http";
    private String serverHost;
    private int serverPort;
    private HttpURLConnection conn;
    private BufferedInputStream inStream;
    private DataOutputStream outStream;

    public static HttpFuncHelper newInstance() {
        LogUtil.d(TAG, "newInstance->");
        return new HttpFuncHelper();
    }

    /**
     * Only logs and returns 0; no state is prepared here.
     */
    public long init() {
        LogUtil.d(TAG, "init->");
        return 0;
    }

    /**
     * No network I/O happens here; the values are only stored for openRequest, and the result is
     * always 0.
     */
    public long connect(String scheme, String serverHost, int port) {
        LogUtil.i(TAG, "connect->start scheme = %s, serverHost = %s, port = %d", scheme, serverHost, port);

        if (!TextUtils.isEmpty(scheme)){
            this.scheme = scheme;
        }
        this.serverHost = serverHost;
        this.serverPort = port;

        long errorCode = 0;
        LogUtil.i(TAG, "connect->end");
        return errorCode;
    }

    public long openRequest(String urlPath, String requestMethod, List<Pair<String, String>> headerList) {
        String serverURL = scheme + "://" + serverHost + (serverPort>0 ? ":" + serverPort : "") + urlPath;
        LogUtil.i(TAG, "openRequest->start serverURL = %s", serverURL);
        long errorCode = 0;
        try {
            // Releases the previous request's streams and connection first, so the lazily created
            // streams in writeData and readData attach to the new connection.
            disconnect();
            URL uri = new URL(serverURL);
            conn = (HttpURLConnection) NBSInstrumentation.openConnection(uri.openConnection());
            // Only a read timeout of 20 seconds is set; the connect timeout keeps the platform
            // default.
            conn.setReadTimeout(20 * 1000);
            conn.setUseCaches(false);
            conn.setRequestMethod(requestMethod);

            // Headers must be applied before connect, since HttpURLConnection rejects request
            // properties and the streaming mode once connected.
            setRequestHeader(headerList);

            // GET connects immediately. POST defers connecting until writeData asks for the output
            // stream. Any other method does neither here.
            if ("GET".equals(requestMethod)) {
                conn.connect();
            } else if ("POST".equals(requestMethod)) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
            }
            LogUtil.i(TAG, "openRequest-> success, serverURL = %s, method = %s", serverURL, requestMethod);
        } catch (MalformedURLException e) {
            LogUtil.w(TAG, "openRequest->create URL instance error, the pattern of url(%s) not valid!", serverURL);
            // A malformed URL and an invalid method both give 11; any other exception gives 33.
            errorCode = 11;
        } catch (ProtocolException e) {
            LogUtil.w(TAG, "openRequest->set Request Method error", e);
            errorCode = 11;
        } catch (Exception e) {
            LogUtil.w(TAG, "openRequest->openConnection error", e);
            errorCode = 33;
        }
        LogUtil.i(TAG, "openRequest->end, errorCode = %d", errorCode);
        return errorCode;
    }

    /**
     * Writes data[0..dataLength) to the output stream, which is created on the first call and
     * reused. If conn is null or the write fails, the exception is caught and 1 is returned.
     */
    public long writeData(byte[] data, int dataLength) {
        LogUtil.i(TAG, "writeData->start, dataLength = %d", dataLength);
        long errorCode = 0;
        try {
            if (outStream == null) {
                outStream = new DataOutputStream(conn.getOutputStream());
            }
            outStream.write(data, 0, dataLength);
            LogUtil.d(TAG, "writeData->write data. dataLength = %d", dataLength);
        } catch (Exception e) {
            LogUtil.e(TAG, "writeData->exception:", e);
            errorCode = 1;
        }
        LogUtil.i(TAG, "writeData->end, errorCode = %d", errorCode);
        return errorCode;
    }

    /**
     * Closes only the request body stream, which ends the upload; conn is kept so the response can
     * still be read. Close errors are swallowed, and the result is always 0.
     */
    public long closeRequest() {
        LogUtil.i(TAG, "closeRequest->start");
        long errorCode = 0;
        if (outStream != null) {
            try {
                outStream.close();
            } catch (Exception e) {
            }
            outStream = null;
        }
        System.gc();
        LogUtil.i(TAG, "closeRequest->end");
        return errorCode;
    }

    public String getResponseHeader(String key) {
        LogUtil.i(TAG, "getResponseHeader->start key = %s", key);
        String value;
        // Both special keys are answered from int getters and converted to text, e.g. 200 becomes
        // "200" and an unknown length becomes "-1". Any other key goes to getHeaderField, which
        // yields null when the header is absent.
        if (HEADER_RESPONSE_CODE.equals(key)) {
            value = String.valueOf(getResponseCode());
        } else if (HEADER_CONTENT_LENGTH.equals(key)) {
            value = String.valueOf(getContentLength());
        } else {
            value = conn.getHeaderField(key);
        }
        LogUtil.i(TAG, "getResponseHeader->end key = %s, value = %s", key, value);
        return value;
    }

    /**
     * Loops because one read may return fewer bytes than asked. Example: dataLength 100 with reads
     * of 60 and then 40 returns 100; a read of 30 followed by end of stream returns 30.
     */
    public int readData(byte[] data, int dataLength) {
        LogUtil.i(TAG, "readData->start dataLength = %d", dataLength);
        int length = -1;
        try {
            if (inStream == null) {
                inStream = new BufferedInputStream(conn.getInputStream());
            }
            int readCount = 0;
            while ((length = inStream.read(data, readCount, dataLength - readCount)) != -1) {
                LogUtil.d(TAG, "readData->process len = %d, left = %d", length, dataLength - readCount);
                readCount += length;
                if (readCount == dataLength) {
                    break;
                }
            }
            // Returns 0 only when the stream ended before any byte arrived. A partial read that
            // hits end of stream returns the count read. An exception returns -1.
            if (length == -1 && readCount == 0) {
                length = 0;
            } else {
                length = readCount;
            }
            LogUtil.d(TAG, "readData->success, readlength = %d", length);
        } catch (Exception e) {
            length = -1;
            LogUtil.e(TAG, "readData->exception: ", e);
        }
        LogUtil.i(TAG, "readData->end read length = %d", length);
        return length;
    }

    /**
     * Each field is nulled in finally even if closing fails, so repeated calls skip released
     * resources and the next request recreates them.
     */
    public long disconnect() {
        LogUtil.i(TAG, "disconnect->start");
        long errorCode = 0;
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "disconnect->inStream exception: %s", e.getMessage());
            } finally {
                inStream = null;
            }
        }

        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                LogUtil.e(TAG, "disconnect->outStream exception: %s", e.getMessage());
            } finally {
                outStream = null;
            }
        }
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
        System.gc();
        LogUtil.i(TAG, "disconnect->end");
        return errorCode;
    }

    public long unInit() {
        LogUtil.d(TAG, "unInit");
        return 0;
    }

    /**
     * Returns 0 when reading the status throws, which no real HTTP status uses.
     */
    private int getResponseCode() {
        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode();
            LogUtil.d(TAG, "getResponseCode->responseCode = %d", responseCode);
        } catch (IOException e) {
            LogUtil.e(TAG, "getResponseCode->exception", e);
        }
        return responseCode;
    }

    private int getContentLength() {
        return conn.getContentLength();
    }

    /**
     * A Content-Length pair becomes fixed-length streaming mode instead of a header; an
     * unparseable value falls back to 0. Pairs with an empty name are skipped. headerList may be
     * null.
     */
    private void setRequestHeader(List<Pair<String, String>> headerList) {
        if (headerList != null) {
            for (Pair<String, String> pair : headerList) {
                if (HEADER_CONTENT_LENGTH.equals(pair.first)) {
                    int fixedLength = StringUtil.parseStringToInt(pair.second, 0);
                    conn.setFixedLengthStreamingMode(fixedLength);
                    LogUtil.i(TAG, "setRequestHeader->fixed length = %d", fixedLength);
                } else {
                    if (!TextUtils.isEmpty(pair.first)) {
                        conn.setRequestProperty(pair.first, pair.second);
                        LogUtil.i(TAG, "setRequestHeader->name = %s, value = %s", pair.first, pair.second);
                    }
                }
            }
        }
    }

    /**
     * Joins pairs as "a=1&b=2" by appending "&" after each pair and then trimming the last one;
     * names and values are not URL-encoded. A null or empty list returns null.
     */
    public static String getRequestParamStr(List<Pair<String, String>> reqParams) {
        String params = null;
        if (reqParams != null && reqParams.size() > 0) {
            StringBuilder queryParam = new StringBuilder();
            for (Pair<String, String> pair : reqParams) {
                queryParam.append(pair.first).append("=").append(pair.second);
                queryParam.append('&');
            }
            params = queryParam.substring(0, queryParam.length() - 1);
        }
        return params;
    }

}
