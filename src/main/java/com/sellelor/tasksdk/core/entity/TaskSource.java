/*
 * Links a task and its list to an inbox source, given by sourceType and sourceId from JSON, with a
 * deleted flag that Jackson reads as a number through JacksonUtil. The task id, list id and uid
 * stay local, and uid doubles as the ILocal local id. An instance can also be built from an
 * InboxRuleInternal, and it travels between Android components as a Parcelable.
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

/**
 * Description : 收件箱来源信息实体对象
 * 
 */


@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskSource implements Parcelable, ILocal {
	/**
	 *唯一id
	 */
	@JsonIgnore
	public String uid;
	
	/**
	 *表明来源的类型
	 */
	@JsonProperty("source_type")
	public long sourceType;

	/**
	 *来源ID
	 */
	@JsonProperty("source_id")
	public long sourceId;

	/**
	 *任务Id
	 */
	@JsonIgnore
	public String taskUid;

	/**
	 *清单Id
	 */
	@JsonIgnore
	public String mfUid;

	/**
	 *是否删除
	 */
	@JsonProperty("is_deleted")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean isDeleted;

	@Override
	public String getLocalID() {
		return uid;
	}

	@Override
	public void setLocalID(String localID) {
		uid = localID;

	}

	public TaskSource() {
	}

	/**
	 * Copies only uid and isDeleted from the rule. Source type, source id, task id and list id
	 * stay at their defaults for the caller to set. A null rule throws NullPointerException on the
	 * first read.
	 */
	public TaskSource(InboxRuleInternal inboxRuleInternal){
		this.uid = inboxRuleInternal.uid;
		this.isDeleted = inboxRuleInternal.isDeleted;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel order differs from the order in which the fields are declared: strings first,
		// then sourceId, sourceType and the flag. TaskSource(Parcel) must follow the same
		// sequence.
		dest.writeString(this.uid);
		dest.writeString(this.taskUid);
		dest.writeString(this.mfUid);
		dest.writeLong(this.sourceId);
		dest.writeLong(this.sourceType);
		dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
	}

	protected TaskSource(Parcel in) {
		this.uid = in.readString();
		this.taskUid = in.readString();
		this.mfUid = in.readString();
		this.sourceId = in.readLong();
		this.sourceType = in.readLong();
		this.isDeleted = in.readByte() != 0;
	}

	public static final Parcelable.Creator<TaskSource> CREATOR = new Parcelable.Creator<TaskSource>() {
		@Override
		public TaskSource createFromParcel(Parcel source) {
			return new TaskSource(source);
		}

		@Override
		public TaskSource[] newArray(int size) {
			return new TaskSource[size];
		}
	};
}
