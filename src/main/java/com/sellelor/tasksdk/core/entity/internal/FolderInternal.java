/*
 * Extends the folder entity with a local id, site id, sync status and action, plus the server's
 * default, deleted and update-time fields, and serves the Internal getters from them. Field
 * auto-detection is switched off, so only fields marked @JsonProperty are mapped from fields, and
 * unknown JSON keys are skipped.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * <p>清单文件夹表</p>
 * <p>NAME : com.sellelor.tasksdk.core.entity.internal.FolderInternal </p>
 */
@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class FolderInternal extends Folder implements Internal {

	// 本地增加字段
    /**
     * 文件夹ID
     */
	@JsonProperty("folder_id")
	public long internalId;

    /**
     * 站点ID
     */
	@JsonProperty("site_id")
	public int siteId;

	/**
	 * Kept out of JSON; no code in this class writes it or the other added fields to a Parcel.
	 */
	@JsonIgnore
	public int syncState;
	@JsonIgnore
	public byte action;

	// 服务器返回字段
    /**
     * 系统默认标识：0=非系统默认,1=系统默认
     */
	@JsonProperty("is_system_default")
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	public boolean isDefault;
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

	public FolderInternal() {
	}

	/**
	 * Copies only uid, name, order, creation time and creator; siteId, isDefault and the sync
	 * fields stay at their defaults.
	 */
	public FolderInternal(Folder folder) {
		// server value
		uid = folder.uid;
		folderName = folder.folderName;
		orderNum = folder.orderNum;
		createTime = folder.createTime;
		creatorId = folder.creatorId;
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
		return updateTime > 0 ? updateTime : internalId;
	}

	@Override
	public byte getDataType() {
		// Fixed type code for folders; each of the other entities here returns a different
		// constant.
		return 2;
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
