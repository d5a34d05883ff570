/*
 * Carries one user id, set at construction, for the user-info request.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 获取用户信息请求
 */
public class ReqGetUserInfo extends ReqBase {
    private String userId;

    public ReqGetUserInfo(String userId) {
        this.userId = userId;
    }
}
