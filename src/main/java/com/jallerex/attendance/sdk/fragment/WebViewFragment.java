/*
 * Shows a page in a BridgeWebView inside a swipe-to-refresh layout, with a progress bar and an
 * optional tab shadow. Callers set url and the flags before the view is created. initView, run
 * once by the base class, resolves a relative url against the SDK host, configures the web
 * settings and attaches a chrome client that drives the progress bar and ends the refresh spinner.
 * It then lets a BaseWebViewActivity host register its bridge handlers and loads the page with the
 * SDK request headers. Pulling down reloads the page.
 */
package com.jallerex.attendance.sdk.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jallerex.attendance.sdk.R;
import com.jallerex.attendance.sdk.WoquSdk;
import com.jallerex.attendance.sdk.activity.BaseWebViewActivity;
import com.jallerex.attendance.sdk.handle.BaseHandler;
import com.jallerex.attendance.sdk.handle.HandleMessageListener;
import com.jallerex.attendance.sdk.jsbridge.AppWebChromeClient;
import com.jallerex.attendance.sdk.jsbridge.BridgeWebView;
import com.jallerex.attendance.sdk.utils.UITools;
import com.jallerex.attendance.sdk.utils.WebViewUtils;

public class WebViewFragment extends BaseV4Fragment
    implements SwipeRefreshLayout.OnRefreshListener, HandleMessageListener {

    /**
     * Used in this class only to hide the progress bar after its fade animation.
     */
    protected BaseHandler handler = new BaseHandler(this);
    /**
     * Must be set before the view is created; if it is null, initView does nothing and the view
     * fields stay null.
     */
    private String url;
    private SwipeRefreshLayout refreshLayout;
    private BridgeWebView webViewContainer;
    private ProgressBar progressBar;
    private boolean showProgressBar = true;
    /**
     * Both flags are read when the view is built or progress changes, so setting them after
     * onCreateView affects only later progress events or nothing.
     */
    private boolean showTabShadow = false;

    /**
     * Takes effect only before onCreateView, since initView reads the url once and the view is
     * cached.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isShowProgressBar() {
        return showProgressBar;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public boolean isShowTabShadow() {
        return showTabShadow;
    }

    public void setShowTabShadow(boolean showTabShadow) {
        this.showTabShadow = showTabShadow;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.woqu_fragment_web_view;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (url != null) {
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
            webViewContainer = (BridgeWebView) view.findViewById(R.id.web_view_container);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            ImageView ivTabShadow = (ImageView) view.findViewById(R.id.tab_shadow);
            ivTabShadow.setVisibility(showTabShadow ? View.VISIBLE : View.GONE);
            webViewContainer.setSwipeRefreshLayout(refreshLayout);
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:///")) {
                url = WoquSdk.getHost() + url;
            }
            refreshLayout.setOnRefreshListener(this);
            UITools.setColorSchemeResources(refreshLayout);
            Activity activity = getActivity();
            WebViewUtils.initCookie();
            WebSettings mWebSettings = webViewContainer.getSettings();
            // Fixes text zoom at 100 percent rather than leaving it to the default.
            mWebSettings.setTextZoom(100);
            mWebSettings.setDatabaseEnabled(true);
            mWebSettings.setGeolocationEnabled(true);
            mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            mWebSettings.setAppCacheEnabled(true);
            mWebSettings.setDatabaseEnabled(true);
            mWebSettings.setDomStorageEnabled(true);
            // setMixedContentMode exists from API 21; compatibility mode lets an HTTPS page load
            // some HTTP content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webViewContainer.setWebChromeClient(new AppWebChromeClient(activity) {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if (isShowProgressBar() && progressBar != null) {
                        // At 100 the bar is filled and faded from 0.8 to 0.2 alpha over 300 ms,
                        // then hidden by a post delayed by the same 300 ms.
                        if (newProgress == 100) {
                            progressBar.setProgress(100);
                            AlphaAnimation animation = new AlphaAnimation(0.8f, 0.2f);
                            animation.setDuration(300);
                            progressBar.setAnimation(animation);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                            }, 300);
                        } else if (webViewContainer != null && !webViewContainer.isPageFinished() && newProgress < 100) {
                            // The bar reappears only while isPageFinished() is false, so progress
                            // events after the page has finished do not show it again.
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress(newProgress);
                        }
                    }
                    // The refresh spinner stops at 100 even when the progress bar is disabled.
                    if (newProgress == 100 && refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                    super.onProgressChanged(view, newProgress);
                }
            });
            // Only a BaseWebViewActivity host gets to register bridge handlers on this web view.
            if (activity instanceof BaseWebViewActivity) {
                BaseWebViewActivity baseWebViewActivity = (BaseWebViewActivity) activity;
                baseWebViewActivity.registerHandlers(webViewContainer);
            }
            webViewContainer.loadUrl(url, WebViewUtils.getRequestHeader());
        }
    }

    @Override
    public void onRefresh() {
        // Reached through the listener that initView registers only after assigning
        // webViewContainer.
        webViewContainer.reload();
    }

    /**
     * Null until initView has run with a non-null url.
     */
    public BridgeWebView getWebViewContainer() {
        return webViewContainer;
    }

    @Override
    public void handleMessage(Message msg) {

    }
}
