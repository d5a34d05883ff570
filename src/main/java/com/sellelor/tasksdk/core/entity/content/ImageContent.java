/*
 * Holds image message metadata (name, size, type code, content URL and thumbnail), which Jackson
 * serializes under snake_case keys and Android passes as a Parcelable. fromData builds an instance
 * from ImageData with fileType 0. updateContentUrl and updateThumb later replace the URL and
 * thumbnail in place, and getContentUrl reads the field that updateContentUrl writes. There is no
 * file id, suffix or duration, so the Parcel layout has six fields.
 */
package com.sellelor.tasksdk.core.entity.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.tasksdk.util.JacksonUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImageContent implements Parcelable, IContent {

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
    
    public ImageContent() {

    }

    @Override
    public String toString() {
        return "ImageContent{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", fileType='" + fileType + '\'' +
                ", fileInfo='" + fileInfo + '\'' +
                ", fileThumb='" + fileThumb + '\'' +
                ", fileThumbType='" + fileThumbType + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor's reads one for one. Swapping
        // fileSize and fileType, for example, would misread every field after them.
        dest.writeString(this.fileName);
        dest.writeInt(this.fileSize);
        dest.writeByte(this.fileType);
        dest.writeString(this.fileInfo);
        dest.writeString(this.fileThumb);
        dest.writeByte(this.fileThumbType);
    }

    protected ImageContent(Parcel in) {
        this.fileName = in.readString();
        this.fileSize = in.readInt();
        this.fileType = in.readByte();
        this.fileInfo = in.readString();
        this.fileThumb = in.readString();
        this.fileThumbType = in.readByte();
    }

    public static final Creator<ImageContent> CREATOR = new Creator<ImageContent>() {
        public ImageContent createFromParcel(Parcel source) {
            return new ImageContent(source);
        }

        public ImageContent[] newArray(int size) {
            return new ImageContent[size];
        }
    };


    @Override
    public String toJson() {
        return JacksonUtil.serialize(this);
    }

    @Override
    public void updateContentUrl(byte contentType, String contentUrl) {
        LogUtil.i(TAG, "fileType: %d, contentUrl: %s", contentType, contentUrl);
        this.fileType = contentType;
        this.fileInfo = contentUrl;
    }

    @Override
    public String getContentUrl() {
        return fileInfo;
    }

    @Override
    public void updateThumb(byte thumbType, String thumb) {
        LogUtil.i(TAG, "thumbType: %d, thumb: %s", thumbType, thumb);
        this.fileThumbType = thumbType;
        this.fileThumb = thumb;
    }

    /**
     * Copies the name, size and download URL straight across and sets fileType to 0 until
     * updateContentUrl replaces it. mediaThumbType is narrowed with a byte cast, so a value such
     * as 300 would be stored as 44.
     */
    public static ImageContent fromData(ImageData mediaData) {
        ImageContent imageContent = new ImageContent();
        imageContent.fileName = mediaData.mediaFileName;
        imageContent.fileSize = mediaData.mediaSize;
        imageContent.fileInfo = mediaData.mediaDownUrl;
        imageContent.fileThumbType = (byte) mediaData.mediaThumbType;
        imageContent.fileType = 0;
        // Either branch stores mediaThumb exactly as given. VideoContent.fromData, by contrast,
        // URL-encodes a base64 thumb.
        if(mediaData.isBase64Thumb()) {
            imageContent.fileThumb = mediaData.mediaThumb;
        } else {
            imageContent.fileThumb = mediaData.mediaThumb;
        }

        return imageContent;
    }


}
