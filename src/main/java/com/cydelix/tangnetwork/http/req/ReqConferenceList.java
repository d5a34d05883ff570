/*
 * Carries a user id and a start and end date as plain strings, fixed at construction; nothing here
 * checks the date format.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 会议列表请求
 */
public class ReqConferenceList extends ReqBase {
    private String userId;
    private String startDate;
    private String endDate;

    public ReqConferenceList(String userId, String startDate, String endDate) {
        this.userId = userId;
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
