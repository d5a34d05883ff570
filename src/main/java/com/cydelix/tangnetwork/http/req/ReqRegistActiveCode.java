/*
 * Carries country code, mobile and user id for sending a registration code; the constructor takes
 * the country code first, then mobile, then user id.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 发送注册验证码请求
 */
public class ReqRegistActiveCode extends ReqBase {
    private String countryCode;
    private String mobile;
    private String userId;

    public ReqRegistActiveCode(String countryCode, String mobile, String userId) {
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.userId = userId;
    }
}
