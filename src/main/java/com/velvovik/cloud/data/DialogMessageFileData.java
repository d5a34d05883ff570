/*
 * A file attached to a dialog message. It is built from a message's JSON, from a FileData, or from
 * a Parcel, and createList turns a message's whole file array into a list. The permission strings
 * are turned into a PropertyData on request, and filehash serves as the image key for thumbnails.
 */
package com.velvovik.cloud.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvovik.library.data.ImageLoadAble;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 对话消息中附带的文件
 */
public class DialogMessageFileData implements Parcelable, ImageLoadAble {

    private int mountId;
    private String fullpath = "";
    private String filename = "";
    private String filehash = "";
    private String hash = "";
    private long filesize;
    private int dir;
    /**
     * Starts empty so that a FileData-built copy or a missing permission array still gives a list.
     */
    private ArrayList<String> permissions = new ArrayList<String>();

    public static DialogMessageFileData create(JSONObject json) {
        // A null entry yields null, which createList skips.
        if (json == null) {
            return null;
        }
        DialogMessageFileData data = new DialogMessageFileData();
        data.mountId = json.optInt("mount_id");
        data.fullpath = json.optString("fullpath");
        data.filename = json.optString("filename");
        data.filehash = json.optString("filehash");
        data.hash = json.optString("hash");
        data.filesize = json.optLong("filesize");
        data.dir = json.optInt("dir");
        // Entries are copied with optString, so a non-string entry is added as its text form.
        JSONArray array = json.optJSONArray("permission");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                data.permissions.add(array.optString(i));
            }
        }
        return data;
    }

    public static DialogMessageFileData create(FileData fileData) {
        // Permissions are not copied from FileData, so this copy has an empty permission list.
        DialogMessageFileData data = new DialogMessageFileData();
        data.mountId = fileData.getMountId();
        data.fullpath = fileData.getFullpath();
        data.filename = fileData.getFilename();
        data.filehash = fileData.getFilehash();
        data.hash = fileData.getUuidHash();
        data.filesize = fileData.getFilesize();
        data.dir = fileData.getDir();
        return data;
    }

    /**
     * 消息中文件的 json 数组
     */
    public static ArrayList<DialogMessageFileData> createList(String jsonArrayString) {
        ArrayList<DialogMessageFileData> list = new ArrayList<DialogMessageFileData>();
        try {
            // Text that is not a JSON array throws before anything is added, and the empty list is
            // returned.
            JSONArray array = new JSONArray(jsonArrayString);
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not objects give null and are skipped; for example, an array of
                // one object and the number 5 gives one item.
                DialogMessageFileData data = create(array.optJSONObject(i));
                if (data != null) {
                    list.add(data);
                }
            }
        } catch (Exception e) {
            // 没有文件
        }
        return list;
    }

    /**
     * 文件的缩略图地址：图片文件按 filehash 取
     */
    @Override
    public String getAvatarUrl() {
        // The image loader uses filehash as the key for this file.
        return filehash;
    }

    @Override
    public ImageType getAvatarType() {
        return ImageType.FILE;
    }

    public PropertyData getMessageFilePermission() {
        // Builds the permission set afresh from the stored strings on each call.
        return PropertyData.generatePropertyData(permissions);
    }

    public int getMountId() {
        return mountId;
    }

    public String getFullpath() {
        return fullpath;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Same value as getFilename, under the other spelling.
     */
    public String getFileName() {
        return filename;
    }

    public String getFilehash() {
        return filehash;
    }

    public String getHash() {
        return hash;
    }

    public long getFilesize() {
        return filesize;
    }

    /**
     * Same value as getFilesize, under the other spelling.
     */
    public long getFileSize() {
        return filesize;
    }

    public int getDir() {
        return dir;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly.
        dest.writeInt(mountId);
        dest.writeString(fullpath);
        dest.writeString(filename);
        dest.writeString(filehash);
        dest.writeString(hash);
        dest.writeLong(filesize);
        dest.writeInt(dir);
        dest.writeStringList(permissions);
    }

    /**
     * Instances come only from the create methods or from a Parcel.
     */
    private DialogMessageFileData() {
    }

    protected DialogMessageFileData(Parcel in) {
        mountId = in.readInt();
        fullpath = in.readString();
        filename = in.readString();
        filehash = in.readString();
        hash = in.readString();
        filesize = in.readLong();
        dir = in.readInt();
        // Reads into the list already created by the field initialiser.
        in.readStringList(permissions);
    }

    public static final Creator<DialogMessageFileData> CREATOR = new Creator<DialogMessageFileData>() {
        @Override
        public DialogMessageFileData createFromParcel(Parcel in) {
            return new DialogMessageFileData(in);
        }

        @Override
        public DialogMessageFileData[] newArray(int size) {
            return new DialogMessageFileData[size];
        }
    };
}
