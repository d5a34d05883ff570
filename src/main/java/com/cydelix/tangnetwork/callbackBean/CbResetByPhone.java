package com.cydelix.tangnetwork.callbackBean;

/**
 * [通过手机重置密码]
 */
public class CbResetByPhone extends CbHttpBase {
}
