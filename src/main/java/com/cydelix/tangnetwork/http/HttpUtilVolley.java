/*
 * Sends string HTTP requests through one shared Volley queue and reports each outcome by
 * broadcasting the caller's CbHttpBase bean through an IBroadcastManager. init must run first to
 * create the queue and set the broadcast manager. Each request is wrapped in an HttpTaskInfo whose
 * send() attaches the stored cookie and queues it. Its success and error listeners then parse the
 * body into the bean, resend the task, or mark the bean with an error code before broadcasting it.
 * The cookie string is shared by all tasks and is updated only from Set-Cookie headers of error
 * responses.
 */
package com.cydelix.tangnetwork.http;

import android.content.Context;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonStringRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cydelix.tangnetwork.broadcast.IBroadcastManager;
import com.cydelix.tangnetwork.callbackBean.CbHttpBase;

public class HttpUtilVolley {
    private final static String tag = "HttpUtilVolley";

    /**
     * Read by each HttpTaskInfo when it is built, so a change affects only tasks created
     * afterwards.
     */
    public static int DEFAULT_TIMEOUT = 30 * 1000;// 默认请求超时时间
    /**
     * Copied into maxRetryCount at task construction; with the default of 0, only a first failure
     * with status 444 gets resent.
     */
    public static int DEFAULT_RETRY_COUNT = 0;// 请求失败后默认的重试次数

    /**
     * Receives every result bean; init must set it before any response arrives, since callback
     * uses it without a check.
     */
    private IBroadcastManager m_broadcastMgr;

    // volley请求队列
    private RequestQueue mQueue = null;
    /**
     * Once non-empty, this is attached to every later request. It keeps its value when an error
     * response has headers but no Set-Cookie, and readers treat null as empty.
     */
    private String mLogCookie = ""; //记录服务端返回的cookie

