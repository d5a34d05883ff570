/*
 * Lets the user pick a destination folder, or a single file, in the cloud libraries for a move,
 * copy, upload or file-selection request, then carries out that request. onCreate reads the
 * request from the intent and, once read permission is held, builds the views and starts either at
 * the library (mount) list or at the root of the given mount. Choosing a mount or folder goes
 * through openFolder, which asks FileListManager for the listing; the listing comes back through
 * onReceiveCacheData and onReceiveHttpData and fills FolderListAdapter. The OK button checks write
 * permission and then starts an upload or a batch copy/move, whose server reply arrives in
 * onReceivedData and ends the activity with RESULT_OK. mFolderAction selects the behaviour
 * throughout, and mCloudPath with mCloudMountId always name the folder currently shown.
 */
package com.velvovik.cloud.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.FolderListAdapter;
import com.velvovik.cloud.adapter.ShareMountListAdapter;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.data.OperationListData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.file.FileListManager;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.pinnedlist.HeaderListView;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.google.gson.Gson;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Passes itself as the listener for HTTP replies, clicks, folder rows, mount rows and
 * folder-listing callbacks, so every result lands back in this activity.
 */
@NBSInstrumented
public class FolderActivity extends Activity implements HttpEngine.DataListener,
        View.OnClickListener, FolderListAdapter.FileListItemListener, ShareMountListAdapter.OnItemClickListener, FileListManager.FileDataListener {

    /**
     * Trace handle tied to the instrumentation annotation; nothing in this class reads or writes
     * it.
     */
    public NBSTraceUnit _nbs_trace;
    private final String LOG_TAG = "FolderActivity";
    /**
     * mTV_CloudEmpty sits inside the list's empty view and serves as the status line: loading
     * text, error messages, or the empty-folder text.
     */
    private TextView mTV_CloudEmpty, mTv_Title, mTv_PathTitle;

    /**
     * Row that goes up one level; openFolder shows or hides it depending on depth and action.
     */
    private View mView_fileReturnView;

    /**
     * Folder that the copied or moved items come from; onClick compares it with the destination to
     * reject copying or moving into the same folder.
     */
    private String mOriginPath = "";
    private Button mOK_Btn;
    /**
     * Request kind taken from the intent; the code compares it against "move", "copy",
     * "upload_file" and "select_file".
     */
    private String mFolderAction;
    private ListView mLv_FileList;
    private HeaderListView mLv_mountList;
    private FolderListAdapter mFolderAdapter;
    /**
     * Name of the current mount, shown as the path title when its root is open; replaced when
     * another mount is picked.
     */
    private String mCloudName;

    /**
     * Mount of the folder on screen; changes as the user browses, unlike mOriginMountId.
     */
    private int mCloudMountId;
    /**
     * Path of the folder on screen; the empty string means the mount root. Set only by openFolder.
     */
    private String mCloudPath;
    /**
     * Path of the child folder just left with the back action; the next cached listing scrolls to
     * and highlights that entry, then clears this.
     */
    private String mRedirectPath;
    /**
     * Items being copied or moved; sent with the batch request and also used to stop the user from
     * entering one of those folders.
     */
    private ArrayList<FileData> mFullDatas;
    private ShareMountListAdapter mShareMountListAdapter;
    /**
     * When above 0, per-folder permission data is preferred over the mount-level
     * mMountPropertyData, as long as the folder carries any.
     */
    private int mEntId;
    private PropertyData mMountPropertyData;
    private AsyncTask mHttpMountTask;
    private AsyncTask mHttpRequestTask;
    /**
     * Multi-select uploads are refused in onCreate.
     */
    private boolean isMultiSelect;
    private String mFileLink;
    private String mYunkuFileHash;
    private String mUploadFileName;
    /**
     * Picked in onCreate from whichever upload source the bundle holds; onClick switches on it.
     */
    private int mUploadType;
    private static final int UPLOAD_TYPE_FILE_LINK = 0;
    private static final int UPLOAD_TYPE_YUNKU_FILE = 1;
    private static final int UPLOAD_TYPE_FILE_URIS = 2;
    /**
     * Background task that queues the Uri uploads; onDestroy and the cancel button both look at
     * it.
     */
    private AsyncTask mCountTask;
    private Dialog mLoadingDialog;
    private TextView mTextView;
    private ProgressBar mProgressBar;
    private boolean isSameFile = false;
    private View mView;
    /**
     * Destination path of the file being uploaded; the Uri loop overwrites it per file, so after
     * queueing it holds the last file's path, which is used for the redirect.
     */
    private String targetFullpath = "";
    private long mUploadFileSize;
    private ArrayList<Uri> mUris = null;
    /**
     * Entries created during Uri queueing, kept so that cancelling can delete them all again. The
     * queueing task clears and fills it on a background thread.
     */
    private final ArrayList<FileData> mAddedFileList = new ArrayList<>();
    /**
     * Set only when the user cancels Uri queueing; onDestroy uses it to tell a user cancel apart
     * from the activity just closing.
     */
    private AsyncTask mCancelTask;
    private AsyncTask mUploadYunkuFileTask;
    private AsyncTask mUploadByLinkTask;
    /**
     * Mount of the source items, kept apart from mCloudMountId because that value changes while
     * the user browses.
     */
    private int mOriginMountId;
    /**
     * Set after an invalid-resource error disabled OK; the next openFolder restores the button.
     */
    private boolean isError;

    /**
     * Switches the screen to the file list for the given folder and requests its contents. Results
     * arrive asynchronously in onReceiveCacheData and onReceiveHttpData.
     */
    private void openFolder(String cloudPath, int cloudMountId) {

        // Re-enables OK before loading, so an invalid-resource error on one folder does not block
        // the next one.
        if (isError) {
            resumeViewFromErrorStat();
        }

        changeShowView(true);

        mTV_CloudEmpty.setText(R.string.tip_is_loading);

        // Before the first adapter exists the list is emptied so the empty view shows the loading
        // text.
        if (mFolderAdapter == null)
            mLv_FileList.setAdapter(null);

        // At the root the mount name is the title, and the return row appears only for the actions
        // that began at the mount list, because going back from the root returns there.
        boolean isRoot = TextUtils.isEmpty(cloudPath);

        if (!isRoot) {
            setPathTitle(Util.getNameFromPath(cloudPath));
            mView_fileReturnView.setVisibility(View.VISIBLE);
        } else {
            setPathTitle(mCloudName);
            mView_fileReturnView.setVisibility(mFolderAction.equals("upload_file") ||
                    mFolderAction.equals("copy") || mFolderAction.equals("select_file") ? View
                    .VISIBLE : View.GONE);
        }

        // Stored before the request is made so onReceiveHttpData can drop replies meant for a
        // folder the user has already left.
        mCloudMountId = cloudMountId;
        mCloudPath = cloudPath;

        // Stops any pending listing or mount refresh so its reply does not overwrite this folder.
        cancelAllTask();
        // The flag argument is 0 for select_file and 1 for every other action; this activity is
        // passed as the FileDataListener that gets the results.
        FileListManager.getInstance().getFileListData(this, cloudPath, cloudMountId, mFolderAction.equals(
                "select_file") ? 0 : 1, this);
    }

    public String getRedirectPath() {
        return mRedirectPath;
    }


    /**
     * The path title shows the folder name, the mount name at root, or the "select a library"
     * prompt on the mount list.
     */
    private void setPathTitle(String title) {
        mTv_PathTitle.setText(title);
    }

    public void setRedirectPath(String redirectPath) {
        mRedirectPath = redirectPath;
    }

    /**
     * Builds the adapter on the first listing only; later listings reuse it through setList. The
     * last argument tells the adapter whether this is file selection.
     */
    public void initCloudFileList(ArrayList<FileData> folderList) {
        mFolderAdapter = new FolderListAdapter(FolderActivity.this, folderList, this, mFolderAction.equals
                ("select_file"));
        mLv_FileList.setAdapter(mFolderAdapter);
    }

    /**
     * On close, stops the listing requests and every upload task still held.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelAllTask();

        // If Uri queueing is still running, it is stopped and the pool paused by doUploadAction is
        // resumed. Unless the user had cancelled, addUploadingFiles is still called, as the task's
        // own onPostExecute would have done.
        if (mCountTask != null && mCountTask.getStatus() != AsyncTask.Status.FINISHED) {
            mCountTask.cancel(true);

            if (GKApplication.getInstance().poolManagerIsPause()) {
                GKApplication.getInstance().resumePoolManager();
            }

            if (mCancelTask == null) {
                FileDataBaseManager.getInstance().addUploadingFiles();
            }
        }

        if (mCancelTask != null) {
            mCancelTask.cancel(true);
        }

        if(mUploadByLinkTask != null){
            mUploadByLinkTask.cancel(true);
        }

        if(mUploadYunkuFileTask != null){
            mUploadYunkuFileTask.cancel(true);
        }
    }

    /**
     * Cancels only the folder listing and the mount refresh; copy, move and upload tasks are
     * separate and are cancelled in onDestroy.
     */
    private void cancelAllTask() {
        FileListManager.getInstance().cancelFolderTask();
        if (mHttpMountTask != null) {
            mHttpMountTask.cancel(true);
        }
    }


    /**
     * Each return from this method is preceded by activityCreateEndIns, to match the startTracing
     * call at the top.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // Fades in here; the overridden finish plays the matching fade-out.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.hold);
        setContentView(R.layout.folder_view);

        Intent intent = getIntent();

        mOriginPath = intent.getStringExtra("originPath");
        mFolderAction = intent.getStringExtra("folder_action");
        mCloudName = intent.getStringExtra("name");
        // A missing mount id becomes 0; mOriginMountId keeps this first value for copy and move.
        mCloudMountId = intent.getIntExtra("mount_id", 0);
        mOriginMountId = mCloudMountId;
        mFullDatas = intent.getParcelableArrayListExtra("filedatas");
        mEntId = intent.getIntExtra("ent_id", 0);
        mMountPropertyData = intent.getParcelableExtra("mount_property_data");

        // The upload sources are read only for upload_file; the other actions ignore the bundle.
        if (mFolderAction.equals("upload_file")) {
            isMultiSelect = intent.getBooleanExtra("select_multiple", false);

            Bundle params = intent.getBundleExtra("bundle_params");

            if (params != null) {
                mUris = params.getParcelableArrayList("upload_uris");
                mFileLink = params.getString("link");
                mYunkuFileHash = params.getString("filehash");
                mUploadFileName = params.getString("filename");
                mUploadFileSize = params.getLong("filesize", 0);
            }

            // The checks run in order, so a later source overrides an earlier one. For example, a
            // bundle with both "link" and "filehash" ends up as UPLOAD_TYPE_YUNKU_FILE.
            if (mUris != null) {
                mUploadType = UPLOAD_TYPE_FILE_URIS;
            }

            if (mFileLink != null) {
                mUploadType = UPLOAD_TYPE_FILE_LINK;
            }

            if (mYunkuFileHash != null) {
                mUploadType = UPLOAD_TYPE_YUNKU_FILE;
            }

            // A multi-select upload shows the unsupported toast and closes before any view is set
            // up.
            if (isMultiSelect) {
                UtilDialog.showNormalToast(R.string.unsupport_function);
                finish();
                NBSAppInstrumentation.activityCreateEndIns();
                return;
            }
        }

        // Views are built only when read permission is already held. Otherwise setup waits for
        // onRequestPermissionsResult with REQUESTCODE_PERMISSION_REQUEST_READ, and if that is denied
        // the layout stays unpopulated.
        boolean hasPermission = YKUtil.checkPermission(FolderActivity.this, new String[]{android.Manifest.permission
                .READ_EXTERNAL_STORAGE}, Constants.REQUESTCODE_PERMISSION_REQUEST_READ);

        if (hasPermission) {
            setupViews();
            bindView();
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Only the first grant result is checked. When it is granted, this runs the same view setup
     * that onCreate skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case Constants.REQUESTCODE_PERMISSION_REQUEST_READ:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupViews();
                    bindView();
                }
                break;
        }
    }

    /**
     * Finds and wires the views. OK is hidden for select_file because a file is chosen by tapping
     * it, not by confirming a folder.
     */
    private void setupViews() {
        mTv_Title = (TextView) findViewById(R.id.folder_title_tv);
        mTv_PathTitle = (TextView) findViewById(R.id.folder_path_title_tv);
        mOK_Btn = (Button) findViewById(R.id.folder_ok_btn);
        mOK_Btn.setOnClickListener(this);
        mOK_Btn.setVisibility(mFolderAction.equals("select_file") ? View.GONE : View.VISIBLE);
        ImageButton imageBtnCancel = (ImageButton) findViewById(R.id.folder_cancel_imgbtn);
        imageBtnCancel.setOnClickListener(this);

        mLv_FileList = (ListView) findViewById(R.id.list);
        mLv_mountList = (HeaderListView) findViewById(R.id.pinned_list);

        View empty = findViewById(R.id.empty_ll);
        mLv_FileList.setEmptyView(empty);

        mView_fileReturnView = findViewById(R.id.file_list_return);
        mView_fileReturnView.setOnClickListener(this);
        // Hidden until openFolder decides whether going up is possible.
        mView_fileReturnView.setVisibility(View.GONE);

        mTV_CloudEmpty = (TextView) empty.findViewById(R.id.empty);
        mTV_CloudEmpty.setText(R.string.tip_is_loading);
    }

    /**
     * Upload, copy and select start at the mount list. Move opens the root of the mount given in
     * the intent directly.
     */
    private void bindView() {
        setRootTitle();

        if (mFolderAction.equals("upload_file") || mFolderAction.equals("copy") ||
                mFolderAction.equals("select_file")) {
            bindMountView();
        } else {
            openFolder("", mCloudMountId);
        }
    }

    /**
     * Shows the mount list, first filled from the local database and then refreshed from the
     * server.
     */
    private void bindMountView() {

        cancelAllTask();

        switch (mFolderAction) {
            case "upload_file":
                setPathTitle(getString(R.string.select_library_to_upload));
                break;
            case "select_file":
                setPathTitle(getString(R.string.select_library_to_select_file));
                break;
            case "copy":
                setPathTitle(getString(R.string.select_library_to_copy));
                break;
        }

        // OK stays hidden until a mount is picked, because no destination folder is chosen yet.
        mOK_Btn.setVisibility(View.GONE);
        mTV_CloudEmpty.setText(R.string.tip_is_loading);

        final SparseArray<ArrayList<CompareMount>> list = MountDataBaseManager.getInstance().getMountsGroupByEntName();
        ArrayList<CompareMount> shortCuts = MountDataBaseManager.getInstance().getShortCutsMounts();
        ArrayList<EntData> allEntData = MountDataBaseManager.getInstance().getAllEnts(true);

        // The group under key 0 is kept only for copy; every other action drops it before the
        // adapter sees it.
        if (!mFolderAction.equals("copy")) {
            list.remove(0);
        }

        mShareMountListAdapter = new ShareMountListAdapter(FolderActivity.this, list, allEntData, shortCuts, FolderActivity.this);
        mLv_mountList.setAdapter(mShareMountListAdapter);
        changeShowView(false);
        mTV_CloudEmpty.setText("");

        // Refreshes mounts in the background. The result is read as a Boolean; on success the list
        // is reread from the database and the same key-0 rule is applied, and on failure the local
        // list stays.
        mHttpMountTask = new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... params) {
                return YKHttpEngine.getInstance().getAccountMountsInfo();
            }

            @Override
            protected void onPostExecute(Object params) {
                boolean isSuccess = (Boolean) params;

                if (isSuccess) {
                    final SparseArray<ArrayList<CompareMount>> list = MountDataBaseManager.getInstance().getMountsGroupByEntName();
                    ArrayList<CompareMount> shortCuts = MountDataBaseManager.getInstance().getShortCutsMounts();
                    ArrayList<EntData> allEntData = MountDataBaseManager.getInstance().getAllEnts(true);

                    if (!mFolderAction.equals("copy")) {
                        list.remove(0);
                    }

                    mShareMountListAdapter.setMountList(list, allEntData, shortCuts);
                }
            }
        }.execute();
    }

    /**
     * Handles replies for copy/move, offline creation, add-file and create-folder. In each case
     * null data means the server was not reached, code 200 sets RESULT_OK and closes, and any
     * other code shows the server's message while staying open.
     */
    @Override
    public void onReceivedData(int apiId, Object data, int errorType) {
        // The loading dialog is dismissed before the network check, so it also closes when the
        // network is unavailable.
        if (apiId == YKHttpEngine.API_ID_COPY_MOVE || apiId == YKHttpEngine.API_ID_CREATE_OFFLINE ||
                apiId == YKHttpEngine.API_ID_ADD_FILE || apiId == YKHttpEngine.API_ID_CREATE_FOLDER) {
            UtilDialog.dismissLoadingDialog(FolderActivity.this);
        }

        // With ERROR_NETWORK_UNAVAILABLE no toast is shown and no result is set; the screen simply
        // stays open.
        if (errorType == HttpEngine.ERROR_NETWORK_UNAVAILABLE)
            return;

        if (apiId == YKHttpEngine.API_ID_COPY_MOVE) {
            if (data != null) {
                // Copy/move replies are OperationListData, offline creation replies are BaseData,
                // and add-file and create-folder replies are FileOperationData, which reports
                // errors through getErrnoMsg.
                OperationListData datas = (OperationListData) data;

                if (datas.getCode() == 200) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    UtilDialog.showNormalToast(datas.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        } else if (apiId == YKHttpEngine.API_ID_CREATE_OFFLINE) {
            if (data != null) {
                BaseData baseData = (BaseData) data;

                if (baseData.getCode() == 200) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    UtilDialog.showNormalToast(baseData.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        } else if (apiId == YKHttpEngine.API_ID_ADD_FILE) {
            if (data != null) {
                FileOperationData baseData = (FileOperationData) data;

                if (baseData.getCode() == 200) {
                    setResult(Activity.RESULT_OK);
                    YKUtilDialog.showSuccessToast(getString(R.string.save));
                    finish();
                } else {
                    UtilDialog.showNormalToast(baseData.getErrnoMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        } else if (apiId == YKHttpEngine.API_ID_CREATE_FOLDER) {
            if (data != null) {
                FileOperationData baseData = (FileOperationData) data;

                if (baseData.getCode() == 200) {
                    setResult(Activity.RESULT_OK);

                    // With code 200, a state other than 1 shows a fixed notice instead of the
                    // success toast. RESULT_OK is still set and the activity still closes.
                    if (baseData.getState() != 1) {
                        UtilDialog.showNormalToast("此文件的服务器缓存已被清理");
                    } else {
                        YKUtilDialog.showSuccessToast(getString(R.string.text_save));
                    }

                    finish();
                } else {
                    UtilDialog.showNormalToast(baseData.getErrnoMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }


    /**
     * Sets the heading from the action; any other action leaves the layout's heading unchanged.
     */
    public void setRootTitle() {
        if (mFolderAction.equals("move")) {
            mTv_Title.setText(R.string.tip_where_move_to);
        } else if (mFolderAction.equals("copy")) {
            mTv_Title.setText(R.string.tip_where_copy_to);
        } else if (mFolderAction.equals("upload_file")) {
            mTv_Title.setText(R.string.tip_where_upload_to);
        } else if (mFolderAction.equals("select_file")) {
            mTv_Title.setText(R.string.select_file);
        }
    }


    /**
     * OK checks write permission on the current folder and then starts the action. Cancel closes
     * without a result, and the return row goes up one level.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();

        if (id == R.id.folder_ok_btn) {
            // The folder's own permission data comes from the local file database; when there is
            // no record, the mount's permission applies.
            FileData folderData = FileDataBaseManager.getInstance().getFileByPath(mCloudPath, mCloudMountId);
            boolean canWriteToFolder ;

            if(folderData != null){
                PropertyData entPropertyData =  folderData.getPermissionPropertyData();
                // Example: with mEntId 0, the mount-level permission decides even if the folder
                // record carries its own.
                if(mEntId > 0 && entPropertyData != null){
                    canWriteToFolder = entPropertyData.isFileWrite();
                }else {
                    canWriteToFolder = mMountPropertyData.isFileWrite();
                }

            }else{
                canWriteToFolder = mMountPropertyData.isFileWrite();
            }

            // The toast names the blocked action. For select_file the label stays empty, though OK
            // is hidden in that mode.
            if (!canWriteToFolder) {
                String doName = "";
                if(mFolderAction.equals("move")){
                    doName = getString(R.string.move);
                }else if(mFolderAction.equals("copy")){
                    doName = getString(R.string.copy);
                }else if(mFolderAction.equals("upload_file")){
                    doName = getString(R.string.upload);
                }

                YKUtilDialog.showNoRightToThisFolderToast(doName);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            if (mFolderAction.equals("upload_file")) {
                switch (mUploadType) {
                    case UPLOAD_TYPE_YUNKU_FILE:
                        // The destination is the current path followed by the file name. If that
                        // path already exists, the user confirms first and the upload goes ahead
                        // with the existing-file flag set to true.
                        targetFullpath = mCloudPath + mUploadFileName;

                        if (FileDataBaseManager.getInstance().fileExist(targetFullpath, mCloudMountId)) {
                            YKUtilDialog.showDialogSameFileExist(FolderActivity.this, new CallBack() {
                                @Override
                                public void call() {
                                    doUploadYunkuFile(true);
                                }
                            }, false);

                            NBSActionInstrumentation.onClickEventExit();
                            return;
                        }

                        doUploadYunkuFile(false);

                        break;

                    case UPLOAD_TYPE_FILE_URIS:
                        // Stops at the first name that already exists and asks once; confirming
                        // uploads every Uri. Example: with three Uris where the second clashes,
                        // one dialog appears and confirming queues all three.
                        for (Uri uri : mUris) {
                            targetFullpath = mCloudPath + UtilFile.getFileName(FolderActivity.this, uri);

                            if (FileDataBaseManager.getInstance().fileExist(targetFullpath, mCloudMountId)) {
                                YKUtilDialog.showDialogSameFileExist(FolderActivity.this, new CallBack() {
                                    @Override
                                    public void call() {
                                        doUploadAction();
                                    }
                                }, false);

                                NBSActionInstrumentation.onClickEventExit();
                                return;
                            }
                        }

                        doUploadAction();

                        break;

                    case UPLOAD_TYPE_FILE_LINK:
                        // Link uploads skip the existing-name check.
                        doUploadByLink();
                        break;
                }

            } else {

                String destPath = mCloudPath;

                // Blocks only an exact match of both path and mount. Example: origin "a/" on mount
                // 5 with destination "a/" on mount 5 is refused, while the same path on mount 6
                // goes ahead.
                if (mOriginPath != null && mOriginPath.equals(destPath) && mOriginMountId == mCloudMountId) {
                    UtilDialog.showNormalToast(R.string.tip_target_path_is_same_with_orginpath);
                } else {
                    doCopyOrMove();
                }
            }
        } else if (id == R.id.folder_cancel_imgbtn) {
            finish();
        } else if (id == R.id.file_list_return) {
            onBackEvent();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Creates the offline download in the current folder with this activity as listener. The
     * loading dialog is bound to the task, and the reply comes through onReceivedData.
     */
    private void doUploadByLink() {
        mUploadByLinkTask = YKHttpEngine.getInstance().createOffline(mCloudMountId,mCloudPath,mUploadFileName,mFileLink,"",this);
        UtilDialog.showDialogLoading(FolderActivity.this,getString(R.string.tip_is_handling),mUploadByLinkTask);
    }

    /**
     * isExistFile is true only when reached from the same-file confirmation. This activity is
     * passed both as context and as listener.
     */
    private void doUploadYunkuFile(boolean isExistFile) {
        mUploadYunkuFileTask = YKHttpEngine.getInstance().addFileAsync(isExistFile,mCloudMountId,targetFullpath,mYunkuFileHash,mUploadFileSize, this,this);
        UtilDialog.showDialogLoading(FolderActivity.this,getString(R.string.tip_is_handling),mUploadYunkuFileTask);
    }


    /**
     * Queues every picked Uri for upload in the background while a modal dialog counts progress.
     * The shared pool is paused during queueing and resumed on finish or cancel.
     */
    @SuppressLint("StaticFieldLeak")
    private void doUploadAction() {

        // Pausing is skipped when the pool is already paused, so the resume calls below do not
        // resume a pause made elsewhere.
        if (!GKApplication.getInstance().poolManagerIsPause()) {
            GKApplication.getInstance().pausePoolManager();
        }

        mView = getLayoutInflater().inflate(R.layout.loading_view, null);

        mLoadingDialog = new AlertDialog.Builder(FolderActivity.this)
                .setTitle(getString(R.string.upload_handler))
                .setView(mView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (GKApplication.getInstance().poolManagerIsPause()) {
                            GKApplication.getInstance().resumePoolManager();
                        }

                        // Cancelling stops the queueing task, deletes every entry recorded so far
                        // on a background thread, and shows a "canceling" dialog until the
                        // deletion ends.
                        if (mCountTask != null) {
                            mCountTask.cancel(true);

                            mCancelTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    for (FileData fileData : mAddedFileList) {
                                        FileDataBaseManager.getInstance().deleteFile(fileData);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    UtilDialog.dismissLoadingDialog(FolderActivity.this);
                                }
                            }.execute();

                            UtilDialog.showDialogLoading(FolderActivity.this, getString(R.string.tip_is_canceling), false);
                        }
                    }
                })
                .setCancelable(false)
                .create();

        mTextView = (TextView) mView.findViewById(R.id.loading_view_progress_tv);
        mTextView.setVisibility(View.VISIBLE);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);

        mLoadingDialog.show();

        mCountTask = new AsyncTask<Void, Integer, Integer>() {
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Progress shows how many files have been queued successfully so far.
                if (mLoadingDialog != null) {
                    mTextView.setText(String.format(getString(R.string.format_files_in_upload_queue), values[0]));
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int successCount = 0;

                // Every Uri gets a record whether or not preUploadFile succeeded, so a cancel
                // removes all of them. Example: with three Uris where two succeed, progress shows
                // 1 then 2, and the task returns 2.
                mAddedFileList.clear();

                for (Uri uri : mUris) {
                    boolean success = FileDataBaseManager.getInstance().preUploadFile(FolderActivity.this, uri,
                            mCloudMountId, mCloudPath, false, Util.getUnixDateline(), "");

                    targetFullpath = mCloudPath + UtilFile.getFileName(FolderActivity.this, uri);

                    FileData fileData = new FileData();
                    fileData.setMountId(mCloudMountId);
                    fileData.setUpFullpath(mCloudPath);
                    fileData.setFullpath(targetFullpath);
                    mAddedFileList.add(fileData);

                    if (success) {
                        successCount++;
                        publishProgress(successCount);
                    }
                }

                return successCount;
            }

            // Resumes the pool, hands the queued files to addUploadingFiles and reports the count.
            // When at least one succeeded, FileListActivity opens on the last file's path; the
            // activity closes in both cases.
            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);

                if (GKApplication.getInstance().poolManagerIsPause()) {
                    GKApplication.getInstance().resumePoolManager();
                }

                FileDataBaseManager.getInstance().addUploadingFiles();

                UtilDialog.showNormalToast(String.format(getString(R.string.tip_upload_selected_file_list), integer));
                mLoadingDialog.dismiss();

                if (integer > 0) {
                    Intent intent = new Intent(FolderActivity.this, FileListActivity.class);
                    intent.putExtra("fullpath", targetFullpath);
                    intent.putExtra("mount_id", mCloudMountId);
                    intent.putExtra("is_redirect", true);
                    FolderActivity.this.startActivity(intent);
                    DebugFlag.logBugTracer("-------->Loop to MainViewActivity");
                }

                finish();
            }
        }.execute();
    }

    /**
     * Starts a batch copy or move of mFullDatas from the origin mount into the current folder. The
     * loading dialog is bound to the task, and the reply arrives in onReceivedData.
     */
    private void doCopyOrMove() {
        String loadingMsg;

        if (mFolderAction.equals("copy")) {
            loadingMsg = getString(R.string.tip_is_copying);
        } else {
            loadingMsg = getString(R.string.tip_is_moving);
        }

        // Any action other than copy or move leaves mHttpRequestTask at its previous value.
        if (mFolderAction.equals("copy")) {
            mHttpRequestTask = YKHttpEngine.getInstance().fileBatchCopy(this, mOriginMountId, mFullDatas, mCloudMountId, mCloudPath);
        } else if (mFolderAction.equals("move")) {
            mHttpRequestTask = YKHttpEngine.getInstance().fileBatchMove(this, mOriginMountId, mFullDatas, mCloudMountId, mCloudPath);
        }

        UtilDialog.showDialogLoading(FolderActivity.this, loadingMsg, mHttpRequestTask);
    }

    /**
     * Goes up one folder, or back to the mount list from a root. Paths made only of slashes count
     * as root.
     */
    private void onBackEvent() {
        String cloudPath = mCloudPath;

        if (cloudPath.replace("/", "").equals("")) {
            bindMountView();
            mView_fileReturnView.setVisibility(View.GONE);
            if (mFolderAdapter != null) {
                mFolderAdapter.clearList();
            }
        } else {
            // The folder being left is recorded so the parent listing can scroll to it and
            // highlight it.
            setRedirectPath(cloudPath);
            cloudPath = Util.getParentPath(cloudPath);

            // A non-empty parent gets a trailing "/"; an empty parent stays empty, so the mount
            // root opens.
            if (!TextUtils.isEmpty(cloudPath)) {
                cloudPath += "/";
            }

            openFolder(cloudPath, mCloudMountId);
        }
    }

    /**
     * Every way of closing plays the fade-out that pairs with the fade-in in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.abc_fade_out);
    }


    /**
     * 不在网盘根目录，或处于上传、复制、选择文件时，列表顶部显示返回上一级的头部项
     */
    public boolean shouldShowHead() {
        // Also called on each listing to decide whether the back header row is prepended.
        return !TextUtils.isEmpty(mCloudPath.replace("/", "")) || mFolderAction.equals("upload_file") ||
                mFolderAction.equals("copy") || mFolderAction.equals("select_file");
    }

    /**
     * Tells the application this screen is in front; onPause reports the opposite.
     */
    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        GKApplication.getInstance().activityResumed();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GKApplication.getInstance().activityPaused();
    }


    /**
     * A tap on the row body moves up for the header row and opens directories (dir 1). Other files
     * are ignored there. A tap on any other view inside the row offers to return that file to the
     * caller.
     */
    @Override
    public void onItemClick(FolderListAdapter adapter, View v, int pos) {
        Object obj = adapter.getItem(pos);
        int id = v.getId();

        if (id == R.id.folder_item_ll) {
            if (obj instanceof FileData) {
                FileData fileData = (FileData) obj;

                if (fileData.isHeader()) {
                    onBackEvent();
                } else {
                    if (fileData.getDir() == 1) {
                        boolean canEnter;

                        if (mFolderAction.equals("copy") ||
                                mFolderAction.equals("move")) {
                            // For copy and move, a folder that is itself one of the items being
                            // moved cannot be entered on the origin mount. Because it cannot be
                            // entered, its subfolders cannot be reached from here either.
                            for (FileData item : mFullDatas) {
                                if (item.getFullpath().equals(fileData.getFullpath()) && fileData.getMountId() == mOriginMountId) {
                                    if (mFolderAction.equals("copy")) {
                                        UtilDialog.showNormalToast(R.string.tip_cant_copy_to_son_folder);
                                    } else if (mFolderAction.equals("move")) {
                                        UtilDialog.showNormalToast(R.string.tip_cant_move_to_son_folder);
                                    }

                                    return;
                                }
                            }
                        }

                        PropertyData propertyData = fileData.getPermissionPropertyData();

                        // Entering needs read or preview permission, taken from the folder when
                        // mEntId is above 0 and the folder carries permission data, and from the
                        // mount otherwise.
                        if (mEntId > 0 && propertyData != null) {
                            canEnter = propertyData.isFileRead() || propertyData.isFilePreview();
                        } else {
                            canEnter = mMountPropertyData.isFileRead() || mMountPropertyData.isFilePreview();
                        }

                        if (!canEnter) {
                            YKUtilDialog.showNoRightToast(getString(R.string.view_this_folder));
                        } else {
                            openFolder(fileData.getFullpath(), fileData.getMountId());
                        }
                    }
                }
            }

        } else {
            // The chosen file goes back to the caller as a JSON string under
            // "file_data_jsonstring", with keys mount_id, hash, filehash, filename and filesize.
            final FileData fileData = (FileData) obj;

            DialogHelper.build(FolderActivity.this)
                    .setTitle(getString(R.string.tip))
                    .setMessage(String.format(getString(R.string.tip_sure_to_send_this_file_format), fileData.getFilename()))
                    .setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                        @Override
                        public void onClick(DialogInterface dialog) {
                            Intent intent = new Intent();
                            HashMap<String, Object> hashMap = new HashMap<>();
                            hashMap.put("mount_id", fileData.getMountId());
                            hashMap.put("hash", fileData.getUuidHash());
                            hashMap.put("filehash", fileData.getFilehash());
                            hashMap.put("filename", fileData.getFilename());
                            hashMap.put("filesize", fileData.getFilesize());

                            Gson gson = new Gson();
                            // The map is serialized through the instrumentation wrapper around
                            // Gson's toJson.
                            String json = NBSGsonInstrumentation.toJson(gson, hashMap);
                            intent.putExtra("file_data_jsonstring", json);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    })
                    .setOnNegativeListener(null)
                    .create()
                    .show();
        }
    }

    /**
     * true shows the file list and hides the mount list; false does the reverse. The null checks
     * let it run before setupViews has bound the views.
     */
    private void changeShowView(boolean needCode) {
        if (mLv_mountList != null)
            mLv_mountList.setVisibility(needCode ? View.GONE : View.VISIBLE);

        if (mLv_FileList != null)
            mLv_FileList.setVisibility(needCode ? View.VISIBLE : View.GONE);
    }

    /**
     * Picking a mount switches the name, enterprise id and permission data to that mount, shows OK
     * again unless selecting a file, and opens the mount root.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int section, int rowNum, long id) {
        CompareMount compareMount = (CompareMount) mShareMountListAdapter.getRowItem(section, rowNum);

        if (compareMount != null) {
            mCloudName = compareMount.getOrgName();
            mEntId = compareMount.getEntId();
            mMountPropertyData = compareMount.getPropertyData();
            mOK_Btn.setVisibility(mFolderAction.equals("select_file") ? View.GONE : View.VISIBLE);
            openFolder("", compareMount.getMountId());
        }
    }

    /**
     * Applies a cached listing on the UI thread. Unlike the HTTP callback, it does not check which
     * folder the listing belongs to.
     */
    @Override
    public void onReceiveCacheData(final ArrayList<FileData> fileDatas) {
        FolderActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The header row is added only to a non-empty list, so an empty folder still shows
                // the empty view and its status text.
                if (shouldShowHead() && fileDatas.size() > 0)
                    fileDatas.add(0, FileData.createHeadData());

                if (mFolderAdapter == null) {
                    initCloudFileList(fileDatas);
                } else {
                    mFolderAdapter.setList(fileDatas);
                    mFolderAdapter.notifyDataSetChanged();

                    // Only an existing adapter applies the redirect, so the first listing after
                    // opening never highlights anything.
                    if (!TextUtils.isEmpty(getRedirectPath())) {
                        for (int i = 0; i < fileDatas.size(); i++) {
                            FileData fileData = fileDatas.get(i);

                            if (fileData.getFullpath().equals(getRedirectPath())) {
                                setRedirectPath("");

                                mLv_FileList.setSelection(i);
                                mFolderAdapter.setHighlightItemString(fileData.getFullpath());
                                break;
                            }

                        }
                    }
                }
            }
        });

    }

    /**
     * Applies a server listing on the UI thread, but only if it is for the folder currently shown;
     * a reply for a folder already left is dropped.
     */
    @Override
    public void onReceiveHttpData(final ArrayList<FileData> folderList, final String cloudPath, final int cloudMountId) {
        FolderActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cloudPath.equals(mCloudPath) && mCloudMountId == cloudMountId) {
                    if (shouldShowHead() && folderList.size() > 0) {
                        folderList.add(0, FileData.createHeadData());
                    }

                    mFolderAdapter.setList(folderList);
                    mFolderAdapter.notifyDataSetChanged();
                }

                // The status text switches from loading to the empty-folder wording only while the
                // file list, not the mount list, is on screen.
                if (mLv_mountList != null && mLv_mountList.getVisibility() == View.GONE) {
                    mTV_CloudEmpty.setText(mFolderAction.equals("select_file") ? R.string.empty_folder :
                            R.string.no_more_folder);
                }

            }
        });
    }

    /**
     * Runs on the UI thread. Any error is shown both as a toast and in the empty view; codes in
     * RESOURCE_INVALID_CODES also clear the list and disable OK.
     */
    @Override
    public void onError(final int errorCode, final String errorMsg) {
        FolderActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Constants.RESOURCE_INVALID_CODES.contains(errorCode)) {
                    setInvalidResourceErrorView();
                }

                UtilDialog.showNormalToast(errorMsg);

                mTV_CloudEmpty.setText(errorMsg);
            }
        });
    }

    /**
     * Does nothing before the first adapter exists, so OK is disabled only once a listing has been
     * shown.
     */
    private void setInvalidResourceErrorView() {
        if (mFolderAdapter != null) {
            mFolderAdapter.clearList();
            mOK_Btn.setEnabled(false);
            isError = true;
        }
    }

    /**
     * Called from openFolder when isError is set.
     */
    public void resumeViewFromErrorStat() {
        mOK_Btn.setEnabled(true);
        isError = false;
    }

    @Override
    public void onNetUnable() {
        FolderActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown in the empty view only; the current list stays as it is.
                mTV_CloudEmpty.setText(getString(R.string.tip_net_is_not_available));
            }
        });
    }

    /**
     * A slow request empties the list so the empty view and its status text show.
     */
    @Override
    public void onLongTimeRequest() {
        if (mFolderAdapter != null) {
            mFolderAdapter.clearList();
        }

    }

    /**
     * Records the key for instrumentation and then keeps the default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onRestart, onStart and onStop only add instrumentation calls around the default lifecycle.
     */
    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
