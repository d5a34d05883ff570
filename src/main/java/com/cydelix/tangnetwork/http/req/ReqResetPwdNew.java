/*
 * Carries the reset-password fields plus pv; unlike ReqResetPwd, the constructor takes password
 * before userId, so a caller moving between the two must reorder its arguments.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 重置密码请求
 */
public class ReqResetPwdNew extends ReqBase {
    private String password;
    private String userId;
    private String countryCode;
    private String mobile;
    private String pv;

    public ReqResetPwdNew(String password, String userId, String countryCode, String mobile, String pv) {
        this.password = password;
        this.userId = userId;
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.pv = pv;
    }
}
