/*
 * Base for groups of JavaScript bridge handlers on a BridgeWebView: subclasses register their
 * handlers in initHandler, and names registered or events fired through the prefixed forms get the
 * optional prefix joined with a dot, so prefix "user" and name "login" become "user.login".
 */
package com.sellelor.uc.activity.common;

import com.sellelor.uc.jsbridge.BeeBridgeHandler;
import com.sellelor.uc.jsbridge.BridgeWebView;

public abstract class WebViewJSApiAbsract {
    
    private String prefix = null;
    private BridgeWebView webview = null;
    
    public WebViewJSApiAbsract(String prefix, BridgeWebView webview) {
        this.webview = webview;
        if (prefix != null && !prefix.isEmpty()) {
            this.prefix = prefix + ".";
        }
        // Runs during construction, after prefix and webview are set but before any subclass field
        // initializers, so initHandler must not rely on those fields.
        this.initHandler();
    }
    
    protected abstract void initHandler();
    
    protected void registerHandler(final String name, final BeeBridgeHandler handler) {
        if (name == null || name.isEmpty()) {
            return;
        }
        String realName = name;
        if (prefix != null && !prefix.isEmpty()) {
            realName = prefix + name;
        }
        
        webview.registerHandler(realName, handler);
    }
    
    /**
     * Ignores the stored prefix; a null or empty plugin registers the bare name.
     */
    protected void registerHandler(String plugin, String name, final BeeBridgeHandler handler) {
        if (name == null || name.isEmpty()) {
            return;
        }
        String realName = name;
        if (plugin != null && !plugin.isEmpty()) {
            realName = plugin + "." + name;
        }
        webview.registerHandler(realName, handler);
    }
    
    public void fireEvent(final String event, final String data) {
        if (event == null || event.isEmpty()) {
            return;
        }
        String realName = event;
        if (prefix != null && !prefix.isEmpty()) {
            realName = prefix + event;
        }
        webview.callHandler(realName, data, null);
    }
}
