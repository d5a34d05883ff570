/*
 * Builds one HTTP request with OkHttp and runs it synchronously. GET and DELETE carry the
 * parameters in the query string, while POST and PUT send them as a form body. The status code and
 * body text come back in a Bundle. The calling thread blocks until the response arrives or a
 * timeout fires.
 */
package com.velvovik.library.net;

import android.os.Bundle;

import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.URLEncoder;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * HTTP 请求；结果为 Bundle{code: HTTP 状态码, response: 返回内容}，请求失败时没有 code
 */
public class NetConnection {

    private static final String LOG_TAG = "NetConnection";
    private static final int CONNECT_TIMEOUT = 15;
    private static final int READ_TIMEOUT = 60;

    public static OkHttpClient getOkHttpClient() {
        // Builds a new client on every call, with a 15 s connect timeout and 60 s read and write
        // timeouts.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        client.setReadTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        client.setWriteTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        return client;
    }

    public static Bundle sendRequest(String url, RequestMethod method, HashMap<String, String> params,
                                     HashMap<String, String> headers) {
        Bundle bundle = new Bundle();
        try {
            Request.Builder builder = new Request.Builder();
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // A null header value is sent as an empty string; header replaces any earlier
                    // value with the same name.
                    builder.header(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
            if (method == RequestMethod.GET || method == RequestMethod.DELETE) {
                String fullUrl = url;
                if (params != null && !params.isEmpty()) {
                    StringBuilder sb = new StringBuilder(url);
                    // Starts with "?" unless the url already has a query; for example "a/b?x=1"
                    // plus {k: v} becomes "a/b?x=1&k=v". Only values are percent-encoded, keys are
                    // appended as given, and HashMap iteration decides the parameter order.
                    boolean first = !url.contains("?");
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        sb.append(first ? "?" : "&");
                        first = false;
                        sb.append(entry.getKey()).append("=").append(URLEncoder.encodeUTF8(entry.getValue()));
                    }
                    fullUrl = sb.toString();
                }
                builder.url(fullUrl);
                if (method == RequestMethod.DELETE) {
                    builder.delete();
                } else {
                    builder.get();
                }
            } else {
                FormEncodingBuilder form = new FormEncodingBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        // Null values become empty form fields.
                        form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                    }
                }
                // OkHttp needs a body for POST and PUT, so empty or null params send a zero-length
                // body with no content type.
                RequestBody body = params == null || params.isEmpty()
                        ? RequestBody.create(null, new byte[0]) : form.build();
                builder.url(url);
                if (method == RequestMethod.PUT) {
                    builder.put(body);
                } else {
                    builder.post(body);
                }
            }
            Response response = getOkHttpClient().newCall(builder.build()).execute();
            // Any response, error statuses included, fills both keys; only a thrown exception
            // leaves the Bundle empty.
            bundle.putInt("code", response.code());
            // string() reads the whole body into memory.
            bundle.putString("response", response.body().string());
            response.body().close();
        } catch (Exception e) {
            // Timeouts, bad URLs and I/O errors all land here and are only logged.
            DebugFlag.logNet(LOG_TAG, "sendRequest " + url + ": " + e.toString());
        }
        return bundle;
    }
}
