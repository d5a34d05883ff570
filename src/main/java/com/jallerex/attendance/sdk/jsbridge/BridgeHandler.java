/*
 * Native action that page scripts call by name through the bridge, answering via the callback.
 */
package com.jallerex.attendance.sdk.jsbridge;

/**
 * 供H5调用的原生方法
 */
public interface BridgeHandler<T> {
    void handler(JsParams params, CallBackFunction<T> function);
}
