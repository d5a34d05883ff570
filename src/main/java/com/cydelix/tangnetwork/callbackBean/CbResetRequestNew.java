package com.cydelix.tangnetwork.callbackBean;

/**
 * [发送重置密码请求]
 */
public class CbResetRequestNew extends CbHttpBase {
}
