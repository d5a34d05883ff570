/*
 * Shows a document preview as a PDF. initData opens a PDF already cached for the file hash; if
 * there is none, it asks PreviewHelper for a download URL. It then downloads the PDF on a
 * background task through the base fragment's downloadByUrl into that same cache path, and moves
 * the shared progress bar to real percentages. openFile turns the cached copy into a separate temp
 * file before handing it to a PDF viewer. Both background tasks are cancelled when the fragment
 * detaches.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.cache.CacheEncryptHelper;
import com.velvovik.cloud.net.PreviewHelper;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.library.imageutils.AsyncTask;
import com.velvovik.library.util.UtilFile;

import java.io.File;

/**
 * 文档预览：预览服务器把文档转成 pdf，下载后用 pdf 阅读器打开；已转换过的直接打开缓存
 */
public class DocPreviewFragment extends PreviewFragment {

    /**
     * 与预览服务器约定的签名 key
     */
    public static final String PREVIEW_SOCKET_SIGN_KEY = "yk_preview_sign";

    private static final String PDF_MIME_TYPE = "application/pdf";

    private AsyncTask mPreviewTask;
    private AsyncTask mDownloadTask;

    @Override
    protected void initData() {
        // The cache path is built from the file hash alone, so the same content under another name
        // reuses one converted PDF.
        final String pdfPath = YKConfig.getPdfFilePath(mFileData.getFilehash());
        if (new File(pdfPath).exists()) {
            openFile(pdfPath);
            return;
        }
        PreviewHelper helper = new PreviewHelper(mFileData.getFilename(), mFileData.getFilehash(), mFileData.getMountId());
        mPreviewTask = helper.getPreviewDownloadUrlAsync(new PreviewHelper.PreviewUrlListener() {
            @Override
            public void onGetUrl(String url) {
                onGetFileUrl(url);
            }

            @Override
            public void onError(final String msg) {
                // Once the fragment has lost its activity, the error is dropped. runOnUiThread
                // makes sure the error is shown on the main thread, whatever thread calls back.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DocPreviewFragment.this.onError(msg);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onGetFileUrl(final String fileDownloadUrl) {
        mDownloadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // This runs on the worker thread so the network read stays off the UI thread; the
                // target is the same hash-keyed path that initData checks.
                downloadByUrl(fileDownloadUrl, YKConfig.getPdfFilePath(mFileData.getFilehash()));
                return null;
            }
        }.execute();
    }

    @Override
    protected long getLimitSize() {
        return Constants.PREVIEW_FILE_TYPE_DOC_SIZE_LIMIT;
    }

    @Override
    protected void onDownloadProgress(final int downloadProgress) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Leaving indeterminate mode makes the bar show the percentage passed in
                    // instead of a spinner.
                    mHelper.setIndeterminate(false);
                    mHelper.updateProgressCrossThread(downloadProgress);
                }
            });
        }
    }

    /**
     * 缓存的 pdf 是加密的，先解密到打开目录再打开
     */
    @Override
    protected void openFile(final String filePath) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The viewer gets a temp file, not the cache file itself: an encrypted cache file is
        // decrypted into it, and any other cache file is copied.
        final File openFile = new File(YKConfig.getOpenTempPdfPath(mFileData.getFilehash()));
        if (CacheEncryptHelper.getInstance().isEncryptedFile(filePath)) {
            CacheEncryptHelper.getInstance().decrypt(new File(filePath), openFile);
        } else {
            UtilFile.copyFile(new File(filePath), openFile);
        }
        // Launching is posted to the main thread so openFile can be called from any thread; the
        // decrypt or copy above runs on the caller's thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                YKUtil.openFile(activity, UtilFile.getUri(openFile), PDF_MIME_TYPE);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // cancel(true) asks each pending task to stop once the fragment has no activity. Nulling
        // the fields makes a later detach do nothing.
        if (mPreviewTask != null) {
            mPreviewTask.cancel(true);
            mPreviewTask = null;
        }
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
            mDownloadTask = null;
        }
    }
}
