/*
 * Defines the fields its message subclasses share and the behaviour built on them: state checks
 * from msgState and sessionType, identity by seq or localId, ordering by timestamp, a
 * per-menu-code long-press rule, and Parcel writing and reading of the shared fields. Subclasses
 * supply their layout through getContentLayoutResId and may override the content-url pair and the
 * menu rule. They append their own fields to the parcel after calling the super versions, which
 * puts the base fields first.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;

public abstract class BaseData implements Comparable<BaseData>, Parcelable {
    protected static final String TAG = BaseData.class.getSimpleName();

    /**
     * Client-side key that decides identity when either side lacks a positive seq; it is typed
     * Object and parcelled with writeValue, so it must be a type Parcel.writeValue accepts.
     */
    public Object localId;

    public long seq;

    public long timestamp;

    public long fromUserId;

    public String fromName;

    public String fromAvatarUrl;

    public String fromDesc;

    public boolean isFromMe;

    public int unreadNum;

    public int msgState;

    public int sessionType;

    public boolean isNotice;

    public long[] atUsers;

    public Object extraField1;

    public Object extraField2;


    public boolean isFromMe() {
        return isFromMe;
    }

    public boolean isNoticeMsg() {
        return isNotice;
    }

    public boolean isLocalTempMsg() {
        return msgState == 0;
    }

    public boolean isSingleSession() {
        return sessionType == 1;
    }

    public boolean isGroupSession() {
        return sessionType == 2;
    }

    public boolean isPlayed() {
        return msgState == 4;
    }

    public Object getLocalKey() {
        return localId;
    }

    public abstract int getContentLayoutResId();

    /**
     * Default for types without a content url: logs a warning and returns null. FileData,
     * ImageData, CloudFileData and LinkData override it.
     */
    public String getDataContentUrl() {
        LogUtil.w(TAG, "Unexpected call abstract method");
        return null;
    }

    /**
     * Default logs the url and discards it; FileData and ImageData override this, so on other
     * types the call has no effect beyond the log line.
     */
    public void setDataContentUrl(String contentUrl) {
        LogUtil.w(TAG, "Unexpected call abstract method: %s", contentUrl);
    }

    /**
     * Base rule for long-press menu codes: 6 is offered only while the message is local temporary
     * (msgState 0), 7 only for own messages, 8 always, and any other code never. Subclasses answer
     * their extra codes first and fall back here.
     */
    public boolean isSupportLongClickMenu(int menuCode) {
        boolean isSupportContentMenu;
        switch (menuCode) {
            case 6:
                isSupportContentMenu = this.isLocalTempMsg();
                break;
            case 7:
                isSupportContentMenu = this.isFromMe();
                break;
            case 8:
                isSupportContentMenu = true;
                break;
            default:
                isSupportContentMenu = false;
                break;
        }
        return isSupportContentMenu;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BaseData)) {
            return false;
        }
        BaseData other = (BaseData) o;
        // A positive seq on both sides decides alone; e.g. seq 42 against seq 43 is unequal even
        // with the same localId. If either seq is 0 or negative, the objects match only when both
        // localIds are non-null and equal.
        if (seq > 0 && other.seq > 0) {
            return seq == other.seq;
        }
        return localId != null && other.localId != null && localId.equals(other.localId);
    }

    @Override
    public int hashCode() {
        // equals may match on seq or on localId alone, so no single field can feed the hash.
        return 0;
    }

    @Override
    public int compareTo(BaseData another) {
        // Orders by timestamp, ascending; a null argument returns -1, which places this object
        // before null.
        if (another == null) {
            return -1;
        }
        return Long.compare(this.timestamp, another.timestamp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.localId);
        dest.writeLong(this.seq);
        dest.writeLong(this.timestamp);
        dest.writeLong(this.fromUserId);
        dest.writeString(this.fromName);
        dest.writeString(this.fromAvatarUrl);
        dest.writeString(this.fromDesc);
        dest.writeByte(this.isFromMe ? (byte) 1 : (byte) 0);
        dest.writeInt(this.unreadNum);
        dest.writeInt(this.msgState);
        dest.writeInt(this.sessionType);
        dest.writeByte(this.isNotice ? (byte) 1 : (byte) 0);
        // writeLongArray records a null array as length -1 and createLongArray turns that back
        // into null, so atUsers round-trips as null or as a new array.
        dest.writeLongArray(this.atUsers);
        dest.writeValue(this.extraField1);
        dest.writeValue(this.extraField2);
    }

    public BaseData() {
    }

    protected BaseData(Parcel in) {
        // Reads must follow writeToParcel's order exactly; subclass constructors call this first,
        // then read their own fields from the position it leaves.
        this.localId = in.readValue(Object.class.getClassLoader());
        this.seq = in.readLong();
        this.timestamp = in.readLong();
        this.fromUserId = in.readLong();
        this.fromName = in.readString();
        this.fromAvatarUrl = in.readString();
        this.fromDesc = in.readString();
        this.isFromMe = in.readByte() != 0;
        this.unreadNum = in.readInt();
        this.msgState = in.readInt();
        this.sessionType = in.readInt();
        this.isNotice = in.readByte() != 0;
        this.atUsers = in.createLongArray();
        this.extraField1 = in.readValue(Object.class.getClassLoader());
        this.extraField2 = in.readValue(Object.class.getClassLoader());
    }

    @Override
    public String toString() {
        return "BaseData{" +
                "localId=" + localId +
                ", seq=" + seq +
                ", timestamp=" + timestamp +
                ", fromUserId=" + fromUserId +
                ", fromName='" + fromName + '\'' +
                ", fromAvatarUrl='" + fromAvatarUrl + '\'' +
                ", fromDesc='" + fromDesc + '\'' +
                ", isFromMe=" + isFromMe +
                ", unreadNum=" + unreadNum +
                ", msgState=" + msgState +
                ", sessionType=" + sessionType +
                ", isNotice=" + isNotice +
                ", atUsers=" + StrUtil.longArrayToStr(atUsers) +
                ", extraField1=" + extraField1 +
                ", extraField2=" + extraField2 +
                '}';
    }
}
