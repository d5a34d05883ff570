package com.cydelix.tangnetwork.callbackBean;

/**
 * [校验注册验证码]
 */
public class CbVerifyPhoneCodeNew extends CbHttpBase {
}
