/*
 * Holds the metadata of a generic file message (id, name, size, info string, thumbnail and type
 * codes). Jackson serializes it to JSON under the snake_case keys, and Android passes it between
 * components as a Parcelable. Instances come from the no-arg constructor that Jackson uses, from
 * the Parcel constructor through CREATOR, or from fromCloudFileData. Afterwards, updateContentUrl
 * and updateThumb overwrite the content and thumbnail fields in place, and getContentUrl reads
 * back the fileInfo field that updateContentUrl writes.
 */
package com.sellelor.tasksdk.core.entity.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.JSONUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.tasksdk.util.JacksonUtil;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so a payload with extra fields
 * still loads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileContent implements Parcelable, IContent {

    @JsonProperty("file_id")
    public long fileId;

    @JsonProperty("file_name")
    public String fileName;

    @JsonProperty("file_size")
    public int fileSize;

    @JsonProperty("file_info")
    public String fileInfo;

    @JsonProperty("file_thumb")
    public String fileThumb;

    @JsonProperty("file_thumb_type")
    public byte fileThumbType;

    @JsonProperty("file_duration")
    public int fileDuration;

    @JsonProperty("file_type")
    public byte fileType;

    @JsonProperty("file_suffix")
    public String fileSuffix;
    
    /**
     * Jackson needs this constructor to create the object before it fills the fields; until then
     * numbers stay 0 and strings stay null.
     */
    public FileContent() {

    }

    @Override
    public String toString() {
        return "FileContent{" +
                "fileName='" + fileName + '\'' +
                ", fileSize=" + fileSize +
                ", fileInfo='" + fileInfo + '\'' +
                ", fileThumb='" + fileThumb + '\'' +
                ", fileThumbType='" + fileThumbType + '\'' +
                ", fileDuration=" + fileDuration +
                ", fileType=" + fileType +
                ", fileSuffix='" + fileSuffix + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel data carries no field names, so the write order here must match the read order in
        // the Parcel constructor exactly. A new field must be added at the same position in both
        // places.
        dest.writeLong(this.fileId);
        dest.writeString(this.fileName);
        dest.writeInt(this.fileSize);
        dest.writeString(this.fileInfo);
        dest.writeString(this.fileThumb);
        dest.writeByte(this.fileThumbType);
        dest.writeInt(this.fileDuration);
        dest.writeByte(this.fileType);
        dest.writeString(this.fileSuffix);
    }

    protected FileContent(Parcel in) {
        this.fileId = in.readLong();
        this.fileName = in.readString();
        this.fileSize = in.readInt();
        this.fileInfo = in.readString();
        this.fileThumb = in.readString();
        this.fileThumbType = in.readByte();
        this.fileDuration = in.readInt();
        this.fileType = in.readByte();
        this.fileSuffix = in.readString();
    }

    public static final Creator<FileContent> CREATOR = new Creator<FileContent>() {
        public FileContent createFromParcel(Parcel source) {
            return new FileContent(source);
        }

        public FileContent[] newArray(int size) {
            return new FileContent[size];
        }
    };


    @Override
    public String getContentUrl() {
        return fileInfo;
    }

    @Override
    public String toJson() {
        return JacksonUtil.serialize(this);
    }

    /**
     * Treats fileData.fileUrl as a JSON string. The filename and filesize keys are read out of it,
     * the whole string becomes fileInfo, fileType is fixed at 1, and the suffix is derived from
     * the extracted name.
     */
    public static FileContent fromCloudFileData(CloudFileData fileData) {
        FileContent fileContent = new FileContent();
        fileContent.fileName = JSONUtil.getValueByKey(fileData.fileUrl, "filename");
        fileContent.fileSize = StrUtil.stringToInt(JSONUtil.getValueByKey(fileData.fileUrl, "filesize"));
        fileContent.fileInfo = fileData.fileUrl;
        fileContent.fileType = 1;
        fileContent.fileSuffix = FileUtil.getFileSuffix(fileContent.fileName);
        return fileContent;
    }

    @Override
    public void updateContentUrl(byte fileType, String contentUrl) {
        LogUtil.i(TAG, "fileType: %d, contentUrl: %s", fileType, contentUrl);
        // fileType and fileInfo change together, so getContentUrl returns the new URL right after
        // this call.
        this.fileType = fileType;
        this.fileInfo = contentUrl;
    }

    @Override
    public void updateThumb(byte thumbType, String thumb) {
        LogUtil.i(TAG, "thumbType: %d, thumb: %s", thumbType, thumb);
        this.fileThumbType = thumbType;
        this.fileThumb = thumb;
    }
}
