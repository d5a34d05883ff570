/*
 * Carries a country code and a mobile number, both fixed at construction, for a phone-based reset.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 通过手机重置密码请求
 */
public class ReqResetByPhone extends ReqBase {
    private String countryCode;
    private String mobile;

    public ReqResetByPhone(String countryCode, String mobile) {
        this.countryCode = countryCode;
        this.mobile = mobile;
    }
}
