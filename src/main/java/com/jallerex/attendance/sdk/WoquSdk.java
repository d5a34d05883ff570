/*
 * Keeps static SDK state that a successful init sets: the Application context, the config and the
 * host callback. open uses that state to open a web page: it builds a form from the config key,
 * the callback's identity values and any extra parameters, posts it to host plus auth path, and
 * starts WebViewActivity on the URL that comes back. A stack of live BaseActivity instances is
 * pushed on create and trimmed on destroy, so closeActivityToFlag can finish a run of them by
 * flag. Static setters share a per-domain cookie map and the exempt-login and new-task flags.
 */
package com.jallerex.attendance.sdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.jallerex.attendance.sdk.activity.BaseActivity;
import com.jallerex.attendance.sdk.activity.WebViewActivity;
import com.jallerex.attendance.sdk.api.RemoteApiClient;
import com.jallerex.attendance.sdk.utils.ToastUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/**
 * 入口类
 */
public class WoquSdk {

    /**
     * Charset name passed to URLEncoder.encode for every value that open puts into the request.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * Holds the Application given to the first successful init; later inits do not replace it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static WoquCallback callback;
    private static WoquConfig config;
    /**
     * Activity 管理堆栈
     */
    private static final Stack<BaseActivity> activityStack = new Stack<>();
    /**
     * 当前的 Activity
     */
    private static BaseActivity currentActivity;
    /**
     * 是否免登录
     */
    private static boolean isExemptLogin = false;
    /**
     * 初始化结果
     */
    private static boolean isInit = false;

    /**
     * 是否需要创建跟 Task
     */
    private static boolean needNewTask = true;

    /**
     * Cookies keyed by domain; syncCookie writes to it and getCookies hands out this same map
     * object.
     */
    private static Map<String, String> cookieMap = new HashMap<>();

    /**
     * SDK 初始化
     *
     * @param context  Application
     * @param config   WoquConfig
     * @param callback WoquCallback
     */
    public static synchronized void init(Application context, WoquConfig config, WoquCallback callback) {
        // All three arguments must be non-null; otherwise nothing is stored and isInit keeps
        // whatever value it had before.
        if (context != null && config != null && callback != null) {
            isInit = true;
            WoquSdk.config = config;
            WoquSdk.callback = callback;
            // A repeated init replaces config and callback but keeps the first context and does
            // not call RemoteApiClient.init again.
            if (WoquSdk.context == null) {
                WoquSdk.context = context;
                RemoteApiClient.init(context);
            }
        } else {
            Log.e("-----------", "SDK初始化失败----------");
        }

    }

    /**
     * 返回 Application Context
     *
     * @return Context
     */
    public static Context getContext() {
        return context;
    }

    /**
     * 返回当前的 local
     *
     * @return Locale
     */
    public static Locale getLocal() {
        return Locale.getDefault();
    }

    /**
     * Pushes on every call, so an activity registered twice sits in the stack twice and
     * clearCurrentActivity removes one copy per call.
     */
    public static void setCurrentActivity(BaseActivity currentActivity) {
        WoquSdk.currentActivity = currentActivity;
        activityStack.push(currentActivity);
    }

    public static void clearCurrentActivity(BaseActivity currentActivity) {
        if (currentActivity == null) {
            return;
        }
        if (currentActivity == WoquSdk.currentActivity) {
            WoquSdk.currentActivity = null;
        }
        int size = activityStack.size();
        BaseActivity activity;
        int index = -1;
        // Scans from the top and compares by identity, so only the most recently pushed copy of
        // the activity is removed.
        for (int i = size - 1; i >= 0; i--) {
            activity = activityStack.get(i);
            if (activity == currentActivity) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            activityStack.remove(index);
        }
    }

