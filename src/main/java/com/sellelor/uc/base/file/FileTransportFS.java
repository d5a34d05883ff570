/*
 * Java side of the native file transfer library: upload and download calls, cancel and status
 * queries, and download URL helpers. The static callback methods find the callback that
 * FileTransportManager has registered under the reported task id and forward the report to it. A
 * report whose task id has no registered callback is logged and dropped.
 */
package com.sellelor.uc.base.file;

import android.content.ContentValues;

import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.log.LogUtil;

/**
 * classdesc: 文件传输工具类<br/>
 */
public class FileTransportFS {
    private static final String TAG = "FileTransportFS";

    static {
        // Runs when the class is first initialized, so the library is loaded before any native
        // method here can be called.
        System.loadLibrary("filetransport");
    }
    public interface FSDownloadCallBack {
        void callBack(long taskId, String downURL, String localSavePath, int result, int percent);
    }
    public interface FSUploadCallBack {
        void callBack(long taskId, String serverURL, String localSavePath, int result, int percent, String downURL, String cvtDownloadURL);
    }
    public interface FSUploadCallBack_Ex extends FSUploadCallBack {
        void callBack(long taskId, String serverURL, String localSavePath, int result, int percent, String downURL, String cvtDownloadURL, String fid);
    }
    public interface FSSecretKeyCallBack {
    	void callBack(int result);
    }
    
    /**
     * Only the callback for this task id gets the report; reports for other downloads are not
     * affected.
     */
    public static void fsDownloadCallBack(long taskId, String downURL, String localSavePath, int result, int percent) {
    	FSDownloadCallBack fsDownCall = FileTransportManager.instance().getFsDownloadTask(taskId);
            if(fsDownCall != null) {
            	fsDownCall.callBack(taskId, downURL, localSavePath, result, percent);
            	
            } else {
                LogUtil.w(TAG, "fsDownloadCallBack->callBack not found, taskId = %d, downURL = %s", taskId, downURL);
            }
    }

    public static void fsUploadCallBack(long taskId, String serverURL, String localSavePath, int result, int percent, String downURL, String cvtDownloadURL) {
    	FSUploadCallBack fsUpCall = FileTransportManager.instance().getFsUploadTask(taskId);
    		if(fsUpCall != null){
    			fsUpCall.callBack(taskId, serverURL, localSavePath, result, percent, downURL, cvtDownloadURL);
            } else {
                LogUtil.w(TAG, "fsUploadCallBack->callBack not found, taskId = %d, localSavePath = %s", taskId, localSavePath);
            }
    }
    
    /**
     * The fid reaches only callbacks that implement FSUploadCallBack_Ex. A plain FSUploadCallBack
     * gets the seven-argument call, so the fid is lost.
     */
    public static void fsUploadCallBack(long taskId, String serverURL, String localSavePath, int result, int percent, String downURL, String cvtDownloadURL, String fid) {
    	FSUploadCallBack fsUpCall = FileTransportManager.instance().getFsUploadTask(taskId);
    		if(fsUpCall != null){
    			if (fsUpCall instanceof FSUploadCallBack_Ex) {
    				FSUploadCallBack_Ex tmp = (FSUploadCallBack_Ex)fsUpCall;
    				tmp.callBack(taskId, serverURL, localSavePath, result, percent, downURL, cvtDownloadURL, fid);
    			} else {
    				fsUpCall.callBack(taskId, serverURL, localSavePath, result, percent, downURL, cvtDownloadURL);
    			}
            } else {
                LogUtil.w(TAG, "fsUploadCallBack->callBack not found, taskId = %d, localSavePath = %s", taskId, localSavePath);
            }
    }

    public static void fsSecretKeyCallBack(int result) {
    }

    public static String getLogPath() {
        return Configuration.getLogDirectoryPath();
    }

    /**
     * Native methods implemented in the loaded library. The fields of each returned ContentValues
     * are set by the native side.
     */
    public native static long fsInit(int uploadTaskTimeout, int downloadTaskTimeout, int fsRetry, String logPath);
    public native static long fsUnInit();
    public native static ContentValues fsUpload(String serverURL, String localSavePath, long fileSize, String flowId, int fileType, int flag, int timeout);
    /**
     * The callback is handed in directly here, while fsDownloadCallBack finds its target by task
     * id through FileTransportManager.
     */
    public native static ContentValues fsDownload(String downURL, String flowId, String localSavePath, FSDownloadCallBack callBack);
    public native static long cancelUpload(long taskId);
    public native static long cancelDownload(long taskId);
    public native static ContentValues isFileUploading(long taskId);
    public native static ContentValues isFileDownloading(long taskId);

    public native static ContentValues fsUploadEx(String serverURL, String localSavePath, long fileSize, String flowId, int fileType, int flag, int timeout);
	public native static long fsLoginComplete(String rscSecretKey, FSSecretKeyCallBack callback);
	public native static ContentValues fsGetDownloadUrl(String fid, String localSavePath, long fileSize);
	public native static ContentValues fsSecretDownloadUrl(String downUrl);
	public native static ContentValues fsDecryptDownloadUrl(String downUrl);
}
