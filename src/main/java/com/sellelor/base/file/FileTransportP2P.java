/*
 * Declares the JNI entry points for peer-to-peer transfer in the same "fs" native library: setup
 * and teardown, file analysis, and starting and stopping a send or a receive. p2pCallBack is the
 * static Java method native code can call with progress. It logs the task ID, path, status and
 * percent as a warning and forwards nothing, so the P2PTransportCallBack interface is never
 * invoked from here.
 */
package com.sellelor.base.file;

import android.content.ContentValues;

import com.sellelor.base.log.LogUtil;

public class FileTransportP2P {
	private static final String TAG = FileTransportP2P.class.getSimpleName();

	static {
		// Loading in the static initializer makes the natives resolvable before any call;
		// System.loadLibrary ignores a library that is already loaded.
		System.loadLibrary("fs");
	}
	

	/**
	 * Description:回调函数的定义
	 */
	public interface P2PTransportCallBack {
		void callBack(long taskId, short status, int percent, int rate, String localSavePath);
	}
	
	public native static long p2pInit(long userId, String serverUrl, int maxP2PTaskCount, String logPath);
	
	public native static void p2pUnInit();
	
	public native static ContentValues p2pAnalyzeFile(String localFilePath);
	
	public native static long p2pStartSendFile(long userId, long taskId, long transUEID, String sessionId,
			short transNetWork, String fileID,
			short convertType, String localFilePath, long timeout);
	
	public native static long p2pStopSendFile(long userID);

	public native static ContentValues p2pStartReceiveFile(long userId, long taskId, String sessionId, String fileID,
			long fileSize, long offset,
			byte ptrHashInfo, String returnFileDir, short convertType,
			String fileName, long timeout);
	
	public native static long p2pStopReceiveFile(long userID);
	
	public static void p2pCallBack(long taskId, short status, int percent, int rate, String localSavePath){
		LogUtil.w(TAG, "p2pCallBack->callBack not found, taskId = %d, localSavePath = %s, status = %d, percent = %d", taskId, localSavePath, status, percent); 
	}
}
