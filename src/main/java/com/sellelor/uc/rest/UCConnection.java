/*
 * Sends HTTP requests described by UCRequest objects and turns their outcomes, failures included,
 * into a JSONObject whose "code" field holds either the server's code or a fixed local value.
 * sendCommonRequest and sendAPICommonRequest both open and write the request through
 * sendRequestForConnection and doOutput. They then read and decode the reply through readResponse
 * and readInputStream, and pass it to processResponse, which may log in again and resend. Retries
 * change the shared UCRequest (its resend count, its session parameter and sometimes its URL) and
 * recurse until canRetry refuses. downloadFile is a separate GET path that streams the body into a
 * local file, and a single instance is shared through getInstance.
 */
package com.sellelor.uc.rest;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.mq.UCSSLSocketFactory;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class UCConnection
{
    private static final String TAG = "UCConnection";

    /**
     * Runs NetworkUtil.trustAllHosts once, when the holder class below is first initialized.
     */
    private UCConnection()
    {
        NetworkUtil.trustAllHosts();
    }

    /**
     * Lazy holder: the JVM initializes this class, and so builds the single instance, on the first
     * getInstance call. This happens only once, even with concurrent callers.
     */
    private static class InstanceHolder
    {
        private static UCConnection instance = new UCConnection();
    }

    public static UCConnection getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * Adds the common parameters before sending (extraParams is true). A null request returns 101
     * and an unavailable network returns 170, both without opening a connection. Exceptions map to
     * codes: 102 for a bad URL or method, 174 for JSON errors and 171 for other I/O. Timeout,
     * retry and host failures may resend first.
     */
    public JSONObject sendCommonRequest(final UCRequest request)
    {
        JSONObject responseJson = null;

        if (null == request)
        {
            LogUtil.e(TAG, "sendCommonRequest->invalid param of request null");
            responseJson = getSimpleResponseJson(101);
            return responseJson;
        }

        if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance()))
        {
            LogUtil.w(TAG, "sendCommonRequest->network not available");
            responseJson = getSimpleResponseJson(170);
            return responseJson;
        }

        HttpURLConnection conn = null;
        try
        {
            conn = sendRequestForConnection( request,true);

            if (null != conn)
            {
                final JSONObject respJson = readResponse(conn);
                responseJson = processResponse(respJson, request);
            }
            else
            {
                // sendRequestForConnection returns null only for a null request or for no network.
                // Both were checked above, so -1 appears only if the network drops between the two
                // checks.
                responseJson = getSimpleResponseJson(-1);
            }
        }
        catch (final MalformedURLException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->invalid pattern of url: %s, exception: %s", request.getUrl(),
                    e.getMessage());
            responseJson = getSimpleResponseJson(102);
        }
        catch (final ProtocolException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->invalid param of method: %s, exception = %s", request.getMethod(),
                    e.getMessage());
            responseJson = getSimpleResponseJson(102);
        }
        catch (final SocketTimeoutException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->socket timeout, exception: %s", e.getMessage());
            // retrySendRequest increments the resend count and calls this method again, so the
            // recursion ends once canRetry returns false, which gives 171.
            if (request.canRetry())
            {
                responseJson = retrySendRequest(request);
            }
            else
            {
                LogUtil.i(TAG, "sendCommonRequest->request resend times too often, can't retry");
                responseJson = getSimpleResponseJson(171);
            }
        }
        catch (final HttpRetryException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->http retry, exception: %s", e.getMessage());
            if (request.canRetry())
            {
                responseJson = retrySendRequest(request);
            }
            else
            {
                LogUtil.i(TAG, "sendCommonRequest->request resend times too often, can't retry");
                responseJson = getSimpleResponseJson(171);
            }
        }
        catch (UnknownHostException | SSLException | ConnectException | ConnectTimeoutException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->UnknownHostException" , e);
            if (request.canRetry()){
                // retry with the host replaced by a known server IP
                String retryUrl = null;
                if(request.getUrl().contains(Constants.getClusterServerUrl())) {
                    if (!TextUtils.isEmpty(Constants.UC_CURRENT_SERVER_IP)){
                        retryUrl = request.getUrl().replace(Constants.getClusterServerUrl()
                                , Constants.UC_CURRENT_SERVER_IP);
                    }
                }else if(request.getUrl().contains(Constants.getNginxClusterHost())){
                    ReturnMessage returnMessage = UCClient.getInstance().requestIP(Constants.getNginxClusterHost());
                    if (returnMessage.isSuccessFul() ){
                        if (returnMessage.body != null) {
                            JSONArray netGroupArray = (JSONArray) returnMessage.body;
                            for (int i = 0; i < netGroupArray.length(); i++) {
                                try{
                                    JSONObject netGroup = netGroupArray.getJSONObject(i);
                                    if(Constants.getNginxClusterHost().equalsIgnoreCase(netGroup.optString("dn"))) {
                                        String nginxIP = netGroup.optString("ip");
                                        if(!TextUtils.isEmpty(nginxIP)) {
                                            retryUrl = request.getUrl().replace(Constants.getNginxClusterHost(),nginxIP);
                                        }
                                        // Stops at the first matching dn even when its ip is
                                        // empty, which leaves retryUrl null.
                                        break;
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // setUrl rewrites the caller's request, so later retries and the caller see the
                // IP-based URL. The finally block still disconnects any open connection before
                // this return.
                if (null != retryUrl){
                    request.setUrl( retryUrl );
                    responseJson = retrySendRequest(request);
                    return responseJson;
                }
            }else{
                LogUtil.i(TAG, "sendCommonRequest->request resend times too often, can't retry");
            }
            // Reached when a retry is refused or no replacement host was found: 180 for an unknown
            // host, 181 for TLS errors and 171 for connect failures.
            if(e instanceof UnknownHostException) {
                responseJson = getSimpleResponseJson(180);
            }else if(e instanceof SSLException) {
                responseJson = getSimpleResponseJson(181);
            }else {
                responseJson = getSimpleResponseJson(171);
            }
        }
        catch (final JSONException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->json exception" , e);
            responseJson = getSimpleResponseJson(174);
        }
        catch (final Exception e)
        {
            LogUtil.e(TAG, "sendCommonRequest->io exception" , e);
            responseJson = getSimpleResponseJson(171);
        }
        finally
        {
            // conn is still null when sendRequestForConnection threw, because that method already
            // disconnected its own connection. conn is set only when the failure came later, in
            // readResponse or processResponse. On a retry, this connection is released only after
            // the nested request returns.
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        return responseJson;
    }

    /**
     * Follows the same flow as sendCommonRequest but without setCommonParams, and it resends only
     * on socket timeouts, recursing into itself. Host, TLS and connect failures fall to the
     * generic catch and give 171. A session-timeout retry inside processResponse still goes
     * through retrySendRequest, which means through sendCommonRequest.
     */
    public JSONObject sendAPICommonRequest(final UCRequest request)
    {
        JSONObject responseJson = null;

        if (null == request)
        {
            LogUtil.e(TAG, "sendCommonRequest->invalid param of request null");
            responseJson = getSimpleResponseJson(101);
            return responseJson;
        }

        if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance()))
        {
            LogUtil.w(TAG, "sendCommonRequest->network not available");
            responseJson = getSimpleResponseJson(170);
            return responseJson;
        }

        HttpURLConnection conn = null;
        try
        {
            conn = sendRequestForConnection( request,false);

            if (null != conn)
            {
                final JSONObject respJson = readResponse(conn);
                responseJson = processResponse(respJson, request);
            }
            else
            {
                responseJson = getSimpleResponseJson(-1);
            }
        }
        catch (final MalformedURLException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->invalid pattern of url: %s, exception: %s", request.getUrl(),
                    e.getMessage());
            responseJson = getSimpleResponseJson(102);
        }
        catch (final ProtocolException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->invalid param of method: %s, exception = %s", request.getMethod(),
                    e.getMessage());
            responseJson = getSimpleResponseJson(102);
        }
        catch (final SocketTimeoutException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->socket timeout, exception: %s", e.getMessage());
            if (request.canRetry())
            {
                // Repeats the steps of retrySendRequest inline, so the resend stays on this path
                // without the common parameters.
                request.increatResendTimes();
                LogUtil.i(TAG, "retrySendRequest->" + request.toString());
                request.clearSessionParam();
                responseJson = sendAPICommonRequest(request);
            }
            else
            {
                LogUtil.i(TAG, "sendCommonRequest->request resend times too often, can't retry");
                responseJson = getSimpleResponseJson(171);
            }
        }
        catch (final JSONException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->json exception" , e);
            responseJson = getSimpleResponseJson(174);
        }
        catch (final Exception e)
        {
            LogUtil.e(TAG, "sendCommonRequest->io exception" , e);
            responseJson = getSimpleResponseJson(171);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        return responseJson;
    }

    /**
     * Builds, configures and writes the request but does not read the reply; the caller owns the
     * returned connection and must disconnect it. It returns null only for a null request or for
     * no network. Any other failure disconnects the connection and is rethrown, so the caller's
     * catch blocks can map it to a code.
     */
    public HttpURLConnection sendRequestForConnection(final UCRequest request,boolean extraParams) throws Exception
    {
        HttpURLConnection conn = null;
        if (null == request)
        {
            LogUtil.e(TAG, "sendCommonRequest->invalid param of request null");
            return conn;
        }

        if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance()))
        {
            LogUtil.w(TAG, "sendCommonRequest->network not available");
            return conn;
        }

        try
        {
            // Runs before toString and getURL, so both the log line and the URL that is sent
            // include the common parameters.
            if (extraParams)
                request.setCommonParams();
            LogUtil.i(TAG, "sendCommonRequest->%s", request.toString());
            final URL url = request.getURL();
            // The opened connection is passed through the instrumentation wrapper before the cast.
            conn = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());

            conn.setRequestMethod(request.getMethod());
            // Allows 20 s to connect and 30 s per read; going past either one reaches the callers
            // as a SocketTimeoutException.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Asks for gzip; readResponse passes Content-Encoding on to readInputStream, which
            // unwraps it.
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setDefaultUseCaches(false);
            conn.setDoInput(true);

            // For POST this writes the body, which opens the connection. For other methods nothing
            // is sent until getResponseCode runs in readResponse.
            doOutput(conn, request);
        }
        catch (final Exception e)
        {
            LogUtil.e(TAG, "sendCommonRequest->exception" , e);
            if (conn != null)
            {
                conn.disconnect();
            }
            throw e;
        }

        return conn;
    }

    private void doHttpsSet(final URLConnection conn)
    {
        if (conn instanceof HttpsURLConnection)
        {
            final HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
            final UCSSLSocketFactory ucsf = new UCSSLSocketFactory(NetworkUtil.createUCSSLSocketFactory());
            httpsConn.setSSLSocketFactory(ucsf);
        }
    }

    /**
     * Only POST requests get a body. Content-Length is the body's byte count, or 0 when
     * getParameterBytes returns null. Content-Type is set for the form or JSON parameter types and
     * left unset otherwise.
     */
    private void doOutput(final URLConnection conn, final UCRequest request) throws IOException
    {
        if (request.isPostMethod())
        {
            conn.setDoOutput(true);
            final byte[] data = request.getParameterBytes();
            conn.setRequestProperty("Content-Length", String.valueOf(data != null ? data.length : 0));

            if (request.isFormParamType())
            {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            }
            else if (request.isJSONParamType())
            {
                conn.setRequestProperty("Content-Type", "application/json");
            }

            DataOutputStream os = null;
            try
            {
                os = new DataOutputStream(conn.getOutputStream());
                if (null != data)
                {
                    os.write(data);
                }

                os.flush();
            }
            finally
            {
                // Close errors are ignored, so they cannot replace the outcome of the write.
                if (null != os)
                {
                    try
                    {
                        os.close();
                    }
                    catch (final IOException e)
                    {

                    }
                }
            }
        }
    }

    /**
     * HTTP 200 is decoded as UTF-8 JSON; an unparsable body gives 174 and other read errors give
     * 173, both handled here. 301 and 302 return the status itself as the code, plus the Location
     * header as "uc_cluster_url" when it is present. Any other status gives 178. Errors from
     * getResponseCode propagate to the caller.
     */
    private JSONObject readResponse(final HttpURLConnection conn) throws JSONException, IOException
    {
        JSONObject respJson = null;
        final int responseCode = conn.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK)
        {
            String content = null;
            try
            {
                final byte[] bs = UCConnection.readInputStream(conn.getInputStream(), conn.getContentEncoding());
                content = new String(bs, "UTF-8");
                respJson = NBSJSONObjectInstrumentation.init( content );
            }
            catch (final JSONException e)
            {
                LogUtil.e(TAG, "parseResponse->json exception, content = %s", content);
                respJson = getSimpleResponseJson(174);
            }
            catch (final Exception e)
            {
                LogUtil.e(TAG, "parseResponse->exception" , e);
                respJson = getSimpleResponseJson(173);
            }
        }
        else if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            respJson = getSimpleResponseJson(responseCode);
            final String redirectUrl = conn.getHeaderField("Location");
            if (!TextUtils.isEmpty(redirectUrl))
            {
                respJson.put("uc_cluster_url", redirectUrl);
            }
        }
        else
        {
            respJson = getSimpleResponseJson(178);
        }

        // print
        String requestId = respJson.optString("request_id");
        // A failure while logging is caught, so it cannot change the response that is returned.
        try
        {
            LogUtil.i(TAG, "readResponse->respJson = %s, requestId = %s", !(respJson instanceof JSONObject) ? respJson.toString() : NBSJSONObjectInstrumentation.toString((JSONObject) respJson), requestId);
        }
        catch (Throwable e)
        {
            LogUtil.e(TAG, "readResponse->respJson print error. requestId = %s",requestId);
        }
        
        return respJson;
    }

    /**
     * Wraps the stream in a GZIPInputStream only when encoding equals "gzip" ignoring case, then
     * copies it in 1024-byte chunks until read returns -1. Both streams are closed in finally with
     * errors ignored. Closing the gzip wrapper also closes the stream beneath it.
     */
    public static byte[] readInputStream(final InputStream inStream, final String encoding) throws Exception
    {
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        InputStream is = inStream;
        if (encoding != null && encoding.equalsIgnoreCase("gzip"))
        {
            is = new GZIPInputStream(inStream);
        }

        try
        {
            final byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = is.read(buffer)) != -1)
            {
                outStream.write(buffer, 0, len);
            }
            return outStream.toByteArray();
        }
        finally
        {
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (final Exception e)
                {
                }
            }
            if (null != outStream)
            {
                try
                {
                    outStream.close();
                }
                catch (final Exception e)
                {
                }
            }
        }
    }

    /**
     * Only code 10101 has an effect here. Unless the URL contains "/user/logout",
     * processSessionTimeout runs. When it returns true and canRetry allows, the response of the
     * resent request replaces the original. A missing code reads as 0 and leaves the object
     * unchanged.
     */
    private JSONObject processResponse(JSONObject jsonObj, final UCRequest req)
    {
        if (10100 == jsonObj.optInt("code"))
        {
        }

        final int errorCode = jsonObj.optInt("code");
        if (10101 == errorCode)
        {
            LogUtil.i(TAG, "sendCommonRequest->errorCode=" + errorCode);
            // A logout request never starts a re-login or a resend.
            if (!req.getUrl().contains("/user/logout"))
            {
                final boolean autoLoginResult = AppFactory.getUserMgr().processSessionTimeout();
                if (autoLoginResult && req.canRetry())
                {
                    jsonObj = retrySendRequest(req);
                }
                else
                {
                    LogUtil.i(TAG, "processResponse->request can't retry, autologinResult: %b, resend times: %d",
                            autoLoginResult, req.getResendTimes());
                }
            }
        }

        return jsonObj;
    }

    /**
     * Builds {"code": errorCode}; it returns null only if put throws.
     */
    private JSONObject getSimpleResponseJson(final int errorCode)
    {
        JSONObject json = null;
        try
        {
            json = new JSONObject().put("code", errorCode);
        }
        catch (final JSONException e)
        {
            LogUtil.e(TAG, "getSimpleRespJson->unthinkable exception!!!!");
        }
        return json;
    }

    /**
     * Increments the resend count before resending, so canRetry eventually refuses, and clears the
     * session parameter first. The resend goes through sendCommonRequest, which runs
     * setCommonParams again. A null request gives 101.
     */
    private JSONObject retrySendRequest(final UCRequest req)
    {
        JSONObject jsonObj = null;
        if (null == req)
        {
            jsonObj = getSimpleResponseJson(101);
        }
        else
        {
            req.increatResendTimes();
            LogUtil.i(TAG, "retrySendRequest->" + req.toString());
            req.clearSessionParam();
            jsonObj = sendCommonRequest(req);
        }
        return jsonObj;
    }

    /**
     * Separate from the UCRequest path: there is no network check and no retry, and only a 30 s
     * read timeout is set, with no connect timeout. Success is code 0 plus downloadFileSize. Zero
     * bytes saved give 173, a non-200 status gives 178, and a null argument gives 101.
     */
    public JSONObject downloadFile(final String url, final String localSavePath,
            final OnTaskFinishListener<Float> listener)
    {
        JSONObject jsonObj = null;

        if (null == url || null == localSavePath)
        {
            LogUtil.e(TAG, "downloadFile->invalid param of url = %s, localSavePath = %s", url, localSavePath);
            jsonObj = getSimpleResponseJson(101);
            return jsonObj;
        }

        LogUtil.i(TAG, "downloadFile->url: %s, localSavePath = %s", url, localSavePath);
        HttpURLConnection conn = null;
        try
        {
            final URL newUrl = new URL(url);
            conn = (HttpURLConnection) NBSInstrumentation.openConnection( newUrl.openConnection() );
            conn.setRequestMethod("GET");
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.connect();
            final int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                long length = 0;
                final int dataLength = conn.getContentLength();
                // The progress listener is used only when the server reports a positive
                // Content-Length. For example, -1 for an unknown length falls back to the saveFile
                // call without a listener.
                if (dataLength > 0 && null != listener)
                {
                    length = FileUtil.saveFile(conn.getInputStream(), localSavePath, dataLength, listener);
                }
                else
                {
                    length = FileUtil.saveFile(conn.getInputStream(), localSavePath);
                }

                if (length > 0)
                {
                    jsonObj = getSimpleResponseJson(0);
                    jsonObj.put("downloadFileSize", length);
                }
                else
                {
                    jsonObj = getSimpleResponseJson(173);
                }
            }
            else
            {
                jsonObj = getSimpleResponseJson(178);
            }
        }
        catch (final JSONException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->json exception" , e);
            jsonObj = getSimpleResponseJson(174);
        }
        catch (final MalformedURLException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->invalid pattern of url: %s, \n exception: %s", url, e.getMessage());
            jsonObj = getSimpleResponseJson(102);
        }
        catch (final ProtocolException e)
        {
            LogUtil.e(TAG, "sendCommonRequest->protocol exception = %s", e.getMessage());
            jsonObj = getSimpleResponseJson(102);
        }
        catch (final Exception e)
        {
            LogUtil.e(TAG, "sendCommonRequest->io exception" , e);
            jsonObj = getSimpleResponseJson(171);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }

        return jsonObj;
    }

}
