package com.sellelor.uc.sdk;

/**
 * 宿主应用实现的分享回调
 */
public interface UCShareListener {

    /**
     * 分享时用户未登录或已失效
     */
    void onUserInvalid();
}
