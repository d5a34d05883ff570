/*
 * Serializable result of getMeetingInfo, with a getter and setter for every field. Strings the
 * reply omits stay null and the two longs stay 0, since no field has an initial value.
 */
package com.cydelix.net.http.resp.bean;

import java.io.Serializable;

public class MeetingInfoResp implements Serializable {
    private String conferenceTitle;
    private String confHostName;
    private String pcode1;
    private String pcode2;
    /**
     * Start and end are stored independently, and nothing here checks that end comes after start.
     */
    private long meetingStartTimeUnix;
    private long meetingEndTimeUnix;
    private String conferenceJoinUrl;

    public String getConferenceTitle() {
        return conferenceTitle;
    }

    public void setConferenceTitle(String conferenceTitle) {
        this.conferenceTitle = conferenceTitle;
    }

    public String getConfHostName() {
        return confHostName;
    }

    public void setConfHostName(String confHostName) {
        this.confHostName = confHostName;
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

    public long getMeetingStartTimeUnix() {
        return meetingStartTimeUnix;
    }

    public void setMeetingStartTimeUnix(long meetingStartTimeUnix) {
        this.meetingStartTimeUnix = meetingStartTimeUnix;
    }

    public long getMeetingEndTimeUnix() {
        return meetingEndTimeUnix;
    }

    public void setMeetingEndTimeUnix(long meetingEndTimeUnix) {
        this.meetingEndTimeUnix = meetingEndTimeUnix;
    }

    public String getConferenceJoinUrl() {
        return conferenceJoinUrl;
    }

    public void setConferenceJoinUrl(String conferenceJoinUrl) {
        this.conferenceJoinUrl = conferenceJoinUrl;
    }
}
