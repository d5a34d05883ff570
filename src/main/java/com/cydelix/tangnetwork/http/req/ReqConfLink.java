/*
 * Carries seven strings for a conference link request, all fixed at construction. Every argument
 * is a String, so swapping two of them, such as email and pcode, still compiles; callers must
 * follow the declared order.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 会议链接请求
 */
public class ReqConfLink extends ReqBase {
    private String nickName;
    private String email;
    private String pcode;
    private String conferenceId;
    private String appId;
    private String mobile;
    private String userId;

    public ReqConfLink(String nickName, String email, String pcode, String conferenceId, String appId, String mobile, String userId) {
        this.nickName = nickName;
        this.email = email;
        this.pcode = pcode;
        this.conferenceId = conferenceId;
        this.appId = appId;
        this.mobile = mobile;
        this.userId = userId;
    }
}
