/*
 * Sends form-encoded POST requests through one shared asynchronous HTTP client and turns the
 * server's JSON envelope into typed callbacks. init must run first: it sets fixed device headers,
 * attaches a persistent cookie store that logout clears, and keeps the context used to look up
 * error strings. uploadImage and both public post overloads end in the private post. That method
 * adds the language header, applies a proxy from system properties, moves query-string pairs into
 * the body and resolves the URL against the SDK host. On a reply it reads result, message and
 * data, then calls ResponseHandler.onSuccess with the parsed data when result is 0, or onFailure
 * with a message otherwise.
 */
package com.jallerex.attendance.sdk.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.jallerex.attendance.sdk.R;
import com.jallerex.attendance.sdk.WoquSdk;
import com.jallerex.attendance.sdk.utils.Installation;
import com.jallerex.attendance.sdk.utils.ToastUtils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

public class RemoteApiClient {
    /**
     * Shared by every request, so headers, the cookie store and the proxy set on it apply to all
     * later calls; the arguments are a flag followed by the HTTP and HTTPS ports, 80 and 443.
     */
    public static final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    @SuppressLint("StaticFieldLeak")
    private static Context CONTEXT;
    /**
     * Null until init runs, which is why logout checks it before clearing.
     */
    private static PersistentCookieStore cookieStore = null;

    private RemoteApiClient() {
    }

    public static void init(Context context) {
        client.addHeader("Charset", "UTF-8");
        client.addHeader("Invoke-Type", "ajax");
        client.addHeader("Client-Type", "android");
        client.addHeader("Client-Model", Build.BRAND + " " + Build.MODEL);
        client.addHeader("Client-OS", Build.VERSION.RELEASE);
        client.addHeader("Client-UUID", Installation.id());
        // Cookies the server sets are kept in this store and sent on later requests until logout
        // clears them.
        cookieStore = new PersistentCookieStore(context);
        client.setCookieStore(cookieStore);
        CONTEXT = context;
    }

    /**
     * Does nothing before init; afterwards, later requests carry no stored cookies.
     */
    public static void logout() {
        if (cookieStore != null) {
            cookieStore.clear();
        }
    }

    /**
     * Holds the default relative paths; uploadImage falls back to this one when no URL is given.
     */
    interface Api {

        public static final String uploadImage = "/app/workflow/upload.htm";

    }

