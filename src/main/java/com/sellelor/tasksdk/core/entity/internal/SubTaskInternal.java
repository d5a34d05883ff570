/*
 * Wraps a SubTask with the server subtask id, the owning task id, a delete flag, the update time,
 * and local sync and messaging flags, all returned through the Internal accessors with data type
 * 6. Field auto-detection is off, so only annotated members map to JSON. The nested
 * SubTaskSerializeFilter holds nothing but a list of JSON names to ignore.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.util.JacksonUtil;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("ParcelCreator")
public class SubTaskInternal extends SubTask implements Internal {
    @JsonProperty("subtask_id")
    public long internalId;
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

    public SubTaskInternal() {
    }

    /**
     * Copies only the shared SubTask fields; internalId, internalTaskId, noSendMsg and the sync
     * fields stay 0 or false.
     */
    public SubTaskInternal(SubTask subtask) {
        uid = subtask.uid;
        subtaskName = subtask.subtaskName;
        taskUid = subtask.taskUid;
        executorId = subtask.executorId;
        deadline = subtask.deadline;
        createTime = subtask.createTime;
        isComplete = subtask.isComplete;
    }

    @Override
    public long getDataId() {
        return internalId;
    }

    @Override
    public byte getAction() {
        return action;
    }

    @Override
    public long getJobId() {
        // updateTime wins when it is positive; otherwise internalId is the job id, so updateTime 0
        // with internalId 15 gives 15.
        return updateTime > 0 ? updateTime : internalId;
    }

    @Override
    public byte getDataType() {
        return 6;
    }

    @Override
    public int getNoSendMsg() {
        // Unlike the manifest and tag types, this returns the noSendMsg field, which Jackson never
        // fills because it is marked @JsonIgnore.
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

    /**
     * Has no members and only carries a list of JSON names for Jackson to ignore, so it has an
     * effect only where serialization applies this class's annotations.
     */
    @JsonIgnoreProperties({"create_time", "subtask_id", "siteId", "is_deleted", "update_time"})
    public static class SubTaskSerializeFilter {
    }
}
