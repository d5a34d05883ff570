/*
 * Listener that BridgeWebView calls with the URL when a page finishes loading.
 */
package com.jallerex.attendance.sdk.jsbridge;

public interface WebViewOnPageFinishedCallBack {
    void onFinish(String url);
}
