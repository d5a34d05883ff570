/*
 * Polls the transfer database on a fixed 500 ms timer for list items or a dialog, and mirrors each
 * transfer's progress into that view's ProgressBar, state text and retry button. A caller
 * registers a view with createTimerTask, then starts and ends its polling with sync and stop; each
 * registered view gets its own TimeTaskRunnable, kept in a map keyed by the view. Each run reads
 * the ProgressSyncData stored as the ProgressBar's tag and picks a download, upload or
 * dialog-upload query by its type. On success or failure it updates the adapter item or the dialog
 * and stops itself. All runnables share the manager's Handler and its pause lock.
 */
package com.velvovik.cloud.file;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.ProgressDialogFileSyncData;
import com.velvovik.cloud.data.ProgressLibraryFileSyncData;
import com.velvovik.cloud.data.ProgressSyncData;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.library.CustomApplication;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.UtilDialog;

import java.util.HashMap;

public class ProgressSyncManager {
    /**
     * Delay in milliseconds before the first poll after sync and between each later poll.
     */
    private static final int TIMER_FREQUENT_PERIOD = 500;
    private static final String TAG = "ProgressSyncManager";

    /**
     * Holds one runnable per registered view; registering the same view again replaces its entry,
     * so sync and stop then act on the newest runnable.
     */
    private HashMap<View, TimeTaskRunnable> mMap;
    private Handler mHandler;
    /**
     * Read by isPause and written only under mPauseWorkLock in setPauseAllWork.
     */
    private boolean mPauseWork;
    // Lock used to pause worker threads
    private final Object mPauseWorkLock = new Object();

    private Dialog mDialog;
    private BaseAdapter mAdapter;
    private Object object;

    /**
     * List mode sets only mAdapter, so the list sync types that read items through the adapter
     * need this constructor; mDialog and object stay null.
     */
    public ProgressSyncManager(BaseAdapter mAdapter){
        this.mMap = new HashMap<>();
        // The no-argument Handler binds to the Looper of the thread that builds the manager, so
        // every run, and every view change it makes, happens on that thread.
        this.mHandler = new Handler();
        this.mAdapter = mAdapter;
    }
    /**
     * Dialog mode sets mDialog and object and leaves mAdapter null; the two single-file dialog
     * types dismiss mDialog, and the preview type casts object to FileData on success.
     */
    public ProgressSyncManager(Dialog dialog,Object object){
        this.mMap = new HashMap<>();
        this.mHandler = new Handler();
        this.mDialog = dialog;
        this.object = object;
    }

    /**
     * 为需要循环刷新进度条的View(一般为item)创建定时任务
     * @param view 执行定时任务的View(item即该视图的获得的数据的Model)
     * @param progressBarId view中ProgressBar的资源ID
     * @param stateTextId 显示状态文字View
     * @param btnReActionid 失败后重新操作的按钮
     */
    public void createTimerTask(View view, int progressBarId, int stateTextId, int btnReActionid){
        // The ids are resolved to child views once, here, rather than on every poll.
        TimeTaskRunnable timeTaskRunnable = new TimeTaskRunnable(view, progressBarId, stateTextId, btnReActionid);
        mMap.put(view, timeTaskRunnable);

    }

    /**
     * The view must have been registered with createTimerTask first. The first run comes one
     * period later, and each run reposts itself after that.
     */
    public void sync(View view){
        TimeTaskRunnable timeTaskRunnable = mMap.get(view);
        if (!timeTaskRunnable.isRunning()){
            mHandler.postDelayed(timeTaskRunnable, TIMER_FREQUENT_PERIOD);
        }
    }

    /**
     * Removes the view's pending callback, but only when its runnable has already started running.
     */
    public void stop(View view){
        TimeTaskRunnable timeTaskRunnable = mMap.get(view);
        if (mMap.get(view).isRunning()){
            timeTaskRunnable.stop();
        }
    }

    public boolean isPause(){
        return this.mPauseWork;
    }

