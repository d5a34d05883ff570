package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 金币发放记录
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GoldRecord {

    /**
     * 发放原因（如完成的任务名称）
     */
    @JsonProperty("grant_reason")
    public String grantReason;

    /**
     * 发放金币数
     */
    @JsonProperty("gold_count")
    public int goldCount;

    /**
     * 发放时间
     */
    @JsonProperty("grant_time")
    public long grantTime;

    public GoldRecord() {
    }

    @Override
    public String toString() {
        return "GoldRecord{" +
                "grantReason='" + grantReason + '\'' +
                ", goldCount=" + goldCount +
                ", grantTime=" + grantTime +
                '}';
    }
}
