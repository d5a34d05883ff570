/*
 * Records a link from one task to another. The source data type, relation type, deleted flag and
 * creation time come from JSON, while the ids of both tasks and their lists are kept only locally.
 * Jackson reads is_deleted as a number through JacksonUtil's boolean serializers and ignores
 * unknown keys. The object travels between Android components as a Parcelable and stores its
 * ILocal local id in uid.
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
 * Description : 任务关联关系实体对象
 * 
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskRelevance implements Parcelable, ILocal {
	/**
	 *唯一id
	 */
	@JsonIgnore
	public String uid;
	
	/**
	 *起始的类型
	 */
	@JsonProperty("from_data_type")
	public byte fromDataType;
	
	/**
	 *源任务ID
	 */
	@JsonIgnore
	public String fromTaskId;

	/**
	 *源清单Id
	 */
	@JsonIgnore
	public String fromMfId;

	/**
	 *目标任务ID
	 */
	@JsonIgnore
	public String toTaskId;

	/**
	 * 目标清单ID
	 */
	@JsonIgnore
	public String toMfId;
	
	/**
	 *是否删除
	 */
	@JsonProperty("is_deleted")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean isDeleted;
	
	/**
	 *关联关系
	 */
	@JsonProperty("relation_type")
	public int relationType;
	
	/**
	 *创建时间
	 */
	@JsonProperty("create_time")
	public long createTime;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every field is written, in an order that TaskRelevance(Parcel) must read back exactly.
		// fromDataType goes as a single byte, so its full byte range survives the round trip.
		dest.writeString(this.uid);
		dest.writeByte(this.fromDataType);
		dest.writeString(this.fromTaskId);
		dest.writeString(this.fromMfId);
		dest.writeString(this.toTaskId);
		dest.writeString(this.toMfId);
		dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
		dest.writeInt(this.relationType);
		dest.writeLong(this.createTime);
	}

	public TaskRelevance() {
	}

	protected TaskRelevance(Parcel in) {
		this.uid = in.readString();
		this.fromDataType = in.readByte();
		this.fromTaskId = in.readString();
		this.fromMfId = in.readString();
		this.toTaskId = in.readString();
		this.toMfId = in.readString();
		// Any nonzero byte reads as true, which matches the 1 or 0 written for isDeleted.
		this.isDeleted = in.readByte() != 0;
		this.relationType = in.readInt();
		this.createTime = in.readLong();
	}

	/**
	 * Android builds instances through this creator, which calls the protected Parcel constructor.
	 * newArray returns a typed array whose slots are all null.
	 */
	public static final Creator<TaskRelevance> CREATOR = new Creator<TaskRelevance>() {
		@Override
		public TaskRelevance createFromParcel(Parcel source) {
			return new TaskRelevance(source);
		}

		@Override
		public TaskRelevance[] newArray(int size) {
			return new TaskRelevance[size];
		}
	};

	@Override
	public String getLocalID() {
		return uid;
	}

	@Override
	public void setLocalID(String localID) {
		uid = localID;

	}
}
