/*
 * Hosts an H5 page in a BridgeWebView and answers the page's named bridge calls with native
 * actions. These cover opening and closing pages, dialogs and pickers, header buttons, Wi-Fi and
 * location lookups, and taking an image and uploading it. initView calls registerHandlers once to
 * wire every name, and each handler replies through the CallBackFunction it receives, either at
 * once or later. Replies that wait for another Activity are matched in onActivityResult through
 * three maps: requestCode to callback, a generated key carried in the Intent to callback, and a
 * fixed key for the pending upload. The image flow also depends on lastJsParams, which is stored
 * before the picker or camera starts and read by uploadImage when the result returns.
 */
package com.jallerex.attendance.sdk.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.squareup.picasso.Picasso;
import com.jallerex.attendance.sdk.R;
import com.jallerex.attendance.sdk.WoquSdk;
import com.jallerex.attendance.sdk.api.RemoteApiClient;
import com.jallerex.attendance.sdk.bean.LngLat;
import com.jallerex.attendance.sdk.bean.WebviewButton;
import com.jallerex.attendance.sdk.jsbridge.BridgeHandler;
import com.jallerex.attendance.sdk.jsbridge.BridgeWebView;
import com.jallerex.attendance.sdk.jsbridge.CallBackFunction;
import com.jallerex.attendance.sdk.jsbridge.JsParams;
import com.jallerex.attendance.sdk.jsbridge.JsonResult;
import com.jallerex.attendance.sdk.utils.CoordinateTransformUtils;
import com.jallerex.attendance.sdk.utils.ImageUtils;
import com.jallerex.attendance.sdk.utils.Installation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description H5页面基类，封装H5通信相关方法
 */
