/*
 * Preview for files handled outside the app: initData fetches a download URL, and onGetFileUrl
 * downloads it on an AsyncTask into a local path keyed by the file hash. Progress is pushed to the
 * widget on the UI thread, and once the file is ready HandleFileDialogManger deals with it. There
 * is no size limit.
 */
package com.velvovik.cloud.fragmentitem;

import android.os.AsyncTask;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.file.HandleFileDialogManger;

public class UnsupportedPreviewFragment extends PreviewFragment {

    private AsyncTask mDownloadTask;

    @Override
    protected void initData() {
        getFileUrl();
    }

    @Override
    protected void openFile(String filePath) {
        // downloadByUrl calls this from the background task, so the handling is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HandleFileDialogManger.getInstance().handle(
                        getActivity(),
                        mFileData, 0,
                        Constants.DOWNLOAD_TYPE_MAP.get(mPreviewType));
            }
        });
    }

    @Override
    protected void onDownloadProgress(final int downloadProgress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first progress report switches the widget from indeterminate to a
                // determinate bar.
                mHelper.setIndeterminate(false);
                mHelper.updateProgressCrossThread(downloadProgress);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Also cancels the download task along with the URL task cancelled in the superclass.
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
    }

    @Override
    protected void onGetFileUrl(final String fileDownloadUrl) {
        mDownloadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // The final path comes from the file hash; downloadByUrl adds "_temp" for the
                // plaintext download.
                downloadByUrl(fileDownloadUrl, YKConfig.getLocalFilePath(mFileData.getFilehash()));
                return null;
            }
        }.execute();
    }

    @Override
    protected long getLimitSize() {
        return NO_LIMIT_SIZE;
    }
}
