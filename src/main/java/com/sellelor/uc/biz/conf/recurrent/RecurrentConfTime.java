/*
 * One concrete occurrence of a recurring conference as built by getCandidates: the event id plus
 * start and end in seconds, where end is start plus the conference's length.
 */
package com.sellelor.uc.biz.conf.recurrent;

import java.io.Serializable;

/**
 * 周期会议的一次执行时间（秒）
 */
public class RecurrentConfTime implements Serializable {

    private static final long serialVersionUID = -3312806284675906120L;

    public long eventID;
    public long startTime;
    public long endTime;

    public RecurrentConfTime() {
    }

    public RecurrentConfTime(long eventID, long startTime, long endTime) {
        this.eventID = eventID;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
