/*
 * Serializable meeting-minutes detail: the text, titles, meeting start time, creator and
 * timestamps; isUpdated is true only when updateTime is strictly later than createTime.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 会议纪要详情
 */
public class ConfSummaryDetail implements Serializable {

    private static final long serialVersionUID = 2287093176340151722L;

    public int eventId;
    public int summaryId;
    public int groupId;
    public String conferenceTitle;
    public String confTitle;
    public long createTime;
    public long updateTime;
    public int creator;
    public String confSummary;
    public long confStartTime;
    public String taskDesc;

    public boolean isUpdated() {
        return updateTime > createTime;
    }
}
