/*
 * Holds process-wide file-transfer settings in static fields: the log directory, server URL,
 * session ID and user ID, plus the task limits and app ID that are handed to the native layer. The
 * config setters are meant to run before initFT. initFT falls back to a "log" folder under the
 * app's files directory when no log path was set. It then requires that folder to exist or be
 * creatable, to be a directory and to be writable, and finally calls FileTransportFS.fsInit with
 * the limits. FileTransportManager reads the URL, user ID and session ID getters each time it
 * starts a transfer.
 */
package com.sellelor.base.file;

import android.text.TextUtils;

import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.log.LogUtil;

import java.io.File;

public class FTConfig {
    private static String FT_LOG_SAVE_PATH; // 文件传输日志保存路径
    private static String FT_SERVER_URL;
    private static String loginSessionId;
    private static long userId = 0;
    /**
     * These package-private limits are read only inside initFT, so changing them has effect only
     * if done before that call.
     */
    static int FT_FS_MAXUPLOADCOUNT = 1; // 最大文件传输(上传)任务个数
    static int FT_FS_MAXDOWNLOADCOUNT = 1; // 最大文件下载任务个数
    static int FT_P2P_MAXTASKCOUNT = 1; // P2P传输最大任务数
    static int FT_FS_APPID = 8; // FT传输对应的业务ID值

    /**
     * 配置文件传输日志保存路径
     */
    public static void configLogPath(String logPath) {
        FT_LOG_SAVE_PATH = logPath;
    }

    /**
     * 配置文件传输服务器地址
     * 
     * @param fsServerUrl 服务器地址
     */
    public static void configServerUrl(String fsServerUrl) {
        FT_SERVER_URL = fsServerUrl;
    }

    /**
     * 配置登录授权ID
     */
    public static void configLoginSessionId(String loginSessionId) {
        FTConfig.loginSessionId = loginSessionId;
    }

    /**
     * 配置用户ID
     */
    public static void configUserId(long userId) {
        FTConfig.userId = userId;
    }

    /**
     * 初始化文件传输配置信息
     */
    public static void initFT() {
        // When nothing was configured, the default path is used and a warning is logged.
        if(TextUtils.isEmpty(FT_LOG_SAVE_PATH)) {
            File file = ContextHolder.getContext().getFilesDir();
            FT_LOG_SAVE_PATH = FileUtil.join(file.getAbsolutePath(), "log");
            LogUtil.w("FT_LOG_SAVE_PATH has not configed, will use defualt path:%s", FT_LOG_SAVE_PATH);
        }

        File logPath = new File(FT_LOG_SAVE_PATH);
        // A missing folder is created first; the exception is thrown only when it is absent and
        // mkdirs also fails.
        if (!logPath.exists() && !logPath.mkdirs()) {
            throw new IllegalArgumentException("FT_LOG_SAVE_PATH not exist: " + FT_LOG_SAVE_PATH);
        }

        if (!logPath.isDirectory()) {
            throw new IllegalArgumentException("FT_LOG_SAVE_PATH must be a directory:" + FT_LOG_SAVE_PATH);
        }

        if (!logPath.canWrite()) {
            throw new IllegalArgumentException("FT_LOG_SAVE_PATH can't be write:" + FT_LOG_SAVE_PATH);
        }

        FileTransportFS.fsInit(FT_FS_APPID, FT_FS_MAXUPLOADCOUNT, FT_FS_MAXDOWNLOADCOUNT, FT_LOG_SAVE_PATH);
    }

    public static String getFtLogSavePath() {
        // Builds the same default as initFT and creates it, but ignores the mkdirs result and
        // never throws, so callers may get a path that does not exist.
        if(TextUtils.isEmpty(FT_LOG_SAVE_PATH)) {
            File file = ContextHolder.getContext().getFilesDir();
            FT_LOG_SAVE_PATH = FileUtil.join(file.getAbsolutePath(), "log");
            File logFile = new File(FT_LOG_SAVE_PATH);
            logFile.mkdirs();
        }
        return FT_LOG_SAVE_PATH;
    }

    public static String getFtServerUrl() {
        return FT_SERVER_URL;
    }

    public static String getLoginSessionId() {
        return loginSessionId;
    }

    public static long getUserId() {
        return userId;
    }
}
