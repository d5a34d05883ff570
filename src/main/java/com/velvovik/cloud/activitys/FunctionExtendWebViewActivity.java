/*
 * Hosts a single web page screen whose behaviour depends on an integer type passed in the
 * launching intent: a slide window, an inner web view or a scanned QR code URL. onCreate builds
 * the WebView through setUpView, then initData reads the intent and loads either a plain URL or
 * one produced by the SSO helper. The page's JavaScript talks back through send(), which can close
 * the screen, show toasts, open other windows or start a login. Login results come back
 * asynchronously in onReceivedData. Load errors replace the whole layout with a retry view whose
 * button runs setUpView and initData again in the same order.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.authenticator.AuthenticatorActivity;
import com.velvovik.cloud.callhelper.SchemeProtocolHelper;
import com.velvovik.cloud.data.OauthData;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.R;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.URLEncoder;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.webview.WebAppInterface;
import com.velvovik.library.webview.WebViewCreater;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements JsReceiver so page messages reach send(), and DataListener so login responses from
 * YKHttpEngine reach onReceivedData.
 */
@NBSInstrumented
public class FunctionExtendWebViewActivity extends BaseActionBarActivity implements WebAppInterface.JsReceiver, HttpEngine.DataListener {
    /**
     * Request code that onActivityResult matches to route the picked file back to the pending
     * upload callback.
     */
    protected static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * initData splits on "type <= WEBVIEW_TYPE_INNER_WEBVIEW", so the scan type must stay
     * numerically above the other two.
     */
    public static final int WEBVIEW_TYPE_SLIDE_WINDOW = 7;
    public static final int WEBVIEW_TYPE_INNER_WEBVIEW = 8;
    public static final int WEBVIEW_TYPE_SCAN_QRCODE = 9;
    public static final String EXTRA_WEBVIEW_TYPE = "webview_type";
    public static final String EXTRA_WEBVIEW_NEED_VISIT_SSO = "need_visit_sso";
    public static final String EXTRA_WEBVIEW_URL = "url";
    public static final String EXTRA_WEBVIEW_SCAN_RESULT = "webview_scan_result";
    private static final String LOG_TAG = "FunctionExtendWebViewActivity";

    /**
     * Upload callback held between openFileChooser and onActivityResult; it is cleared after
     * delivery so a later result cannot reach it twice.
     */
    protected ValueCallback<Uri> mUploadMessage;

