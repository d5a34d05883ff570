/*
 * Carries the user id and conference id for cancelling a reservation; both are set only by the
 * constructor.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 取消预约会议请求
 */
public class ReqCancelReservConf extends ReqBase {
    private String userId;
    private String conferenceId;

    public ReqCancelReservConf(String userId, String conferenceId) {
        this.userId = userId;
        this.conferenceId = conferenceId;
    }
}
