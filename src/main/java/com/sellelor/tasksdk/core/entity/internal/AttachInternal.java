/*
 * Extends the attachment entity with a local file id, task id, sync status and action, plus server
 * deletion and update fields, and exposes them through the Internal getters. For Parcels,
 * writeToParcel appends six fields after the parent's, the Parcel constructor reads them back in
 * that order, and CREATOR builds instances through that constructor.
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
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * <p>附件</p>
 * <p>NAME : com.sellelor.tasksdk.core.entity.internal.AttachInternal </p>
 */
@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachInternal extends Attach implements Internal {

	// 本地增加字段
    /**
     * 文件ID
     */
    @JsonProperty("file_id")
    public long internalId;

    @JsonIgnore
    public int syncState;
    @JsonIgnore
    public byte action;

    /**
     * 任务ID
     */
    @JsonProperty("task_id")
    public long internalTaskId;

    // 服务器返回字段
    /**
     * 布尔类型：0=存在有效,1=已删除
     */
	@JsonProperty("is_deleted")
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	public boolean isDeleted;
    /**
     * 更新时间
     */
	@JsonProperty("update_time")
	public long updateTime;

	public AttachInternal() {
	}

	/**
	 * Copies the server fields and isTemp from a plain Attach. internalId, internalTaskId,
	 * syncState, action, isDeleted and updateTime stay at 0 or false, so getJobId falls back to
	 * internalId, which is also 0.
	 */
	public AttachInternal(Attach attach) {
		// server value
		uid = attach.uid;
		fileName = attach.fileName;
		fileThumb = attach.fileThumb;
		fileType = attach.fileType;
		fileSize = attach.fileSize;
		fileSuffix = attach.fileSuffix;
		fileDuration = attach.fileDuration;
		fileOwner = attach.fileOwner;
		fileOwnerName = attach.fileOwnerName;
		fileUrl = attach.fileUrl;
		taskUid = attach.taskUid;
		createTime = attach.createTime;

		// internal value
		this.isTemp = attach.isTemp;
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
		// Uses the update time as the job id when it is positive. With updateTime 0 and internalId
		// 42, this returns 42, and a negative update time also falls back.
		return updateTime > 0 ? updateTime : internalId;
	}

	@Override
	public long getUpdateTime() {
		return updateTime;
	}

	@Override
	public byte getDataType() {
		return 7;
	}

	@Override
	public int getNoSendMsg() {
		// (0 send, 1 donot send)
		return 0;
	}

	@Override
	public void convertUTCTimeToLocal() {
	}

	@Override
	public void convertLocalTimeToUTC() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.internalId);
		dest.writeInt(this.syncState);
		dest.writeByte(this.action);
		dest.writeLong(this.internalTaskId);
		// The boolean travels as one byte, 1 for true and 0 for false; the reader treats any
		// nonzero byte as true.
		dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
		dest.writeLong(this.updateTime);
	}

	protected AttachInternal(Parcel in) {
		// super(in) must consume the parent's fields first, as writeToParcel writes them, so the
		// reads below land on this class's values in the same order.
		super(in);
		this.internalId = in.readLong();
		this.syncState = in.readInt();
		this.action = in.readByte();
		this.internalTaskId = in.readLong();
		this.isDeleted = in.readByte() != 0;
		this.updateTime = in.readLong();
	}

	public static final Parcelable.Creator<AttachInternal> CREATOR = new Parcelable.Creator<AttachInternal>() {
		@Override
		public AttachInternal createFromParcel(Parcel source) {
			return new AttachInternal(source);
		}

		@Override
		public AttachInternal[] newArray(int size) {
			return new AttachInternal[size];
		}
	};

}