@NBSInstrumented
public class BaseWebViewActivity extends BaseActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * 表示选择图片的requestCode
     */
    public static final int PICK_IMAGE_REQUEST_CODE = 600;

    /**
     * 表示使用系统相机的requestCode
     */
    private static final int CAMERA_IMAGE_REQUEST_CODE = 601;

    /**
     * 图片裁剪
     */
    private static final int CAMERA_CROP_IMAGE_REQUEST_CODE = 603;

    /**
     * 打开H5页面的requestCode(openPageWithData)
     */
    public static final int WEBVIEW_REQUEST_CODE = 1000;

    /**
     * 图片的默认缩放尺寸
     */
    public static final int DEFAULT_SCALE_VALUE = 2000;

    /**
     * 默认压缩质量
     */
    private static final int COMPRESS_QUALITY = 80;

    /**
     * 上传图片的Key
     */
    private static final String UPLOAD_IMAGE_CALL_BACK_FUNC_KEY = "uploadImage";

    /**
     * Jsbridge回调方法的Key
     */
    public static final String CALL_BACK_KEY = "callBackKey";

    /**
     * 默认取景模式
     */
    private static final String DEFAULT_FRAMING_MODE = "normal";

    /**
     * H5的标题参数key
     */
    public static final String TITLE_KEY = "title";

    /**
     * H5的屏幕方向参数key
     */
    public static final String SCREEN_ORIENTATION_KEY = "screenOrientation";

    /**
     * H5的地址参数key
     */
    public static final String URL_KEY = "url";

    /**
     * 判断无法获取BSSID的默认结果
     */
    private static final String EMPTY_BSSID = "00:00:00:00:00:00";

    /**
     * H5页面容器
     */
    protected BridgeWebView webViewContainer;

    /**
     * 进度条
     */
    protected ProgressBar progressBar;

    /**
     * 头部左侧按钮
     */
    protected View leftBtn;

    /**
     * 头部标题
     */
    private TextView headerTitleTextView;

    /**
     * 头部右侧选项图片按钮
     */
    protected ImageView rightOptionIcon;

    /**
     * 头部右侧选项文字按钮
     */
    protected TextView rightOptionTextView;

    /**
     * 头部右侧菜单图片
     */
    protected ImageView rightMenuIcon;

    /**
     * 头部右侧菜单文字
     */
    protected TextView rightMenuTextView;

    /**
     * 右上角点击时回调方法
     */
    protected CallBackFunction menuCallbackFunction = null;

    /**
     * 存放CallBackFunction,格式为requestCode=>CallBackFunction
     */
    private Map<Integer, CallBackFunction> requestCallBackFunctionHandlerMap = new ConcurrentHashMap<>();

    /**
     * 存放CallBackFunction,格式为callBackKey=>CallBackFunction
     */
    private Map<String, CallBackFunction> callBackFunctionHandlerMap = new ConcurrentHashMap<>();

    /**
     * 最后一次接收的JS参数
     */
    private JsParams lastJsParams;

    /**
     * 广播回调函数,格式为key=>CallBackFunction
     */
    private Map<String, CallBackFunction> callBackFunctionMap = new HashMap<>();

    /**
     * Tab页切换的事件回调函数
     */
    protected CallBackFunction onSegmentChangedCallBackFunction = null;

    /**
     * 用于生成CallBackFunction的Key的计数器
     */
    private long uniqueId = 1;


    /**
     * Created on the first currentLocation call and reused by every later call.
     */
    private LocationManager locationManager;

    /**
     * Built once, the first time both the GPS and the network last-known fixes are null. It asks
     * for a fine-accuracy, low-power provider that may cost money and need not report altitude or
     * bearing.
     */
    private Criteria criteria;

    /**
     * 图片输出文件
     */
    public final static File
            PUBLIC_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
    /**
     * Target of the system camera: the ACTION_IMAGE_CAPTURE intent writes here, and
     * onActivityResult decodes this file at half size. It is one fixed path, so each capture
     * overwrites the previous one.
     */
    private final static File IMAGE_OUTPUT_FILE = new File(PUBLIC_DIRECTORY, "image_output.jpg");
    /**
     * Holds the scaled JPEG that uploadImage writes and then hands to RemoteApiClient.uploadImage.
     * It is rewritten on every upload.
     */
    private final static File UPLOAD_IMAGE_FILE = new File(PUBLIC_DIRECTORY, "upload_image.jpg");
    /**
     * Obtained through getWifiManager on the first wifi call and reused afterwards.
     */
    private WifiManager wifiManager;

    /**
     * The layout must contain every id that initView looks up. The casts there throw
     * ClassCastException if a view has another type.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.woqu_activity_web_view;
    }

    /**
     * 获取标题的Resource Id
     *
     * @return 标题的Resource Id
     */
    protected int getHeaderTitle() {
        // Returns 0, so headerInit leaves the title as the layout has it. A subclass returns a
        // string resource id greater than 0 to set a fixed title.
        return 0;
    }

    /**
     * The header views must be bound before registerHandlers runs, because handlers such as
     * setTitle and setOptionButtons write to them. headerInit also reads headerTitleTextView, so
     * it must follow the findViewById calls.
     */
    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        webViewContainer = (BridgeWebView) findViewById(R.id.web_view_container);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        leftBtn = findViewById(R.id.left_btn);
        headerTitleTextView = (TextView) findViewById(R.id.header_title);
        rightOptionIcon = (ImageView) findViewById(R.id.right_option_icon);
        rightOptionTextView = (TextView) findViewById(R.id.right_option_text);
        rightMenuIcon = (ImageView) findViewById(R.id.right_menu_icon);
        rightMenuTextView = (TextView) findViewById(R.id.right_menu_text);

        // One listener serves all five header views. The left button goes to onHeaderLeftBtnClick.
        // The four right-side views go to doClickOptionBtn, which acts only on a WebviewButton
        // stored in the view's tag, so an untagged view does nothing.
        View.OnClickListener headerBtnsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enter and exit instrumentation calls bracket the click body. Keep them
                // paired if the body gains early returns.
                NBSActionInstrumentation.onClickEventEnter(v, this);
                int id = v.getId();
                if (id == R.id.left_btn) {
                    onHeaderLeftBtnClick(v);
                } else if (id == R.id.right_option_icon
                        || id == R.id.right_option_text
                        || id == R.id.right_menu_icon
                        || id == R.id.right_menu_text) {
                    doClickOptionBtn(v);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        };
        leftBtn.setOnClickListener(headerBtnsClickListener);
        rightOptionIcon.setOnClickListener(headerBtnsClickListener);
        rightMenuIcon.setOnClickListener(headerBtnsClickListener);
        rightOptionTextView.setOnClickListener(headerBtnsClickListener);
        rightMenuTextView.setOnClickListener(headerBtnsClickListener);

        // A title set later by the page's setTitle call replaces this one.
        headerInit();//标题初始化

        //注册handler
        registerHandlers(webViewContainer);
    }

    @Override
    protected void onResume() {
        // Only delegates to the base class.
        super.onResume();
    }

    /**
     * 注册handler
     *
     * @param webViewContainer WebView
     */
    public void registerHandlers(BridgeWebView webViewContainer) {
        // Captured so that the anonymous handlers and dialog builders below get the Activity as
        // their Context, not the handler object.
        final BaseWebViewActivity activity = this;

        // Each registerHandler returns the container, so one chained expression registers every
        // name. The setDefaultHandler at the end takes any name not registered here.
        webViewContainer//注册供JS调用的handler
                .registerHandler("getPageData", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // getPageData returns whatever the opening page put under "page_data". If
                        // this page was opened without data, it replies success with null.
                        Serializable data = getIntent().getSerializableExtra("page_data");
                        function.onCallBack(JsonResult.success(data));
                    }
                })
                .registerHandler("openPageWithData", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // openPageWithData opens a new WebViewActivity. It wraps the requested url
                        // inside the SDK auth URL and waits for that page's result before
                        // replying.
                        String url = params.getString("url");
                        String title = params.getString("title");
                        Object data = params.get("data");
                        int screenOrientation;

                        // "landscape" maps to 0. Any other value, including a missing one, maps to
                        // 1. The new page reads this value under SCREEN_ORIENTATION_KEY.
                        String screenOrientationStr = params.getString("screenOrientation");
                        if (TextUtils.equals(screenOrientationStr, "landscape")) {
                            screenOrientation = 0;
                        } else {
                            screenOrientation = 1;
                        }
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra(SCREEN_ORIENTATION_KEY, screenOrientation);

                        // The URL is built as host + auth URL + "?" + query. For example, host H,
                        // auth path A and query Q give H + A + "?" + Q, and the page's own url is
                        // one encoded query value inside Q.
                        String newUrl = WoquSdk.getHost();
                        String lastUrl = null;
                        try {
                            // Each value is URL-encoded before RequestParams builds the query.
                            // URLEncoder.encode throws NullPointerException on a null input, so a
                            // missing url or SDK value lands in the catch below.
                            String sdkCode = URLEncoder.encode(WoquSdk.getKey(), "UTF-8");
                            String cid = URLEncoder.encode(WoquSdk.getCompanyId(), "UTF-8");
                            String eid = URLEncoder.encode(WoquSdk.getEmployeeId(), "UTF-8");
                            String token = URLEncoder.encode(WoquSdk.getToken(), "UTF-8");
                            String encodeUrl = URLEncoder.encode(url, "UTF-8");

                            RequestParams requestParams = new RequestParams("sdkCode", sdkCode, "companyId", cid,
                                    "employeeId", eid, "token", token, "url", encodeUrl);
                            // The extra test=true pair is added only when exempt login is on.
                            if (WoquSdk.getIsExemptLogin()) {
                                requestParams.put("test", Boolean.valueOf(true));
                            }
                            // Extra SDK parameters are appended, and each value is encoded the
                            // same way. A null map adds nothing.
                            Map<String, String> parameters = WoquSdk.parameters();
                            if (parameters != null) {
                                for (Map.Entry<String, String> item : parameters.entrySet()) {
                                    String itemValue = URLEncoder.encode(item.getValue(), "UTF-8");
                                    requestParams.put(item.getKey(), itemValue);
                                }
                            }
                            lastUrl = WoquSdk.getConfig().getAuthUrl() + "?" + requestParams.toString();
                        } catch (Exception e) {
                            function.onCallBack(JsonResult.failed(getString(R.string.error_parameter)));
                            return;
                        }
                        newUrl += lastUrl;
                        intent.putExtra("url", newUrl);

                        if (!TextUtils.isEmpty(title)) {
                            intent.putExtra(TITLE_KEY, title);
                        }
                        // Only a Serializable value can travel as an Intent extra. Other objects
                        // are left out, and the new page's getPageData then returns null.
                        if (data != null && data instanceof Serializable) {
                            intent.putExtra("page_data", (Serializable) data);
                        }
                        // The callback stays pending until onActivityResult. On RESULT_OK it is
                        // found through the callBackKey extra that the child sends back; on
                        // RESULT_CANCELED it is found through WEBVIEW_REQUEST_CODE.
                        bindCallbackFunctionForResult(intent, WEBVIEW_REQUEST_CODE, function);
                    }
                })
                .registerHandler("closePageWithData", new BridgeHandler<Object>() {
                    @Override
                    public void handler(JsParams params, CallBackFunction<Object> function) {
                        // Reuses this page's own launch Intent as the result. The callBackKey
                        // extra that the opener put there therefore travels back, which lets the
                        // opener's onActivityResult find its pending callback. The page's
                        // parameters go under "result_data".
                        Intent intent = getIntent();
                        Map<String, Object> paramsMap = params.getParams();
                        HashMap<String, Object> data;
                        // A HashMap is passed as it is. Any other Map is copied into a HashMap, so
                        // the extra is always a Serializable HashMap. The callback here is never
                        // answered, because the page finishes.
                        if (paramsMap instanceof HashMap) {
                            data = (HashMap<String, Object>) paramsMap;
                        } else {
                            data = new HashMap<>(paramsMap);
                        }
                        intent.putExtra("result_data", data);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .registerHandler("setBackDataForOpener", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // Does exactly what closePageWithData does: it puts the parameters under
                        // "result_data" in the launch Intent, sets RESULT_OK and finishes.
                        Map<String, Object> paramsMap = params.getParams();
                        HashMap<String, Object> data;
                        if (paramsMap instanceof HashMap) {
                            data = (HashMap<String, Object>) paramsMap;
                        } else {
                            data = new HashMap<>(paramsMap);
                        }
                        Intent intent = getIntent();
                        intent.putExtra("result_data", data);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                })
                .registerHandler("closeTo", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // The defaults are closeSelf true, closeTarget false and global false. An
                        // empty pageKey replies error_parameter. Otherwise the reply carries the
                        // boolean that WoquSdk.closeActivityToFlag returns.
                        String pageKey = params.getString("pageKey");
                        Boolean closeSelf = params.getBoolean("closeSelf", true);
                        Boolean closeTarget = params.getBoolean("closeTarget", false);
                        Boolean global = params.getBoolean("global", false);

                        if (TextUtils.isEmpty(pageKey)) {
                            function.onCallBack(JsonResult.failed(getString(R.string.error_parameter)));
                        } else {
                            boolean result = WoquSdk.closeActivityToFlag(pageKey, closeSelf, closeTarget, global);
                            function.onCallBack(JsonResult.success(result));
                        }
                    }
                })
                .registerHandler("setPageKey", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // A non-empty key is recorded with setFlag, and an empty one is ignored.
                        // No reply is sent in either case.
                        String pageKey = params.getString("pageKey");
                        if (!TextUtils.isEmpty(pageKey)) {
                            setFlag(pageKey);
                        }
                    }
                })
                .registerHandler("openScrollViewContainer", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // The segments are round-tripped through Gson to turn whatever the bridge
                        // parsed into a List<Map>. The list then goes into the Bundle as a
                        // Serializable under "WebViewPageData".
                        Object segmentsObj = params.get("segments");
                        String action = params.getString("action");
                        int actived = params.getInteger("actived");
                        String url = params.getString("url");
                        Boolean initback = params.getBoolean("initback");
                        Gson gson = new Gson();

                        if (TextUtils.isEmpty(action)) {
                            function.onCallBack(JsonResult.failed(getString(R.string.error_parameter)));
                        } else {
                            // A missing initback is treated as true.
                            if (initback == null) {
                                initback = true;
                            }
                            String s2j = NBSGsonInstrumentation.toJson(gson, segmentsObj);
                            Type type = new TypeToken<List<Map>>() {
                            }.getType();
                            List<Map> segments = (List<Map>) NBSGsonInstrumentation.fromJson(gson, s2j, type);

                            Intent intent = new Intent(BaseWebViewActivity.this, WebViewPagerActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("WebViewPageData", (Serializable) segments);
                            bundle.putInt("actived", actived);
                            bundle.putString("action", action);
                            bundle.putBoolean("initback", initback);
                            // For "webview" nothing more is added. For "callback" the url is added
                            // as well. Any other non-empty action still opens the pager, without a
                            // url.
                            if ("webview".equals(action)) {

                            } else if ("callback".equals(action)) {///tab页切换时调用
                                bundle.putString("url", url);
                            }
                            intent.putExtras(bundle);
                            // The pager is started without a request code, so no result comes back
                            // here and this handler never replies on success.
                            startActivity(intent);
                        }
                    }
                })
                .registerHandler("onSegmentChanged", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // Only stores the callback, replacing any earlier one, in a protected
                        // field kept for later tab-change events. Nothing replies now.
                        onSegmentChangedCallBackFunction = function;
                    }
                })
                .registerHandler("onBroadcast", new BridgeHandler<Object>() {

                    @Override
                    public void handler(JsParams params, CallBackFunction<Object> function) {
                        // An empty key replies error_parameter. Otherwise the callback is stored
                        // under the key and stays there, so one registration can receive repeated
                        // broadcasts. A second registration with the same key replaces the first.
                        // onSetBackDataForOpenerReceive looks keys up in this map.
                        String key = params.getString("key");
                        if (TextUtils.isEmpty(key)) {
                            function.onCallBack(JsonResult.failed(getString(R.string.error_parameter)));
                        } else {
                            callBackFunctionMap.put(key, function);
                        }
                    }
                })
                .registerHandler("broadcast", new BridgeHandler<Object>() {
                    @Override
                    public void handler(JsParams params, CallBackFunction<Object> function) {
                        String key = params.getString("key");
                        if (TextUtils.isEmpty(key)) {
                            function.onCallBack(JsonResult.failed(getString(R.string.error_parameter)));
                        } else {
                            // The data is round-tripped through Gson into a HashMap so that it can
                            // travel as a Serializable extra under "result_data", next to the key.
                            Object data = params.get("data");
                            Gson gson = new Gson();
                            String s2j = NBSGsonInstrumentation.toJson(gson, data);
                            Type type = new TypeToken<HashMap<String, Object>>() {
                            }.getType();
                            HashMap<String, Object> items =
                                    (HashMap<String, Object>) NBSGsonInstrumentation.fromJson(gson, s2j, type);

                            Intent intent = new Intent();
                            intent.putExtra("key", key);
                            intent.putExtra("result_data", items);
                            intent.setAction("com.jallerex.attendance.sdk.setBackDataForOpener");
                            // Sends a local broadcast with the setBackDataForOpener action. The
                            // sender gets success(null) right after sending, without waiting for
                            // any receiver.
                            sendLocalBroadcast(intent);
                            function.onCallBack(JsonResult.success(null));
                        }
                    }
                })
                .registerHandler("setTitle", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // The title is trimmed before it is set. A null or empty title is ignored,
                        // and no reply is sent either way.
                        String title = params.getString("title");

                        if (!TextUtils.isEmpty(title)) {
                            setHeaderTitle(title.trim());
                        }
                    }
                })
                .registerHandler("alert", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {

                        // At least one of title and message is required. An empty button name
                        // falls back to the default text, and a name longer than 5 characters
                        // fails; for example, a 7-character label is rejected. Success is sent
                        // only when the button is pressed; dismissing with back sends nothing.
                        String title = params.getString("title");
                        String message = params.getString("message");
                        String buttonName = params.getString("buttonName");

                        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
                            function.onCallBack(
                                    JsonResult.failed(getString(R.string.js_error_parameter_type)));
                        } else {
                            if (TextUtils.isEmpty(buttonName)) {
                                buttonName = getString(R.string.js_default_alert_btn_text);
                            }
                            if (buttonName.length() > 5) {
                                function.onCallBack(
                                        JsonResult.failed(
                                                getString(R.string.js_error_parameter_length)));
                            } else {
                                new AlertDialog.Builder(activity)
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                function.onCallBack(JsonResult.success(null));
                                            }
                                        }).show();
                            }
                        }
                    }
                })
                .registerHandler("confirm", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {

                        // At least one of title and message is required. Empty labels take the
                        // default OK and cancel texts first. The length check then applies to the
                        // final labels, so a custom label of 11 characters fails with
                        // js_error_parameter_length.
                        String title = params.getString("title");
                        String message = params.getString("message");
                        String confirmName = params.getString("confirmName");
                        String cancelName = params.getString("cancelName");

                        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
                            function.onCallBack(
                                    JsonResult.failed(
                                            getString(R.string.js_error_parameter_type)));
                        } else {
                            if (TextUtils.isEmpty(confirmName)) {
                                confirmName = getString(R.string.btn_ok_text);
                            }
                            if (TextUtils.isEmpty(cancelName)) {
                                cancelName = getString(R.string.btn_cancel_text);
                            }

                            if (cancelName.length() > 10 || confirmName.length() > 10) {
                                function.onCallBack(
                                        JsonResult.failed(getString(
                                                R.string.js_error_parameter_length)));
                            } else {

                                DialogInterface.OnClickListener dialogListener =
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The positive button replies success and the
                                                // negative button replies cancel. Any other which
                                                // value leaves jsonResult null, so nothing is sent.
                                                // Dismissing the dialog without a button does not
                                                // call this listener.
                                                JsonResult<Object> jsonResult = null;
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        jsonResult = JsonResult.success(null);
                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        jsonResult = JsonResult.cancel(null);
                                                        break;
                                                }

                                                if (jsonResult != null) {
                                                    function.onCallBack(jsonResult);
                                                }
                                            }
                                        };

                                new AlertDialog.Builder(activity)
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(confirmName, dialogListener)
                                        .setNegativeButton(cancelName, dialogListener)
                                        .show();
                            }
                        }
                    }
                })
                .registerHandler("toast", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // Only a null message fails, so an empty string is still shown. A shown
                        // toast sends no reply.
                        String message = params.getString("message");
                        if (message == null) {
                            function.onCallBack(
                                    JsonResult.failed(getString(R.string.error_parameter)));
                            return;
                        }
                        showToast(message);
                    }
                })
                .registerHandler("datepicker", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // An init time in milliseconds greater than 0 seeds the dialog. Otherwise
                        // the dialog starts on today. The default output pattern is yyyy-MM-dd.
                        Long initTime = params.getLong("init");
                        final String format = params.getString("format", "yyyy-MM-dd");
                        Calendar cal = Calendar.getInstance();
                        if (initTime != null && initTime > 0) {
                            cal.setTimeInMillis(initTime);
                        }

                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                // monthOfYear is zero-based, as Calendar.set expects, so it is
                                // passed unchanged. Calendar.set leaves MILLISECOND alone, so
                                // "time" keeps the millisecond value of the moment getInstance
                                // ran.
                                calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                long timeInMillis = calendar.getTimeInMillis();
                                // The reply carries two forms: the text formatted with the page's
                                // pattern under "result", and the raw milliseconds under "time".
                                String result = format(timeInMillis, format);

                                Map<String, Object> resultTime = new HashMap<>();
                                resultTime.put("result", result);
                                resultTime.put("time", timeInMillis);
                                function.onCallBack(JsonResult.success(resultTime));
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show();
                    }
                })
                .registerHandler("timepicker", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // With no init time, the dialog starts at 00:00 of today. The last
                        // argument true gives a 24-hour view, and the default pattern is HH:mm.
                        Long initTime = params.getLong("init");
                        final String format = params.getString("format", "HH:mm");
                        Calendar cal = Calendar.getInstance();
                        if (initTime != null && initTime > 0) {
                            cal.setTimeInMillis(initTime);
                        } else {
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                        }
                        new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                // The result keeps today's date and takes the chosen hour and
                                // minute, so "time" is a moment today.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                calendar.set(Calendar.MINUTE, minute);
                                calendar.set(Calendar.SECOND, 0);
                                long timeInMillis = calendar.getTimeInMillis();
                                String result = format(timeInMillis, format);

                                Map<String, Object> resultTime = new HashMap<>();
                                resultTime.put("result", result);
                                resultTime.put("time", timeInMillis);
                                function.onCallBack(JsonResult.success(resultTime));
                            }
                        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
                    }
                })
                .registerHandler("datetimepicker", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // The date dialog opens first, and choosing a date opens the time dialog.
                        // Cancelling either dialog sends no reply. The default pattern is
                        // yyyy-MM-dd HH:mm.
                        Long initTime = params.getLong("init");
                        final String format = params.getString("format", "yyyy-MM-dd HH:mm");
                        Calendar cal = Calendar.getInstance();
                        if (initTime != null && initTime > 0) {
                            cal.setTimeInMillis(initTime);
                        } else {
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                        }

                        // The starting values are copied into finals so the nested listeners can
                        // seed the second dialog.
                        final int yearTime = cal.get(Calendar.YEAR);
                        final int monthTime = cal.get(Calendar.MONTH);
                        final int dayTime = cal.get(Calendar.DATE);
                        final int hourTime = cal.get(Calendar.HOUR_OF_DAY);
                        final int minuteTime = cal.get(Calendar.MINUTE);

                        new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                                final Calendar calendar = Calendar.getInstance();
                                // set(year, month, day) keeps the current time of day until the
                                // time dialog overwrites hour, minute and second.
                                calendar.set(year, monthOfYear, dayOfMonth);
                                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        calendar.set(Calendar.SECOND, 0);
                                        long timeInMillis = calendar.getTimeInMillis();
                                        String result = format(timeInMillis, format);

                                        Map<String, Object> resultMap = new HashMap<>();
                                        resultMap.put("result", result);
                                        resultMap.put("time", timeInMillis);
                                        function.onCallBack(JsonResult.success(resultMap));
                                    }
                                }, hourTime, minuteTime, true).show();
                            }
                        }, yearTime, monthTime, dayTime).show();
                    }
                })
                .registerHandler("dropdownMenu", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // The items are round-tripped through Gson into a List<Map>. A parse
                        // failure leaves items null, which replies error_parameter just as an
                        // empty list does.
                        String title = params.getString("title");
                        Object defaultValue = params.get("defaultValue");
                        Object itemsObj = params.get("items");
                        Gson gson = new Gson();
                        List<Map> items = null;
                        try {
                            String s2j = NBSGsonInstrumentation.toJson(gson, itemsObj);
                            Type type = new TypeToken<List<Map>>() {
                            }.getType();
                            items = (List<Map>) NBSGsonInstrumentation.fromJson(gson, s2j, type);
                        } catch (Exception ex) {
                        }

                        if (items == null || items.isEmpty()) {
                            function.onCallBack(JsonResult.failed(getString(R.string.error_parameter)));
                        } else {
                            List<String> nameList = new ArrayList<>();
                            List itemList = new ArrayList();
                            List<Object> valueList = new ArrayList<>();
                            for (Map item : items) {
                                // Items without a String name or with a null value are skipped.
                                // The three lists therefore stay index-aligned with the dialog
                                // rows, though not with the page's array. For example, [{name A,
                                // value 1}, {value 2}, {name C, value 3}] shows A and C, and row 1
                                // is C.
                                if (item == null || !(item.get("name") instanceof String)) {
                                    continue;
                                }

                                Object value = item.get("value");
                                if (value == null) {
                                    continue;
                                }

                                nameList.add((String) item.get("name"));
                                valueList.add(value);
                                itemList.add(item);
                            }

                            int defaultIndex = 0;
                            if (defaultValue != null) {
                                // The defaultValue is matched with equals against the kept values.
                                // If nothing matches, the first row stays selected.
                                int indexOf = valueList.indexOf(defaultValue);
                                if (indexOf >= 0) {
                                    defaultIndex = indexOf;
                                }
                            }
                            // A one-element array lets the anonymous listener change the selection
                            // that the OK button reads later.
                            final int[] choiceIndex = new int[]{defaultIndex};
                            new AlertDialog.Builder(activity)
                                    .setTitle(title)
                                    .setSingleChoiceItems(nameList.toArray(new String[nameList.size()]), defaultIndex, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            choiceIndex[0] = which;
                                        }
                                    })
                                    .setPositiveButton(getString(R.string.btn_ok_text), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK replies with the whole selected item map, not
                                            // only its value. The cancel button only dismisses and
                                            // sends nothing.
                                            function.onCallBack(JsonResult.success(itemList.get(choiceIndex[0])));
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.btn_cancel_text), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .registerHandler("actionsheet", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // Parses and filters like dropdownMenu but needs no value. Tapping a row
                        // replies with that row's item map. Dismissing the sheet sends nothing.
                        String title = params.getString("title");
                        Object itemsObj = params.get("items");
                        Gson gson = new Gson();
                        List<Map> items = null;
                        try {
                            String s2j = NBSGsonInstrumentation.toJson(gson, itemsObj);
                            Type type = new TypeToken<List<Map>>() {
                            }.getType();
                            items = (List<Map>) NBSGsonInstrumentation.fromJson(gson, s2j, type);
                        } catch (Exception ex) {
                        }

                        if (items == null || items.isEmpty()) {
                            function.onCallBack(JsonResult.failed(getString(R.string.error_parameter)));
                        } else {
                            List<String> nameList = new ArrayList<>();
                            List itemList = new ArrayList();
                            for (Map item : items) {
                                if (item == null || !(item.get("name") instanceof String)) {
                                    continue;
                                }
                                nameList.add((String) item.get("name"));
                                itemList.add(item);
                            }
                            new AlertDialog.Builder(activity)
                                    .setTitle(title)
                                    .setItems(nameList.toArray(new String[nameList.size()]), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            function.onCallBack(JsonResult.success(itemList.get(which)));
                                        }
                                    }).show();
                        }
                    }
                })
                .registerHandler("setOptionButtons", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {

                        // The callback is kept for later clicks on the header buttons, and each
                        // call replaces it. A null list leaves the header unchanged.
                        menuCallbackFunction = function;
                        Object btns = params.get("btns");
                        Gson gson = new Gson();
                        String s2j = NBSGsonInstrumentation.toJson(gson, btns);
                        Type type = new TypeToken<List<WebviewButton>>() {
                        }.getType();
                        List<WebviewButton> webviewButtonList =
                                (List<WebviewButton>) NBSGsonInstrumentation.fromJson(gson, s2j, type);
                        if (webviewButtonList != null) {
                            int size = webviewButtonList.size();
                            if (rightOptionIcon == null || rightOptionTextView == null
                                    || rightMenuIcon == null || rightMenuTextView == null) {
                                return;
                            }
                            // All four views are hidden first, so sending an empty list clears the
                            // header.
                            rightOptionIcon.setVisibility(View.GONE);
                            rightOptionTextView.setVisibility(View.GONE);
                            rightMenuIcon.setVisibility(View.GONE);
                            rightMenuTextView.setVisibility(View.GONE);

                            // Buttons past the second are ignored.
                            if (size > 0) {//第一个按钮显示在右侧选项位置
                                WebviewButton webviewButton = webviewButtonList.get(0);
                                setMenuOptionBtn(webviewButton, rightOptionIcon, rightOptionTextView);
                            }

                            if (size > 1) {//第二个按钮显示在右侧菜单位置
                                WebviewButton webviewButton = webviewButtonList.get(1);
                                setMenuOptionBtn(webviewButton, rightMenuIcon, rightMenuTextView);
                            }
                        }
                    }
                })
                .registerHandler("wifi", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        if (wifiManager == null) {
                            wifiManager = getWifiManager();
                        }
                        // Fails when Wi-Fi is off, when the BSSID or SSID is empty, or when the
                        // BSSID equals EMPTY_BSSID. Only in the remaining case does it reply with
                        // both values.
                        if (!wifiManager.isWifiEnabled()) {
                            function.onCallBack(JsonResult.failed(getString(R.string.error_wifi_connect_not_open)));
                        } else {
                            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                            String bssid = connectionInfo.getBSSID();
                            // getSSID reads the network name from the same WifiInfo.
                            String ssid = getSSID(connectionInfo);
                            if (TextUtils.isEmpty(bssid) || TextUtils.isEmpty(ssid)) {
                                function.onCallBack(JsonResult.failed(getString(R.string.error_connect_wifi)));
                            } else if (EMPTY_BSSID.equals(bssid)) {
                                function.onCallBack(JsonResult.failed(getString(R.string.tip_notfound_wifi_bssid)));
                            } else {
                                Map<String, Object> map = new HashMap<>();
                                map.put("bssid", bssid);
                                map.put("ssid", ssid);
                                function.onCallBack(JsonResult.success(map));
                            }
                        }
                    }
                })
                .registerHandler("currentLocation", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // Needs either the fine or the coarse location permission. It does not
                        // request one; it fails with ERROR_LOCATION_MISSING_PERMISSIONS instead.
                        if (locationManager == null) {
                            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        }
                        if (ActivityCompat.checkSelfPermission(BaseWebViewActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(BaseWebViewActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            function.onCallBack(JsonResult.failed(getString(R.string.ERROR_LOCATION_MISSING_PERMISSIONS)));
                        } else {
                            // Only cached fixes are read, and no new location request is made. The
                            // order is: GPS if it is enabled, then the network provider, then the
                            // best enabled provider for the criteria. A device with no cached fix
                            // replies ERROR_LOCATION_TEXT.
                            Location location = null;
                            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            }

                            if (location == null) {
                                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            }

                            if (location == null) {
                                if (criteria == null) {
                                    criteria = new Criteria();
                                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                                    criteria.setAltitudeRequired(false);
                                    criteria.setBearingRequired(false);
                                    criteria.setCostAllowed(true);
                                    criteria.setPowerRequirement(Criteria.POWER_LOW);
                                }
                                String provider = locationManager.getBestProvider(criteria, true);
                                if (provider != null) {
                                    location = locationManager.getLastKnownLocation(provider);
                                }
                            }
                            if (location != null) {
                                Map<String, Object> data = new HashMap<>();
                                // The coordinates pass through
                                // CoordinateTransformUtils.wgs84togcj02 before they are returned.
                                // The latitude comes from the getLantitude getter, spelled as it
                                // stands.
                                LngLat locationCoordinate = CoordinateTransformUtils.wgs84togcj02(location.getLongitude(), location.getLatitude());
                                data.put("longitude", locationCoordinate.getLongitude());
                                data.put("latitude", locationCoordinate.getLantitude());
                                function.onCallBack(JsonResult.success(data));
                            } else {
                                function.onCallBack(JsonResult.failed(getString(R.string.ERROR_LOCATION_TEXT)));
                            }
                        }
                    }
                })
                .registerHandler("takeImage", new BridgeHandler<Object>() {
                    @Override
                    public void handler(JsParams params, final CallBackFunction<Object> function) {
                        //选择图片上传
                        callBackFunctionHandlerMap.put(UPLOAD_IMAGE_CALL_BACK_FUNC_KEY, function);
                        // The callback is stored under a fixed key before anything starts, so a
                        // second takeImage before the first finishes replaces it. "camera" maps to
                        // 1 and "photo" maps to 0; any other non-empty option fails. With no
                        // option, a chooser appears.
                        String option = params.getString("option");

                        if (!TextUtils.isEmpty(option)) {
                            if ("camera".equals(option)) {
                                doTake(params, 1);
                            } else if ("photo".equals(option)) {
                                doTake(params, 0);
                            } else {
                                function.onCallBack(JsonResult.failed(getString(R.string.error_parameter)));
                            }
                        } else {
                            new AlertDialog
                                    .Builder(activity)
                                    .setItems(getResources().getStringArray(R.array.imageChoiceItems), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The row index goes straight to doTake, so row 0 of
                                            // imageChoiceItems picks from the gallery and any
                                            // other row uses the camera. This depends on the order
                                            // of that array.
                                            doTake(params, which);
                                            dialog.dismiss();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancelling the chooser replies cancel. The stored
                                            // upload callback stays in the map until a later
                                            // upload or cancel removes it.
                                            function.onCallBack(JsonResult.cancel(null));
                                        }
                                    })
                                    .show();
                        }
                    }

                    // Mode 0 picks from the gallery through a chooser. For any other mode, the
                    // framing mode "idcard" or "bankcard" opens CameraActivity with the page's
                    // hint message and expects a Uri back. Every other framing mode uses the
                    // system camera and writes to IMAGE_OUTPUT_FILE.
                    private void doTake(JsParams jsParams, int which) {

                        Intent intent;
                        int requestCode;
                        if (which == 0) {
                            intent = new Intent(Intent.ACTION_PICK, null);
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            intent = Intent.createChooser(intent, getString(R.string.title_choose_app));
                            requestCode = PICK_IMAGE_REQUEST_CODE;//选择图片
                        } else {
                            String framingMode = jsParams.getString("framingMode", DEFAULT_FRAMING_MODE);
                            switch (framingMode) {
                                case "idcard":
                                case "bankcard":
                                    intent = new Intent(activity, CameraActivity.class);
                                    intent.putExtra("FRAMING_MODE", framingMode);
                                    intent.putExtra("RECTANG_TEXT_HINT", jsParams.getString("message"));
                                    requestCode = CAMERA_CROP_IMAGE_REQUEST_CODE;
                                    break;
                                default:
                                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(IMAGE_OUTPUT_FILE));//指定输出文件
                                    requestCode = CAMERA_IMAGE_REQUEST_CODE;
                                    break;
                            }
                        }
                        // Stored just before launching, so uploadImage later reads quality, size,
                        // mode, url and extParams from this call.
                        lastJsParams = jsParams;
                        startActivityForResult(intent, requestCode);

                    }
                })
                .registerHandler("browseImage", new BridgeHandler<Object>() {
                    @Override
                    public void handler(JsParams params, final CallBackFunction<Object> function) {
                        // The paths are read under "woquimage", and the index defaults to 0. A
                        // missing or empty list does nothing, and this handler never replies.
                        List<String> imageList = params.getStringArrayList("woquimage");
                        if (imageList != null && imageList.size() > 0) {
                            int size = imageList.size();
                            Intent intent = new Intent(activity, ImageGalleryActivity.class);
                            intent.putExtra("images", imageList.toArray(new String[size]));
                            intent.putExtra("index", params.getInteger("index", 0));
                            startActivity(intent);
                            // No enter animation is used, and this Activity plays woqu_fade_in as
                            // it leaves.
                            overridePendingTransition(0, R.anim.woqu_fade_in);
                        }
                    }
                })
                .registerHandler("getMobileId", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // Replies with the id that Installation.id() returns.
                        String uuid = Installation.id();
                        function.onCallBack(JsonResult.success(uuid));
                    }
                })
                .registerHandler("getUserAgentInfo", new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {
                        // The appVersion is the fixed text "1.0.0" and does not follow the package
                        // version. The osVersion comes from Build.VERSION.RELEASE.
                        Map<String, Object> map = new HashMap<>();
                        map.put("appVersion", "1.0.0");
                        map.put("os", "android");
                        map.put("osVersion", Build.VERSION.RELEASE);
                        function.onCallBack(JsonResult.success(map));
                    }
                })
                .setDefaultHandler(new BridgeHandler() {
                    @Override
                    public void handler(JsParams params, CallBackFunction function) {

                        // Any name not registered above shows a notice that cannot be cancelled.
                        // The unSupport reply goes out at once, without waiting for OK.
                        new AlertDialog.Builder(activity)
                                .setTitle("提示")
                                .setMessage(R.string.app_version_not_support)
                                .setPositiveButton(R.string.btn_ok_text, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        function.onCallBack(JsonResult.unSupport());
                    }
                });
    }

    /**
     * 绑定requestCode和回调方法，并以该requestCode打开新Activity
     *
     * @param intent           打开新Activity的Intent
     * @param requestCode      请求码
     * @param callbackFunction 回调方法
     */
    protected void bindCallbackFunctionForResult(Intent intent, int requestCode,
                                                 CallBackFunction callbackFunction) {

        // The callback is registered twice. One entry uses a generated key carried in the Intent
        // and is used on RESULT_OK. The other uses the requestCode and is used on RESULT_CANCELED.
        // Only one entry exists per requestCode, so opening again with the same code replaces the
        // earlier one in that map.
        bindCallbackFunction(intent, callbackFunction);
        requestCallBackFunctionHandlerMap.put(requestCode, callbackFunction);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 生成回调Key并绑定回调方法，Key随intent传递
     *
     * @param intent           打开新Activity的Intent
     * @param callbackFunction 回调方法
     */
    protected void bindCallbackFunction(Intent intent,
                                        CallBackFunction callbackFunction) {

        // The key rides in the Intent under CALL_BACK_KEY. A child that returns its launch Intent
        // as the result, as closePageWithData does, therefore sends the key back.
        String callBackFunctionHandlerKey = generateCallbackKey();
        callBackFunctionHandlerMap.put(callBackFunctionHandlerKey, callbackFunction);
        intent.putExtra(CALL_BACK_KEY, callBackFunctionHandlerKey);
    }

    /**
     * 根据回调函数Key获取方法
     *
     * @param callBackKey 回调函数Key
     * @return 回调函数
     */
    protected CallBackFunction getCallBackFunction(String callBackKey) {
        // The one-argument form removes the entry, so each keyed callback is found at most once.
        return getCallBackFunction(callBackKey, true);
    }

    /**
     * 根据回调函数Key获取方法
     *
     * @param callBackKey    回调函数Key
     * @param isRemoveOption 获取后是否删除该方法
     * @return 回调函数
     */
    protected CallBackFunction getCallBackFunction(String callBackKey, boolean isRemoveOption) {
        // ConcurrentHashMap rejects null keys with a NullPointerException. This guard therefore
        // returns null for a null or empty key before the map is touched.
        if (TextUtils.isEmpty(callBackKey)) {
            return null;
        }

        CallBackFunction callbackFunction = callBackFunctionHandlerMap.get(callBackKey);
        // The entry is removed only when it exists and removal was asked for. The pass-through
        // form leaves it for later use.
        if (callbackFunction != null && isRemoveOption) {
            callBackFunctionHandlerMap.remove(callBackKey);
        }

        return callbackFunction;
    }

    protected CallBackFunction getRequestCallBackFunction(int requestCode) {
        // Gets and removes the entry in one step. A missing code returns null.
        CallBackFunction callBackFunction = requestCallBackFunctionHandlerMap.get(requestCode);
        requestCallBackFunctionHandlerMap.remove(requestCode);
        return callBackFunction;
    }

    /*
     * 生成callback function key String
     */
    private String generateCallbackKey() {
        // The counter is read and then incremented. For example, the third call at time T gives
        // "cb_3_T". The counter keeps keys distinct even when two are made in the same
        // millisecond.
        return "cb_" + (uniqueId++) + "_" + System.currentTimeMillis();
    }

    /**
     * 设置标题
     *
     * @param strResId 标题String Resource id
     */
    protected void setHeaderTitle(int strResId) {

        // Only values greater than 0 are looked up, so the default 0 from getHeaderTitle sets
        // nothing.
        if (strResId > 0) {
            setHeaderTitle(getString(strResId));
        }

    }

    /**
     * 设置标题
     *
     * @param title 标题
     */
    protected void setHeaderTitle(String title) {

        // Does nothing if called before initView has bound the header views.
        if (headerTitleTextView != null) {
            headerTitleTextView.setText(title);
        }
    }


    /**
     * 弹出菜单
     *
     * @param v 锚点View
     */
    public void showPopup(View v, WebviewButton webviewButton) {
        // Each sub-button becomes one menu item showing its name. A blank View set as the action
        // view carries the sub-button in its tag, so onMenuItemClick can hand it to
        // doClickOptionBtn. With no menus, an empty popup still shows.
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        List<WebviewButton> menus = webviewButton.getMenus();
        if (menus != null && menus.size() > 0) {
            for (WebviewButton menu : menus) {
                MenuItem menuItem = popup.getMenu().add(menu.getName()).setActionView(new View(this));
                View actionView = menuItem.getActionView();
                actionView.setTag(menu);
            }
        }
        popup.show();
    }

    /**
     * 跳转Web
     *
     * @param url 地址
     */
    protected void toWebView(String url) {
        // Goes through WoquSdk.open. The two-argument form below instead opens WebViewActivity
        // directly with the url as given.
        WoquSdk.open(this, url);
    }

    /**
     * 跳转Web
     *
     * @param url   地址
     * @param title 标题
     */
    protected void toWebView(String url, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(URL_KEY, url);

        // A null title leaves the extra unset, while an empty string is still passed.
        if (title != null) {
            intent.putExtra(TITLE_KEY, title);
        }
        startActivity(intent);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Sends the tapped sub-button through the same path as a header click, and always reports
        // the click as handled.
        NBSActionInstrumentation.onMenuItemClickEnter(item, this);
        View actionView = item.getActionView();
        doClickOptionBtn(actionView);
        NBSActionInstrumentation.onMenuItemClickExit();
        return true;
    }

    private String format(long timeInMillis, String format) {
        // Builds a new SimpleDateFormat on each call with the page's pattern and the default
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(timeInMillis));
    }

    /**
     * 头部初始化
     */
    private void headerInit() {

        if (headerTitleTextView != null) {
            // Applies the subclass title only when headerTitleTextView is bound and the id is
            // greater than 0.
            int headerTitleResId = getHeaderTitle();
            if (headerTitleResId > 0) {
                headerTitleTextView.setText(headerTitleResId);
            }
        }
    }

    /**
     * 设置选项按钮
     *
     * @param iconImageView 图片按钮
     * @param textView      文字按钮
     */
    private void setMenuOptionBtn(WebviewButton webviewButton, ImageView
            iconImageView, TextView textView) {
        // The icon URL is resolved through ImageUtils.getUrlWithHost. An icon wins over a name,
        // and with neither both views stay hidden.
        String name = webviewButton.getName();
        String icon = ImageUtils.getUrlWithHost(webviewButton.getIcon());

        iconImageView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(icon)) {
            Picasso.with(this).load(icon).into(iconImageView);
            iconImageView.setVisibility(View.VISIBLE);
        } else if (!TextUtils.isEmpty(name)) {
            textView.setText(name);
            textView.setVisibility(View.VISIBLE);
        }

        // Both views get the same button as their tag, so a click on either one reaches
        // doClickOptionBtn with this button.
        iconImageView.setTag(webviewButton);
        textView.setTag(webviewButton);
    }


    /**
     * 右上角按钮点击事件
     *
     * @param v 被点击的View
     */
    private void doClickOptionBtn(View v) {
        // Views without a WebviewButton tag are ignored. "web_view" opens the url when it is not
        // empty, "refresh" reloads the page, and "callback" reports the key. An unknown actionType
        // does nothing. With no actionType, the sub-menu popup is shown.
        Object tag = v.getTag();

        if (tag != null && tag instanceof WebviewButton) {
            WebviewButton webviewButton = ((WebviewButton) tag);

            String actionType = webviewButton.getActionType();
            String url = webviewButton.getUrl();
            if (!TextUtils.isEmpty(actionType)) {
                switch (actionType) {
                    case "web_view":
                        if (!TextUtils.isEmpty(url)) {
                            toWebView(url);
                        }
                        break;
                    case "refresh":
                        webViewContainer.reload();
                        break;
                    case "callback":
                        if (menuCallbackFunction != null) {
                            List<WebviewButton> menus = webviewButton.getMenus();
                            if (menus != null && menus.size() > 0) {
                                showPopup(v, webviewButton);
                            }
                            // The key is sent even when a popup opens, so the page hears first
                            // about the top-level click and later about the chosen item. Nothing
                            // is sent if setOptionButtons never ran.
                            menuCallbackFunction.onCallBack(
                                    JsonResult.success(webviewButton.getKey(), false));
                        }
                        break;
                }
            } else {
                showPopup(v, webviewButton);
            }
        }
    }

    /**
     * 头部左侧按钮点击时调用
     *
     * @param v View
     */
    protected void onHeaderLeftBtnClick(View v) {
        // Finishes without setResult, so the opener sees RESULT_CANCELED and its openPageWithData
        // callback replies cancel.
        finish();
    }


    @Override
    protected boolean needRegisterSetBackDataForOpener() {
        return true;
    }

    @Override
    protected void onSetBackDataForOpenerReceive(String key, Object data) {
        // The base class runs first. The key is then looked up in the map filled by onBroadcast.
        // Unregistered keys are ignored, and the callback stays for later broadcasts.
        super.onSetBackDataForOpenerReceive(key, data);
        if (callBackFunctionMap.containsKey(key)) {
            callBackFunctionMap.get(key).onCallBack(JsonResult.success(data, false));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        CallBackFunction callBackFunction;
        // On RESULT_OK, the callback is found and removed through the key echoed in the result
        // Intent. The image flows carry no key; they reply through the fixed upload key inside
        // uploadImage or notifyUploadImageFailed.
        if (resultCode == RESULT_OK) {
            String key = null;
            if (data != null) {
                key = data.getStringExtra(CALL_BACK_KEY);
                callBackFunction = getCallBackFunction(key);
            } else {
                callBackFunction = null;
            }

            Serializable resultData = null;
            // These options are used only for the camera file. An inSampleSize of 2 decodes at
            // half width and half height; for example, 4000x3000 becomes 2000x1500.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            switch (requestCode) {
                case PICK_IMAGE_REQUEST_CODE:
                    if (data != null) {
                        try {
                            // The gallery image is loaded at full size from its content Uri.
                            final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                            uploadImage(bitmap);
                        } catch (Exception ex) {
                            notifyUploadImageFailed();
                        }
                    }
                    break;
                case CAMERA_IMAGE_REQUEST_CODE:
                    try {
                        Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(IMAGE_OUTPUT_FILE.getPath(), options);
                        uploadImage(bitmap);
                    } catch (Exception ex) {
                        notifyUploadImageFailed();
                    }
                    break;
                case WEBVIEW_REQUEST_CODE://打开H5页面的返回数据OpenWebView
                    if (callBackFunction != null) {
                        // Result data is read only when a keyed callback was found. A result with
                        // no "result_data" sends nothing.
                        resultData = data.getSerializableExtra("result_data");
                    }
                    break;
                case CAMERA_CROP_IMAGE_REQUEST_CODE:
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // CameraActivity returns a Uri under the "data" extra. If that Uri is
                            // missing, nothing is sent.
                            Uri uri = extras.getParcelable("data");
                            if (uri != null) {
                                try {
                                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                                    uploadImage(bitmap);
                                } catch (Exception ex) {
                                    notifyUploadImageFailed();
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Only the page-result branch sets resultData. The image branches reply from
            // uploadImage.
            if (callBackFunction != null && resultData != null) {
                callBackFunction.onCallBack(JsonResult.success(resultData));
            }
        } else if (resultCode == RESULT_CANCELED) {
            // On cancel, the requestCode entry is checked first; openPageWithData is what fills
            // it. The three image codes fall back to the fixed upload key. Other result codes send
            // nothing, and super runs last in every case.
            callBackFunction = getRequestCallBackFunction(requestCode);
            if (callBackFunction == null && (requestCode == PICK_IMAGE_REQUEST_CODE
                    || requestCode == CAMERA_IMAGE_REQUEST_CODE
                    || requestCode == CAMERA_CROP_IMAGE_REQUEST_CODE)) {
                callBackFunction = getCallBackFunction(UPLOAD_IMAGE_CALL_BACK_FUNC_KEY);
            }
            if (callBackFunction != null) {
                callBackFunction.onCallBack(JsonResult.cancel(getString(R.string.cancel_operating_text)));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 上传图片
     *
     * @param bitmap 待上传的图片
     */
    private void uploadImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        String framingMode = lastJsParams.getString("framingMode", DEFAULT_FRAMING_MODE);
        Boolean isOriginal = lastJsParams.getBoolean("isOriginal", true);
        int imageQuality = COMPRESS_QUALITY;
        // A quality q with 0 < q ≤ 1 becomes a percentage, so 0.55 gives 55. Anything else keeps
        // 80.
        Float quality = lastJsParams.getFloat("quality", 0f);
        String url = lastJsParams.getString("url");
        if (quality > 0 && quality <= 1) {
            imageQuality = Math.round(quality * 100);
        }

        // Resizing happens only when isOriginal is true (the default) and the framing mode is
        // "normal". Images from idcard or bankcard framing keep their size.
        if (isOriginal && DEFAULT_FRAMING_MODE.equals(framingMode)) {
            String mode = lastJsParams.getString("mode");
            ImageScaleModeEnum scaleModeEnum = ImageScaleModeEnum.getByValue(mode);
            // Auto mode, used when the mode is missing or unknown, scales by the longer side. A
            // landscape image uses WIDTH, and a portrait or square image uses HEIGHT.
            if (scaleModeEnum.isAuto()) {
                if (width > height) {
                    scaleModeEnum = ImageScaleModeEnum.WIDTH;
                } else {
                    scaleModeEnum = ImageScaleModeEnum.HEIGHT;
                }
            }

            // A size of 0 or less falls back to 2000. Images are only shrunk, never enlarged. For
            // example, 3000x2000 with WIDTH and size 2000 gives scale 0.667, width 2000 and height
            // (int) 1333.3 = 1333. FIXED leaves both sides as they are.
            int size = lastJsParams.getInteger("size", DEFAULT_SCALE_VALUE);
            if (size <= 0) {
                size = DEFAULT_SCALE_VALUE;
            }

            if (scaleModeEnum == ImageScaleModeEnum.WIDTH) {
                if (size < width) {
                    double scale = size * 1.0 / width;
                    width = size;
                    height = (int) (height * scale);
                }
            } else if (scaleModeEnum == ImageScaleModeEnum.HEIGHT) {
                if (size < height) {
                    double scale = size * 1.0 / height;
                    height = size;
                    width = (int) (width * scale);
                }
            }
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        // The callback is taken out of the map here. This one reference then carries the request
        // notice and then the final success or failure.
        final CallBackFunction callBack = getCallBackFunction(UPLOAD_IMAGE_CALL_BACK_FUNC_KEY);
        try {
            fos = new FileOutputStream(UPLOAD_IMAGE_FILE);
            bos = new BufferedOutputStream(fos);
            // Writes the scaled bitmap as JPEG at the chosen quality into UPLOAD_IMAGE_FILE.
            Bitmap.createScaledBitmap(bitmap, width, height, true)
                    .compress(Bitmap.CompressFormat.JPEG, imageQuality, bos);
            bos.flush();
            if (callBack != null) {
                // The request() notice goes out after the file is written and before the upload
                // starts.
                callBack.onCallBack(JsonResult.request());
            }

            Object extParams = lastJsParams.get("extParams");
            Map<String, Object> extParamsMap = new HashMap<>();
            // A Map of extParams is copied. Anything else is replaced by an empty map.
            if (extParams instanceof Map) {
                extParamsMap = new HashMap<>((Map) extParams);
            }

            // The upload replies later. Success carries the server's map, and failure carries its
            // message.
            RemoteApiClient.uploadImage(url, UPLOAD_IMAGE_FILE, extParamsMap, new RemoteApiClient.ResponseHandler<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> imageResult) {
                    if (callBack != null) {
                        callBack.onCallBack(JsonResult.success(imageResult));
                    }
                }

                @Override
                public void onFailure(String message) {
                    if (callBack != null) {
                        callBack.onCallBack(JsonResult.failed(message));
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while writing the file or starting the upload replies
            // error_upload_file_msg.
            if (callBack != null) {
                callBack.onCallBack(JsonResult.failed(getString(R.string.error_upload_file_msg)));
            }
        } finally {
            if (bos != null) {
                try {
                    // Closing the buffered stream also closes the FileOutputStream under it.
                    bos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void notifyUploadImageFailed() {
        // Takes out the pending upload callback and fails it. If none is pending, nothing happens.
        CallBackFunction callBack = getCallBackFunction(UPLOAD_IMAGE_CALL_BACK_FUNC_KEY);
        if (callBack != null) {
            callBack.onCallBack(JsonResult.failed(getString(R.string.error_upload_file_msg)));
        }
    }

    /**
     * Maps the page's "mode" text to a scaling rule in uploadImage. WIDTH and HEIGHT cap one side.
     * FIXED skips resizing. AUTO picks the longer side.
     */
    private enum ImageScaleModeEnum {
        AUTO("auto"),
        WIDTH("width"),
        HEIGHT("height"),
        FIXED("fixed");

        private String value;

        ImageScaleModeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static ImageScaleModeEnum getByValue(String value) {
            // Matching is exact and case-sensitive. A null, empty or unknown value gives AUTO; for
            // example, "Width" gives AUTO.
            if (!TextUtils.isEmpty(value)) {
                for (ImageScaleModeEnum isme : ImageScaleModeEnum.values()) {
                    if (value.equals(isme.getValue())) {
                        return isme;
                    }
                }

                return AUTO;
            } else {
                return AUTO;
            }
        }

        public boolean isAuto() {
            return this == AUTO;
        }
    }
}
