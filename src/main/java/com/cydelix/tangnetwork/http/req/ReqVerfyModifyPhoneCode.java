/*
 * Carries the user id, the new number's country code and mobile, and the code received, all fixed
 * at construction, for checking a phone-change code.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 校验修改手机号验证码请求
 */
public class ReqVerfyModifyPhoneCode extends ReqBase {
    private String userId;
    private String countryCode;
    private String mobile;
    private String activeCode;

    public ReqVerfyModifyPhoneCode(String userId, String countryCode, String mobile, String activeCode) {
        this.userId = userId;
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.activeCode = activeCode;
    }
}
