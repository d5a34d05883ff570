/*
 * Builds web view panels from R.layout.web_view and returns the inflated root, with the inner
 * WebView wired for downloads, a JavaScript bridge named "Android", a progress bar that follows
 * page loads, and wide-viewport JavaScript settings. getSimpleWebViewFinal passes null clients to
 * getWebView, which then installs its own chrome and view clients. A caller-supplied client
 * replaces the built-in progress, dialog and SSL handling for that side. Both the WebView and the
 * progress bar are found by id in the same inflated layout, so the layout must contain both ids.
 */
package com.velvovik.library.webview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.velvovik.library.R;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.Util;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

@SuppressLint({"SetJavaScriptEnabled"})
@NBSInstrumented
public class WebViewCreater {
    private static final boolean DEBUG_GET_COOKIE = false;
    private static final boolean DEBUG_PRINT_HTML_CONTENT = false;
    public static final String LOG_TAG = "WebViewCreater";

    // Builds a lighter panel than getWebView: the same download listener and bridge, a chrome
    // client that only moves the progress bar, and a view client that shows and hides it. There
    // are no alert, confirm or SSL dialogs, and the user agent is not changed.
    public static View getGetWebViewViewForView(final Context context, final WebAppInterface.JsReceiver jsReceiver) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so the caller must attach contentView to its own container.
        View contentView = inflater.inflate(R.layout.web_view, null);

        WebView webview = (WebView) contentView.findViewById(R.id.webview);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Downloads are not saved here; the URL is handed to whichever activity handles
        // ACTION_VIEW for it.
        webview.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);
            }
        });
        // Page scripts reach the WebAppInterface built around jsReceiver as window.Android.
        webview.addJavascriptInterface(new WebAppInterface(context, jsReceiver), "Android");
        webview.setWebChromeClient(new WebChromeClient() {
            // The bar is looked up once, when this client is created. newProgress runs from 0 to
            // 100 and is passed straight through, so a value of 40 sets the bar to 40.
            ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.webview_progressbar);

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }

        });
        // Shows the bar when a page starts and hides it when the page finishes, so it is visible
        // only while a load is running. The null checks tolerate a layout without the bar id.
        NBSWebViewClient webViewClient = new NBSWebViewClient() {
            public void onPageFinished(WebView view, String url) {
                View progressBar = contentView.findViewById(R.id.webview_progressbar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                View progressBar = contentView.findViewById(R.id.webview_progressbar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                super.onPageStarted(view, url, favicon);
            }
        };
        if(!(webview instanceof WebView)){
            webview.setWebViewClient(webViewClient);
        }else{
            // The client is registered through NBSWebLoadInstrument.setWebViewClient instead of
            // being set on the WebView directly.
            NBSWebLoadInstrument.setWebViewClient((WebView) webview,webViewClient);
        }
        WebSettings settings = webview.getSettings();
        // With overview mode, pages are laid out at their viewport width and zoomed out to fit the
        // screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // JavaScript has to be on for page scripts and the "Android" bridge to run; the
        // SuppressLint on the class covers this call.
        settings.setJavaScriptEnabled(true);
        return contentView;
    }

    // Passing null for both clients makes getWebView install its built-in chrome and view clients.
    public static View getSimpleWebViewFinal(final Context context, final WebAppInterface.JsReceiver jsReceiver) {
        return getWebView(context, jsReceiver, null, null, "");
    }

    // userAgent is a format string that receives Util.getVersion(context) as its argument; for
    // example, "App/%s" with version 2.1 becomes "App/2.1". A null userAgent makes String.format
    // throw NullPointerException.
    public static View getWebView(final Context context, final WebAppInterface.JsReceiver jsReceiver, WebChromeClient webChromeClient, WebViewClient webViewClient, String userAgent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.web_view, null);

        WebView webview = (WebView) contentView.findViewById(R.id.webview);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);
            }
        });
        webview.addJavascriptInterface(new WebAppInterface(context, jsReceiver), "Android");


        // When the caller passes a chrome client, none of the alert, confirm or progress handling
        // below is installed.
        if (webChromeClient == null) {
            webview.setWebChromeClient(new WebChromeClient() {
                ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.webview_progressbar);


                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    DialogHelper creater = DialogHelper.build(context);
                    creater.setTitle(context.getString(R.string.app_name)).setMessage(message).setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            result.confirm();
                        }
                    }).setCancelable(false);
                    creater.create().show();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    DialogHelper creater = DialogHelper.build(context);
                    creater.setTitle(context.getString(R.string.app_name)).setMessage(message).setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            result.confirm();
                        }
                    }).setOnNegativeListener(new DialogHelper.DialogBtnListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            result.cancel();
                        }
                    }).setCancelable(false);
                    creater.create().show();
                    return true;
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    progressBar.setProgress(newProgress);
                }

            });
        } else {
            webview.setWebChromeClient(webChromeClient);
        }
        // The default view client is built only when the caller passes null; a supplied client is
        // registered as-is in the else branch.
        if (webViewClient == null) {
            webViewClient = new NBSWebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets this WebView load every navigation itself instead of
                    // handing the URL to another app.
                    return false;
                }

                @Override
                public void onReceivedSslError(WebView view,
                                               final SslErrorHandler handler, SslError error) {
                    // The load waits on handler until the user chooses. The continue button calls
                    // proceed() and loads the page despite the certificate error; the other button
                    // calls cancel() and stops the load.
                    DialogHelper creater = DialogHelper.build(context);
                    creater.setMessage(context.getString(R.string.yk_webview_ssl_error_tip)).setCancelable(false);
                    creater.setOkBtnStr(context.getString(R.string.yk_webview_ssl_continue_tip)).setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            handler.proceed();
                        }
                    });
                    creater.setOnNegativeListener(new DialogHelper.DialogBtnListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            handler.cancel();
                        }
                    });
                    Dialog alertDialog = creater.create();
                    alertDialog.show();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                public void onPageFinished(WebView view, String url) {
                    View progressBar = contentView.findViewById(R.id.webview_progressbar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    View progressBar = contentView.findViewById(R.id.webview_progressbar);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    super.onPageStarted(view, url, favicon);
                }
            };
            if(!(webview instanceof WebView)){
                webview.setWebViewClient(webViewClient);
            }else{
                NBSWebLoadInstrument.setWebViewClient((WebView) webview,webViewClient);
            }

        } else {
            // A caller-supplied client goes through the same registration, so it fully replaces
            // the SSL prompt and progress handling above.
            if(!(webview instanceof WebView)){
                webview.setWebViewClient(webViewClient);
            }else{
                NBSWebLoadInstrument.setWebViewClient((WebView) webview,webViewClient);
            }
        }
        WebSettings settings = webview.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Applied after the clients are set. For example, a userAgent of "X/%s" with version 3.0
        // sets "X/3.0".
        settings.setUserAgentString(String.format(userAgent, Util.getVersion(context)));
        settings.setJavaScriptEnabled(true);
        return contentView;
    }
}
