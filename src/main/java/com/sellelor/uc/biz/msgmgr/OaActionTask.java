/*
 * Runs one OA action request off the UI thread and reports the outcome through a callback. With
 * neither a suggestion nor a signature file id, doInBackground sends a GET over HttpURLConnection
 * and reads the body as UTF-8, gunzipping it when the server reports gzip. Otherwise it builds a
 * JSON body with optional text and image objects and posts it through the shared UCConnection.
 * Either path yields a ReturnMessage with an error code and, on success, a body. onPreExecute and
 * onPostExecute call the callback before and after the background work, so the callback must be
 * non-null.
 */
package com.sellelor.uc.biz.msgmgr;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.rest.UCConnection;
import com.sellelor.uc.rest.UCJSONRequest;
import com.sellelor.uc.rest.UCRequest;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class OaActionTask extends AsyncTask<Object, ReturnMessage, ReturnMessage> {
    private final String TAG = "OaActionTask";
    private Context context;
    private OaActionHelper.IActionCallback callBack;
    private String suggestion;
    private String suggestionName;
    private String signatureName;
    private String signatureFid;

    /**
     * Leaves the signature fields null, so this form posts only when suggestion is non-null; a
     * null suggestion sends the task down the GET path.
     */
    public OaActionTask(Context context, String suggName, String suggestion, OaActionHelper.IActionCallback callBack) {
        this.callBack = callBack;
        this.suggestion = suggestion;
        this.context = context;
        this.suggestionName = suggName;
    }

    /**
     * A non-null suggestion or a non-null signatureFid selects the POST path, but each pair goes
     * into the body only when both its name and its value are non-null.
     */
    public OaActionTask(Context context, String suggName, String suggestion, String signatureName, String signatureFid, OaActionHelper.IActionCallback callBack) {
        this.callBack = callBack;
        this.suggestion = suggestion;
        this.context = context;
        this.suggestionName = suggName;
        this.signatureName = signatureName;
        this.signatureFid = signatureFid;
    }

    @Override
    protected ReturnMessage doInBackground(Object... params) {
        ReturnMessage result = new ReturnMessage();
        if (suggestion == null && signatureFid == null) {// plain GET request without suggestion or signature
            HttpURLConnection conn = null;
            try {
                conn = sendRequestForConnection(params[0].toString());
                // conn is null only when the URL could not be parsed or opened before assignment,
                // because sendRequestForConnection returns the connection even after a later
                // failure.
                if (conn == null) {
                    throw new IOException("no connection");
                }
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String strResult = readResponse(conn);
                    if (strResult == null) {
                        result = null;
                    } else {
                        result.body = strResult;
                        result.errorCode = 0;
                    }
                } else {
                    // On a non-200 status the HTTP code itself becomes errorCode, for example 404,
                    // and body stays unset.
                    result.errorCode = responseCode;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                // I/O failures give a null result rather than an error code, which differs from
                // the POST path.
                result = null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        } else {// POST request carrying suggestion and/or signature
            result = requestAction(params[0].toString(), suggestionName, suggestion, signatureName, signatureFid);
        }

        return result;
    }

    @Override
    protected void onCancelled(ReturnMessage returnMessage) {
        super.onCancelled(returnMessage);
    }

    @Override
    protected void onPostExecute(ReturnMessage returnMessage) {
        super.onPostExecute(returnMessage);
        // Runs on the UI thread after doInBackground, passing its result through unchanged, even
        // when it is null.
        callBack.onResult(context, returnMessage);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        callBack.onPreTask();
    }

    @Override
    protected void onProgressUpdate(ReturnMessage... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Logs and swallows every exception, so callers must check the return value, which may be null
     * or already disconnected; timeouts are 20 s to connect and 30 s to read.
     */
    public HttpURLConnection sendRequestForConnection(String url) {
        HttpURLConnection conn = null;
        try {
            LogUtil.i(TAG, "sendCommonRequest->%s", url);
            URL getUrl = new URL(url);
            conn = (HttpURLConnection) NBSInstrumentation.openConnection(getUrl.openConnection());
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("uc_ctype", String.valueOf(2));
            conn.setDefaultUseCaches(false);
            conn.connect();
        } catch (Exception e) {
            LogUtil.e(TAG, "sendCommonRequest->exception", e);
            if (conn != null) conn.disconnect();
        }
        return conn;
    }

    private String readResponse(HttpURLConnection conn) {
        String content = null;
        try {
            // Any failure returns null, including a body labelled gzip that is not valid gzip,
            // because GZIPInputStream rejects its header.
            content = new String(readInputStream(conn.getInputStream(), conn.getContentEncoding()), "UTF-8");
        } catch (Exception e) {
            LogUtil.e(TAG, "parseResponse->exception", e);
        }
        return content;
    }

    /**
     * Buffers the whole stream in memory in 1 KB reads, and the encoding check ignores case, so
     * "GZIP" also decompresses. The finally block closes the stream and ignores errors on close.
     */
    public static byte[] readInputStream(InputStream inStream, String contentEencoding) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        InputStream is = inStream;
        if (contentEencoding != null && contentEencoding.equalsIgnoreCase("gzip")) {
            is = new GZIPInputStream(inStream);
        }
        try {
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            byte[] data = outStream.toByteArray();//网页的二进制数据  
            return data;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds a JSON object of the form {"code": code}, and returns null if the put fails.
     */
    private JSONObject getSimpleResponseJson(int code) {
        JSONObject resultObj = null;
        try {
            resultObj = new JSONObject().put("code", code);
        } catch (JSONException e) {
            LogUtil.e(TAG, "getSimpleRespJson->unthinkable exception!!!!");
        }
        return resultObj;
    }

    /**
     * With suggName "opinion" and suggestion "agree" the body is {"text":{"opinion":"agree"}}, and
     * signatureName "sign" with signatureFid "f1" adds "image":{"sign":"f1"}. If neither pair is
     * complete, an empty object is posted.
     */
    private ReturnMessage requestAction(String url, String suggName, String suggestion, String signatureName, String signatureFid) {
        ReturnMessage rm = new ReturnMessage();
        JSONObject text = new JSONObject();
        JSONObject image = new JSONObject();
        JSONObject param = new JSONObject();
        try {
            if (suggName != null && suggestion != null) {
                text.put(suggName, suggestion);
                param.put("text", text);
            }
            if (signatureName != null && signatureFid != null) {
                image.put(signatureName, signatureFid);
                param.put("image", image);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UCRequest request = new UCJSONRequest(url, param, "POST");

        JSONObject jsonObj = UCConnection.getInstance().sendCommonRequest(request);
        // The response's "code" becomes errorCode, and only a code of 0 stores the whole response
        // JSON as the body string.
        if (jsonObj != null) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = NBSJSONObjectInstrumentation.toString(jsonObj);
                }
            } catch (Exception e) {
                // 174 is set when "code" is missing or not an integer, which keeps this case apart
                // from 173 for a null response.
                rm.errorCode = 174;
                LogUtil.e("requestAction", "requestAction->json exception", e);
            }
        } else {
            LogUtil.e("requestAction", "requestAction->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }


}
