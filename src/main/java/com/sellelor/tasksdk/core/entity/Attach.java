/*
 * Describes a file attached to a task: its name, thumbnail, link, size, type, owner, duration and
 * comment count, plus local-only upload or download progress and state. Fields marked with the
 * JSON annotations map to the server's snake_case keys, while uid, taskUid, isTemp, progress and
 * state are left out of JSON. The object can be passed through a Parcel, where the write and read
 * order must match field by field. Identity and hashing rest on uid alone, and sorting puts newer
 * attachments first.
 */
package com.sellelor.tasksdk.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellelor.tasksdk.util.MediaUtil;

/**
 * 文件对象类
 *
 */
public class Attach implements ILocal, Parcelable, Comparable<Attach> {

    /**
     * 唯一id
     */
    @JsonIgnore
    public String uid;
    /**
     * 文件名
     */
    @JsonProperty("file_name")
    public String fileName;
    /**
     * 文件缩略图标记
     */
    @JsonProperty("file_thumb")
    public String fileThumb;
    /**
     * 文件外部链接
     */
    @JsonProperty("file_info")
    public String fileUrl;
    /**
     * 文件内容类型
     */
    @JsonProperty("content_type")
    public byte contentType;
    /**
     * 文件大小
     */
    @JsonProperty("file_size")
    public long fileSize;
    /**
     * 文件类型
     */
    @JsonProperty("file_type")
    public byte fileType;
    /**
     * 文件后缀
     */
    @JsonProperty("file_suffix")
    public String fileSuffix;
    /**
     * 文件所属用户id
     */
    @JsonProperty("file_owner_id")
    public long fileOwner;
    /**
     * 文件所属用户名称
     */
    @JsonProperty("file_owner_name")
    public String fileOwnerName;
    /**
     * 文件缩略图类型
     */
    @JsonProperty("file_thumb_type")
    public byte fileThumbType;
    /**
     * 文件播放时长
     */
    @JsonProperty("file_duration")
    public int fileDuration;
    /**
     * 所属任务id
     */
    @JsonIgnore
    public String taskUid;
    /**
     * 创建时间
     */
    @JsonProperty("create_time")
    public long createTime;
    /**
     * 是否临时对象
     */
    @JsonIgnore
    public boolean isTemp;
    /**
     * 文件上传下载进度
     */
    @JsonIgnore
    public int progress;
    /**
     * 文件上传下载状态
     */
    @JsonIgnore
    public int state;

    /**
     * 评论总数
     */
    @JsonProperty("comments_count")
    public int commentsCount;

    /**
     * Used by JSON mapping and callers that fill fields directly; every field keeps its default
     * until set.
     */
    public Attach() {
    }

    @Override
    public String getLocalID() {
        return uid;
    }

    @Override
    public void setLocalID(String uid) {
        this.uid = uid;
    }

    public boolean isCloudFile() {
        // A fileType of 1 counts as a cloud file; 0 and 2 count as FS files, and any other value
        // is neither.
        return fileType == 1;
    }

    public boolean isFSFile() {
        return fileType == 0 || fileType == 2;
    }

    @Override
    public String toString() {
        // commentsCount is not part of this text.
        return "Attach{" +
                "uid='" + uid + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileThumb='" + fileThumb + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", fileType=" + contentType +
                ", fileSize=" + fileSize +
                ", fileType=" + fileType +
                ", fileSuffix='" + fileSuffix + '\'' +
                ", fileOwner=" + fileOwner +
                ", fileOwnerName='" + fileOwnerName + '\'' +
                ", fileThumbType=" + fileThumbType +
                ", fileDuration=" + fileDuration +
                ", taskUid='" + taskUid + '\'' +
                ", createTime=" + createTime +
                ", isTemp=" + isTemp +
                ", progress=" + progress +
                ", state=" + state +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format; the Parcel constructor must read the same
        // types in the same order, or every later field is misread.
        dest.writeString(this.uid);
        dest.writeString(this.fileName);
        dest.writeString(this.fileThumb);
        dest.writeString(this.fileUrl);
        dest.writeByte(this.contentType);
        dest.writeLong(this.fileSize);
        dest.writeByte(this.fileType);
        dest.writeString(this.fileSuffix);
        dest.writeLong(this.fileOwner);
        dest.writeString(this.fileOwnerName);
        dest.writeByte(this.fileThumbType);
        dest.writeInt(this.fileDuration);
        dest.writeString(this.taskUid);
        dest.writeLong(this.createTime);
        // Parcel has no boolean write here, so isTemp travels as a byte, 1 for true and 0 for
        // false.
        dest.writeByte(this.isTemp ? (byte) 1 : (byte) 0);
        dest.writeInt(this.progress);
        dest.writeInt(this.state);
        dest.writeInt(this.commentsCount);
    }

    protected Attach(Parcel in) {
        this.uid = in.readString();
        this.fileName = in.readString();
        this.fileThumb = in.readString();
        this.fileUrl = in.readString();
        this.contentType = in.readByte();
        this.fileSize = in.readLong();
        this.fileType = in.readByte();
        this.fileSuffix = in.readString();
        this.fileOwner = in.readLong();
        this.fileOwnerName = in.readString();
        this.fileThumbType = in.readByte();
        this.fileDuration = in.readInt();
        this.taskUid = in.readString();
        this.createTime = in.readLong();
        // Any non-zero byte reads back as true.
        this.isTemp = in.readByte() != 0;
        this.progress = in.readInt();
        this.state = in.readInt();
        this.commentsCount = in.readInt();
    }

    /**
     * Required by Parcelable so the platform can rebuild Attach objects and arrays from a Parcel.
     */
    public static final Creator<Attach> CREATOR = new Creator<Attach>() {
        @Override
        public Attach createFromParcel(Parcel source) {
            return new Attach(source);
        }

        @Override
        public Attach[] newArray(int size) {
            return new Attach[size];
        }
    };

    /**
     * uid就是唯一id
     */
    @Override
    public boolean equals(Object o) {
        // Requires a non-null uid on this object: uid.equals throws NullPointerException
        // otherwise. Two attachments with the same uid are equal whatever their other fields hold.
        if (this == o) return true;
        if (!(o instanceof Attach)) return false;

        Attach attach = (Attach) o;

        return uid.equals(attach.uid);
    }

    @Override
    public int hashCode() {
        // Kept in line with equals by hashing uid alone; a null uid throws here too.
        return uid.hashCode();
    }

    /**
     * Sorts newest first: a larger createTime comes earlier, and equal times compare as 0.
     * A null argument gives -1.
     */
    @Override
    public int compareTo(Attach another) {
        return another == null ? -1 : Long.compare(another.createTime, createTime);
    }

    public String getDownUrl() {
        // The link depends on fileType as well as fileUrl, so the same fileUrl can give different
        // links for different file types.
        return MediaUtil.getDownUrl(fileType, fileUrl);
    }
}
