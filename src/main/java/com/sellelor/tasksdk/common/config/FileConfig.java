/*
 * Resolves and creates the SDK's directories. init derives an external root under external storage
 * and an internal root under the app's internal storage, creates both, and limits the internal one
 * to owner access. Each getter joins a sub-directory (log, db, download or cache) onto a root,
 * creates it on demand and returns its absolute path. appContext and the two roots are static
 * state set by init, so init must run before the getters that read the roots directly.
 */
package com.sellelor.tasksdk.common.config;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.sellelor.base.R;
import com.sellelor.base.local.ContextHolder;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.MainThreadUtil;
import com.sellelor.base.log.LogUtil;

import java.io.File;

/**
 * Title: 文件管理类
 * <p>
 */

public class FileConfig {
    private static final String TAG = FileConfig.class.getSimpleName();
    // 文件配置
    /** 外部主目录 */
    private static final String EXTERNAL_MAIN_PATH = "GNet/ts";
    /** 外部主目录全路径 */
    private static String externalRootPath;
    /** 内部主目录 */
    private static final String INTERNAL_MAIN_PATH = "ts";
    /** 内部主目录全路径 */
    private static String internalRootPath;
    /** 日志次目录 */
    private static final String LOG_PATH = "log";
    /** 数据库次目录 */
    private static final String DATABASE_PATH = "db";
    /** 下载次目录 */
    private static final String DOWNLOAD_PATH = "download";
    /** 缓存数据次目录 */
    private static final String CACHE_PATH = "cache";

    /**
     * Kept so that checkSpace can show a toast. It is null until init runs, and in that case no
     * toast is shown.
     */
    private static Context appContext;

    private FileConfig() {
    }

    /**
     * 初始化文件路径,先执行
     */
    public static void init() {
        appContext = ContextHolder.getContext();
        // 外部存储根目录
        externalRootPath = FileUtil.join(DeviceUtil.getExternalStorage(), EXTERNAL_MAIN_PATH);
        // 内部存储根目录
        internalRootPath = FileUtil.join(DeviceUtil.getInternalStorage(appContext),
                INTERNAL_MAIN_PATH);
        mkdir(externalRootPath);
        mkdir(internalRootPath);
        // Sets owner-only read, write and execute on the internal root. The external root is left
        // unchanged.
        changePermission(internalRootPath);
        LogUtil.i(TAG, "init file config");
    }

    private static String getExternalROOTPath() {
        // Runs init lazily when the root is still unset. getLogPath, getDBPath, getDownloadPath
        // and getCachePath skip this check and read the field as it stands.
        if (externalRootPath == null)
            init();
        return externalRootPath;
    }

    public static String getInternalRootPath() {
        if (internalRootPath == null)
            init();
        return internalRootPath;
    }

    public static String getLogPath() {
        return mkdir(FileUtil.join(internalRootPath, LOG_PATH));
    }

    public static String getDBPath() {
        String path = FileUtil.join(internalRootPath, DATABASE_PATH);
        return mkdir(path);
    }

    public static String getDownloadPath() {
        // With an SD card the result is download under the GNet/ts external root; without one it
        // is download under the internal ts root.
        String downloadRoot = DeviceUtil.hasSDCard() ? externalRootPath : internalRootPath;
        String downloadPath = FileUtil.join(downloadRoot, DOWNLOAD_PATH);
        return mkdir(downloadPath);
    }

    public static String getCachePath() {
        String path = FileUtil.join(internalRootPath, CACHE_PATH);
        return mkdir(path);
    }

    // 新建路径目录,并返回路径的绝对路径
    private static String mkdir(String fileUri) {
        File f = new File(fileUri);
        if (!f.exists()) {
            // The absolute path below is returned whether or not mkdirs succeeds, so a caller can
            // get a path that does not exist. A failure only triggers the space check.
            boolean success = f.mkdirs();
            if (!success) {
                checkSpace(fileUri);
            }
        }
        return f.getAbsolutePath();
    }

    private static void checkSpace(final String fileUri) {
        // The toast is posted through MainThreadUtil because Android toasts must be shown from the
        // main thread. The warning is logged only when the path has no space, not on other mkdirs
        // failures.
        if (!DeviceUtil.isPathHasSpace(fileUri)) {
            MainThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (appContext != null) {
                        Toast.makeText(appContext, appContext.getString(R.string.base_disk_no_space_msg), Toast.LENGTH_LONG).show();
                    }
                }
            });
            Log.w(TAG, "create path failure, space not enough: " + fileUri);
        }
    }

    /**
     * 修改权限 设置目录读写权限
     *
     * @param path
     */
    private static void changePermission(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.setReadable(true, true);
            file.setWritable(true, true);
            file.setExecutable(true, true);
        }
    }
}
