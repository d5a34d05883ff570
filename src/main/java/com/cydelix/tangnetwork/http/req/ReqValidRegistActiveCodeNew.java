/*
 * Same fields as ReqValidActiveCodeNew with a user id added first; the arguments run userId,
 * countryCode, mobile, activeCode, pv and are stored once with no setters.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 校验注册验证码请求
 */
public class ReqValidRegistActiveCodeNew extends ReqBase {
    private String userId;
    private String countryCode;
    private String mobile;
    private String activeCode;
    private String pv;

    public ReqValidRegistActiveCodeNew(String userId, String countryCode, String mobile, String activeCode, String pv) {
        this.userId = userId;
        this.countryCode = countryCode;
        this.mobile = mobile;
        this.activeCode = activeCode;
        this.pv = pv;
    }
}
