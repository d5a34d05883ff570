package com.cydelix.tangnetwork.callbackBean;

/**
 * [校验重置密码的验证码]
 */
public class CbVerifyResetPhoneCode extends CbHttpBase {
}
