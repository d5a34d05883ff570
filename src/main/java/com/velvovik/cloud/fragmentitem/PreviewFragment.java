/*
 * Drives the preview screens: it reads the file record and flags from the host activity's intent,
 * makes sure read-storage permission is held, inflates the progress widget chosen by mHelper, and
 * then hands off to the subclass's initData unless the file is over the subclass's size limit. A
 * subclass usually calls getFileUrl, which asks the server for download URLs and passes the first
 * one to onGetFileUrl. downloadByUrl then streams that URL into a "_temp" file, reports percent
 * progress, encrypts the result into the final path and calls openFile. Every failure goes through
 * onError, which puts the widget into its error state. The class also offers caching behind a
 * progress dialog and a share sheet gated by mount or file permissions.
 */
package com.velvovik.cloud.fragmentitem;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.sellelor.uc.ykwidget.progress.WidgetViewHelper;
import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.LinkSettingActivity;
import com.velvovik.cloud.activitys.MemberSelectActivity;
import com.velvovik.cloud.cache.CacheEncryptHelper;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileUrlData;
import com.velvovik.cloud.data.ProgressLibraryFileSyncData;
import com.velvovik.cloud.data.ProgressSyncData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.file.ProgressSyncManager;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.FileHelper;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.fragment.BaseFragment;
import com.velvovik.library.net.NetConnection;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Subclasses supply initData, getLimitSize, onGetFileUrl, onDownloadProgress and openFile; the two
 * retry controls in onClick restart the load by calling initData again.
 */
@SuppressWarnings("ConstantConditions")
public abstract class PreviewFragment extends BaseFragment implements View.OnClickListener {

    private static final String LOG_TAG = PreviewFragment.class.getSimpleName();

    protected WidgetViewHelper mHelper;
    protected FileData mFileData;           //文件实体bean
    protected AsyncTask mFileUrlTask;

    /**
     * Read from the "file_read" intent extra, which defaults to false.
     */
    protected boolean isFileRead;               //是否是文件阅读预览
    /**
     * Set from the first download URL in getFileUrl; downloadByUrl uses it to pick the
     * inner-server error message over the general one.
     */
    private boolean isInnerServer;              //是否是内网环境

    /**
     * Polled between buffer writes in downloadByUrl; once true, the loop ends early and neither
     * encryption nor openFile runs.
     */
    protected boolean isStop;

    /**
     * Set to true only by onError(String), just before the options menu is invalidated.
     */
    protected boolean isError;

    /**
     * Returning this from getLimitSize turns off the size check in bindView.
     */
    protected static final int NO_LIMIT_SIZE = -1;

    public FrameLayout mFL_ConverList;
    public RecyclerView mRV_ThumbList;
    public LinearLayout linearLayout;
    public ImageView scrollableView;

    protected boolean isUCPreview;

