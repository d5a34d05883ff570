/*
 * Extends the inbox rule with a local rule id, sync status, action and no-send flag, plus creator,
 * target folder, source manager, apply-now, deletion and time fields from the server. Field
 * auto-detection is off and unknown keys are skipped, so only annotated fields map to JSON.
 * syncState, action and noSendMsg never enter JSON.
 */
package com.sellelor.tasksdk.core.entity.internal;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * <p>收件箱规则表</p>
 * <p>NAME : com.sellelor.tasksdk.core.entity.internal.InboxRuleInternal </p>
 */
@SuppressLint("ParcelCreator")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class InboxRuleInternal extends InboxRule implements Internal {

	// 本地增加字段
    /**
     * 规则ID
     */
	@JsonProperty("rule_id")
	public long internalId;
	@JsonIgnore
	public int syncState;
	@JsonIgnore
	public byte action;
    /**
     * 是否不需要往哪个分中心发送创建任务或修改任务
     * 其中: 0代表默认，将往任务的分中心，创建任务或修改任务
     */
	@JsonIgnore
	public int noSendMsg;

	// 服务器返回字段
    /**
     * 规则创建人ID
     */
	@JsonProperty("creator_id")
	public long creatorId;
    /**
     * 目标文件夹ID
     */
	@JsonProperty("target_folder_id")
	public long targetFolderId;
    /**
     * 起始清单经理ID
     */
	@JsonProperty("from_manager_id")
	public long fromManagerId;
    /**
     * 是否立即启动
     */
	@JsonProperty("is_apply_now")
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	public boolean isApplyNow;
    /**
     * 布尔类型：0=存在有效,1=已删除
     */
	@JsonProperty("is_deleted")
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	public boolean isDeleted;
    /**
     * 创建时间
     */
	@JsonProperty("create_time")
	public long createTime;
    /**
     * 状态更新时间
     */
	@JsonProperty("update_time")
	public long updateTime;

	public InboxRuleInternal() {
	}

	/**
	 * Copies uid, source manager id, apply-now flag and creation time. creatorId, targetFolderId,
	 * internalId and noSendMsg stay 0, so getNoSendMsg reports 0 until noSendMsg is set.
	 */
	public InboxRuleInternal(InboxRule inboxRule) {
		// server value
		uid = inboxRule.uid;
		fromManagerId = inboxRule.fromManagerId;
		isApplyNow = inboxRule.isApplyNow;
		createTime = inboxRule.createTime;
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
		// With updateTime 0 and internalId 7 the job id is 7; once updateTime holds 500, the job
		// id is 500.
		return updateTime > 0 ? updateTime : internalId;
	}

	@Override
	public byte getDataType() {
		return 19;
	}

	/**
	 * Returns the stored noSendMsg rather than a constant 0. The field is JSON-ignored, so a
	 * server response never changes it.
	 */
	@Override
	public int getNoSendMsg() {
		// (0 send, 1 donot send)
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

}
