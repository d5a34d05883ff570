/*
 * Singleton registry that links caller-side upload and download requests to task IDs issued by the
 * native FS layer. fsUpload and fsDownload call FileTransportFS. Only when the native result has
 * error_code 0 is the returned task_id stored in a map, with a listener that carries the caller's
 * key and callback. The native callbacks in FileTransportFS later look up that listener by task
 * ID. Cancel, remove and the is-transferring checks instead look up by the caller's key, with a
 * linear scan over the map values.
 */
package com.sellelor.base.file;

import android.content.ContentValues;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.StrUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileTransportManager {
    private static final String TAG = FileTransportManager.class.getSimpleName();
    private Map<Long, InternalUploadListener> fsUploadTaskList;
    private Map<Long, InternalDownloadListener> fsDownloadTaskList;

    private static class InstanceHolder {
        /**
         * The holder class is initialised on the first instance() call, and JVM class
         * initialisation creates the single instance exactly once.
         */
        private static FileTransportManager instance = new FileTransportManager();
    }

    private FileTransportManager() {
        fsUploadTaskList = new HashMap<Long, InternalUploadListener>(0);
        fsDownloadTaskList = new HashMap<Long, InternalDownloadListener>(0);
    }

    public static FileTransportManager instance() {
        return InstanceHolder.instance;
    }

    /**
     * If a task ID is already present, HashMap.put replaces the older listener for it.
     */
    private void put(long taskId, Object localKey, UploadCallBack callBack) {
        fsUploadTaskList.put(taskId, new InternalUploadListener(taskId, localKey, callBack));
    }

    private void put(long taskId, InternalDownloadListener callback) {
        fsDownloadTaskList.put(taskId, callback);
    }

    /**
     * Description:根据taskId获取上传回调对象
     */
    protected FileTransportFS.FSUploadCallBack getFsUploadTask(long taskId) {
        return fsUploadTaskList.get(taskId);
    }

    /**
     * Description:根据taskId获取下载回调对象
     */
    protected FileTransportFS.FSDownloadCallBack getFsDownloadTask(long taskId) {
        return fsDownloadTaskList.get(taskId);
    }

    /**
     * Description:根据taskId删除上传任务回调函数
     */
    protected FileTransportFS.FSUploadCallBack removeFsUploadTask(long taskId) {
        return fsUploadTaskList.remove(taskId);
    }

    /**
     * Description:根据taskId删除下载任务回调函数
     */
    protected FileTransportFS.FSDownloadCallBack removeFsDownloadTask(long taskId) {
        return fsDownloadTaskList.remove(taskId);
    }

    /**
     * Description:根据localKey删除上传任务回调函数, 并返回用户传入的回调函数
     */
    public UploadCallBack removeUploadCallBack(long localKey) {
        // The primitive key is boxed to a Long, so it matches only listeners whose stored key
        // equals a Long with the same value. The warning splits the key into two parts: for
        // 0x0000000500000007 it logs from 5 and id 7.
        InternalUploadListener listener = getUploadCallByLocalKey(localKey);
        if (listener != null) {
            fsUploadTaskList.remove(listener.getTaskId());
            return listener.getUiListener();
        } else {
            LogUtil.w(TAG, "removeFsUploadTask-> remove localKey failed, from: %d, id: %d", localKey >> 32,
                    (int) localKey);
        }
        return null;
    }

    /**
     * Description:根据localKey删除下载任务回调函数, 并返回用户传入的回调函数
     */
    public DownloadCallBack removeDownloadCallBack(Object localKey) {
        // Unlike the upload variant, any key object is accepted and matched with equals.
        InternalDownloadListener listener = getFsDownloadCallByLocalKey(localKey);
        if (listener != null) {
            fsDownloadTaskList.remove(listener.getTaskId());
            return listener.getUiListener();
        } else {
            LogUtil.w(TAG, "removeFsDownloadTask-> remove localKey failed, from: %s", localKey);
        }
        return null;
    }

    /**
     * Returns the first listener whose key equals localKey, and null for a null key. If several
     * listeners share a key, HashMap iteration order decides which one is returned.
     */
    private InternalUploadListener getUploadCallByLocalKey(Object localKey) {
        if (localKey != null) {
            Collection<InternalUploadListener> callList = fsUploadTaskList.values();
            for (InternalUploadListener listener : callList) {
                if (localKey.equals(listener.getLocalKey())) {
                    return listener;
                }
            }
        }

        return null;
    }

    private InternalDownloadListener getFsDownloadCallByLocalKey(Object localKey) {
        if (localKey != null) {
            Collection<InternalDownloadListener> callList = fsDownloadTaskList.values();
            for (InternalDownloadListener listener : callList) {
                if (localKey.equals(listener.getLocalKey())) {
                    return listener;
                }
            }
        }

        return null;
    }

    /**
     * Description:上传文件
     * 
     * @param localFilePath 上传文件存放路径
     * @param uploadKey 自定义的上传消息的唯一key值
     * @param callBack 上传回调函数
     */
    public int fsUpload(String localFilePath, Object uploadKey, UploadCallBack callBack) {
        // Stays 1 unless the native result provides an error_code, so a null result is reported to
        // the caller as 1.
        int ftResult = 1;
        String serverUrl = FTConfig.getFtServerUrl();
        long userId = FTConfig.getUserId();
        String loginSessionID = FTConfig.getLoginSessionId();
        LogUtil.i(TAG, "serverUrl: %s, userId = %d", serverUrl, userId);
        // The mode is passed as 0 and the try count as 1, both fixed here.
        ContentValues values = FileTransportFS.fsUploadEx(serverUrl, localFilePath, userId, loginSessionID, 0, 1);

        if (values != null) {
            ftResult = StrUtil.stringToInt(values.getAsString("error_code"), 1);
            long taskId = StrUtil.stringToLong(values.getAsString("task_id"), 0);
            LogUtil.i(TAG, "fsUpload->errorCode = %d, taskId = %d", ftResult, taskId);
            // On any nonzero code no listener is stored, so no native progress callback can reach
            // the caller's callback for this request.
            if (ftResult == 0) {
                put(taskId, uploadKey, callBack);
            }
        } else {
            LogUtil.w(TAG, "fsUpload->values is null");
        }

        return ftResult;
    }

    public int fsDownload(String downUrl, String fileMD5, String localSavePath, Object localKey,
            DownloadCallBack callBack) {
        int ftResult = 1;
        LogUtil.i(TAG, "fsDownload->downUrl = %s\n fileMD5 = %s,\n localSavePath= %s", downUrl, fileMD5, localSavePath);
        // The native call takes the callback object itself, so the listener is built with task ID
        // 0 before the ID is known and is updated after success.
        InternalDownloadListener callback = new InternalDownloadListener(0, localKey, callBack);

        ContentValues values = FileTransportFS.fsDownload(downUrl, fileMD5, localSavePath, callback);
        if (values != null) {
            ftResult = StrUtil.stringToInt(values.getAsString("error_code"), 1);
            long taskId = StrUtil.stringToLong(values.getAsString("task_id"), 0);
            LogUtil.i(TAG, "fsDownload->errorCode = %d, taskId = %d", ftResult, taskId);

            if (ftResult == 0) {
                // The task ID must be set before the listener is stored; otherwise
                // cancelFSDownload's taskId > 0 check would skip it.
                callback.setTaskId(taskId);
                put(taskId, callback);
            }
        } else {
            LogUtil.w(TAG, "fsDownload->values is null");
        }
        return ftResult;
    }

    /**
     * Description:取消上传任务
     */

    public void cancelFSUpload(Object localKey) {
        InternalUploadListener listener = getUploadCallByLocalKey(localKey);

        // The check skips listeners that never received a real task ID; stored upload listeners
        // always came from a successful start.
        if (listener != null && listener.getTaskId() > 0) {
            cancelFSUploadByTaskId(listener.getTaskId());
        }
    }

    /**
     * Description:取消下载任务
     */

    public void cancelFSDownload(Object localKey) {
        InternalDownloadListener listener = getFsDownloadCallByLocalKey(localKey);

        if (listener != null && listener.getTaskId() > 0) {
            cancelFSDownloadByTaskId(listener.getTaskId());
        }
    }

    /**
     * Description:通过任务ID取消上传
     */
    protected void cancelFSUploadByTaskId(long taskId) {
        // Removing the entry after the native cancel means that later native callbacks for this ID
        // find no listener, and FileTransportFS only logs a warning.
        FileTransportFS.cancelUpload(taskId);
        fsUploadTaskList.remove(taskId);
        LogUtil.i(TAG, "cancelFSUploadByTaskId->taskId = %d", taskId);
    }

    /**
     * Description:通过任务ID取消下载
     */
    protected void cancelFSDownloadByTaskId(long taskId) {
        FileTransportFS.cancelDownload(taskId);
        fsDownloadTaskList.remove(taskId);
        LogUtil.i(TAG, "cancelFSDownloadByTaskId->taskId = %d", taskId);
    }

    /**
     * Drops every registered listener without cancelling the native tasks, whose later callbacks
     * are then only logged.
     */
    public static void clear() {
        LogUtil.i(TAG, "clear->");
        instance().fsDownloadTaskList.clear();
        instance().fsUploadTaskList.clear();
    }

    /**
     * Description:是否正在上传
     */
    public boolean isFileUploading(Object uploadKey) {
        // True for as long as a listener is still registered for the key, from a successful start
        // until one of the remove, cancel or clear methods deletes it.
        InternalUploadListener listener = getUploadCallByLocalKey(uploadKey);
        return listener != null;
    }

    public boolean isFileDownloading(Object downloadKey) {
        InternalDownloadListener listener = getFsDownloadCallByLocalKey(downloadKey);
        return listener != null;
    }

    /**
     * Description: get download URL by fid.
     */
    public String fsGetUrlByFid(String fid) {
        int resultCode = 1;
        String downUrl = null;

        String serverUrl = FTConfig.getFtServerUrl();
        long userId = FTConfig.getUserId();
        // Trimming dereferences fid, so a null fid throws a NullPointerException.
        ContentValues values = FileTransportFS.fsGetDownloadUrl(serverUrl, fid.trim(), userId);

        if (values != null) {
            // The result code is only logged; the caller gets whatever download_url the native
            // layer returned, or null when the native call returned null.
            resultCode = StrUtil.stringToInt(values.getAsString("error_code"), 1);
            downUrl = values.getAsString("download_url");
            LogUtil.w(TAG, "fsGetUrlByFid->resultCode: %d, url: %s", resultCode, downUrl);
        } else {
            LogUtil.w(TAG, "fsGetUrlByFid->values is null");
        }

        return downUrl;
    }
}
