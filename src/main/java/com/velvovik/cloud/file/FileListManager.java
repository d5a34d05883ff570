/*
 * Loads file listings in two stages on a background thread and reports each stage through a
 * FileDataListener. First it reads the locally cached list, then, when the network is up, it
 * fetches a fresh list from the server. A singleton keeps one thread reference for each kind of
 * load (favorites, file view, folder view) so the matching cancel method can interrupt it. A
 * main-thread Handler fires onLongTimeRequest if the cached list is slow to arrive. All other
 * listener callbacks run on the worker thread. mListener is shared, and each load overwrites it,
 * so the delayed message reaches the most recently passed listener.
 */
package com.velvovik.cloud.file;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileListData;
import com.velvovik.cloud.fragmentitem.FileFragment;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.library.util.Util;

import java.util.ArrayList;

public class FileListManager {

    private static FileListManager mInstance;
    private static final int LONG_TIME_REQUEST = 1;
    /**
     * Delay in milliseconds, because Handler delays use that unit: 90 ms after getFileListData
     * starts, onLongTimeRequest fires unless the cached list was delivered first.
     */
    private static final int LONG_TIME_PERIOD = 90;
    /**
     * Bound to the main looper, so onLongTimeRequest runs on the UI thread even though the loads
     * run on worker threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case LONG_TIME_REQUEST:
                    mListener.onLongTimeRequest();
                    break;
            }
        }
    };

    /**
     * Each field holds only the latest thread of its kind. Starting a new load replaces the
     * reference without interrupting the earlier thread, so only the latest one can be cancelled.
     */
    private Thread mFileTask;
    private Thread mFolderTask;
    private Thread mCollectTask;
    private FileDataListener mListener;

    public static synchronized FileListManager getInstance() {
        if (mInstance == null) {
            mInstance = new FileListManager();
        }

        return mInstance;
    }

    /**
     * Sends cached favorites, then exactly one of: HTTP data, an error, or onNetUnable. This path
     * never schedules the long-time message. The cached smart folder is overwritten only after the
     * listener has received the fresh list. After cancelCollectTask nothing more is sent.
     */
    public void getCollectListData(final Context context, final FileDataListener listener, final int type) {
        mListener = listener;
        mCollectTask = new Thread() {
            public void run() {
                ArrayList<FileData> collectList = YKUtilOffline.getSmartFolder(type).getFileList();
                // Interrupt only sets a flag, so the thread checks it after each slow step. This
                // check drops the cached result if cancelCollectTask ran during the read.
                if (isInterrupted()) {
                    return;
                }
                listener.onReceiveCacheData(collectList);

                if (Util.isNetworkAvailableEx()) {
                    FileListData fileListData = YKHttpEngine.getInstance().getFavoriteInfo(type);
                    if (isInterrupted()) {
                        return;
                    }

                    if (fileListData != null) {
                        if (fileListData.getCode() == 200) {
                            ArrayList<FileData> fileDatas = fileListData.getFileList();
                            // Favorites report an empty parent path and a mount id of -1 instead
                            // of values taken from the response.
                            listener.onReceiveHttpData(fileDatas, "", -1);
                            YKUtilOffline.setSmartFolder(fileListData, type);
                        } else {
                            listener.onError(fileListData.getErrorCode(), fileListData.getErrorMsg());
                        }
                    } else {
                        // A null response is reported as error type 40000 with the connect-failed
                        // text, the same as in the other two loads.
                        listener.onError(40000, context.getString(R.string.tip_connect_server_failed));
                    }
                } else if (!isInterrupted()) {
                    listener.onNetUnable();
                }
            }
        };

        mCollectTask.start();
    }

    /**
     * Sets the interrupt flag and drops the reference. The thread stops only at its next
     * isInterrupted check, so a callback already under way still completes.
     */
    public void cancelCollectTask() {
        if (mCollectTask != null) {
            mCollectTask.interrupt();
            mCollectTask = null;
        }
    }

