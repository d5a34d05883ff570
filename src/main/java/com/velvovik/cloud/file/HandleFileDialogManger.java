/*
 * Shows a modal progress dialog in two situations: while a cloud file is downloaded and then
 * opened or sent, or while a cached file given by URI is opened. All state for that dialog lives
 * in fields of a process-wide singleton, so each call replaces the views, file and activity of the
 * previous one. Showing the dialog registers a download-broadcast receiver on the activity, and
 * dismissing it unregisters the receiver and resets the flags. Download progress and the open step
 * both go through a main-looper Handler. Broadcasts are matched to the current file by full path,
 * and a status-4 broadcast queues MSG_HANDLE_FILE, which passes the local copy to
 * YKUtil.handleLocalFile and, on success, to any DownloadCompleteListener before closing the
 * dialog.
 */
package com.velvovik.cloud.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.broadcast.NetReceiver;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.net.DownloadRunnable;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.cloud.net.ServerTypeCheckHelper;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.exception.FileOperationException;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;

import java.lang.ref.WeakReference;

public class HandleFileDialogManger implements DialogInterface.OnShowListener,
        DialogInterface.OnDismissListener {
    public static final int MSG_DIALOG_PROGRESS = 6;
    public static final int MSG_HANDLE_FILE = 7;
    private static final int MSG_UPDATE_PROGRESS = 13;
    private String LOG_TAG = HandleFileDialogManger.class.getSimpleName();
    private Activity mInstanceActivity;
    private Dialog mDialog;
    private TextView mTv_DialogStatus;
    private TextView mTv_DialogCount;
    private ProgressBar mPb_DialogProgress;
    /**
     * The file shown in the current dialog. receiveDownloadData compares broadcasts against its
     * full path, and MSG_HANDLE_FILE processes it.
     */
    private FileData mData;
    /**
     * Set by each entry point and read by the status texts and MSG_HANDLE_FILE. 0 selects the
     * opening text, other values select the downloading or sending texts, and 5 adds an add-photo
     * result toast.
     */
    private int mType;
    private NetReceiver mReceiver;
    private Thread mOpenTask;
    private DownloadCompleteListener mDownloadCompleteListener;
    /**
     * Set by the first progress message of each dialog so the bar is made determinate only once;
     * onDismiss clears it.
     */
    private boolean isRunning;
    /**
     * True from the moment handle or downloadFile shows its dialog until dismissal. While it is
     * false, download broadcasts are ignored.
     */
    private boolean isDialogShow;
    /**
     * Set once in receiveDownloadData and never cleared, so only the first broadcast with an
     * unlisted status switches the bar to determinate.
     */
    private boolean isDownloadInited = false;
    /**
     * Posts the percentage to mHandler instead of touching views, so whatever thread reports
     * progress, the bar is updated on the main thread.
     */
    private DownloadRunnable.DownloadProgressListener mDownloadListener = new DownloadRunnable.DownloadProgressListener() {
        @Override
        public void onProgressChanged(int progress) {
            Message msg = new Message();
            msg.what = MSG_DIALOG_PROGRESS;
            msg.arg1 = progress;
            mHandler.sendMessage(msg);
        }
    };

    private final Handler mHandler = new MyHandler(this);

    protected HandleFileDialogManger() {

    }

    /**
     * Registering on show rather than at creation ties the receiver's lifetime to the visible
     * dialog.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        registerScreenReceiver(mInstanceActivity);
    }

    /**
     * Called directly for downloadFile, and through wrapping listeners by the other two entry
     * points.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        isRunning = false;
        isDialogShow = false;
        unRegisterScreenReceiver(mInstanceActivity);
    }

    //单例
    public static HandleFileDialogManger getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final HandleFileDialogManger INSTANCE = new HandleFileDialogManger();
    }

    /**
     * Handles a cloud file in one of two ways. If a local copy matching its hash and size exists,
     * it goes straight to MSG_HANDLE_FILE. Otherwise a download starts, and its broadcasts drive
     * the dialog until status 4 sends the same message. The completion listener is cleared first,
     * so one left by an earlier downloadFile is not called when this file finishes.
     */
    public void handle(final Activity activity, final FileData data, int handleType, final int downloadType) {
        mDownloadCompleteListener = null;
        mType = handleType;
        mInstanceActivity = activity;

        View dialogView = activity.getLayoutInflater().inflate(
                R.layout.dialog_progressbar, null);
        mTv_DialogStatus = (TextView) dialogView.findViewById(R.id.dialog_status_tv);
        mTv_DialogCount = (TextView) dialogView.findViewById(R.id.dialog_progress_bar_count_tv);
        mPb_DialogProgress = (ProgressBar) dialogView.findViewById(R.id.dialog_progress_pb);

        DialogHelper creater = DialogHelper.build(activity).setTitle(data.getFilename()).setCancelable(false).setView(dialogView)
                .setOnShowListener(this).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Resets state and unregisters first, then interrupts the open step, so
                        // dismissing stops it.
                        HandleFileDialogManger.this.onDismiss(dialog);
                        if (mOpenTask != null) {
                            mOpenTask.interrupt();
                        }
                    }
                }).setOnNegativeListener(new DialogHelper.DialogBtnListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        dialog.dismiss();
                        // Cancel dismisses the dialog, then removes the download entry for this
                        // path and download type.
                        NetManager.getInstance().deleteSpecialItem(activity, data.getFullpath(), downloadType);
                    }
                });

        mDialog = creater.create();

        checkToShowDialog(mDialog);
        isDialogShow = true;

        mData = data;

        mTv_DialogStatus.setText(mType == 0 ? R.string.opening : R.string.tip_is_downloading);

        // Only hash and size identify the local copy, because the file name is not passed to the
        // check.
        if (YKUtil.isLocalFileExist(mData.getFilehash(), mData.getFilesize())) {
            mPb_DialogProgress.setIndeterminate(true);
            mTv_DialogStatus.setText(mType == 0 ? R.string.opening : R.string.sending);
            // Sent without obj; the handler uses mInstanceActivity either way.
            mHandler.sendEmptyMessage(MSG_HANDLE_FILE);
        } else {
            if (Util.isNetworkAvailableEx()) {
                String hid = data.getHid();
                // Must run before the download starts. It fills an empty full path from the file
                // name on this same object, and receiveDownloadData later matches broadcasts
                // against mData.getFullpath(), so both sides compare the same path.
                checkDataPathBeforeDownload(data);
                YKUtil.dealDownloadFile(activity, data.getMountId(),
                        data.getFullpath(), data.getFilehash(), data.getFilesize(),
                        0, hid, downloadType, mDownloadListener);

            } else {
                UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            }
        }
    }

    /**
     * Shows an indeterminate dialog while YKUtil.handleOpenCacheFile opens or sends the file at
     * uri, and closes it from either callback. The returned thread is kept in mOpenTask so
     * dismissing can interrupt it. Neither mData nor isDialogShow is set here.
     */
    public void handleOpenCacheFile(final Activity activity, final Uri uri, int type) {
        mType = type;
        mInstanceActivity = activity;

        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_progressbar, null);
        mTv_DialogStatus = (TextView) dialogView.findViewById(R.id.dialog_status_tv);
        mTv_DialogCount = (TextView) dialogView.findViewById(R.id.dialog_progress_bar_count_tv);
        mPb_DialogProgress = (ProgressBar) dialogView.findViewById(R.id.dialog_progress_pb);

        // The last path segment becomes the dialog title; for a uri ending in /docs/report.pdf,
        // the title is report.pdf.
        String fileName = uri.getLastPathSegment();

        DialogHelper creater = DialogHelper.build(activity)
                .setTitle(fileName)
                .setCancelable(false)
                .setView(dialogView)
                .setOnShowListener(this)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        HandleFileDialogManger.this.onDismiss(dialog);
                        if (mOpenTask != null) {
                            mOpenTask.interrupt();
                        }
                    }
                }).setOnNegativeListener(null);

        mDialog = creater.create();

        checkToShowDialog(mDialog);

        mPb_DialogProgress.setIndeterminate(true);
        mTv_DialogStatus.setText(mType == 0 ? R.string.opening : R.string.sending);

        mOpenTask = YKUtil.handleOpenCacheFile(activity, new YKUtil.FileOpenListener() {
            @Override
            public void onHandle(int type) {
                checkToDismiss(mDialog);
            }

            @Override
            public void onError(String errorMsg) {
                checkToDismiss(mDialog);
                YKUtilDialog.showCrossThreadToast(errorMsg);
            }
        }, mType, uri);
    }

    /**
     * Ignores broadcasts meant for another activity, any that arrive while no dialog is shown, and
     * any for another file's download. When mInstanceActivity is null the activity check passes.
     * The cursor is closed even if it has no rows.
     */
    private void receiveDownloadData(Intent intent, Activity activity) {
        long id;
        if (mInstanceActivity != null && mInstanceActivity != activity) {
            return;
        }

        if (!isDialogShow) {
            return;
        }

        id = intent.getLongExtra("extra.id", -1);
        Cursor cursor = NetManager.getInstance().getItemCursor(id);
        // column 12 holds the download's server path
        if (cursor.moveToFirst() && TextUtils.equals(cursor.getString(12), mData.getFullpath())) {
            // column 5 holds the download status
            switch (cursor.getInt(5)) {
                case 1:
                    mTv_DialogStatus.setText(R.string.connecting);
                    mPb_DialogProgress.setIndeterminate(true);
                    break;
                case 4:
                    mTv_DialogStatus.setText(mType == 0 ? R.string.opening : R.string.sending);
                    mPb_DialogProgress.setIndeterminate(true);
                    mTv_DialogCount.setVisibility(View.INVISIBLE);

                    Message msg = new Message();
                    msg.obj = activity;
                    msg.what = MSG_HANDLE_FILE;

                    // Removing any queued MSG_HANDLE_FILE first collapses repeated status-4
                    // broadcasts. For example, two broadcasts 30 ms apart leave a single message,
                    // which runs 100 ms after the second.
                    mHandler.removeMessages(MSG_HANDLE_FILE);
                    mHandler.sendMessageDelayed(msg, 100);
                    break;
                case 5:
                case 6:
                    checkToDismiss(mDialog);
                    // Column 22's text is shown when it is non-empty; an empty or null value falls
                    // back to the generic download error string.
                    String errorDescription = cursor.getString(22);
                    if (TextUtils.isEmpty(errorDescription)) {
                        UtilDialog.showNormalToast(R.string.tip_download_occur_error);
                    } else {
                        UtilDialog.showNormalToast(errorDescription);
                    }
                    break;
                default:
                    if (!isDownloadInited) {
                        isDownloadInited = true;
                        mPb_DialogProgress.setIndeterminate(false);
                    }
                    break;
            }
        }

        cursor.close();
    }

    /**
     * A new receiver is built each time a dialog shows. It captures that activity so
     * receiveDownloadData can compare it with mInstanceActivity.
     */
    private void registerScreenReceiver(final Activity activity) {
        if (activity != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UIConstant.ACTION_DOWNLOAD);

            mReceiver = new NetReceiver() {
                @Override
                public void onReceiverDownload(Intent intent) {
                    super.onReceiverDownload(intent);
                    receiveDownloadData(intent, activity);

                    // For a FileListActivity, every download broadcast also refreshes the library
                    // list style, including broadcasts that receiveDownloadData ignored.
                    if (activity instanceof FileListActivity) {
                        FileListActivity.refreshLibraryFileListStyle();
                    }
                }
            };

            try {
                // An IllegalArgumentException is logged rather than thrown, so the dialog still
                // opens, just without progress broadcasts.
                activity.registerReceiver(mReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                DebugFlag.logException(LOG_TAG, "registerReceiver: " + e.getMessage());
            }
        }
    }

    /**
     * mReceiver keeps its reference after unregistering. A second unregister of the same receiver
     * throws IllegalArgumentException, which is caught and logged.
     */
    private void unRegisterScreenReceiver(final Activity activity) {
        if (activity != null && mReceiver != null) {
            try {
                activity.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                DebugFlag.logException(LOG_TAG, "unregisterReceiver: " + e.getMessage());
            }
        }
    }

    /**
     * Shows only for a live, non-finishing activity, because a window cannot be added for a
     * finishing one, and only if the dialog is not already showing.
     */
    private void checkToShowDialog(Dialog dialog) {
        if (dialog != null && mInstanceActivity != null && !mInstanceActivity.isFinishing()) {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * Uses the same activity guard as checkToShowDialog. When it skips, onDismiss does not run, so
     * the receiver stays registered and isDialogShow stays true.
     */
    private void checkToDismiss(Dialog dialog) {
        if (dialog != null && mInstanceActivity != null && !mInstanceActivity.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * An empty full path is replaced with the bare file name, which changes the passed FileData in
     * place.
     */
    private void checkDataPathBeforeDownload(FileData fileData) {
        if (TextUtils.isEmpty(fileData.getFullpath())) {
            fileData.setFullpath(fileData.getFilename());
        }
    }

    /**
     * If a cached copy exists, it is copied to the open temp path and the listener is called at
     * once, with no dialog. A copy failure logs, shows a toast and never calls the listener.
     * Otherwise a dialog is shown, and the download starts only when checkServerPreviewType calls
     * back. Completion then reaches the listener through the status-4 broadcast and
     * MSG_HANDLE_FILE.
     */
    public void downloadFile(final Activity activity, final FileData data, int type,
                             DownloadCompleteListener listener, final int downloadType) {
        DebugFlag.logInfo(LOG_TAG, "downloadFile:" + data.getUcJsonData());

        // Stored before the branch, so it is also set on the cached path, where the listener is
        // called directly.
        mDownloadCompleteListener = listener;

        if (YKUtil.isCacheFileExist(data.getFilehash(), data.getFilesize(), data.getFilename())) {
            String openPath = YKConfig.getOpenTempPath(data.getFilehash(), data.getFilename());
            try {
                YKUtil.copyToOpenTempPath(openPath, data.getFilehash(), data.getFilesize());
                listener.complete(openPath);
            } catch (FileOperationException e) {
                DebugFlag.logException(LOG_TAG, "copy open temp exception:" + e.getMessage());
                UtilDialog.showNormalToast(R.string.tip_download_occur_error);
            }
        } else {
            mType = type;
            mInstanceActivity = activity;

            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_progressbar, null);
            mTv_DialogStatus = (TextView) dialogView.findViewById(R.id.dialog_status_tv);
            mTv_DialogCount = (TextView) dialogView.findViewById(R.id.dialog_progress_bar_count_tv);
            mPb_DialogProgress = (ProgressBar) dialogView.findViewById(R.id.dialog_progress_pb);

            DialogHelper creater = DialogHelper.build(activity)
                    .setTitle(data.getFilename())
                    .setCancelable(false).setView(dialogView)
                    .setOnShowListener(this)
                    .setOnDismissListener(this)
                    .setOnNegativeListener(new DialogHelper.DialogBtnListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            dialog.dismiss();
                            NetManager.getInstance().deleteSpecialItem(activity, data.getFullpath(), downloadType);
                        }
                    });

            mDialog = creater.create();

            checkToShowDialog(mDialog);

            isDialogShow = true;
            mData = data;

            mTv_DialogStatus.setText(R.string.tip_is_downloading);

            ServerTypeCheckHelper.getInstance().checkServerPreviewType(activity, new CallBack() {
                @Override
                public void call() {
                    if (Util.isNetworkAvailableEx()) {
                        String hid = data.getHid();
                        checkDataPathBeforeDownload(data);
                        YKUtil.dealDownloadFile(activity, data.getMountId(),
                                data.getFullpath(), data.getFilehash(), data.getFilesize(),
                                0, hid, downloadType, mDownloadListener);
                    } else {
                        UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
                    }
                }
            });
        }
    }

    /**
     * complete receives the open temp path built from the file's hash and name.
     */
    public interface DownloadCompleteListener {
        void complete(String path);
    }

    /**
     * Runs on the main looper and reaches the manager through a WeakReference. Each case reads the
     * manager's current fields, so it acts on whichever dialog is current when the message
     * arrives.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<HandleFileDialogManger> mManager;

        public MyHandler(HandleFileDialogManger manager) {
            super(Looper.getMainLooper());
            this.mManager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(android.os.Message message) {
            super.handleMessage(message);
            final HandleFileDialogManger manger = mManager.get();
            if (manger != null) {
                switch (message.what) {
                    case MSG_UPDATE_PROGRESS:
                        // Sets max to 100 on every message, whereas MSG_DIALOG_PROGRESS does so
                        // once per dialog.
                        manger.mPb_DialogProgress.setIndeterminate(false);
                        manger.mPb_DialogProgress.setMax(100);
                        manger.mPb_DialogProgress.setProgress(message.arg1);
                        manger.mTv_DialogCount.setText(message.arg1 + " %");
                        break;
                    case MSG_DIALOG_PROGRESS:
                        if (!manger.isRunning) {
                            manger.isRunning = true;
                            manger.mPb_DialogProgress.setIndeterminate(false);
                            manger.mPb_DialogProgress.setMax(100);
                        }
                        // arg1 is the percentage: 37 sets the bar to 37 of 100 and the text to "37
                        // %".
                        manger.mPb_DialogProgress.setProgress(message.arg1);
                        manger.mTv_DialogCount.setText(message.arg1 + " %");
                        break;
                    case MSG_HANDLE_FILE:
                        // The returned thread is stored so the dismiss listeners of handle and
                        // handleOpenCacheFile can interrupt it.
                        manger.mOpenTask = YKUtil.handleLocalFile(manger.mInstanceActivity, new YKUtil.FileOpenListener() {
                            @Override
                            public void onHandle(int type) {
                                // Results are posted to the UI thread, so the dialog and toasts
                                // are touched there whatever thread reports them.
                                manger.mInstanceActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 下载完成：把解密后的本地副本交给 downloadFile 的调用方
                                        if (manger.mDownloadCompleteListener != null) {
                                            manger.mDownloadCompleteListener.complete(YKConfig.getOpenTempPath(
                                                    manger.mData.getFilehash(), manger.mData.getFilename()));
                                            // Cleared after the call so a later MSG_HANDLE_FILE
                                            // for another file does not report to this listener
                                            // again.
                                            manger.mDownloadCompleteListener = null;
                                        }
                                        manger.checkToDismiss(manger.mDialog);
                                        // mType 5 gets an add-photo success toast after the
                                        // dismiss; other types get no toast.
                                        if (manger.mType == 5) {
                                            YKUtilDialog.showCrossThreadToast(R.string.toast_add_cellphone_photo_success);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(final String errorMsg) {
                                manger.mInstanceActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        manger.checkToDismiss(manger.mDialog);
                                        // For mType 5, a fixed failure toast replaces the error
                                        // text from handleLocalFile.
                                        if (manger.mType == 5) {
                                            UtilDialog.showNormalToast(R.string.toast_add_cellphone_photo_fail);
                                        } else {
                                            UtilDialog.showNormalToast(errorMsg);
                                        }
                                    }
                                });
                            }
                        }, manger.mType, manger.mData);
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
