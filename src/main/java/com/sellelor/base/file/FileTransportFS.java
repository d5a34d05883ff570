package com.sellelor.base.file;

import android.content.ContentValues;

import com.sellelor.base.log.LogUtil;

/**
 * Java side of the native "fs" library. The native code calls the static fsUploadCallBack and
 * fsDownloadCallBack methods, so their names and parameter lists must stay as they are.
 */
public class FileTransportFS {
    private static final String TAG = "FileTransportFS";

    /**
     * The fid comes last; the seven-argument fsUploadCallBack overload passes null for it.
     */
    interface FSUploadCallBack {
        void callBack(long taskId, String serverURL, String localSavePath, int result, int percent, String downURL,
                String cvtDownloadURL, String fid);
    }

    interface FSDownloadCallBack {
        void callBack(long taskId, String downURL, String localSavePath, int result, int percent);
    }

    static {
        // Runs on first use of the class, so the native methods are bound before fsInit or any
        // other native call.
        System.loadLibrary("fs");
    }

    /**
     * Init the FS module.
     * 
     * @param maxuploadcount is the max number of upload task that can run at the same time.
     */
    public native static long fsInit(int appId, int maxuploadcount, int maxDownloadcount, String logPath);

    /**
     * Uninit the FS module.
     */
    public native static long fsUnInit();

    /**
     * 上传文件，返回值中包含error_code与task_id
     */
    public native static ContentValues fsUpload(String uploadUrl, String filePath, long uid, String sessionId,
            int encrypt, int maxUploadTryCount);

    /**
     * 上传文件，返回值中包含error_code与task_id
     */
    public native static ContentValues fsUploadEx(String uploadUrl, String filePath, long uid, String sessionId,
            int mode, int maxUploadTryCount);

    /**
     * 取消上传
     */
    public native static long cancelUpload(long taskId);

    /**
     * 取消下载
     */
    public native static long cancelDownload(long taskId);

    /**
     * 判断是否正在上传
     */
    public native static ContentValues isFileUploading(long taskId);

    /**
     * 判断是否正在下载
     */
    public native static ContentValues isFileDownloading(long taskId);

    /**
     * 获取下载文件URL
     * 
     * @param urlPath 服务器地址
     * @param fid 文件ID
     * @param uid 用户ID
     */
    public native static ContentValues fsGetDownloadUrl(String urlPath, String fid, long uid);

    /**
     * 下载文件，返回值中包含error_code与task_id
     * 
     * @param callback called with download progress and result.
     */
    public native static ContentValues fsDownload(String downloadurl, String downloadFlag, String returnFileDir,
            FSDownloadCallBack callback);

    /**
     * get log dir
     */
    public static String getLogPath() {
        // Delegates to FTConfig, which may create the default log directory as a side effect.
        return FTConfig.getFtLogSavePath();
    }

    /**
     * Description:上传回调函数
     * 
     * @param taskId 上传的taskid
     * @param serverURL 上传服务器地址
     * @param localSavePath 文件路径
     * @param result 上传结果
     * @param percent 上传进度
     */
    public static void fsUploadCallBack(long taskId, String serverURL, String localSavePath, int result,
            int percent, String downURL, String cvtDownloadURL) {
        // The listener is found by taskId in the manager's registry. Progress for a task not yet
        // registered, or already removed or cancelled, is only logged and dropped.
        FSUploadCallBack fsUpCall = FileTransportManager.instance().getFsUploadTask(taskId);

        if (fsUpCall != null) {
            fsUpCall.callBack(taskId, serverURL, localSavePath, result, percent, downURL, cvtDownloadURL, null);
        } else {
            LogUtil.w(TAG, "fsUploadCallBack->callBack not found, taskId = %d, localSavePath = %s", taskId,
                    localSavePath);
        }
    }

    /**
     * Description:上传回调函数
     * 
     * @param taskId 上传的taskid
     * @param serverURL 上传服务器地址
     * @param localSavePath 文件路径
     * @param result 上传结果
     * @param percent 上传进度
     * @param fid 文件id
     */
    public static void fsUploadCallBack(long taskId, String serverURL, String localSavePath, int result,
            int percent, String downURL, String cvtDownloadURL, String fid) {
        // Same dispatch as the overload above, but it forwards the fid it was given.
        FSUploadCallBack fsUpCall = FileTransportManager.instance().getFsUploadTask(taskId);

        if (fsUpCall != null) {
            fsUpCall.callBack(taskId, serverURL, localSavePath, result, percent, downURL, cvtDownloadURL, fid);
        } else {
            LogUtil.w(TAG, "fsUploadCallBack->callBack not found, taskId = %d, localSavePath = %s", taskId,
                    localSavePath);
        }
    }

    /**
     * Description:下载回调函数
     * 
     * @param taskId 下载的taskid
     * @param localSavePath 文件路径
     * @param result 下载结果
     * @param percent 下载进度
     */
    public static void fsDownloadCallBack(long taskId, String downURL, String localSavePath, int result, int percent) {
        // The listener is also passed straight to native fsDownload, yet dispatch here still goes
        // through the registry. A task that was never registered (non-zero error_code) or was
        // removed gets no callback.
        FSDownloadCallBack fsDownCall = FileTransportManager.instance().getFsDownloadTask(taskId);

        if (fsDownCall != null) {
            fsDownCall.callBack(taskId, downURL, localSavePath, result, percent);
        } else {
            LogUtil.w(TAG, "fsDownloadCallBack->callBack not found, taskId = %d, downURL = %s", taskId, downURL);
        }
    }
}
