/*
 * Extends Task with the server task id, manifest id and order, site id, delete flag, update time,
 * and in-memory sync and messaging fields, all served through the Internal accessors as data type
 * 5. Instances travel two ways. Jackson sees only annotated members, because field auto-detection
 * is off. In a Parcel, the Parcel constructor reads back exactly what writeToParcel wrote after
 * the base Task part. The copy constructor lifts a public Task into this form.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.util.JacksonUtil;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("ParcelCreator")
public class TaskInternal extends Task implements Internal {
    /** task identify */
    @JsonProperty("task_id")
    public long internalId;
    /** 仅内部类需要: 1-需要同步 */
    @JsonIgnore
    public int syncState;
    /** 仅内部类需要: for msg */
    @JsonIgnore
    public int noSendMsg;
    @JsonIgnore
    public byte action;
    @JsonProperty("site_id")
    public int siteId;
    @JsonProperty("is_deleted")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isDeleted;
    @JsonProperty("update_time")
    public long updateTime;
    @JsonProperty("mf_id")
    public long internalMfId;
    /**
     * Excluded from JSON but still carried through the Parcel, so it is lost in any JSON round
     * trip.
     */
    @JsonIgnore
    public long mfOrderNum;

    public TaskInternal() {
    }

    /**
     * Copies the public Task fields, including mfId; internalMfId, mfOrderNum and the other
     * internal fields keep their defaults.
     */
    public TaskInternal(Task task) {
        uid = task.uid;
        taskName = task.taskName;
        taskDesc = task.taskDesc;
        deadline = task.deadline;
        orderNum = task.orderNum;
        createTime = task.createTime;
        creatorId = task.creatorId;
        executorId = task.executorId;
        isStar = task.isStar;
        isComplete = task.isComplete;
        isExistComment = task.isExistComment;
        isExistAttach = task.isExistAttach;
        completeTime = task.completeTime;
        completeUserId = task.completeUserId;
        mfId = task.mfId;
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
        // updateTime above 0 is the job id, otherwise internalId; updateTime 0 with internalId 21
        // gives 21.
        return updateTime > 0 ? updateTime : internalId;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    @Override
    public byte getDataType() {
        return 5;
    }

    @Override
    public int getNoSendMsg() {
        return noSendMsg;
    }

    @Override
    public void convertUTCTimeToLocal() {
    }

    @Override
    public void convertLocalTimeToUTC() {
    }

    /**
     * Has no members and lists Java field names for Jackson to ignore, which takes effect only
     * where serialization applies this class's annotations.
     */
    @JsonIgnoreProperties({"completeTime", "completeUserId", "createTime", "isExistAttach", "isExistComment", "internalId", "siteId", "isDeleted", "updateTime"})
    public static class TaskSerializeFilter {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base Task fields are written first and read first by super(in). A new field needs
        // its write here and its read at the same position in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeLong(this.internalId);
        dest.writeInt(this.syncState);
        dest.writeByte(this.action);
        dest.writeInt(this.siteId);
        // The boolean is stored as one byte and read back as true for any non-zero value.
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
        dest.writeLong(this.updateTime);
        dest.writeLong(this.internalMfId);
        dest.writeLong(this.mfOrderNum);
    }

    protected TaskInternal(Parcel in) {
        super(in);
        this.internalId = in.readLong();
        this.syncState = in.readInt();
        this.action = in.readByte();
        this.siteId = in.readInt();
        this.isDeleted = in.readByte() != 0;
        this.updateTime = in.readLong();
        this.internalMfId = in.readLong();
        this.mfOrderNum = in.readLong();
    }

    public static final Parcelable.Creator<TaskInternal> CREATOR = new Parcelable.Creator<TaskInternal>() {
        @Override
        public TaskInternal createFromParcel(Parcel source) {
            return new TaskInternal(source);
        }

        @Override
        public TaskInternal[] newArray(int size) {
            return new TaskInternal[size];
        }
    };
}
