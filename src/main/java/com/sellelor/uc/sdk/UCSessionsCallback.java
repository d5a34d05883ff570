package com.sellelor.uc.sdk;

import com.sellelor.uc.biz.msgmgr.Message;

/**
 * 宿主应用实现的应用消息回调
 */
public interface UCSessionsCallback {

    /**
     * 收到应用消息，返回true表示由宿主处理，不再显示通知
     */
    boolean handleApplyMsg(int appId, String title, String url, Message msg);

    /**
     * 点击应用会话，返回true表示由宿主处理
     */
    boolean handleTapEvent(int appId, String title);
}
