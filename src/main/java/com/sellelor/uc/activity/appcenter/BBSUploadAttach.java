/*
 * Holds one attachment's upload state. It is passed to the upload service as a Serializable extra
 * and broadcast back with the result code and percent. Identity rests only on uid.
 */
package com.sellelor.uc.activity.appcenter;

import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.biz.appcenter.BBSSubTask;

import java.io.Serializable;

public class BBSUploadAttach implements Serializable {

    //随机生成的唯一键
    public String uid;

    //当前第几个附件
    public int index;

    //文件大小
    public int size;

    //视频录制持续时间(秒)
    public int duration;

    //缩略图uri
    public String thumb;

    //本地文件地址
    public String localPath;

    //上传回来的下载地址
    public String downUrl;

    //地理位置信息
    public String address;

    //gps经度
    public double longitude;

    //gps纬度
    public double latitude;

    //附件处理方式
    public String action;

    //附件id
    public String attachId;

    //子任务ID
    public long subTaskId;

    /**
     * Copied from the transfer callback. The service treats 0 with percent at least 100 as
     * success, and 1 as failure.
     */
    public int resultCode;

    //附件上传百分比
    public int percent;

    //文件类型，例如image,video
    public String type;

    //文件描述
    public String desc;

    public boolean isSync;

    //子任务对象
    public BBSSubTask subTask;

    /**
     * Each new attachment gets a fresh random uid, and its action starts as "update".
     */
    public BBSUploadAttach() {
        uid = UniqueKeyUtil.generateRandomUUID();

        action = "update";
    }

    @Override
    public String toString() {
        return "BBSUploadAttach{"
                + "subTask=" + subTask
                + ", uid=\'" + uid + '\''
                + ", index=" + index
                + ", size=" + size
                + ", duration=" + duration
                + ", thumb=\'" + thumb + '\''
                + ", localPath=\'" + localPath + '\''
                + ", downUrl=\'" + downUrl + '\''
                + ", address=\'" + address + '\''
                + ", longitude=" + longitude
                + ", latitude=" + latitude
                + ", action=\'" + action + '\''
                + ", attachId=\'" + attachId + '\''
                + ", subTaskId=" + subTaskId
                + ", resultCode=" + resultCode
                + ", percent=" + percent
                + ", type=\'" + type + '\''
                + ", desc=\'" + desc + '\''
                + ", isSync=" + isSync
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof BBSUploadAttach)) {
            return false;
        }

        BBSUploadAttach attach = (BBSUploadAttach) o;

        // Only uid is compared, so an attachment rebuilt from an Intent extra still equals, and
        // can remove, the instance cached earlier.
        return uid.equals(attach.uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
