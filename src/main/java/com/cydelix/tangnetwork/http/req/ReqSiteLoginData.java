/*
 * Carries the same credentials and client identifiers as ReqLoginData, but with siteUrl in the
 * last slot; all six strings are set once in the constructor in declared order.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 站点登录请求
 */
public class ReqSiteLoginData extends ReqBase {
    private String userName;
    private String password;
    private String appId;
    private String productId;
    private String clientId;
    private String siteUrl;

    public ReqSiteLoginData(String userName, String password, String appId, String productId, String clientId, String siteUrl) {
        this.userName = userName;
        this.password = password;
        this.appId = appId;
        this.productId = productId;
        this.clientId = clientId;
        this.siteUrl = siteUrl;
    }
}
