/*
 * Shows and edits a note kept as a zip archive whose index.html holds the HTML content, inside a
 * WebView that either hosts a bundled editor page or renders the HTML read-only. initData opens
 * the copy cached under the file hash, or asks for a URL and downloads into that same cache path.
 * When editing, openFile copies the cache to a temp path, and unZip may lock the file and resolve
 * read and write rights in the background before choosing the view. The page talks back through
 * send: "ready" pushes the stored content, and any other payload is the editor's content, which is
 * saved or compared on back. Shared flags link the calls: isBackAction marks whether the next
 * content is for the back check or for a save, and isLockBeforeEdit tells executeBeforeFinish to
 * release a lock this screen took.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.RedirectData;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilOffline;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.callback.CallBack;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.exception.FileOperationException;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.velvovik.library.webview.WebAppInterface;
import com.velvovik.library.webview.WebViewCreater;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Also acts as the JavaScript receiver for its own WebView, so content requested with getContent()
 * comes back asynchronously through send rather than as a return value.
 */
@NBSInstrumented
public class GKNotePreviewFragment extends PreviewFragment implements WebAppInterface.JsReceiver {
    private static final String TAG = "GKNotePreviewFragment";
    /**
     * Zip file that is unzipped for display and later overwritten by saveGkNote; for a new note it
     * is set only once a file name is accepted.
     */
    private Uri mUri;
    private WebView mWebView;
    /**
     * Last loaded or saved HTML, pushed into the editor and used as the baseline for the
     * unsaved-change check on back.
     */
    private String mNoteContent;
    /**
     * Set once unZip finishes, on success or failure; the save menu stays hidden until then.
     */
    private boolean isInited;
    /**
     * Chooses the editable view, gates the save menu and makes back ask the editor for content
     * first.
     */
    private boolean isFileWrite;
    /**
     * Parent folder path; note paths are built by appending the file name to it.
     */
    private String mUpFullPath;
    private String mEditFileName;
    /**
     * Taken once from the inverted read right in initData, and later controls the permission and
     * lock work in unZip and the watermark shown on "ready".
     */
    private boolean isPreviewOnly;
    /**
     * True only when this screen obtained the lock itself, so executeBeforeFinish never releases a
     * lock someone else holds.
     */
    private boolean isLockBeforeEdit;
    private int mMountId;
    private boolean isEditNote;
    /**
     * Makes the next content from the editor be compared for changes instead of saved; reset after
     * that comparison.
     */
    private boolean isBackAction;
    /**
     * Running background tasks, kept so onDetach can cancel them.
     */
    private AsyncTask mZipTask;
    private AsyncTask mDownloadTask;
    private AsyncTask mUnZipTask;
    private AsyncTask mLockTask;

    public GKNotePreviewFragment() {
        // Starts non-null so setContent and the back comparison always have a string to use.
        mNoteContent = "";
    }

    @Override
    protected void initData() {
        // Copies mount, parent path and read right out of the file record before any view work
        // starts.
        mMountId = mFileData.getMountId();
        mUpFullPath = mFileData.getUpFullpath();
        isPreviewOnly = !isFileRead;
        isEditNote = getActivity().getIntent().getBooleanExtra("gknote_edit", false);
        String cacheFilePath = YKConfig.getLocalFilePath(mFileData.getFilehash());
        File cacheFile = new File(cacheFilePath);
        // The cache path is keyed by file hash, which is the same path onGetFileUrl downloads
        // into, so an earlier download is reused here.
        if (cacheFile.exists()) {
            openFile(cacheFilePath);
        } else {
            getFileUrl();
        }
    }

