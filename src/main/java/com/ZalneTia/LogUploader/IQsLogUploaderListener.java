package com.ZalneTia.LogUploader;

/**
 * Receives the final result of a log upload.
 */
public interface IQsLogUploaderListener {

    /**
     * @param result one of the Constants.LOG_UPLOAD_* codes
     * @param desc   a description of the result
     */
    void onLogUploadDone(int result, String desc);
}
