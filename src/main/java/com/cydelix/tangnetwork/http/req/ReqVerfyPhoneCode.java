/*
 * Carries country code, mobile and the received code for the registration check, all three fixed
 * at construction.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 校验注册验证码请求
 */
public class ReqVerfyPhoneCode extends ReqBase {
    private String countryCode;
    private String mobile;
    private String activeCode;

    public ReqVerfyPhoneCode(String countryCode, String mobile, String activeCode) {
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.activeCode = activeCode;
    }
}