    @Override
    protected void openFile(String localPath) {
        // Marshalled to the UI thread because this can be reached from a download worker thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initView();

                // Read again from the intent so the branch below matches the launch mode even if
                // initData has not run.
                isEditNote = getActivity().getIntent().getBooleanExtra("gknote_edit", false);
                if (isEditNote) {
                    String openPath = YKConfig.getOpenTempPath(mFileData.getFilehash(), mFileData.getFilename());
                    try {
                        // Edits happen on a copy at the open temp path, leaving the cached
                        // download untouched; if the copy fails the error view is shown and
                        // unzipping is skipped.
                        YKUtil.copyToOpenTempPath(openPath, mFileData.getFilehash(), mFileData.getFilesize());
                    } catch (FileOperationException e) {
                        DebugFlag.logException(TAG, "copy open temp exception:" + e.getMessage());
                        initErrorView();
                        return;
                    }
                    mUri = Uri.parse("file://" + openPath);
                    String filename = mUri.getLastPathSegment();
                    getActivity().setTitle(filename);
                    mEditFileName = filename;
                    // The callback only refreshes the menu once permissions are known.
                    unZip(new CallBack() {
                        @Override
                        public void call() {
                            getActivity().supportInvalidateOptionsMenu();
                        }
                    });

                } else {
                    // No file record exists for a new note, so it is writable with nothing to lock
                    // or unzip.
                    isFileWrite = true;
                    getActivity().supportInvalidateOptionsMenu();
                    getActivity().setTitle(R.string.popupmenu_notes_upload);
                    setEditableWebView();
                }
            }
        });
    }

    /**
     * Runs the permission and lock work plus extraction off the UI thread, then builds the view in
     * onPostExecute, where AsyncTask makes the background writes to isFileWrite and isFileRead
     * visible.
     */
    private void unZip(final CallBack callBack) {
        mUnZipTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Only files opened with read rights go through the lock and permission steps.
                if (!isPreviewOnly) {
                    if (mPreviewType == 0) {
                        String fullPath = mUpFullPath + mEditFileName;
                        CompareMount mountData = MountDataBaseManager.getInstance().getMountByMountId(mMountId);
                        // The local record is preferred; if it is missing the record is fetched
                        // from the server, and a null or non-200 reply aborts with the error view.
                        FileData fileData = FileDataBaseManager.getInstance().getFileByHash(mMountId, mFileData.getUuidHash());
                        if (fileData == null) {
                            fileData = YKHttpEngine.getInstance().getFileInfoByHash(mFileData.getUuidHash(), mMountId);
                            if (fileData == null) return null;
                            if (fileData.getCode() != 200) return null;
                            // A lock state of 1 means the file cannot be locked here, so the note
                            // stays read-only whatever its rights: with lock 1, canLock is false
                            // and isFileWrite ends false.
                            boolean canLock = fileData.getLock() != 1;
                            if (canLock) {
                                BaseData lockData = YKHttpEngine.getInstance().lock(fullPath, mMountId, fileData);
                                // A 200 reply is stored locally as lock state 2 and recorded in
                                // isLockBeforeEdit so the lock is released on exit.
                                if (lockData.getCode() == 200) {
                                    FileDataBaseManager.getInstance().updateLockState(fileData.getMountId(),
                                            fileData.getFullpath(), 2);
                                    isLockBeforeEdit = true;
                                }
                            }

                            // Rights come from the parent folder's listing if it carries property
                            // data, otherwise from the mount.
                            RedirectData redirectData = YKHttpEngine.getInstance().getPermissionOfList(mMountId, mUpFullPath);
                            if (redirectData == null) return null;
                            if (redirectData.getCode() != 200) return null;
                            if (redirectData.getPropertyData() != null) {
                                isFileWrite = redirectData.getPropertyData().isFileWrite() && canLock;
                                isFileRead = redirectData.getPropertyData().isFileRead();
                            } else {
                                isFileWrite = mountData.getPropertyData().isFileWrite() && canLock;
                                isFileRead = mountData.getPropertyData().isFileRead();
                            }
                        } else {
                            boolean canLock = fileData.getLock() != 1;
                            if (canLock) {//加锁!!!!
                                BaseData lockData = YKHttpEngine.getInstance().lock(fullPath, mMountId, fileData);
                                if (lockData.getCode() == 200) {
                                    FileDataBaseManager.getInstance().updateLockState(fileData.getMountId(),
                                            fileData.getFullpath(), 2);
                                    isLockBeforeEdit = true;
                                }
                            }
                            // Same rule as above with the cached record: its own permission data
                            // wins, and the mount's rights are the fallback.
                            if (fileData.getPermissionPropertyData() != null) {
                                isFileWrite = fileData.getPermissionPropertyData().isFileWrite() && canLock;
                                isFileRead = fileData.getPermissionPropertyData().isFileRead();
                            } else {
                                isFileWrite = mountData.getPropertyData().isFileWrite() && canLock;
                                isFileRead = mountData.getPropertyData().isFileRead();
                            }
                        }
                    } else if (mPreviewType == 1) {
                        // Preview type 1 skips locking and only marks the note readable, which
                        // suppresses the watermark.
                        isFileRead = true;
                    }
                }
                String unZipPath = YKUtilOffline.getZipCachePath();
                try {
                    // Extracts into the shared zip cache folder; an IOException returns null,
                    // which leads to the error view.
                    Util.unzip(mUri.getPath(), unZipPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                // The archive's index.html, read as UTF-8, is the whole note content passed to
                // onPostExecute.
                return UtilFile.readFileData(unZipPath + File.separator + "index.html", "UTF-8");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (s != null) {
                    mNoteContent = s;
                    // Writable notes load the editor, which asks for the content with "ready";
                    // read-only notes render the HTML straight away.
                    if (isFileWrite) {
                        setEditableWebView();
                    } else {
                        setViewWebView();
                        // A watermark is drawn only when the user lacks read rights and no error
                        // has occurred.
                        if (!isFileRead && !isError)
                            addWaterMarkByMountId(mMountId);
                    }
                    callBack.call();
                } else {
                    initErrorView();
                }
                // Marked initialized even on failure so the menu is rebuilt either way; the menu
                // itself still checks isError.
                isInited = true;
                getActivity().supportInvalidateOptionsMenu();
            }
        }.execute();
    }

    private void initErrorView() {
        onError(R.string.tip_download_occur_error);
    }

    public void onBackBtnClick() {
        // A writable note first asks the editor for its content, and send then decides between the
        // unsaved-change dialog and a plain exit.
        if (isFileWrite) {
            isBackAction = true;
            if (mWebView != null) {
                mWebView.loadUrl("javascript:getContent()");
            } else {
                // Without a WebView there is no content to compare, so any lock taken is released
                // and the screen closes.
                executeBeforeFinish(new CallBack() {
                    @Override
                    public void call() {
                        getActivity().finish();
                    }
                });
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Replaces whatever is in the content area with the loading view while the file is prepared.
     */
    private void initView() {
        LayoutInflater inflate = LayoutInflater.from(getActivity());
        LinearLayout contentLL = (LinearLayout) getView().findViewById(R.id.preview_convert_content_ll);
        contentLL.removeAllViews();
        inflate.inflate(R.layout.loading_view, contentLL);
    }

    private void setEditableWebView() {
        View view = WebViewCreater.getGetWebViewViewForView(getActivity(), this);
        mWebView = (WebView) view.findViewById(R.id.webview);

        LinearLayout contentLL = (LinearLayout) getView().findViewById(R.id.preview_convert_content_ll);
        contentLL.removeAllViews();
        contentLL.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The editor page starts empty; its content is pushed later from send when the page
        // reports "ready".
        mWebView.loadUrl("file:///android_asset/ueditor/index.html");
    }

    private void setViewWebView() {
        View view = WebViewCreater.getGetWebViewViewForView(getActivity(), this);
        mWebView = (WebView) view.findViewById(R.id.webview);
        LinearLayout contentLL = (LinearLayout) getView().findViewById(R.id.preview_convert_content_ll);
        contentLL.removeAllViews();
        contentLL.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Using the asset folder as base URL lets relative references in the note resolve against
        // the bundled editor files.
        mWebView.loadDataWithBaseURL("file:///android_asset/ueditor/", mNoteContent, "text/html", "utf-8", null);

        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setDisplayZoomControls(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDefaultFontSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The save menu appears only for an initialized, error-free, writable note that is not
        // shown in UC preview.
        if (isInited && !isError && isFileWrite && !isUCPreview) {
            inflater.inflate(R.menu.menu_gknote, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean isInited() {
        return isInited;
    }

    @Override
    public void send(final String data) {
        // Called by the page through the JavaScript bridge, so view work is posted back to the UI
        // thread.
        if (data.equals("ready")) {//准备好了初始化下笔记内容
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // quote the content as a JS string literal so quotes and line breaks can't break the script
                    mWebView.loadUrl("javascript:setContent(" + JSONObject.quote(mNoteContent) + ");");
                    if (isPreviewOnly && !isError)
                        addWaterMarkByMountId(mMountId);
                }
            });
        } else {
            // Any payload other than "ready" is the editor's content, either for a save or, when
            // isBackAction is set, for the change check.
            if (!isBackAction) {
                if (TextUtils.isEmpty(data)) {
                    UtilDialog.showNormalToast(R.string.tip_content_must_not_be_empty);
                } else {
                    // An edited note is saved back over its own archive; a new note first needs a
                    // name from the dialog.
                    if (isEditNote) {
                        saveGkNote(data);
                    } else {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View view = inflater.inflate(R.layout.alert_dialog_edit_with_check, null);
                        final EditText editText = (EditText) view.findViewById(R.id.dialog_edit);
                        // The default name hint is built from the current time with the pattern
                        // yyyyMMdd_hhmmss.
                        String dateStr = Util.formateTime(System.currentTimeMillis(), "yyyyMMdd_hhmmss", getActivity());
                        editText.setHint(String.format(getString(R.string.gknote_name_format), dateStr));

                        final TextView textView = (TextView) view.findViewById(R.id.dialog_check);
                        DialogHelper details = DialogHelper.build(getActivity())
                                .setTitle(getResources().getString(R.string.name_a_file))
                                .setView(view);
                        details.setOnNegativeListener(null)
                                .setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog) {
                                        String etxValue = editText.getText().toString();
                                        String fileName;
                                        // An empty field takes the hint as the name; typed text
                                        // gets ".gknote" added, so "plan" becomes "plan.gknote"
                                        // and is checked at mUpFullPath + "plan.gknote".
                                        if (TextUtils.isEmpty(etxValue)) {
                                            fileName = editText.getHint().toString();
                                        } else {
                                            fileName = editText.getText().toString() + ".gknote";
                                        }
                                        // A duplicate name shows a message and leaves the dialog
                                        // open, which setAutoDismiss(false) allows.
                                        if (FileDataBaseManager.getInstance().fileExist(mUpFullPath + fileName, mMountId)) {
                                            textView.setVisibility(View.VISIBLE);
                                            textView.setText(R.string.tip_same_file_name_exist);
                                        } else {
                                            // The new archive is created in the zip cache folder
                                            // under the chosen name, and saveGkNote zips into this
                                            // path.
                                            mUri = Uri.fromFile(new File(YKUtilOffline.getZipCachePath() + fileName));
                                            saveGkNote(data);
                                            dialog.dismiss();
                                        }
                                    }
                                })
                                .setAutoDismiss(false);
                        details.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                MaterialDialog materialDialog = (MaterialDialog) dialog;
                                final View okBtn = materialDialog.getActionButton(DialogAction.POSITIVE);
                                // Checks each edit and disables OK while the name has special
                                // characters, expressions or is invalid; when both kinds of
                                // problem occur the special-character message is shown.
                                editText.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        boolean canEdit = true;
                                        boolean isInclude = Util.isContainSpecail(s.toString());
                                        boolean isInclude2 = Util.isContainExpression(s);
                                        boolean invalidName = Util.isInvalidName(s.toString());
                                        if (isInclude || isInclude2) {
                                            textView.setText(R.string.tip_name_contain_special_char);
                                        } else if (invalidName) {
                                            textView.setText(R.string.tip_name_invalid_folder_name);
                                        }
                                        textView.setVisibility(isInclude || invalidName || isInclude2 ? View.VISIBLE : View.GONE);
                                        canEdit = !isInclude && !isInclude2 && !invalidName;
                                        okBtn.setEnabled(canEdit);
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                });
                            }
                        });
                        details.create().show();
                    }
                }
            } else {
                boolean hasChange;
                // Any difference from the last loaded or saved content counts as a change; the
                // confirm button finishes directly without saving.
                hasChange = !data.equals(mNoteContent);
                if (hasChange) {
                    DialogHelper.build(getActivity())
                            .setTitle(getString(R.string.tip))
                            .setMessage(getString(R.string.tip_content_has_change))
                            .setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                                @Override
                                public void onClick(DialogInterface dialog) {
                                    getActivity().finish();
                                }
                            })
                            .setOnNegativeListener(null)
                            .create()
                            .show();
                } else {
                    // Unchanged content releases any lock this screen holds before closing.
                    executeBeforeFinish(new CallBack() {
                        @Override
                        public void call() {
                            getActivity().finish();
                        }
                    });
                }
                // Cleared so a later save request is not mistaken for a back action.
                isBackAction = false;
            }
        }
    }

    /**
     * Writes the content to index.html in the zip cache, zips it with the resource folder into
     * mUri, then queues the result for upload.
     */
    private void saveGkNote(final String data) {
        mZipTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                String zipPath = YKUtilOffline.getZipCachePath();
                String indexPath = zipPath + "index.html";
                String resourcePath = zipPath + "resource";

                boolean write = UtilFile.writeFileData(indexPath, data, "UTF-8");

                if (write) {
                    try {
                        // Zip failure turns the result into false, so the upload is never queued
                        // and the failure toast is shown.
                        Util.zip(new String[]{indexPath, resourcePath}, mUri.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                        write = false;
                    }

                    if (write) {
                        write = FileDataBaseManager.getInstance().preUploadFile(getActivity(), mUri, mMountId, mUpFullPath, false, 0L, "");
                        // Updated only after a successful queue, so a later back check compares
                        // against what was saved.
                        mNoteContent = data;
                    }
                }
                return write;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                UtilDialog.dismissLoadingDialog(getActivity());
                if (aBoolean) {
                    // After a queued upload the lock is released first, then the file list is
                    // opened on the parent folder, refreshed and pointed at the new file.
                    FileDataBaseManager.getInstance().addUploadingFiles();
                    executeBeforeFinish(new CallBack() {
                        @Override
                        public void call() {
                            Intent intent = new Intent(getActivity(), FileListActivity.class);
                            intent.putExtra("refresh_view", true);
                            intent.putExtra("redirect_file_path", mUpFullPath + UtilFile.getFileName(getActivity(), mUri));
                            // CLEAR_TOP with SINGLE_TOP reuses an existing file list instead of
                            // stacking another one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                } else {
                    UtilDialog.showTopToast(getActivity(), R.string.tip_upload_exception);
                }
            }
        }.execute();
        // Shown after execute and dismissed in onPostExecute; the task is passed along with the
        // dialog.
        UtilDialog.showDialogLoading(getActivity(), getString(R.string.tip_is_handling), mZipTask);
    }

    /**
     * Runs the callback at once unless this screen took the lock, in which case the lock call for
     * the note's path must reply first.
     */
    private void executeBeforeFinish(final CallBack callBack) {
        if (isLockBeforeEdit) {
            final FileData fileData = new FileData();
            fileData.setFullpath(mUpFullPath + mEditFileName);
            fileData.setMountId(mMountId);
            fileData.setDir(0);
            fileData.setLock(2);
            // The request is sent with lock state 2 on a minimal record; a 200 reply stores state
            // 0 locally, the opposite of the state 2 stored when the lock was taken.
            mLockTask = YKHttpEngine.getInstance().lock(fileData.getFullpath(), fileData.getMountId(), fileData, new HttpEngine.DataListener() {
                @Override
                public void onReceivedData(int apiId, Object data, int errorCode) {
                    UtilDialog.dismissLoadingDialog(getActivity());
                    // With no network the callback is not run, so the screen stays open; any other
                    // reply still runs it.
                    if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                        UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
                    } else {
                        BaseData baseData = (BaseData) data;
                        if (baseData != null && baseData.getCode() == 200) {
                            FileDataBaseManager.getInstance().updateLockState(fileData.getMountId(), fileData.getFullpath(), 0);
                        }
                        callBack.call();
                    }
                }
            });
            UtilDialog.showDialogLoading(getActivity(), getString(R.string.tip_is_handling), mLockTask);
        } else {
            callBack.call();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The enter and exit calls bracket the whole handler so instrumentation records each menu
        // action.
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item, this);

        boolean isHandle = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackBtnClick();
                break;
            case R.id.btn_menu_save:
                // isBackAction is false here, so the content returned through send is saved
                // instead of compared.
                mWebView.loadUrl("javascript:getContent()");
                break;
            default:
                isHandle = super.onOptionsItemSelected(item);
                break;
        }
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return isHandle;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mUnZipTask != null) {
            // Download, zip and unzip work is interrupted because its result is useless once the
            // fragment is gone.
            mUnZipTask.cancel(true);
        }
        if (mZipTask != null) {
            mZipTask.cancel(true);
        }
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        if (mLockTask != null) {
            // Not interrupted, so the unlock still reaches the server; only its callback is
            // skipped.
            mLockTask.cancel(false);
        }
    }

    @Override
    protected long getLimitSize() {
        // Fixed value 10485760 (10 × 1024 × 1024) reported to the superclass as this preview's
        // size limit.
        return 10485760L;
    }

    @Override
    protected void onDownloadProgress(final int progress) {
        // Progress arrives from the download thread, so the dialog is switched to determinate mode
        // and updated on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHelper.setIndeterminate(false);
                mHelper.updateProgressCrossThread(progress);
            }
        });
    }

    @Override
    protected void onGetFileUrl(final String url) {
        // Downloads on a background thread into the hash-keyed cache path that initData checks, so
        // a later open can skip the download.
        mDownloadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                downloadByUrl(url, YKConfig.getLocalFilePath(mFileData.getFilehash()));
                return null;
            }
        }.execute();
    }
}
