/*
 * Marks one occurrence of a recurring conference, identified by its event and its original start
 * second, to be skipped when occurrences are expanded.
 */
package com.sellelor.uc.biz.conf.recurrent;

import java.io.Serializable;

/**
 * 周期会议例外（被单独修改或取消的某次会议）
 */
public class RecurrentConfExclude implements Serializable {

    private static final long serialVersionUID = 6107385329740516245L;

    public long eventId;
    // 例外的原始开始时间（秒）
    public long excludeDate;

    public RecurrentConfExclude() {
    }

    public RecurrentConfExclude(long eventId, long excludeDate) {
        this.eventId = eventId;
        this.excludeDate = excludeDate;
    }
}
