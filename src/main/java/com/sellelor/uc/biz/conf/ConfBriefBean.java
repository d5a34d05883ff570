/*
 * Serializable brief of one meeting occurrence, ordered by start time so that lists of briefs sort
 * chronologically.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 会议简要信息
 */
public class ConfBriefBean implements Serializable, Comparable<ConfBriefBean> {

    private static final long serialVersionUID = -1129571062874013416L;

    public long eventId;
    public long parentEventId;
    public long startTime;
    public long endTime;
    public long oriStartTime;

    @Override
    public int compareTo(ConfBriefBean another) {
        // Compares explicitly rather than subtracting longs; equal start times give 0 whatever the
        // other fields hold.
        return startTime < another.startTime ? -1 : (startTime == another.startTime ? 0 : 1);
    }
}
