// Part of the stand-in for the native file transfer library "fs" (stubs/native/fs.c): the Java
// code its native methods hand on to. FS transfers run over HTTP (HttpFileTransfer); P2P transfer
// is not available and says so.
package nativefs;

import android.content.ContentValues;

/**
 * Every call hands on to HttpFileTransfer or to FileTransportNative's P2P answers. fsInit keeps
 * only its id, which later uploads send as the app id, so an upload made before fsInit sends 0.
 * The encrypt, mode and count arguments and the download callback are ignored.
 */
public class FsNative {

    private static int appId;

    public static long fsInit(int id, int maxUploadCount, int maxDownloadCount, String logPath) {
        appId = id;
        return 0;
    }

    public static long fsUnInit() {
        HttpFileTransfer.cancelAll();
        return 0;
    }

    public static ContentValues fsUpload(Class<?> owner, String uploadUrl, String filePath, long uid,
            String sessionId, int encrypt, int maxUploadTryCount) {
        return HttpFileTransfer.upload(owner, uploadUrl, filePath, uid, sessionId, appId, maxUploadTryCount);
    }

    public static ContentValues fsUploadEx(Class<?> owner, String uploadUrl, String filePath, long uid,
            String sessionId, int mode, int maxUploadTryCount) {
        return HttpFileTransfer.upload(owner, uploadUrl, filePath, uid, sessionId, appId, maxUploadTryCount);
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

    public static ContentValues fsGetDownloadUrl(String urlPath, String fid, long uid) {
        return HttpFileTransfer.downloadUrl(urlPath, fid);
    }

    public static ContentValues fsDownload(Class<?> owner, String downloadUrl, String downloadFlag,
            String returnFileDir, Object callback) {
        return HttpFileTransfer.download(owner, downloadUrl, downloadFlag, returnFileDir);
    }

    public static long p2pInit(long userId, String serverUrl, int maxP2PTaskCount, String logPath) {
        return FileTransportNative.P2P_UNAVAILABLE;
    }

    public static void p2pUnInit() {
    }

    public static ContentValues p2pAnalyzeFile(String localFilePath) {
        return FileTransportNative.p2pUnavailable();
    }

    public static long p2pStartSendFile() {
        return FileTransportNative.P2P_UNAVAILABLE;
    }

    public static long p2pStopSendFile(long userId) {
        return 0;
    }

    public static ContentValues p2pStartReceiveFile() {
        return FileTransportNative.p2pUnavailable();
    }

    public static long p2pStopReceiveFile(long userId) {
        return 0;
    }
}
