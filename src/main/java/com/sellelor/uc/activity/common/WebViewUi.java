/*
 * Shows an app's detail content inside a bridged WebView and lets the page drive parts of the
 * native screen. onCreate runs a fixed sequence: it reads the intent extras, builds the views and
 * WebView settings, installs the bridge handler and BeeJSApi, and only then starts loading,
 * because the page callbacks use beeJSApi as soon as a page starts. The content is either a URL
 * built by Constants.getAppPageUrl or text rendered as HTML. While a page is showing, JS calls
 * arrive as prefixed console messages and can set the back-button mode and the option-menu state;
 * every new page resets both. Activities started for the page (camera, gallery, audio, scan, file
 * chooser) report back through onActivityResult, which answers the matching BeeJSApi callback
 * holder or pending file callback.
 */
package com.sellelor.uc.activity.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.appcenter.AppInfoCommentBar;
import com.sellelor.uc.activity.appcenter.BBSUploadAttach;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileTransferUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.GisUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.widget.ShareWindow;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.jsbridge.ApiErrorCode;
import com.sellelor.uc.jsbridge.BeeBridgeHandler;
import com.sellelor.uc.jsbridge.BridgeWebView;
import com.sellelor.uc.jsbridge.CallBackFunction;
import com.sellelor.uc.thrift.APITextDetailType;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class WebViewUi extends BaseActivity implements View.OnClickListener, BBSTaskHelper.OnRefreshWebViewListener {
    private static final String TAG = "WebViewUi";

    /**
     * Passed to BeeJSApi when appId is a BBS app. It is also compared with category to choose the
     * notice-detail header and to keep page titles from overwriting that header.
     */
    public static final String BBS_PREFIX = "bbs";

    /**
     * Bridge prefix given to BeeJSApi for every app that BBSUtil does not report as a BBS app.
     */
    public static final String API_PREFIX = "bee";

    /**
     * Prepended to Base64 thumbnail data so that each thumbnail string handed to the page is a
     * complete data URI.
     */
    private static String BASE64_JPEG_PREFIX = "data:image/jpeg;base64,";

    public NBSTraceUnit _nbs_trace;

    /**
     * Maps the menu item names the page uses to ShareWindow item types; buildMenuItems fills it. A
     * name that is not in the map looks up null, which matches no MenuItem, so unknown names are
     * ignored.
     */
    public Map<String, ShareWindow.MenuItemType> menuItems = new HashMap<String, ShareWindow.MenuItemType>();

    private TextView titleTV;

    private Button backBtn;

    private TextView contentTV;

    private BridgeWebView contentWV;

    private ProgressBar pBar;

    private View titleLay;

    private FrameLayout mainLayout;

    private View menuBtn;

    private View closeBtn;

    private View chatBtn;

    private View errorLay;

    /**
     * Read from the intent, then overridden for URL content when detailAuth is 0 (true) or 1
     * (false) before the request URL is built.
     */
    private boolean startFrom;// true 管理组，false 成员

    /**
     * A non-null appName takes precedence over defaultTitle in the header, both in initData and in
     * onReceivedTitle.
     */
    private String appName, defaultTitle;// 应用名

    private String detailContent;// 应用内容，可以为url或者文字内容或者json

    /**
     * Compared with "bbs" and "form" to choose the BBS header layout and title handling.
     */
    private String category;// detail content的格式

    /**
     * A value above 0 makes the screen behave like a BBS app for the comment bar, the menu button
     * and the close button.
     */
    private int group_id;// 如果是讨论组应用

    /**
     * When it equals APITextDetailType.URLType the content is loaded as a URL; any other value
     * renders detailContent as text.
     */
    private byte detailType;// detail type

    /**
     * Read as a byte with a default of -1, so any value other than 0 or 1 leaves startFrom as the
     * intent set it.
     */
    private int detailAuth;// 用户权限

    private int appId;// appId

    private AppInfoCommentBar cmtBar;// 高级应用评论栏

    private GisUtil gis;// gis实例

    public static final int COMMENT = 1;// 评论详情requestcode

    private Context mContext;

    /**
     * Created by buildMenuItems. showMenuItem changes its enable flags, and the list is handed to
     * ShareWindow each time the menu opens.
     */
    private List<MenuItem> menuItemList;

    private boolean isPreview;// 界面是否是预览状态

    /**
     * The last request URL or rendered HTML. The menu falls back to it when contentWV.getUrl()
     * returns null.
     */
    private String originalUrl = null;

    private BeeJSApi beeJSApi = null;

    /**
     * setBackMode changes this value and resetJsControl puts it back to "default" on every page
     * start, so a mode lasts for one page only.
     */
    private String goBackModel = "default"; // 定制返回内容 mainpage返回首页,event触发事件，default直接返回

    /**
     * Pending callback from the pre-Lollipop file chooser hook, answered in onActivityResult for
     * request code 105.
     */
    private ValueCallback<Uri> mUploadMessage = null;

    /**
     * Pending callback from onShowFileChooser, answered in onActivityResult for request code 106.
     */
    private ValueCallback<Uri[]> mUploadMessageAboveL = null;

    /**
     * Set by showErrorLay; onPageStarted checks it so the error layer is removed only when one is
     * showing.
     */
    private boolean isErrorPage = false;

    private String errorLoadUrl = null;

    private BroadcastReceiver uploadReceiver;

    /**
     * Passed into Constants.getAppPageUrl; the extra defaults to true when it is absent.
     */
    private boolean isAuth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in dependency order: processExtra fills appId and category before initView
        // reads them in initActionBar; initHandler creates beeJSApi before initData starts a load,
        // because onPageStarted calls beeJSApi.resetPermission; registerReceiver checks the appId
        // that processExtra read.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_app_info_view);
        mContext = this;
        processExtra();
        initView();
        initHandler();
        initListener();
        initData();
        registerReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    public BridgeWebView getBridgeWebView() {
        return contentWV;
    }

    private void initData() {
        // Builds the menu list and name map before any page can start, because resetJsControl and
        // the JS menu calls use them.
        buildMenuItems();
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // The header shows appName if it is set, otherwise a non-empty defaultTitle, otherwise
        // nothing yet; the page title may replace it later.
        if (appName != null) {
            titleTV.setText(appName);
        } else if (!TextUtils.isEmpty(defaultTitle)) {
            titleTV.setText(defaultTitle);
        }
        // With no content only the progress bar is hidden. gis, the chat button and the comment
        // bar are then left uninitialized, so getGisUtil returns null.
        if (TextUtils.isEmpty(detailContent)) {
            LogUtil.e(TAG, "processExtra->detail content is null");
            pBar.setVisibility(View.GONE);
        } else {
            if (detailType == APITextDetailType.URLType.getValue()) {
                // Auth 0 marks the admin-group view and 1 the member view. For example, detailAuth
                // 1 with an intent startFrom of true still builds the URL with false.
                if (detailAuth == 0) {
                    startFrom = true;
                } else if (detailAuth == 1) {
                    startFrom = false;
                }
                // Clearing defaultTitle for URL content lets onReceivedTitle fall back to the
                // page's own title instead of the intent's title.
                defaultTitle = null;
                String requestUrl = Constants.getAppPageUrl(this.detailContent, user.userAccount,
                        user.loginSessionID, startFrom, group_id, isAuth);
                LogUtil.i(TAG, "processExtra->app url:%s", requestUrl);
                contentWV.loadUrl(requestUrl);
                originalUrl = requestUrl;
            } else {
                // Text content goes into contentTV unchanged. The WebView gets a copy with line
                // breaks turned into <br>, and the menu is hidden because there is no page URL to
                // share.
                contentTV.setText(this.detailContent);
                detailContent = replaceLineCharacter(this.detailContent);
                contentWV.loadDataWithBaseURL(null, detailContent, "text/html", "utf-8", null);
                // For text content the fallback 'URL' is the HTML itself, so originalUrl is
                // non-null whenever there is content.
                originalUrl = detailContent;
                menuBtn.setVisibility(View.GONE);
            }
            // Location tracking starts only when there is content, and onDestroy stops it only
            // when gis is non-null.
            gis = new GisUtil(this);
            gis.start();
            initChatBtn();
            initCmtBar();
        }
    }

    /**
     * init action bar
     */
    private void initActionBar() {
        // Only BBS apps change the bar. Category "bbs" keeps the normal bar and sets appName to
        // the notice-detail string, which initData then shows. Category "form" leaves everything
        // unchanged. Any other category, null included (equalsIgnoreCase returns false for null),
        // swaps in the action bar with a back icon and the task-detail title.
        if (BBSUtil.isBBSAPPID(appId)) {
            if (BBS_PREFIX.equalsIgnoreCase(category)) {
                appName = getString(R.string.uc_bbs_notice_detail);
            } else if (!"form".equalsIgnoreCase(category)) {
                findViewById(R.id.common_top_bar).setVisibility(View.GONE);
                View actionBar = findViewById(R.id.common_action_bar);
                actionBar.setVisibility(View.VISIBLE);
                ImageView ivBack = (ImageView) actionBar.findViewById(R.id.common_back_btn);
                actionBar.findViewById(R.id.common_option_btn).setVisibility(View.INVISIBLE);
                TextView tvTitle = (TextView) findViewById(R.id.common_title_tv);
                ivBack.setVisibility(View.VISIBLE);
                // The action-bar back icon goes through onBackPressed, not through onClick, so the
                // back_btn logic with doGoback is not used here.
                ivBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        onBackPressed();
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                tvTitle.setText(R.string.uc_bbs_task_detail);
            }
        }
    }

    private void initCmtBar() {
        // The comment bar appears only for BBS apps or group apps whose detailContent
        // AppInfoCommentBar.initData accepts. onActivityResult runs this again after a COMMENT
        // result.
        if (BBSUtil.isBBSAPPID(appId) || group_id > 0) {
            boolean result = cmtBar.initData(detailContent, group_id);
            if (result) {
                cmtBar.setVisibility(View.VISIBLE);
            } else {
                LogUtil.e(TAG, "initCmtBar->invalid detailContent: %s", detailContent);
                cmtBar.setVisibility(View.GONE);
            }
        } else {
            cmtBar.setVisibility(View.GONE);
        }
    }

    /**
     * Empty override, so the base activity's status-bar step does nothing on this screen.
     */
    @Override
    protected void setStatusBarBg(Activity activity) {

    }

    /**
     * Looks up all views first, because initWebView and initActionBar, which run last, change
     * them.
     */
    private void initView() {
        titleTV = (TextView) findViewById(R.id.title_tv);
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setVisibility(View.VISIBLE);
        pBar = (ProgressBar) findViewById(R.id.load_pbar);
        contentWV = (BridgeWebView) findViewById(R.id.show_webview);
        CookieManager.getInstance();
        contentTV = (TextView) findViewById(R.id.show_textview);
        contentWV.setVisibility(View.VISIBLE);
        pBar.setVisibility(View.VISIBLE);
        errorLay = (View) findViewById(R.id.error_lay);
        errorLay.setVisibility(View.GONE);
        menuBtn = findViewById(R.id.menu_btn);
        closeBtn = findViewById(R.id.common_close_btn);
        chatBtn = findViewById(R.id.chat_btn);
        chatBtn.setVisibility(View.GONE);
        titleLay = findViewById(R.id.show_setting_area);
        mainLayout = (FrameLayout) findViewById(R.id.mainview);
        cmtBar = (AppInfoCommentBar) findViewById(R.id.uc_appinfo_comment_bar);
        initWebView();
        initActionBar();
    }

    /**
     * BBS apps register for refresh requests, which onRefresh answers by reloading; onDestroy
     * removes the listener.
     */
    private void initListener() {
        backBtn.setOnClickListener(this);
        menuBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
        chatBtn.setOnClickListener(this);
        if (BBSUtil.isBBSAPPID(appId)) {
            BBSTaskHelper.getInstance().registerRefreshListener(this);
        }
    }

    private void registerReceiver() {
        if (BBSUtil.isBBSAPPID(appId)) {
            // Forwards each "action_bbs_upload" broadcast that carries a BBSUploadAttach to
            // BBSTaskHelper as a progress update; broadcasts without the extra are ignored. Only
            // BBS apps register it, and onDestroy unregisters it under the same check.
            uploadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BBSUploadAttach attach = (BBSUploadAttach) intent.getSerializableExtra("extra_bbs_upload_attach");
                    if (attach != null) {
                        BBSTaskHelper.getInstance().updateProgress(attach.subTaskId, attach.percent, attach.resultCode);
                    }
                }
            };
            BroadcastUtil.registerReceiver(uploadReceiver, "action_bbs_upload");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The bridge depends on JavaScript, because calls from the page arrive through console
        // messages that BridgeWebChromeClient reads.
        contentWV.getSettings().setJavaScriptEnabled(true);
        contentWV.setInitialScale(2);
        contentWV.getSettings().setBuiltInZoomControls(true);
        contentWV.getSettings().setSupportZoom(true); //是否可以缩放，默认true
        contentWV.getSettings().setSavePassword(true);
        contentWV.getSettings().setSaveFormData(true);
        contentWV.getSettings().setUseWideViewPort(true);//设置webview推荐使用的窗口
        contentWV.getSettings().setDisplayZoomControls(false);
        contentWV.getSettings().setLoadWithOverviewMode(true);//设置webview加载的页面的模式
        contentWV.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentWV.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        contentWV.removeJavascriptInterface("searchBoxJavaBridge_");
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        // Turns cookie acceptance on only when it is off, so that session cookies from the loaded
        // page are kept.
        if (!cookieManager.acceptCookie()) {
            cookieManager.setAcceptCookie(true);
        }
        // Page lifecycle hooks: errors show the error layer, a page start clears the per-page
        // state set by JS, and a page finish updates the close button and the title.
        contentWV.setPageLoadListener(new BridgeWebView.PageLoadListener() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                showErrorLay(failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.getCookie(url);
                // A new load after an error shows the WebView again and hides the error layer
                // before the new page draws.
                if (isErrorPage) {
                    resetLay();
                }
                // The back mode and menu visibility the page sets hold for one page only.
                // resetPermission on the bridge API also runs for every new page.
                resetJsControl();
                beeJSApi.resetPermission();
                // BBS and group screens keep the menu hidden even after resetJsControl has just
                // shown it.
                if (BBSUtil.isBBSAPPID(appId) || group_id > 0) {
                    menuBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) titleLay
                        .getLayoutParams();
                // With history the close button always shows. At the first page, BBS and group
                // screens hide it and all others show it.
                if (contentWV.canGoBack()) {
                    closeBtn.setVisibility(View.VISIBLE);
                } else {
                    if (BBSUtil.isBBSAPPID(appId) || group_id > 0) {
                        closeBtn.setVisibility(View.GONE);
                    } else {
                        closeBtn.setVisibility(View.VISIBLE);
                    }
                }
                titleLay.setLayoutParams(lp);
                // bbs应用外层title显示控制
                if (!(BBSUtil.isBBSAPPID(appId) && BBS_PREFIX.equals(category))) {
                    if ("about:blank".equals(url)) {
                        titleTV.setText("");
                    } else {
                        titleTV.setText(view.getTitle());
                    }
                }
            }
        });
        contentWV.setOnKeyListener(new View.OnKeyListener() { //webview can go back
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles only the back key press on a WebView with history. A custom back mode
                // wins; otherwise the view steps back. Returning true consumes the key; without
                // history the key goes on to the activity.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && contentWV
                        .canGoBack()) {
                    if (!doGoback()) {
                        contentWV.goBack();
                    }
                    return true;
                }
                return false;
            }
        });
        contentWV.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                    String mimetype, long contentLength) {
                // Downloads are handed to whatever app handles ACTION_VIEW for the URL. If no app
                // can, the URL is only logged.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtil.e(TAG, "onDownloadStart no activity for url: " + url);
                }
            }
        });

        // This client carries the JS bridge messages, the file choosers, load progress and title
        // updates.
        contentWV.setWebChromeClient(new BridgeWebChromeClient());

    }

    @Override
    public void onRefresh() {
        // Called by BBSTaskHelper through the listener registered in initListener.
        contentWV.reload();
    }

    public WebView getWebView() {
        return contentWV;
    }

    private void initHandler() {
        // Fallback for bridge calls that no registered handler claims: the error callback receives
        // "not support method".
        contentWV.setDefaultHandler(new BeeBridgeHandler() {
            @Override
            public void beeHandler(String data, CallBackFunction successCB, CallBackFunction errorCB,
                    CallBackFunction completeCB, CallBackFunction actionCB, CallBackFunction triggerCB) {
                String responseData = "not support method";
                errorCB.onCallBack(responseData);
            }
        });
        // The bridge API prefix depends on whether appId is a BBS app, so processExtra must have
        // run first.
        if (BBSUtil.isBBSAPPID(appId)) {
            beeJSApi = new BeeJSApi(this, BBS_PREFIX);
        } else {
            beeJSApi = new BeeJSApi(this, API_PREFIX);
        }
    }

    private void processExtra() {
        // Missing extras give these defaults: startFrom false, appId 0, detailType 0, detailAuth
        // -1, group_id 0, isPreview false, isAuth true; the strings are null.
        startFrom = getIntent().getBooleanExtra("extra_start_from", false);
        appName = getIntent().getStringExtra("extra_app_name");
        appId = getIntent().getIntExtra("extra_app_id", 0);
        detailType = getIntent().getByteExtra("extra_detail_type", (byte) 0);
        detailContent = getIntent().getStringExtra("extra_detail_content");
        detailAuth = getIntent().getByteExtra("extra_detail_auth", (byte) -1);
        defaultTitle = getIntent().getStringExtra("extra_detail_title");
        category = getIntent().getStringExtra("extra_category");
        group_id = getIntent().getIntExtra("group_id", 0);
        isPreview = getIntent().getBooleanExtra("extra_bbs_is_preview", false);
        isAuth = getIntent().getBooleanExtra("extra_is_auth", true);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        // If a file callback for this platform level is still pending on resume, it is answered
        // with null. Android delivers onActivityResult before onResume, so a chooser that returned
        // a result has normally already cleared the field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mUploadMessageAboveL != null) {
                mUploadMessageAboveL.onReceiveValue(null);
            }
        } else {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
        // BBS-only registrations from initListener and registerReceiver are undone under the same
        // check, and the helper's JS API reference is cleared.
        if (BBSUtil.isBBSAPPID(appId)) {
            BBSTaskHelper.getInstance().unRegisterRefreshListener();
            BroadcastUtil.unregisterReceiver(uploadReceiver);
            BBSTaskHelper.getInstance().setJsApi(null);
        }
        // gis is only created when there is detail content
        if (gis != null) {
            gis.stop();
        }
        // The WebView is detached from its parent and emptied before destroy(), so the destroyed
        // view is no longer in the layout.
        mainLayout.removeView(contentWV);
        contentWV.removeAllViews();
        contentWV.destroy();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            // Back button order: a custom back mode first, then WebView history, then closing the
            // activity.
            case R.id.back_btn:
                if (!doGoback()) {
                    if (contentWV.canGoBack())
                        contentWV.goBack();
                    else
                        finish();
                }
                break;
            case R.id.menu_btn: {
                // The share window uses the current page URL, or originalUrl before any URL is
                // known. When both are null no window opens.
                String tmpUrl = contentWV.getUrl();
                if (tmpUrl == null) {
                    tmpUrl = originalUrl;
                }
                if (tmpUrl != null) {
                    ShareWindow window = new ShareWindow(this, menuBtn,
                            DeviceUtil.getStatusBarHeight(this), tmpUrl, menuItemList);
                    window.showPopupWindow(false);
                }
            }
            break;
            case R.id.chat_btn:
                ChatSessionHelper.startAppChat(mContext, appId, appName, 0, 0);
                break;
            // Close always finishes the activity, whatever history the WebView has.
            case R.id.common_close_btn:
                finish();
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    /**
     * 将页面展示内容中的\r\n 替换成html标签换行<br>
     *
     * @param pageContent
     * @return 替换完的字符串
     */
    private String replaceLineCharacter(String pageContent) {
        String replaceContent = pageContent;
        Pattern p = Pattern.compile("(\r\n|\n\r|\r|\n)");
        Matcher m = p.matcher(pageContent);
        if (m.find()) {
            replaceContent = m.replaceAll("<br>");
        }
        return replaceContent;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is paired with the callback holder name or file-callback field that
        // the launching code stored.
        switch (requestCode) {
            case COMMENT:
                initCmtBar();
                break;
            // Camera result for "chooseImage2": the photo at beeJSApi.shootImagePath is decoded
            // with options sized to the display's pixel count and written back to the same path. A
            // Base64 thumbnail is added, and the result goes to the page through the per-image
            // overload with the shoot time. A non-OK result cancels.
            case 2: {
                final BeeJSApi.CallBackHolder callBack = beeJSApi.getCallBackHolder("chooseImage2");
                if (callBack != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        String imgPath = beeJSApi.shootImagePath;
                        LogUtil.i(TAG, "camera shoot image path: " + imgPath);
                        // Logs the file size in KB before and after the recompression, using
                        // integer division; a 1536000-byte file logs as 1500K.
                        LogUtil.d(TAG, "old file size: " + new File(imgPath).length() / 1024 + "K");
                        WindowManager wm = (WindowManager) this.mContext.getSystemService(Context.WINDOW_SERVICE);
                        int width = wm.getDefaultDisplay().getWidth();
                        int height = wm.getDefaultDisplay().getHeight();
                        Bitmap bp = NBSBitmapFactoryInstrumentation.decodeFile(imgPath, ImageUtil.getBitmapOptions(imgPath, width * height));
                        ImageUtil.saveImgFile(bp, imgPath);
                        LogUtil.d(TAG, "new file size: " + new File(imgPath).length() / 1024 + "K");
                        if (!TextUtils.isEmpty(imgPath) && FileUtil.fileExists(imgPath)) {
                            String thumbUrl = BASE64_JPEG_PREFIX
                                    + ImageUtil.convertThumbToBase64Data(ImageUtil.generateImgThumb(imgPath));
                            geneImageJsonObj(new String[]{imgPath}, new String[]{thumbUrl}, beeJSApi.shootStartTime, callBack, 1);
                        }
                    } else {
                        callBack.cancel.onCallBack("");
                    }
                    beeJSApi.removeCallBackHolder("chooseImage2");
                }
                break;
            }

            // Gallery result for "chooseImage": the picked paths arrive in "picture_picken_data".
            // Thumbnails are built only when bUploadThumb is set; otherwise the array stays full
            // of nulls and geneImageJsonObj leaves it out.
            case 100: {
                final BeeJSApi.CallBackHolder callBack = beeJSApi.getCallBackHolder("chooseImage");
                if (callBack != null) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        String[] imgPaths = data.getStringArrayExtra("picture_picken_data");
                        if (imgPaths == null || imgPaths.length == 0) {
                            callBack.cancel.onCallBack("");
                            break;
                        }
                        String[] imgThumbnails = new String[imgPaths.length];
                        if (beeJSApi.bUploadThumb) {
                            for (int i = 0; i < imgPaths.length; i++) {
                                imgThumbnails[i] = BASE64_JPEG_PREFIX
                                        + ImageUtil.convertThumbToBase64Data(ImageUtil.generateImgThumb(imgPaths[i]));
                            }
                        }
                        geneImageJsonObj(imgPaths, imgThumbnails, callBack);
                    } else {
                        callBack.cancel.onCallBack("");
                    }
                    beeJSApi.removeCallBackHolder("chooseImage");
                }
                break;
            }

            // Audio result for "recordAudio". A missing path fails with ERROR_FILE_PATH. When
            // bUploadVoice is set, the network must be available, and FileTransferUtil uploads the
            // trimmed path, taking the callback holder to report through.
            case 103: {
                BeeJSApi.CallBackHolder callBackHolder = beeJSApi.getCallBackHolder("recordAudio");
                if (callBackHolder != null && data != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        String path = data.getStringExtra("extra_audio_path");
                        int duration = data.getIntExtra("extra_audio_duration", 0);

                        if (path == null || path.isEmpty()) {
                            callBackHolder.fail.onCallBack(BeeJSApi
                                    .errorString(ApiErrorCode.ERROR_FILE_PATH.getValue()));
                            return;
                        }
                        if (beeJSApi.bUploadVoice) {
                            if (!NetworkUtil.isNetworkAvailable(MyApplication.getInstance())) {
                                callBackHolder.fail.onCallBack(BeeJSApi
                                        .errorString(ApiErrorCode.NETWORK_ERROR.getValue()));
                                return;
                            }
                            FileTransferUtil.getInstance().uploadVoiceApiFile(path.trim(), mContext,
                                    callBackHolder, duration);
                        }
                    }
                    beeJSApi.removeCallBackHolder("recordAudio");
                } else {
                    LogUtil.i(TAG, "voice action callback or data is null");
                }
                break;
            }

            // Legacy file chooser result: the single Uri from the result intent, or null when
            // cancelled or empty. The field is cleared in every branch, so a later chooser starts
            // clean.
            case 105: { // All Android (include 4.4)
                if (mUploadMessage == null) {
                    LogUtil.e(TAG, "FILECHOOSER_RESULT_CODE mUploadMessage is null");
                    return;
                }
                if (resultCode == RESULT_OK) {
                    LogUtil.i(TAG, "FILECHOOSER_RESULT_CODE result ok");
                    Uri result = (data == null) ? null : data.getData();
                    if (result == null) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                        LogUtil.e(TAG, "mUploadMessage result is null");
                        return;
                    }
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                } else {
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                break;
            }

            // Lollipop-and-later file chooser result: parseResult turns the result intent into the
            // Uri array the WebView expects. A cancelled chooser gets null.
            case 106: { // Only Android 5.0 >= support
                if (mUploadMessageAboveL == null) {
                    LogUtil.e(TAG, "FILECHOOSER_RESULT_CODE_ABOVEL mUploadMessageAboveL is null");
                    return;
                }
                if (resultCode == RESULT_OK) {
                    LogUtil.i(TAG, "FILECHOOSER_RESULT_CODE_ABOVEL result ok");
                    mUploadMessageAboveL.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    mUploadMessageAboveL = null;
                } else {
                    mUploadMessageAboveL.onReceiveValue(null);
                    mUploadMessageAboveL = null;
                }
                break;
            }
            // Scan result for "scanCode", sent as a JSON object with resultType and resultStr
            // taken from the "scan_type" and "scan_result" extras. A JSON error sends an empty
            // success string.
            case 10001: {
                final BeeJSApi.CallBackHolder callBack = beeJSApi.getCallBackHolder("scanCode");
                if (callBack != null) {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("resultType", data.getStringExtra("scan_type"));
                            obj.put("resultStr", data.getStringExtra("scan_result"));
                            callBack.success.onCallBack(!(obj instanceof JSONObject)?obj.toString():NBSJSONObjectInstrumentation.toString(obj));
                        } catch (JSONException e) {
                            callBack.success.onCallBack("");
                            e.printStackTrace();
                        }
                    } else {
                        callBack.cancel.onCallBack("");
                    }
                    beeJSApi.removeCallBackHolder("scanCode");
                }
                break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds {"localPaths":[...]}, plus "thumbnails" when bUploadThumb is set, and sends it
     * through the success callback. For two paths p1, p2 with thumbnails off, the page receives
     * {"localPaths":["p1","p2"]}. A JSON error calls the fail callback with an empty string.
     */
    private void geneImageJsonObj(String[] imgPaths, String[] imgThumbnails, BeeJSApi.CallBackHolder callBack) {
        JSONArray localPaths = new JSONArray();
        JSONArray thumbs = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < imgPaths.length; ++i) {
                localPaths.put(i, imgPaths[i]);
                thumbs.put(i, imgThumbnails[i]);
            }
            object.put("localPaths", localPaths);
            if (beeJSApi.bUploadThumb) {
                object.put("thumbnails", thumbs);
            }
            callBack.success.onCallBack(!(object instanceof JSONObject)?object.toString():NBSJSONObjectInstrumentation.toString(object));
            LogUtil.d(TAG, "return obj: " + (!(object instanceof JSONObject)?object.toString():NBSJSONObjectInstrumentation.toString(object)));
        } catch (JSONException e) {
            callBack.fail.onCallBack("");
            e.printStackTrace();
        }
    }

    /**
     * The result is {"data":[...]}, with one object per path holding localPath and, when the
     * bridge flags ask for them, thumbnail, shootTime (passed in as the parameter named empty)
     * and, for type 1, an address with latitude and longitude. The position comes from GisUtil in
     * "bd09ll" coordinates and is left out when no location is known.
     */
    private void geneImageJsonObj(String[] imgPaths, String[] imgThumbnails, long empty, BeeJSApi.CallBackHolder callBack, int type) {
        JSONArray array = new JSONArray();
        JSONObject jb = new JSONObject();
        for (int i = 0; i < imgPaths.length; ++i) {
            try {
                jb.put("localPath", imgPaths[i]);
                if (beeJSApi.bUploadThumb) {
                    jb.put("thumbnail", imgThumbnails[i]);
                }
                if (type == 1) {
                    if (beeJSApi.bNeedShootTime) {
                        jb.put("shootTime", empty);
                    }
                    if (beeJSApi.bNeedImgAddr) {
                        Location loc = getGisUtil().getLocationByType("bd09ll");
                        if (loc != null) {
                            JSONObject obj = new JSONObject();
                            obj.put("latitude", loc.getLatitude());
                            obj.put("longitude", loc.getLongitude());
                            jb.put("address", obj);
                        }
                    }
                }
                array.put(i, jb);
            } catch (JSONException e) {
                callBack.fail.onCallBack("");
                LogUtil.e(TAG, "json exception: " + e.getMessage());
            }
        }
        JSONObject retObj = new JSONObject();
        try {
            retObj.put("data", array);
            callBack.success.onCallBack(!(retObj instanceof JSONObject)?retObj.toString():NBSJSONObjectInstrumentation.toString(retObj));
            LogUtil.d(TAG, "return: " + retObj);
        } catch (JSONException e) {
            callBack.fail.onCallBack("");
            LogUtil.e(TAG, "json exception: " + e.getMessage());
        }
    }

    private void showErrorLay(String failingUrl) {
        // INVISIBLE rather than GONE keeps the WebView's place in the layout while the error layer
        // covers it.
        errorLay.setVisibility(View.VISIBLE);
        contentWV.setVisibility(View.INVISIBLE);
        errorLoadUrl = failingUrl;
        isErrorPage = true;
    }

    private void resetLay() {
        errorLay.setVisibility(View.GONE);
        contentWV.setVisibility(View.VISIBLE);
        // Blanks the previous content so the error page's content does not show while the new page
        // loads.
        contentWV.clearView();
        isErrorPage = false;
    }

    /**
     * Returns null when the screen opened without detail content, because initData then never
     * creates gis.
     */
    public GisUtil getGisUtil() {
        return gis;
    }

    public int getAppId() {
        return appId;
    }

    public boolean isPreview() {
        return isPreview;
    }

    private void initChatBtn() {
        // The chat button appears only when AppInfoMgr knows the app and its enableSendMessage
        // flag is set; initView hides it by default.
        AppInfo appInfo = AppInfoMgr.getInstance().getAppInfo(appId);
        if (appInfo != null && appInfo.enableSendMessage) {
            chatBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * "mainpage" and "event" change back handling; any other value behaves like "default". The
     * next page start resets it.
     */
    public void setBackMode(String mode) {
        goBackModel = mode;
    }

    /**
     * Returns true when a custom mode handled the back action. "mainpage" jumps to the first
     * history entry, for example current index 3 gives goBackOrForward(-3). "event" sends onBack
     * with the current URL to the page and leaves navigation to it. Default returns false so
     * callers do a normal back.
     */
    private boolean doGoback() {
        boolean ret = true;
        if ("mainpage".equals(goBackModel)) {
            WebBackForwardList webBackForwardList = contentWV.copyBackForwardList();
            int currentIndex = webBackForwardList.getCurrentIndex();
            contentWV.goBackOrForward(0 - currentIndex);
        } else if ("event".equals(goBackModel)) {
            beeJSApi.fireEvent("onBack", contentWV.getUrl());
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Shows or hides the menu button. The next page start shows it again, and on BBS or group
     * screens hides it.
     */
    public void doShowOptionMenu(boolean enable) {
        if (enable) {
            menuBtn.setVisibility(View.VISIBLE);
        } else {
            menuBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Disables each named item found in the menuItems map; unmapped names change nothing.
     */
    public void doHideOptionMenuItems(String[] menuItems) {
        for (String item : menuItems) {
            showMenuItem(this.menuItems.get(item), false);
        }
    }

    public void doShowOptionMenuItems(String[] menuItems) {
        for (String item : menuItems) {
            showMenuItem(this.menuItems.get(item), true);
        }
    }

    /**
     * Only mapped items are touched, so REFRESH, which buildMenuItems adds but never maps, stays
     * enabled.
     */
    public void doHideAllFuncOptionMenuItem() {
        for (Map.Entry<String, ShareWindow.MenuItemType> entry : menuItems.entrySet()) {
            ShareWindow.MenuItemType menuItemType = entry.getValue();
            showMenuItem(menuItemType, false);
        }
    }

    public void doShowAllFuncOptionMenuItem() {
        for (Map.Entry<String, ShareWindow.MenuItemType> entry : menuItems.entrySet()) {
            ShareWindow.MenuItemType menuItemType = entry.getValue();
            showMenuItem(menuItemType, true);
        }
    }

    /**
     * Runs on every page start and undoes the page-level changes from the previous page: back
     * mode, menu button, and all mapped menu items enabled.
     */
    private void resetJsControl() {
        goBackModel = "default";
        menuBtn.setVisibility(View.VISIBLE);
        for (Map.Entry<String, ShareWindow.MenuItemType> entry : menuItems.entrySet()) {
            ShareWindow.MenuItemType menuItemType = entry.getValue();
            showMenuItem(menuItemType, true);
        }
    }

    /**
     * Sets the flag on every list entry of the given type; a null type matches none, because enum
     * equals returns false for null.
     */
    private void showMenuItem(ShareWindow.MenuItemType type, boolean enable) {
        for (MenuItem item : menuItemList) {
            if (item.type.equals(type)) {
                item.enable = enable;
            }
        }
    }

    /**
     * Four items, all enabled at first. Only three get JS names, so the page cannot disable
     * REFRESH.
     */
    private void buildMenuItems() {
        menuItemList = new ArrayList<MenuItem>();
        menuItemList.add(new MenuItem(ShareWindow.MenuItemType.SHARECONTACTER, true, R.drawable.share_contacter_icon,
                R.string.share_contater_msg));
        menuItemList.add(
                new MenuItem(ShareWindow.MenuItemType.OPENBROWSER, true, R.drawable.open_browser_icon,
                        R.string.open_in_borwser));
        menuItemList.add(
                new MenuItem(ShareWindow.MenuItemType.REFRESH, true, R.drawable.refresh_icon, R.string.refresh_msg));
        menuItemList.add(
                new MenuItem(ShareWindow.MenuItemType.MORESHARE, true, R.drawable.more_share_icon, R.string.more_shre_msg));

        menuItems.put("menuItem:share:contacts", ShareWindow.MenuItemType.SHARECONTACTER);
        menuItems.put("menuItem:openInBrowser", ShareWindow.MenuItemType.OPENBROWSER);
        menuItems.put("menuItem:share", ShareWindow.MenuItemType.MORESHARE);
    }

    /**
     * Reports the key to the NBS tracing agent, then keeps the default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	String activityName = getClass().getName();
    	NBSActionInstrumentation.onKeyDownAction(keyCode, activityName);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * One entry of the option menu. The enable flag is the only field the code changes after
     * construction.
     */
    public class MenuItem {
        public ShareWindow.MenuItemType type;

        public boolean enable;

        public int iconResId;

        public int txtResId;

        public MenuItem(ShareWindow.MenuItemType t, boolean e, int icon, int txt) {
            type = t;
            enable = e;
            iconResId = icon;
            txtResId = txt;
        }
    }

    /**
     * Chrome client that carries the JS-to-native bridge, the file choosers, the progress bar and
     * the header title.
     */
    public class BridgeWebChromeClient extends WebChromeClient {

        private static final String TAG = "BridgeWebChromeClient";

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console output is the channel from the page to native code. A message with either
            // prefix has the prefix cut off and the rest passed to the matching BridgeWebView
            // handler, and returning true keeps it out of the normal console handling.
            String message = consoleMessage.message();
            if (message.startsWith("__JS_CALL_NATIVE_MESSAGE_PREFIX__")) {
                LogUtil.d(TAG, "JS call native message = " + message);
                contentWV.handleJSCall(message.substring("__JS_CALL_NATIVE_MESSAGE_PREFIX__".length()));
                return true;
            } else if (message.startsWith("__JS_RETURN_DATA_PREFIX__")) {
                LogUtil.d(TAG, "JS call native message = " + message);
                contentWV.handleJSReturnData(message.substring("__JS_RETURN_DATA_PREFIX__".length()));
                return true;
            } else {
                return super.onConsoleMessage(consoleMessage);
            }

        }

        //For Android  >= 4.1
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            LogUtil.i(TAG, "openFileChooser 4.1+");
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
            ((Activity) mContext).startActivityForResult(Intent.createChooser(i, "File Chooser"), 105);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Same one-pending-callback rule as the legacy hook, with results under request code
            // 106. If the chooser cannot start, the callback is dropped and false is returned,
            // telling the WebView no chooser is showing.
            LogUtil.i(TAG, "onShowFileChooser 5.0+");
            if (mUploadMessageAboveL != null) {
                mUploadMessageAboveL.onReceiveValue(null);
                mUploadMessageAboveL = null;
            }
            mUploadMessageAboveL = filePathCallback;
            Intent intent = fileChooserParams.createIntent();
            try {
                WebViewUi.this.startActivityForResult(intent, 106);
            } catch (Exception e) {
                mUploadMessageAboveL = null;
                LogUtil.e(TAG,"onShowFileChooser above L exception: " + e);
                return false;
            }
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress runs 0 to 100; the bar is hidden once a load reaches 100.
            pBar.setProgress(newProgress);
            if (newProgress == 100) {
                pBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // bbs应用外层title显示控制
            if (!(BBSUtil.isBBSAPPID(appId) && BBS_PREFIX.equals(category))) {
                if (appName != null && !(view.canGoBack())) {
                    titleTV.setText(appName);
                } else {
                    if (defaultTitle != null) {
                        titleTV.setText(defaultTitle);
                    } else {
                        titleTV.setText(title);
                    }
                }
            }
        }
    }

	@Override
	protected void onRestart() {
		// Lifecycle callbacks wrapped with the NBS agent's start and end hooks; otherwise they
		// only call the base class.
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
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
