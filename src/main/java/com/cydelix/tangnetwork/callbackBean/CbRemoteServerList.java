/*
 * Callback for the remote server list; getData returns the raw response text without parsing it.
 */
package com.cydelix.tangnetwork.callbackBean;

/**
 * [获取遥控器服务器列表] 返回内容中 "ServerList" 为服务器地址数组
 */
public class CbRemoteServerList extends CbHttpBase {

    public String getData() {
        return getResponseString();
    }
}
