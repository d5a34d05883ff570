/*
 * Carries the user id with the new mobile number and its country code, all three fixed at
 * construction.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 修改手机号请求
 */
public class ReqModifyByPhone extends ReqBase {
    private String userId;
    private String mobile;
    private String countryCode;

    public ReqModifyByPhone(String userId, String mobile, String countryCode) {
        this.userId = userId;
        this.mobile = mobile;
        this.countryCode = countryCode;
    }
}
