/*
 * Holds a voice chat message's fields on top of BaseData, including a record state read by
 * isRecording. Layout choice, content URL handling and Parcel flattening work as for the other
 * media message types. Its long-press menu rules differ from video. The Parcel constructor must
 * mirror writeToParcel field for field, with recordState read right after the base fields.
 */
package com.sellelor.library.im.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.library.im.R;

public class VoiceData extends BaseData {
    public int recordState;
    public String mediaFileName;
    public String mediaDownUrl;
    public int mediaDuration;
    public int mediaThumbType;
    public String mediaThumb;
    public int mediaSize;

    @Override
    public String toString() {
        // The thumbnail is passed through StrUtil.subString with bounds 0 and 20 rather than
        // printed in full, so a long inline value stays out of the log line.
        return "VoiceData{" +
                "recordState=" + recordState +
                ", mediaFileName='" + mediaFileName + '\'' +
                ", mediaDownUrl='" + mediaDownUrl + '\'' +
                ", mediaDuration=" + mediaDuration +
                ", mediaThumbType=" + mediaThumbType +
                ", mediaThumb='" + StrUtil.subString(mediaThumb, 0, 20) + '\'' +
                ", mediaSize=" + mediaSize +
                "} " + super.toString();
    }

    @Override
    public int getContentLayoutResId() {
        return isFromMe() ? R.layout.im_chat_voice_send_item : R.layout.im_chat_voice_receive_item;
    }

    /**
     * Only a recordState of 1 counts as recording; 0 or any other value reads as not recording.
     */
    public boolean isRecording() {
        return recordState == 1;
    }

    @Override
    public String getDataContentUrl() {
        return mediaDownUrl;
    }

    @Override
    public void setDataContentUrl(String contentUrl) {
        // Logs before overwriting mediaDownUrl, the value getDataContentUrl hands back.
        LogUtil.i(TAG, "set content url for localId: %s, url: %s", localId, contentUrl);
        this.mediaDownUrl = contentUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // recordState is written directly after the base fields, and the Parcel constructor reads
        // it at that same spot. Reordering either side shifts every later field.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.recordState);
        dest.writeString(this.mediaFileName);
        dest.writeString(this.mediaDownUrl);
        dest.writeInt(this.mediaDuration);
        dest.writeInt(this.mediaThumbType);
        dest.writeString(this.mediaThumb);
        dest.writeInt(this.mediaSize);
    }

    public VoiceData() {
    }

    protected VoiceData(Parcel in) {
        super(in);
        this.recordState = in.readInt();
        this.mediaFileName = in.readString();
        this.mediaDownUrl = in.readString();
        this.mediaDuration = in.readInt();
        this.mediaThumbType = in.readInt();
        this.mediaThumb = in.readString();
        this.mediaSize = in.readInt();
    }

    @Override
    public boolean isSupportLongClickMenu(int menu) {
        // Unlike video, ids 2 and 3 are refused here and id 4 is allowed. Id 8 is always allowed,
        // 1 and 5 never, 6 only for a local temporary message and 7 only for this user's own
        // message. Unknown ids give false.
        boolean isSupport = false;
        switch (menu) {
            case 1:
                isSupport = false;
                break;
            case 2:
                isSupport = false;
                break;
            case 3:
                isSupport = false;
                break;
            case 4:
                isSupport = true;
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
     * Rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<VoiceData> CREATOR = new Parcelable.Creator<VoiceData>() {
        @Override
        public VoiceData createFromParcel(Parcel source) {
            return new VoiceData(source);
        }

        @Override
        public VoiceData[] newArray(int size) {
            return new VoiceData[size];
        }
    };
}
