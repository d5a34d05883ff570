/*
 * Holds one manifest record: fields read from JSON plus local-only state such as uid, avatar,
 * folder uid and the new marker. It is parcelled field by field and compared by uid. update merges
 * a fixed subset of fields from a newer copy. getManagerId falls back to creatorId when no manager
 * id is set, and isToAssignMf picks out the system default entry whose mfType is 2.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * Unknown JSON keys are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Manifest implements Parcelable, ILocal {

    /**
     * The local id used by ILocal, equals and hashCode; it is not part of JSON.
     */
    @JsonIgnore
    public String uid;

    @JsonProperty("mf_name")
    public String mfName;

    @JsonIgnore
    public String mfAvatar;

    @JsonProperty("creator_id")
    public long creatorId;

    @JsonProperty("manager_id")
    public long managerId;

    @JsonProperty("task_order_by")
    public int taskOrderBy;
    
    // 管理员昵称
    @JsonIgnore
    public String managerName;

    /**
     * Converted to and from a boolean by JacksonUtil's numeric boolean deserializer and
     * serializer, as are is_archived, is_system_default and is_shared.
     */
    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("is_deleted")
    public boolean isDeleted;

    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("is_archived")
    public boolean isArchived;

    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("is_system_default")
    public boolean isSystemDefault;

    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("is_shared")
    public boolean isShared;

    //  本地添加字段，用于控制列表item new标识
    @JsonIgnore
    public boolean isNewFlag;

    @JsonProperty("mf_type")
    public int mfType;

    @JsonProperty("relation_type")
    public int relationType;

    /**
     * Not read from JSON, but carried in the parcel and copied by update.
     */
    @JsonIgnore
    public long orderNum;

    @JsonProperty("create_time")
    public long createTime;

    @JsonIgnore
    public boolean isNotDisturb;

    @JsonIgnore
    public boolean isSingle;

    @JsonIgnore
    public long thirdId;

    @JsonIgnore
    public String folderUid;

    @JsonProperty("complete_count")
    public int completeCount;

    public Manifest() {
    }

    /**
     * @param in the parcel to read
     */
    protected Manifest(Parcel in) {
        // Reads in exactly writeToParcel's order. The four flags after taskOrderBy arrive as
        // isSystemDefault, isShared, isDeleted and isArchived, not in the order the fields are
        // declared, so keep the two methods matched to each other rather than to the declarations.
        uid = in.readString();
        mfName = in.readString();
        mfAvatar = in.readString();
        creatorId = in.readLong();
        managerId = in.readLong();
        taskOrderBy = in.readInt();
        isSystemDefault = in.readByte() != 0;
        isShared = in.readByte() != 0;
        isDeleted = in.readByte() != 0;
        isArchived = in.readByte() != 0;
        isNewFlag = in.readByte() != 0;
        mfType = in.readInt();
        relationType = in.readInt();
        orderNum = in.readLong();
        createTime = in.readLong();
        isNotDisturb = in.readByte() != 0;
        isSingle = in.readByte() != 0;
        thirdId = in.readLong();
        folderUid = in.readString();
        completeCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.mfName);
        dest.writeString(this.mfAvatar);
        dest.writeLong(this.creatorId);
        dest.writeLong(this.managerId);
        dest.writeInt(this.taskOrderBy);
        dest.writeByte(this.isSystemDefault ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isShared ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
        // Two writes share this line, as do the two ints on the next; each one counts on its own
        // when matching the read order.
        dest.writeByte(this.isArchived ? (byte) 1 : (byte) 0);dest.writeByte(this.isNewFlag ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mfType);dest.writeInt(this.relationType);
        dest.writeLong(this.orderNum);
        dest.writeLong(this.createTime);
        dest.writeByte(this.isNotDisturb ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSingle ? (byte) 1 : (byte) 0);
        dest.writeLong(this.thirdId);
        dest.writeString(this.folderUid);
        dest.writeInt(this.completeCount);
    }

    public static final Creator<Manifest> CREATOR = new Creator<Manifest>() {
        @Override
        public Manifest createFromParcel(Parcel source) {
            return new Manifest(source);
        }

        @Override
        public Manifest[] newArray(int size) {
            return new Manifest[size];
        }
    };

    @Override
    public String getLocalID() {
        return uid;
    }

    @Override
    public void setLocalID(String id) {
        this.uid = id;
    }

    public boolean isToAssignMf() {
        // True only when the manifest is the system default and its mfType is 2.
        return isSystemDefault && mfType == 2;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when uid matches, which Folder's indexOf and remove rely on; uid must be non-null
        // on this object for equals and hashCode.
        if (this == o) return true;
        if (!(o instanceof Manifest)) return false;

        Manifest manifest = (Manifest) o;

        return uid.equals(manifest.uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    // 用于更新操作;
    public void update(Manifest item) {
        // Copies ten display and state fields from item onto this object. uid, creatorId,
        // folderUid, mfType, relationType, taskOrderBy, createTime, isSystemDefault, isNotDisturb,
        // isSingle and thirdId are left as they were.
        this.mfName = item.mfName;
        this.mfAvatar = item.mfAvatar;
        this.orderNum = item.orderNum;
        this.isShared = item.isShared;
        this.managerId = item.managerId;
        this.managerName = item.managerName;
        this.completeCount = item.completeCount;
        this.isDeleted = item.isDeleted;
        this.isArchived = item.isArchived;
        this.isNewFlag = item.isNewFlag;
    }

    @JsonIgnore
    public long getManagerId() {
        return managerId > 0 ? managerId : creatorId;
    }

    @Override
    public String toString() {
        return "Manifest{" +
                "uid='" + uid + '\'' +
                ", mfName='" + mfName + '\'' +
                ", mfAvatar='" + mfAvatar + '\'' +
                ", folderUid='" + folderUid + '\'' +
                ", creatorId=" + creatorId +
                ", managerId=" + managerId +
                ", taskOrderBy=" + taskOrderBy +
                ", managerName=" + managerName +
                ", isDeleted=" + isDeleted +
                ", isArchived=" + isArchived +
                ", isSystemDefault=" + isSystemDefault +
                ", isShared=" + isShared +
                ", isNewFlag=" + isNewFlag +
                ", isSingle=" + isSingle +
                ", thirdId=" + thirdId +
                ", relationType=" + relationType +
                ", orderNum=" + orderNum +
                ", completeCount=" + completeCount +
                ", createTime=" + createTime +
                ", isNotDisturb=" + isNotDisturb +
                '}';
    }
}
