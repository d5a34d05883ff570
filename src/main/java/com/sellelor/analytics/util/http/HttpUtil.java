/*
 * Sends a JSON POST from a fresh background thread through an OkHttp client that adds token
 * headers and logs full bodies, then turns the server's JSON reply into success or failure
 * callbacks. doPost builds the client and request and enqueues the call. The caller's HttpCallBack
 * receives OkHttp's result and reduces it to onSuccess or onFail using the reply's status field,
 * not the HTTP code.
 */
package com.sellelor.analytics.util.http;

import android.util.Log;

import com.sellelor.analytics.util.http.intercepter.LoggingInterceptor;
import com.sellelor.analytics.util.http.intercepter.TokenInterceptor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    private static final String TAG = "HttpUtil";

    public static void doPost(final String url, final String body,
                              final Map<String, String> head, final Map<String, String> params,
                              final HttpCallBack callBack) {
        // 添加拦截器
        new Thread(new Runnable() {

            @Override
            public void run() {
                LoggingInterceptor loggingInterceptor = new LoggingInterceptor(new LoggingInterceptor.Logger() {
                    @Override
                    public void log(String message) {
                        Log.i("TAG",": " + message );
                    }
                });
                loggingInterceptor.setLevel(LoggingInterceptor.Level.BODY);

                // A new client is built for each call, with a 5 second connect timeout and 2
                // minute read and write timeouts. Interceptors run in the order they are added, so
                // the logger sees the request after TokenInterceptor has added its token and
                // timestamp headers.
                final OkHttpClient client = NBSOkHttp3Instrumentation.builderInit()
                        .readTimeout(2, TimeUnit.MINUTES)
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(2, TimeUnit.MINUTES)
                        .addInterceptor( new TokenInterceptor())
                        .addInterceptor(loggingInterceptor)
                        .build();

                String postbody =body;
                // A null body is sent as an empty string, so the POST still carries an
                // application/json body, just one of length zero.
                if (body==null){
                    postbody ="";
                }
                RequestBody requestBody = RequestBody.create(
                        MediaType.parse("application/json"), postbody);
                Request.Builder reqBuilder = new Request.Builder();
                Request request = reqBuilder.url(url).post(requestBody).build();

                Call call = !(client instanceof OkHttpClient)
                        ? client.newCall(request) : NBSOkHttp3Instrumentation.newCall((OkHttpClient)client,request);
                // enqueue returns at once, and OkHttp calls back on its own dispatcher thread, not
                // on this thread or the main thread.
                call.enqueue(callBack);
            }
        }).start();

    }


    @NBSInstrumented
    public abstract static class HttpCallBack implements Callback {

        public abstract void onSuccess();

        public abstract void onFail(String fail);

        @Override
        public void onFailure(Call call, IOException e) {
            onFail(e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads the whole body and closes it, so the body can be read only once here.
            String jsonStr = response.body().string();
            Log.d(TAG, "onResponse: " + jsonStr);
            try {
                JSONObject jsonObject = NBSJSONObjectInstrumentation.init(jsonStr);

                int status = jsonObject.getInt("status");
                // Only the JSON status decides the outcome: {"status":0} calls onSuccess, while
                // {"status":3,"msg":"busy"} calls onFail("busy"), whatever the HTTP code was.
                if (status == 0)
                    onSuccess();
                else {
                    String msg = (String) jsonObject.get("msg");
                    onFail(msg);
                }
            } catch (JSONException e) {
                // Unparseable replies and a missing status or msg field end up here and are
                // reported through onFail with the parser's message.
                onFail(e.getMessage());
                e.printStackTrace();
            }
        }
    }

}
