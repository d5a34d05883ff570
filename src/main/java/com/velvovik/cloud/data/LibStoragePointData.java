/*
 * Holds one storage point entry, an id with a storage point string and a name, built from a JSON
 * object or passed between components as a Parcelable.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.BaseData;

import org.json.JSONObject;

public class LibStoragePointData extends BaseData implements Parcelable {
    private static final String KEY_ID = "id";
    private static final String KEY_STORAGE_POINT = "storage_point";
    private static final String KEY_NAME = "name";

    private int id;
    private String storagePoint;
    private String name;

    public LibStoragePointData() {
    }

    /**
     * Sets all three fields directly, for callers that already have the values.
     */
    public LibStoragePointData(int id, String storagePoint, String name) {
        this.id = id;
        this.storagePoint = storagePoint;
        this.name = name;
    }

    /**
     * Reads id, storagePoint and name in the order writeToParcel writes them; the two methods must
     * change together.
     */
    protected LibStoragePointData(Parcel in) {
        id = in.readInt();
        storagePoint = in.readString();
        name = in.readString();
    }

    /**
     * Used by the platform to recreate entries from a parcel and to allocate typed arrays.
     */
    public static final Creator<LibStoragePointData> CREATOR = new Creator<LibStoragePointData>() {
        @Override
        public LibStoragePointData createFromParcel(Parcel in) {
            return new LibStoragePointData(in);
        }

        @Override
        public LibStoragePointData[] newArray(int size) {
            return new LibStoragePointData[size];
        }
    };

    /**
     * Returns null for a null object. Missing keys give id 0 and empty strings, so every parsed
     * entry has non-null strings.
     */
    public static LibStoragePointData create(JSONObject json) {
        LibStoragePointData data = null;

        if (!(json == null)) {
            data = new LibStoragePointData();
            data.setId(json.optInt(KEY_ID));
            data.setStoragePoint(json.optString(KEY_STORAGE_POINT));
            data.setName(json.optString(KEY_NAME));
        }

        return data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStoragePoint() {
        return storagePoint;
    }

    public void setStoragePoint(String storagePoint) {
        this.storagePoint = storagePoint;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order id, storagePoint, name is the parcel format that the Parcel constructor reads
        // back.
        dest.writeInt(id);
        dest.writeString(storagePoint);
        dest.writeString(name);
    }
}
