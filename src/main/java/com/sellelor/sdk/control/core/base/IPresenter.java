package com.sellelor.sdk.control.core.base;

/**
 * MVP中Presenter的基础接口
 */
public interface IPresenter {
    /**
     * 界面可见时开始接收盒子的消息
     */
    void start();

    /**
     * 界面不可见时停止接收盒子的消息
     */
    void stop();
}
