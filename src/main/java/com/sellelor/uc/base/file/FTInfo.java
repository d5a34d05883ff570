package com.sellelor.uc.base.file;

import java.io.Serializable;

/**
 * 点对点文件传输任务信息
 */
public class FTInfo implements Serializable {

    private static final long serialVersionUID = -5148061207432985290L;

    public long sendTaskId;
    public long receiveTaskId;
    public int sendUserId;
    public int receiveUserId;
    public String fileName;
    public long fileSize;
    public String fileMD5;
    public boolean isZip;
    public String localSavePath;
    // 传输状态
    public int transState;
    // 邀请状态
    public int inviteState;
    public long msgLocalKey;
}
