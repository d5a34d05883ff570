/*
 * Uploads every .zip file in a folder to a server, one at a time, on a single background
 * HandlerThread shared by the whole process. uploadAllZipFiles records the folder, URL and
 * parameters and posts one message; handleMessage then lists the files and sends each through
 * HttpManager.uploadFile. The outcome is reported to the QsLogUploaderManager that was registered
 * through setManager, and isRunning turns away a new request until the current run has finished.
 */
package com.ZalneTia.LogUploader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class UploadLogManager {

    private static final String TAG = UploadLogManager.class.getName();

    /**
     * Static and set by LogUploadTask.init; the handler reports every outcome through it, so
     * setManager must have been called before any upload.
     */
    private static QsLogUploaderManager mManager;
    private String zipFolder;
    private String url;
    private HttpParameters params;
    private String zipFile;
    /**
     * Written by the caller in uploadAllZipFiles and by the handler thread when a run ends, hence
     * volatile.
     */
    private volatile boolean isRunning = false;
    private HandlerThread mHandlerThread;
    private static volatile MyHandler mHandler;
    private volatile Looper mLooper;
    private Context mContext;
    private static UploadLogManager sInstance;

    /**
     * The application context is kept rather than the given one, and the thread is started here,
     * so getLooper in uploadAllZipFiles has a running thread to return from.
     */
    private UploadLogManager(Context c) {
        mContext = c.getApplicationContext();
        mHandlerThread = new HandlerThread(TAG + ":HandlerThread");
        mHandlerThread.start();
    }

    /**
     * Only one HandlerThread will be started, and the upload progress will be implement one by one
     *
     * @param c: APP context
     */
    public static synchronized UploadLogManager getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new UploadLogManager(c);
        }
        return sInstance;
    }

    public void setManager(QsLogUploaderManager mgr) {
        mManager = mgr;
    }

    /**
     * Start handler thread
     *
     * @param strFolder: the folder holding the zipped log files
     * @param url:       the server url
     * @param params:    upload parameters, see HttpParameters for details
     */
    public boolean uploadAllZipFiles(
            String strFolder,
            String url,
            HttpParameters params) {
        boolean ret = false;

        // Locking ensures that two callers cannot both see isRunning as false and each post an
        // upload.
        synchronized (this) {
            mLooper = mHandlerThread.getLooper();
            mHandler = new MyHandler(mLooper);
            // Execute the upload task
            if (mHandlerThread != null && !isRunning) {
                this.url = url;
                this.params = params;
                this.zipFolder = strFolder;
                isRunning = true;
                // The message carries no data; the handler reads the folder, URL and parameters
                // from the fields set just above.
                mHandler.sendMessage(mHandler.obtainMessage());
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns null instead of a File when nothing exists at the path, which UploadSingleFile
     * treats as a failed upload.
     */
    public File getUploadLogFile(String filePath) {
        File logFile = new File(filePath);
        if (!logFile.exists())
            logFile = null;
        return logFile;
    }

    public boolean deleteUploadLogFile(String filePath) {
        File logFile = new File(filePath);
        return logFile.delete();
    }

    private final class MyHandler extends Handler {
        public MyHandler(Looper looper) {
            super(looper);
        }

        /**
         * Upload Logs
         *
         * @param fileFullPath
         */
        private boolean UploadSingleFile(String fileFullPath) {
            boolean ret = false;
            Log.i(TAG, "====== UploadSingleFile : " + fileFullPath);
            // get the log file
            File logFile = getUploadLogFile(fileFullPath);
            if (logFile == null) {
                Log.e(TAG, "====== UploadSingleFile, not found this log file!!! ");
            } else {
                try {
                    Log.i(TAG, "====== Ready to upload log file : " + fileFullPath);
                    // upload log file
                    String result = HttpManager.uploadFile(url, params, logFile);
                    Log.i(TAG, "====== Upload log file done. result is " + result);
                    // The only reply counted as success is the exact string MOVE_FILE_SUCCESS;
                    // null or any other text makes this file, and so the whole run, fail.
                    if (result == null) {
                        Log.e(TAG, "====== httpmanager return null!!! ");
                    } else if (result.equals("MOVE_FILE_SUCCESS")) {
                        ret = true;
                    } else {
                        Log.e(TAG, "====== UploadSingleFile, catch a IOException, return false");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "====== UploadSingleFile, catch a IOException, return false");
                }
            }

            return ret;
        }

        @Override
        public void handleMessage(Message msg) {
            boolean bUploadSuccess = true;
            ArrayList<String> filelist = new ArrayList<String>();
            File root = new File(zipFolder);

            // Leaves without reporting to mManager, but clears isRunning so that a later request
            // can run.
            if (!root.exists() || !root.isDirectory()) {
                Log.e(TAG, "-----Invalid zip files folder : " + zipFolder);
                isRunning = false;
                return;
            }

            File[] files = root.listFiles();

            // Find out all ".zip" files to upload
            for (File file : files) {
                if (!file.isDirectory()) {
                    // Any name containing .zip is matched, which includes the .zip archives
                    // wrapped around split parts by LogUploadTask.
                    if (file.getName().contains(".zip")) {
                        filelist.add(file.getAbsolutePath());
                    }
                }
            }

            Log.i(TAG, "====== uploadAllZipFiles, number = " + filelist.size());

            //upload them one by one
            for (int count = 0; count < filelist.size(); count++) {
                File logFile = new File(filelist.get(count));
                // The same parameter object is reused for every file, so the previous file's name
                // is removed before the current one is added.
                params.remove("tangLogFileName");
                params.add("tangLogFileName", logFile.getName());

                // Stops at the first failure and reports LOAD_UPLOAD_HTTP_ERROR at once, so files
                // after the failing one are not sent.
                if (!UploadSingleFile(filelist.get(count))) {
                    bUploadSuccess = false;
                    mManager.onLogUploadDone(
                            Constants.LOAD_UPLOAD_HTTP_ERROR,
                            "HTTPREQUEST return unexcepted result, please see log to get details.");
                    break;
                }

            }

            // Tell APP upload success if all files have been uploaded successfully
            if (bUploadSuccess && filelist.size() != 0) {
                // Success is reported only when every file was uploaded and at least one was
                // found; if the folder has no .zip files, no result is reported.
                mManager.onLogUploadDone(Constants.LOG_UPLOAD_SUCCESS, "MOVE_FILE_SUCCESS");
            }

            // Cleared only after the result has been reported, so uploadAllZipFiles keeps
            // returning false until this run is completely finished.
            isRunning = false;
            return;
        }
    }
}
