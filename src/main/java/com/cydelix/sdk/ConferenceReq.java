/*
 * Join parameters for the SDK. User id, name, conference password and icon URL are fixed by the
 * constructor. Conference id, domain, from, email and the two display flags are set afterwards
 * through setters. Until those setters run, the optional strings stay null and both flags stay
 * false.
 */
package com.cydelix.sdk;

/**
 * 入会参数
 */
public class ConferenceReq {
    private String userId;
    private String userName;
    private String confPwd;
    private String iconUrl;
    private String conferenceId;
    private String ucDomain;
    private boolean showInputName;
    private String from;
    private String email;
    private boolean showInvite;

    /**
     * The four parameters are all strings, in the order userId, userName, confPwd, iconUrl.
     * Swapped arguments still compile, so callers must keep this order.
     */
    public ConferenceReq(String userId, String userName, String confPwd, String iconUrl) {
        this.userId = userId;
        this.userName = userName;
        this.confPwd = confPwd;
        this.iconUrl = iconUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getConfPwd() {
        return confPwd;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    /**
     * Left null unless set here, since the constructor does not take it.
     */
    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getUcDomain() {
        return ucDomain;
    }

    public void setUcDomain(String ucDomain) {
        this.ucDomain = ucDomain;
    }

    public boolean isShowInputName() {
        return showInputName;
    }

    /**
     * Defaults to false until this is called.
     */
    public void setShowInputName(boolean showInputName) {
        this.showInputName = showInputName;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isShowInvite() {
        return showInvite;
    }

    public void setShowInvite(boolean showInvite) {
        this.showInvite = showInvite;
    }
}
