/*
 * SmartFilterRule is the filter behind a smart manifest, parsed from its JSON filter_rule text.
 * The getters turn raw fields into ready-to-use query conditions: a negative start time becomes
 * the start of today, a missing end time is derived from a duration, and negative creator or
 * executor ids become the current user from CacheManager. Byte flags are read as booleans or
 * clamped to the range the query expects.
 */
package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.core.CacheManager;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartFilterRule {

    @JsonProperty("start_time")
    public long startTime;

    @JsonProperty("end_time")
    public long endTime;

    /**
     * 时长（ms）：例如 24*60*60*1000 表示近一天
     */
    @JsonProperty("duration")
    public long duration;

    /**
     * 创建人id
     * eg. 3452
     */
    @JsonProperty("creator_id")
    public long creatorId;

    /**
     * 执行人id
     * eg. 3452
     */
    @JsonProperty("executor_id")
    public long executorId;

    /**
     * 关注人id
     * eg. 3452
     */
    @JsonProperty("atten_mem_id")
    public long attentionId;

    /**
     * 项目ID
     */
    @JsonProperty("mf_id")
    public long mfId;

    /**
     * 是否星标： 0 - 不包含，1 - 只包括星标
     */
    @JsonProperty("is_star")
    public byte isStar;

    /**
     * 是否完成： -1 - 所有，0 - 未完成，1 - 已完成
     */
    @JsonProperty("is_complete")
    public byte isComplete;

    /**
     * 是否包括已过期：0 - 不包括已过期，1 - 包括已过期
     */
    @JsonProperty("is_show_expired")
    public byte isShowExpired;

    /**
     * 分组排序类型： 0 - 不分组也不排序，1 - 按照项目分组，2 - 按照时间排序
     */
    @JsonProperty("group_by")
    public byte groupBy;

    /**
     * Only a negative value means "today". A startTime of 0 is returned as 0.
     */
    public long getStartTimeCondition() {
        if (startTime < 0) {
            return DateUtil.getToday00TimeMillis();
        }

        return startTime;
    }

    /**
     * When there is no end time but a duration is set, the end is the start plus duration minus
     * one second. For example, start 1,000,000 and duration 86,400,000 give 87,399,000. Otherwise
     * endTime is returned unchanged, even if it is 0.
     */
    public long getEndTimeCondition() {
        if (endTime <= 0 && duration > 0) {
            return getStartTimeCondition() + (duration - 1000);
        }

        return endTime;
    }

    /**
     * A negative id means the current user, taken from CacheManager. Zero and positive ids pass
     * through unchanged. getExecutorIdCondition follows the same rule.
     */
    public long getCreatorIdCondition() {
        if (creatorId < 0) {
            return CacheManager.instance().getUserId();
        }

        return creatorId;
    }

    public long getExecutorIdCondition() {
        if (executorId < 0) {
            return CacheManager.instance().getUserId();
        }

        return executorId;
    }

    public long getAttentionIdCondition() {
        return attentionId;
    }

    public long getMfIdCondition() {
        return mfId;
    }

    public boolean isStar() {
        return isStar == 1;
    }

    /**
     * Any value other than 0 or 1 collapses to -1, meaning all. For example, isComplete 5 or -3
     * both give -1.
     */
    public byte getCompleteCondition() {
        if (isComplete != 0 && isComplete != 1) {
            return -1;
        }

        return isComplete;
    }

    public boolean isShowExpired() {
        return isShowExpired == 1;
    }

    /**
     * groupBy 1 selects grouping by manifest and groupBy 2 selects the date order. Any other value
     * makes both methods false.
     */
    public boolean isGroupByMf() {
        return groupBy == 1;
    }

    public boolean isGroupByDate() {
        return groupBy == 2;
    }

    @Override
    public String toString() {
        return "SmartFilterRule{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                ", duration=" + duration +
                ", creatorId=" + creatorId +
                ", executorId=" + executorId +
                ", attentionId=" + attentionId +
                ", mfId=" + mfId +
                ", isStar=" + isStar +
                ", isComplete=" + isComplete +
                ", isShowExpired=" + isShowExpired +
                ", groupBy=" + groupBy +
                '}';
    }
}