    /**
     * Writes the pause flag under the same lock that each run holds, and wakes any thread waiting
     * on that lock when work resumes.
     */
    public void setPauseAllWork(boolean pauseWork){
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public class TimeTaskRunnable implements Runnable{
        private View mView;
        private ProgressBar mProgressBar;
        private TextView mStateText;

        private View mReActionBtn;

        private boolean isRunning = false;

        private boolean isStopped;

        /**
         * The view's ProgressBar must carry a ProgressSyncData as its tag, and the view's own tag
         * is read as the item position; a btnReActionid of 0 leaves the retry button unset.
         */
        public TimeTaskRunnable(View view, int progressBarId, int stateTextId, int btnReActionid){
            this.mView = view;
            this.mProgressBar = (ProgressBar) view.findViewById(progressBarId);
            this.mStateText = (TextView) view.findViewById(stateTextId);
            if (btnReActionid != 0){
                this.mReActionBtn = view.findViewById(btnReActionid);
            }
        }

        /**
         * 获得绑定在mView上的item所在的位置
         * @return 查询到的位置，未查询到则返回-1
         */
        public int getPosition(){
            if (mView == null){
                return -1;
            } else {
                if (mView.getTag() == null){
                    return -1;
                } else {
                    int position = -1;
                    try {
                        // The tag is unboxed as an Integer, so the adapter position has to be
                        // stored on the view as its tag; the result feeds the getItem calls below.
                        position = (int) mView.getTag();
                    }catch (NumberFormatException e){

                    }
                    return position;
                }
            }
        }

        @Override
        public void run() {
            // Each poll runs while holding mPauseWorkLock, so setPauseAllWork cannot change the
            // flag in the middle of a poll.
            synchronized (mPauseWorkLock){
                isRunning = true;
                isStopped = false;
                ProgressSyncData progressSyncData = (ProgressSyncData) mProgressBar.getTag();
                Cursor cursor = null;
                // The query depends on the type: the cache types look up a download by full path
                // and mount id, the file-list upload adds the file hash, and the dialog upload
                // uses the dialog id and the hash. Any other type leaves cursor null.
                if (progressSyncData.getType().equals(ProgressSyncData.SyncType.CACHE_FILE_LIST) ||
                        progressSyncData.getType().equals(ProgressSyncData.SyncType.CACHE_RECEIVE_FILES)){
                    ProgressLibraryFileSyncData progressLibraryFileSyncData = (ProgressLibraryFileSyncData) progressSyncData;
                    //判断有没有正在下载的进度;
                    cursor = NetManager.getInstance().getDownloadingItem(CustomApplication.getInstance(),
                            progressLibraryFileSyncData.getFullPath(),
                            progressLibraryFileSyncData.getMountId());
                }else if (progressSyncData.getType().equals(ProgressSyncData.SyncType.UPLOAD_FILE_LIST)){
                    ProgressLibraryFileSyncData progressLibraryFileSyncData = (ProgressLibraryFileSyncData) progressSyncData;
                    cursor = NetManager.getInstance().getUploadingItem(CustomApplication.getInstance(),
                            progressLibraryFileSyncData.getFullPath(),
                            progressLibraryFileSyncData.getMountId(),
                            progressSyncData.getFileHash());

                }else if (progressSyncData.getType().equals(ProgressSyncData.SyncType.UPLOAD_DIALOG_MESSAGE)){
                    ProgressDialogFileSyncData progressDialogFileSyncData = (ProgressDialogFileSyncData)progressSyncData;
                    cursor = NetManager.getInstance().getDialogUploadingItem(GKApplication.getInstance(),
                            progressDialogFileSyncData.getDialogId(),
                            progressSyncData.getFileHash());

                }else if (progressSyncData.getType().equals(ProgressSyncData.SyncType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG) ||
                        progressSyncData.getType().equals(ProgressSyncData.SyncType.CACHE_SINGLE_RECEIVE_FILE_WITH_DIALOG)){
                    ProgressLibraryFileSyncData progressLibraryFileSyncData = (ProgressLibraryFileSyncData)progressSyncData;
                    cursor = NetManager.getInstance().getDownloadingItem(CustomApplication.getInstance(),
                            progressLibraryFileSyncData.getFullPath(),
                            progressLibraryFileSyncData.getMountId());
                }

                // A null cursor marks the runnable stopped without calling stop, so no repost
                // happens; an empty cursor calls stop. Only the first row is ever read.
                if (cursor != null){
                    if (cursor.getCount() > 0){
                        if (cursor.moveToNext()){
                            int progressStatus = cursor.getInt(5);
                            long totalBytes = cursor.getLong(9);
                            long currentBytes = cursor.getLong(8);
                            //下载成功
                            if (progressStatus == 4){
                                showSuccessView(progressSyncData);

                                stop();//将所属条目下载成功后关掉定时器
                            } else if (progressStatus == 5){//下载失败
                                // The position is read before stop so that the failed upload's
                                // adapter item can be marked; the mount id and path for the
                                // database update come from the cursor row, not from the item.
                                int position = getPosition();
                                stop();//将所属条目下载失败后关掉定时器
                                showErrorView(progressSyncData.getType());
                                if (progressSyncData.getType().equals(ProgressSyncData.SyncType.UPLOAD_DIALOG_MESSAGE)){
                                    String messageUuidHash = cursor.getString(23);
                                    if (!TextUtils.isEmpty(messageUuidHash)){
                                    }
                                }else if (progressSyncData.getType().equals(ProgressSyncData.SyncType.UPLOAD_FILE_LIST)){
                                    try {
                                        FileData fileData = (FileData) mAdapter.getItem(position);
                                        int mountId = cursor.getInt(11);
                                        String fullpath = cursor.getString(12);
                                        fileData.setState(DatabaseColumns.SyncStatus.UPLOADING_ERROR.ordinal());
                                        FileDataBaseManager.getInstance().updateFileSyncStateFromDataBase(mountId,fullpath, DatabaseColumns.SyncStatus.UPLOADING_ERROR);
                                    } catch (IndexOutOfBoundsException e){
                                        e.printStackTrace();
                                    }
                                }

                            } else if (progressStatus == 3){
                                //显示下载进度
                                showRunningVIew((int) ((float) currentBytes / totalBytes * 100));
                            } else{
                                mProgressBar.setIndeterminate(true);
                                if (mStateText != null)
                                    mStateText.setVisibility(View.GONE);
                            }
                        }
                    } else{
                        stop();
                    }
                    // Closed on every path that obtained a cursor, after its row has been read.
                    cursor.close();
                }else {
                    isStopped = true;
                }
            }

            // The repost happens outside the lock and only when no branch has stopped the
            // runnable, which keeps the loop going for transfers still in progress.
            if (!isStopped){
                mHandler.postDelayed(this, TIMER_FREQUENT_PERIOD);
            }
        }
        //失败逻辑
        private void showErrorView(ProgressSyncData.SyncType syncType){
            // strId 0 means the state text keeps its current wording; the dialog message upload
            // only reveals its fail icon and leaves strId at 0.
            int strId = 0;

            if (syncType.equals(ProgressSyncData.SyncType.UPLOAD_FILE_LIST)){
                strId = R.string.upload_failed;
            }else if (syncType.equals(ProgressSyncData.SyncType.CACHE_FILE_LIST) ||
                    syncType.equals(ProgressSyncData.SyncType.CACHE_RECEIVE_FILES)){
                strId = R.string.yk_file_list_item_cache_failed;
            } else if (syncType.equals(ProgressSyncData.SyncType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG) ||
                    syncType.equals(ProgressSyncData.SyncType.CACHE_SINGLE_RECEIVE_FILE_WITH_DIALOG)){
                // Both dialog types end here: they close the dialog and show a toast instead of
                // changing the item views.
                mDialog.dismiss();
                UtilDialog.showNormalToast(R.string.yk_file_list_item_cache_failed);
                return;
            }else if (syncType.equals(ProgressSyncData.SyncType.UPLOAD_DIALOG_MESSAGE)){
                mView.findViewById(R.id.dialog_message_normal_item_fail_iv).setVisibility(View.VISIBLE);
            }

            //将控件暂停状态
            mProgressBar.setIndeterminate(false);
            // For list and message items the bar is hidden, the state text gets the error
            // drawable, and the retry button appears when one was found.
            mProgressBar.setVisibility(View.GONE);

            if (mStateText != null) {
                mStateText.setVisibility(View.VISIBLE);
                if (strId != 0) {
                    mStateText.setText(strId);
                }
                mStateText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        GKApplication.getInstance().getResources()
                                .getDrawable(R.drawable.signup_error), null);
            }

            if (mReActionBtn != null){
                mReActionBtn.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 同步成功后调用此函数
         * @param progressSyncData 同步成功的数据
         */
        private void showSuccessView(ProgressSyncData progressSyncData){
            // An adapter position out of range, such as -1 from getPosition, raises
            // IndexOutOfBoundsException, which is printed and swallowed so that run still goes on
            // to stop.
            try{
                if (progressSyncData.getType().equals(ProgressSyncData.SyncType.CACHE_FILE_LIST)){
                    int position = getPosition();
                    FileData fileData = (FileData) mAdapter.getItem(position);
                    if (fileData != null){
                        FileDataBaseManager.getInstance().updateFileState(fileData, DatabaseColumns.SyncStatus.SYNCED);
                        mAdapter.notifyDataSetChanged();
                    }
                }else if (progressSyncData.getType().equals(ProgressSyncData.SyncType.CACHE_RECEIVE_FILES)){
                    // 此处不作处理
                }else if (progressSyncData.getType().equals(ProgressSyncData.SyncType.UPLOAD_FILE_LIST)){
                    int position = getPosition();
                    FileData fileData = (FileData) mAdapter.getItem(position);
                    if (fileData != null){
                        // The stored record with the same path and mount supplies the uuid hash
                        // for the in-memory item, which is marked SYNCED here without a database
                        // write.
                        FileData fileData1 = FileDataBaseManager.getInstance().getFileByPath(fileData.getFullpath(), fileData.getMountId());
                        fileData.setState(DatabaseColumns.SyncStatus.SYNCED.ordinal());

                        if (fileData1!=null){
                            fileData.setUuidHash(fileData1.getUuidHash());
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }else if (progressSyncData.getType().equals(ProgressSyncData.SyncType.UPLOAD_DIALOG_MESSAGE)){
                    int position = getPosition();
                    DialogMessageData dialogMessageData = (DialogMessageData)mAdapter.getItem(position);
                    if (dialogMessageData != null){
                        // Status 5 is set directly on the message object before the adapter
                        // redraws.
                        dialogMessageData.setStatus(5);
                    }
                    mAdapter.notifyDataSetChanged();
                }else if (progressSyncData.getType().equals(ProgressSyncData.SyncType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG)){
                    // object is the value passed to the dialog constructor.
                    FileData fileData = (FileData) object;
                    if (fileData != null) {
                        FileDataBaseManager.getInstance().updateFileState(fileData, DatabaseColumns.SyncStatus.SYNCED);
                        mDialog.dismiss();
                        UtilDialog.showNormalToast(R.string.cache_success_toast);
                    }
                }else if (progressSyncData.getType().equals(ProgressSyncData.SyncType.CACHE_SINGLE_RECEIVE_FILE_WITH_DIALOG)){
                    // 此处不作处理
                }
            }catch(IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }

        private void showRunningVIew(int progress){
            //将控件调到运行状态
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(progress);
            if (mStateText != null)
                mStateText.setVisibility(View.GONE);

        }
        /**
         * Clears the running flag so that a later sync can post again, drops any pending post, and
         * sets isStopped so the current run does not repost.
         */
        public void stop(){
            DebugFlag.logInfo(TAG, "stop");
            isRunning = false;
            mHandler.removeCallbacks(this);
            isStopped = true;
        }

        public boolean isRunning(){
            return isRunning;
        }
    }
}
