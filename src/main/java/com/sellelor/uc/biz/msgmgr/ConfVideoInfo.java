/*
 * Carries one conference recording: title, conference and event ids, start time, playback and
 * stream URLs, two thumbnail fields, operator id and length.
 */
package com.sellelor.uc.biz.msgmgr;

import java.io.Serializable;

/**
 * 会议录像信息
 */
public class ConfVideoInfo implements Serializable {

    private static final long serialVersionUID = 3379408051722260194L;

    public String title;
    public int conferenceId;
    public int eventId;
    public long startTime;
    public String videoURL;
    public String videoStreamUrl;
    public String thumb;
    public String thumbnail;
    public int operatorId;
    public int videoLength;
}
