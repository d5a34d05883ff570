/*
 * Body for joinConference: six strings fixed by the constructor, with no getters. All six share
 * one type, so swapped arguments still compile.
 */
package com.cydelix.http.biz.req;

/**
 * 入会请求
 */
public class JoinConferenceReq {
    private String conferenceId;
    private String userId;
    private String userName;
    private String password;
    private String email;
    private String from;

    public JoinConferenceReq(String conferenceId, String userId, String userName, String password, String email, String from) {
        this.conferenceId = conferenceId;
        this.userId = userId;
        this.userName = userName;
        this.password = password;
        this.email = email;
        this.from = from;
    }
}
