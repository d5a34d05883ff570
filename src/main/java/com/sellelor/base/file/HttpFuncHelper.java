/*
 * Wraps a single HttpURLConnection as a series of calls that return numeric codes instead of
 * throwing. The expected order is: connect stores the scheme, host and port, and openRequest
 * builds the URL and opens an instrumented connection with the given headers. For a POST,
 * writeData is called one or more times and then closeRequest. After that, getResponseHeader and
 * readData read the reply, and disconnect releases everything. One connection is held per
 * instance, and openRequest disconnects any previous one first. init and unInit only log and
 * return 0.
 */
package com.sellelor.base.file;

import android.text.TextUtils;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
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

import org.apache.http.NameValuePair;

@NBSInstrumented
public class HttpFuncHelper {
    private static final String TAG = HttpFuncHelper.class.getSimpleName();
    private final static boolean DEBUG = true;  
    
    /**
     * These two names are handled as pseudo-headers: getResponseHeader answers them from the
     * status code and content length rather than from the header fields.
     */
    private final static String HEADER_RESPONSE_CODE   = "Status-Code";
    private final static String HEADER_CONTENT_LENGTH  = "Content-Length";
    
    private String scheme;
    private String serverHost;
    private int serverPort;
    private HttpURLConnection conn;
    private DataOutputStream outStream;
    private BufferedInputStream inStream;
    
    public static HttpFuncHelper newInstance() {
        LogUtil.d(TAG, "newInstance->");
        return new HttpFuncHelper();
    }
    
    public HttpFuncHelper() {
        // Stays "http" unless connect is given a non-empty scheme.
        scheme = "http";
    }
    
    public long init() {
        LogUtil.d(TAG, "init->");
        int errorCode = 0;

        return errorCode;
    }
    
    /**
     * Opens no socket; it only records the target. An empty scheme keeps the previous one.
     */
    public long connect(String scheme, String serverHost, int port) {
        LogUtil.i(TAG, "connect->start scheme = %s, serverHost = %s, port = %d", scheme, serverHost, port);
        int errorCode = 0;

        if(!TextUtils.isEmpty(scheme)) {
            this.scheme = scheme;
        }
        this.serverHost = serverHost;
        this.serverPort = port;
        
        LogUtil.i(TAG, "connect->end");
        return errorCode;
    }
    
