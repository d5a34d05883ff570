/*
 * Pairs a message seq and a sender id with a target id string and the sender's display name and
 * avatar url, and moves that record between Android components as a Parcelable. Identity rests on
 * seq and fromId alone, so records that share that pair but differ in name, avatar or toId are
 * equal and hash alike.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AtData implements Parcelable {
    public long seq;
    public long fromId;
    public String toId;
    public String fromName;
    public String fromAvatarUrl;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof AtData)) {
            return false;
        } else {
            AtData atData = (AtData) o;
            return seq == atData.seq && fromId == atData.fromId;
        }
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit field into 32 bits by XOR of its high and low halves, as Long.hashCode
        // does, then mixes them with 31; e.g. seq = (1L << 32) | 5 gives 5 ^ 1 = 4. Only the
        // fields that equals compares are used, so equal objects always share a hash.
        int result = (int) (seq ^ (seq >>> 32));
        result = 31 * result + (int) (fromId ^ (fromId >>> 32));
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order field for field; reordering
        // either side shifts every later value.
        dest.writeLong(this.seq);
        dest.writeLong(this.fromId);
        dest.writeString(this.toId);
        dest.writeString(this.fromName);
        dest.writeString(this.fromAvatarUrl);
    }

    public AtData() {
    }

    protected AtData(Parcel in) {
        this.seq = in.readLong();
        this.fromId = in.readLong();
        this.toId = in.readString();
        this.fromName = in.readString();
        this.fromAvatarUrl = in.readString();
    }

    public static final Parcelable.Creator<AtData> CREATOR = new Parcelable.Creator<AtData>() {
        public AtData createFromParcel(Parcel source) {
            return new AtData(source);
        }

        public AtData[] newArray(int size) {
            return new AtData[size];
        }
    };

    @Override
    public String toString() {
        return "AtData{" +
                "seq=" + seq +
                ", fromId=" + fromId +
                ", toId='" + toId + '\'' +
                ", fromName='" + fromName + '\'' +
                ", fromAvatarUrl='" + fromAvatarUrl + '\'' +
                '}';
    }
}
