/*
 * Represents a task notification that merges data from a Notify with the task it concerns, keeps
 * an unread count, and can be passed as a Parcelable. When an embedded TaskInternal is present,
 * title, completion and progress are read from and written to it. Otherwise the top-level
 * dataTitle and isComplete fields are used. update copies fields from another Notify, and
 * fromNotify builds a fresh instance with one unread message. Two notifications count as equal
 * when they point at the same task.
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
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.core.entity.internal.TaskInternal;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * Description : 任务消息通知实体对象
 * 
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskNotify extends Notify {
	private static final String TAG = TaskNotify.class.getSimpleName();
	/**
	 *清单是否为归档
	 */
	@JsonProperty("mf_is_archived")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	public boolean mfIsArchived;

	/**
	 *消息体中标题名称，task不为空时使用task中的taskName
	 */
	@JsonProperty("data_title")
	@Deprecated
	public String dataTitle;
	
	/**
	 *消息未读数量
	 */
	@JsonProperty("unread_count")
	public int unreadCount;
	
	/**
	 *任务是否完成，task不为空时使用task中的isComplete
	 */
	@JsonProperty("is_complete")
	@JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
	@JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
	@Deprecated
	public boolean isComplete;
	
	/**
	 *所属任务
	 */
	@JsonProperty("task")
	public TaskInternal task;

	/**
	 * Copies the message fields from notify only when notify.canCallerShow() is true. It takes
	 * notify's task whenever notify is a NotifyInternal with a non-null task, so the task can
	 * change even when the other fields do not.
	 */
	public void update(Notify notify) {
		// A null notify is logged together with this object's taskUid and leaves everything
		// unchanged.
		if (notify == null) {
			LogUtil.w(TAG, "Unexpected param of notify null for taskId: %s", taskUid);
			return;
		}

		if (notify.canCallerShow()) {
			this.uid = notify.uid;
			this.taskUid = notify.taskUid;
			this.dataSubType = notify.dataSubType;
			this.dataAction = notify.dataAction;
			this.operateUserId = notify.operateUserId;
			this.dataContent = notify.dataContent;
			this.createTime = notify.createTime;
			this.msgType = notify.msgType;
			this.operateUserName = notify.operateUserName;
			this.msgState = notify.msgState;
		}

		TaskInternal task = (notify instanceof NotifyInternal) ? ((NotifyInternal) notify).task : null;
		// A null task never overwrites one already held.
		if (task != null) {
			this.task = task;
		}
	}

	public static TaskNotify fromNotify(Notify notify) {
		TaskNotify notice = new TaskNotify();
		notice.update(notify);
		// A new instance starts at 0 and update leaves unreadCount alone, so the result always has
		// an unread count of 1.
		++notice.unreadCount;
		return notice;
	}

	@JsonIgnore
	public String getDataTitle() {
		return (this.task != null) ? this.task.taskName : this.dataTitle;
	}

	@JsonIgnore
	public boolean isTaskComplete() {
		return (this.task != null) ? this.task.isComplete : this.isComplete;
	}

	@JsonIgnore
	public void setComplete(boolean complete) {
		// The value goes to whichever source isTaskComplete reads, so the setter and the getter
		// stay in step.
		if (this.task != null) {
			this.task.isComplete = complete;
		} else {
			this.isComplete = complete;
		}
	}

	@JsonIgnore
	public void setDataTitle(final String dataTitle) {
		if (this.task != null) {
			this.task.taskName = dataTitle;
		} else {
			this.dataTitle = dataTitle;
		}
	}

	@JsonIgnore
	public void setCompletePercent(final int percent) {
		// Without a task there is no field to hold progress, so the value is only logged as an
		// error and then dropped.
		if (this.task != null) {
			this.task.completePercent = percent;
		} else {
			LogUtil.e(TAG, "unexpected complete percent: %d", percent);
		}
	}

	@JsonIgnore
	public boolean isTaskDeleted() {
		// Counts archived tasks as deleted too, and returns false when there is no task.
		return (this.task != null && (this.task.isArchived || this.task.isDeleted));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass fields come first, and this order must match TaskNotify(Parcel). mfIsArchived
		// is not written, so it reads back false.
		super.writeToParcel(dest, flags);
		dest.writeString(this.dataTitle);
		dest.writeInt(this.unreadCount);
		dest.writeByte(this.isComplete ? (byte) 1 : (byte) 0);
		dest.writeParcelable(this.task, flags);
	}

	public TaskNotify() {
	}

	protected TaskNotify(Parcel in) {
		super(in);
		this.dataTitle = in.readString();
		this.unreadCount = in.readInt();
		this.isComplete = in.readByte() != 0;
		// Passing TaskInternal's class loader lets Android find the right creator when it rebuilds
		// the nested task.
		this.task = in.readParcelable(TaskInternal.class.getClassLoader());
	}

	public static final Parcelable.Creator<TaskNotify> CREATOR = new Parcelable.Creator<TaskNotify>() {
		@Override
		public TaskNotify createFromParcel(Parcel source) {
			return new TaskNotify(source);
		}

		@Override
		public TaskNotify[] newArray(int size) {
			return new TaskNotify[size];
		}
	};

	@Override
	public String toString() {
		return "TaskNotify{" +
				"dataTitle='" + dataTitle + '\'' +
				", unreadCount=" + unreadCount +
				", isComplete=" + isComplete +
				", task=" + task +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TaskNotify)) return false;

		TaskNotify that = (TaskNotify) o;

		// The two notifications are compared by task.internalId only when both hold a task.
		// Otherwise taskUid decides, and two null uids count as equal.
		if (that.task != null && this.task != null) {
			if (this.task.internalId != that.task.internalId) {
				return false;
			}
		} else {
			if (taskUid != null ? !taskUid.equals(that.taskUid) : that.taskUid != null) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		int hashCode = 0;
		if (this.task != null) {
			// With a task, the hash is task.internalId cast to int (0 * 31 + id), so an id of 42
			// gives 42. Without a task, it is taskUid's hash, or 0 for a null uid.
			hashCode = hashCode * 31 + (int) this.task.internalId;
		} else {
			hashCode = hashCode * 31 + (taskUid != null ? taskUid.hashCode() : 0);
		}
		return hashCode;
	}
}
