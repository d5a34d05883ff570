/*
 * Extends the member-top entity with its own id mtId, sync status, action, deletion flag and
 * update time, and serves the Internal getters from them. mtId takes the place that internalId has
 * in the other entities. Unknown JSON keys are skipped, and syncState and action never enter JSON.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.MemberTop;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * <p>成员置顶表</p>
 * <p>NAME : com.sellelor.tasksdk.core.entity.internal.MemTopInternal </p>
 */
@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MemTopInternal extends MemberTop implements Internal {

	/**
	 * 成员置顶ID
	 */
	@JsonProperty("mt_id")
	public long mtId;

	// 需本地存储字段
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
	 * 更新时间 数据更新时间
	 */
	@JsonProperty("update_time")
	public long updateTime;

	public MemTopInternal() {

	}

	/**
	 * Copies only userId and memberId; mtId stays 0, so getJobId returns 0 until an id or update
	 * time is set.
	 */
	public MemTopInternal(MemberTop memTop) {
		// server value
		userId = memTop.userId;
		memberId = memTop.memberId;
	}

	@Override
	public long getDataId() {
		return mtId;
	}

	@Override
	public byte getAction() {
		return action;
	}

	@Override
	public long getJobId() {
		// For example, updateTime 0 and mtId 9 give 9, while updateTime 300 gives 300.
		return updateTime > 0 ? updateTime : mtId;
	}

	@Override
	public byte getDataType() {
		// Fixed type code, distinct from the other entities here.
		return 14;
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
