/*
 * Holds the joined user's details in one process-wide instance, created on the first getInstance
 * call. The string setters turn null into an empty string, so the string getters never return
 * null. SurveyService treats a non-empty meeting user id as logged in, AccountApplyActivity
 * pre-fills its form from the name, mobile and email, and LimitCountContext reads the phone limit.
 */
package com.cydelix.tangmeeting.state;

/**
 * 当前入会用户的信息，入会时设置
 */
public class LoginContext {
    private static LoginContext instance;

    /**
     * Stays empty until set; SurveyService.isLogin reads an empty id as joining without an
     * account.
     */
    private String meetingUserId = "";
    private String selfName = "";
    private String email = "";
    private String mobile = "";
    /**
     * Phone-invite limit of 30 until setConfscalePSTN replaces it; the setter stores any value as
     * given.
     */
    private int confscalePSTN = 30;
    private int deployment = 0;

    private LoginContext() {
    }

    public static synchronized LoginContext getInstance() {
        if (instance == null) {
            instance = new LoginContext();
        }
        return instance;
    }

    public String getMeetingUserId() {
        return meetingUserId;
    }

    public void setMeetingUserId(String meetingUserId) {
        this.meetingUserId = meetingUserId != null ? meetingUserId : "";
    }

    public String getSelfName() {
        return selfName;
    }

    public void setSelfName(String selfName) {
        this.selfName = selfName != null ? selfName : "";
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email != null ? email : "";
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile != null ? mobile : "";
    }

    /**
     * 本会议最多可邀请的电话人数
     */
    public int getConfscalePSTN() {
        return confscalePSTN;
    }

    public void setConfscalePSTN(int confscalePSTN) {
        this.confscalePSTN = confscalePSTN;
    }

    public int getDeployment() {
        return deployment;
    }

    public void setDeployment(int deployment) {
        this.deployment = deployment;
    }
}
