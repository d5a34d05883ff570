/*
 * Buffers log lines in memory and appends them in batches to a daily log file, moving to a
 * numbered file once the current one passes 5 MB. It also runs as a sticky foreground service that
 * prunes old logs when it starts. Callers add lines through cacheLog; every 50 lines, or on an
 * explicit save, the cache is snapshotted and cleared, and the batch is written on the log thread
 * pool. The open file, its directory and its creation date are static state shared by caller
 * threads and the writer, guarded by the class lock. Log upload and its cancellation also start
 * here, tracked through one static task field.
 */
package com.sellelor.uc.base.log;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCTask;
import com.sellelor.uc.biz.settings.SystemInit;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Logging服务
 * 
 */
public class LogService extends Service {
    private static final String TAG = LogService.class.getSimpleName();
    // 最大缓存日志
    private static final int LOG_CACHE_SIZE = 50;
    // 日志保存天数
    private static final int LOG_SAVE_DAYS = 3;
    // 日志文件最大尺寸
    private static final int LOG_MAXSIZE_PERFILE = 5 * 1024 * 1024;

    /**
     * The current target log file. It is null until initLogFile runs, and the writer resets it to
     * null when it needs a new file.
     */
    private static File file;

    private static File logDirPath;

    /**
     * The date string the current file was opened for. A different date today makes
     * needCreateLogFile return true, so logging rolls over to a new day's file.
     */
    private static String createDateStr;

    // 日志缓存
    private static List<String> mLogCache = Collections.synchronizedList(new ArrayList<String>(LOG_CACHE_SIZE));

