/*
 * Base for network callers. sendRequest is synchronous and hands its work to NetConnection.
 * execute runs a RequestRunner on AsyncTask's thread pool and reports back through DataListener on
 * the main thread. downloadFileAsync streams a URL to a file on its own thread and reports
 * progress and the result from that thread. Both asynchronous paths check network availability
 * first and report ERROR_NETWORK_UNAVAILABLE instead of trying.
 */
package com.velvovik.library;

import android.os.AsyncTask;
import android.os.Bundle;

import com.velvovik.library.net.NetConnection;
import com.velvovik.library.net.RequestMethod;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 网络请求基类：同步请求返回 Bundle{code, response}，异步请求结果通过 DataListener 回调到主线程
 */
public class HttpEngine {

    private static final String LOG_TAG = "HttpEngine";

    /**
     * onReceivedData 的 errorCode：网络不可用
     */
    public static final int ERROR_NETWORK_UNAVAILABLE = 1;

    public interface DataListener {
        void onReceivedData(int apiId, Object data, int errorCode);
    }

    public interface DownloadListener {
        void onFileDownload(boolean success, int errorCode);

        void onProgress(int progress);
    }

    /**
     * 异步请求在后台执行的部分
     */
    protected interface RequestRunner {
        Object run();
    }

    protected Bundle sendRequest(String url, RequestMethod method, HashMap<String, String> params,
                                 HashMap<String, String> headers) {
        DebugFlag.logNet(LOG_TAG, method + " " + url);
        // Logs the method and URL, then returns NetConnection's result unchanged.
        return NetConnection.sendRequest(url, method, params, headers);
    }

    /**
     * 网络不可用时直接回调 errorCode 1，否则后台执行 runner，结果回调 errorCode 0
     */
    protected AsyncTask execute(final int apiId, final DataListener listener, final RequestRunner runner) {
        AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {
            // Set in onPreExecute on the calling thread and read by the next two phases.
            private boolean mNetAvailable = true;

            @Override
            protected void onPreExecute() {
                mNetAvailable = Util.isNetworkAvailableEx();
            }

            @Override
            protected Object doInBackground(Void... voids) {
                if (!mNetAvailable) {
                    // With no network the runner never runs, and the listener receives null data
                    // with error code 1.
                    return null;
                }
                return runner.run();
            }

            @Override
            protected void onPostExecute(Object result) {
                if (listener != null) {
                    // A null result with code 0 means the runner itself returned null.
                    listener.onReceivedData(apiId, result, mNetAvailable ? 0 : ERROR_NETWORK_UNAVAILABLE);
                }
            }
        };
        // THREAD_POOL_EXECUTOR lets several requests run at once instead of one after another.
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 下载文件到 filePath，进度（百分比）与结果回调在后台线程
     */
    public void downloadFileAsync(final String url, final String filePath, final DownloadListener listener,
                                  final long fileSize) {
        if (!Util.isNetworkAvailableEx()) {
            // This failure is reported at once on the caller's thread, and the listener must not
            // be null.
            listener.onFileDownload(false, ERROR_NETWORK_UNAVAILABLE);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                boolean success = false;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    Request request = new Request.Builder().url(url).get().build();
                    Response response = NetConnection.getOkHttpClient().newCall(request).execute();
                    if (response.code() == 200) {
                        // An explicit fileSize wins. Otherwise the response's content length is
                        // used, and when that is unknown or 0 no progress is reported.
                        long total = fileSize > 0 ? fileSize : response.body().contentLength();
                        File file = new File(filePath);
                        if (file.getParentFile() != null) {
                            file.getParentFile().mkdirs();
                        }
                        is = response.body().byteStream();
                        fos = new FileOutputStream(file);
                        byte[] buffer = new byte[8192];
                        long downloaded = 0;
                        int len;
                        while ((len = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                            downloaded += len;
                            if (total > 0) {
                                // Reported after each buffer of up to 8192 bytes; for example,
                                // 500,000 of 2,000,000 bytes reports 25.
                                listener.onProgress((int) (downloaded * 100 / total));
                            }
                        }
                        // Only HTTP 200 leads here, and any other code ends with success false and
                        // no file written.
                        success = true;
                    }
                    response.body().close();
                } catch (Exception e) {
                    DebugFlag.logException(LOG_TAG, "downloadFileAsync:" + e.getMessage());
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Always called once the attempt ends, with error code 0; failures show only as
                // success false.
                listener.onFileDownload(success, 0);
            }
        }.start();
    }
}