    public long openRequest(String urlPath, String method, List<NameValuePair> headerList) {
        int errorCode = 0;
        
        String serverURL = scheme + "://" + serverHost + (serverPort > 0 ? (":"+serverPort) : "") + urlPath;
        LogUtil.i(TAG, "openRequest->start serverURL = %s", serverURL);

        try {
            // Releases the streams and connection of any earlier request so that the instance can
            // be reused.
            disconnect();
            URL uri = new URL(serverURL);
            conn = (HttpURLConnection)NBSInstrumentation.openConnection(uri.openConnection());
            // Only a 20-second read timeout is set; no connect timeout is set here.
            conn.setReadTimeout(20 * 1000);
            conn.setUseCaches(false);
            conn.setRequestMethod(method);
            
            setRequestHeader(headerList);
            
            // GET connects at once. POST connects later, when writeData first requests the output
            // stream. Other methods are left unconnected.
            if ("GET".equals(method)) {
                conn.connect();
            } else if ("POST".equals(method)) {
                conn.setDoInput(true);
                conn.setDoOutput(true);
            }
            
            LogUtil.i(TAG, "openRequest-> success, serverURL = %s, method = %s", serverURL, method);
        } catch (MalformedURLException e) {
            LogUtil.w(TAG, "openRequest->create URL instance error, the pattern of url(%s) not valid!", serverURL);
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
    
    public long writeData(byte[] data, int dataLength) {
        LogUtil.i(TAG, "writeData->start, dataLength = %d", dataLength);
        int errorCode = 0;

        try {
            if(outStream == null) {
                // The output stream is opened on the first write and reused for later chunks. If
                // openRequest failed and conn is null, the resulting exception is caught and 1 is
                // returned.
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
    
    public long closeRequest() {
        LogUtil.i(TAG, "closeRequest->start");
        int errorCode = 0;
        
        // Closes only the request body stream; the connection and any input stream stay open so
        // the response can still be read. Errors while closing are ignored.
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
        String value = null;

        if(HEADER_RESPONSE_CODE.equals(key)) {
            // Returns "0" when reading the status code throws an IOException.
            value = String.valueOf(getResponseCode());
        } else if (HEADER_CONTENT_LENGTH.equals(key)) {
            // HttpURLConnection reports -1 when the length is unknown, so the string "-1" is
            // returned.
            value = String.valueOf(getContentLength());
        } else {
            value = conn.getHeaderField(key);
        }

        LogUtil.i(TAG, "getResponseHeader->end key = %s, value = %s", key, value);
        return value;
    }
    
    public int readData(byte[] data, int dataLength) {
        LogUtil.i(TAG, "readData->start dataLength = %d", dataLength);
        int len = -1;

        try {
            // The input stream is opened on the first read and reused, so successive calls
            // continue through the same response body.
            if(inStream == null) {
                inStream = new BufferedInputStream(conn.getInputStream());
            }
            
            int offset = 0;
            len = 0;
            
            // read until the buffer is full or the stream ends
            do {
                // Fills data from the start up to dataLength. Example: with dataLength 100, reads
                // of 60 and then 40 return 100; a read of 30 followed by end of stream returns 30.
                len = inStream.read(data, offset, (dataLength-offset));
                if(len == -1) {
                    break;
                }
                
                LogUtil.d(TAG, "readData->process len = %d, left = %d", len, (dataLength-offset));
                offset += len;
            } while(offset != dataLength);
            
            // End of stream with nothing read is reported as 0, which leaves -1 to mean an
            // exception.
            if(len == -1 && offset == 0) {
                len = 0;
            } else {
                len = offset;
            }

            LogUtil.d(TAG, "readData->success, readlength = %d", len);
        } catch (Exception e) {
            len = -1;
            LogUtil.e(TAG, "readData->exception: ", e);
        }

        LogUtil.i(TAG, "readData->end read length = %d", len);
        return len;
    }
    
    public long disconnect() {
        LogUtil.i(TAG, "disconnect->start");
        int errorCode = 0;
        
        // Each resource is closed on its own, and the finally blocks null the fields even when
        // close fails, so the next openRequest starts fresh.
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
        int errorCode = 0;

        return errorCode;
    }
    
    private int getResponseCode() {
        int responseCode = 0;

        try {
            // An IOException leaves the result at 0 and is only logged.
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
    
    private void setRequestHeader(List<NameValuePair> headerList) {
        if(headerList != null) {
            for(NameValuePair nv : headerList) {
                // A Content-Length entry switches the connection to fixed-length streaming with
                // the parsed value instead of being sent as a header. Entries with empty names are
                // skipped.
                if(HEADER_CONTENT_LENGTH.equals(nv.getName())) {
                    int len = StrUtil.stringToInt(nv.getValue(), 0);
                    conn.setFixedLengthStreamingMode(len);
                    
                    if(DEBUG) {
                        LogUtil.i(TAG, "setRequestHeader->fixed length = %d", len);
                    }                    
                } else if(!TextUtils.isEmpty(nv.getName())) {
                    conn.setRequestProperty(nv.getName(), nv.getValue());

                    if(DEBUG) {
                        LogUtil.i(TAG, "setRequestHeader->name = %s, value = %s", nv.getName(), nv.getValue());
                    }                    
                }
            }
        }
    }
    
    /**
     * Joins the pairs into a=1&b=2 form: each pair is followed by '&', and the last '&' is cut
     * off. Names and values are appended unencoded, and a null or empty list yields null.
     */
    public static String getRequestParamStr(List<NameValuePair> reqParams) {
        String bodyStr = null;
        
        if(reqParams != null && reqParams.size() > 0) {
            StringBuilder contentBuilder = new StringBuilder();
            
            for(NameValuePair item : reqParams) {
                contentBuilder.append(item.getName()).append("=")
                                .append(item.getValue());

                contentBuilder.append('&');
            }
            
            int len = contentBuilder.length();
            bodyStr = contentBuilder.substring(0, (len-1));
        }
        
        return bodyStr;
    }
}
