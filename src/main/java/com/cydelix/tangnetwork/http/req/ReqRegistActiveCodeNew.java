/*
 * Adds language and pv to the registration-code fields; arguments run countryCode, mobile, userId,
 * language, pv and are stored once with no setters.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 发送注册验证码请求
 */
public class ReqRegistActiveCodeNew extends ReqBase {
    private String countryCode;
    private String mobile;
    private String userId;
    private String language;
    private String pv;

    public ReqRegistActiveCodeNew(String countryCode, String mobile, String userId, String language, String pv) {
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.userId = userId;
        this.language = language;
        this.pv = pv;
    }
}