    /**
     * 根据 Activity 标识释放 Activity
     *
     * @param flag        String
     * @param closeSelf   boolean 是否关闭栈顶的 Activity
     * @param closeTarget boolean 是否关闭标识对应的 Activity
     * @param global      boolean 是否从栈底开始查找
     * @return boolean 是否成功
     */
    public static boolean closeActivityToFlag(String flag, boolean closeSelf, boolean closeTarget, boolean global) {
        // Returns false for a null or empty flag, an empty stack, or, further down, when no
        // activity carries the flag.
        if (TextUtils.isEmpty(flag) || activityStack.isEmpty()) {
            return false;
        }
        int index = -1;
        int size = activityStack.size();
        // With global the scan runs from the bottom and the oldest match wins; otherwise it runs
        // from the top and the newest match wins, e.g. flags [A, B, A, C] give index 0 when global
        // and 2 when not.
        int start = global ? 0 : size - 1;
        for (int i = start; global ? i < size : i >= 0; i += global ? 1 : -1) {
            BaseActivity activity = activityStack.get(i);
            String key = activity.getFlag();
            if (flag.equals(key)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            BaseActivity tag = null;
            // finalIndex is the lowest stack position that gets popped; e.g. size 4 and index 1
            // pop positions 3 and 2 when closeTarget is false, and also position 1 when it is
            // true.
            int finalIndex = closeTarget ? index : index + 1;
            for (int i = size - 1; i >= finalIndex; i--) {
                BaseActivity activity = activityStack.pop();
                if (activity != null) {
                    // When closeSelf is false, the first non-null activity popped, which is the
                    // top one, is held in tag instead of being finished; every later one is
                    // finished.
                    if (closeSelf || tag != null) {
                        try {
                            // Exceptions from finish are swallowed so the remaining popped
                            // activities are still processed.
                            activity.finish();
                        } catch (Exception ignore) {
                        }
                    } else {
                        tag = activity;
                    }
                }
            }
            // The spared top activity is pushed back so it stays on top of what remains of the
            // stack.
            if (tag != null) {
                activityStack.push(tag);
            }
            return true;
        }
        return false;
    }

    /**
     * 打开重定向页面
     *
     * @param context Activity
     * @param url     Url
     */
    public static void open(final Context context, String url) {
        // Before a successful init, open only logs; no request is sent and errorCallback is not
        // called.
        if (!isInit) {
            Log.e("-----------", "SDK未初始化----------");
        } else {
            String authUrl = getHost() + config.getAuthUrl();
            try {
                // If any step here throws, the request is abandoned, errorCallback is invoked and
                // the exception is logged.
                String sdkKey = URLEncoder.encode(getKey(), UTF_8);

                // Identity values are read from the callback on each call to open, so changes on
                // the host side take effect on the next open.
                String companyId = URLEncoder.encode(getCompanyId(), UTF_8);
                String employeeId = URLEncoder.encode(getEmployeeId(), UTF_8);
                String token = URLEncoder.encode(getToken(), UTF_8);
                String redirectUrl = URLEncoder.encode(url, UTF_8);
                String apiType = "json";
                RequestParams requestParams = new RequestParams("sdkCode", sdkKey,
                        "companyId", companyId, "employeeId", employeeId,
                        "token", token, "url", redirectUrl, "apiType", apiType);
                // The test entry is added only while exempt login is switched on through
                // setIsExemptLogin.
                if (getIsExemptLogin()) {
                    requestParams.put("test", Boolean.valueOf(true));
                }
                // Extra parameters from the callback are added after the fixed ones, each value
                // URL-encoded; a null value makes URLEncoder.encode throw, which sends control to
                // the catch below.
                Map<String, String> parameters = parameters();
                if (parameters != null) {
                    for (Map.Entry<String, String> item : parameters.entrySet()) {
                        String  re = URLEncoder.encode(item.getValue(), UTF_8);
                        requestParams.put(item.getKey(),re);
                    }
                }

                // The response is read as a String and treated as the page URL to open.
                RemoteApiClient.post(authUrl, requestParams, new RemoteApiClient.ResponseHandler<String>() {

                    @Override
                    public void onSuccess(String data) throws Exception {
                        Intent intent = new Intent(context, WebViewActivity.class);
                        // A relative URL from the server is resolved against the configured host
                        // by getAbsoluteUrl.
                        intent.putExtra("url", getAbsoluteUrl(data));
                        // NEW_TASK is added only while needNewTask is true, and it is then
                        // cleared. Android needs this flag when an activity is started from a
                        // non-Activity context, so later opens from such a context depend on
                        // setNeedNewTask(true) being called again.
                        if (isNeedNewTask()) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            setNeedNewTask(false);
                        }
                        context.startActivity(intent);
                    }

                    @Override
                    public void onFailure(String message) {
                        // A failure only shows the message as a short toast; errorCallback is not
                        // called on this path.
                        ToastUtils.showShortToast(message);
                    }

                }, String.class);
            } catch (Exception e) {
                errorCallback();
                Log.e("---", e.getMessage());
            }

        }
    }


    /**
     * 返回 Key
     *
     * @return String
     */
    public static String getKey() {
        // This getter and the callback getters below dereference config and callback, so calling
        // them before a successful init throws NullPointerException.
        return config.getKey();
    }


    /**
     * 返回 Host
     *
     * @return String
     */
    public static String getHost() {
        return config.getHost();
    }

    /**
     * 返回 CompanyId
     *
     * @return String
     */
    public static String getCompanyId() {
        return callback.companyId();
    }


    /**
     * 返回 EmployeeId
     *
     * @return String
     */
    public static String getEmployeeId() {
        return callback.employeeId();
    }

    /**
     * 返回 token
     *
     * @return String
     */
    public static String getToken() {
        return callback.token();
    }

    /**
     * 返回 Headers
     *
     * @return Map<>
     */
    public static Map<String, String> headers() {
        return callback.headers();
    }

    /**
     * 返回 Parameters
     *
     * @return Map<>
     */
    public static Map<String, String> parameters() {
        return callback.parameters();
    }

    /**
     * 错误回调
     */
    public static void errorCallback() {
        callback.errorCallback();
    }

    /**
     * 设置是否免登录
     *
     * @param ExemptLogin 是否免登录
     */
    public static void setIsExemptLogin(boolean ExemptLogin) {
        WoquSdk.isExemptLogin = ExemptLogin;
    }

    /**
     * 返回 WoquConfig
     *
     * @return WoquConfig
     */
    public static WoquConfig getConfig() {
        return config;
    }

    /**
     * 返回免登录是否开启
     *
     * @return 是否免登录
     */
    public static boolean getIsExemptLogin() {
        return isExemptLogin;
    }

    /**
     * Starts as true, so the first successful open adds NEW_TASK.
     */
    public static boolean isNeedNewTask() {
        return needNewTask;
    }

    public static void setNeedNewTask(boolean needNewTask) {
        WoquSdk.needNewTask = needNewTask;
    }

    /**
     * A null or empty domain is ignored; an existing domain is overwritten with the latest cookie,
     * which may be null.
     */
    public static void syncCookie(String domain, String cookie) {
        if (!TextUtils.isEmpty(domain)) {
            cookieMap.put(domain, cookie);
        }
    }

    public static Map<String, String> getCookies() {
        return cookieMap;
    }

    private static String getAbsoluteUrl(String url) {
        return !url.startsWith("http://") && !url.startsWith("https://") ? getHost() + url : url;
    }

}
