/*
 * Lets page scripts call registered native handlers and get results back. After each page load the
 * WebViewClient injects BRIDGE_JS. Its callHandler serialises handlerName, data and callbackId and
 * passes them to the Java object exposed under JS_INTERFACE_NAME. That object moves the message to
 * the main thread, dispatchMessage picks a handler, and every result the handler sends goes
 * through sendResponse, which evaluates a script that resolves the stored page callback. An
 * optional SwipeRefreshLayout is enabled only at scroll top and stopped when a page finishes.
 */
package com.jallerex.attendance.sdk.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

/**
 * H5与原生通信的WebView
 * <p>
 * H5通过 WebViewJavascriptBridge.callHandler(name, data, callback) 调用registerHandler注册的方法,
 * 原生通过CallBackFunction回传JsonResult;complete为false的结果不会删除H5的回调。
 */
public class BridgeWebView extends WebView {
    private static final String JS_INTERFACE_NAME = "WoquNativeBridge";

    /**
     * The early return keeps the bridge from being defined twice in one window, and a function
     * passed as data is taken as the callback. Callbacks are keyed 'cb_' + counter + '_' +
     * timestamp and deleted only when a response arrives with complete true, so one id can receive
     * several responses. Without a callback the id is the empty string, which sendResponse
     * ignores.
     */
    private static final String BRIDGE_JS = "(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var callbacks={};var uniqueId=1;"
            + "function callHandler(handlerName,data,responseCallback){"
            + "if(typeof data==='function'){responseCallback=data;data=null;}"
            + "var callbackId='';"
            + "if(responseCallback){callbackId='cb_'+(uniqueId++)+'_'+new Date().getTime();callbacks[callbackId]=responseCallback;}"
            + "window." + JS_INTERFACE_NAME + ".send(JSON.stringify({handlerName:handlerName,data:data,callbackId:callbackId}));}"
            + "function _handleMessageFromNative(message){"
            + "var callback=callbacks[message.responseId];"
            + "if(callback){if(message.complete){delete callbacks[message.responseId];}callback(message.responseData);}}"
            + "window.WebViewJavascriptBridge={callHandler:callHandler,_handleMessageFromNative:_handleMessageFromNative};"
            + "var event=document.createEvent('Events');event.initEvent('WebViewJavascriptBridgeReady');"
            + "event.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(event);"
            + "})();";

    /**
     * Keyed by handler name; registering the same name again replaces the earlier handler.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler;
    /**
     * Bound to the main looper: incoming messages and outgoing scripts are both posted through it,
     * so dispatch and evaluateJavascript run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private boolean pageFinished;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WebViewOnPageStartedCallBack onPageStartedCallBack;
    private WebViewOnPageFinishedCallBack onPageFinishedCallBack;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new BridgeInterface(), JS_INTERFACE_NAME);
        setWebViewClient(new BridgeWebViewClient());
    }

    /**
     * A null handler is ignored rather than removing an existing one; returns this for chaining.
     */
    public BridgeWebView registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
        return this;
    }

    /**
     * 没有注册的方法交给默认handler处理
     */
    public BridgeWebView setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
        return this;
    }

    public void setWebViewOnPageStartedCallBack(WebViewOnPageStartedCallBack callBack) {
        onPageStartedCallBack = callBack;
    }

    public void setWebViewOnPageFinishedCallBack(WebViewOnPageFinishedCallBack callBack) {
        onPageFinishedCallBack = callBack;
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    /**
     * 页面滚动到顶部时才允许下拉刷新
     */
    public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (swipeRefreshLayout != null) {
            // t is the new vertical scroll offset, so pull-to-refresh is active only while the
            // page is scrolled fully to the top.
            swipeRefreshLayout.setEnabled(t == 0);
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatchMessage(String message) {
        JsonObject json;
        try {
            // Malformed text, or JSON that is not an object, is dropped without any response.
            json = new JsonParser().parse(message).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String handlerName = json.has("handlerName") ? json.get("handlerName").getAsString() : null;
        // A JSON null callbackId counts as absent; the empty string BRIDGE_JS sends when there is
        // no callback passes through here and is filtered in sendResponse.
        final String callbackId = json.has("callbackId") && !json.get("callbackId").isJsonNull()
                ? json.get("callbackId").getAsString() : null;
        Map<String, Object> data = null;
        JsonElement dataElement = json.get("data");
        // Only an object payload is kept; arrays, primitives and null reach the handler as an
        // empty JsParams. Gson turns JSON numbers in this untyped map into Double, which JsParams
        // accounts for.
        if (dataElement != null && dataElement.isJsonObject()) {
            data = gson.fromJson(dataElement, new TypeToken<HashMap<String, Object>>() {
            }.getType());
        }
        BridgeHandler handler = handlerName != null ? handlers.get(handlerName) : null;
        // Names without a registered handler fall back to defaultHandler; if there is none, the
        // message is dropped and no response is sent.
        if (handler == null) {
            handler = defaultHandler;
        }
        if (handler == null) {
            return;
        }
        // The handler may call back several times and from any thread; each call becomes one
        // response to the same callbackId.
        handler.handler(new JsParams(data), new CallBackFunction() {
            @Override
            public void onCallBack(JsonResult result) {
                sendResponse(callbackId, result);
            }
        });
    }

    private void sendResponse(String callbackId, JsonResult result) {
        if (TextUtils.isEmpty(callbackId)) {
            return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("responseId", callbackId);
        response.add("responseData", gson.toJsonTree(result));
        // complete is transient in JsonResult, so Gson leaves it out of responseData; it is sent
        // as a separate flag, and a null result counts as complete.
        response.addProperty("complete", result == null || result.isComplete());
        final String script = "if(window.WebViewJavascriptBridge){WebViewJavascriptBridge._handleMessageFromNative("
                + response.toString() + ");}";
        // Posted because handlers may reply off the main thread, while WebView methods must be
        // called on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private class BridgeInterface {
        @JavascriptInterface
        public void send(final String message) {
            // JavascriptInterface methods run on a WebView background thread, so the message moves
            // to the main thread before handlers are touched.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchMessage(message);
                }
            });
        }
    }

    private class BridgeWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageFinished = false;
            if (onPageStartedCallBack != null) {
                onPageStartedCallBack.onStart(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageFinished = true;
            // Each new page starts with a fresh window, so the bridge script is injected on every
            // finished load.
            view.evaluateJavascript(BRIDGE_JS, null);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (onPageFinishedCallBack != null) {
                onPageFinishedCallBack.onFinish(url);
            }
        }
    }
}
