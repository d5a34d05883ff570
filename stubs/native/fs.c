/*
 * Stands in for the native file transfer library "fs" that com.sellelor.base.file.FileTransportFS
 * and FileTransportP2P load: each native method hands on to nativefs.FsNative (stubs/java).
 */
#include "bridge.h"

#define BRIDGE "nativefs/FsNative"
#define FS(name) Java_com_sellelor_base_file_FileTransportFS_##name
#define P2P(name) Java_com_sellelor_base_file_FileTransportP2P_##name

JNIEXPORT jlong JNICALL FS(fsInit)(JNIEnv *env, jclass owner, jint appId, jint maxUpload, jint maxDownload,
                                    jstring logPath)
{
    CALL_LONG(BRIDGE, "fsInit", "(III" STR ")J", appId, maxUpload, maxDownload, logPath);
}

JNIEXPORT jlong JNICALL FS(fsUnInit)(JNIEnv *env, jclass owner)
{
    CALL_LONG(BRIDGE, "fsUnInit", "()J");
}

JNIEXPORT jobject JNICALL FS(fsUpload)(JNIEnv *env, jclass owner, jstring uploadUrl, jstring filePath,
                                        jlong uid, jstring sessionId, jint encrypt, jint tryCount)
{
    CALL_OBJECT(BRIDGE, "fsUpload", "(" CLS STR STR "J" STR "II)" CV,
                owner, uploadUrl, filePath, uid, sessionId, encrypt, tryCount);
}

JNIEXPORT jobject JNICALL FS(fsUploadEx)(JNIEnv *env, jclass owner, jstring uploadUrl, jstring filePath,
                                          jlong uid, jstring sessionId, jint mode, jint tryCount)
{
    CALL_OBJECT(BRIDGE, "fsUploadEx", "(" CLS STR STR "J" STR "II)" CV,
                owner, uploadUrl, filePath, uid, sessionId, mode, tryCount);
}

JNIEXPORT jlong JNICALL FS(cancelUpload)(JNIEnv *env, jclass owner, jlong taskId)
{
    CALL_LONG(BRIDGE, "cancelUpload", "(J)J", taskId);
}

JNIEXPORT jlong JNICALL FS(cancelDownload)(JNIEnv *env, jclass owner, jlong taskId)
{
    CALL_LONG(BRIDGE, "cancelDownload", "(J)J", taskId);
}

JNIEXPORT jobject JNICALL FS(isFileUploading)(JNIEnv *env, jclass owner, jlong taskId)
{
    CALL_OBJECT(BRIDGE, "isFileUploading", "(J)" CV, taskId);
}

JNIEXPORT jobject JNICALL FS(isFileDownloading)(JNIEnv *env, jclass owner, jlong taskId)
{
    CALL_OBJECT(BRIDGE, "isFileDownloading", "(J)" CV, taskId);
}

JNIEXPORT jobject JNICALL FS(fsGetDownloadUrl)(JNIEnv *env, jclass owner, jstring urlPath, jstring fid,
                                                jlong uid)
{
    CALL_OBJECT(BRIDGE, "fsGetDownloadUrl", "(" STR STR "J)" CV, urlPath, fid, uid);
}

JNIEXPORT jobject JNICALL FS(fsDownload)(JNIEnv *env, jclass owner, jstring downloadUrl, jstring downloadFlag,
                                          jstring fileDir, jobject callback)
{
    CALL_OBJECT(BRIDGE, "fsDownload", "(" CLS STR STR STR OBJ ")" CV,
                owner, downloadUrl, downloadFlag, fileDir, callback);
}

JNIEXPORT jlong JNICALL P2P(p2pInit)(JNIEnv *env, jclass owner, jlong userId, jstring serverUrl,
                                      jint maxTaskCount, jstring logPath)
{
    CALL_LONG(BRIDGE, "p2pInit", "(J" STR "I" STR ")J", userId, serverUrl, maxTaskCount, logPath);
}

JNIEXPORT void JNICALL P2P(p2pUnInit)(JNIEnv *env, jclass owner)
{
    CALL_VOID(BRIDGE, "p2pUnInit", "()V");
}

JNIEXPORT jobject JNICALL P2P(p2pAnalyzeFile)(JNIEnv *env, jclass owner, jstring localFilePath)
{
    CALL_OBJECT(BRIDGE, "p2pAnalyzeFile", "(" STR ")" CV, localFilePath);
}

JNIEXPORT jlong JNICALL P2P(p2pStartSendFile)(JNIEnv *env, jclass owner, jlong userId, jlong taskId,
                                               jlong transUEID, jstring sessionId, jshort transNetWork,
                                               jstring fileID, jshort convertType, jstring localFilePath,
                                               jlong timeout)
{
    CALL_LONG(BRIDGE, "p2pStartSendFile", "()J");
}

JNIEXPORT jlong JNICALL P2P(p2pStopSendFile)(JNIEnv *env, jclass owner, jlong userId)
{
    CALL_LONG(BRIDGE, "p2pStopSendFile", "(J)J", userId);
}

JNIEXPORT jobject JNICALL P2P(p2pStartReceiveFile)(JNIEnv *env, jclass owner, jlong userId, jlong taskId,
                                                    jstring sessionId, jstring fileID, jlong fileSize,
                                                    jlong offset, jbyte hashInfo, jstring fileDir,
                                                    jshort convertType, jstring fileName, jlong timeout)
{
    CALL_OBJECT(BRIDGE, "p2pStartReceiveFile", "()" CV);
}

JNIEXPORT jlong JNICALL P2P(p2pStopReceiveFile)(JNIEnv *env, jclass owner, jlong userId)
{
    CALL_LONG(BRIDGE, "p2pStopReceiveFile", "(J)J", userId);
}
