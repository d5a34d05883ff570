/*
 * Represents a device file as a FileData, filled through its setters; the constructor turns
 * lastModified milliseconds into dateline seconds, so 1500 becomes 1.
 */
package com.velvovik.cloud.data;

/**
 * 设备上的本地文件（离线文件、待上传图片）
 */
public class LocalFileData extends FileData {

    public LocalFileData() {
    }

    public LocalFileData(String filename, long filesize, String fullpath, boolean isDir, long lastModified) {
        setFilename(filename);
        setFilesize(filesize);
        setFullpath(fullpath);
        setDir(isDir ? 1 : 0);
        setDateline(lastModified / 1000);
    }
}
