// Stands in for Volley's request queue (com.android.volley): runs each request over
// HttpURLConnection on a worker thread and hands the result to its listener on the main thread.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Work starts as soon as a request is added, and there is no cache. Volley's queue runs
     * nothing until start() is called, and it can answer a cacheable GET from its cache.
     */
    public <T> Request<T> add(final Request<T> request) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
        return request;
    }

    private <T> void perform(final Request<T> request) {
        DefaultRetryPolicy policy = request.getRetryPolicy();
        int timeout = policy.initialTimeoutMs;
        int attempt = 0;
        while (true) {
            if (request.isCanceled()) {
                return;
            }
            try {
                NetworkResponse response = execute(request, timeout);
                // Any status outside 2xx ends at once with an error. Volley retries 401 and 403
                // under the retry policy as auth failures.
                if (response.statusCode < 200 || response.statusCode > 299) {
                    postError(request, new VolleyError(response));
                    return;
                }
                final T parsed = request.parseNetworkResponse(response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!request.isCanceled()) {
                            request.deliverResponse(parsed);
                        }
                    }
                });
                return;
            } catch (IOException e) {
                if (attempt >= policy.maxNumRetries) {
                    postError(request, new VolleyError(e));
                    return;
                }
                attempt++;
                timeout += (int) (timeout * policy.backoffMultiplier);
            }
        }
    }

    private <T> void postError(final Request<T> request, final VolleyError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.isCanceled()) {
                    request.deliverError(error);
                }
            }
        });
    }

    private static NetworkResponse execute(Request<?> request, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            if (request.getCookie() != null && request.getCookie().length() > 0) {
                conn.setRequestProperty("Cookie", request.getCookie());
            }
            byte[] body = request.getBody();
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.getBodyContentType());
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            } else {
                conn.setRequestMethod("GET");
            }
            int status = conn.getResponseCode();
            Map<String, String> headers = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                    headers.put(entry.getKey(), entry.getValue().get(0));
                }
            }
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                }
                in.close();
            }
            return new NetworkResponse(status, data.toByteArray(), headers);
        } finally {
            conn.disconnect();
        }
    }
}
