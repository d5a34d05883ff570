/*
 * Holds one subtask of a task: its name, executor, deadline, completion flag and times. It can be
 * read from JSON and passed between Android components as a Parcelable. Jackson maps the
 * snake_case keys onto the public fields, and is_complete is carried as a number through
 * JacksonUtil's boolean serializers. uid, taskUid and isRelevance are kept out of JSON, and uid
 * doubles as the ILocal local id. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * Description : 子任务实体对象
 * 
 */
public class SubTask implements ILocal, Parcelable {

	/**
	 *唯一id
	 */
	@JsonIgnore
	public String uid;
	
	/**
	 *子任务名称
	 */
	@JsonProperty("subtask_name")
	public String subtaskName;
	
	/**
	 *任务唯一id
	 */
	@JsonIgnore
	public String taskUid;
	
	/**
	 *执行人
	 */
	@JsonProperty("executor_id")
	public long executorId;
	
	/**
	 *截止日期
	 */
	@JsonProperty("end_time")
	public long deadline;
	
	/**
	 *是否完成
	 */
	@JsonProperty("is_complete")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean isComplete;
	
	/**
	 *创建时间
	 */
	@JsonProperty("create_time")
	public long createTime;
	
	/**
	 *当isComplete为true时，该完成时间有效
	 */
	@JsonProperty("complete_time")
	public long completeTime;
	
	/**
	 *是否关联到task中
	 */
	@JsonIgnore
	public boolean isRelevance;

	@Override
	public String getLocalID() {
		return uid;
	}

	@Override
	public void setLocalID(String localID) {
		uid = localID;
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the reads in SubTask(Parcel) exactly, because a Parcel holds
		// no field names. isRelevance is not written, so a copy read back has it false.
		dest.writeString(this.uid);
		dest.writeString(this.subtaskName);
		dest.writeString(this.taskUid);
		dest.writeLong(this.executorId);
		dest.writeLong(this.deadline);
		dest.writeByte(this.isComplete ? (byte) 1 : (byte) 0);
		dest.writeLong(this.createTime);
		dest.writeLong(this.completeTime);
	}

	public SubTask() {
	}

	protected SubTask(Parcel in) {
		this.uid = in.readString();
		this.subtaskName = in.readString();
		this.taskUid = in.readString();
		this.executorId = in.readLong();
		this.deadline = in.readLong();
		// Any nonzero byte reads as true, which matches the 1 or 0 written in writeToParcel.
		this.isComplete = in.readByte() != 0;
		this.createTime = in.readLong();
		this.completeTime = in.readLong();
	}

	public static final Parcelable.Creator<SubTask> CREATOR = new Parcelable.Creator<SubTask>() {
		@Override
		public SubTask createFromParcel(Parcel source) {
			return new SubTask(source);
		}

		@Override
		public SubTask[] newArray(int size) {
			return new SubTask[size];
		}
	};

	@Override
	public String toString() {
		return "SubTask{" +
				"uid='" + uid + '\'' +
				", subtaskName='" + subtaskName + '\'' +
				", taskUid='" + taskUid + '\'' +
				", executorId='" + executorId + '\'' +
				", deadline='" + deadline + '\'' +
				", isComplete=" + isComplete +
				", createTime=" + createTime +
				", completeTime=" + completeTime +
				'}';
	}
}
