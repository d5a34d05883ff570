/*
 * Carries one email address, set at construction, for an email reset.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 通过邮箱重置密码请求
 */
public class ReqResetByEmail extends ReqBase {
    private String email;

    public ReqResetByEmail(String email) {
        this.email = email;
    }
}
