package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

/**
 * 日程重复规则
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecurrentRule {

    /**
     * 重复频率：daily、weekly、monthly、yearly
     */
    @JsonProperty("frequency")
    public String frequency;

    /**
     * 重复间隔
     */
    @JsonProperty("interval")
    public int interval;

    /**
     * 按月重复的日期列表
     */
    @JsonProperty("bymonthday")
    public int[] monthDayList;

    /**
     * 按周重复的星期列表（SU、MO...）
     */
    @JsonProperty("byday")
    public String[] weekDayList;

    /**
     * 按年重复的月份
     */
    @JsonProperty("bymonth")
    public int month;

    /**
     * 第几周
     */
    @JsonProperty("bysetpos")
    public int setPos;

    /**
     * 重复次数
     */
    @JsonProperty("count")
    public int repeatCount;

    /**
     * 重复开始时间
     */
    @JsonProperty("start_time")
    public long repeatStartTime;

    /**
     * 重复截止时间
     */
    @JsonProperty("until")
    public long repeatEndTime;

    /**
     * 重复类型，本地由frequency等计算得出
     */
    @JsonIgnore
    public int recurrentType;

    public RecurrentRule() {
    }

    @Override
    public String toString() {
        return "RecurrentRule{" +
                "frequency='" + frequency + '\'' +
                ", interval=" + interval +
                ", monthDayList=" + Arrays.toString(monthDayList) +
                ", weekDayList=" + Arrays.toString(weekDayList) +
                ", month=" + month +
                ", setPos=" + setPos +
                ", repeatCount=" + repeatCount +
                ", repeatStartTime=" + repeatStartTime +
                ", repeatEndTime=" + repeatEndTime +
                ", recurrentType=" + recurrentType +
                '}';
    }
}
