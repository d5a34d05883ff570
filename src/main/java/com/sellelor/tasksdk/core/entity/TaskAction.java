/*
 * Extends the internal task model with the last operator's user id and operation time, read from
 * the user_id and operate_time JSON keys. Both values are kept through Parcel copies.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskAction extends TaskInternal {
	/**
	 * 最后一个操作者ID
	 */
	@JsonProperty("user_id")
	public int actionUserId;

	/**
	 * 最后一个操作时间
	 */
	@JsonProperty("operate_time")
	public long actionTime;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields are written first, then these two. TaskAction(Parcel) reads them back
		// in the same order, after super(in).
		super.writeToParcel(dest, flags);
		dest.writeInt(this.actionUserId);
		dest.writeLong(this.actionTime);
	}

	public TaskAction() {
	}

	protected TaskAction(Parcel in) {
		super(in);
		this.actionUserId = in.readInt();
		this.actionTime = in.readLong();
	}

	/**
	 * Android builds TaskAction instances from a parcel through this creator, which calls the
	 * protected Parcel constructor.
	 */
	public static final Parcelable.Creator<TaskAction> CREATOR = new Parcelable.Creator<TaskAction>() {
		@Override
		public TaskAction createFromParcel(Parcel source) {
			return new TaskAction(source);
		}

		@Override
		public TaskAction[] newArray(int size) {
			return new TaskAction[size];
		}
	};
}
