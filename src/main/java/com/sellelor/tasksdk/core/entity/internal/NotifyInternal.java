/*
 * Holds a notification record in the form the sync layer uses. It extends the public Notify entity
 * with server ids, delete flags, manifest details and local sync bookkeeping, and exposes them
 * through the Internal accessors. Jackson fills it from JSON keys named in the @JsonProperty
 * annotations. syncState and action are kept out of JSON, so they live only in memory and in
 * Parcels. The copy constructor lifts a public Notify into this form, and the Parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.util.JacksonUtil;

import java.util.Arrays;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressLint("ParcelCreator")
public class NotifyInternal extends Notify implements Internal {
    @JsonProperty("mf_is_deleted")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean mfIsDeleted;
    @JsonProperty("notify_id")
    public long notifyId;
    @JsonProperty("task")
    public TaskInternal task;
    @JsonProperty("task_name")
    public String taskName;
    @JsonProperty("seq")
    public long internalId;
    /** 0-no sync, 1-sync need. for internal */
    @JsonIgnore
    public int syncState;
    @JsonIgnore
    private byte action;
    @JsonProperty("data_id")
    public long internalTaskId;
    @JsonProperty("is_deleted")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isDeleted;
    @JsonProperty("update_time")
    public long updateTime;
    @JsonProperty("data_type")
    public byte dataType;
    @JsonProperty("data_sub_id")
    public long dataSubId;
    @JsonProperty("res_id")
    public int resId;
    @JsonProperty("mf_id")
    public long internalMfId;
    @JsonProperty("control_type")
    public int controlType;
    @JsonProperty("mf_name")
    public String mfName;
    @JsonProperty("mf_is_shared")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isShared;
    @JsonProperty("update_types")
    public byte[] updateTypes;
    @JsonProperty("conv_id")
    public long convId;

    public NotifyInternal() {
    }

    /**
     * Copies only the fields shared with Notify, assigning object fields by reference. Every
     * internal field keeps its default of 0, false or null, so syncState is 0 and needSync()
     * returns false until it is set.
     */
    public NotifyInternal(Notify notify) {
        uid = notify.uid;
        taskUid = notify.taskUid;
        dataSubType = notify.dataSubType;
        createTime = notify.createTime;
        dataAction = notify.dataAction;
        operateUserId = notify.operateUserId;
        dataContent = notify.dataContent;
        msgType = notify.msgType;
        operateUserName = notify.operateUserName;
        msgState = notify.msgState;
    }

    @Override
    public long getDataId() {
        return internalId;
    }

    @Override
    public byte getAction() {
        return action;
    }

    @JsonIgnore
    public void setAction(byte action) {
        this.action = action;
    }

    @Override
    public long getJobId() {
        // Uses updateTime as the job id when it is positive and falls back to internalId
        // otherwise; for example, updateTime 0 with internalId 42 gives 42, while updateTime 500
        // gives 500.
        return updateTime > 0 ? updateTime : internalId;
    }

    @Override
    public byte getDataType() {
        // Returns the constant 11 no matter what the deserialized dataType field holds;
        // TaskNotifyInternal returns the same code.
        return 11;
    }

    @Override
    public long getUpdateTime() {
        return updateTime;
    }

    /**
     * Because this getter is annotated, serialization writes internalTaskId a second time under
     * task_id, next to data_id.
     */
    @JsonProperty("task_id")
    public long getTaskId() {
        return internalTaskId;
    }

    @Override
    public boolean needSync() {
        // True only when syncState is exactly 1; 0 and any other value mean no sync.
        return syncState == 1;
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

    /**
     * 是否可保存 (bit 0 of controlType unset)
     */
    @Override
    public boolean canSave() {
        // Tests bit 0 alone: controlType 0 or 2 gives true, while 1 or 3 gives false.
        return (controlType & 1) == 0;
    }

    /**
     * 是否可响声/显示 (bit 1 of controlType set)
     */
    @Override
    public boolean canCallerShow() {
        // Tests bit 1 alone, independent of bit 0: controlType 2 or 3 gives true, while 0 or 1
        // gives false.
        return (controlType & 2) == 2;
    }

    @Override
    public String toString() {
        // Prints the internal fields first and then appends the Notify part from super.toString();
        // Arrays.toString prints updateTypes element by element and also handles null.
        return "NotifyInternal{" +
            "internalId=" + internalId +
            ", syncState=" + syncState +
            ", action=" + action +
            ", internalTaskId=" + internalTaskId +
            ", isDeleted=" + isDeleted +
            ", updateTime=" + updateTime +
            ", dataType=" + dataType +
            ", dataSubId=" + dataSubId +
            ", resId=" + resId +
            ", internalMfId=" + internalMfId +
            ", controlType=" + controlType +
            ", mfName='" + mfName + '\'' +
            ", isShared=" + isShared +
            ", updateTypes=" + Arrays.toString(updateTypes) +
            ", convId=" + convId +
            "} " + super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes its fields first, which is why the Parcel constructor calls
        // super(in) first. Each write below must have a read of the same type at the same position
        // in that constructor, or every later field is misread.
        super.writeToParcel(dest, flags);
        dest.writeLong(this.internalId);
        dest.writeInt(this.syncState);
        dest.writeByte(this.action);
        dest.writeLong(this.internalTaskId);
        // Booleans are written as a single byte, 1 or 0, and read back as true for any non-zero
        // byte.
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
        dest.writeLong(this.updateTime);
        dest.writeByte(this.dataType);
        dest.writeLong(this.dataSubId);
        dest.writeInt(this.resId);
        dest.writeLong(this.internalMfId);
        dest.writeInt(this.controlType);
        dest.writeString(this.mfName);
        dest.writeByte(this.isShared ? (byte) 1 : (byte) 0);
        dest.writeByteArray(this.updateTypes);
        dest.writeLong(this.convId);
    }

    protected NotifyInternal(Parcel in) {
        super(in);
        this.internalId = in.readLong();
        this.syncState = in.readInt();
        this.action = in.readByte();
        this.internalTaskId = in.readLong();
        this.isDeleted = in.readByte() != 0;
        this.updateTime = in.readLong();
        this.dataType = in.readByte();
        this.dataSubId = in.readLong();
        this.resId = in.readInt();
        this.internalMfId = in.readLong();
        this.controlType = in.readInt();
        this.mfName = in.readString();
        this.isShared = in.readByte() != 0;
        this.updateTypes = in.createByteArray();
        this.convId = in.readLong();
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel; newArray only allocates an
     * empty typed array.
     */
    public static final Parcelable.Creator<NotifyInternal> CREATOR = new Parcelable.Creator<NotifyInternal>() {
        @Override
        public NotifyInternal createFromParcel(Parcel source) {
            return new NotifyInternal(source);
        }

        @Override
        public NotifyInternal[] newArray(int size) {
            return new NotifyInternal[size];
        }
    };
}