    /**
     * Picks the thread by listener type: a FileFragment gets the plain file listing, and any other
     * listener gets the folder variant that honours dir. Both read the database cache first and
     * remove the slow-load message once the cache is delivered. Then, if online, they fetch from
     * the server and store the result with addFileList before reporting it. For example, if the
     * cache read takes 120 ms, onLongTimeRequest fires at 90 ms and the cached list follows at 120
     * ms.
     */
    public void getFileListData(final Context context, final String fullPath, final int mountId, final int dir,
                                final FileDataListener listener) {
        mListener = listener;
        mHandler.sendEmptyMessageDelayed(LONG_TIME_REQUEST, LONG_TIME_PERIOD);

        if (listener instanceof FileFragment) {
            mFileTask = new Thread() {
                public void run() {
                    ArrayList<FileData> localList = FileDataBaseManager.getInstance().getFilesFromPath(fullPath, mountId, true);
                    if (isInterrupted()) {
                        return;
                    }
                    listener.onReceiveCacheData(localList);
                    removeDelayMessage();

                    if (Util.isNetworkAvailableEx()) {
                        FileListData fileListData = YKHttpEngine.getInstance().getFileListSync(mountId, fullPath);
                        if (isInterrupted()) {
                            return;
                        }

                        if (fileListData != null) {
                            if (fileListData.getCode() == 200) {
                                ArrayList<FileData> fileDatas = fileListData.getFileList();
                                // The server list is written to the database before the listener
                                // sees it, keyed by the parent path from the response rather than
                                // by fullPath.
                                FileDataBaseManager.getInstance().addFileList(fileDatas, mountId, fileListData.getParentPath());
                                listener.onReceiveHttpData(fileDatas, fileListData.getParentPath(), fileListData.getMountId());
                            } else {
                                listener.onError(fileListData.getErrorCode(), fileListData.getErrorMsg());
                            }
                        } else {
                            listener.onError(40000, context.getString(R.string.tip_connect_server_failed));
                        }
                    } else if (!isInterrupted()) {
                        listener.onNetUnable();
                    }
                }
            };

            mFileTask.start();
        } else {
            mFolderTask = new Thread() {
                public void run() {
                    ArrayList<FileData> localList;

                    // dir == 1 uses the folder query; any other value uses the same file query as
                    // the file view.
                    if (dir == 1) {
                        localList = FileDataBaseManager.getInstance().getFolderFromPath(
                                fullPath, mountId);
                    } else {
                        localList = FileDataBaseManager.getInstance().getFilesFromPath(fullPath, mountId, true);
                    }

                    if (isInterrupted()) {
                        return;
                    }
                    listener.onReceiveCacheData(localList);
                    removeDelayMessage();

                    if (Util.isNetworkAvailableEx()) {
                        FileListData fileListData = YKHttpEngine.getInstance().getFileListSync(mountId, fullPath);
                        if (isInterrupted()) {
                            return;
                        }

                        if (fileListData != null) {
                            if (fileListData.getCode() == 200) {
                                ArrayList<FileData> fileDatas = fileListData.getFileList();
                                FileDataBaseManager.getInstance().addFileList(fileDatas, mountId, fileListData.getParentPath());

                                // Unlike the file view, the folder view re-reads the list from the
                                // database after storing it, so the fresh list comes from the same
                                // dir-based query that built the cached one.
                                if (dir == 1) {
                                    listener.onReceiveHttpData(FileDataBaseManager.getInstance().getFolderFromPath(fullPath, mountId),
                                            fileListData.getParentPath(), fileListData.getMountId());
                                } else {
                                    listener.onReceiveHttpData(FileDataBaseManager.getInstance().getFilesFromPath(fullPath, mountId, true),
                                            fileListData.getParentPath(), fileListData.getMountId());
                                }
                            } else {
                                listener.onError(fileListData.getErrorCode(), fileListData.getErrorMsg());
                            }
                        } else {
                            listener.onError(40000, context.getString(R.string.tip_connect_server_failed));
                        }
                    } else if (!isInterrupted()) {
                        listener.onNetUnable();
                    }
                }
            };

            mFolderTask.start();
        }
    }

    /**
     * Also clears a pending slow-load message, so onLongTimeRequest does not fire for a load the
     * caller gave up on.
     */
    public void cancelFileTask() {
        if (mFileTask != null) {
            mFileTask.interrupt();
            mFileTask = null;
        }
        removeDelayMessage();
    }

    public void cancelFolderTask() {
        if (mFolderTask != null) {
            mFolderTask.interrupt();
            mFolderTask = null;
        }
        removeDelayMessage();
    }

    /**
     * Removes every pending slow-load message, whichever load posted it.
     */
    public void removeDelayMessage() {
        mHandler.removeMessages(LONG_TIME_REQUEST);
    }

    /**
     * Call order is onReceiveCacheData first, then one of onReceiveHttpData, onError or
     * onNetUnable. A cancelled load sends nothing after the cancel.
     */
    public interface FileDataListener {
        void onReceiveCacheData(ArrayList<FileData> fileDatas);

        /**
         * For folder loads, parentPath and mountId come from the server response. Favorites pass
         * an empty string and -1.
         */
        void onReceiveHttpData(ArrayList<FileData> fileDatas, String parentPath, int mountId);

        void onNetUnable();

        void onError(int errorType, String message);

        /**
         * Runs on the main thread, unlike the other callbacks, and only for getFileListData when
         * the cache read takes longer than LONG_TIME_PERIOD.
         */
        void onLongTimeRequest();
    }
}
