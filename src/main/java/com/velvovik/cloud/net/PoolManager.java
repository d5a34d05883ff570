/*
 * Runs queued transfers on two long-lived worker threads, one for downloads and one for uploads.
 * Each thread takes the oldest pending row from NetManager and runs it to completion before taking
 * the next. While a task runs it is kept in a map keyed by row id, so stop(id) can reach it. start
 * creates or revives the workers, and NetManager calls it whenever it adds or requeues a task.
 */
package com.velvovik.cloud.net;

import android.content.Context;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.library.net.NetRunnable;
import com.velvovik.library.util.DebugFlag;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 上传下载队列：各用一个线程依次执行 netinfo 中等待的任务；GKApplication 暂停队列或暂停下载时不取新任务
 */
public class PoolManager {

    private static final String LOG_TAG = "PoolManager";
    /**
     * Milliseconds a worker sleeps, when paused or when nothing is pending, before polling again.
     */
    private static final long IDLE_WAIT = 2000;

    private static final PoolManager INSTANCE = new PoolManager();

    private final ConcurrentHashMap<Long, NetRunnable> mRunning = new ConcurrentHashMap<Long, NetRunnable>();
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private Thread mDownloadWorker;
    private Thread mUploadWorker;

    private PoolManager() {
    }

    public static PoolManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so two callers cannot both create a worker, and a thread that has died is
     * replaced. The application context is kept because the workers run indefinitely.
     */
    public synchronized void start(Context context) {
        final Context appContext = context.getApplicationContext();
        if (mDownloadWorker == null || !mDownloadWorker.isAlive()) {
            mDownloadWorker = createWorker(appContext, DatabaseColumns.NetColumns.TYPE_DOWNLOAD);
            mDownloadWorker.start();
        }
        if (mUploadWorker == null || !mUploadWorker.isAlive()) {
            mUploadWorker = createWorker(appContext, DatabaseColumns.NetColumns.TYPE_UPLOAD);
            mUploadWorker.start();
        }
    }

    public void stop(long id) {
        NetRunnable runnable = mRunning.get(id);
        if (runnable != null) {
            runnable.stop();
            if (runnable instanceof UploadRunnable) {
                final UploadRunnable upload = (UploadRunnable) runnable;
                // For uploads, upload_abort runs on the two-thread executor rather than on the
                // caller's thread.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        upload.upload_abort();
                    }
                });
            }
        }
    }

    private boolean isPaused(int type) {
        GKApplication app = GKApplication.getInstance();
        // With no application instance, every queue counts as paused. The download flag pauses
        // only the download worker; uploads ignore it.
        return app == null || app.poolManagerIsPause()
                || (type == DatabaseColumns.NetColumns.TYPE_DOWNLOAD && app.getDownloadStatus());
    }

    private Thread createWorker(final Context context, final int type) {
        return new Thread("yk-transfer-" + type) {
            @Override
            public void run() {
                while (true) {
                    try {
                        FileSyncDBItemInfo info = isPaused(type) ? null
                                : NetManager.getInstance().getNextPendingItem(context, type);
                        if (info == null) {
                            Thread.sleep(IDLE_WAIT);
                            continue;
                        }
                        NetRunnable runnable = type == DatabaseColumns.NetColumns.TYPE_DOWNLOAD
                                ? new DownloadRunnable(context, info) : new UploadRunnable(context, info);
                        // The row is marked running and registered before run(), so stop(id) can
                        // reach it. The finally block removes it even when run() throws.
                        NetManager.getInstance().setItemRunning(context, info.mId);
                        mRunning.put(info.mId, runnable);
                        try {
                            runnable.run();
                        } finally {
                            mRunning.remove(info.mId);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt during the idle sleep ends the worker. Other exceptions are
                        // logged, and the loop carries on with the next task.
                        return;
                    } catch (Exception e) {
                        DebugFlag.logException(LOG_TAG, "worker:" + e.getMessage());
                    }
                }
            }
        };
    }
}
