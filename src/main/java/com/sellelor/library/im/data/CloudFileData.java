/*
 * Describes a cloud-file chat message: file name, url, size, suffix and a thumbnail with its type,
 * shown in a send or receive layout chosen by isFromMe. It extends the base parcel layout with its
 * own fields and adds menu codes 2 and 3 to the base long-press rule.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.library.im.R;

public class CloudFileData extends BaseData {

    public String fileName;

    public String fileUrl;

    public int fileSize;


    public int fileThumbType;

    public String fileThumb;

    public String fileSuffix;



    @Override
    public int getContentLayoutResId() {
        return this.isFromMe() ? R.layout.im_chat_cloudfile_send_item : R.layout.im_chat_cloudfile_receive_item;
    }

    /**
     * Exposes fileUrl as the content url; setDataContentUrl is not overridden, so it falls to the
     * base version, which only logs.
     */
    @Override
    public String getDataContentUrl() {
        return this.fileUrl;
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
        // Base fields go first, then these; fileThumbType is written before fileSize, and the
        // Parcel constructor reads in that same order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.fileName);
        dest.writeString(this.fileUrl);
        dest.writeInt(this.fileThumbType);
        dest.writeString(this.fileThumb);
        dest.writeInt(this.fileSize);
        dest.writeString(this.fileSuffix);
    }

    public CloudFileData() {
    }

    protected CloudFileData(Parcel in) {
        super(in);
        this.fileName = in.readString();
        this.fileUrl = in.readString();
        this.fileThumbType = in.readInt();
        this.fileThumb = in.readString();
        this.fileSize = in.readInt();
        this.fileSuffix = in.readString();
    }

    public static final Parcelable.Creator<CloudFileData> CREATOR = new Parcelable.Creator<CloudFileData>() {
        public CloudFileData createFromParcel(Parcel source) {
            return new CloudFileData(source);
        }

        public CloudFileData[] newArray(int size) {
            return new CloudFileData[size];
        }
    };
}
