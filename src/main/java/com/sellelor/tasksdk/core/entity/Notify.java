/*
 * Notify is one notification or message tied to a task. Its JSON fields describe the operation,
 * and dataContent holds a JSON body whose shape depends on msgType. getContent and getAtUsersArray
 * parse that body on demand through JacksonUtil. When the object is really a NotifyInternal,
 * several methods delegate to it or read its internal ids; a plain Notify returns fixed defaults
 * instead. Equality and hashing use the local uid, and the object can be passed as a Parcelable.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.content.IContent;
import com.sellelor.tasksdk.core.entity.content.TextContent;
import com.sellelor.tasksdk.core.entity.internal.NotifyInternal;
import com.sellelor.tasksdk.util.JacksonUtil;
import com.sellelor.tasksdk.util.NotifyUtil;

public class Notify implements ILocal, Parcelable {
    private static final String TAG = Notify.class.getSimpleName();

    @JsonIgnore
    public String uid;

    /**
     * This field and mfUid are local identifiers filled on the client. They are absent from the
     * JSON and are carried through the parcel.
     */
    @JsonIgnore
    public String taskUid;

    @JsonProperty("data_sub_type")
    public byte dataSubType;

    @JsonProperty("action")
    public byte dataAction;

    @JsonProperty("operate_user_id")
    public long operateUserId;

    @JsonProperty("data_content")
    public String dataContent;

    @JsonProperty("create_time")
    public long createTime;

    @JsonIgnore
    public String mfUid;

    @JsonProperty("msg_type")
    public byte msgType;

    /**
     * find name for operateUser
     */
    @JsonProperty("operate_user_name")
    public String operateUserName;

    /**
     * -1 未读
     * 0 已读
     */
    @JsonProperty("msg_state")
    public byte msgState;

    /**
     * Starts at -1 and is neither in the JSON nor written to the parcel, so a Notify rebuilt from
     * a Parcel holds -1 again.
     */
    @JsonIgnore
    public int unreadCount = -1;

    public static final Creator<Notify> CREATOR = new Creator<Notify>() {
        @Override
        public Notify createFromParcel(Parcel in) {
            return new Notify(in);
        }

        @Override
        public Notify[] newArray(int size) {
            return new Notify[size];
        }
    };

    public Notify() {
    }

    protected Notify(Parcel in) {
        uid = in.readString();
        taskUid = in.readString();
        dataSubType = in.readByte();
        dataAction = in.readByte();
        operateUserId = in.readLong();
        dataContent = in.readString();
        createTime = in.readLong();
        mfUid = in.readString();
        msgType = in.readByte();
        operateUserName = in.readString();
        msgState = in.readByte();
    }

    @Override
    public String getLocalID() {
        return uid;
    }

    @Override
    public void setLocalID(String localId) {
        this.uid = localId;
    }

    /**
     * Only msgType 1 bodies are parsed, from dataContent, on every call. Any other type, or a body
     * that deserializes to null, gives null rather than an empty array.
     */
    public long[] getAtUsersArray() {
        // msg type 1: text message
        if (msgType == 1) {
            TextContent textContent = JacksonUtil.deserialize(dataContent, TextContent.class);
            if (textContent != null) {
                return textContent.atUserIds;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "Notify{" +
                "uid='" + uid + '\'' +
                ", taskUid='" + taskUid + '\'' +
                ", dataSubType=" + dataSubType +
                ", dataAction=" + dataAction +
                ", operateUserId=" + operateUserId +
                ", dataContent='" + dataContent + '\'' +
                ", createTime=" + createTime +
                ", mfUid='" + mfUid + '\'' +
                ", msgType=" + msgType +
                ", operateUserName='" + operateUserName + '\'' +
                ", msgState=" + msgState +
                '}';
    }

    /**
     * Equality is by uid only. Two objects with null uids are equal, and because the check uses
     * instanceof, a NotifyInternal equals a plain Notify that has the same uid.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this != o) {
            if (!(o instanceof Notify)) {
                result = false;
            } else {
                Notify that = (Notify) o;

                if (this.uid != null) {
                    result = this.uid.equals(that.uid);
                } else {
                    if (that.uid != null) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // This mirrors equals: it hashes uid, and a null uid gives 0.
        return uid != null ? uid.hashCode() : 0;
    }

    /**
     * A plain Notify has no internal ids, so this method, getInternalDataId and getSeq all return
     * 0 unless the object is a NotifyInternal.
     */
    public long getInternalMfId() {
        long mfId = 0;
        if (this instanceof NotifyInternal) {
            NotifyInternal notify = (NotifyInternal) this;
            mfId = notify.internalMfId;
        }
        return mfId;
    }

    public long getInternalDataId() {
        long taskId = 0;
        if (this instanceof NotifyInternal) {
            NotifyInternal notify = (NotifyInternal) this;
            taskId = notify.internalTaskId;
        }
        return taskId;
    }

    public long getSeq() {
        return this instanceof NotifyInternal ? ((NotifyInternal) this).internalId : 0L;
    }

    /**
     * Compares the operator with the user id currently held by the CacheManager singleton, so the
     * answer changes if that cached user changes.
     */
    public boolean isFromMe() {
        return operateUserId == CacheManager.instance().getUserId();
    }

    // data sub type 15: IM message
    public boolean isImType() {
        // msgType 6 is left out, so a sub type 15 notify with msgType 6 is not counted as an IM
        // message.
        return dataSubType == 15 && msgType != 6;
    }

    /**
     * True only for sub type 15 together with msgType 3.
     */
    public boolean isImVoiceMsg() {
        return dataSubType == 15 && msgType == 3;
    }

    /**
     * The defaults differ between methods for a plain Notify: needSync gives false, while canSave
     * and canCallerShow give true.
     */
    public boolean needSync() {
        return this instanceof NotifyInternal ? ((NotifyInternal) this).needSync() : false;
    }

    public boolean canSave() {
        return this instanceof NotifyInternal ? ((NotifyInternal) this).canSave() : true;
    }

    public boolean canCallerShow() {
        return this instanceof NotifyInternal ? ((NotifyInternal) this).canCallerShow() : true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must stay in step with the Notify(Parcel) constructor. unreadCount is not
     * included.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(taskUid);
        dest.writeByte(dataSubType);
        dest.writeByte(dataAction);
        dest.writeLong(operateUserId);
        dest.writeString(dataContent);
        dest.writeLong(createTime);
        dest.writeString(mfUid);
        dest.writeByte(msgType);
        dest.writeString(operateUserName);
        dest.writeByte(msgState);
    }

    /**
     * 获取消息类型对应的消息体对象
     * @return
     */
    public IContent getContent() {
        // NotifyUtil maps msgType to a content class. If there is no mapping, the method logs a
        // warning and returns null without touching dataContent.
        Class contentClass = NotifyUtil.getContentClass(msgType);
        if (contentClass == null) {
            LogUtil.w(TAG, "unknown msgtype: %d", msgType);
            return null;
        }

        // The body is parsed again on every call and nothing is cached. The cast is safe only if
        // the class NotifyUtil returns implements IContent.
        Object contentObj = JacksonUtil.deserialize(dataContent, contentClass);
        IContent content = null;
        if (contentObj != null) {
            content = (IContent) contentObj;
        }

        return content;
    }
}
