/*
 * Callback for the server check; it carries the user name given at construction. Response handling
 * is overridden to do nothing, so isSuccess stays true and getResponseString stays null.
 */
package com.cydelix.tangnetwork.callbackBean;

/**
 * [检测服务器连接] 只要请求成功即认为服务器可用
 */
public class CbMonitorServer extends CbHttpBase {
    private String userName;

    public CbMonitorServer(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public void onGetResponseString(String responseString) throws Exception {
    }
}
