/*
 * Holds the permission flags of a library or folder. It is built from a mount's JSON property
 * string, in either a permission-name array format or a per-key 1/0 format, or from a plain list
 * of permission names. File history is implied by write, and preview is implied by read.
 * getPropertyAccess resolves one access check, preferring file permissions over mount permissions.
 * The Parcel form packs the flags into a nine-element boolean array followed by collectionType.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 库或文件夹的权限属性：预览、下载、编辑、删除、外链、历史版本
 */
public class PropertyData implements Parcelable {

    private static final String KEY_FILE_PREVIEW = "file_preview";
    private static final String KEY_FILE_READ = "file_read";
    private static final String KEY_FILE_WRITE = "file_write";
    private static final String KEY_FILE_DELETE = "file_delete";
    private static final String KEY_FILE_LINK = "file_link";
    private static final String KEY_FILE_HISTORY = "file_history";
    private static final String KEY_ENT_ORG = "ent_org";
    private static final String KEY_COLLECTION_TYPE = "collection_type";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_ORG_DELETE = "org_delete";
    private static final String KEY_ORG_QUIT = "org_quit";

    /**
     * getPropertyAccess 的 accessType
     */
    public static final int ACCESS_DOWNLOAD = 10;
    public static final int ACCESS_UPLOAD = 11;
    public static final int ACCESS_PREVIEW = 12;

    private boolean filePreview;
    private boolean fileRead;
    private boolean fileWrite;
    private boolean fileDelete;
    private boolean fileLink;
    private boolean fileHistory;
    private boolean entOrg;
    private boolean orgDelete;
    private boolean orgQuit;
    private String collectionType = "";

    public PropertyData() {
    }

