package com.cydelix.tangnetwork.callbackBean;

/**
 * [校验修改手机号的验证码]
 */
public class CbVerifyModifyPhoneCode extends CbHttpBase {
}
