package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 用户任务统计数据（完成任务数、准点完成数、金币数）
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskStatData {

    /**
     * 已完成任务数
     */
    @JsonProperty("cmpl_task_count")
    public int cmplTaskCount;

    /**
     * 准点完成任务数
     */
    @JsonProperty("cmpl_on_time_task_count")
    public int cmplOnTimeTaskCount;

    /**
     * 已获得金币数
     */
    @JsonProperty("acquired_gold_count")
    public int acquiredGoldCount;

    /**
     * 已兑换金币数
     */
    @JsonProperty("exchanged_gold_count")
    public int exchangedGoldCount;

    /**
     * 可赠送金币数
     */
    @JsonProperty("to_donate_gold_count")
    public int toDonateGoldCount;

    /**
     * 金币发放记录
     */
    @JsonIgnore
    public List<GoldRecord> goldRecordList;

    public TaskStatData() {
    }

    @Override
    public String toString() {
        return "TaskStatData{" +
                "cmplTaskCount=" + cmplTaskCount +
                ", cmplOnTimeTaskCount=" + cmplOnTimeTaskCount +
                ", acquiredGoldCount=" + acquiredGoldCount +
                ", exchangedGoldCount=" + exchangedGoldCount +
                ", toDonateGoldCount=" + toDonateGoldCount +
                ", goldRecordList=" + goldRecordList +
                '}';
    }
}
