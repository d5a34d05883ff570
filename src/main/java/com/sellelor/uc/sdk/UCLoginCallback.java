/*
 * Login result from the host: onSuccess takes no data, onError receives a UCError.
 */
package com.sellelor.uc.sdk;

/**
 * 宿主应用实现的登录结果回调
 */
public interface UCLoginCallback {

    void onSuccess();

    void onError(UCError error);
}
