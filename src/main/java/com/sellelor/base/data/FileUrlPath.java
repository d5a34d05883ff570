/*
 * Plain data holder for one record that maps a file URL to where the file is saved locally:
 * directory, base name, suffix and a counter, plus the record id. Values are set through the
 * constructor or the setters and read back unchanged. Nothing here checks them, so any consistency
 * between the fields and the stored row is up to the code that builds the object.
 */
package com.sellelor.base.data;

/**
 * 文件链接与本地保存路径的对应关系
 */
public class FileUrlPath {

    private int fileId; // 记录id
    private String fileUrl; // 文件链接
    private String filePath; // 保存目录
    private String fileName; // 文件名(不含后缀)
    private String fileSuffix; // 文件后缀
    private int count; // 同名文件序号

    /**
     * Leaves fileId and count at zero and the strings null, so the record is meant to be filled
     * through the setters.
     */
    public FileUrlPath() {
    }

    /**
     * Copies each argument into its field as given; the order is id, url, path, name, suffix,
     * count.
     */
    public FileUrlPath(int fileId, String fileUrl, String filePath, String fileName, String fileSuffix, int count) {
        this.fileId = fileId;
        this.fileUrl = fileUrl;
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSuffix = fileSuffix;
        this.count = count;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