    /**
     * Holds the most recently started upload. Each uploadLogAfterZip call replaces it, so only the
     * latest upload can be cancelled.
     */
    private static LogUploadTask logUploadTask;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service goes foreground first. Opening files and deleting old logs then run on the
        // common pool, which keeps that disk work off the main thread.
        improvePriority();
        LogUtil.i(TAG, "onCreate");
        initLog();
    }

    private void initLog() {
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                initLogFile();
                // Runs after initLogFile in the same task, because that call is what sets the
                // logDirPath this cleanup walks.
                deleteExpiredLog();
                return null;
            }

        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return Service.START_STICKY;
    }

    /**
     * 初始化日志,首先创建LOG文件 UC_Android_<日期>.log
     * UC_Android_<日期>_1.log
     * 
     */
    private static synchronized void initLogFile() {
        // Does work only when no file is open; the writer sets file to null first whenever it
        // wants a new one.
        if (file == null) {
            String dateStr = DateUtil.formatDate(new Date(), 2);
            String logDir = MyApplication.getInstance().getLogPath();
            logDirPath = new File(logDir);
            if (!logDirPath.exists()) {
                logDirPath.mkdirs();
            }
            // A file-transfer log is created or rotated alongside the main one, but only the main
            // log is kept in file.
            file = initLogFile(logDir, "UC_Android_", dateStr, 0, ".log");
            initLogFile(logDir, "UC_FileTransport_", dateStr, 0, ".log");

            // A new or nearly empty file (10 bytes or less) gets device details as its first line,
            // queued through the normal save path. That nested save takes the same class lock this
            // method holds, and re-enters it.
            if (file.length() <= 10) {
                writeDeviceInfo();
            }
            createDateStr = dateStr;
        }
    }

    private static File initLogFile(String logDir, String preStr, String dateStr, int number, String suffixStr) {
        // For example, prefix UC_Android_, date D, number 0 and suffix .log give UC_Android_D.log,
        // while number 2 gives UC_Android_D_2.log.
        String fileName = preStr + dateStr + (number > 0 ? "_" + number : "") + suffixStr;
        File file = new File(logDir, fileName);
        LogUtil.log(TAG, 3, "initLogFile->logFilePath=%s", file.getAbsolutePath());

        try {
            if (file.exists()) {
                // An existing file over 5 MB is skipped by recursing with the next number until a
                // file at or under the limit, or a missing one, is found; a missing file is
                // created empty.
                if (file.length() > LOG_MAXSIZE_PERFILE) {
                    file = initLogFile(logDir, preStr, dateStr, number + 1, suffixStr);
                    return file;
                }
            } else {
                file.createNewFile();
            }

            // Each chosen file is set to owner-only read and write. An IOException from
            // createNewFile only logs a warning, and the File is still returned.
            file.setWritable(true, true);
            file.setReadable(true, true);
        } catch (IOException e) {
            Log.w(TAG, "initLogFile->io exception: " + e.getMessage());
        }
        return file;
    }

    // 加入到缓存中
    public static void cacheLog(String msg) {
        if (msg != null)
            cat(msg);
    }

    private static void cat(String s) {
        mLogCache.add(s);
        // Reaching 50 cached lines triggers a flush; fewer lines stay in memory until the next
        // flush or an explicit save.
        if (mLogCache.size() >= LOG_CACHE_SIZE) {
            save();
        }
    }

    private static void logAndSave(String log) {
        // Adds the line and flushes at once, whatever the cache size.
        mLogCache.add(log);
        save();
    }

    /**
     * 异步把缓存信息存储到文件中
     */
    public static void save() {
        saveLogToDisk();
    }

    private static void writeDeviceInfo() {
        String deviceInfo = DeviceUtil.collectDeviceInfoStr(MyApplication.getInstance());
        logAndSave(deviceInfo);
    }

    /**
     * 保存日志到文件中
     */
    private static synchronized void saveLogToDisk() {
        // Nothing is queued when the cache is empty, so repeated saves cost little.
        if (mLogCache.isEmpty()) {
            return;
        }

        final String[] cacheClone;
        synchronized (mLogCache) {
            // The snapshot and clear happen under one list lock; after that, the writer works only
            // on this private array.
            cacheClone = mLogCache.toArray(new String[mLogCache.size()]);
            mLogCache.clear();
        }

        ThreadPool.LOG_THREAD_POOL.execute(new Runnable() {

            @Override
            public void run() {
                File logFile;
                // The rotation check and the read of the file reference happen under the class
                // lock, the same lock initLogFile holds, so the writer never sees file half set.
                synchronized (LogService.class) {
                    if (needCreateLogFile()) { // 判断是否需要创建日志文件
                        file = null;
                        initLogFile();
                    }
                    logFile = file;
                }

                BufferedWriter bw = null;
                try {
                    // Opens the file in append mode with a 1 KB buffer and follows each cached
                    // line with a newline. On an IOException the rest of this batch is dropped
                    // after the error is logged.
                    bw = new BufferedWriter(new FileWriter(logFile, true), 1024);
                    for (String log : cacheClone) {
                        bw.write(log);
                        bw.newLine();
                    }
                    bw.flush();
                } catch (IOException e) {
                    Log.e(TAG, "save->error saving log", e);
                } finally {
                    if (bw != null) {
                        try {
                            bw.close();
                        } catch (IOException e) {
                            Log.e(TAG, "save->error closing log", e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // Leaves the foreground and removes its notification, then asks for the log service to be
        // started again.
        stopForeground(true);

        // 开启日志服务
        SystemInit.startLogService();
        super.onDestroy();
    }

    private static boolean needCreateLogFile() {
        boolean needCreate = true;
        // A new file is needed when none is open, the file has been deleted, the day has changed
        // since it was opened, or it has reached 5 MB. needCreate becomes false only when all of
        // these checks pass.
        if (file != null && file.exists()) {
            Date date = new Date();
            String dateStr = DateUtil.formatDate(date, 2);

            if (String.valueOf(dateStr).equals(createDateStr)) {
                if (file.length() < LOG_MAXSIZE_PERFILE) {
                    needCreate = false;
                }
            }
        }
        return needCreate;
    }

    /**
     * 日志压缩打包并上传<BR/>
     * 
     * @param handler
     */
    public static void uploadLogAfterZip(JobHandler handler) {
        // JOB_START is sent before the upload task is queued.
        handler.sendEmptyMessage(JobHandler.JOB_START);
        logUploadTask = new LogUploadTask(handler);
        ThreadPool.COMMON_THREAD_POOL.execute(logUploadTask);
    }

    public static void cancleUpLoadLog() {
        if (logUploadTask != null) {
            ThreadPool.executeAsyncTask(new UCTask<LogUploadTask>(logUploadTask) {
                @Override
                public void run(LogUploadTask... params) {
                    if (params != null && params.length > 0) {
                        LogUploadTask task = params[0];
                        if (task != null) {
                            task.cancelTask();
                        }
                    }
                }
            }, ThreadPool.LOG_THREAD_POOL);
            // Cleared right after the cancel is queued, so a second call does nothing until
            // another upload starts.
            logUploadTask = null;
        }
    }

    private void deleteExpiredLog() {
        if (logDirPath != null) {
            File[] allFiles = logDirPath.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                for (File file : allFiles) {
                    if (file.isDirectory()) {
                        // Compares against the name breakpad, with the trailing slash cut off; any
                        // other subdirectory is left alone.
                        if (file.getName().equals("breakpad/".substring(0, "breakpad/".length() - 1))) {
                            deleteExpiredBreakpadLog(file);
                        }
                        continue;
                    }
                    String fileName = file.getName();
                    // A name without a known prefix yields null here, and that null is passed on
                    // to canLogDelete.
                    String createDateInfo = getFileNameWithoutExtension(fileName);
                    if (canLogDelete(createDateInfo)) {
                        file.delete();
                    }
                }
            } else {
                Log.d(TAG, "deleteExpiredLog->there is no logfile in path " + logDirPath.getAbsolutePath());
            }
        }
    }

    private void deleteExpiredBreakpadLog(File file) {
        if (file != null) {
            File[] allFiles = file.listFiles();
            if (allFiles != null && allFiles.length > 0) {
                for (File logFilePath : allFiles) {
                    Calendar calendar = Calendar.getInstance();
                    // The cutoff is now minus 3 days, judged by each file's last-modified time
                    // rather than by its name.
                    calendar.add(Calendar.DAY_OF_MONTH, -LOG_SAVE_DAYS);
                    Date expiredDate = calendar.getTime();
                    long time = logFilePath.lastModified();
                    calendar.setTimeInMillis(time);
                    Date modeDate = calendar.getTime();
                    if (modeDate != null && modeDate.before(expiredDate)) {
                        logFilePath.delete();
                        Log.d(TAG, "delete expired log success,the log path is:" + logFilePath.getAbsolutePath());
                    }
                }
            } else {
                Log.d(TAG, "deleteExpiredLog->there is no logfile in path " + file.getAbsolutePath());
            }
        }
    }

    private String getFileNameWithoutExtension(String fileName) {
        String fileNameWithoutExtension = null;
        // Takes the text between the first known prefix and the last dot, so UC_Android_D.log
        // gives D. Prefixes are tried in a fixed order, UC_Android_ first, and a name with no dot
        // or no matching prefix returns null.
        int endIndex = fileName.lastIndexOf(".");
        int index = fileName.indexOf("UC_Android_");
        if (index >= 0 && endIndex > 0) {
            int length = "UC_Android_".length();

            fileNameWithoutExtension = fileName.substring(index + length, endIndex);
        } else {
            index = fileName.indexOf("UC_FileTransport_");
            if (index >= 0 && endIndex > 0) {
                int length = "UC_FileTransport_".length();

                fileNameWithoutExtension = fileName.substring(index + length, endIndex);
            } else {
                index = fileName.indexOf("UC_Conference_");
                if (index >= 0 && endIndex > 0) {
                    int length = "UC_Conference_".length();

                    fileNameWithoutExtension = fileName.substring(index + length, endIndex);
                } else {
                    index = fileName.indexOf("UC_AccessClient_");
                    if (index >= 0 && endIndex > 0) {
                        int length = "UC_AccessClient_".length();

                        fileNameWithoutExtension = fileName.substring(index + length, endIndex);
                    }
                }
            }
        }

        return fileNameWithoutExtension;
    }

    /**
     * 以前台服务方式提高日志服务的优先级<BR/>
     */
    private void improvePriority() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.icon_launcher).setTicker("Foreground Service Started.").setWhen(System.currentTimeMillis())
                .setContentTitle("Foreground Service").setContentText("Foreground Service Started.").setContentIntent(contentIntent);

        // Runs the service in the foreground with the built notification; tapping it opens
        // MainActivity.
        startForeground(3, builder.getNotification());
    }

    public boolean canLogDelete(String createDateStr) {
        Calendar calendar = Calendar.getInstance();
        // A log counts as expired when the date parsed from its name falls before the moment
        // exactly 3 days ago. A null parse result returns false, so that file is kept.
        calendar.add(Calendar.DAY_OF_MONTH, -LOG_SAVE_DAYS);
        Date expiredDate = calendar.getTime();
        Date createDate = DateUtil.parseDate(createDateStr, 2);
        if (createDate != null) {
            return createDate.before(expiredDate);
        }

        return false;
    }

}
