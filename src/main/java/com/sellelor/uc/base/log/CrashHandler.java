/*
 * Installs itself as the process-wide handler for uncaught exceptions. On a crash it marks the
 * last quit as a crash, logs device details with the exception chain, flushes the LogService
 * cache, may schedule a relaunch of the splash screen, shows a notice and asks the application to
 * exit. init must be called with a Context before any crash, since every handling step reads
 * mContext.
 */
package com.sellelor.uc.base.log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.login.SplashActivity;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.TimerUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误日志.
 */
public class CrashHandler implements UncaughtExceptionHandler {

    public static final String TAG = CrashHandler.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance always hands out this same object.
     */
    private static CrashHandler instance = new CrashHandler();

    // 程序的Context对象
    private Context mContext;

    // 系统默认的UncaughtException处理类
    private UncaughtExceptionHandler mDefaultHandler;

    /*
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler() {

    }

    /** 获取CrashHandler实例, 单例模式 */
    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 初始化
     * 
     * @param context
     */
    public void init(Context context) {
        mContext = context;
        // The previous default handler is captured before this instance replaces it. A second call
        // to init would record this instance itself as the previous handler.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 当UncaughtException发生时会转入该重写的方法来处理
     */
    public void uncaughtException(Thread thread, final Throwable ex) {
        // Order matters here: the crash flag and log are written first, then the relaunch is
        // scheduled, and only after that is the exit requested.
        handleException(ex);
        tryCrashBoot();

        TimerUtil.execute(new Runnable() {

            public void run() {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.crashnote), Toast.LENGTH_LONG).show();
            }
        });

        // 退出程序
        MyApplication.getInstance().exit();

    }

    private void tryCrashBoot() {
        long crashTime = System.currentTimeMillis();
        long lastCrashTime = PreferenceMgr.getInstance().getLongConfigValue("config_crashboot_time");
        // Relaunch is throttled to one per 10 seconds. With a stored time of 100000 ms, a crash at
        // 105000 ms (gap 5000) schedules nothing, while one at 111000 ms (gap 11000) stores the
        // new time and schedules a restart. This keeps a crash right after relaunch from
        // relaunching again.
        if (crashTime - lastCrashTime > 10000) {
            PreferenceMgr.getInstance().setLongConfigValue("config_crashboot_time", crashTime);
            try {
                Intent intent = new Intent(mContext, SplashActivity.class);
                PendingIntent restartIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // The one-shot PendingIntent opens the splash activity one second from now by
                // wall-clock time; RTC alarms do not wake a sleeping device.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
            } catch (Exception e) {
                LogUtil.e(TAG, "first class error:" + e);
            }
        }
    }

    /**
     * 
     * @param ex
     * @return true:如果处理了该异常信息;否则返回false.
     */
    private boolean handleException(Throwable ex) {
        // 记录退出状态
        PreferenceMgr.getInstance().setBooleanConfigValue("last_quit_by_crash", true);

        // 保存错误日志
        saveCrashInfo2File(ex);

        // Always returns true, and the caller ignores the result.
        return true;
    }

    /**
     * 保存错误信息到文件中
     * 
     * @param ex
     */
    private void saveCrashInfo2File(Throwable ex) {

        String deviceInfo = DeviceUtil.collectDeviceInfoStr(mContext);

        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();

        // After the top-level trace, each cause in the chain is printed in turn, following
        // getCause until it returns null.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        String stackInfo = writer.toString();
        printWriter.close();

        String crashLog = deviceInfo + stackInfo;
        LogUtil.e(TAG, crashLog);

        // The crash text goes out through LogUtil, and then the LogService cache is handed to its
        // writer at once instead of waiting for it to fill.
        LogService.save();
    }

}
