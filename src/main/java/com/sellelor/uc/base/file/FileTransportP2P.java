/*
 * Declares the JNI bindings for peer-to-peer file sending, receiving and analysis in the native
 * filetransport library, and routes P2P progress for a task id to the listener registered in
 * FileTransportManager.
 */
package com.sellelor.uc.base.file;

import android.content.ContentValues;

import com.sellelor.uc.base.log.LogUtil;

public class FileTransportP2P {
    private final static String TAG = FileTransportP2P.class.getSimpleName();

    public static native long p2pInit(long heartBeatTSecond, String soDir, int maxNumberThread, String outputDir);

    public static native ContentValues p2pStartReceiveFile(long lSendUserId, long lSendTaskId, String strLocalFilePath,
            String strFileMd5, long lFileSize, long lBlockSize, byte bZipFile, String strP2PServerIP,
            short nP2PServerPort, String strSocksServer, long patchTaskID);

    public static native long p2pStopReceiveFile(long patchTaskID);

    public static native long p2pStopSendFile(long patchTaskID);

    public static native void p2pUnInit();

    public static native ContentValues p2pAnalyzeFile(String strFileFullPath);

    public static native long p2pStartSendFile(long lReceiveUserId, long lTaskId, long lTaskType, String strFilePath,
            short nP2PServerPort, String strP2PServerIP, short nSocksPort, String strSocksServer, long lParam);

    /**
     * Listener for one P2P task, stored by task id in FileTransportManager's P2P map.
     */
    public interface P2PTransportCallBack {
        void callBack(long taskId, short state, int percent, int rate, String localSavePath);
    }

    /**
     * Looks the listener up again on every call, so removing it through cancelP2PByTaskId or clear
     * stops delivery, and updates with no match are only logged.
     */
    public static void p2pCallBack(long taskId, short state, int percent, int rate, String localSavePath) {
        P2PTransportCallBack callBack = FileTransportManager.instance().getP2pDownloadTask(taskId);
        if (callBack != null) {
            callBack.callBack(taskId, state, percent, rate, localSavePath);
        }
        else {
            LogUtil.w(TAG,
                    "p2pCallBack->callBack not found, taskId = %d, localSavePath = %s, status = %d, percent = %d",
                    taskId,
                    localSavePath,
                    state,
                    percent);
        }
    }

    static {
        // Runs when the class is first initialised, so the library is loaded before any native
        // method here can be called; if it cannot be loaded, that initialisation fails.
        System.loadLibrary("filetransport");
    }

}
