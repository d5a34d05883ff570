/*
 * Same shape as AudioData and ImageData without a shared base: four final fields, getters only,
 * and instances compare by identity.
 */
package com.velvovik.library.data;

/**
 * 媒体库中的一个文件：路径、修改日期（文字）、大小与修改时间（秒）
 */
public class VideoData {

    private final String path;
    private final String filedate;
    private final long filesize;
    private final long dateline;

    public VideoData(String path, String filedate, long filesize, long dateline) {
        this.path = path;
        this.filedate = filedate;
        this.filesize = filesize;
        this.dateline = dateline;
    }

    public String getPath() {
        return path;
    }

    public String getFiledate() {
        return filedate;
    }

    public long getFilesize() {
        return filesize;
    }

    public long getDateline() {
        return dateline;
    }
}
