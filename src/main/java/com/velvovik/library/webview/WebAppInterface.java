/*
 * Bridge object for a WebView: script calls to send are passed on to the receiver given at
 * construction, if there is one.
 */
package com.velvovik.library.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * 网页中 window.Android.send(msg) 转给页面的接收者
 */
public class WebAppInterface {

    public interface JsReceiver {
        void send(String msg);
    }

    private final Context mContext;
    private final JsReceiver mReceiver;

    public WebAppInterface(Context context, JsReceiver receiver) {
        mContext = context;
        mReceiver = receiver;
    }

    /**
     * The annotation exposes this method to page script, which calls it on a WebView background
     * thread, not the UI thread.
     */
    @JavascriptInterface
    public void send(String msg) {
        if (mReceiver != null) {
            mReceiver.send(msg);
        }
    }
}
