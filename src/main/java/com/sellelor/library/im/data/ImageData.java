/*
 * Describes an image chat message: download url, file name, size and a thumbnail with a type code,
 * shown in a send or receive layout chosen by isFromMe. It reads and replaces its download url
 * through the content-url pair, adds menu codes 1, 2 and 3 to the base long-press rule, and
 * parcels its fields after the base ones.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.library.im.R;

public class ImageData extends BaseData {
    public String mediaDownUrl;

    /**
     * 0 means mediaThumb holds a url and 1 means Base64 text, as isURLThumb and isBase64Thumb
     * test; any other value satisfies neither.
     */
    public int mediaThumbType;

    public String mediaThumb;

    public int mediaSize;

    public String mediaFileName;


    @Override
    public int getContentLayoutResId() {
        return this.isFromMe() ? R.layout.im_chat_image_send_item : R.layout.im_chat_image_receive_item;
    }

    @Override
    public String getDataContentUrl() {
        return this.mediaDownUrl;
    }

    /**
     * Replaces mediaDownUrl and logs the localId with the new url; getDataContentUrl then returns
     * this value.
     */
    @Override
    public void setDataContentUrl(String contentUrl) {
        LogUtil.i(TAG, "set content url: localId: %s, url: %s", this.localId, contentUrl);
        this.mediaDownUrl = contentUrl;
    }

    @Override
    public boolean isSupportLongClickMenu(int menuCode) {
        switch (menuCode) {
            case 1:
                return true;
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
        // Unlike the file types, mediaFileName is written first; the Parcel constructor reads in
        // the same order, so both must change together.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mediaFileName);
        dest.writeString(mediaDownUrl);
        dest.writeInt(this.mediaThumbType);
        dest.writeString(this.mediaThumb);
        dest.writeInt(this.mediaSize);
    }

    public ImageData() {
    }

    protected ImageData(Parcel in) {
        super(in);
        this.mediaFileName = in.readString();
        this.mediaDownUrl = in.readString();
        this.mediaThumbType = in.readInt();
        this.mediaThumb = in.readString();
        this.mediaSize = in.readInt();
    }

    public boolean isURLThumb() {
        return this.mediaThumbType == 0;
    }

    public boolean isBase64Thumb() {
        return this.mediaThumbType == 1;
    }

    public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>() {
        public ImageData createFromParcel(Parcel source) {
            return new ImageData(source);
        }

        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };

    @Override
    public String toString() {
        // mediaThumb is cut to its first 20 characters through StrUtil.subString, which keeps long
        // thumbnail text such as Base64 data out of the string.
        return "ImageData{" +
                "mediaFileName='" + mediaFileName + '\'' +
                ", mediaDownUrl='" + mediaDownUrl + '\'' +
                ", mediaThumbType=" + mediaThumbType +
                ", mediaThumb='" + StrUtil.subString(mediaThumb, 0, 20) + '\'' +
                ", mediaSize=" + mediaSize +
                "} " + super.toString();
    }
}
