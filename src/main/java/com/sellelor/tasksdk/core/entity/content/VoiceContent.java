/*
 * Holds voice message metadata (name, size, type code, content URL and duration) for Jackson
 * serialization under snake_case keys and for Parcel transfer. fromData copies these values from
 * VoiceData, and updateContentUrl later replaces the type code and URL together. Voice content has
 * no thumbnail fields, so updateThumb only logs a warning and keeps nothing.
 */
package com.sellelor.tasksdk.core.entity.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.tasksdk.util.JacksonUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VoiceContent implements Parcelable, IContent {

    @JsonProperty("file_name")
    public String fileName;

    @JsonProperty("file_size")
    public int fileSize;

    @JsonProperty("file_type")
    public byte fileType;

    @JsonProperty("file_info")
    public String fileInfo;

    @JsonProperty("file_duration")
    public int fileDuration;
    public VoiceContent() {

    }
    @Override
    public String toString() {
        return "VoiceContent{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", fileType='" + fileType + '\'' +
                ", fileInfo='" + fileInfo + '\'' +
                ", fileDuration=" + fileDuration +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Five fields are written in the same order the Parcel constructor reads them. Any
        // mismatch shifts every later value, for example reading fileType where fileSize was
        // written.
        dest.writeString(this.fileName);
        dest.writeInt(this.fileSize);
        dest.writeByte(this.fileType);
        dest.writeString(this.fileInfo);
        dest.writeInt(this.fileDuration);
    }

    protected VoiceContent(Parcel in) {
        this.fileName = in.readString();
        this.fileSize = in.readInt();
        this.fileType = in.readByte();
        this.fileInfo = in.readString();
        this.fileDuration = in.readInt();
    }

    public static final Creator<VoiceContent> CREATOR = new Creator<VoiceContent>() {
        public VoiceContent createFromParcel(Parcel source) {
            return new VoiceContent(source);
        }

        public VoiceContent[] newArray(int size) {
            return new VoiceContent[size];
        }
    };


    @Override
    public String toJson() {
        return JacksonUtil.serialize(this);
    }

    @Override
    public void updateContentUrl(byte contentType, String contentUrl) {
        LogUtil.i(TAG, "fileType: %d, contentUrl: %s", contentType, contentUrl);
        // Overwrites both fields as a pair, so getContentUrl returns contentUrl right after this
        // call.
        this.fileType = contentType;
        this.fileInfo = contentUrl;
    }

    @Override
    public void updateThumb(byte thumbType, String thumb) {
        // The thumb arguments are logged and then dropped; nothing in this class stores them.
        LogUtil.w(TAG, "unexpected call not support method, thumbType: %d, thumb: %s", thumbType, thumb);
    }

    @Override
    public String getContentUrl() {
        return fileInfo;
    }

    /**
     * Maps VoiceData directly: mediaFileName, mediaSize, mediaDownUrl and mediaDuration land in
     * the matching fields with no conversion or encoding, and there is no thumbnail step as in
     * VideoContent.fromData.
     */
    public static VoiceContent fromData(VoiceData voiceData) {
        VoiceContent audioContent = new VoiceContent();
        audioContent.fileName = voiceData.mediaFileName;
        audioContent.fileSize = voiceData.mediaSize;
        audioContent.fileInfo = voiceData.mediaDownUrl;
        audioContent.fileDuration = voiceData.mediaDuration;
        // Voice type starts at 0 and is set again by updateContentUrl.
        audioContent.fileType = 0;

        return audioContent;
    }
}
