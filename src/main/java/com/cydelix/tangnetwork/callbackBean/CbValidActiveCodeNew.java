package com.cydelix.tangnetwork.callbackBean;

/**
 * [校验验证码]
 */
public class CbValidActiveCodeNew extends CbHttpBase {
}
