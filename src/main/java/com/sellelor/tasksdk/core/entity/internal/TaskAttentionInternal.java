/*
 * Extends TaskAttention with the attention record id ttId, the owning task id, a delete flag, the
 * update time, and in-memory sync and messaging fields. It serves these through the Internal
 * accessors as data type 16. TaskAttentionBatchInternal builds on this class and inherits these
 * fields.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.TaskAttention;
import com.sellelor.tasksdk.util.JacksonUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("ParcelCreator")
public class TaskAttentionInternal extends TaskAttention implements Internal {
    @JsonProperty("tt_id")
    public long ttId;
    /** 所属任务Id */
    @JsonProperty("task_id")
    public long internalTaskId;
    /** 0-no sync, 1-sync need. for internal */
    @JsonIgnore
    public int syncState;
    @JsonIgnore
    public int noSendMsg;
    @JsonIgnore
    public byte action;
    @JsonProperty("is_deleted")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isDeleted;
    @JsonProperty("update_time")
    public long updateTime;

    public TaskAttentionInternal() {
    }

    /**
     * Copies only taskUid and memberId; ttId, internalTaskId and updateTime stay 0, so getDataId
     * and getJobId both return 0 until they are set.
     */
    public TaskAttentionInternal(TaskAttention atten) {
        taskUid = atten.taskUid;
        memberId = atten.memberId;
    }

    @Override
    public long getDataId() {
        return ttId;
    }

    @Override
    public byte getAction() {
        return action;
    }

    @Override
    public long getJobId() {
        // ttId is the fallback when updateTime is not positive: updateTime 0 with ttId 9 gives 9.
        return updateTime > 0 ? updateTime : ttId;
    }

    @Override
    public byte getDataType() {
        return 16;
    }

    @Override
    public int getNoSendMsg() {
        return noSendMsg;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public void convertUTCTimeToLocal() {
    }

    @Override
    public void convertLocalTimeToUTC() {
    }
}
