/*
 * Carries country code, mobile and the received code for checking a password-reset code; all three
 * are fixed at construction.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 校验重置密码验证码请求
 */
public class ReqVerfyResetPhoneCode extends ReqBase {
    private String countryCode;
    private String mobile;
    private String activeCode;

    public ReqVerfyResetPhoneCode(String countryCode, String mobile, String activeCode) {
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.activeCode = activeCode;
    }
}
