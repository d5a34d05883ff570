/*
 * Carries country code, mobile and pv for requesting a reset code; all three are fixed at
 * construction.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 发送重置密码请求
 */
public class ReqResetRequestNew extends ReqBase {
    private String countryCode;
    private String mobile;
    private String pv;

    public ReqResetRequestNew(String countryCode, String mobile, String pv) {
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.pv = pv;
    }
}
