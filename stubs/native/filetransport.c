/*
 * Stands in for the native file transfer library "filetransport" that
 * com.sellelor.uc.base.file.FileTransportFS and FileTransportP2P load: each native method hands
 * on to nativefs.FileTransportNative (stubs/java).
 */
#include "bridge.h"

#define BRIDGE "nativefs/FileTransportNative"
#define FS(name) Java_com_sellelor_uc_base_file_FileTransportFS_##name
#define P2P(name) Java_com_sellelor_uc_base_file_FileTransportP2P_##name

JNIEXPORT jlong JNICALL FS(fsInit)(JNIEnv *env, jclass owner, jint uploadTimeout, jint downloadTimeout,
                                    jint retry, jstring logPath)
{
    CALL_LONG(BRIDGE, "fsInit", "(III" STR ")J", uploadTimeout, downloadTimeout, retry, logPath);
}

JNIEXPORT jlong JNICALL FS(fsUnInit)(JNIEnv *env, jclass owner)
{
    CALL_LONG(BRIDGE, "fsUnInit", "()J");
}

JNIEXPORT jobject JNICALL FS(fsUpload)(JNIEnv *env, jclass owner, jstring serverURL, jstring localPath,
                                        jlong userId, jstring sessionId, jint appId, jint flag, jint tryCount)
{
    CALL_OBJECT(BRIDGE, "fsUpload", "(" CLS STR STR "J" STR "III)" CV,
                owner, serverURL, localPath, userId, sessionId, appId, flag, tryCount);
}

JNIEXPORT jobject JNICALL FS(fsUploadEx)(JNIEnv *env, jclass owner, jstring serverURL, jstring localPath,
                                          jlong userId, jstring sessionId, jint appId, jint flag, jint tryCount)
{
    CALL_OBJECT(BRIDGE, "fsUpload", "(" CLS STR STR "J" STR "III)" CV,
                owner, serverURL, localPath, userId, sessionId, appId, flag, tryCount);
}

JNIEXPORT jobject JNICALL FS(fsDownload)(JNIEnv *env, jclass owner, jstring downURL, jstring fileMd5,
                                          jstring localPath, jobject callBack)
{
    CALL_OBJECT(BRIDGE, "fsDownload", "(" CLS STR STR STR OBJ ")" CV,
                owner, downURL, fileMd5, localPath, callBack);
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

JNIEXPORT jlong JNICALL FS(fsLoginComplete)(JNIEnv *env, jclass owner, jstring secretKey, jobject callback)
{
    CALL_LONG(BRIDGE, "fsLoginComplete", "(" STR OBJ ")J", secretKey, callback);
}

JNIEXPORT jobject JNICALL FS(fsGetDownloadUrl)(JNIEnv *env, jclass owner, jstring serverUrl, jstring fid,
                                                jlong userId)
{
    CALL_OBJECT(BRIDGE, "fsGetDownloadUrl", "(" STR STR "J)" CV, serverUrl, fid, userId);
}

JNIEXPORT jobject JNICALL FS(fsSecretDownloadUrl)(JNIEnv *env, jclass owner, jstring downUrl)
{
    CALL_OBJECT(BRIDGE, "fsSecretDownloadUrl", "(" STR ")" CV, downUrl);
}

JNIEXPORT jobject JNICALL FS(fsDecryptDownloadUrl)(JNIEnv *env, jclass owner, jstring downUrl)
{
    CALL_OBJECT(BRIDGE, "fsDecryptDownloadUrl", "(" STR ")" CV, downUrl);
}

JNIEXPORT jlong JNICALL P2P(p2pInit)(JNIEnv *env, jclass owner, jlong heartBeat, jstring soDir,
                                      jint maxThreads, jstring outputDir)
{
    CALL_LONG(BRIDGE, "p2pInit", "(J" STR "I" STR ")J", heartBeat, soDir, maxThreads, outputDir);
}

JNIEXPORT jobject JNICALL P2P(p2pStartReceiveFile)(JNIEnv *env, jclass owner, jlong sendUserId,
                                                    jlong sendTaskId, jstring localPath, jstring fileMd5,
                                                    jlong fileSize, jlong blockSize, jbyte zip,
                                                    jstring serverIp, jshort serverPort, jstring socksServer,
                                                    jlong patchTaskId)
{
    CALL_OBJECT(BRIDGE, "p2pStartReceiveFile", "()" CV);
}

JNIEXPORT jlong JNICALL P2P(p2pStopReceiveFile)(JNIEnv *env, jclass owner, jlong patchTaskId)
{
    CALL_LONG(BRIDGE, "p2pStopReceiveFile", "(J)J", patchTaskId);
}

JNIEXPORT jlong JNICALL P2P(p2pStopSendFile)(JNIEnv *env, jclass owner, jlong patchTaskId)
{
    CALL_LONG(BRIDGE, "p2pStopSendFile", "(J)J", patchTaskId);
}

JNIEXPORT void JNICALL P2P(p2pUnInit)(JNIEnv *env, jclass owner)
{
    CALL_VOID(BRIDGE, "p2pUnInit", "()V");
}

JNIEXPORT jobject JNICALL P2P(p2pAnalyzeFile)(JNIEnv *env, jclass owner, jstring path)
{
    CALL_OBJECT(BRIDGE, "p2pAnalyzeFile", "(" STR ")" CV, path);
}

JNIEXPORT jlong JNICALL P2P(p2pStartSendFile)(JNIEnv *env, jclass owner, jlong receiveUserId, jlong taskId,
                                               jlong taskType, jstring filePath, jshort serverPort,
                                               jstring serverIp, jshort socksPort, jstring socksServer,
                                               jlong param)
{
    CALL_LONG(BRIDGE, "p2pStartSendFile", "()J");
}
