/*
 * Re-sends a request when the server answers with HTTP 444, and logs the status code and
 * Set-Cookie header of the first response.
 */
package com.sellelor.analytics.util.http.intercepter;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (response != null) {
            Log.i("TAG", "Code-->" + response.code());
            Log.i("TAG", "Cookie-->" + response.headers().get("Set-Cookie"));
        }
        // Starting at 1 and stopping at 5, repeated 444 replies get four retries, five attempts in
        // all. Each earlier response is closed before the next proceed so that its connection is
        // released.
        int tryCount = 1;
        // 重试
        while (response != null && !response.isSuccessful() &&
                ( response.code() == 444) && tryCount < 5) {
            Log.i("TAG", "reConnect - " + tryCount);
            tryCount++;
            response.close();
            response = chain.proceed(request);
        }
        return response;
    }
}
