/*
 * Describes a file chat message: name, url, size, suffix and a thumbnail with its type, shown in a
 * send or receive layout chosen by isFromMe. Unlike CloudFileData it also accepts a new content
 * url, so a url set later through setDataContentUrl replaces fileUrl. Both types write the same
 * fields in the same order after the base fields, and both add menu codes 2 and 3 to the base
 * long-press rule.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.R;

public class FileData extends BaseData {
    public String fileName;

    public String fileUrl;

    public int fileSize;


    public int fileThumbType;

    public String fileThumb;

    public String fileSuffix;




    @Override
    public int getContentLayoutResId() {
        return this.isFromMe() ? R.layout.im_chat_file_send_item : R.layout.im_chat_file_receive_item;
    }

    @Override
    public String getDataContentUrl() {
        return this.fileUrl;
    }

    /**
     * Replaces fileUrl and logs the localId with the new url, so a later getDataContentUrl returns
     * it.
     */
    @Override
    public void setDataContentUrl(String contentUrl) {
        LogUtil.i(TAG, "set content url: localId: %s, url: %s", this.localId, contentUrl);
        this.fileUrl = contentUrl;
    }

    @Override
    public boolean isSupportLongClickMenu(int menuCode) {
        switch (menuCode) {
            case 2:
                return true;
            case 3:
                return true;
            default:
                return super.isSupportLongClickMenu(menuCode);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields first, then the file fields, with fileThumbType ahead of fileSize; the
        // Parcel constructor reads in exactly this order, so any change must be made on both
        // sides.
        super.writeToParcel(dest, flags);
        dest.writeString(this.fileName);
        dest.writeString(this.fileUrl);
        dest.writeInt(this.fileThumbType);
        dest.writeString(this.fileThumb);
        dest.writeInt(this.fileSize);
        dest.writeString(this.fileSuffix);
    }

    public FileData() {
    }

    protected FileData(Parcel in) {
        super(in);
        this.fileName = in.readString();
        this.fileUrl = in.readString();
        this.fileThumbType = in.readInt();
        this.fileThumb = in.readString();
        this.fileSize = in.readInt();
        this.fileSuffix = in.readString();
    }

    public static final Parcelable.Creator<FileData> CREATOR = new Parcelable.Creator<FileData>() {
        public FileData createFromParcel(Parcel source) {
            return new FileData(source);
        }

        public FileData[] newArray(int size) {
            return new FileData[size];
        }
    };
}
