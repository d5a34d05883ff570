/*
 * Mutable holder of meeting, host, OS, platform and network-type fields. Each getter returns
 * exactly what its setter last stored, with no validation or trimming. An unset string reads back
 * as null and an unset int as 0. Fields can be filled in any order and carry no behavior of their
 * own.
 */
package com.cydelix.sdk;

/**
 * 上传日志时附带的会议信息
 */
public class MeetingData {
    /**
     * Stays 0 until set; no range of values is enforced here.
     */
    private int meetStatus;
    /**
     * Kept apart from tempConferenceId; nothing here links them or derives one from the other.
     */
    private String conferenceId;
    private String tempConferenceId;
    /**
     * pcode1 and pcode2 are stored independently, and either may stay null.
     */
    private String pcode1;
    private String pcode2;
    private String confTitle;
    private String hostUserId;
    private String osVersion;
    private String osLanguage;
    /**
     * One of only two int fields, so it reads 0 rather than null when never set.
     */
    private int formSDK;
    private String platFromVersion;
    /**
     * Free-form string; any value is accepted without checks.
     */
    private String netWorkConnetType;

    public int getMeetStatus() {
        return meetStatus;
    }

    public void setMeetStatus(int meetStatus) {
        this.meetStatus = meetStatus;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getTempConferenceId() {
        return tempConferenceId;
    }

    public void setTempConferenceId(String tempConferenceId) {
        this.tempConferenceId = tempConferenceId;
    }

    public String getPcode1() {
        return pcode1;
    }

    public void setPcode1(String pcode1) {
        this.pcode1 = pcode1;
    }

    public String getPcode2() {
        return pcode2;
    }

    public void setPcode2(String pcode2) {
        this.pcode2 = pcode2;
    }

    public String getConfTitle() {
        return confTitle;
    }

    public void setConfTitle(String confTitle) {
        this.confTitle = confTitle;
    }

    public String getHostUserId() {
        return hostUserId;
    }

    public void setHostUserId(String hostUserId) {
        this.hostUserId = hostUserId;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsLanguage() {
        return osLanguage;
    }

    public void setOsLanguage(String osLanguage) {
        this.osLanguage = osLanguage;
    }

    public int getFormSDK() {
        return formSDK;
    }

    public void setFormSDK(int formSDK) {
        this.formSDK = formSDK;
    }

    public String getPlatFromVersion() {
        return platFromVersion;
    }

    public void setPlatFromVersion(String platFromVersion) {
        this.platFromVersion = platFromVersion;
    }

    public String getNetWorkConnetType() {
        return netWorkConnetType;
    }

    public void setNetWorkConnetType(String netWorkConnetType) {
        this.netWorkConnetType = netWorkConnetType;
    }
}