    /**
     * 初始化HttpUtil，请求队列只创建一次
     *
     * @param pContext
     */
    public void init(Context pContext, IBroadcastManager broadManager) {
        // The null check keeps later init calls from creating a second queue, while the broadcast
        // manager is still replaced on every call.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(pContext);
        }
        m_broadcastMgr = broadManager;
    }

    /**
     * 重置cookie值
     */
    public void resetCookie() {
        // After a reset, send() attaches no cookie until an error response supplies a new
        // Set-Cookie header.
        mLogCookie = "";
    }

    /**
     * 向服务端发送请求
     *
     * @param urlPath
     * @param postContent
     * @param callbackData
     * @return 指向异步HTTP请求任务的管理接口对象，创建请求出错时返回null.
     */
    public HttpTaskInfo sendRequestData(String urlPath, String postContent, CbHttpBase callbackData) {
        HttpTaskInfo taskInfo = null;
        try {
            if (mLogCookie == null) {
                mLogCookie = "";
            }
            // If building or sending throws, the bean is broadcast with error 1001. When the throw
            // comes from send(), the already built task is still returned, so null comes back only
            // when construction fails.
            taskInfo = new HttpTaskInfo(urlPath, postContent, callbackData);
            taskInfo.send();
        } catch (Exception e) {
            CLogCatAdapter.e(tag, "sendRequestData() postContent=" + postContent);
            CLogCatAdapter.e(tag, "sendRequestData() urlPath=" + urlPath + ",Exception=" + CLogCatAdapter.getExceptionString(e));
            if (callbackData != null) {
                callback(callbackData, 1001);
            }
        }
        return taskInfo;
    }

    /**
     * 向服务端发送不带提交内容的请求
     *
     * @param urlPath
     * @param callbackData
     */
    public void sendRequestData(String urlPath, CbHttpBase callbackData) {
        try {
            // Same failure path as the overload above, but the task is not returned, so the caller
            // cannot cancel it.
            HttpTaskInfo taskInfo = new HttpTaskInfo(urlPath, callbackData);
            taskInfo.send();
        } catch (Exception e) {
            CLogCatAdapter.e(tag, "sendRequestData() urlPath=" + urlPath + ",Exception=" + CLogCatAdapter.getExceptionString(e));
            if (callbackData != null) {
                callback(callbackData, 1001);
            }
        }
    }

    /**
     * 构建发送数据
     *
     * @param urlPath
     * @param callbackData
     * @param postContent
     * @return 构建的请求任务，出错时返回null
     */
    public HttpTaskInfo makeRequestData(String urlPath, CbHttpBase callbackData, String postContent) {
        // Builds a task without queuing it, so the caller must call send() on the result. A null
        // postContent selects the no-body constructor, and an empty one also ends up as a
        // StringRequest inside init.
        HttpTaskInfo taskInfo = null;
        try {
            if (postContent == null) {
                taskInfo = new HttpTaskInfo(urlPath, callbackData);
            } else {
                taskInfo = new HttpTaskInfo(urlPath, postContent, callbackData);
            }
        } catch (Exception e) {
            CLogCatAdapter.e(tag, "makeRequestData() urlPath=" + urlPath + ",Exception=" + CLogCatAdapter.getExceptionString(e));
        }
        return taskInfo;
    }

    /**
     * Volley任务启动
     */
    public <T> void startRequest(Request<T> request, int timeout, int retryTimes) {
        // Without init the request is dropped with only a warning, and neither of its listeners
        // runs.
        if (mQueue == null) {
            CLogCatAdapter.w(tag, "The volley is not initialized yet!");
        } else if (request == null) {
            CLogCatAdapter.w(tag, "The volley request to send out is null!");
        } else {
            CLogCatAdapter.d(tag, "startRequest() " + request.hashCode() + ",timeout=" + timeout
                    + ",retryTimes=" + retryTimes + ",url=" + request.getUrl());

            // With Volley's DefaultRetryPolicy and a backoff multiplier of 1.0, every Volley-level
            // attempt gets the same timeout, e.g. 30000 ms and then 30000 ms again when retryTimes
            // is 1. These retries are separate from the resends counted in HttpTaskInfo.
            request.setRetryPolicy(new DefaultRetryPolicy(timeout, retryTimes, 1.0F));

            mQueue.add(request);
        }
    }

    public <T> void startRequest(Request<T> request) {
        // Defaults to a 5000 ms timeout and no Volley-level retry.
        this.startRequest(request, 5 * 1000, 0);
    }

    /**
     * A zero code skips initError, so a successful bean is broadcast as it is; the bean's method
     * name is the broadcast key.
     */
    private void callback(CbHttpBase callbackData, int errCode) {
        if (errCode != 0) {
            callbackData.initError(errCode);
        }

        m_broadcastMgr.broadcast(callbackData.getMethodName(), callbackData);
    }


    /**
     * Saves any Set-Cookie header from the failed response, then either resends the same task or
     * reports error 1001 to the bean.
     */
    public class OnResponseError implements Response.ErrorListener {
        HttpTaskInfo taskInfo = null;

        public OnResponseError(HttpTaskInfo taskInfo) {
            this.taskInfo = taskInfo;
        }

        @Override
        public void onErrorResponse(VolleyError error) {

            if (null != error && null != error.networkResponse && null != error.networkResponse.headers) {
                String cookie = error.networkResponse.headers.get("Set-Cookie");
                if (cookie != null) {
                    mLogCookie = cookie;
                }
                CLogCatAdapter.d(tag, "The cookie is saved: " + (mLogCookie != null && mLogCookie.length() > 0));
            } else {
                CLogCatAdapter.w(tag, "can't save cookie");
            }
            error.printStackTrace();
            if (taskInfo == null) {
                CLogCatAdapter.w(tag, "null == taskInfo, can't response to UI");
            } else {
                CLogCatAdapter.i(tag, taskInfo.requestObj.hashCode() + ",url=" + taskInfo.requestObj.getUrl() + "," + ",onErrorResponse()! retryCnt=" + taskInfo.retryCount);
                // Stays -1 when the error carries no network response, and that case then takes
                // the canRetry() path.
                int statusCode = -1;
                if (null != error && null != error.networkResponse) {
                    statusCode = error.networkResponse.statusCode;
                }

                if (error != null) {
                    CLogCatAdapter.e(tag, "statusCode=" + statusCode + ",error=" + error.toString() + "," + CLogCatAdapter.getExceptionString(error).toString());
                }

                boolean bRetry = false;
                // Trace with maxRetryCount 0: the first send leaves retryCount at 0, so a 444
                // resends once and retryCount becomes 1. A second 444 fails both tests, and the
                // bean gets 1001.
                if (statusCode == 444) {
                    if (taskInfo.canRetry() || taskInfo.retryCount == 0) {//第一次失败时允许重试

                        bRetry = true;
                    }

                } else {
                    bRetry = taskInfo.canRetry();

                }

                if (bRetry) {
                    // Resends the same Request object with the current cookie rather than building
                    // a new one.
                    taskInfo.send();

                } else {
                    if (taskInfo.callbackData != null) {
                        StringBuffer buf = new StringBuffer(200);
                        buf.append("\nonErrorResponse() maxRetryCount,url=" + taskInfo.requestObj.getUrl()
                                + ",callbackBean:" + taskInfo.callbackData.getClass().getSimpleName());
                        CLogCatAdapter.e(tag, buf.toString());
                        callback(taskInfo.callbackData, 1001);
                    }
                }
            }
        }
    }

    /**
     * Hands the body to the bean's parser. If parsing throws, the bean is broadcast once with
     * 1002, and the return keeps the success broadcast from following.
     */
    public class OnResponseSuccess implements Response.Listener<String> {
        HttpTaskInfo taskInfo = null;

        public OnResponseSuccess(HttpTaskInfo taskInfo) {
            this.taskInfo = taskInfo;
        }

        @Override
        public void onResponse(String response) {
            if (taskInfo != null && taskInfo.callbackData != null) {
                try {
                    CLogCatAdapter.i(tag, taskInfo.requestObj.hashCode() + ",url=" + taskInfo.requestObj.getUrl() + "," + ",onResponse() success!");
                    taskInfo.callbackData.onGetResponseString(response);
                } catch (Exception e) {
                    String errmsg = "json parse ERROR[" + response + "]" + e.getLocalizedMessage();
                    callback(taskInfo.callbackData, 1002);
                    CLogCatAdapter.e(tag, "onResponse() onGetResponseString(),callbackBean:"
                            + taskInfo.callbackData.getClass().getSimpleName() + ",errmsg:" + errmsg
                            + ",Exception:" + CLogCatAdapter.getExceptionString(e));

                    return;
                }

                // Reached only after a parse without an exception, so the bean goes out with no
                // error code set.
                callback(taskInfo.callbackData, 0);
            }
        }
    }

    /**
     * Ties one Volley request to its callback bean, its two listeners and its resend count. The
     * listeners hold this task, so a resend reuses them.
     */
    public class HttpTaskInfo {

        public Request requestObj;

        public CbHttpBase callbackData;

        public OnResponseSuccess responseSuccess;

        public OnResponseError responseError;

        /**
         * Number of resends allowed after the first send.
         */
        public int maxRetryCount = 0;

        /**
         * Starts at -1 in init so that it reads 0 after the first send and then counts resends.
         */
        public int retryCount;

        public int timeout = 0;


        public HttpTaskInfo(String urlPath, CbHttpBase pListener) {
            this.init(urlPath, null, pListener);
        }

        public HttpTaskInfo(String urlPath, String postContent, CbHttpBase callbackData) {
            this.init(urlPath, postContent, callbackData);
        }


        private void init(String urlPath, String postContent, CbHttpBase callbackData) {
            this.maxRetryCount = DEFAULT_RETRY_COUNT;
            this.timeout = DEFAULT_TIMEOUT;
            this.retryCount = -1;
            this.callbackData = callbackData;
            this.responseSuccess = new OnResponseSuccess(this);
            this.responseError = new OnResponseError(this);
            // An empty body is treated like no body and gives a StringRequest; any other body goes
            // into a JsonStringRequest.
            if (postContent == null || postContent.length() == 0) {
                this.requestObj = new StringRequest(urlPath, responseSuccess, responseError);
            } else {
                this.requestObj = new JsonStringRequest(urlPath, postContent, responseSuccess, responseError);
            }
        }

        public void send() {
            // 设置请求需要的cookie
            if (mLogCookie != null && mLogCookie.length() > 0) {
                this.requestObj.setCookie(mLogCookie);
            }
            // Passes 1 as retryTimes, so Volley may retry once on its own before the error
            // listener sees the failure, independent of maxRetryCount.
            startRequest(this.requestObj, timeout, 1);
            // Incremented after queuing, so when the error listener runs, retryCount already
            // includes this send.
            ++this.retryCount;
        }


        /**
         * 判断是否能继续重试
         *
         * @return 是否还能重试
         */
        public boolean canRetry() {
            // With the default maxRetryCount of 0 this is false after the first send, since
            // retryCount is then 0.
            return this.retryCount < this.maxRetryCount;
        }


        public void cancel() {
            // Volley delivers neither a response nor an error to the listeners of a canceled
            // request.
            this.requestObj.cancel();
        }
    }
}
