/*
 * Serializable per-user time range, from start to end, for which the meeting list has already been
 * synced.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 会议列表已同步的时间范围
 */
public class ConfUpdateTime implements Serializable {

    private static final long serialVersionUID = 1340812750321578201L;

    public int userId;
    public long startTime;
    public long endTime;
}
