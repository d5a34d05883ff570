/*
 * A single shared instance that sends UCRequest objects over HttpURLConnection and turns each
 * reply into a JSONObject. sendCommonRequest first checks the network, then calls
 * sendRequestForConnection. That method adds common params, builds the URL, sets timeouts and
 * headers, and writes a POST body. readResponse then reads the body, unzipping gzip, decodes it as
 * UTF-8 and parses it as JSON. Each failure is mapped to an object holding only a "code" field.
 * sendRequestForConnection returns an open connection that its caller must disconnect.
 */
package com.sellelor.tasksdk.net;

import android.text.TextUtils;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.local.NetworkUtil;
import com.sellelor.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** uc连接 */
@NBSInstrumented
public class UCConnection
{
    /** tag */
    private static final String TAG = "UCConnection";
    
    /** connection timeout */
    private static final int CONNECTION_TIMEOUT = 20000;
    
    /** read timeout */
    private static final int READ_TIMEOUT = 30000;
    
    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder
    {
        private static UCConnection instance = new UCConnection();
    }
    
    public static UCConnection getInstance()
    {
        return InstanceHolder.instance;
    }
    
    private UCConnection()
    {
        
    }
    
    /**
     * Exceptions from sending or reading are caught here, so callers get either the parsed reply
     * or a {"code": N} object.
     */
    public JSONObject sendCommonRequest(UCRequest request)
    {
        HttpURLConnection conn = null;
        JSONObject respJson = null;
        // With no network, code 170 is returned and no connection is opened.
        if (!NetworkUtil.isNetworkAvailable(ContextHolder.getContext()))
        {
            respJson = getSimpleResponseJson(170);
        }
        else
        {
            try
            {
                conn = sendRequestForConnection(request, true);
                // A null connection is reported with code 171, the same code as an exception.
                if (conn != null) {
                    respJson = readResponse(conn);
                } else {
                    LogUtil.e(TAG, "sendCommonRequet->invalid conn null");
                    respJson = getSimpleResponseJson(171);
                }
                
            }
            catch (Exception e)
            {
                LogUtil.e(TAG, "sendCommonRequest->io exception", e);
                respJson = getSimpleResponseJson(171);
            }
            finally
            {
                // Disconnecting in finally frees the connection whether reading succeeded or
                // threw.
                if (conn != null)
                {
                    conn.disconnect();
                }
            }
        }
        
        return respJson;
    }
    
    /**
     * When isAddUCHeader is true, common params are set before the URL and body are built, so both
     * include them. If setup fails, the connection is disconnected and the exception is rethrown;
     * on success the caller owns the connection.
     */
    public HttpURLConnection sendRequestForConnection(UCRequest request, boolean isAddUCHeader)
        throws Exception
    {
        HttpURLConnection conn = null;
        try {
            if (isAddUCHeader) {
                request.setCommonParams();// 设置uc协议公有参数
            }
            
            // send request
            LogUtil.i(TAG, "sendCommonRequest->%s", request.toString());
            // For non-POST methods the URL already carries "?" plus the parameter string.
            URL url = request.getURL();
            conn = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
            conn.setRequestMethod(request.getMethod());
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // gzip is advertised here; readInputStream unzips the body when Content-Encoding says
            // gzip.
            conn.setRequestProperty("Accept-Encoding", "gzip");// 设置接受gzip编码
            conn.setDefaultUseCaches(false);
            Map<String, String> headerList = request.getHeaderList();
            // Custom headers are set after the defaults, so a custom value for Connection or
            // Accept-Encoding replaces the default.
            if (headerList != null && headerList.size() > 0) {
                setRequestHeader(conn, headerList);
            }
            conn.setDoInput(true);
            // Must come after every header is set, because opening the output stream connects, and
            // properties can no longer be changed after that.
            doOutput(conn, request);
        } catch (Exception e) {
            LogUtil.e(TAG, "sendCommonRequest->exception", e);
            if (conn != null)
            {
                conn.disconnect();
            }
            throw e;
        }
        
        return conn; // 由调用方关闭conn
    }
    
