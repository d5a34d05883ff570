/*
 * Shows a single web page in a WebView under a title bar whose back button closes the screen.
 * onCreate inflates the layout and calls findViews, which reads the title, URL and cache flag from
 * the launching Intent, configures the WebView and starts loading, or finishes the activity at
 * once if no URL was passed. The lifecycle and key overrides wrap their super calls with
 * performance-agent hooks and add no other behaviour.
 */
package com.sellelor.uc.activity.common;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 通用的webview
 */
@NBSInstrumented
public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    
    public NBSTraceUnit _nbs_trace;
    private WebView webview;
    /**
     * Set only from the "extra_data" Intent extra in findViews; a null or empty value ends the
     * activity before any load is attempted.
     */
    private String url; // 浏览网址  
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.common_webview);
        findViews();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    private void findViews() {
        View backBtn = findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        TextView titleTV = (TextView) findViewById(R.id.common_title_tv);
        
        String title = getIntent().getStringExtra("extra_title");
        titleTV.setText(title);
        backBtn.setOnClickListener(this);
        
        webview = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        // Cache-first loading is the starting mode; the cache flag read further down may replace
        // it before the page is requested.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setSaveFormData(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        
        // Drops any JavaScript object registered under this name so page scripts cannot call into
        // it, which matters because JavaScript is enabled above.
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
        webview.getSettings().setAppCacheEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        
        url = getIntent().getStringExtra("extra_data");
        // The flag defaults to true, so callers that omit it get cache-first loading with the app
        // cache on; passing false makes every request bypass the cache.
        boolean enableCache = getIntent().getBooleanExtra("extra_enable_webview_cache", true);
        if (enableCache) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webview.getSettings().setAppCacheEnabled(true);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // TextUtils.isEmpty treats null and "" alike, so a missing extra finishes the activity
        // instead of showing a blank page.
        if (!TextUtils.isEmpty(url)) {
            webview.loadUrl(url);
        } else {
            finish();
        }
    }
    
    @Override
    public void onClick(View v) {
        // The enter and exit hooks bracket the click handling so the agent can time it; any new
        // case must stay between them.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        switch (id) {
            case R.id.common_back_btn:
                onBackPressed();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // Begin hook, super call, end hook: this order lets the agent measure the time spent in
        // the base class restart.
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
    
}
