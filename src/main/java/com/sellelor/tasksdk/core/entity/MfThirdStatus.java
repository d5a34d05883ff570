/*
 * MfThirdStatus holds three values parsed from JSON: a relevance flag, a manifest id (mfId), and a
 * permission flag stored as isAllow. Both flags are numbers in JSON and booleans in Java. The
 * object can also be passed as a Parcelable.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sellelor.tasksdk.util.JacksonUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MfThirdStatus implements Parcelable {

    /**
     * The JacksonUtil numeric serializers map this boolean to and from a numeric JSON value. The
     * permission field below is handled the same way.
     */
    @JsonProperty("is_relevance")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isRelevance;

    @JsonProperty("mf_id")
    public long mfId;

    @JsonProperty("permission")
    @JsonDeserialize(using = JacksonUtil.NumericBooleanDeserializer.class)
    @JsonSerialize(using = JacksonUtil.NumericBooleanSerializer.class)
    public boolean isAllow;

    public MfThirdStatus() {

    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Both booleans are written as one byte each, around the long. MfThirdStatus(Parcel) must read
     * them back in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.isRelevance ? (byte) 1 : (byte) 0);
        dest.writeLong(this.mfId);
        dest.writeByte(this.isAllow ? (byte) 1 : (byte) 0);
    }

    protected MfThirdStatus(Parcel in) {
        this.isRelevance = in.readByte() != 0;
        this.mfId = in.readLong();
        this.isAllow = in.readByte() != 0;
    }

    public static final Creator<MfThirdStatus> CREATOR = new Creator<MfThirdStatus>() {
        @Override
        public MfThirdStatus createFromParcel(Parcel source) {
            return new MfThirdStatus(source);
        }

        @Override
        public MfThirdStatus[] newArray(int size) {
            return new MfThirdStatus[size];
        }
    };
}
