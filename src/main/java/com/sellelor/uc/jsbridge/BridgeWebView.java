/*
 * WebView through which page scripts and native code call each other using JSON messages. After
 * each page load it injects a script that defines window.BeeJSBridge, which sends page calls to
 * native as prefixed console text. handleJSCall and handleJSReturnData take the JSON that follows
 * each prefix. Native replies and native-initiated calls reach the page through dispatchToJS,
 * which runs _handleMessageFromNative on the main thread. Handlers are kept in one map by name,
 * and pending native callbacks in another by callback id.
 */
package com.sellelor.uc.jsbridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sellelor.uc.base.log.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 支持网页与本地互相调用的WebView
 * 网页通过console输出"__JS_CALL_NATIVE_MESSAGE_PREFIX__{handlerName,data,callbackId}"调用本地方法，
 * 本地结果通过window.BeeJSBridge._handleMessageFromNative回传；
 * 本地调用网页时网页通过"__JS_RETURN_DATA_PREFIX__{responseId,responseData}"返回数据
 */
public class BridgeWebView extends WebView {

    private static final String TAG = BridgeWebView.class.getSimpleName();

    private static final String JS_OBJECT = "window.BeeJSBridge";

    // 注入页面的桥接脚本
    private static final String BRIDGE_JS = "(function(){if(window.BeeJSBridge){return;}"
            + "var seq=0,callbacks={},handlers={};"
            + "function send(prefix,obj){console.log(prefix+JSON.stringify(obj));}"
            + "window.BeeJSBridge={"
            + "callHandler:function(name,data,cbs){var id='cb_'+(++seq)+'_'+new Date().getTime();"
            + "callbacks[id]=cbs||{};send('__JS_CALL_NATIVE_MESSAGE_PREFIX__',{handlerName:name,data:data,callbackId:id});},"
            + "registerHandler:function(name,fn){handlers[name]=fn;},"
            + "_handleMessageFromNative:function(msg){"
            + "if(msg.responseId){var cbs=callbacks[msg.responseId];if(cbs&&typeof cbs[msg.type]==='function'){"
            + "var d=msg.responseData;try{d=JSON.parse(d);}catch(e){}cbs[msg.type](d);}"
            + "if(msg.type!=='trigger'&&msg.type!=='success'&&msg.type!=='fail'&&msg.type!=='cancel'){delete callbacks[msg.responseId];}return;}"
            + "var h=handlers[msg.handlerName];if(h){h(msg.data,function(r){"
            + "if(msg.callbackId){send('__JS_RETURN_DATA_PREFIX__',{responseId:msg.callbackId,responseData:r});}});}}};"
            + "var ev=document.createEvent('Events');ev.initEvent('BeeJSBridgeReady');document.dispatchEvent(ev);})();";

