/*
 * Holds appid, secret, code and grant_type behind getters only. The names match access_token's
 * query parameters, which that method takes as separate strings.
 */
package com.cydelix.http.biz.req;

public class WxLoginReq {
    private String appid;
    private String secret;
    private String code;
    private String grant_type;

    public String getAppid() {
        return appid;
    }

    public String getSecret() {
        return secret;
    }

    public String getCode() {
        return code;
    }

    public String getGrant_type() {
        return grant_type;
    }
}
