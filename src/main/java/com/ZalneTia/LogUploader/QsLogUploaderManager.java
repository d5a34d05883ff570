/*
 * Coordinates log uploads through one shared instance: start must be called first with a Context,
 * since the other instance methods use _context and logUploadTask, and uploadLog then runs
 * LogUploadTask on a new thread for each upload. Its final result comes back through
 * onLogUploadDone, which relays it to the listener. Two pieces of state last between calls. The
 * static lastResult blocks a new upload while it equals LOG_UPLOAD_RUNNING. A SharedPreferences
 * flag under ISAUTOUPLOADLOG marks an automatic upload as pending until one succeeds, and
 * autoUploadLogUpdate uses a Timer to delay that upload.
 */
package com.ZalneTia.LogUploader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class QsLogUploaderManager {

    private final static String TAG = "LogUploaderManager";
    private static QsLogUploaderManager instance = null;
    private Context _context = null;

    private LogUploadTask logUploadTask;

    private IQsLogUploaderListener _listener = null;
    /**
     * Static, so status queries through lastUploadStatus work without an instance; it stays
     * LOG_UPLOAD_RUNNING from the moment uploadLog starts a thread until onLogUploadDone stores a
     * real result.
     */
    private static int lastResult;

    private QsLogUploaderManager() {
    }

    /**
     * 单例
     */
    public static QsLogUploaderManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from creating two managers.
        if (instance == null) {
            synchronized (QsLogUploaderManager.class) {
                if (instance == null) {
                    instance = new QsLogUploaderManager();
                }
            }
        }
        return instance;
    }

    /**
     * 开始启动日志上传服务
     *
     * @param context
     */
    public void start(Context context) {
        // LogUploadTask.init keeps only its first call, so repeated start calls after a successful
        // init leave the existing context and task untouched.
        if (logUploadTask == null || !LogUploadTask.isInit()) {
            _context = context;
            lastResult = Constants.LOG_UPLOAD_NOT_START;
            logUploadTask = new LogUploadTask();
            logUploadTask.init(_context, this);
        }
    }

    /**
     * 判断是否允许日志自动上传, 允许时执行日志上传.
     * @param strLogPath
     * @param prefix
     * @param suffix
     * @param listener
     */
    public void checkAutoUploadLog(String strLogPath, String prefix, String suffix, IQsLogUploaderListener listener) {
        // Only uploads if an earlier autoUploadLogUpdate left the flag set and no successful
        // upload has cleared it since, so a pending automatic upload is retried, for example on
        // the next launch.
        if (supportAutoUploadLog) {
            SharedPreferences settings = _context.getSharedPreferences(SHAREDATA, Context.MODE_PRIVATE);
            boolean isAutoUploadLog = settings.getBoolean(ISAUTOUPLOADLOG, false);
            if (isAutoUploadLog) {
                Log.e(TAG, "AutoUploadLogTask:checkAutoUploadLog");
                uploadLog(strLogPath, prefix, suffix, listener);
            } else {
                Log.e(TAG, "AutoUploadLogTask:checkAutoUploadLog n");
            }
        }
    }

    /**
     * Shared countdown state: autoUploadLogBeginTime is 0 when no countdown is active, otherwise
     * the time in milliseconds of the first update in the current round.
     */
    private Timer timer;
    private long autoUploadLogBeginTime = 0;
    private long autoUploadLogPassedTime = 0;

    /**
     * 自动上传的更新方法.标记需要自动上传, 并在等待时间倒计时后启动上传线程
     * @param strLogPath
     * @param prefix
     * @param suffix
     * @param isBox
     * @param errCode
     * @param detail
     * @param listener
     */
    public void autoUploadLogUpdate(String strLogPath, String prefix, String suffix, boolean isBox, int errCode, String detail, IQsLogUploaderListener listener) {
        if (supportAutoUploadLog) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = df.format(new Date());
            Log.e(TAG, "AutoUploadLogTask:autoUploadLogUpdate:" + date);
            SharedPreferences settings = _context.getSharedPreferences(SHAREDATA, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(ISAUTOUPLOADLOG, true);
            editor.commit();

            long currentTime = System.currentTimeMillis();

            // The first update in a round starts the countdown: with AUTOUPLOADLOGWAITTIME at 10
            // the upload fires after 10 * 60 * 1000 = 600000 ms.
            if (autoUploadLogBeginTime == 0) {
                autoUploadLogBeginTime = currentTime;
                Log.e(TAG, "AutoUploadLogTask:autoUploadLogBeginTime:" + autoUploadLogBeginTime);

                timer = new Timer();
                timer.schedule(new AutoUploadLogTask(strLogPath, prefix, suffix, listener), AUTOUPLOADLOGWAITTIME * 60 * 1000);

            } else {
                // Each later update restarts the 10-minute wait, but only within 50 minutes
                // (3000000 ms) of the first. For example, updates at minutes 0 and 7 move the
                // upload to minute 17, while an update at minute 55 leaves the pending timer as it
                // is.
                autoUploadLogPassedTime = currentTime - autoUploadLogBeginTime;
                Log.e(TAG, "AutoUploadLogTask:autoUploadLogPassedTime:" + autoUploadLogPassedTime);
                if (autoUploadLogPassedTime < AUTOUPLOADLOGMAXWAITTIME * 60 * 1000) {
                    Log.e(TAG, "AutoUploadLogTask:autoUploadLogPassedTime<:restart");
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new AutoUploadLogTask(strLogPath, prefix, suffix, listener), AUTOUPLOADLOGWAITTIME * 60 * 1000);
                }
            }
        }
    }

    /**
     * 执行日志上传服务
     *
     * @param strLogPath    很重要，日志文件的输出路径。需要与log4j.propertyies文件中配置的日志根目录保持一致。即log4j.propertyies
     *                      中        log4j.appender.R.File=/mnt/sdcard/QSAppLogs/log/app.log ,则strLogPath应该 =
     *                      "/mnt/sdcard/QSAppLogs/log/"。
     * @param prefix        日志前缀，可为空
     * @param suffix        日志后缀，可为空
     * @param listener      设置监听器
     * @return
     */
    public synchronized int uploadLog(String strLogPath, String prefix, String suffix, IQsLogUploaderListener listener) {
        // Returns LOG_UPLOAD_RUNNING unchanged when an upload is already in progress.
        // LOG_UPLOAD_SUCCESS only means the worker thread was started; the real outcome arrives
        // later through the listener.
        int ret = Constants.LOG_UPLOAD_RUNNING;

        if (lastResult != Constants.LOG_UPLOAD_RUNNING) {
            // The destination URL comes from preferences under UPLOADURL and falls back to
            // Constants.UPLOAD_URL when no value is stored there.
            if (!logUploadTask.setBaseInfo(_context.getSharedPreferences(SHAREDATA, Context.MODE_PRIVATE).getString(UPLOADURL, Constants.UPLOAD_URL), strLogPath, prefix, suffix)) {
                Log.e(TAG, "uploadLog: the input parameters are invalid");
                ret = Constants.LOG_UPLOAD_FAILED_INVLIAD_PARAMS;
            } else {
                _listener = listener;
                // Set before the thread starts so that a second caller, which must wait on this
                // synchronized method, sees the upload as running and does not start another one.
                lastResult = Constants.LOG_UPLOAD_RUNNING;
                Thread thread = new Thread(logUploadTask, "log_upload_task");
                thread.start();
                ret = Constants.LOG_UPLOAD_SUCCESS;
            }
        }

        return ret;
    }

    public static int lastUploadStatus() {
        return lastResult;
    }
    /**
     * Resets the status to LOG_UPLOAD_NOT_START, but never while an upload is running, so the
     * running guard in uploadLog stays in place.
     */
    public int initUploadStatus(){
        if (lastResult != Constants.LOG_UPLOAD_RUNNING) {
            lastResult = Constants.LOG_UPLOAD_NOT_START;
        }
        Log.e(TAG, "initUploadStatus:"+lastResult);
        return lastResult;
    }

    public void onLogUploadDone(int result, String desc) {

        // Reached from LogUploadTask.run when the upload ends before its thread is handed off, and
        // otherwise from UploadLogManager's handler thread, so it runs off the caller's thread.
        lastResult = result;
        Log.d(TAG, "AutoUploadLogTask：onLogUploadDone: the result is "
                + result
                + " and desc is "
                + desc);

        //结束倒计时
        if (supportAutoUploadLog) {
            // Any report, success or failure, ends the current countdown round, so the next
            // autoUploadLogUpdate starts a fresh 10-minute wait.
            if (autoUploadLogBeginTime != 0) {
                autoUploadLogBeginTime = 0;
                autoUploadLogPassedTime = 0;
                timer.cancel();
            }
        }

        SharedPreferences settings = _context.getSharedPreferences(SHAREDATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The pending flag is cleared only on success, so after a failure checkAutoUploadLog will
        // still try again.
        if (result == Constants.LOG_UPLOAD_SUCCESS) {
            editor.putBoolean(ISAUTOUPLOADLOG, false);
        }
        editor.commit();

        if (_listener != null) {
            _listener.onLogUploadDone(result, desc);
        }
    }

    /**
     * Both times are in minutes and are turned into milliseconds where the timer is scheduled.
     */
    private static int AUTOUPLOADLOGMAXWAITTIME = 50;//自动上传的最大等待时间
    private static int AUTOUPLOADLOGWAITTIME = 10;//自动上传的等待时间
    private static boolean supportAutoUploadLog = true;//是否支持自动上传

    /**
     * Name of the private preferences file that holds both the auto-upload flag and the upload URL
     * override.
     */
    public static String SHAREDATA = "SHAREDATA";
    public static String ISAUTOUPLOADLOG = "ISAUTOUPLOADLOG";
    public static String UPLOADURL = "UPLOADURL";//日志上传地址, 缺省为 Constants.UPLOAD_URL

    /**
     * Carries the arguments of the autoUploadLogUpdate call that scheduled it, so the timer thread
     * can repeat the upload with the same path, prefix, suffix and listener.
     */
    class AutoUploadLogTask extends TimerTask {
        String strLogPath;
        String prefix;
        String suffix;
        IQsLogUploaderListener listener;

        public AutoUploadLogTask(String strLogPath, String prefix, String suffix, IQsLogUploaderListener listener) {
            super();
            this.strLogPath = strLogPath;
            this.prefix = prefix;
            this.suffix = suffix;
            this.listener = listener;
        }

        @Override
        public void run() {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = df.format(new Date());
            Log.e(TAG, "AutoUploadLogTask:" + date);
            // Only an invalid-parameters result ends the countdown here; if an upload is already
            // running, or a thread was just started, the round is ended later by onLogUploadDone.
            if (uploadLog(strLogPath, prefix, suffix, listener) == Constants.LOG_UPLOAD_FAILED_INVLIAD_PARAMS) {
                autoUploadLogBeginTime = 0;
                autoUploadLogPassedTime = 0;
                timer.cancel();
            }
        }

    }
}
