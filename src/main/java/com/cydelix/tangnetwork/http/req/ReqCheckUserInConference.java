/*
 * Carries a user id and a numeric client type, both fixed at construction, for the in-conference
 * check.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 查询用户是否在会议中
 */
public class ReqCheckUserInConference extends ReqBase {
    private String userId;
    private int clientType;

    public ReqCheckUserInConference(String userId, int clientType) {
        this.userId = userId;
        this.clientType = clientType;
    }
}
