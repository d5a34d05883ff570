/*
 * Serializable cache entry pairing a meeting event id with its last sync time.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 会议同步信息缓存项
 */
public class ConfSyncInfo implements Serializable {

    private static final long serialVersionUID = -2790145532281860647L;

    public long eventId;
    public long syncTime;
}
