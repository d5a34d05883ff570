/*
 * Progress entry for a file sent in a dialog, keyed by dialog id and file hash, with its type
 * fixed to UPLOAD_DIALOG_MESSAGE.
 */
package com.velvovik.cloud.data;

/**
 * 对话中发送文件的上传进度项
 */
public class ProgressDialogFileSyncData extends ProgressSyncData {

    private final String dialogId;

    public ProgressDialogFileSyncData(String dialogId, String fileHash) {
        super(fileHash, SyncType.UPLOAD_DIALOG_MESSAGE);
        this.dialogId = dialogId;
    }

    public String getDialogId() {
        return dialogId;
    }
}