    private ProgressBar mProgressBar;
    private WebView mWb_View;
    /**
     * Read by the client callbacks and the home button as well as initData, so it decides progress
     * bar, error view and back behaviour.
     */
    private int mType;
    /**
     * Slide key taken only from slide-window launches; it is forwarded by gLoginByKey,
     * gSlideWindow and the other-method login result.
     */
    private String mKey;
    /**
     * When non-null, the next navigation is loaded with a fullpath query and the field is reset,
     * so only one navigation gets the parameter.
     */
    private String mfullPath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUpView must run first, because initData loads URLs into the mWb_View that setUpView
        // looks up.
        setUpView();
        initData();
    }

    private void setUpView() {
        WebViewClient webClient = new NBSWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checked before the scheme test, so a pending fullpath wins even for a scheme
                // URL.
                if (mfullPath != null) {
                    view.loadUrl(url + "?fullpath=" + URLEncoder.encodeUTF8(mfullPath));
                    DebugFlag.logInfo(LOG_TAG, "?fullpath=" + URLEncoder.encodeUTF8(mfullPath));
                    mfullPath = null;
                } else if (url.contains(Constants.PROTOCOL_SCHEME)) {
                    SchemeProtocolHelper.getInstance().ykpActionWithUrl(url);
                    finish();
                    return true;
                }
                DebugFlag.logInfo(LOG_TAG, "loadUrl:" + url);
                // Returning false lets the WebView load the URL in place.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                DialogHelper creater = DialogHelper.build(FunctionExtendWebViewActivity.this);
                creater.setMessage(getString(R.string.yk_webview_ssl_error_tip)).setCancelable(false);
                creater.setOkBtnStr(getString(R.string.yk_webview_ssl_continue_tip)).setOnPositiveListener(new
                        DialogHelper.DialogBtnListener() {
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

                Dialog dialog = creater.create();
                dialog.show();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Both branches call setContentView, which replaces the WebView layout until the
                // retry button rebuilds it.
                if (mType == WEBVIEW_TYPE_SLIDE_WINDOW) {
                    createNoNetWorkView();
                } else {
                    createRryView();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Looked up by id on each call, because the retry views swap the layout and the
                // bar may be absent; the null check covers that.
                View progressview = findViewById(com.velvovik.cloud.R.id.webview_progressbar);
                if (progressview != null) {
                    progressview.setVisibility(View.GONE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                View progressview = findViewById(com.velvovik.cloud.R.id.webview_progressbar);
                if (progressview != null) {
                    // The slide window never shows the bar; the other types show it until
                    // onPageFinished hides it.
                    if (mType != WEBVIEW_TYPE_SLIDE_WINDOW) {
                        progressview.setVisibility(View.VISIBLE);
                    } else {
                        progressview.setVisibility(View.GONE);
                    }
                }
                super.onPageStarted(view, url, favicon);
            }
        };

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final
            JsResult result) {
                DialogHelper creater = DialogHelper.build(FunctionExtendWebViewActivity
                        .this);
                creater.setTitle(getString(com.velvovik.cloud.R.string
                        .app_name)).setMessage(message).setOnPositiveListener(new
                        DialogHelper
                                .DialogBtnListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        result.confirm();
                    }
                }).setCancelable(false);
                creater.create().show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final
            JsResult result) {
                DialogHelper creater = DialogHelper.build(FunctionExtendWebViewActivity
                        .this);
                creater.setTitle(getString(com.velvovik.cloud.R.string
                .app_name)).setMessage(message).setOnPositiveListener(new
                DialogHelper
                .DialogBtnListener() {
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

    // File chooser callbacks of the WebView, not part of the public WebChromeClient API
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
        openFileChooser(uploadMsg);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType) {
        openFileChooser(uploadMsg);
    }

    // Opens a system chooser for any openable content type; the selection arrives in
    // onActivityResult under FILECHOOSER_RESULTCODE.
    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        mUploadMessage = uploadFile;
        Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooserIntent.setType("*/*");
        startActivityForResult(Intent.createChooser(chooserIntent, "Image Browser"),
                FILECHOOSER_RESULTCODE);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (mProgressBar != null) {
            mProgressBar.setProgress(newProgress);
        }
    }
    };


    // The returned layout must contain the webview_progressbar and webview ids, which the next two
    // lines look up.
    View contentView = WebViewCreater.getWebView(this, this, webChromeClient, webClient, "GK_ANDROID;%s;Android");
    setContentView(contentView);
    mProgressBar = (ProgressBar)contentView.findViewById(com.velvovik.cloud.R.id.webview_progressbar);
    mWb_View = (WebView)contentView.findViewById(com.velvovik.cloud.R.id.webview);
}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri result = null;
        // The callback is answered even on cancel or missing data, with null, so the page's file
        // input is released.
        if (requestCode ==  FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            if (data != null && resultCode == RESULT_OK) {
                result = data.getData();
            }
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing type extra reads as -1, which falls into the first branch below.
        mType = intent.getIntExtra(EXTRA_WEBVIEW_TYPE, -1);
        // For example, types 7, 8 and -1 take this branch and 9 takes the scan branch.
        if (mType <= WEBVIEW_TYPE_INNER_WEBVIEW) {
            String url = "";
            switch (mType) {
                case WEBVIEW_TYPE_SLIDE_WINDOW:
                    url = intent.getStringExtra("slide_url");
                    String title = intent.getStringExtra("slide_title");
                    mKey = intent.getStringExtra("slide_key");
                    setTitle(title);
                    break;
                case WEBVIEW_TYPE_INNER_WEBVIEW:
                    setTitle(com.velvovik.cloud.R.string.app_name);
                    break;
            }

            // Inner web view loads its URL directly unless the need_visit_sso extra asks for an
            // SSO-wrapped URL.
            if (mType == WEBVIEW_TYPE_INNER_WEBVIEW) {
                String webUrl = intent.getStringExtra(EXTRA_WEBVIEW_URL);
                boolean sso = intent.getBooleanExtra(EXTRA_WEBVIEW_NEED_VISIT_SSO, false);
                if (!sso) {
                    mWb_View.loadUrl(webUrl);
                } else {
                    visitBySso(webUrl);
                }
            } else if (mType == WEBVIEW_TYPE_SLIDE_WINDOW) {
                mWb_View.loadUrl(url);
            } else {
                visitBySso(url);
            }
        } else {
            // Only WEBVIEW_TYPE_SCAN_QRCODE is handled; other types above 8 load nothing.
            String result = intent.getStringExtra(EXTRA_WEBVIEW_SCAN_RESULT);
            switch (mType) {
                case WEBVIEW_TYPE_SCAN_QRCODE:
                    if (URLUtil.isValidUrl(result)) {
                        try {
                            URL url = new URL(result);
                            String host = url.getHost();
                            String site = YKConfig.URL_VELVOVIK_SITE;
                            // The host must equal the site or end with "." plus it; with site
                            // "a.com", "b.a.com" passes but "xa.com" fails. Hosts that fail leave
                            // the page blank.
                            if (host.equalsIgnoreCase(site) || host.toLowerCase().endsWith(
                                    (site.startsWith(".") ? site : "." + site).toLowerCase())) {
                                mWb_View.loadUrl(result);
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                    DebugFlag.logInfo(LOG_TAG, "visit:" + result);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back in history only for the inner web view; every other type closes the
        // screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                switch (mType) {
                    case WEBVIEW_TYPE_INNER_WEBVIEW:
                        if (mWb_View.canGoBack()) {
                            mWb_View.goBack();
                        } else {
                            finish();
                        }
                        break;
                    default:
                        finish();
                        break;
                }
                break;
        }
        // Returns false after handling, so the event is also offered to other handlers.
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key closes the screen for every type instead of stepping back in WebView
        // history.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            finish();
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    private void visitBySso(String url) {
        // nextInt(65535) gives a nonce from 0 to 65534, passed with the current time to build the
        // signed SSO URL.
        SecureRandom random = new SecureRandom();
        int nonce = random.nextInt(65535);
        long timeSpan = Util.getUnixDateline();
        String ossUrl = YKHttpEngine.getInstance().getSsoUrl(url, nonce, timeSpan);
        // An empty result means no SSO URL could be built; an online device gets a toast, an
        // offline one gets the retry view.
        if (!ossUrl.equals("")) {
            mWb_View.loadUrl(ossUrl);
            DebugFlag.logInfo(LOG_TAG, "ssourl:" + ossUrl);
        } else {
            if (Util.isNetworkAvailableEx()) {
                UtilDialog.showNormalToast(com.velvovik.cloud.R.string.tip_access_userinfo_exception);
            } else {
                createRryView();
            }
        }
    }

    private void createNoNetWorkView() {
        // Replaces the layout; retry rebuilds the WebView and reloads from the same launching
        // intent.
        setContentView(com.velvovik.cloud.R.layout.out_of_network_view);
        Button button = (Button) findViewById(com.velvovik.cloud.R.id.retry_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpView();
                initData();
            }
        });
    }

    private void createRryView() {
        // Same rebuild as the no-network view, with a different layout and button id.
        setContentView(com.velvovik.cloud.R.layout.retry_view);
        Button button = (Button)findViewById(com.velvovik.cloud.R.id
                .retry_view_retry_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                setUpView();
                initData();
            }

        });
    }

    /**启动inner webviewActivity
     * @param context
     */
    public static void actionInnerWebView(Context context, boolean needVisitSSo, String url) {
        // Stores the extras under the same keys that initData reads back.
        Intent intent = new Intent(context, FunctionExtendWebViewActivity.class);
        intent.putExtra(EXTRA_WEBVIEW_TYPE, FunctionExtendWebViewActivity.WEBVIEW_TYPE_INNER_WEBVIEW);
        intent.putExtra(EXTRA_WEBVIEW_NEED_VISIT_SSO, needVisitSSo);
        intent.putExtra(EXTRA_WEBVIEW_URL, url);
        context.startActivity(intent);
    }

    /**
     * 启动侧拉窗口Activity
     *
     * @param title
     * @param slide_url
     */
    public static void actionSlideWindow(Context context, String title,
                                         String slide_url, String key) {
        Intent intent = new Intent(context,
                FunctionExtendWebViewActivity.class);
        intent.putExtra(EXTRA_WEBVIEW_TYPE,
                FunctionExtendWebViewActivity.WEBVIEW_TYPE_SLIDE_WINDOW);
        // These literal keys must match the ones initData reads for WEBVIEW_TYPE_SLIDE_WINDOW.
        intent.putExtra("slide_url", slide_url);
        intent.putExtra("slide_title", title);
        intent.putExtra("slide_key", key);
        context.startActivity(intent);
    }

    /**
     * Credentials from gLogin are kept until the login response, so a successful login can return
     * them in the result intent.
     */
    private String mUsername;
    private String mPassword;
    /**
     * Handed to the loading dialog in showProgress together with the running request.
     */
    private AsyncTask mAuthTask;

    @Override
    public void send(String msg) {
        try {
            // Messages are JSON with a "method" field that picks the action; unknown methods do
            // nothing, and bad JSON is printed and dropped.
            JSONObject object = NBSJSONObjectInstrumentation.init(msg);
            String method = object.optString("method");
            // only the method is logged, the message may carry a password
            DebugFlag.logInfo(LOG_TAG, method);
            if (method.equals("subscribe")) {
                finish();
            } else if (method.equals("gAlert")) {
                String message = object.optString("message");
                UtilDialog.showTopToast(this, message);
            } else if (method.equals("gLogin")) {
                mUsername = object.optString("username");
                mPassword = object.optString("password");
                // The response arrives in onReceivedData under API_ID_LOGIN.
                mAuthTask = YKHttpEngine.getInstance().loginAsync(mUsername, mPassword, this);
                showProgress();
            } else if (method.equals("gLoginByKey")) {
                mUsername = object.optString("username");
                // An empty username is replaced by a fixed label for display in the next screen.
                if (TextUtils.isEmpty(mUsername)) {
                    mUsername = getString(com.velvovik.cloud.R.string.other_method_account);
                }
                // Logs in with mKey rather than the page's credentials; the response comes back as
                // API_ID_OTHER_METHOD_LOGIN.
                mAuthTask = YKHttpEngine.getInstance().otherMethodToLoginAsync(mKey, this);
                showProgress();
            } else if (method.equals("gPlay")) {
                final String url = object.optString("url");
                Util.invokeWebBrowser(this, url);
            } else if (method.equals("gSlideWindow")) {
                String url = object.optString("url");
                String title = object.optString("title");
                // URLs starting with "http" (https included) pass through; others get scheme and
                // host prefixed, so "/x" becomes SCHEME_PROTOCOL + URL_HOST + "/x".
                actionSlideWindow(this,
                        title,
                        url.startsWith("http") ? url : YKConfig.SCHEME_PROTOCOL+YKConfig.URL_HOST+url,
                        mKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReceivedData(int apiId, Object object, int errorCode) {
        DebugFlag.logInfo("authgk", "onReceivedData:" + apiId);
        // Dismisses the loading dialog from showProgress before any branch runs.
        hideProgress();
        // Network loss is checked before apiId, so either login type shows the disconnect dialog.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            YKUtilDialog.showNetDisconnectDialog();
        } else if (apiId == YKHttpEngine.API_ID_LOGIN) {
            if (object != null) {
                OauthData oauthData = (OauthData) object;
                // Code 200 returns username and password to the caller with RESULT_OK and closes;
                // other codes show the server's error text.
                if (oauthData.getCode() == 200) {
                    Intent intent = new Intent();
                    intent.putExtra("key_username", mUsername);
                    intent.putExtra("key_password", mPassword);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    UtilDialog.showTopToast(this, getString(com.velvovik.cloud.R.string.tip_login_failed) +
                            oauthData.getErrorDesc());
                }
            } else {
                // A null response object means no reply was parsed, shown as a connection failure.
                UtilDialog.showTopToast(this, getString(com.velvovik.cloud.R.string.tip_connect_server_failed));
            }
        } else if (apiId == YKHttpEngine.API_ID_OTHER_METHOD_LOGIN) {
            if (object != null) {
                OauthData oauthData = (OauthData) object;
                // On success, opens AuthenticatorActivity with the login flags and slide key, then
                // closes this screen.
                if (oauthData.getCode() == 200) {
                    Intent intent = new Intent(this, AuthenticatorActivity.class);
                    intent.putExtra("key_username", mUsername);
                    intent.putExtra("slide_key", mKey);
                    intent.putExtra("register_login", true);
                    intent.putExtra("is_othermethod_login", true);
                    intent.putExtra("authtokenType", Constants.ACCOUNT_TYPE);
                    startActivity(intent);
                    finish();
                } else {
                    UtilDialog.showTopToast(this, getString(com.velvovik.cloud.R.string.tip_other_method_login_failed) +
                            oauthData.getErrorDesc());
                }
            } else {
                UtilDialog.showTopToast(this, getString(com.velvovik.cloud.R.string.tip_connect_server_failed));
            }
        }
    }

    private void showProgress() {
        // Shown while a login request from send() runs; hideProgress in onReceivedData dismisses
        // it.
        UtilDialog.showDialogLoading(this,
                getString(com.velvovik.cloud.R.string.tip_is_logining),  mAuthTask);
    }

    private void hideProgress() {
        UtilDialog.dismissLoadingDialog(this);
    }

}
