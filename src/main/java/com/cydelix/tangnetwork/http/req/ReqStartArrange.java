/*
 * Builds a conference reservation through setters rather than a constructor, so a caller fills
 * only the fields it needs and the rest keep their defaults. Two nested types hold the meeting
 * switches and each invitee. No field has a getter, so the setters are the only way values get in.
 */
package com.cydelix.tangnetwork.http.req;

import java.util.List;

/**
 * 预约会议请求，conferenceId为空时新建预约
 */
public class ReqStartArrange extends ReqBase {
    private String appId;
    /**
     * A primitive, so it is 0 until setPassword_type runs; the int and boolean fields below
     * default the same way, to 0 or false.
     */
    private int password_type;
    private String title;
    private String starttime;
    /**
     * Held as a String, not a number; nothing here checks its content.
     */
    private String length;
    private String location;
    private SetingBean seting;
    /**
     * Stores the caller's list by reference, so later changes to that list show up in this
     * request.
     */
    private List<InviteeListBean> inviteeList;
    /**
     * Typed as a list of Object, so any element type is accepted; nothing here checks the
     * contents.
     */
    private List<Object> inviteeGroupList;
    private String action;
    private String userId;
    private boolean email_notify;
    private boolean sms_notify;
    /**
     * Boxed, so it stays null until setConferenceId runs, unlike the primitive fields, which
     * always hold a value.
     */
    private Long conferenceId;
    private int joinType;
    private int confType;
    private int notifyCS1;
    private int notifyCS2;
    private String from;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPassword_type(int password_type) {
        this.password_type = password_type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSeting(SetingBean seting) {
        this.seting = seting;
    }

    public void setInviteeList(List<InviteeListBean> inviteeList) {
        this.inviteeList = inviteeList;
    }

    public void setInviteeGroupList(List<Object> inviteeGroupList) {
        this.inviteeGroupList = inviteeGroupList;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEmail_notify(boolean email_notify) {
        this.email_notify = email_notify;
    }

    public void setSms_notify(boolean sms_notify) {
        this.sms_notify = sms_notify;
    }

    /**
     * The long argument is autoboxed; once called, the field can't go back to null through this
     * setter.
     */
    public void setConferenceId(long conferenceId) {
        this.conferenceId = conferenceId;
    }

    public void setJoinType(int joinType) {
        this.joinType = joinType;
    }

    public void setConfType(int confType) {
        this.confType = confType;
    }

    public void setNotifyCS1(int notifyCS1) {
        this.notifyCS1 = notifyCS1;
    }

    public void setNotifyCS2(int notifyCS2) {
        this.notifyCS2 = notifyCS2;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /**
     * Four meeting switches, each false until its setter runs.
     */
    public static class SetingBean {
        private boolean isShowInfo;
        private boolean isShowVideo;
        private boolean isAllowUnmute;
        private boolean isOnly;

        public void setIsShowInfo(boolean isShowInfo) {
            this.isShowInfo = isShowInfo;
        }

        public void setIsShowVideo(boolean isShowVideo) {
            this.isShowVideo = isShowVideo;
        }

        public void setIsAllowUnmute(boolean isAllowUnmute) {
            this.isAllowUnmute = isAllowUnmute;
        }

        public void setIsOnly(boolean isOnly) {
            this.isOnly = isOnly;
        }
    }

    /**
     * One invitee; name, mobile and email are fixed at construction, and nothing here rejects null
     * for any of them.
     */
    public static class InviteeListBean {
        private String name;
        private String mobile;
        private String email;

        public InviteeListBean(String name, String mobile, String email) {
            this.name = name;
            this.mobile = mobile;
            this.email = email;
        }
    }
}
