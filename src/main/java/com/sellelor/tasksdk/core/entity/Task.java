/*
 * Models a task as read from and written to JSON by Jackson, plus fields that exist only on the
 * device, and makes it a Parcelable for passing between Android components. Server keys map
 * through @JsonProperty, and flags are stored as numbers through JacksonUtil's boolean
 * serializers. @JsonIgnore fields such as uid, mfId, unread and the inbox source fields stay
 * local. Identity rests on uid alone, which also serves as the ILocal local id. Some getters read
 * extra values when the object is really a TaskInternal, and getCategoryId picks the grouping key
 * for a given SmartFilterRule.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.NumUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Task implements Parcelable, ILocal {
	private static final String TAG = Task.class.getSimpleName();

	@JsonIgnore
	public String uid;
	@JsonProperty("task_name")
	public String taskName;
	@JsonProperty("task_desc")
	public String taskDesc;
	@JsonIgnore
	public String mfId;
	@JsonProperty("creator_id")
	public long creatorId;
	@JsonProperty("executor_id")
	public long executorId;
	@JsonProperty("order_num")
	public long orderNum;
	@JsonProperty("end_time")
	public long deadline;
	@JsonProperty("is_exist_attach")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean isExistAttach;
	@JsonProperty("is_exist_comment")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean isExistComment;
	@JsonProperty("is_star")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean isStar;
	@JsonProperty("is_complete")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean isComplete;
	/**
	 * 完成者UserId
	 */
	@JsonProperty("complete_uid")
	public long completeUserId;
	@JsonProperty("complete_time")
	public long completeTime;
	@JsonProperty("create_time")
	public long createTime;
	@JsonProperty("is_archived")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean isArchived;
	/**
	 * 任务进度
	 */
	@JsonProperty("complete_pct")
	public int completePercent;
	/**** 本地使用字段 ****/
	/**
	 * 是否未读, 此属性主要用于notify未读显示, 并不是指任务的未读信息
	 */
	@JsonIgnore
	public int unread;
	/**
	 * 是否是仅我所有
	 */
	@JsonIgnore
	public boolean isOnlyMe;
	/**
	 * 收件箱规则对应的来源Id
	 */
	@JsonIgnore
	public long sourceId;
	/**
	 * 收件箱规则对应的规则值
	 */
	@JsonIgnore
	public long sourceType;
	/**
	 * 收件箱规则对应的来源名称
	 */
	@JsonIgnore
	public String sourceName;
	/*****************/
	/**
	 * 是否与当前用户有关
	 */
	@JsonProperty("is_relevance")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean isRelevance;
	/**
	 * 清单名字
	 */
	@JsonProperty("mf_name")
	public String mfName;
	/**
	 * 清单是否为归档
	 */
	@JsonProperty("mf_is_archived")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean mfIsArchived;

	public Task() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Fields not listed here, such as
	 * unread, isArchived, completePercent, isRelevance, mfName and mfIsArchived, come back at
	 * their defaults.
	 */
	protected Task(Parcel in) {
		uid = in.readString();
		taskName = in.readString();
		taskDesc = in.readString();
		mfId = in.readString();
		creatorId = in.readLong();
		executorId = in.readLong();
		orderNum = in.readLong();
		deadline = in.readLong();
		isExistAttach = in.readByte() != 0;
		isExistComment = in.readByte() != 0;
		isStar = in.readByte() != 0;
		isComplete = in.readByte() != 0;
		completeUserId = in.readLong();
		completeTime = in.readLong();
		createTime = in.readLong();
		isOnlyMe = in.readByte() != 0;
		sourceId = in.readLong();
		sourceType = in.readLong();
		sourceName = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any change to this sequence must be mirrored in Task(Parcel), or every field after the
		// change is read into the wrong slot.
		dest.writeString(uid);
		dest.writeString(taskName);
		dest.writeString(taskDesc);
		dest.writeString(mfId);
		dest.writeLong(creatorId);
		dest.writeLong(executorId);
		dest.writeLong(orderNum);
		dest.writeLong(deadline);
		dest.writeByte((byte) (isExistAttach ? 1 : 0));
		dest.writeByte((byte) (isExistComment ? 1 : 0));
		dest.writeByte((byte) (isStar ? 1 : 0));
		dest.writeByte((byte) (isComplete ? 1 : 0));
		dest.writeLong(completeUserId);
		dest.writeLong(completeTime);
		dest.writeLong(createTime);
		dest.writeByte((byte) (isOnlyMe ? 1 : 0));
		dest.writeLong(sourceId);
		dest.writeLong(sourceType);
		dest.writeString(sourceName);
	}

	@Override
	public String getLocalID() {
		return uid;
	}

	@Override
	public void setLocalID(String localID) {
		uid = localID;
	}

	/**
	 * Turns isComplete into a number through NumUtil.getBooleanInt, for callers that store or send
	 * the flag as an int.
	 */
	public int getIsCompleteInt() {
		return NumUtil.getBooleanInt(isComplete);
	}

	/**
	 * Chooses the key a task is grouped under: the list id mfId by default, or a day value derived
	 * from deadline through DateUtil when the rule groups by date.
	 */
	public String getCategoryId(SmartFilterRule filterRule) {
		// A null rule is logged as a warning and treated like grouping by list.
		if (filterRule == null) {
			LogUtil.w(TAG, "invalid param of filterRule null");
			return mfId;
		}

		if (filterRule.isGroupByMf()) {
			return mfId;
		} else if (filterRule.isGroupByDate()) {
			// 截止日期对应的type统一用时间戳类型
			return String.valueOf(DateUtil.getSomeDay00TimeMillis(deadline));
		} else {
			// Any other rule also falls back to mfId, so only date grouping yields a different
			// key.
			return mfId;
		}
	}

	public long getInternalMfId() {
		// A plain Task has no internal list id, so this yields 0 unless the instance is a
		// TaskInternal. getMfOrderNum below does the same for the list order number.
		return (this instanceof TaskInternal) ? ((TaskInternal) this).internalMfId : 0;
	}

	public long getMfOrderNum() {
		return (this instanceof TaskInternal) ? ((TaskInternal) this).mfOrderNum : 0;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Task)) return false;

		Task task = (Task) o;

		// Tasks are equal when their uids match, and two null uids also count as equal, whatever
		// the other fields hold. hashCode uses the same uid, so tasks behave consistently as keys
		// in hash sets and maps.
		if (uid != null ? !uid.equals(task.uid) : task.uid != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return uid != null ? uid.hashCode() : 0;
	}

	@Override
	public String toString() {
		// Builds a debug string. Some fields, such as unread, isArchived and completePercent, are
		// not included.
		return "Task{" +
				"uid='" + uid + '\'' +
				", taskName='" + taskName + '\'' +
				", taskDesc='" + taskDesc + '\'' +
				", mfId='" + mfId + '\'' +
				", creatorId=" + creatorId +
				", executorId=" + executorId +
				", orderNum=" + orderNum +
				", deadline=" + deadline +
				", isExistAttach=" + isExistAttach +
				", isExistComment=" + isExistComment +
				", isStar=" + isStar +
				", isComplete=" + isComplete +
				", completeUserId=" + completeUserId +
				", completeTime=" + completeTime +
				", createTime=" + createTime +
				", isOnlyMe=" + isOnlyMe +
				", sourceId='" + sourceId +
				", sourceType='" + sourceType +
				", mfName='" + mfName + '\'' +
				'}';
	}
}
