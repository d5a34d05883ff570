/*
 * Extends TaskNotify with the server sequence id, related data id, manifest details, conversation
 * id and update time. These are exposed through the Internal accessors as data type 11, the same
 * code NotifyInternal returns. There is no syncState or action field, and getAction and
 * getNoSendMsg always return 0. The copy constructor lifts a public TaskNotify into this form and
 * leaves the internal fields at their defaults.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.tasksdk.core.entity.TaskNotify;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("ParcelCreator")
public class TaskNotifyInternal extends TaskNotify implements Internal {
    @JsonProperty("seq")
    public long internalId;
    @JsonProperty("data_id")
    public long internalTaskId;
    @JsonProperty("update_time")
    public long updateTime;
    @JsonProperty("data_type")
    public byte dataType;
    @JsonProperty("data_sub_id")
    public long dataSubId;
    @JsonProperty("mf_id")
    public long internalMfId;
    @JsonProperty("mf_name")
    public String mfName;
    @JsonProperty("conv_id")
    public long convId;

    public TaskNotifyInternal() {
    }

    /**
     * Copies the shared fields, including unreadCount and dataTitle; internalId and updateTime
     * stay 0, so getJobId returns 0 until one of them is set.
     */
    public TaskNotifyInternal(TaskNotify notify) {
        uid = notify.uid;
        taskUid = notify.taskUid;
        dataSubType = notify.dataSubType;
        createTime = notify.createTime;
        dataAction = notify.dataAction;
        operateUserId = notify.operateUserId;
        dataContent = notify.dataContent;
        unreadCount = notify.unreadCount;
        dataTitle = notify.dataTitle;
    }

    @Override
    public long getDataId() {
        return internalId;
    }

    @Override
    public byte getAction() {
        return 0;
    }

    @Override
    public long getJobId() {
        return updateTime > 0 ? updateTime : internalId;
    }

    @Override
    public byte getDataType() {
        return 11;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Because this getter is annotated, serialization emits internalTaskId under task_id in
     * addition to data_id.
     */
    @JsonProperty("task_id")
    public long getTaskId() {
        return internalTaskId;
    }

    @Override
    public int getNoSendMsg() {
        return 0;
    }

    @Override
    public void convertUTCTimeToLocal() {

    }

    @Override
    public void convertLocalTimeToUTC() {

    }

    @Override
    public String toString() {
        // Prints the internal fields first, then appends the TaskNotify part from
        // super.toString().
        return "TaskNotifyInternal{" +
            "internalId=" + internalId +
            ", internalTaskId=" + internalTaskId +
            ", updateTime=" + updateTime +
            ", dataType=" + dataType +
            ", dataSubId=" + dataSubId +
            ", internalMfId=" + internalMfId +
            ", mfName='" + mfName + '\'' +
            ", convId=" + convId +
            "} " + super.toString();
    }

}
