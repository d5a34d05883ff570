/*
 * Progress entry for a library file, identified by mount id and full path in addition to the file
 * hash, with the sync type chosen by the caller.
 */
package com.velvovik.cloud.data;

/**
 * 库中文件的上传 / 缓存进度项
 */
public class ProgressLibraryFileSyncData extends ProgressSyncData {

    private final int mountId;
    private final String fullPath;

    public ProgressLibraryFileSyncData(int mountId, String fullPath, String fileHash, SyncType type) {
        super(fileHash, type);
        this.mountId = mountId;
        this.fullPath = fullPath;
    }

    public int getMountId() {
        return mountId;
    }

    public String getFullPath() {
        return fullPath;
    }
}
