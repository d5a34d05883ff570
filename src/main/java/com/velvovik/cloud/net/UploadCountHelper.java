/*
 * Queues the user's selected local files for upload on an AsyncTask while a loading dialog is
 * shown, then reports how many were queued, refreshes the library's file list and closes the
 * activity. The list and activity are fixed at construction. The running task is kept so that
 * cancelTask can stop the loop between files.
 */
package com.velvovik.cloud.net;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.data.FileData;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * 把选中的本地文件加入上传队列，完成后提示数量并关闭界面
 */
public class UploadCountHelper<T extends FileData> {

    /**
     * Shared with the caller and read on the background thread. Only items whose selected flag is
     * set are used.
     */
    private final ArrayList<T> mList;
    private final Activity mActivity;
    /**
     * Holds the last task started, so cancelTask only reaches the most recent run.
     */
    private AsyncTask<Void, Integer, Integer> mTask;

    public UploadCountHelper(ArrayList<T> list, Activity activity) {
        mList = list;
        mActivity = activity;
    }

    /**
     * The loading dialog is shown on the calling thread before the task starts, and it is
     * dismissed only in onPostExecute. isCompress, path and mountId are passed unchanged to
     * preUploadFile for each selected file.
     */
    public void uploadSelectedFileList(final boolean isCompress, final String path, final int mountId) {
        UtilDialog.showDialogLoading(mActivity, mActivity.getString(R.string.tip_is_preparing_for_uploading), null);
        mTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // Counts only the files that preUploadFile accepted. For example, 5 items with 3
                // selected, of which 1 is refused, give a count of 2.
                int count = 0;
                for (T data : mList) {
                    // Checked before each item, so a cancel takes effect between files and keeps
                    // the ones already handed over.
                    if (isCancelled()) {
                        break;
                    }
                    if (!data.getSelected()) {
                        continue;
                    }
                    // For a path that no longer exists, File.lastModified returns 0, and that 0 is
                    // what gets passed on.
                    File file = new File(data.getFullpath());
                    if (FileDataBaseManager.getInstance().preUploadFile(mActivity, Uri.fromFile(file), mountId, path,
                            false, file.lastModified(), "", isCompress)) {
                        count++;
                    }
                }
                // Runs once after the loop, including when the loop broke early on cancel, so
                // whatever was pre-registered is still submitted.
                FileDataBaseManager.getInstance().addUploadingFiles();
                return count;
            }

            // If the task was cancelled, AsyncTask calls onCancelled instead, so none of the
            // dismiss, toast, refresh or finish steps below happen.
            @Override
            protected void onPostExecute(Integer count) {
                UtilDialog.dismissLoadingDialog(mActivity);
                // The format string takes the accepted count, not the number of selected items.
                UtilDialog.showNormalToast(String.format(mActivity.getString(R.string.format_files_in_upload_queue), count));
                FileListActivity.notifyLibraryFileList(mActivity, mountId);
                mActivity.finish();
            }
        }.execute();
    }

    /**
     * cancel(true) also interrupts the worker thread. Calling this before uploadSelectedFileList
     * does nothing.
     */
    public void cancelTask() {
        if (mTask != null) {
            mTask.cancel(true);
        }
    }
}
