/*
 * Carries the id, name, avatar, task name and deleted flag of one mf update notice between Android
 * components as a Parcelable.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * MF更新通知Bean
 */
public class MFNotify implements Parcelable {

    public long mfId;
    public String mfName;
    public String taskName;
    public String mfAvatar;
    public boolean mfIsDeleted;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.mfId);
        dest.writeString(this.mfName);
        dest.writeString(this.taskName);
        dest.writeString(this.mfAvatar);
        dest.writeByte(this.mfIsDeleted ? (byte) 1 : (byte) 0);
    }

    public MFNotify() {
    }

    /**
     * Reads the five fields in the order writeToParcel writes them; any nonzero flag byte becomes
     * true.
     */
    protected MFNotify(Parcel in) {
        this.mfId = in.readLong();
        this.mfName = in.readString();
        this.taskName = in.readString();
        this.mfAvatar = in.readString();
        this.mfIsDeleted = in.readByte() != 0;
    }

    public static final Parcelable.Creator<MFNotify> CREATOR = new Parcelable.Creator<MFNotify>() {
        @Override
        public MFNotify createFromParcel(Parcel source) {
            return new MFNotify(source);
        }

        @Override
        public MFNotify[] newArray(int size) {
            return new MFNotify[size];
        }
    };

    @Override
    public String toString() {
        return "MFNotify{" +
                "mfId=" + mfId +
                ", mfName='" + mfName + '\'' +
                ", taskName='" + taskName + '\'' +
                ", mfAvatar='" + mfAvatar + '\'' +
                ", mfIsDeleted=" + mfIsDeleted +
                '}';
    }
}