    /**
     * setDoOutput(true) http.post set output flag true
     * 
     * @throws IOException
     */
    private void doOutput(URLConnection connection, UCRequest request)
        throws IOException
    {
        // Only POST sends a body; other methods carry their parameters in the URL.
        if (request.isPostMethod())
        {
            connection.setDoOutput(true);
            byte[] params = request.getParameterBytes();
            // The length counts bytes, not characters; for example "a=1&b=2" gives 7, and a null
            // body gives 0.
            connection.setRequestProperty("Content-Length", String.valueOf(params != null ? params.length : 0));
            // The XML param type gets no Content-Type header.
            if (request.isFormParamType()) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            } else if (request.isJSONParamType()) {
                connection.setRequestProperty("Content-Type", "application/json");
            }
            
            DataOutputStream dos = null;
            try {
                // set http.post params
                dos = new DataOutputStream(connection.getOutputStream());
                if (params != null) {
                    dos.write(params);
                }
                // The stream is closed in finally, and a failure on close is ignored so it cannot
                // hide an error from the write.
                dos.flush();
            } finally {
                if (dos != null)
                {
                    try
                    {
                        dos.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
    }
    
    /**
     * read response contains non-sid response and sid response
     * 
     * @param connection http connection
     * @return the json object which defined according to the protocol doc
     */
    private JSONObject readResponse(HttpURLConnection connection)
        throws JSONException, IOException
    {
        // 1、read response
        JSONObject respJson = null;
        // getResponseCode sends the request if it has not gone yet, as with GET, which writes no
        // body.
        int responseCode = connection.getResponseCode();
        // Only 200 is parsed; any other status, including other 2xx codes, gives code 178.
        if (responseCode == HttpURLConnection.HTTP_OK)
        {// http code equal 200
            try
            {
                byte[] results = readInputStream(connection.getInputStream(),
                    connection.getContentEncoding());
                // The body is always decoded as UTF-8, whatever charset the server declares.
                String result = new String(results, "UTF-8");
                respJson = NBSJSONObjectInstrumentation.init(result);
            }
            catch (Exception e)
            {
                // Read, decode and parse failures all give code 174.
                LogUtil.e(TAG, "parseResponse->exception", e);
                respJson = getSimpleResponseJson(174);
            }
        }
        else
        {
            LogUtil.e(TAG, "readResponse->invalid http code: %d", responseCode);
            respJson = getSimpleResponseJson(178);
        }
        LogUtil.i(TAG, "readResponse->respJson = %s", respJson);
        
        return respJson;
    }
    
    /**
     * Reads the whole stream into memory in 1 KB chunks and returns the raw bytes. The encoding is
     * compared ignoring case, so "GZIP" also unzips. Closing the gzip wrapper also closes the
     * stream it wraps.
     */
    public static byte[] readInputStream(InputStream inStream, String encoding)
        throws Exception
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        InputStream inputStream = inStream;
        if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            inputStream = new GZIPInputStream(inStream);
        }
        try
        {
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1)
            {
                outStream.write(buffer, 0, len);
            }
            byte[] data = outStream.toByteArray();// 网页的二进制数据
            return data;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                }
            }
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
    
    /**
     * Builds the {"code": errCode} object used for every failure; it is null only if put throws.
     */
    private JSONObject getSimpleResponseJson(int errCode)
    {
        JSONObject respJson = null;
        try
        {
            respJson = new JSONObject().put("code", errCode);
        }
        catch (JSONException e)
        {
            LogUtil.e(TAG, "getSimpleRespJson->unthinkable exception!!!!");
        }
        return respJson;
    }
    
    /**
     * 设置http请求头部参数
     */
    private void setRequestHeader(URLConnection connection, Map<String, String> headerList)
    {
        if (headerList != null)
        {
            StringBuilder builder = new StringBuilder();
            for (String key : headerList.keySet())
            {
                String value = headerList.get(key);
                // Entries with a null or empty key are skipped; the kept pairs are logged as
                // "key=value," with a trailing comma.
                if (!TextUtils.isEmpty(key))
                {
                    connection.setRequestProperty(key, value);
                    builder.append(key).append("=").append(value).append(",");
                }
            }
            LogUtil.i(TAG, "setRequestHeader->" + builder.toString());
        }
    }
}