    /**
     * Builds multipart params from every extendMap entry, then adds the file under the key "file",
     * and posts expecting data to be a map; a null or empty map adds nothing.
     */
    public static void uploadImage(String apiUrl, File file, Map<String, Object> extendMap,
                                   ResponseHandler<Map<String, Object>> handler) {
        String url = apiUrl;
        if (TextUtils.isEmpty(url)) {
            url = Api.uploadImage;
        }
        RequestParams params = new RequestParams();
        if (extendMap != null && extendMap.size() > 0) {
            for (String key : extendMap.keySet()) {
                params.put(key, extendMap.get(key));
            }
        }
        try {
            // RequestParams throws FileNotFoundException for a missing file, so the handler gets a
            // localized failure and no request is sent.
            params.put("file", file);
        } catch (FileNotFoundException e) {
            handler.onFailure(CONTEXT.getString(R.string.error_image_file_not_exist));
            return;
        }
        // An anonymous TypeToken subclass captures Map<String, Object>, a generic type that a
        // Class object cannot express, so the Type overload is used.
        post(url, params, handler, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    public static void uploadImage(String apiUrl, File file, ResponseHandler<Map<String, Object>> handler) {
        uploadImage(apiUrl, file, null, handler);
    }

    public static void uploadImage(File file, ResponseHandler<Map<String, Object>> handler) {
        uploadImage(null, file, handler);
    }

    /**
     * Parses data with Gson into the given, possibly generic, type; no toast is shown.
     */
    public static <T> void post(String url, RequestParams params, ResponseHandler<T> handler, Type type) {
        post(url, params, handler, type, null, false);
    }

    /**
     * Like the Type overload, except that String.class passes the decoded data text through
     * unchanged and Void.class yields null.
     */
    public static <T> void post(String url, RequestParams params, ResponseHandler<T> handler, Class<T> clazz) {
        post(url, params, handler, null, clazz, false);
    }

    /**
     * With both type and clazz null, onSuccess receives null; showProcessResultMessage is false
     * from both public overloads.
     */
    private static <T> void post(String url, RequestParams params, final ResponseHandler<T> handler,
                                 final Type type, final Class<T> clazz, final boolean showProcessResultMessage) {
        // A null or empty url sends nothing, and the handler is never called.
        if (!TextUtils.isEmpty(url)) {
            // Set on every request, so a locale change between calls is picked up.
            client.addHeader("Client-Language", WoquSdk.getLocal().toString());
            String proxyHost = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            // An unparsable port is swallowed, and the request goes ahead without a proxy.
            if (!TextUtils.isEmpty(proxyHost) && !TextUtils.isEmpty(proxyPort)) {
                try {
                    client.setProxy(proxyHost, Integer.parseInt(proxyPort));
                } catch (Exception e) {
                }
            }
            // Move query-string parameters of the url into the post body
            try {
                // Example: "/a.htm?x=1&y=&z" adds x=1, skips "y=" because '=' is last and skips
                // "z" because it has no '=', then trims the url to "/a.htm"; a url ending in a
                // bare "?" is left unchanged.
                int idx = url.indexOf("?");
                if (idx != -1 && idx < url.length() - 1) {
                    String[] s = url.substring(idx + 1).split("&");
                    if (s.length > 0) {
                        for (String item : s) {
                            if (!TextUtils.isEmpty(item)) {
                                int p = item.indexOf("=");
                                if (p != -1 && p != item.length() - 1) {
                                    // Params are created only when a pair needs them, so a call
                                    // with null params and no query still posts null.
                                    if (params == null) {
                                        params = new RequestParams();
                                    }
                                    params.put(item.substring(0, p), item.substring(p + 1));
                                }
                            }
                        }
                    }
                    url = url.substring(0, idx);
                }
            } catch (Exception ignore) {
            }
            try {
                client.post(getAbsoluteUrl(url), params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Expects the keys result, message and data; a missing key throws, and
                            // the catch below reports a data-analysis error.
                            int result = response.getInt("result");
                            String msg = response.getString("message");
                            if (result == 0) {
                                T data = null;
                                String dataJson = response.getString("data");
                                try {
                                    // URLDecoder also turns '+' into a space, so "a+b" becomes "a
                                    // b"; if decoding fails, the raw text is kept.
                                    dataJson = URLDecoder.decode(dataJson, "UTF-8");
                                } catch (Exception ignore) {
                                }
                                if (type != null) {
                                    data = NBSGsonInstrumentation.fromJson(new Gson(), dataJson, type);
                                } else if (clazz != null) {
                                    if (clazz == String.class) {
                                        // The unchecked cast holds because clazz is String.class
                                        // here.
                                        data = (T) dataJson;
                                    } else if (clazz == Void.class) {
                                        data = null;
                                    } else {
                                        data = NBSGsonInstrumentation.fromJson(new Gson(), dataJson, clazz);
                                    }
                                }
                                if (showProcessResultMessage) {
                                    ToastUtils.showLongToast(msg);
                                }
                                // An exception thrown by the caller's onSuccess is caught below
                                // and reported to the same handler's onFailure as a data-analysis
                                // error.
                                handler.onSuccess(data);
                            } else {
                                // A nonzero result passes the server's own message through.
                                handler.onFailure(msg);
                            }
                        } catch (Exception e) {
                            handler.onFailure(
                                    CONTEXT.getString(R.string.error_network_data_analysis));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        // The library reports status 0 when no response arrived, which is mapped
                        // to the connection-unavailable message; a nonzero status with a null
                        // throwable calls neither handler method.
                        if (statusCode == 0) {
                            handler.onFailure(CONTEXT.getString(
                                    R.string.error_network_connection_unavailable));
                        } else if (throwable != null) {
                            handler.onFailure(CONTEXT.getString(R.string.error_network_data_analysis));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        // Plain-text error bodies are routed to the JSON variant with no body, so
                        // both cases share the same status mapping.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            } catch (Exception e) {
                // A synchronous failure of client.post only shows a toast, and the handler is not
                // told.
                ToastUtils.showShortToast(CONTEXT.getString(R.string.REQUEST_ERROR));
            }
        }
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        if (relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) {
            return relativeUrl;
        } else {
            return WoquSdk.getHost() + relativeUrl;
        }
    }

    public interface ResponseHandler<T> {
        /**
         * May throw; post catches the exception and turns it into an onFailure call.
         */
        void onSuccess(T data) throws Exception;

        void onFailure(String msg);
    }

}
