/*
 * Immutable base for progress entries: a file hash plus a SyncType. Subclasses add the dialog id
 * or the mount and path needed to locate the item.
 */
package com.velvovik.cloud.data;

/**
 * 进度条上挂的同步项，类型决定去哪张表查进度
 */
public class ProgressSyncData {

    public enum SyncType {
        CACHE_FILE_LIST, CACHE_RECEIVE_FILES, UPLOAD_FILE_LIST, UPLOAD_DIALOG_MESSAGE,
        CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG, CACHE_SINGLE_RECEIVE_FILE_WITH_DIALOG
    }

    private final String fileHash;
    private final SyncType type;

    public ProgressSyncData(String fileHash, SyncType type) {
        this.fileHash = fileHash;
        this.type = type;
    }

    public String getFileHash() {
        return fileHash;
    }

    public SyncType getType() {
        return type;
    }
}
