/*
 * Listener that BridgeWebView calls with the URL when a page starts loading.
 */
package com.jallerex.attendance.sdk.jsbridge;

public interface WebViewOnPageStartedCallBack {
    void onStart(String url);
}
