/*
 * Sends each log call to logcat. After init or initEx has stored a folder in CLogCatConfig, it
 * also appends the same line to one file per day. File writes run on a single background thread,
 * so callers never wait on the disk and lines reach the file in the order they were logged. Before
 * a folder is stored, lines go to logcat only.
 */
package com.ZalneTia.LogCatAdapter;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.Log;

import com.ZalneTia.LogCatAdapter.CommonBase.CLogCatConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes log lines to logcat and, once initialized, to a daily file under the log root dir.
 */
public class CLogCatAdapter {

    public enum _LOGCAT_MODE_ {
        NON_SERVICE_MODE,
        SERVICE_MODE
    }

    private static final String LOG_ROOT_FOLDER = "QSAppLogs";
    private static final String LOG_FOLDER = "log";
    private static final String LOG_SUFFIX = ".log";

    /**
     * With one worker thread, two appends from this class never overlap, so lines are never mixed
     * together inside a file.
     */
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    private static _LOGCAT_MODE_ logMode = _LOGCAT_MODE_.NON_SERVICE_MODE;

    /**
     * Log files go to <external storage>/QSAppLogs/<subFolderName>/log.
     */
    public static void init(_LOGCAT_MODE_ mode, Context context, String subFolderName) {
        logMode = mode;
        File root = new File(new File(Environment.getExternalStorageDirectory(), LOG_ROOT_FOLDER), subFolderName);
        setRootDir(new File(root, LOG_FOLDER));
    }

    /**
     * Log files go to <fullPath>/log.
     */
    public static void initEx(_LOGCAT_MODE_ mode, ContextWrapper context, String fullPath) {
        logMode = mode;
        setRootDir(new File(fullPath, LOG_FOLDER));
    }

    private static void setRootDir(File dir) {
        // If mkdirs fails, the failure is only logged and the path is still stored, so later
        // writes still try that folder and log their IOException.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w("CLogCatAdapter", "cannot create log dir: " + dir.getAbsolutePath());
        }
        CLogCatConfig.setExternalRootDir(dir.getAbsolutePath());
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
        write("V", tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    /**
     * @return the stack trace of the throwable as text
     */
    public static String getExceptionString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static void write(final String level, final String tag, final String msg) {
        // The folder is read on each call, so a later init sends new lines to the new folder,
        // while lines already queued keep the folder they captured.
        final String rootDir = CLogCatConfig.getExternalRootDir();
        if (rootDir == null) {
            return;
        }
        // The time is taken on the calling thread, so a queued line carries the moment it was
        // logged, not the moment the worker reaches it.
        final Date now = new Date();
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // The day name comes from the same captured time, so a line logged just before
                // midnight goes into that day's file even if the worker writes it after midnight.
                String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
                FileWriter fw = null;
                try {
                    // The file is opened in append mode and closed after each line, so each line
                    // is on disk before the next task runs.
                    fw = new FileWriter(new File(rootDir, day + LOG_SUFFIX), true);
                    fw.write(time + " " + level + "/" + tag + ": " + msg + "\n");
                } catch (IOException e) {
                    Log.w("CLogCatAdapter", "write log failed: " + e.getMessage());
                } finally {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }
        });
    }
}
