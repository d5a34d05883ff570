// Stands in for Volley's request (com.android.volley): URL, optional body, cookie, retry policy
// and the listeners that get the parsed reply or the error.
package com.android.volley;

import java.io.UnsupportedEncodingException;

public abstract class Request<T> {

    private final String url;
    private final Response.ErrorListener errorListener;
    private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(2500, 1, 1f);
    private String cookie;
    private volatile boolean canceled;

    protected Request(String url, Response.ErrorListener errorListener) {
        this.url = url;
        this.errorListener = errorListener;
    }

    public String getUrl() {
        return url;
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    DefaultRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /** Sent as the Cookie header of this request. */
    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    String getCookie() {
        return cookie;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** The body to post, or null to send a GET. */
    protected byte[] getBody() {
        return null;
    }

    protected String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    protected abstract T parseNetworkResponse(NetworkResponse response) throws UnsupportedEncodingException;

    protected abstract void deliverResponse(T response);

    void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
