package com.sellelor.uc.jsbridge;

/**
 * 网页调用的本地方法
 */
public interface BeeBridgeHandler {

    /**
     * @param data     网页传入的参数（JSON）
     * @param success  成功回调
     * @param fail     失败回调
     * @param complete 完成回调
     * @param cancel   取消回调
     * @param trigger  触发回调
     */
    void beeHandler(String data, CallBackFunction success, CallBackFunction fail, CallBackFunction complete,
            CallBackFunction cancel, CallBackFunction trigger);
}
