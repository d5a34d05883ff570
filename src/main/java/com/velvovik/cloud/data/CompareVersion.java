/*
 * An immutable record of a folder's sync version, with its full path and a dateline, as stored in
 * the compare_version table.
 */
package com.velvovik.cloud.data;

/**
 * 文件夹的同步版本（compare_version 表）
 */
public class CompareVersion {

    private String fullPath;
    private int version;
    private long dateline;

    public CompareVersion(String fullPath, int version, long dateline) {
        this.fullPath = fullPath;
        this.version = version;
        this.dateline = dateline;
    }

    public String getFullPath() {
        return fullPath;
    }

    public int getVersion() {
        return version;
    }

    public long getDateline() {
        return dateline;
    }
}
