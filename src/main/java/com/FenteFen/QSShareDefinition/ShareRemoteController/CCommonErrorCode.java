package com.FenteFen.QSShareDefinition.ShareRemoteController;

import com.ZalneTia.LogUploader.Constants;

/**
 * Error codes shared by the box and the controller.
 */
public class CCommonErrorCode {
    // 日志上传成功
    public static final long LOG_UPLOAD_SUCCESS = 0;
    // 日志尚未上传，可以上传
    public static final long LOG_UPLOAD_READY = 2000;
    // 日志上传中
    public static final long LOG_UPLOAD_UPLOADING = 2001;

    /**
     * Converts a Constants.LOG_UPLOAD_* code of the log uploader into the box's upload state:
     * 0 success, 2000 not started, 2001 running, 1-1999 the failure code.
     */
    public static long convertLogUploaderErrorCode(int nLogUploaderCode) {
        switch (nLogUploaderCode) {
            case Constants.LOG_UPLOAD_SUCCESS:
                return LOG_UPLOAD_SUCCESS;
            case Constants.LOG_UPLOAD_NOT_START:
                return LOG_UPLOAD_READY;
            case Constants.LOG_UPLOAD_RUNNING:
                return LOG_UPLOAD_UPLOADING;
            default:
                return nLogUploaderCode;
        }
    }
}
