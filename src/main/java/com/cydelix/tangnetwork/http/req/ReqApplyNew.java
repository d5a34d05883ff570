/*
 * Holds the seven strings of a trial-account application, all set once in the constructor; there
 * are no setters or getters, so an instance is fixed after creation.
 */
package com.cydelix.tangnetwork.http.req;

/**
 * 申请试用账号请求
 */
public class ReqApplyNew extends ReqBase {
    private String appInfo;
    private String userId;
    private String email;
    private String company;
    private String nickName;
    private String mobile;
    private String pv;

    public ReqApplyNew(String appInfo, String userId, String email, String company, String nickName, String mobile, String pv) {
        this.appInfo = appInfo;
        this.userId = userId;
        this.email = email;
        this.company = company;
        this.nickName = nickName;
        this.mobile = mobile;
        this.pv = pv;
    }
}
