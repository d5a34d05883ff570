/*
 * Holds an OAText message with a detail url and a text body, parcelled after the base fields in
 * that order.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OATextData extends BaseData {
    public String detailUrl;
    public String msgContent;

    @Override
    public int getContentLayoutResId() {
        throw new RuntimeException("OATextData has not implemented");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // detailUrl is written before msgContent, and the Parcel constructor reads them back in
        // that order after super(in).
        super.writeToParcel(dest, flags);
        dest.writeString(this.detailUrl);
        dest.writeString(this.msgContent);
    }

    public OATextData() {
    }

    protected OATextData(Parcel in) {
        super(in);
        this.detailUrl = in.readString();
        this.msgContent = in.readString();
    }

    public static final Parcelable.Creator<OATextData> CREATOR = new Parcelable.Creator<OATextData>() {
        public OATextData createFromParcel(Parcel source) {
            return new OATextData(source);
        }

        public OATextData[] newArray(int size) {
            return new OATextData[size];
        }
    };
}
