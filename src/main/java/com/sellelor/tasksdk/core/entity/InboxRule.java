/*
 * Holds one rule record: the member id it comes from, a target folder, deletion and apply-now
 * flags, and a creation time. Only from_manager_id, is_deleted, create_time and is_apply_now map
 * to JSON. The local uid, the Member and Folder objects and the target folder uid are not mapped,
 * and they travel only through the parcel.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.internal.InboxRuleInternal;
import com.sellelor.tasksdk.util.JacksonUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InboxRule implements Parcelable, ILocal {

    @JsonIgnore
    public String uid;

    @JsonProperty("from_manager_id")
    public long fromManagerId;

    @JsonIgnore
	public Member fromManager;

    @JsonIgnore
    public String targetFolderUid;

    @JsonIgnore
	public Folder targetFolder;

    /**
     * Converted to and from a boolean by JacksonUtil's numeric boolean deserializer and
     * serializer, as is is_apply_now.
     */
    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("is_deleted")
    public boolean isDeleted;

    @JsonProperty("create_time")
    public long createTime;

    @JsonDeserialize(using=JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize (using= JacksonUtil.NumericBooleanSerializer.class)
    @JsonProperty("is_apply_now")
    public boolean isApplyNow;

    public InboxRule() {
    }

    /**
     * Copies the five stored values from InboxRuleInternal; fromManager, targetFolderUid and
     * targetFolder stay null.
     */
    public InboxRule(InboxRuleInternal ruleInternal) {
        this.uid = ruleInternal.uid;
        this.fromManagerId = ruleInternal.fromManagerId;
        this.isApplyNow = ruleInternal.isApplyNow;
        this.isDeleted = ruleInternal.isDeleted;
        this.createTime = ruleInternal.createTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Member and Folder are written nested with writeParcelable, so either may be null; the
        // constructor must read in this same order, using each class's loader.
        dest.writeString(this.uid);
        dest.writeLong(this.fromManagerId);
        dest.writeParcelable(this.fromManager, flags);
        dest.writeString(this.targetFolderUid);
        dest.writeParcelable(this.targetFolder, flags);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
        dest.writeLong(this.createTime);
        dest.writeByte(this.isApplyNow ? (byte) 1 : (byte) 0);
    }

    protected InboxRule(Parcel in) {
        this.uid = in.readString();
        this.fromManagerId = in.readLong();
        this.fromManager = in.readParcelable(Member.class.getClassLoader());
        this.targetFolderUid = in.readString();
        this.targetFolder = in.readParcelable(Folder.class.getClassLoader());
        this.isDeleted = in.readByte() != 0;
        this.createTime = in.readLong();
        this.isApplyNow = in.readByte() != 0;
    }

    @Override
    public String getLocalID() {
        return uid;
    }

    @Override
    public void setLocalID(String id) {
        this.uid = id;
    }

    public static final Creator<InboxRule> CREATOR = new Creator<InboxRule>() {
        @Override
        public InboxRule createFromParcel(Parcel source) {
            return new InboxRule(source);
        }

        @Override
        public InboxRule[] newArray(int size) {
            return new InboxRule[size];
        }
    };
}
