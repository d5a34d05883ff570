/*
 * Carries one box account id, fixed at construction, for the status request.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 盒子账号状态请求
 */
public class ReqBoxAccountStatus extends ReqBase {
    private String boxAccountId;

    public ReqBoxAccountStatus(String boxAccountId) {
        this.boxAccountId = boxAccountId;
    }
}
