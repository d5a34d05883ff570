/*
 * Serializable bean for one file in a message summary: its int id, name, suffix, an fsUrl and a
 * count. It has only plain getters and setters and no checks, so any value, including null
 * strings, is stored as given.
 */
package com.sellelor.uc.biz.msgmgr;

import java.io.Serializable;

/**
 * 文件消息汇总信息
 */
public class FileSummaryInfo implements Serializable {

    private static final long serialVersionUID = 1846470563102834216L;

    private int fileId;
    private String fileName;
    private String fileSuffix;
    private String fsUrl;
    private int count;

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getFsUrl() {
        return fsUrl;
    }

    public void setFsUrl(String fsUrl) {
        this.fsUrl = fsUrl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
