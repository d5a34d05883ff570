/*
 * Extends the manifest entity with local ids, site, sync status and action, plus server deletion
 * and update fields, implementing the Internal getters. writeToParcel appends seven fields after
 * the parent's, the Parcel constructor reads them back in the same order, and CREATOR builds
 * instances through that constructor. internalFolderId is JSON-ignored, so it travels only through
 * Parcels and local assignment.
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
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * <p>清单表</p>
 * <p>NAME : com.sellelor.tasksdk.core.entity.internal.ManifestInternal </p>
 */
@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class ManifestInternal extends Manifest implements Internal {

	// 本地需求字段
    /**
     * 清单表ID
     */
	@JsonProperty("mf_id")
	public long internalId;
    /**
     * 所属文件夹ID
     */
	@JsonIgnore
	public long internalFolderId;
	/**
	 * 任务站点id
	 */
	@JsonProperty("site_id")
	public int siteId;
	/**
	 * TaskSyncState
	 */
	@JsonIgnore
	public int syncState;

	@JsonIgnore
	public byte action;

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

	public ManifestInternal() {

	}

	/**
	 * Copies the manifest's server fields; internalId, internalFolderId, siteId and the sync
	 * fields stay 0 or false.
	 */
	public ManifestInternal(Manifest mf) {
		// server value
		uid = mf.uid;
		mfName = mf.mfName;
		mfAvatar = mf.mfAvatar;
		mfType = mf.mfType;
		orderNum = mf.orderNum;
		createTime = mf.createTime;
		creatorId = mf.creatorId;
		isArchived = mf.isArchived;
		managerId = mf.managerId;
		completeCount = mf.completeCount;
		isShared = mf.isShared;
		isSystemDefault = mf.isSystemDefault;
	}

	/**
	 * Reads in the exact order writeToParcel writes: parent fields, internalId, internalFolderId,
	 * syncState, action, siteId, isDeleted, updateTime. Changing one side alone misaligns every later value.
	 */
	public ManifestInternal(Parcel in) {
		super(in);
		internalId = in.readLong();
		internalFolderId = in.readLong();
		syncState = in.readInt();
		action = in.readByte();
		siteId = in.readInt();
		// isDeleted travels as an int here rather than a byte, and only exactly 1 reads back as
		// true.
		isDeleted = in.readInt() == 1;
		updateTime = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parent fields are written first, matching super(in) in the Parcel constructor.
		super.writeToParcel(dest, flags);
		dest.writeLong(internalId);
		dest.writeLong(internalFolderId);
		dest.writeInt(syncState);
		dest.writeByte(action);
		dest.writeInt(siteId);
		dest.writeInt(isDeleted ? 1 : 0);
		dest.writeLong(updateTime);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Typed as a Manifest creator but builds ManifestInternal, so unparcelled values keep the
	 * internal fields.
	 */
	public static final Parcelable.Creator<Manifest> CREATOR = new Parcelable.Creator<Manifest>() {
		@Override
		public Manifest createFromParcel(Parcel in) {
			return new ManifestInternal(in);
		}

		@Override
		public Manifest[] newArray(int size) {
			// Returns a ManifestInternal array; storing a plain Manifest in it throws
			// ArrayStoreException, so only ManifestInternal elements may go in.
			return new ManifestInternal[size];
		}
	};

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
		// The update time is used when it is positive, and internalId otherwise.
		return updateTime > 0 ? updateTime : internalId;
	}

	@Override
	public byte getDataType() {
		return 3;
	}

	@Override
	public long getUpdateTime() {
		return updateTime;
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

}
