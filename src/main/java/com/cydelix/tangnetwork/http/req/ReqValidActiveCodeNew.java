/*
 * Carries country code, mobile, the code to check and pv; all four are set once in the constructor
 * in that order.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 校验验证码请求
 */
public class ReqValidActiveCodeNew extends ReqBase {
    private String countryCode;
    private String mobile;
    private String activeCode;
    private String pv;

    public ReqValidActiveCodeNew(String countryCode, String mobile, String activeCode, String pv) {
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.activeCode = activeCode;
        this.pv = pv;
    }
}
