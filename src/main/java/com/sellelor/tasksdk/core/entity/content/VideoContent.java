/*
 * Holds video message metadata, including duration and thumbnail, for Jackson serialization under
 * snake_case keys and for Parcel transfer between Android components. fromData maps VideoData onto
 * it with fileType 0 and prepares the thumbnail. updateContentUrl and updateThumb later overwrite
 * the URL and thumbnail pairs in place, and getContentUrl reads the fileInfo they write.
 */
package com.sellelor.tasksdk.core.entity.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.library.im.data.VideoData;
import com.sellelor.tasksdk.util.JacksonUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoContent implements Parcelable, IContent {

    @JsonProperty("file_name")
    public String fileName;

    @JsonProperty("file_size")
    public int fileSize;

    @JsonProperty("file_type")
    public byte fileType;

    @JsonProperty("file_info")
    public String fileInfo;

    @JsonProperty("file_thumb")
    public String fileThumb;

    @JsonProperty("file_thumb_type")
    public byte fileThumbType;

    /**
     * Copied unchanged from mediaDuration, in whatever unit VideoData uses.
     */
    @JsonProperty("file_duration")
    public int fileDuration;


    public VideoContent() {

    }

    @Override
    public String toString() {
        return "VideoContent{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", fileType='" + fileType + '\'' +
                ", fileInfo='" + fileInfo + '\'' +
                ", fileThumb='" + fileThumb + '\'' +
                ", fileThumbType='" + fileThumbType + '\'' +
                ", fileDuration=" + fileDuration +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Seven fields are written in a fixed order that the Parcel constructor reads back
        // identically. fileDuration is last, so a field appended here must also be read last
        // there.
        dest.writeString(this.fileName);
        dest.writeInt(this.fileSize);
        dest.writeByte(this.fileType);
        dest.writeString(this.fileInfo);
        dest.writeString(this.fileThumb);
        dest.writeByte(this.fileThumbType);
        dest.writeInt(this.fileDuration);
    }

    protected VideoContent(Parcel in) {
        this.fileName = in.readString();
        this.fileSize = in.readInt();
        this.fileType = in.readByte();
        this.fileInfo = in.readString();
        this.fileThumb = in.readString();
        this.fileThumbType = in.readByte();
        this.fileDuration = in.readInt();
    }

    public static final Creator<VideoContent> CREATOR = new Creator<VideoContent>() {
        public VideoContent createFromParcel(Parcel source) {
            return new VideoContent(source);
        }

        public VideoContent[] newArray(int size) {
            return new VideoContent[size];
        }
    };


    @Override
    public String toJson() {
        return JacksonUtil.serialize(this);
    }

    @Override
    public void updateContentUrl(byte contentType, String contentUrl) {
        LogUtil.i(TAG, "fileType: %d, contentUrl: %s", contentType, contentUrl);
        // Type and URL are replaced as a pair, so getContentUrl reflects the new location
        // immediately.
        this.fileType = contentType;
        this.fileInfo = contentUrl;
    }

    @Override
    public void updateThumb(byte thumbType, String thumb) {
        LogUtil.i(TAG, "thumbType: %d, thumb: %s", thumbType, thumb);
        this.fileThumbType = thumbType;
        this.fileThumb = thumb;
    }

    /**
     * Builds content from VideoData: the name, size, download URL and duration copy straight over.
     * The thumb type is narrowed by a byte cast (300 would become 44), and fileType starts at 0.
     */
    public static VideoContent fromData(VideoData mediaData) {
        VideoContent videoContent = new VideoContent();
        videoContent.fileName = mediaData.mediaFileName;
        videoContent.fileSize = mediaData.mediaSize;
        videoContent.fileInfo = mediaData.mediaDownUrl;
        videoContent.fileDuration = mediaData.mediaDuration;
        videoContent.fileThumbType = (byte) mediaData.mediaThumbType;
        videoContent.fileType = 0;

        // A base64 thumbnail goes through StrUtil.urlEncode before it is stored, while any other
        // thumb is stored unchanged. Readers of fileThumb therefore see an encoded form only in
        // the base64 case.
        if (mediaData.isBase64Thumb()) {
            String base64 = StrUtil.urlEncode(mediaData.mediaThumb);
            videoContent.fileThumb = base64;
        } else {
            videoContent.fileThumb = mediaData.mediaThumb;
        }

        return videoContent;
    }

    @Override
    public String getContentUrl() {
        return fileInfo;
    }
}