    /**
     * From the "preview_type" extra, defaulting to 0; cachePreviewFile picks the preview-file sync
     * type for 0 and the receive-file type for any other value, and it is also the key into
     * DOWNLOAD_TYPE_MAP.
     */
    protected int mPreviewType;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.yk_fragment_preview_view_holder, container, false);
        v.findViewById(R.id.preview_mask).setAlpha(0.7f);
        scrollableView = (ImageView) v.findViewById(R.id.preview_scrollable_view);
        linearLayout = (LinearLayout) v.findViewById(R.id.preview_thumb_ll);
        mFL_ConverList = (FrameLayout) v.findViewById(R.id.preview_convert_list_fl);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mHelper has to exist before createProgressViewer, because that method asks it for the
        // widget layout id.
        mHelper = new WidgetViewHelper((AppCompatActivity) getActivity());
        Intent intent = getActivity().getIntent();

        mFileData = (FileData) intent.getParcelableExtra("filedata");
        isFileRead = intent.getBooleanExtra("file_read", false);
        isUCPreview = intent.getBooleanExtra("extra_is_uc_preview", false);
        mPreviewType = intent.getIntExtra("preview_type", 0);

        // Without a "filedata" extra the fragment sets no title and never builds the viewer.
        if (mFileData != null) {
            getActivity().setTitle(mFileData.getFilename());

            // If permission is already held the viewer is built now; otherwise it is built after
            // the grant callback.
            boolean hasPermission = YKUtil.checkPermissionInFragment(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.REQUESTCODE_PERMISSION_REQUEST_READ);
            if(hasPermission) {
                createProgressViewer();
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Constants.REQUESTCODE_PERMISSION_REQUEST_READ: {
                // Only one permission is requested, so only the first result is checked; on denial
                // the viewer stays unbuilt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createProgressViewer();
                }
                break;
            }
        }
    }

    /**
     * The container is emptied first so each call leaves exactly one inflated widget. bindView
     * then sets that widget up.
     */
    protected void createProgressViewer() {
        LinearLayout container = (LinearLayout) getView().findViewById(R.id.preview_convert_content_ll);
        container.removeAllViews();
        getActivity().getLayoutInflater().inflate(mHelper.getWidgetViewId(), container);
        bindView();
    }

    private void bindView() {
        // mHelper.create receives the file's preview JSON along with this fragment.
        mHelper.create(mFileData.getPreviewJson(), this);
        mHelper.setLoadingString(getString(R.string.connecting));

        long fileSize = mFileData.getFilesize();

        // For example, a limit of 10485760 and a file size of 20971520 reports "too large" and
        // initData is skipped; a limit of -1 always reaches initData.
        if (getLimitSize() != NO_LIMIT_SIZE && fileSize > getLimitSize()) {
            onError(R.string.preview_file_too_large);
        } else {
            initData();
        }
    }

    /**
     * 当前文件在阅读和预览时，都要经常获得下载链接。抽象出来方便使用。
     */
    protected void getFileUrl() {
        // ERROR_NETWORK_UNAVAILABLE is handled as no network. Only the first returned URL is used,
        // and whether it is an inner-server address is remembered so later download failures pick
        // the matching message.
        mFileUrlTask = YKHttpEngine.getInstance().getUrlByFileHash(mFileData.getMountId(), mFileData
                .getFilehash(), "", false, new HttpEngine.DataListener() {
            @Override
            public void onReceivedData(int apiId, Object data, int errorCode) {
                // The no-network code is checked before data, so it wins even if data is present.
                if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                    PreviewFragment.this.onError(R.string.tip_net_is_not_available);
                } else if (data != null) {
                    FileUrlData fileUrlData = (FileUrlData) data;
                    if (fileUrlData.getCode() == 200) {
                        String[] downloadUrls = fileUrlData.getUrls();
                        // A null or empty URL array counts as a connection failure, like a null
                        // response.
                        if (downloadUrls != null && fileUrlData.getUrls().length > 0) {
                            String fileDownloadUrl = downloadUrls[0];
                            // Only the first URL is used, and whether it is an inner-server
                            // address is remembered for later download errors.
                            isInnerServer = YKConfig.isInnerServerSite(fileDownloadUrl);
                            onGetFileUrl(fileDownloadUrl);
                        } else {
                            PreviewFragment.this.onError(R.string.tip_connect_server_failed);
                        }
                    } else {
                        // Codes other than 200 show the server's own error message.
                        PreviewFragment.this.onError(fileUrlData.getErrorMsg());
                    }
                } else {
                    PreviewFragment.this.onError(R.string.tip_connect_server_failed);
                }
            }
        });
    }

    protected abstract void onGetFileUrl(String fileDownloadUrl);

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels the pending URL request when the fragment detaches and drops the reference.
        if (mFileUrlTask != null) {
            mFileUrlTask.cancel(true);
            mFileUrlTask = null;
        }
    }

    /**
     * Stops the indeterminate spinner, shows the message in the widget, marks isError, then
     * rebuilds the options menu so menu items can reflect the error.
     */
    protected void onError(String errorString) {
        mHelper.setIndeterminate(false);
        mHelper.onDownloadError(errorString);
        isError = true;

        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * getString needs an attached fragment, so when detached the error is dropped rather than
     * shown.
     */
    protected void onError(int stringRes) {
        Activity activity = getActivity();
        if(activity != null && isAdded()) {
            onError(getString(stringRes));
        }
    }

    protected void showErrorView(boolean show) {

    }

    protected abstract void initData();

    protected abstract long getLimitSize();

    /**
     * Builds the watermark text for the given mount and passes it to addWaterMarkView.
     */
    protected void addWaterMarkByMountId(int mountId) {
        String waterMarkString = YKUtil.generateWaterMarkStringByMountId(mountId);
        addWaterMarkView(waterMarkString);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.preview_retry_btn)
        {
            initData();
        }
        else if (id == R.id.download_retry_img) {
            initData();
        }
    }

    /**
     * The OkHttp call uses execute(), which blocks, so this must run off the main thread;
     * onDownloadProgress, openFile and the error callbacks are therefore called from that
     * background thread.
     */
    protected void downloadByUrl(String downloadUrl, String filePath) {
        // For example, "/x/abc" downloads to "/x/abc_temp"; the final path only ever receives the
        // encrypted copy.
        String temporaryPath = filePath + "_temp";

        File temporaryFile = new File(temporaryPath);

        // Parent directories are made only when the temp file is missing; an existing temp file is
        // overwritten by the new FileOutputStream.
        if (!temporaryFile.exists()) {
            File parentFile = temporaryFile.getParentFile();
            if (!parentFile.isDirectory()) {
                parentFile.mkdirs();
            }
        }

        OkHttpClient okHttpClient = NetConnection.getOkHttpClient();
        Request request = new Request.Builder().url(downloadUrl).get().build();

        FileOutputStream fos = null;
        InputStream is;
        byte[] buf = new byte[4096];
        Response response = null;

        try {
            response = okHttpClient.newCall(request).execute();
            // Non-2xx responses become an IOException and follow the same error path as network
            // failures.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response.code());
            }
            // OkHttp reports -1 when the length is unknown; the fileSize > 0 guard below then
            // skips progress reports.
            long fileSize = response.body().contentLength();
            is = response.body().byteStream();
            fos = new FileOutputStream(new File(temporaryPath));

            int len;
            long downloadSize = 0;

            // Reading stops at end of stream (read returns -1) or as soon as isStop is set.
            while ((len = is.read(buf)) > 0 && !isStop) {
                fos.write(buf, 0, len);
                downloadSize += len;
                if (fileSize > 0) {
                    // For example, 2048 of 8192 bytes gives 0.25 * 100 = 25.
                    onDownloadProgress((int) (((float) downloadSize / (float) fileSize) * 100));
                }
            }
            response.body().close();
            fos.close();

            // A stopped download deletes the temp file unless every byte arrived. With an unknown
            // length (-1) the counts never match, so it is always deleted.
            if (isStop) {
                if(downloadSize != fileSize) {
                    Util.deleteFile(temporaryPath);
                }
                return;
            }

        } catch (IOException e) {
            // Body and output stream are closed before reporting, and the message depends on the
            // isInnerServer flag set in getFileUrl.
            if (response != null) {
                closeQuietly(response.body());
            }
            closeQuietly(fos);
            if (isInnerServer) {
                onInnerServerError();
            } else {
                onDownloadError();
            }
            DebugFlag.logException(LOG_TAG, "downloadByUrl:" + e.getMessage());
            return;
        }

        // Encrypts the temp file into the requested path, removes the plaintext temp file, then
        // opens the encrypted path.
        CacheEncryptHelper.getInstance().encrypt(new File(temporaryPath), new File(filePath));
        Util.deleteFile(temporaryPath);
        openFile(filePath);
    }

    /**
     * Shows a non-cancelable dialog with an indeterminate bar; its negative button dismisses it
     * and deletes the item for mPreviewType through NetManager. The database state and cache
     * request use mFileData, while the sync item is built from the data argument.
     */
    protected void cachePreviewFile(final FileData data) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progressbar, null);
        final TextView mTv_DialogStatus = (TextView) dialogView.findViewById(R.id.dialog_status_tv);
        final TextView mTv_DialogCount = (TextView) dialogView.findViewById(R.id.dialog_progress_bar_count_tv);
        final ProgressBar mPb_DialogProgress = (ProgressBar) dialogView.findViewById(R.id.dialog_progress_pb);
        mTv_DialogCount.setVisibility(View.GONE);
        mPb_DialogProgress.setIndeterminate(true);
        DialogHelper creater = DialogHelper.build(getActivity())
                .setCancelable(false)
                .setView(dialogView)
                .setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                })
                .setOnNegativeListener(new DialogHelper.DialogBtnListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        dialog.dismiss();
                        NetManager.getInstance().deleteSpecialItem(getActivity(), data.getFullpath(), mPreviewType);
                    }
                });
        final Dialog mDialog = creater.create();
        mDialog.show();
        mTv_DialogStatus.setText(R.string.dialog_loading);

        FileDataBaseManager.getInstance().updateFileState(mFileData, DatabaseColumns.SyncStatus.CACHING);
        FileHelper.getInstance().cacheFile(getActivity(), mFileData, Constants.DOWNLOAD_TYPE_MAP.get(mPreviewType));

        ProgressSyncData.SyncType type;
        Object syncObject;
        if(mPreviewType == 0) {
            type =  ProgressSyncData.SyncType.CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG;
            syncObject = data;
        } else {
            type = ProgressSyncData.SyncType.CACHE_SINGLE_RECEIVE_FILE_WITH_DIALOG;
            syncObject = DialogMessageFileData.create(data);
        }

        ProgressSyncManager mProgressManager = new ProgressSyncManager(mDialog, syncObject);
        mProgressManager.createTimerTask(dialogView, R.id.dialog_progress_pb, R.id.dialog_status_tv, 0);
        ProgressLibraryFileSyncData cacheItem = new ProgressLibraryFileSyncData(data.getMountId(), data.getFullpath(), data.getFilehash(), type);

        // The sync item is attached as the progress bar's tag before sync is started on the dialog
        // view.
        mPb_DialogProgress.setTag(cacheItem);
        mProgressManager.sync(dialogView);
    }

    /**
     * 分享事件处理
     */
    protected void shareAction(final FileData data, final int type) {
        // Sharing needs the network, so nothing else is checked when offline.
        if (!Util.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
            return;
        }

        final CompareMount compareMount = data.generateMountData();

        int entId = compareMount.getEntId();
        PropertyData property = compareMount.getPropertyData();
        PropertyData filePermissionProperty = data.getPermissionPropertyData();

        boolean hasShare = true;

        // When entId > 0 and the file has its own permissions, the file's link flag decides;
        // otherwise the mount's property does. For example, entId 5 with a file flag of false
        // blocks sharing even if the mount allows it.
        if (entId > 0 && filePermissionProperty != null) {
            if (!filePermissionProperty.isFileLink()) {
                hasShare = false;
            }
        } else {
            if (!property.isFileLink()) {
                hasShare = false;
            }
        }

        if (!hasShare) {
            // entId 0 shows the pay-for-sharing toast; any other value shows the no-right toast.
            if (entId == 0) {
                UtilDialog.showNormalToast(getString(R.string.need_pay_for_sharing_function));
            } else {
                YKUtilDialog.showNoRightToast(getString(R.string.share));
            }
            return;
        }

        final String[] titles = getResources().getStringArray(R.array.filedetail_share_items);
        BottomSheet mSheet = new BottomSheet
                .Builder(getActivity())
                .title(R.string.share)
                .sheet(R.menu.menu_sheet_share)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Link through friend map to 1..5 and index titles with shareAction - 1,
                        // so email gives 3 and titles[2]. The colleagues choice opens member
                        // selection instead and returns early.
                        int shareAction = 0;

                        if (which == R.id.action_colleagues) {
                            Intent intent = new Intent(getActivity(), MemberSelectActivity.class);
                            intent.putExtra("filedata", data);
                            intent.putExtra("mount_id", data.getMountId());
                            intent.putExtra("send_file_type", type);
                            intent.putExtra("check_mode", 3);
                            startActivity(intent);
                            return;
                        } else if (which == R.id.action_link) {
                            shareAction = 1;

                        } else if (which == R.id.action_sms) {
                            shareAction = 2;

                        } else if (which == R.id.action_email) {
                            shareAction = 3;

                        } else if (which == R.id.action_wechat) {
                            shareAction = 4;

                        } else if (which == R.id.action_friend) {
                            shareAction = 5;

                        }

                        String shareTitle = titles[shareAction - 1];
                        Intent intent = new Intent(getActivity(), LinkSettingActivity.class);
                        intent.putExtra("shareAction", shareAction);
                        intent.putExtra("shareTitle", shareTitle);
                        intent.putExtra("filedata", data);
                        intent.putExtra("mount_property_data", compareMount.getPropertyData());
                        intent.putExtra("org_id", compareMount.getOrgId());
                        intent.putExtra("ent_id", compareMount.getEntId());

                        startActivity(intent);


                    }
                })
                .grid()
                .build();


        Menu menu = mSheet.getMenu();

        // The colleagues entry is hidden when entId is 0 or the org type is 20.
        if (compareMount.getEntId() == 0 || compareMount.getOrgType() == 20) {
            menu.findItem(R.id.action_colleagues).setVisible(false);
        }

        mSheet.show();
    }

    /**
     * Called from the download thread, so the error is posted to the UI thread; it is skipped if
     * the fragment is already detached.
     */
    protected void onInnerServerError() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onError(R.string.yk_file_preview_error_inner_server);
            }
        });
    }

    /**
     * Same pattern as onInnerServerError, but shows the general download error text.
     */
    protected void onDownloadError() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onError(R.string.tip_download_occur_error);
            }
        });
    }

    /**
     * Used only on the failure path, where a close exception would hide the original download
     * error.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Receives a percent from 0 to 100 on the download thread.
     */
    protected abstract void onDownloadProgress(int downloadProgress);

    /**
     * Called on the download thread after the file has been encrypted into filePath.
     */
    protected abstract void openFile(String filePath);
}
