/*
 * Contract for handing a finished request's callback data to listeners under a name.
 */
package com.cydelix.tangnetwork.broadcast;

import com.cydelix.tangnetwork.callbackBean.CbHttpBase;

/**
 * 把请求结果分发给监听者，methodName为回调数据的类名
 */
public interface IBroadcastManager {
    void broadcast(String methodName, CbHttpBase data);
}
