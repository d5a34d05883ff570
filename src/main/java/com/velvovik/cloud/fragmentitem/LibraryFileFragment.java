/*
 * Shows one folder of a mounted library and lets the user browse it, add folders and files, and
 * select entries to copy, move or delete. Mount details arrive through bindMountData. openFolder
 * then records the target path and mount id and asks FileListManager for the listing, passing this
 * fragment. The listing handlers onReceiveCacheData and onReceiveHttpData run their work on
 * mHandler, fill the adapter and scroll to or highlight any pending redirect path. Edit mode
 * (mEditMode 1) swaps the add button for an action mode, and destroying that action mode returns
 * to browse mode. View and add permission checks prefer an entry's own properties when an
 * enterprise id is set, and fall back to the mount's properties otherwise.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FileUploadActivity;
import com.velvovik.cloud.activitys.LibPersonalActivity;
import com.velvovik.cloud.activitys.LibSettingActivity;
import com.velvovik.cloud.activitys.PictureConfirmActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.FileListAdapter;
import com.velvovik.cloud.callhelper.CameraPicTakeHelper;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.file.FileListManager;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.AudioRecordActivity;
import com.velvovik.library.callback.ParamsCallBack;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.transinterface.IMethodManager;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@NBSInstrumented
public class LibraryFileFragment extends FileFragment implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    /**
     * Path of the folder on screen; the empty string means the library root. New folder and upload
     * target paths are formed by appending a name to it, and the parent paths built in this class
     * end in '/'.
     */
    private String mCloudPath = "";
    /**
     * Mount of the folder on screen; openFolder overwrites it, so a redirect can switch mounts.
     */
    private int mCloudMountId;
    private String mCloudName;
    /**
     * Positive button of the open new-folder dialog, captured in onShow. It stays disabled while
     * the typed name is invalid and while a create request is pending.
     */
    private View mBtn_NewFolderOk;
    /**
     * Pending folder-creation request; the dialog's negative button cancels it and drops the
     * reference.
     */
    private AsyncTask mNewFolderTask;
    private MenuItem mSelectAllBtn;
    private MenuItem mCopyBtn;
    private MenuItem mMoveBtn;
    private MenuItem mDeleteBtn;
    /**
     * Mount-level permissions, used when an entry has no permission data of its own or the
     * enterprise id is not positive.
     */
    private PropertyData mMountPropertyData;
    private int mOrgId = 0;
    private int mOrgType;
    /**
     * 0 while browsing, 1 while selecting entries; setEditMode is the only method in this class
     * that changes it.
     */
    private int mEditMode;
    /**
     * True when the hosting activity was started with the is_redirect extra. While set,
     * redirectAndHighLight keeps the redirect path and passes the flag on to the adapter's
     * highlight; onBackEvent clears it.
     */
    private boolean isRedirect;

    /**
     * Scroll positions pushed each time a subfolder is opened. redirectAndHighLight pops the top
     * one when the list returns to a parent, so the parent reopens where it was left.
     */
    private final ArrayList<Integer> mPositionPopStack = new ArrayList<>();
    /**
     * Number of checked rows in edit mode, kept in step by onItemClick and the select-all action;
     * checkSelectAllState compares it with the adapter count.
     */
    private int mSelectedCount;
    private int mEntId;
    /**
     * Created by createPicture and read in onActivityResult to find the captured image; while it
     * is null, a returned photo is ignored.
     */
    private CameraPicTakeHelper mCameraPicHelper;

    /**
     * Copies the mount's id, permissions, name, org, enterprise id, type and member count into
     * fields that the permission checks and menus read later, so it must run before bindView opens
     * a folder.
     */
    public void bindMountData(final CompareMount compareMount) {
        mCloudMountId = compareMount.getMountId();
        mMountPropertyData = compareMount.getPropertyData();
        mCloudName = compareMount.getOrgName();
        mOrgId = compareMount.getOrgId();
        mEntId = compareMount.getEntId();
        mOrgType = compareMount.getOrgType();
        mCount = compareMount.getMemberCount();

        // Discussion is hidden for org type 20, for a mount with at most one member, or when there
        // is no enterprise id. For example, 3 members with enterprise id 7 and another org type
        // keep it shown, while 1 member hides it.
        hideDiscuss = mOrgType == 20
                || mCount <= 1
                || mEntId == 0;
    }

    /**
     * Goes up one level, but only in browse mode; in edit mode the call does nothing.
     */
    public void onBackEvent() {
        if (mEditMode == 0) {
            isRedirect = false;
            String fullPath = mCloudPath;
            // The folder being left becomes the redirect target, so once the parent's listing
            // arrives, redirectAndHighLight finds it and restores the scroll position pushed when
            // it was opened.
            setRedirectPath(fullPath);
            String parentPath = Util.getParentPath(fullPath);
            // Keeps the trailing-slash form used for folder paths: a parent of "docs" becomes
            // "docs/", while an empty parent stays "" and opens the root.
            parentPath += (!TextUtils.isEmpty(parentPath) && !parentPath.endsWith("/") ? "/" : "");
            openFolder(parentPath, mCloudMountId);
        }
    }

    /**
     * Opens the folder that contains the given file and marks the file as the redirect target, so
     * it is scrolled to once the listing loads.
     */
    public void redirectToFile(final String fullPath, int mountId) {
        DebugFlag.logBugTracer("-------->redirectToFile");
        // Clearing the stack makes redirectAndHighLight scroll to the file's own index rather than
        // to a saved position from earlier browsing.
        mPositionPopStack.clear();
        setRedirectPath(fullPath);
        String parentPath = Util.getParentPath(fullPath);

        if (!parentPath.equals("") && !parentPath.endsWith("/")) {
            parentPath = parentPath + "/";
        }

        openFolder(parentPath, mountId);
    }

    /**
     * Opens the given folder directly, with the saved scroll positions discarded and the path
     * recorded as the redirect target.
     */
    public void redirectToFolder(String fullPath, int mountId) {
        mPositionPopStack.clear();
        setRedirectPath(fullPath);
        openFolder(fullPath, mountId);
    }

    @Override
    public void bindView() {
        mPositionPopStack.clear();
        // Without an activity an empty intent is used, so isRedirect reads false and the root
        // folder opens.
        Intent intent = getActivity() != null? getActivity().getIntent() : new Intent();
        isRedirect = intent.getBooleanExtra("is_redirect", false);
        if (isRedirect) {
            dealWithRedirect(intent);
        } else {
            openFolder("", mCloudMountId);
        }

    }

    /**
     * A "dir" extra of 1 means a folder; any other value, including a missing extra, is treated as
     * a file. Both branches use mCloudMountId, so bindMountData has to have run first.
     */
    public void dealWithRedirect(Intent intent) {
        String fullPath = intent.getStringExtra("fullpath");
        if (intent.getIntExtra("dir", 0) == 1) {
            // 是文件夹
            redirectToFolder(fullPath, mCloudMountId);
        }else {
            // 是文件
            redirectToFile(fullPath, mCloudMountId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The trace hooks bracket the superclass's view creation; setHasOptionsMenu lets this
        // fragment add and handle menu items.
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.LibraryFileFragment");
        setHasOptionsMenu(true);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.fragmentitem.LibraryFileFragment");
        return view;
    }


    private void openFolder(String fullPath, int mountId) {
        // Skipped while the fragment is not attached, since the views and activity it uses may not
        // exist.
        if (isAdded()) {
            if (isError) {
                resumeViewFromErrorStat();
            }

            // Resets the loading text and hides all four empty views, so a previous folder's empty
            // state does not show while the new listing loads.
            mTV_CloudEmpty.setText(R.string.tip_is_loading);
            mLibraryEmptyView.setVisibility(View.GONE);
            mFolderEmptyView.setVisibility(View.GONE);
            mInternetEmptyView.setVisibility(View.GONE);
            mInternetFolderEmptyView.setVisibility(View.GONE);

            // openfolder之前先赋值，getFilesDataTask里需要用这些变量
            mCloudMountId = mountId;
            mCloudPath = fullPath;
            hideControl(false);
            // The root shows the library name as title and hides the return view; a subfolder
            // shows its own name.
            boolean isRoot = TextUtils.isEmpty(fullPath);
            String nameFromPath = Util.getNameFromPath(fullPath);
            setActionTitle(isRoot ? mCloudName : nameFromPath);
            mReturnViewInEmpty.setVisibility(isRoot ? View.GONE : View.VISIBLE);
            //取消之前的任务
            cancelGetFilesDataTask();
            FileListManager.getInstance().getFileListData(getActivity(), fullPath, mountId, 0, this);
        }
    }

    /**
     * FileListManager is reached through getInstance, so this cancels whatever task that shared
     * instance currently holds.
     */
    private void cancelGetFilesDataTask() {
        FileListManager.getInstance().cancelFileTask();
    }

    private void checkSelectAllState() {
        // For example, 5 rows with 5 checked ticks select-all; unchecking one leaves a count of 4
        // and clears it.
        mSelectAllBtn.setChecked(mCloudFileAdapter.getCount() == mSelectedCount);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending listing request so no reply is processed for a destroyed fragment.
        cancelGetFilesDataTask();
    }

    public String getFullPath() {
        return mCloudPath;
    }

    public int getMountId() {
        return mCloudMountId;
    }

    public int getOrgId() {
        return mOrgId;
    }

    public int getEditModeState() {
        return mEditMode;
    }

    public String getCloudName() {
        return mCloudName;
    }

    /**
     * Builds the new-folder dialog: the name is validated as it is typed, checked against the
     * local database, then sent to the server, and the dialog closes only after a success reply.
     */
    private void newFolderDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_edit_with_check, null);
        final EditText editText = (EditText) view.findViewById(R.id.dialog_edit);
        editText.setHint(R.string.dialog_new_folder_hint);
        final TextView textView = (TextView) view.findViewById(R.id.dialog_check);
        final TextView doingtextView = (TextView) view.findViewById(R.id.dialog_doing);

        final DialogHelper creater = DialogHelper.build(getActivity())
                .setTitle(getResources().getString(R.string.new_folder))
                .setView(view);

        creater.setOnNegativeListener(new DialogHelper.DialogBtnListener() {
            @Override
            public void onClick(DialogInterface dialog) {
                // Cancels a create request still in flight, so its reply cannot add a folder after
                // the user backed out.
                if (mNewFolderTask != null) {
                    mNewFolderTask.cancel(true);
                    mNewFolderTask = null;
                }
            }
        }).setAutoDismiss(false);

        creater.setOnPositiveListener(new DialogHelper.DialogBtnListener() {
            @Override
            public void onClick(final DialogInterface dialog) {
                doingtextView.setText(R.string.tip_is_creating);
                doingtextView.setVisibility(View.VISIBLE);
                final String dirName = Util.getTrimDirName(editText.getText().toString());
                final String parentFullPath = mCloudPath;
                // The new folder's path is the current path plus the trimmed name and a slash: in
                // "docs/", typing "Plans" gives "docs/Plans/", and at the root it gives "Plans/".
                final String fullPath = parentFullPath + dirName + "/";
                final int mountId = mCloudMountId;
                // A path already in the local database stops the request before any network call
                // and shows the duplicate-name message.
                boolean hasSame = FileDataBaseManager.getInstance().fileExist(fullPath, mountId);

                if (hasSame) {
                    doingtextView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(R.string.tip_same_file_name_exist);
                } else {
                    // Disabled so a second press cannot send a duplicate request; every reply,
                    // success or failure, enables it again.
                    mBtn_NewFolderOk.setEnabled(false);
                    mNewFolderTask = YKHttpEngine.getInstance().addFileAsync(
                            false,
                            mountId,
                            fullPath,
                            "",
                            0L,
                            new HttpEngine.DataListener() {
                                @Override
                                public void onReceivedData(int apiId, Object data, int errorCode) {
                                    mBtn_NewFolderOk.setEnabled(true);
                                    // ERROR_NETWORK_UNAVAILABLE is shown as no network. Only
                                    // API_ID_CREATE_FOLDER replies are processed after that.
                                    if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                                        doingtextView.setText(R.string.tip_net_is_not_available);
                                    } else if (apiId == YKHttpEngine.API_ID_CREATE_FOLDER) {
                                        if (data != null) {
                                            FileOperationData createData = (FileOperationData) data;
                                            // On code 200 the folder is stored locally, the
                                            // server's returned path becomes the redirect target,
                                            // and refresh reloads the list so the new folder is
                                            // scrolled to and highlighted.
                                            if (createData.getCode() == 200) {
                                                dialog.dismiss();
                                                FileData newDirData = new FileData();
                                                newDirData.setFullpath(fullPath);
                                                newDirData.setUpFullpath(Util.getParentPath(fullPath));
                                                newDirData.setDir(1);
                                                newDirData.setMountId(mountId);
                                                newDirData.setFilename(dirName);
                                                newDirData.setUuidHash(createData.getHash());

                                                FileDataBaseManager.getInstance().addFile(newDirData);
                                                setRedirectPath(createData.getFullPath());
                                                refresh();
                                            } else {
                                                // Any other code shows the server's error message
                                                // inside the still-open dialog; a null reply shows a
                                                // connection failure.
                                                doingtextView.setText(createData.getErrnoMsg());
                                            }
                                        } else {
                                            doingtextView.setText(R.string.tip_connect_server_failed);
                                        }
                                    }
                                }
                            }, getActivity());
                }
            }
        });

        creater.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button can only be obtained once the dialog is shown, which is why the text
                // watcher is attached here rather than before show.
                mBtn_NewFolderOk = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                mBtn_NewFolderOk.setEnabled(false);

                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Special characters, expressions and invalid names each produce their own
                        // message under the field; the special-character message takes precedence.
                        boolean isContain = Util.isContainSpecail(s.toString());
                        boolean isContainExpression = Util.isContainExpression(s);
                        boolean isInvalid = Util.isInvalidName(s.toString());

                        if (isContain || isContainExpression) {
                            textView.setText(R.string.tip_name_contain_special_char);
                        } else if (isInvalid) {
                            textView.setText(R.string.tip_name_invalid_folder_name);
                        }

                        textView.setVisibility(isContain || isInvalid || isContainExpression ? View.VISIBLE : View.GONE);
                        // The button is enabled only for a name that passes all three checks and
                        // is not blank once trimmed, so "   " keeps it disabled.
                        mBtn_NewFolderOk.setEnabled(!isContain
                                && !isContainExpression
                                && !TextUtils.isEmpty(s.toString().trim())
                                && !isInvalid
                                && s.length() > 0);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        });

        Dialog dialog = creater.create();

        dialog.show();
        // Opens the keyboard on the name field right after the dialog appears.
        Util.showSoftKeyBoard(getActivity(), editText);
    }

    private void createPicture() {
        // A new helper is made for each capture; onActivityResult asks it for the image uri when
        // REQUESTCODE_TAKE_PIC returns.
        mCameraPicHelper = new CameraPicTakeHelper();
        mCameraPicHelper.createPicture(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // The camera permission result retries the capture once the first permission is
            // granted. A denial does nothing.
            case Constants.REQUESTCODE_PERMISSION_REQUEST_CAMERA:
                // Only the first permission in the result is checked; a denial, or an empty result
                // from a cancelled request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createPicture();
                }
                break;
        }
    }

    private void createAudio() {
        // The names of the current rows are passed to the recorder along with the audio cache
        // root.
        ArrayList<String> fileNameList = getFileNameList();
        Intent audioIntent = new Intent(getActivity(), AudioRecordActivity.class);
        audioIntent.putStringArrayListExtra("extra_audio_filename_list", fileNameList);
        audioIntent.putExtra("extra_aduio_root_path", YKUtilOffline.getAudioCachePath());
        // The result returns under REQUESTCODE_TAKE_AUDIO and is handled in onActivityResult.
        startActivityForResult(audioIntent, Constants.REQUESTCODE_TAKE_AUDIO);
    }

    /**
     * Collects the filename of every row in the adapter, including the header row when present;
     * returns null when the adapter has no list.
     */
    private ArrayList<String> getFileNameList() {
        ArrayList<FileData> datas = mCloudFileAdapter.getList();
        if (datas != null) {
            int size = datas.size();
            ArrayList<String> fileNameList = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                final FileData data = datas.get(i);
                String fileName = data.getFilename();
                fileNameList.add(fileName);
            }
            return fileNameList;
        }
        return null;
    }

    /**
     * Offers the upload types from R.array.upload_file_type and starts FileUploadActivity aimed at
     * the current mount, folder and org.
     */
    private void createFile() {
        final DialogHelper creater = DialogHelper.build(getActivity());
        creater.setList(R.array.upload_file_type).setListItemClickListener(new DialogHelper.ItemClickListener() {
            @Override
            public void onItemClick(int which) {
                Intent intent = new Intent(getActivity(),
                        FileUploadActivity.class);
                intent.putExtra("mount_id", mCloudMountId);
                intent.putExtra("action_type", 3);
                intent.putExtra("path", mCloudPath);
                intent.putExtra("org_id", mOrgId);
                switch (which) {
                    // Item index plus one becomes uploadType, so the first item sends 1 and the
                    // fifth sends 5; any other index sends no uploadType extra.
                    case 0:
                        intent.putExtra("uploadType", 1);

                        break;
                    case 1:
                        intent.putExtra("uploadType", 2);
                        break;
                    case 2:
                        intent.putExtra("uploadType", 3);
                        break;
                    case 3:
                        intent.putExtra("uploadType", 4);
                        break;
                    case 4:
                        intent.putExtra("uploadType", 5);
                        break;
                    default:
                        break;
                }

                startActivity(intent);
            }
        });
        creater.create().show();
    }

    @Override
    public void onItemClick(FileListAdapter adapter, View view, int position) {
        final FileData data = (FileData) adapter.getItem(position);

        // Taps on the row or the return view open, go back or toggle selection; the share and more
        // controls have their own branches, and other views go to the superclass.
        if (view.getId() == R.id.file_item_rl || view.getId() == R.id.file_list_return) {
            // The header row stands for the parent folder and only goes back while browsing; in
            // edit mode it is not selectable.
            if (data.isHeader()) {
                if (this.mEditMode == 0) {
                    onBackEvent();
                }
            } else if (this.mEditMode == 1) {
                // Toggles the row and moves the count by one, then enables copy, move and delete
                // only while at least one row is checked.
                data.setSelected(!data.getSelected());
                mCloudFileAdapter.notifyDataSetChanged();
                if (data.getSelected()) {
                    mSelectedCount++;
                } else {
                    mSelectedCount--;
                }
                if (mSelectedCount > 0) {
                    mDeleteBtn.setEnabled(true);
                    mMoveBtn.setEnabled(true);
                    mCopyBtn.setEnabled(true);
                } else {
                    mDeleteBtn.setEnabled(false);
                    mMoveBtn.setEnabled(false);
                    mCopyBtn.setEnabled(false);
                }
                checkSelectAllState();
            } else {
                PropertyData filePermissionPropertyData = data.getPermissionPropertyData();
                if (data.getDir() == 1) {
                    boolean fold_canview = true;

                    // With a positive enterprise id and the folder's own permission data, that
                    // data decides; otherwise the mount's properties do. Read or preview rights
                    // are enough to open it.
                    if (mEntId > 0 && filePermissionPropertyData != null) {
                        fold_canview = filePermissionPropertyData.isFileRead() || filePermissionPropertyData.isFilePreview();
                    } else {
                        fold_canview = (mMountPropertyData.isFileRead() || mMountPropertyData.isFilePreview());
                    }

                    if (!fold_canview) {
                        YKUtilDialog.showNoRightToast(getString(R.string.view_this_folder));
                    } else {
                        // 当前列表的滚动位置入栈
                        mPositionPopStack.add(mFirstPosition);
                        mCloudFileAdapter.hidePreShowView(false);
                        openFolder(data.getFullpath(), data.getMountId());
                    }
                } else {
                    // Files are opened through the superclass with the enterprise id and mount
                    // permissions, so it can apply its own checks.
                    viewFile(data, mEntId, mMountPropertyData);

                }
            }
        } else if (view.getId() == R.id.file_item_drop_down_control_share) {
            // Share and more actions act on the tapped entry in both modes; the trailing 0 is
            // passed unchanged.
            doShareAction(data, mEntId, mMountPropertyData, 0);
        } else if (view.getId() == R.id.file_item_drop_down_control_more) {
            showMoreAction(data, mEntId, 0);
        } else {
            super.onItemClick(adapter, view, position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Constants.REQUESTCODE_TAKE_AUDIO:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    UtilDialog.showDialogLoading(getActivity(), 
					getString(R.string.tip_is_preparing_for_uploading), null);

                    // preUploadFile runs off the main thread while a loading dialog shows; on
                    // success the file is also added to the uploading list.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            String audioPath = data.getStringExtra("extra_audio_path");
                            Uri uri = UtilFile.getUri(new File(audioPath));
                            boolean isSuccess = FileDataBaseManager.getInstance().preUploadFile(getActivity(), uri, mCloudMountId, mCloudPath, false, 0L, "");
                            if (isSuccess) {
                                FileDataBaseManager.getInstance().addUploadingFiles();
                            } 
                            return isSuccess;
                        }
                        
                        @Override
                        protected void onPostExecute(Boolean result) {
                            super.onPostExecute(result);
                            UtilDialog.dismissLoadingDialog(getActivity());
                            if (result) {
                                // The recorded file's name is worked out again on the main thread
                                // and appended to the current path, so in "docs/" a file named
                                // "rec" becomes "docs/rec"; refresh then highlights it.
                                String audioPath = data.getStringExtra("extra_audio_path");
                                Uri uri = UtilFile.getUri(new File(audioPath));
                                String fileName = UtilFile.getFileName(getActivity(), uri);
                                setRedirectPath(mCloudPath + fileName);
                                refresh();
                            }
                        }
                    }.execute();
                }
                break;
            case Constants.REQUESTCODE_TAKE_PIC:
                if (resultCode == Activity.RESULT_OK) {
                    // Without the helper made by createPicture, the image uri is unknown and the
                    // result is dropped.
                    if (mCameraPicHelper != null) {
                        Intent intent = new Intent(getActivity(), PictureConfirmActivity.class);
                        ArrayList<String> imageUri = new ArrayList<>();
                        String filePath = Util.getRealPathFromURI(mCameraPicHelper.getCameraImageUri());
                        imageUri.add(filePath);
                        intent.putExtra("pic_array_list", imageUri);
                        intent.putExtra("mount_id", mCloudMountId);
                        intent.putExtra("fullpath", mCloudPath);
                        startActivity(intent);
                    }
                }
                break;
            case Constants.REQUESTCODE_END_EDIT_MODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Another screen asked to leave edit mode, so selection ends first; refresh
                    // skips the reload while still in edit mode.
                    setEditMode(0);
                    refresh();
                }
                break;
            case Constants.REQUESTCODE_GET_LIB_SETTING_CHANGED:
                if (resultCode == Activity.RESULT_OK) {
                    // A non-empty returned name replaces the title; the library list is told to
                    // update either way.
                    final String cloudName = data.getStringExtra("name");
                    if (!TextUtils.isEmpty(cloudName)) {
                        setActionTitle(cloudName);
                    }
                    LibraryFragment.notifyLibraryFragment(getActivity(), false);
                }
                break;
        }
    }

    /**
     * Checks the network before offering the add sheet; without a connection only the disconnect
     * dialog shows.
     */
    protected void doAddAction() {
        if (!Util.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
        } else {
            new BottomSheet.Builder(getActivity())
                    .title(R.string.add)
                    .sheet(R.menu.menu_sheet_add)
                    .listener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            // Maps the chosen sheet item to one of four flows: new folder, file
                            // upload, camera capture or audio recording.
                            if (which == R.id.action_folder) {
                                newFolderDialog();
                            } else if (which == R.id.action_file) {
                                createFile();
                            } else if (which == R.id.action_photo) {
                                createPicture();
                            } else if (which == R.id.action_audio) {
                                createAudio();
                            }
                        }
                    })
                    .grid().show();
        }
    }

    /**
     * 刷新当前列表
     */
    @Override
    public void refresh() {
        // Nothing is reloaded before the adapter exists or while entries are selected, so a
        // selection is never replaced under the user. isCloudRefresh stops the cache handler from
        // scrolling back to the top.
        if (mCloudFileAdapter == null || mEditMode == 1) {
            return;
        }

        isCloudRefresh = true;
        openFolder(mCloudPath, mCloudMountId);
    }

    @Override
    protected void initView() {
        // Attaches this fragment's click handler to the add button and the empty-view return
        // button once the superclass has built the views.
        super.initView();
        mBtn_Add.setOnClickListener(this);
        mReturnViewInEmpty.setOnClickListener(this);
    }

    /**
     * Handles the return button and the add button; the instrumentation enter and exit calls wrap
     * both branches.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.file_list_return) {
            onBackEvent();
        } else if (id == R.id.filelist_add_btn) {
            boolean canupload = true;

            // Write permission comes from the current folder's database entry when one exists; at
            // the root, or when the folder is not stored, the mount's setting is used.
            FileData fileByPath = FileDataBaseManager.getInstance().getFileByPath(mCloudPath, mCloudMountId);
            if (fileByPath != null) {
                PropertyData filePermissionPropertyData = fileByPath.getPermissionPropertyData();
                if (mEntId > 0 && filePermissionPropertyData != null) {
                    canupload = filePermissionPropertyData.isFileWrite();
                } else {
                    canupload = mMountPropertyData.isFileWrite();
                }

            } else {
                canupload = mMountPropertyData.isFileWrite();
            }

            if (!canupload) {
                YKUtilDialog.showNoRightToast(getString(R.string.add_file));
            } else {
                doAddAction();
            }

        } 
        NBSActionInstrumentation.onClickEventExit();
    }

    public String getRedirectPath() {
        return mRedirectPath;
    }

    /**
     * Scans the listing for the redirect path and stops at the first match. A saved scroll
     * position, if any, takes priority over the match's own index.
     */
    public void redirectAndHighLight(ArrayList<FileData> list) {
        for (int index = 0; index < list.size(); index++) {
            final FileData fileData = list.get(index);
            if (fileData.getFullpath().equals(getRedirectPath())) {
                // Outside a redirect launch the path is cleared at once, so later reloads do not
                // jump back to this entry.
                if (!isRedirect) {
                    setRedirectPath("");
                }

                // For example, with saved positions [4, 12] the list scrolls to 12, leaving [4],
                // and the highlight is not flagged as a redirect.
                if (mPositionPopStack.size() > 0) {
                    int i = mPositionPopStack.size() - 1;
                    index = mPositionPopStack.get(i);
                    mLv_FileList.setSelection(index);
                    mPositionPopStack.remove(i);
                    mCloudFileAdapter.setHighlightItemString(fileData.getFullpath(), false);
                } else {
                    // With no saved position the list scrolls to the matched row's index, and the
                    // highlight carries the isRedirect flag.
                    mLv_FileList.setSelection(index);
                    mCloudFileAdapter.setHighlightItemString(fileData.getFullpath(), isRedirect);
                }
                break;
            }
        }
    }

    @Override
    public void setEditMode(int editmode) {
        // Acts only on a real change, so repeated calls with the same mode do nothing. Before the
        // adapter exists only the field is updated.
        if (mEditMode != editmode) {
            mEditMode = editmode;
            if (mCloudFileAdapter != null) {
                if (editmode == 1) {
                    // Entering edit mode resets the count and starts the action mode, whose
                    // callback finds the menu items; the add button is hidden until the mode ends.
                    mSelectedCount = 0;
                    ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallback);
                    mBtn_Add.hide();
                } else {
                    mBtn_Add.show();
                }
                mCloudFileAdapter.setIsShowCheck(editmode == 1);
                if (editmode == 0) {
                    // Leaving edit mode unchecks every row before the list redraws.
                    mCloudFileAdapter.clearSelected();
                }
                mCloudFileAdapter.notifyDataSetChanged();
                // Pull-to-refresh is usable only while browsing, matching refresh, which ignores
                // edit mode.
                mPullToRefreshLayout.setEnabled(editmode == 0);
                if (isControlShow()) {
                    hideControl(true);
                }
            }
        }
    }

    @Override
    public void setRedirectPath(String redirectPath) {
        mRedirectPath = redirectPath;
    }

    /**
     * Builds the edit-mode menu and routes its actions; ending the mode in any way runs
     * onDestroyActionMode, which returns to browse mode.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_file_list_edit_mode, menu);
            mCopyBtn = menu.findItem(R.id.btn_menu_copy);
            mDeleteBtn = menu.findItem(R.id.btn_menu_delete);
            mMoveBtn = menu.findItem(R.id.btn_menu_move);
            mSelectAllBtn = menu.findItem(R.id.btn_menu_all);
            // Copy, move and delete start disabled and are enabled by selections in onItemClick or
            // by select-all; select-all itself needs at least one row.
            mDeleteBtn.setEnabled(false);
            mMoveBtn.setEnabled(false);
            mCopyBtn.setEnabled(false);
            mSelectAllBtn.setEnabled(mCloudFileAdapter.getCount() > 0);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mDeleteBtn.setEnabled(false);
            mCopyBtn.setEnabled(false);
            mMoveBtn.setEnabled(false);
            mSelectAllBtn.setEnabled(mCloudFileAdapter.getCount() > 0);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Copy, move and delete all receive the mount's permissions, along with the selection,
            // from the adapter's get-and-act calls.
            final PropertyData mountPropertyData = mMountPropertyData;

            int id = item.getItemId();
            if (id == R.id.btn_menu_copy) {
                mCloudFileAdapter.getSelectedPathsAndAct(mountPropertyData, false, new ParamsCallBack() {
                    @Override
                    public void callBack(Object obj) {
                        // The copy branch passes 2 and the move branch 1 to moveOrCopy, both with
                        // the current mount and folder; finishing the mode then leaves edit mode.
                        moveOrCopy(2, (ArrayList<FileData>) obj, mCloudMountId, mCloudPath);
                        mode.finish();
                    }
                });
            } else if (id == R.id.btn_menu_move) {
                mCloudFileAdapter.getSelectedPathsAndAct(mountPropertyData, true, new ParamsCallBack() {
                    @Override
                    public void callBack(Object obj) {
                        moveOrCopy(1, (ArrayList<FileData>) obj, mCloudMountId, mCloudPath);
                        mode.finish();
                    }
                });
            } else if (id == R.id.btn_menu_delete) {
                mCloudFileAdapter.getSelectedDatasAndAct(mountPropertyData, new ParamsCallBack() {
                    @Override
                    public void callBack(Object obj) {
                        // Delete gets the action mode itself, so ending it is left to delete.
                        delete((ArrayList<FileData>) obj, mode, mCloudMountId);
                    }
                });
            } else if (id == R.id.btn_menu_all) {
                // Flips the checkbox, applies it to every row and sets the count to the adapter's
                // full count or zero, with copy, move and delete following.
                mSelectAllBtn.setChecked(!mSelectAllBtn.isChecked());
                mCloudFileAdapter.selectAll(mSelectAllBtn.isChecked());
                if (mSelectAllBtn.isChecked()) {
                    mSelectedCount = mCloudFileAdapter.getCount();
                    mDeleteBtn.setEnabled(true);
                    mMoveBtn.setEnabled(true);
                    mCopyBtn.setEnabled(true);
                } else {
                    mSelectedCount = 0;
                    mDeleteBtn.setEnabled(false);
                    mMoveBtn.setEnabled(false);
                    mCopyBtn.setEnabled(false);
                }
            }
            // Returning false reports the click as unhandled to the action mode.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs when the action mode closes, whether through an action or the system back
            // button, and restores browse mode.
            setEditMode(0);
        }
    };

    @Override
    public void refreshCloudTargetPath(String path) {
        // Reloads only when the changed path is exactly the folder on screen.
        if (path.equals(mCloudPath)) {
            refresh();
        }
    }

    @Override
    public boolean isRootPath() {
        // Slashes are stripped before the empty test, so both "" and "/" count as the root while
        // "docs/" does not.
        return TextUtils.isEmpty(mCloudPath.replace("/", ""));
    }

    @Override
    public void onReceiveCacheData(final ArrayList<FileData> data) {
        // Posted to mHandler so the adapter and list are changed on the thread that handler runs
        // on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A header row for going up is put first in a non-empty subfolder listing; the
                // root and empty listings get none.
                if (!isRootPath() && data.size() > 0) {
                    data.add(0, FileData.createHeadData());
                }

                // The first listing creates the adapter through initCloudFileList; later ones
                // replace its list.
                if (mCloudFileAdapter == null) {
                    initCloudFileList(data);
                } else {
                    mCloudFileAdapter.setList(data);
                    mCloudFileAdapter.notifyDataSetChanged();
                }

                mCloudFileAdapter.setHideDiscuss(hideDiscuss);

                isViewInited = true;
                
                // A pending redirect is scrolled to; otherwise a fresh open jumps to the top,
                // while a refresh keeps the position and clears the flag for the next load.
                if (!TextUtils.isEmpty(getRedirectPath())) {
                    redirectAndHighLight(data);
                }else if (!isCloudRefresh) {
                    mLv_FileList.setSelection(0);
                } else {
                    isCloudRefresh = false;
                }
            }
        });
    }

    @Override
    public void onReceiveHttpData(final ArrayList<FileData> data, final String parentPath, final int mountId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Replies for a folder or mount other than the one now on screen are dropped, but
                // the pull-to-refresh spinner is still stopped below.
                if (parentPath.equals(mCloudPath)
                        && LibraryFileFragment.this.mCloudMountId == mountId) {
                    if (!isRootPath() && data.size() > 0) {
                        data.add(0, FileData.createHeadData());
                    }
                    mCloudFileAdapter.setList(data);
                    mCloudFileAdapter.notifyDataSetChanged();

                    mCloudFileAdapter.setHideDiscuss(hideDiscuss);
                    mTV_CloudEmpty.setText(R.string.empty_folder);

                    // The folder or library empty view is made visible according to isRootPath,
                    // whether or not rows arrived.
                    if (!isRootPath()) {
                            mFolderEmptyView.setVisibility(View.VISIBLE);
                    } else {
                            mLibraryEmptyView.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(getRedirectPath())) {
                        // The server listing is the final one, so the redirect path is cleared
                        // after highlighting, even during a redirect launch.
                        redirectAndHighLight(data);
                        setRedirectPath("");
                    }
                }
                onRefreshComplete();
            }
        });

    }

    @Override
    protected void onMountRefresh(int mountId) {
        // Only a change to this fragment's own mount rebinds the data and asks the activity to
        // rebuild its options menu.
        if (mountId > 0 && mCloudMountId == mountId) {
            CompareMount compareMount = MountDataBaseManager.getInstance().getMountByMountId(mountId);
            bindMountData(compareMount);
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void onMountFinish(int mountId) {
        // When this fragment's mount goes away, the hosting activity is closed.
        if (mountId > 0 && mCloudMountId == mountId) {
            getActivity().finish();
        }
    }

    /**
     * Routes options-menu items, then lets the superclass see the item too; its result is what is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);
        int id = item.getItemId();
        if (id == R.id.btn_menu_edit_mode) {
            setEditMode(1);
        } else if (id == R.id.btn_menu_sort) {
            new BottomSheet.Builder(getActivity(), R.style.BottomSheet_StyleDialog)
                    .title(R.string.popupmenu_sort)
                    .sheet(R.menu.menu_sheet_sort)
                    .listener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Name, time and size map to sort types 0, 1 and 2, and an unknown
                            // item falls back to 0. Only sort type 0 reopens the folder.
                            int pos = 0;

                            if (which == R.id.sort_name) {
                                pos = 0;
                            } else if (which == R.id.sort_time) {
                                pos = 1;
                            } else if (which == R.id.sort_size) {
                                pos = 2;
                            }

                            mCloudFileAdapter.setSortType(pos);

                            if (pos == 0) {
                                openFolder(mCloudPath, mCloudMountId);
                            }
                        }
                    }).show();
        } else if (id == R.id.btn_menu_cancel) { // 取消编辑模式
            setEditMode(0);
        } else if (id == R.id.btn_menu_library_setting) {
            // For org type 20 a settings screen opens with no result expected; for other types
            // LibSettingActivity returns under REQUESTCODE_GET_LIB_SETTING_CHANGED so the title
            // can update.
            if (this.mOrgType == 20) {
                final Intent intentPersonal = new Intent(getActivity(), LibPersonalActivity.class);
                intentPersonal.putExtra("mount_id", mCloudMountId);
                startActivity(intentPersonal);
            } else {
                final Intent intent = new Intent(getActivity(), LibSettingActivity.class);
                intent.putExtra("mount_id", mCloudMountId);
                this.startActivityForResult(intent, Constants.REQUESTCODE_GET_LIB_SETTING_CHANGED);
            }
        } else if (id == R.id.btn_menu_search) {
            // Search is started with the current mount and org and a search_limits value of 1.
            final Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
            searchIntent.putExtra("mount_id", mCloudMountId);
            searchIntent.putExtra("org_id", mOrgId);
            searchIntent.putExtra("search_limits", 1);
            this.startActivity(searchIntent);
        } else if (id == R.id.btn_menu_view_discussion) {
            // The discussion screen is reached by an implicit intent carrying the mount id; when
            // no activity answers it, a toast is shown instead of a crash.
            try {
                Intent intent = new Intent();
                intent.setAction("com.sellelor.uc.action.externalChat");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("extra_mount_id", mCloudMountId);
                intent.putExtra("extra_chat_from_type", 2);
                intent.putExtra("extra_chat_type", 4);
                this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                UtilDialog.showNormalToast("externalChat not find");
            }
            
        } else if (id == R.id.btn_menu_return_to_root) {
            // Sends an act value of 1 and the mount id as Gson-built JSON to IMethodManager, then
            // closes the hosting activity.
            HashMap<String, Object> argMap = new HashMap<>();
            argMap.put("act", 1);
            argMap.put("mount_id", mCloudMountId);
            IMethodManager imm = IMethodManager.getInstance();
            Gson gson = new Gson();
            imm.notify(NBSGsonInstrumentation.toJson(gson, argMap), getActivity());
            getActivity().finish();
        }
        boolean handled = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The trace calls around each lifecycle method report to the instrumentation agent and
        // leave the superclass behaviour unchanged.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.LibraryFileFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.LibraryFileFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.velvovik.cloud.fragmentitem.LibraryFileFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvovik.cloud.fragmentitem.LibraryFileFragment");
    }
}
