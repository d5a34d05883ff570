/*
 * Pairs a library member id with the host app's out_id and a display name, parsed from JSON or
 * passed between components as a Parcelable. create reads "member_name" into name and never sets
 * role, which is set only through setRole or by reading a parcel.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 库成员 id 与宿主应用用户 id（out_id）的对应
 */
public class MemberAndOutIdData implements Parcelable {

    private int memberId;
    private String outId;
    private String name;
    private String role;

    public MemberAndOutIdData() {
    }

    public static MemberAndOutIdData create(JSONObject json) {
        if (json == null) {
            return null;
        }
        MemberAndOutIdData data = new MemberAndOutIdData();
        data.memberId = json.optInt("member_id");
        data.outId = json.optString("out_id");
        data.name = json.optString("member_name");
        return data;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getOutId() {
        return outId;
    }

    public void setOutId(String outId) {
        this.outId = outId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeToParcel and the Parcel constructor must keep the same order: memberId, outId,
        // name, role.
        dest.writeInt(memberId);
        dest.writeString(outId);
        dest.writeString(name);
        dest.writeString(role);
    }

    protected MemberAndOutIdData(Parcel in) {
        memberId = in.readInt();
        outId = in.readString();
        name = in.readString();
        role = in.readString();
    }

    public static final Creator<MemberAndOutIdData> CREATOR = new Creator<MemberAndOutIdData>() {
        @Override
        public MemberAndOutIdData createFromParcel(Parcel in) {
            return new MemberAndOutIdData(in);
        }

        @Override
        public MemberAndOutIdData[] newArray(int size) {
            return new MemberAndOutIdData[size];
        }
    };
}
