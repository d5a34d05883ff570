package com.sellelor.uc.sdk;

/**
 * 宿主应用实现的用户状态回调
 */
public interface UCUserStatusListener {

    /**
     * 会话失效，需要宿主重新登录
     */
    void onSessionInvalid();
}
