/*
 * MfThird is a link between a local entry and a third-party item: the JSON carries thirdId,
 * thirdType and isDeleted, while uid and mfUid exist only on the client. It can be built from an
 * InboxRuleInternal, travel in a Parcel, and expose uid as its local ID through ILocal.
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

@JsonIgnoreProperties(ignoreUnknown = true)
public class MfThird implements Parcelable, ILocal {

    /**
     * This is the local ID that getLocalID and setLocalID read and write. It is not part of the
     * JSON.
     */
    @JsonIgnore
    public String uid;

    @JsonIgnore
    public String mfUid;

    @JsonProperty("third_id")
    public long thirdId;

    @JsonProperty("third_type")
    public long thirdType;

    /**
     * In JSON this flag is a number. The JacksonUtil numeric boolean serializer and deserializer
     * convert it to and from the boolean.
     */
    @JsonProperty("is_deleted")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isDeleted;

    public MfThird() {

    }

    /**
     * Copies only uid and isDeleted from the inbox rule. mfUid, thirdId and thirdType keep their
     * defaults, null and 0.
     */
    public MfThird (InboxRuleInternal inbox) {
        this.uid = inbox.uid;
        this.isDeleted = inbox.isDeleted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the MfThird(Parcel) constructor. The boolean travels as one
     * byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uid);
        dest.writeString(this.mfUid);
        dest.writeLong(this.thirdId);
        dest.writeLong(this.thirdType);
        dest.writeByte(this.isDeleted ? (byte) 1 : (byte) 0);
    }

    protected MfThird(Parcel in) {
        this.uid = in.readString();
        this.mfUid = in.readString();
        this.thirdId = in.readLong();
        this.thirdType = in.readLong();
        this.isDeleted = in.readByte() != 0;
    }

    public static final Creator<MfThird> CREATOR = new Creator<MfThird>() {
        @Override
        public MfThird createFromParcel(Parcel source) {
            return new MfThird(source);
        }

        @Override
        public MfThird[] newArray(int size) {
            return new MfThird[size];
        }
    };

    @Override
    public String getLocalID() {
        return uid;
    }

    @Override
    public void setLocalID(String localId) {
        this.uid = localId;
    }
}
