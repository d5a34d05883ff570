/*
 * Carries the user id as an int, unlike the String ids in the other requests.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 即时会议列表请求
 */
public class ReqTimelyConfList extends ReqBase {
    private int userId;

    public ReqTimelyConfList(int userId) {
        this.userId = userId;
    }
}