    /**
     * 由库的 property（json）生成；property 中 permissions 为权限名数组，或各权限名为 1/0
     */
    public static PropertyData generateMountPropertyData(String property) {
        PropertyData data = new PropertyData();
        // An empty or null property gives an object with every flag false and collectionType "".
        if (TextUtils.isEmpty(property)) {
            return data;
        }
        try {
            JSONObject json = new JSONObject(property);
            // When a "permissions" array exists it decides the file flags, and the per-key 1/0
            // values are ignored.
            JSONArray permissions = json.optJSONArray(KEY_PERMISSIONS);
            if (permissions != null) {
                ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < permissions.length(); i++) {
                    list.add(permissions.optString(i));
                }
                data.setPermissions(list);
            } else {
                data.filePreview = json.optInt(KEY_FILE_PREVIEW) == 1;
                data.fileRead = json.optInt(KEY_FILE_READ) == 1;
                data.fileWrite = json.optInt(KEY_FILE_WRITE) == 1;
                data.fileDelete = json.optInt(KEY_FILE_DELETE) == 1;
                data.fileLink = json.optInt(KEY_FILE_LINK) == 1;
                // Without its own "file_history" key, history follows file_write; {"file_write":1}
                // therefore gives fileHistory true.
                data.fileHistory = json.optInt(KEY_FILE_HISTORY, json.optInt(KEY_FILE_WRITE)) == 1;
            }
            // These organisation flags and collectionType are read in both formats.
            data.entOrg = json.optInt(KEY_ENT_ORG) == 1;
            data.orgDelete = json.optInt(KEY_ORG_DELETE) == 1;
            data.orgQuit = json.optInt(KEY_ORG_QUIT) == 1;
            data.collectionType = json.optString(KEY_COLLECTION_TYPE);
        } catch (Exception e) {
            // property 无法解析时没有任何权限
        }
        return data;
    }

    /**
     * 由权限名列表生成，如 ["file_read","file_write"]
     */
    public static PropertyData generatePropertyData(ArrayList<String> permissions) {
        PropertyData data = new PropertyData();
        data.setPermissions(permissions);
        return data;
    }

    /**
     * A null list leaves every flag as it was. The flags are assigned rather than merged, so a
     * second call replaces the earlier values.
     */
    private void setPermissions(ArrayList<String> permissions) {
        if (permissions == null) {
            return;
        }
        filePreview = permissions.contains(KEY_FILE_PREVIEW);
        fileRead = permissions.contains(KEY_FILE_READ);
        fileWrite = permissions.contains(KEY_FILE_WRITE);
        fileDelete = permissions.contains(KEY_FILE_DELETE);
        fileLink = permissions.contains(KEY_FILE_LINK);
        // Write implies history: ["file_write"] alone gives fileHistory true.
        fileHistory = permissions.contains(KEY_FILE_HISTORY) || fileWrite;
    }

    public boolean isFilePreview() {
        // Read implies preview, so a property with only file_read still reports preview as
        // allowed.
        return filePreview || fileRead;
    }

    public void setFilePreview(boolean filePreview) {
        this.filePreview = filePreview;
    }

    public boolean isFileRead() {
        return fileRead;
    }

    public void setFileRead(boolean fileRead) {
        this.fileRead = fileRead;
    }

    public boolean isFileWrite() {
        return fileWrite;
    }

    public void setFileWrite(boolean fileWrite) {
        this.fileWrite = fileWrite;
    }

    public boolean isFileDelete() {
        return fileDelete;
    }

    public void setFileDelete(boolean fileDelete) {
        this.fileDelete = fileDelete;
    }

    public boolean isFileLink() {
        return fileLink;
    }

    public void setFileLink(boolean fileLink) {
        this.fileLink = fileLink;
    }

    public boolean isFileHistory() {
        return fileHistory;
    }

    public boolean isEntOrg() {
        return entOrg;
    }

    public boolean isOrgDelete() {
        return orgDelete;
    }

    public boolean isOrgQuit() {
        return orgQuit;
    }

    /**
     * 文件自己的权限优先，没有时用库的权限；个人库（entId 为 0）全部允许
     *
     * @param accessType ACCESS_DOWNLOAD、ACCESS_UPLOAD 或 ACCESS_PREVIEW
     */
    public static boolean getPropertyAccess(int entId, PropertyData filePermission, PropertyData mountPermission,
                                            int accessType) {
        // entId 0 short-circuits to true before any permission object is consulted.
        if (entId == 0) {
            return true;
        }
        // A non-null file permission wins outright, even when the mount would allow more; with
        // both null, access is denied.
        PropertyData property = filePermission != null ? filePermission : mountPermission;
        if (property == null) {
            return false;
        }
        switch (accessType) {
            case ACCESS_DOWNLOAD:
                return property.isFileRead();
            case ACCESS_UPLOAD:
                return property.isFileWrite();
            case ACCESS_PREVIEW:
                return property.isFilePreview();
            // Any accessType other than the three ACCESS_ constants is denied.
            default:
                return false;
        }
    }

    public String getCollectionType() {
        return collectionType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag order here must match the indexes read in the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{filePreview, fileRead, fileWrite, fileDelete, fileLink, fileHistory, entOrg,
                orgDelete, orgQuit});
        dest.writeString(collectionType);
    }

    protected PropertyData(Parcel in) {
        // The array length of 9 must equal the number of flags written, or readBooleanArray does
        // not fill it.
        boolean[] values = new boolean[9];
        in.readBooleanArray(values);
        filePreview = values[0];
        fileRead = values[1];
        fileWrite = values[2];
        fileDelete = values[3];
        fileLink = values[4];
        fileHistory = values[5];
        entOrg = values[6];
        orgDelete = values[7];
        orgQuit = values[8];
        collectionType = in.readString();
    }

    public static final Creator<PropertyData> CREATOR = new Creator<PropertyData>() {
        @Override
        public PropertyData createFromParcel(Parcel in) {
            return new PropertyData(in);
        }

        @Override
        public PropertyData[] newArray(int size) {
            return new PropertyData[size];
        }
    };
}
