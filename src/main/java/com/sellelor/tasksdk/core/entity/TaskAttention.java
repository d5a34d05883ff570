package com.sellelor.tasksdk.core.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 任务关注人
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskAttention {

    @JsonIgnore
    public String taskUid;

    @JsonProperty("member_id")
    public long memberId;

    public TaskAttention() {
    }

    @Override
    public String toString() {
        return "TaskAttention{" +
                "taskUid='" + taskUid + '\'' +
                ", memberId=" + memberId +
                '}';
    }
}
