/*
 * A web page screen that loads the "url" extra with request headers and shows the "title" extra in
 * its header. initView configures the WebView settings and hooks page-start and progress
 * callbacks. It also registers a local broadcast receiver that re-applies the header title, which
 * onDestroy unregisters. A page start whose URL carries a token-invalid marker reports an error
 * through WoquSdk and closes the screen. The lifecycle overrides wrap each super call with
 * instrumentation hooks.
 */
package com.jallerex.attendance.sdk.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.jallerex.attendance.sdk.WoquSdk;
import com.jallerex.attendance.sdk.jsbridge.AppWebChromeClient;
import com.jallerex.attendance.sdk.jsbridge.WebViewOnPageFinishedCallBack;
import com.jallerex.attendance.sdk.jsbridge.WebViewOnPageStartedCallBack;
import com.jallerex.attendance.sdk.utils.WebViewUtils;

/**
 * webview页
 */
@SuppressWarnings("unused")
@NBSInstrumented
public class WebViewActivity extends BaseWebViewActivity {

    public NBSTraceUnit _nbs_trace;

    /**
     * Listens on the local broadcast manager; the reload action re-applies the current header
     * title through setHeaderTitle.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.jallerex.attendance.sdk.webviewReload":
                    setHeaderTitle(getHeaderTitle());
                    break;
            }
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        final Intent intent = getIntent();
        final String loadUrl = intent.getStringExtra("url");
        final String title = intent.getStringExtra("title");
        // The title is applied, trimmed, before the URL check, and a missing title leaves the
        // header unchanged.
        if (!TextUtils.isEmpty(title)) {
            setHeaderTitle(title.trim());
        }
        // Without a URL there is nothing to show, so the screen closes before any WebView setup or
        // receiver registration.
        if (TextUtils.isEmpty(loadUrl)) {
            finish();
            return;
        }

        // Cookies are set up before the first loadUrl so the initial request can carry them.
        WebViewUtils.initCookie();

        final WebSettings settings = webViewContainer.getSettings();
        settings.setTextZoom(100);//字体放大，和缩小大小对应
        settings.setDatabaseEnabled(true);//启用数据库
        settings.setGeolocationEnabled(true);//启用地理定位
        settings.setJavaScriptCanOpenWindowsAutomatically(true);//js可打开新窗口
        //设置缓存
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //兼容https，有的页面图片是https的，有的页面图片是http的
            settings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webViewContainer.setWebViewOnPageFinishedCallBack(new WebViewOnPageFinishedCallBack() {
            @Override
            public void onFinish(String url) {

            }
        });
        webViewContainer.setWebViewOnPageStartedCallBack(new WebViewOnPageStartedCallBack() {
            @Override
            public void onStart(String url) {
                // The check matches the marker anywhere in the URL being started. On a match, the
                // error callback fires and the screen closes before the page loads further.
                boolean isTokenInvalid = url.indexOf("skd-token-invalid") != -1;
                if (isTokenInvalid) {
                    WoquSdk.errorCallback();
                    finish();
                }
            }
        });
        webViewContainer.setWebChromeClient(new AppWebChromeClient(this) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar != null) {
                    // At 100 the bar is filled and faded from 0.8 to 0.2 alpha over 300 ms, then
                    // hidden.
                    if (newProgress == 100) {
                        progressBar.setProgress(100);
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.8f, 0.2f);
                        alphaAnimation.setDuration(300);
                        progressBar.setAnimation(alphaAnimation);
                        // The 300 ms delay matches the fade duration, so the bar is hidden only
                        // after the animation ends; it re-checks progressBar because the callback
                        // runs later.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        }, 300);
                    } else {
                        // Progress below 100 is shown only while the page is unfinished, so late
                        // progress events do not bring the bar back.
                        if (webViewContainer != null && !webViewContainer.isPageFinished() && newProgress < 100) {
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(newProgress);
                        }
                    }

                }
                super.onProgressChanged(view, newProgress);
            }
        });

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jallerex.attendance.sdk.webviewReload");
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);

        // The JavaScript bridge handlers are registered before loadUrl, so they are in place when
        // the page starts.
        registerHandlers(webViewContainer);

        // The page is loaded with headers from WebViewUtils.
        webViewContainer.loadUrl(loadUrl, WebViewUtils.getRequestHeader());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate, and the end hook runs after it, so the whole
        // creation is measured.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy, pairing with the registration in
        // initView.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
}
