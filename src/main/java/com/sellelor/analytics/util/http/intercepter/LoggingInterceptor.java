/*
 * OkHttp interceptor that writes request and response details to a Logger, as set by Level. BASIC
 * logs the request line plus the response status, URL and duration. HEADERS adds headers, and BODY
 * adds bodies.
 */
package com.sellelor.analytics.util.http.intercepter;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * 打印请求和响应的拦截器
 */
public class LoggingInterceptor implements Interceptor {

    private static final long MAX_BODY_LOG = 64 * 1024;

    public enum Level {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    public interface Logger {
        void log(String message);
    }

    private final Logger logger;
    /**
     * volatile, so a level set from another thread applies to the next request.
     */
    private volatile Level level = Level.NONE;

    public LoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    public LoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // With NONE the request passes through with no logging or timing.
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        logger.log("--> " + request.method() + " " + request.url());
        if (level == Level.HEADERS || level == Level.BODY) {
            logger.log(request.headers().toString());
        }
        if (level == Level.BODY && request.body() != null) {
            Buffer buffer = new Buffer();
            // The whole request body is copied into memory and decoded as UTF-8.
            request.body().writeTo(buffer);
            logger.log(buffer.readUtf8());
        }
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long tookMs = (System.nanoTime() - start) / 1000000L;
        // response.request() is the request that produced this response, so after redirects its
        // URL can differ from the one logged above; tookMs covers only chain.proceed.
        logger.log("<-- " + response.code() + " " + response.request().url() + " (" + tookMs + "ms)");
        if (level == Level.HEADERS || level == Level.BODY) {
            logger.log(response.headers().toString());
        }
        if (level == Level.BODY && response.body() != null) {
            // peekBody copies at most MAX_BODY_LOG bytes (64 KiB) and leaves the response body
            // unread for the caller.
            logger.log(response.peekBody(MAX_BODY_LOG).string());
        }
        return response;
    }
}
