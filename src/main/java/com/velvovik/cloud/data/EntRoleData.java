/*
 * A role defined by an enterprise for library members. It keeps the raw property string together
 * with the PropertyData parsed from it, and can pass through a Parcel without parsing again.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 企业中定义的库成员角色及其权限
 */
public class EntRoleData implements Parcelable {

    private int id;
    private String name;
    private int memberType;
    private String property;
    /**
     * Parsed once from property when the role is created, then carried along as is.
     */
    private PropertyData propertyData;

    public static EntRoleData create(JSONObject json) {
        if (json == null) {
            return null;
        }
        EntRoleData data = new EntRoleData();
        data.id = json.optInt("id");
        data.name = json.optString("name");
        data.memberType = json.optInt("member_type");
        data.property = json.optString("property");
        // Parses the property string into permissions through the library-specific parser.
        data.propertyData = PropertyData.generateMountPropertyData(data.property);
        return data;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getMemberType() {
        return memberType;
    }

    public String getProperty() {
        return property;
    }

    public PropertyData getPropertyData() {
        return propertyData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(memberType);
        dest.writeString(property);
        // The write order must match the read order in the Parcel constructor.
        dest.writeParcelable(propertyData, flags);
    }

    protected EntRoleData(Parcel in) {
        id = in.readInt();
        name = in.readString();
        memberType = in.readInt();
        property = in.readString();
        // The class loader of PropertyData is passed so the nested Parcelable can be rebuilt.
        propertyData = in.readParcelable(PropertyData.class.getClassLoader());
    }

    /**
     * Instances come only from create or from a Parcel.
     */
    private EntRoleData() {
    }

    public static final Creator<EntRoleData> CREATOR = new Creator<EntRoleData>() {
        @Override
        public EntRoleData createFromParcel(Parcel in) {
            return new EntRoleData(in);
        }

        @Override
        public EntRoleData[] newArray(int size) {
            return new EntRoleData[size];
        }
    };
}
