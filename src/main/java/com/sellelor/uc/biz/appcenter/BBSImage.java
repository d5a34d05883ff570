/*
 * Describes one image attachment with a local path and a server URL for each of two variants,
 * where the second variant is tied to review. It also records upload progress and state, location,
 * a removal-or-update action and review status. Equality and hashing look only at identity and
 * server-side fields, so an object keeps the same identity while its upload state changes. clone
 * produces a copy whose reference fields still point at the original's objects.
 */
package com.sellelor.uc.biz.appcenter;

import java.io.Serializable;
import java.util.ArrayList;

public class BBSImage implements Cloneable, Serializable {
	public String uid; //图片唯一标识
	/**
	 * Defaults to "" rather than null, like the other path and URL strings, so they start out
	 * non-null.
	 */
	public String filePath = ""; //图片本地完整路径
	public String filePath2 = "";
	public String fileUrl = ""; //图片服务器完整路径
	public String fileUrl2 = ""; //服务器审批的图片
	public String fileDesc = ""; //图片详细描述
	public String address = "";
	public double latitude;
	public double longitude; 
	public boolean isTemp;
	
	public long createTime;
	public int progress;
	/**
	 * Holds the byte constants from BBSConstants widened to int.
	 */
	public int state = BBSConstants.BBS_FILE_STATE_NORMAL; //图片上传进度用的，如果是Audio或Video文件表示文件上传状态
	public int state2 = BBSConstants.BBS_FILE_STATE_NORMAL; //审批图片上传进度用的
	public int fileType = BBSConstants.BBS_FILE_TYPE_IS_IMG; //1: img 2: icon
	public String action = BBSConstants.BBS_ATTACH_ACTION_UPDATE; //与服务端交互时用的，表示是更新还是删除图片
	/**
	 * Starts as an empty list, never null, for new objects.
	 */
	public ArrayList<PostilDot> postilDots = new ArrayList<>();

	public int position;
	public boolean canDel1,canDel2;

    public String auditOpinion = "";//图片审批未过意见
    public int status = BBSConstants.BBS_IMG_ATTACH_STATUS_DEFAULT;//图片审批状态

    public BBSImage() {
	}

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (this == obj) {
            isEqual =  true;
        } else if (obj instanceof BBSImage) {
            BBSImage that = (BBSImage) obj;
            // Compares only createTime, uid, fileUrl, fileUrl2 and fileDesc, with null matching
            // null. Local paths, progress, states and status are ignored.
            isEqual = createTime == that.createTime &&
                    (uid != null ? uid.equals(that.uid) : that.uid == null) &&
                    (fileUrl != null ? fileUrl.equals(that.fileUrl) : that.fileUrl == null) &&
                    (fileUrl2 != null ? fileUrl2.equals(that.fileUrl2) : that.fileUrl2 == null) &&
                    (fileDesc != null ? fileDesc.equals(that.fileDesc) : that.fileDesc == null);
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal images give equal hashes.
        int result = uid != null ? uid.hashCode() : 0;
        result = 31 * result + (fileUrl != null ? fileUrl.hashCode() : 0);
        result = 31 * result + (fileUrl2 != null ? fileUrl2.hashCode() : 0);
        result = 31 * result + (fileDesc != null ? fileDesc.hashCode() : 0);
        result = 31 * result + (int) (createTime ^ (createTime >>> 32));
        return result;
    }

    @Override
    public BBSImage clone() {
        try {
            // Object.clone copies fields shallowly, so the clone and the original share the same
            // postilDots list.
            return (BBSImage) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen in practice because the class implements Cloneable, so the checked
            // exception is only wrapped to fit the signature.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "BBSImage{" +
                "uid='" + uid + '\'' +
                ", filePath='" + filePath + '\'' +
                ", filePath2='" + filePath2 + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", fileDesc='" + fileDesc + '\'' +
                ", createTime=" + createTime +
                ", isTemp=" + isTemp +
                ", progress=" + progress +
                ", state=" + state +
                ", state2=" + state2 +
                ", address='" + address + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", fileType=" + fileType +
                ", action='" + action + '\'' +
                ", postilDots=" + postilDots +
                ", position=" + position +
                ", fileUrl2='" + fileUrl2 + '\'' +
                ", status='" + status + '\'' +
                ", auditOpinion='" + auditOpinion + '\'' +
                '}';
    }
}
