package com.cydelix.tangnetwork.callbackBean;

/**
 * [发送注册验证码]
 */
public class CbPhoneCodeNew extends CbHttpBase {
}
