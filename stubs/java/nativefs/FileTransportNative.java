// Part of the stand-in for the native file transfer library "filetransport"
// (stubs/native/filetransport.c): the Java code its native methods hand on to. FS transfers run
// over HTTP (HttpFileTransfer); P2P transfer between two phones is not available and says so.
package nativefs;

import android.content.ContentValues;

import java.lang.reflect.Method;

public class FileTransportNative {

    /** error_code of every P2P call: there is no P2P transfer here. */
    public static final int P2P_UNAVAILABLE = 4;

    public static long fsInit(int uploadTaskTimeout, int downloadTaskTimeout, int fsRetry, String logPath) {
        return 0;
    }

    public static long fsUnInit() {
        HttpFileTransfer.cancelAll();
        return 0;
    }

    /** Called as (server url, local path, user id, session id, app id, flag, try count). */
    public static ContentValues fsUpload(Class<?> owner, String serverURL, String localSavePath, long userId,
            String sessionId, int appId, int flag, int tryCount) {
        return HttpFileTransfer.upload(owner, serverURL, localSavePath, userId, sessionId, appId, tryCount);
    }

    public static ContentValues fsDownload(Class<?> owner, String downURL, String fileMd5, String localSavePath,
            Object callBack) {
        return HttpFileTransfer.download(owner, downURL, fileMd5, localSavePath);
    }

    public static long cancelUpload(long taskId) {
        return HttpFileTransfer.cancelUpload(taskId);
    }

    public static long cancelDownload(long taskId) {
        return HttpFileTransfer.cancelDownload(taskId);
    }

    public static ContentValues isFileUploading(long taskId) {
        return HttpFileTransfer.isUploading(taskId);
    }

    public static ContentValues isFileDownloading(long taskId) {
        return HttpFileTransfer.isDownloading(taskId);
    }

    /** Files are sent as they are, so there is no key to hand over; the callback hears success. */
    public static long fsLoginComplete(String rscSecretKey, Object callback) {
        if (callback != null) {
            try {
                Method method = callback.getClass().getMethod("callBack", int.class);
                method.setAccessible(true);
                method.invoke(callback, 0);
            } catch (Exception e) {
                return 1;
            }
        }
        return 0;
    }

    /** Called as (server url, fid, user id). */
    public static ContentValues fsGetDownloadUrl(String serverUrl, String fid, long userId) {
        return HttpFileTransfer.downloadUrl(serverUrl, fid);
    }

    /** Download addresses are used as they are. */
    public static ContentValues fsSecretDownloadUrl(String downUrl) {
        return plainUrl(downUrl);
    }

    public static ContentValues fsDecryptDownloadUrl(String downUrl) {
        return plainUrl(downUrl);
    }

    public static long p2pInit(long heartBeatTSecond, String soDir, int maxNumberThread, String outputDir) {
        return P2P_UNAVAILABLE;
    }

    public static ContentValues p2pStartReceiveFile() {
        return p2pUnavailable();
    }

    public static long p2pStopReceiveFile(long patchTaskID) {
        return 0;
    }

    public static long p2pStopSendFile(long patchTaskID) {
        return 0;
    }

    public static void p2pUnInit() {
    }

    public static ContentValues p2pAnalyzeFile(String path) {
        return p2pUnavailable();
    }

    public static long p2pStartSendFile() {
        return P2P_UNAVAILABLE;
    }

    static ContentValues p2pUnavailable() {
        ContentValues values = HttpFileTransfer.result(P2P_UNAVAILABLE, 0);
        values.put("trans_point", 0L);
        values.put("server_port", (short) 0);
        values.put("transport_type", (byte) 0);
        return values;
    }

    private static ContentValues plainUrl(String downUrl) {
        ContentValues values = new ContentValues();
        values.put("error_code", downUrl == null ? "1" : "0");
        values.put("download_url", downUrl);
        return values;
    }
}
