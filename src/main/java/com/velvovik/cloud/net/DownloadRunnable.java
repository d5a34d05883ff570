/*
 * Runs one download job from the transfer table. It marks the job running and fetches a download
 * URL for the mount and file hash. It streams the body into a ".download" file beside the target
 * while updating stored progress, a per-job listener and a broadcast. It then encrypts the temp
 * file into the target path. NetManager records the result as success, error or canceled, and a
 * success sends a follow-up broadcast for open, share or version-view jobs. Progress listeners sit
 * in a static map keyed by job id.
 */
package com.velvovik.cloud.net;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.velvovik.cloud.cache.CacheEncryptHelper;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.net.NetConnection;
import com.velvovik.library.net.NetRunnable;
import com.velvovik.library.util.DebugFlag;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 下载 netinfo 中的一条任务：取下载地址、写入临时文件，完成后加密存入缓存路径
 */
public class DownloadRunnable extends NetRunnable {

    private static final String LOG_TAG = "DownloadRunnable";
    /**
     * Shared by all running downloads and by the code that registers listeners, so every access
     * goes through synchronized(LISTENERS).
     */
    private static final HashMap<Long, DownloadProgressListener> LISTENERS = new HashMap<Long, DownloadProgressListener>();

    public interface DownloadProgressListener {
        void onProgressChanged(int progress);
    }

    private final Context mContext;
    private final FileSyncDBItemInfo mInfo;

    public DownloadRunnable(Context context, FileSyncDBItemInfo info) {
        mContext = context;
        mInfo = info;
    }

    public static void setProgressListener(long id, DownloadProgressListener listener) {
        synchronized (LISTENERS) {
            // Passing null unregisters; the runnable does this itself when a job ends.
            if (listener == null) {
                LISTENERS.remove(id);
            } else {
                LISTENERS.put(id, listener);
            }
        }
    }

    private static DownloadProgressListener getListener(long id) {
        synchronized (LISTENERS) {
            return LISTENERS.get(id);
        }
    }

    @Override
    public void run() {
        // The job is marked running and announced before any network work, so it shows as started
        // even if the URL lookup then fails.
        NetManager.getInstance().setItemRunning(mContext, mInfo.mId);
        mContext.sendBroadcast(UIConstant.createDownload(mInfo));
        // Writing to a separate temp file keeps a half-finished download from appearing at the
        // final path.
        File tempFile = new File(mInfo.mData + ".download");
        boolean success = false;
        // Starts from the stored size; it is replaced below when the stored size is unknown.
        long total = mInfo.mTotalBytes;
        try {
            // Only the first returned URL is used.
            String[] urls = YKHttpEngine.getInstance().getDownloadFileUrlByFileHash(mInfo.mMountId, mInfo.mfilehash);
            if (urls == null || urls.length == 0) {
                throw new Exception("no download url");
            }
            Request request = new Request.Builder().url(urls[0]).get().build();
            Response response = NetConnection.getOkHttpClient().newCall(request).execute();
            if (response.code() != 200) {
                response.body().close();
                throw new Exception("download code " + response.code());
            }
            // A stored size of 0 or less falls back to the reply's Content-Length, which OkHttp
            // gives as -1 when the server omits it.
            total = mInfo.mTotalBytes > 0 ? mInfo.mTotalBytes : response.body().contentLength();
            // Creates the cache directory so opening the temp file does not fail on a first
            // download.
            if (tempFile.getParentFile() != null) {
                tempFile.getParentFile().mkdirs();
            }
            InputStream is = response.body().byteStream();
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(tempFile);
            } catch (Exception e) {
                response.body().close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                int lastProgress = -1;
                int len;
                while ((len = is.read(buffer)) != -1) {
                    // A stop request ends the loop without writing the chunk just read; the
                    // partial file is removed after the streams close.
                    if (isStop()) {
                        break;
                    }
                    fos.write(buffer, 0, len);
                    current += len;
                    // Percent complete. For example, 2,500,000 of 10,000,000 bytes gives 25; with
                    // an unknown total it stays 0.
                    int progress = total > 0 ? (int) (current * 100 / total) : 0;
                    // Updates go out only when the whole percent changes, so a file with a known
                    // size causes at most about 101 database writes and broadcasts instead of one
                    // per 8 KB chunk.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        NetManager.getInstance().setItemProgress(mContext, mInfo.mId, current, total);
                        DownloadProgressListener listener = getListener(mInfo.mId);
                        if (listener != null) {
                            listener.onProgressChanged(progress);
                        }
                        mContext.sendBroadcast(UIConstant.createDownload(mInfo));
                    }
                }
            } finally {
                // Both streams are closed even when a write throws; the exception then reaches the
                // outer catch.
                fos.close();
                response.body().close();
            }
            if (isStop()) {
                tempFile.delete();
                // A stopped job is recorded as canceled and returns before the result handling
                // below, so it is not reported as an error.
                NetManager.getInstance().setItemCanceled(mContext, mInfo.mId);
                setProgressListener(mInfo.mId, null);
                return;
            }
            // When no size was stored or advertised, the bytes actually written become the size
            // recorded on success.
            if (total <= 0) {
                total = tempFile.length();
            }
            // success is true only if encryption into the final path succeeds; the plain temp file
            // is deleted in both cases.
            success = CacheEncryptHelper.getInstance().encrypt(tempFile, new File(mInfo.mData));
            tempFile.delete();
        } catch (Exception e) {
            DebugFlag.logException(LOG_TAG, "download " + mInfo.mServerPath + ": " + e.getMessage());
            // Any failure, including no URL or a non-200 reply, is logged and the temp file
            // removed. success stays false, so the job is marked as an error.
            tempFile.delete();
        }

        if (success) {
            NetManager.getInstance().setItemSuccess(mContext, mInfo.mId, total, mInfo.mfilehash);
        } else {
            NetManager.getInstance().setItemError(mContext, mInfo.mId);
        }
        // The listener entry is dropped so the static map does not keep it for a finished job.
        setProgressListener(mInfo.mId, null);
        mContext.sendBroadcast(UIConstant.createDownload(mInfo));
        // Only a successful download sends the follow-up broadcast matching the job's operation;
        // other operations send none.
        if (success) {
            switch (mInfo.mOperation) {
                case DatabaseColumns.NetColumns.OPERATION_OPEN:
                    mContext.sendBroadcast(UIConstant.createOpenAfter(mInfo));
                    break;
                case DatabaseColumns.NetColumns.OPERATION_SHARE:
                    mContext.sendBroadcast(UIConstant.createShareAfter(mInfo));
                    break;
                case DatabaseColumns.NetColumns.OPERATION_VERSION_VIEW:
                    mContext.sendBroadcast(UIConstant.createVersionViewAfter(mInfo));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public long getRunnableId() {
        return mInfo.mId;
    }
}
