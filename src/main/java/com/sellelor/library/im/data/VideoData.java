/*
 * Holds a video chat message's fields on top of BaseData. It picks the send or receive item layout
 * from isFromMe and exposes the download address as the content URL. It flattens itself into a
 * Parcel after the base fields and decides which long-press menu ids apply. The Parcel constructor
 * must read the fields in exactly the order writeToParcel writes them.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.library.im.R;

public class VideoData extends BaseData {
    public String mediaFileName;
    public String mediaDownUrl;
    public int mediaDuration;
    public int mediaThumbType;
    public String mediaThumb;
    public int mediaSize;

    @Override
    public int getContentLayoutResId() {
        return isFromMe() ? R.layout.im_chat_video_send_item : R.layout.im_chat_video_receive_item;
    }

    @Override
    public String getDataContentUrl() {
        return mediaDownUrl;
    }

    @Override
    public void setDataContentUrl(String contentUrl) {
        // Logs the local id and the new address, then replaces mediaDownUrl, which is the value
        // getDataContentUrl returns.
        LogUtil.i(TAG, "set content url: localId: %s, url: %s", localId, contentUrl);
        this.mediaDownUrl = contentUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first because the Parcel constructor calls super(in) before reading its
        // own fields. A new field must be added at the same position in both methods, or every
        // later read gets the wrong value.
        super.writeToParcel(dest, flags);
        dest.writeString(this.mediaFileName);
        dest.writeString(this.mediaDownUrl);
        dest.writeInt(this.mediaDuration);
        dest.writeInt(this.mediaThumbType);
        dest.writeString(this.mediaThumb);
        dest.writeInt(this.mediaSize);
    }

    public VideoData() {
    }

    protected VideoData(Parcel in) {
        super(in);
        this.mediaFileName = in.readString();
        this.mediaDownUrl = in.readString();
        this.mediaDuration = in.readInt();
        this.mediaThumbType = in.readInt();
        this.mediaThumb = in.readString();
        this.mediaSize = in.readInt();
    }

    /**
     * The thumbnail kind is a plain int. 0 makes this method true, 1 makes isBase64Thumb true, and
     * any other value makes both false.
     */
    public boolean isURLThumb() {
        return mediaThumbType == 0;
    }

    public boolean isBase64Thumb() {
        return mediaThumbType == 1;
    }

    @Override
    public String toString() {
        // The thumbnail goes through StrUtil.subString with bounds 0 and 20 instead of being
        // printed whole, because it can hold a long inline value.
        return "VideoData{" +
                "mediaFileName='" + mediaFileName + '\'' +
                ", mediaDownUrl='" + mediaDownUrl + '\'' +
                ", mediaDuration=" + mediaDuration +
                ", mediaThumbType=" + mediaThumbType +
                ", mediaThumb='" + StrUtil.subString(mediaThumb, 0, 20) + '\'' +
                ", mediaSize=" + mediaSize +
                "} " + super.toString();
    }

    @Override
    public boolean isSupportLongClickMenu(int menu) {
        // Menu ids 2, 3 and 8 are always allowed, and 1, 4 and 5 never are. Id 6 is allowed only
        // for a local temporary message and 7 only for a message from this user. Any id outside 1
        // to 8 falls through to false.
        boolean isSupport = false;
        switch (menu) {
            case 1:
                isSupport = false;
                break;
            case 2:
                isSupport = true;
                break;
            case 3:
                isSupport = true;
                break;
            case 4:
                isSupport = false;
                break;
            case 5:
                isSupport = false;
                break;
            case 6:
                isSupport = isLocalTempMsg();
                break;
            case 7:
                isSupport = isFromMe();
                break;
            case 8:
                isSupport = true;
                break;
        }

        return isSupport;
    }

    /**
     * Unmarshals through the protected Parcel constructor, so field order follows writeToParcel.
     */
    public static final Parcelable.Creator<VideoData> CREATOR = new Parcelable.Creator<VideoData>() {
        @Override
        public VideoData createFromParcel(Parcel source) {
            return new VideoData(source);
        }

        @Override
        public VideoData[] newArray(int size) {
            return new VideoData[size];
        }
    };
}