    /**
     * 页面加载事件
     */
    public interface PageLoadListener {
        /**
         * BridgeWebViewClient calls each method after the default WebViewClient handling;
         * onPageFinished comes right after the bridge script has been requested.
         */
        void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);
    }

    /**
     * Page-callable handlers by name. Registering again under a name replaces the earlier handler.
     */
    private final Map<String, BeeBridgeHandler> handlers = new HashMap<String, BeeBridgeHandler>();
    /**
     * Callbacks waiting for the page's reply to callHandler, keyed by callback id and removed when
     * the reply arrives.
     */
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<String, CallBackFunction>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BeeBridgeHandler defaultHandler;
    private PageLoadListener pageLoadListener;
    /**
     * Counter used in native callback ids; combined with the timestamp it keeps ids distinct
     * between calls.
     */
    private long uniqueId = 0;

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

    /**
     * JavaScript must be on for the injected bridge and the dispatched messages to run. The client
     * set here injects the bridge whenever a page finishes loading.
     */
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeWebViewClient());
    }

    public void setPageLoadListener(PageLoadListener listener) {
        this.pageLoadListener = listener;
    }

    public void setDefaultHandler(BeeBridgeHandler handler) {
        this.defaultHandler = handler;
    }

    public void registerHandler(String handlerName, BeeBridgeHandler handler) {
        if (handlerName != null && handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /**
     * 调用网页注册的方法
     */
    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        // The message takes the shape the page's handlers expect: handlerName, data and, only when
        // a callback is given, a callbackId such as native_cb_3_<time>. The page returns that id
        // as responseId, which handleJSReturnData uses to find the callback. Without a callback
        // the page runs its handler but sends no reply.
        try {
            JSONObject msg = new JSONObject();
            msg.put("handlerName", handlerName);
            msg.put("data", data);
            if (callBack != null) {
                String callbackId = "native_cb_" + (++uniqueId) + "_" + System.currentTimeMillis();
                responseCallbacks.put(callbackId, callBack);
                msg.put("callbackId", callbackId);
            }
            dispatchToJS(msg);
        } catch (Exception e) {
            LogUtil.e(TAG, "callHandler->exception: %s", e.getMessage());
        }
    }

    /**
     * 处理网页对本地方法的调用
     */
    public void handleJSCall(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String handlerName = msg.optString("handlerName");
            // Data that is an object or array is passed on as its JSON text; missing or null data
            // becomes an empty string.
            String data = msg.has("data") && !msg.isNull("data") ? msg.get("data").toString() : "";
            // callbackId is null when absent, and then every callback built below does nothing.
            final String callbackId = msg.optString("callbackId", null);
            BeeBridgeHandler handler = handlers.get(handlerName);
            // Unknown names fall back to the default handler. With no handler at all, the call is
            // only logged and the page never hears back.
            if (handler == null) {
                handler = defaultHandler;
            }
            if (handler == null) {
                LogUtil.w(TAG, "handleJSCall->no handler for %s", handlerName);
                return;
            }
            // All five callbacks share one callbackId and differ in type. The page script keeps
            // its callback entry after success, fail, cancel and trigger, and deletes it after any
            // other type such as complete. A success or fail sent after complete is therefore not
            // delivered.
            handler.beeHandler(data, createCallBack(callbackId, "success"), createCallBack(callbackId, "fail"),
                    createCallBack(callbackId, "complete"), createCallBack(callbackId, "cancel"),
                    createCallBack(callbackId, "trigger"));
        } catch (Exception e) {
            // Malformed JSON, or a handler that throws, ends up here and is only logged.
            LogUtil.e(TAG, "handleJSCall->invalid message: %s", e.getMessage());
        }
    }

    /**
     * 处理网页对本地调用的返回
     */
    public void handleJSReturnData(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String responseId = msg.optString("responseId");
            // Removing the callback makes each reply fire it at most once; an unknown or repeated
            // responseId is ignored.
            CallBackFunction callBack = responseCallbacks.remove(responseId);
            if (callBack != null) {
                // Missing or null responseData is passed as an empty string; otherwise its string
                // form is used, so an object arrives as JSON text.
                callBack.onCallBack(msg.isNull("responseData") ? "" : msg.get("responseData").toString());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "handleJSReturnData->invalid message: %s", e.getMessage());
        }
    }

    /**
     * Builds a reply function bound to one callback id and type. Each call sends {responseId,
     * type, responseData} to the page, where the matching function in the page's callback set
     * receives responseData, parsed as JSON when possible.
     */
    private CallBackFunction createCallBack(final String callbackId, final String type) {
        return new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId == null) {
                    return;
                }
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("responseId", callbackId);
                    msg.put("type", type);
                    msg.put("responseData", data);
                    dispatchToJS(msg);
                } catch (Exception e) {
                    LogUtil.e(TAG, "onCallBack->exception: %s", e.getMessage());
                }
            }
        };
    }

    private void dispatchToJS(JSONObject msg) {
        // The script first checks that window.BeeJSBridge exists, so messages sent before
        // injection are dropped by the page. The message object is inlined as a JavaScript
        // literal.
        final String script = JS_OBJECT + "&&" + JS_OBJECT + "._handleMessageFromNative(" + msg.toString() + ");";
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript is available from API 19; older versions fall back to a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= 19) {
                    evaluateJavascript(script, null);
                } else {
                    loadUrl("javascript:" + script);
                }
            }
        };
        // WebView must be used on the main thread, so calls from other threads are posted there.
        // Calls already on the main thread run at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Forwards page load events to the listener and injects the bridge each time a page finishes.
     */
    private class BridgeWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (pageLoadListener != null) {
                pageLoadListener.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Injected on every finished load because navigation discards window.BeeJSBridge. The
            // script returns early if the bridge already exists; otherwise it fires a
            // BeeJSBridgeReady event on document so the page knows it can call in.
            view.loadUrl("javascript:" + BRIDGE_JS);
            if (pageLoadListener != null) {
                pageLoadListener.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (pageLoadListener != null) {
                pageLoadListener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }
}
