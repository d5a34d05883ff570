/*
 * Carries the login credentials, client identifiers and recuurauthno, all fixed in the
 * constructor. All six arguments are Strings, so their order must match userName, password, appId,
 * productId, clientId, recuurauthno.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 登录请求
 */
public class ReqLoginData extends ReqBase {
    private String userName;
    private String password;
    private String appId;
    private String productId;
    private String clientId;
    private String recuurauthno;

    public ReqLoginData(String userName, String password, String appId, String productId, String clientId, String recuurauthno) {
        this.userName = userName;
        this.password = password;
        this.appId = appId;
        this.productId = productId;
        this.clientId = clientId;
        this.recuurauthno = recuurauthno;
    }
}
