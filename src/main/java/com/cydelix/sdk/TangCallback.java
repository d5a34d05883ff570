/*
 * Single-method callback that receives a BaseResp whose result is typed T.
 */
package com.cydelix.sdk;

/**
 * SDK接口的结果回调，在主线程回调
 */
public interface TangCallback<T> {
    void onCallback(BaseResp<T> baseResp);
}
