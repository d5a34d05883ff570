/*
 * Carries user id, new password, country code and mobile for a password reset; all four are fixed
 * in the constructor in that order.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 重置密码请求
 */
public class ReqResetPwd extends ReqBase {
    private String userId;
    private String password;
    private String countryCode;
    private String mobile;

    public ReqResetPwd(String userId, String password, String countryCode, String mobile) {
        this.userId = userId;
        this.password = password;
        this.countryCode = countryCode;
        this.mobile = mobile;
    }
}
