/*
 * Shows a note or text file, lets the user edit it, and saves it back for upload. initData opens
 * the locally cached copy by content hash if it exists, otherwise asks for a download URL.
 * onGetFileUrl downloads into that same cache path, and onDownloadProgress reports progress.
 * openFile copies the cache into an open-temp path, reads its bytes on a background task, detects
 * their encoding and resolves read/write permission. It then renders the text through a markdown
 * WebView template, a plain TextView or a raw WebView. Once isInited is set, the options menu
 * drives switching between editor and preview, switching encoding, and saving.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.RedirectData;
import com.velvovik.cloud.file.HandleFileDialogManger;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.exception.FileOperationException;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.EncodeHelper;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.velvovik.library.util.UtilFile;
import com.velvovik.library.webview.WebViewCreater;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

@NBSInstrumented
public class NotePreviewFragment extends PreviewFragment {
    /**
     * Asset template for markdown rendering; its "$charset" and "$content" placeholders are filled
     * in loadContentWithMDControl.
     */
    private static final String MARKDOWN_VIEWER_HTML_PATH = "markdown/index.html";
    private static final String DEFAULT_ENCODE_MD = "UTF-8";
    public static final String MD_FILE_EXTENSION = "md";
    private static final String TAG = "NotePreviewFragment";
    /**
     * Largest file size, in bytes, that may be opened in the editor: 262144 = 256 × 1024, i.e. 256
     * KiB. It is checked against the temp copy's length when edit is chosen.
     */
    public static final int MAX_SUPPORT_LENGTH = 262144;

    /**
     * Stays true until the editor is opened once. While true, back finishes the activity without
     * comparing content.
     */
    private boolean isFirstPreview = true;

    private WebView mMD_webView;
    private EditText mET_editor;
    /**
     * Whichever view openFile's result put on screen: the WebView wrapper or the plain-text
     * layout. Preview mode re-adds it after editing.
     */
    private View mMD_ContentView;
    private TextView mTV_TextView;
    private String mUpFullPath;

    /**
     * Current bytes shown. Leaving the editor for preview replaces this array, while
     * mOriginalBuffer keeps the bytes as first read so onBackEvent can detect edits.
     */
    private byte[] mBuffer;
    private byte[] mOriginalBuffer;
    private Menu mMenu;
    private AsyncTask mLoadingContentTask;
    private AsyncTask mDownloadTask;

    private String mFilepath;

    private Uri mUri;
    private int mMountId;
    /**
     * Charset name used to decode mBuffer. It is detected on load, defaults to UTF-8, and can be
     * overridden from the encoding menu.
     */
    private String mEncodeCode;
    private String mFileName;
    private boolean isPreviewOnly;
    private boolean isFileWrite;

    /**
     * Raw result of encoding detection, possibly empty. The "auto" encoding choice falls back to
     * it.
     */
    private String mOrignalEncode;
    /**
     * Cached markdown template text, loaded from assets on first use.
     */
    private String mHtmlFormat = "";
    private boolean isInited;
    private int mDataType;
    public AsyncTask mUploadingTask;

    @Override
    protected void initData() {
        mMountId = mFileData.getMountId();
        mUpFullPath = mFileData.getUpFullpath();
        // Captures the read permission as it stands on entry; openFile may change isFileRead
        // later, but this flag does not follow.
        isPreviewOnly = !isFileRead;
        mDataType = Constants.DOWNLOAD_TYPE_MAP.get(mPreviewType);
        mFileName = mFileData.getFilename();

        getActivity().setTitle(mFileName);

        String filepath = YKConfig.getLocalFilePath(mFileData.getFilehash());

        // The cache path is keyed by file hash, so an earlier download of the same content is
        // reused instead of fetched again.
        if (new File(filepath).exists()) {
            openFile(filepath);
        } else {
            getFileUrl();
        }
    }

    /**
     * Each init*View method clears the same container and puts one kind of content in it, so only
     * one is visible at a time.
     */
    private void initLoadingView() {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.preview_convert_content_ll);
        contentView.removeAllViews();
        inflater.inflate(R.layout.loading_view, contentView);
    }

    private void initErrorView() {
        onError(R.string.tip_download_occur_error);
    }

    private void initWebView() {
        mMD_ContentView = WebViewCreater.getGetWebViewViewForView(getActivity(), null);
        mMD_webView = (WebView) mMD_ContentView.findViewById(R.id.webview);
        final LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.preview_convert_content_ll);
        contentView.removeAllViews();
        contentView.addView(mMD_ContentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    private void initPlainTextView() {
        // Inflated without a parent, so the layout params are given explicitly when adding it
        // below.
        mMD_ContentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_note_plain_text, null);
        final LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.preview_convert_content_ll);
        contentView.removeAllViews();
        contentView.addView(mMD_ContentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mTV_TextView = (TextView) getView().findViewById(R.id.note_plain_text_tv);
    }

    public void initEditorView() {
        final LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.preview_convert_content_ll);
        contentView.removeAllViews();
        // Unlike the other views, the editor layout is inflated straight into the container, and
        // its EditText is looked up afterwards.
        getActivity().getLayoutInflater().inflate(R.layout.activity_note_editor, contentView);
        mET_editor = (EditText) getView().findViewById(R.id.md_editor_et);
    }

    /**
     * Writes the editor text to the temp file, always as UTF-8 whatever mEncodeCode is. It then
     * queues an upload of that file to mUpFullPath in the same mount. On success it opens the file
     * list at the uploaded file and closes this screen; on failure it shows a toast. A failed
     * local write skips the upload and counts as failure.
     */
    public void saveMDFile() {
        final String saveContent = mET_editor.getText().toString();

        // The loading dialog is not cancelable, so the user cannot act again until onPostExecute
        // dismisses it.
        UtilDialog.showDialogLoading(getActivity(), getString(R.string.tip_is_handling), false);
        mUploadingTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean isSuccessed = false;

                if (UtilFile.writeFileData(mFilepath, saveContent, DEFAULT_ENCODE_MD)) {
                    isSuccessed = FileDataBaseManager.getInstance().preUploadFile(getActivity(), mUri, mMountId, mUpFullPath, false, 0L, "");
                }

                return isSuccessed;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                UtilDialog.dismissLoadingDialog(getActivity());

                if (result) {
                    FileDataBaseManager.getInstance().addUploadingFiles();

                    Intent uploadingIntent = new Intent(getActivity(), FileListActivity.class);
                    // The target path joins the upload folder with the temp file's name taken from
                    // mUri, so the list can redirect to the saved file.
                    uploadingIntent.putExtra("fullpath", mUpFullPath + UtilFile.getFileName(getActivity(), mUri));
                    uploadingIntent.putExtra("mount_id", mMountId);
                    uploadingIntent.putExtra("is_redirect", true);
                    startActivity(uploadingIntent);

                    getActivity().finish();
                } else {
                    UtilDialog.showTopToast(getActivity(), R.string.tip_upload_exception);
                }
            }
        }.execute();
    }

    /**
     * Handles back from the home button. After the editor has been used, it decodes
     * mOriginalBuffer with the current encoding and compares it to the editor text. It asks for
     * confirmation only when they differ. If decoding throws, the change flag stays false and the
     * screen closes without asking.
     */
    public void onBackEvent() {
        if (isFirstPreview) {
            getActivity().finish();
        } else {
            boolean isContentChange = false;

            try {
                // mET_editor keeps its text after switching back to preview, so this also catches
                // edits made before returning to preview.
                if (new String(mOriginalBuffer, mEncodeCode).equals(mET_editor.getText().toString())) {
                    isContentChange = false;
                } else {
                    isContentChange = true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (isContentChange) {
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
                        .create().show();
            } else {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Before loading finishes, or in the other preview mode, only the base menu is built.
        // openFile's task invalidates the menu once isInited is set, which runs this again.
        if (!isInited || isUCPreview) {
            super.onCreateOptionsMenu(menu, inflater);
            return;
        }

        mMenu = menu;
        inflater.inflate(R.menu.menu_note_preview, menu);
        // Visibility follows resolved permissions: "open with" needs read access; edit needs write
        // access and no error; the function group shows if either applies.
        mMenu.findItem(R.id.btn_menu_open_with_another).setVisible(!isPreviewOnly);
        mMenu.findItem(R.id.btn_menu_edit_md).setVisible(isFileWrite && !isError);
        mMenu.findItem(R.id.btn_menu_function).setVisible(!isPreviewOnly || (isFileWrite && !isError));

        // Encoding choice is offered only for non-markdown files, because markdown is always
        // rendered through the UTF-8 template.
        mMenu.findItem(R.id.btn_menu_change_code).setVisible(!isMdFile(mFilepath));

        // Any detected name other than the four listed ones checks "auto". For example, a detected
        // "ISO-8859-1" leaves the auto item checked.
        if (!TextUtils.isEmpty(mEncodeCode)) {
            switch (mEncodeCode) {
                case "Unicode":
                    mMenu.findItem(R.id.menu_code_unicode).setChecked(true);
                    break;
                case "UTF-8":
                    mMenu.findItem(R.id.menu_code_utf8).setChecked(true);
                    break;
                case "GBK":
                    mMenu.findItem(R.id.menu_code_gbk).setChecked(true);
                    break;
                case "Big5":
                    mMenu.findItem(R.id.menu_code_big5).setChecked(true);
                    break;
                default:
                    mMenu.findItem(R.id.menu_code_auto).setChecked(true);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(item,this);
        boolean selected = true;
        final int itemId = item.getItemId();

        // The home item returns early and skips super.onOptionsItemSelected; every other branch
        // falls through to it.
        if (itemId == R.id.btn_menu_save_md) {
            saveMDFile();
        } else if (itemId == R.id.btn_menu_edit_md) {
            // Size is read from the temp copy behind mUri. For example, a 300000-byte file exceeds
            // 262144 and only gets the too-large toast.
            if (new File(mUri.getPath()).length() <= MAX_SUPPORT_LENGTH) {
                isFirstPreview = false;
                mMenu.findItem(R.id.btn_menu_preview_md).setVisible(true);
                mMenu.findItem(R.id.btn_menu_save_md).setVisible(true);
                mMenu.findItem(R.id.btn_menu_edit_md).setVisible(false);
                mMenu.findItem(R.id.btn_menu_change_code).setVisible(false);
                initEditorView();
                ((BaseActionBarActivity) getActivity()).refreshTitleLayout(mMenu);
                try {
                    // The editor is filled from mBuffer, not mOriginalBuffer, so a second edit
                    // session continues from the last previewed text.
                    mET_editor.setText(new String(mBuffer, mEncodeCode));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Util.showSoftKeyBoard(getActivity(), mET_editor);
            } else {
                UtilDialog.showNormalToast(R.string.tip_is_file_is_too_large);
            }
        } else if (itemId == R.id.btn_menu_preview_md) {
            mMenu.findItem(R.id.btn_menu_edit_md).setVisible(true);
            mMenu.findItem(R.id.btn_menu_preview_md).setVisible(false);
            mMenu.findItem(R.id.btn_menu_change_code).setVisible(true);
            ((BaseActionBarActivity) getActivity()).refreshTitleLayout(mMenu);
            Util.hideSoftKeyBoard(getActivity(), mET_editor);
            // Restores the view built in openFile instead of creating a new one, so the WebView or
            // TextView reference used by loadContent stays valid.
            final LinearLayout contentView = (LinearLayout) getView().findViewById(R.id.preview_convert_content_ll);
            contentView.removeAllViews();
            contentView.addView(mMD_ContentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            String content = mET_editor.getText().toString();
            try {
                // mBuffer is re-encoded only when the text changed. An unchanged preview keeps the
                // original array, and onBackEvent then sees no change.
                if (!new String(mBuffer, mEncodeCode).equals(content)) {
                    mBuffer = content.getBytes(Charset.forName(mEncodeCode));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            loadContent(content);
        } else if (itemId == android.R.id.home) {
            onBackEvent();
            NBSActionInstrumentation.onOptionsItemSelectedExit();
            return selected;
        } else if (itemId == R.id.btn_menu_open_with_another) {
            // Passes the same download-type lookup used for mDataType in initData.
            HandleFileDialogManger.getInstance().handle(getActivity(), mFileData, 0, Constants.DOWNLOAD_TYPE_MAP.get(mPreviewType));
        } else if (itemId == R.id.menu_code_big5 || itemId == R.id.menu_code_gbk || itemId == R.id.menu_code_unicode || itemId == R.id.menu_code_utf8 || itemId == R.id.menu_code_auto) {
            if (item.getItemId() == R.id.menu_code_unicode) {
                mEncodeCode = "Unicode";
            } else if (item.getItemId() == R.id.menu_code_utf8) {
                mEncodeCode = "UTF-8";
            } else if (item.getItemId() == R.id.menu_code_gbk) {
                mEncodeCode = "GBK";
            } else if (item.getItemId() == R.id.menu_code_big5) {
                mEncodeCode = "Big5";
            } else if (item.getItemId() == R.id.menu_code_auto) {
                // "Auto" returns to what detection found, or UTF-8 if nothing was detected.
                mEncodeCode = TextUtils.isEmpty(mOrignalEncode) ? DEFAULT_ENCODE_MD : mOrignalEncode;
            }

            item.setChecked(true);

            try {
                // Re-decodes the stored bytes with the new charset; the bytes themselves are never
                // converted here.
                loadContent(new String(mBuffer, mEncodeCode));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        selected = super.onOptionsItemSelected(item);
        NBSActionInstrumentation.onOptionsItemSelectedExit();

        return selected;
    }

    /**
     * Substitutes the charset and the raw text into the template. The asset base URL lets the
     * template's relative scripts and styles resolve from the markdown asset folder.
     */
    private void loadContentWithMDControl(String content) {
        if (TextUtils.isEmpty(mHtmlFormat)) {
            mHtmlFormat = Util.getStringFromAssert(getActivity(), MARKDOWN_VIEWER_HTML_PATH, DEFAULT_ENCODE_MD);
        }

        String html = mHtmlFormat.replace("$charset", DEFAULT_ENCODE_MD).replace("$content", content);
        mMD_webView.loadDataWithBaseURL("file:///android_asset/markdown/", html, "text/html", DEFAULT_ENCODE_MD, null);
    }

    /**
     * Chooses by the file's MIME type, the same test onPostExecute uses to build the view, so the
     * matching TextView or WebView already exists. Other types are loaded into the WebView as-is,
     * with zoom and a font size taken from a dimension resource.
     */
    private void loadNormalContent(String content) {
        String mime = GKApplication.getInstance().getFileMimeType(mFileName);

        if (mime.equals("text/plain")) {
            mTV_TextView.setText(content);
        } else {
            mMD_webView.loadDataWithBaseURL("file:///android_asset/ueditor/", content, mime, mEncodeCode, null);
            mMD_webView.getSettings().setSupportZoom(true);
            mMD_webView.getSettings().setDisplayZoomControls(true);
            mMD_webView.getSettings().setBuiltInZoomControls(true);
            mMD_webView.getSettings().setDefaultFontSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
        }
    }

    /**
     * Markdown is decided by the temp file's extension, while the view type is decided by MIME;
     * both use the name of the same file.
     */
    private void loadContent(String content) {
        if (isMdFile(mFilepath)) {
            loadContentWithMDControl(content);
        } else {
            loadNormalContent(content);
        }
    }

    /**
     * Cancels the load and download tasks with interruption so they do not call back into a
     * detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mLoadingContentTask != null) {
            mLoadingContentTask.cancel(true);
        }

        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
    }

    private boolean isMdFile(String filePath) {
        // Case-insensitive match, so "NOTE.MD" and "note.md" both count as markdown.
        return UtilFile.getExtension(filePath).toLowerCase().equals(MD_FILE_EXTENSION);
    }

    @Override
    protected void openFile(final String filepath) {
        // Runs on the UI thread because the view setup and task launch below must happen there,
        // whatever thread calls openFile.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                initLoadingView();
                String openPath = YKConfig.getOpenTempPath(mFileData.getFilehash(), mFileData.getFilename());
                try {
                    // A copy failure is only logged. The path is still used, so the read below
                    // works on whatever the temp path holds.
                    YKUtil.copyToOpenTempPath(openPath, mFileData.getFilehash(), mFileData.getFilesize());
                } catch (FileOperationException e) {
                    DebugFlag.logException(TAG, "copy open temp exception:" + e.getMessage());
                }
                mFilepath = openPath;
                mUri = Uri.parse("file://" + mFilepath);

                mLoadingContentTask = new AsyncTask<Void, Void, byte[]>() {
                    @Override
                    protected byte[] doInBackground(Void... params) {
                        byte[] buffer = null;

                        // Permissions are resolved only when the file was readable on entry. For
                        // data type 0, a local database record is used first; otherwise the server
                        // is queried.
                        if (!isPreviewOnly) {
                            if (mDataType == 0) {
                                CompareMount mountData = MountDataBaseManager.getInstance().getMountByMountId(mMountId);

                                FileData fileData = FileDataBaseManager.getInstance().getFileByHash(mMountId, mFileData.getUuidHash());

                                if (fileData == null) {
                                    fileData = YKHttpEngine.getInstance().getFileInfoByHash(mFileData.getUuidHash(), mMountId);
                                    // A missing server record, or any code other than 200, returns
                                    // null and leads to the error view.
                                    if (fileData == null || fileData.getCode() != 200) {
                                        return buffer;
                                    }
                                    // A lock value of 1 removes write access, whatever the
                                    // permission data allows.
                                    boolean isLockFree = fileData.getLock() != 1;
                                    RedirectData redirectData = YKHttpEngine.getInstance().getPermissionOfList(mMountId, mUpFullPath);
                                    if (redirectData == null || redirectData.getCode() != 200) {
                                        return buffer;
                                    }
                                    // Folder-level permission data from the list call takes
                                    // priority; the mount's own permissions are used only when it
                                    // is absent.
                                    if (redirectData.getPropertyData() != null) {
                                        isFileWrite = redirectData.getPropertyData().isFileWrite() && isLockFree;
                                        isFileRead = redirectData.getPropertyData().isFileRead();

                                    } else {
                                        isFileWrite = mountData.getPropertyData().isFileWrite() && isLockFree;
                                        isFileRead = mountData.getPropertyData().isFileRead();
                                    }
                                } else {
                                    boolean isLockFree = fileData.getLock() != 1;
                                    if (fileData.getPermissionPropertyData() != null) {

                                        isFileWrite = fileData.getPermissionPropertyData().isFileWrite() && isLockFree;
                                        isFileRead = fileData.getPermissionPropertyData().isFileRead();
                                    } else {
                                        isFileWrite = mountData.getPropertyData().isFileWrite() && isLockFree;
                                        isFileRead = mountData.getPropertyData().isFileRead();
                                    }
                                }
                            } else if (mDataType == 1) {
                                // For data type 1, read access is granted without any lookup and
                                // write access stays as it was.
                                isFileRead = true;
                            }
                        }

                        buffer = UtilFile.readFileData(mFilepath);
                        // Detection runs on the raw bytes. The untouched result is kept in
                        // mOrignalEncode before the UTF-8 default is applied.
                        mEncodeCode = EncodeHelper.getEncoding(buffer);
                        mOrignalEncode = mEncodeCode;
                        if (TextUtils.isEmpty(mEncodeCode)) {
                            mEncodeCode = DEFAULT_ENCODE_MD;
                        }

                        return buffer;
                    }

                    @Override
                    protected void onPostExecute(byte[] buffer) {
                        super.onPostExecute(buffer);
                        // A null buffer comes from a failed permission lookup above, and shows the
                        // download error view.
                        if (buffer == null) {
                            initErrorView();
                        } else {
                            mBuffer = buffer;
                            // Both fields start as the same array; only a later re-encode in
                            // preview makes them differ.
                            mOriginalBuffer = buffer;
                            String mime = GKApplication.getInstance().getFileMimeType(mFileName);
                            if (mime.equals("text/plain")) {
                                initPlainTextView();
                            } else {
                                initWebView();
                            }

                            try {
                                loadContent(new String(mBuffer, mEncodeCode));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // A watermark is added when the user lacks read (download) permission
                            // and no error occurred.
                            if (!isFileRead && !isError) {
                                addWaterMarkByMountId(mMountId);
                            }
                        }

                        // Set even on failure, so the menu is rebuilt either way; edit stays
                        // hidden there because of isError.
                        isInited = true;

                        getActivity().supportInvalidateOptionsMenu();
                    }
                }.execute();
            }
        });
    }

    @Override
    protected void onDownloadProgress(final int progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switches the progress bar from indeterminate to a determinate percentage on the
                // first update.
                mHelper.setIndeterminate(false);
                mHelper.updateProgressCrossThread(progress);
            }
        });
    }

    @Override
    protected void onGetFileUrl(final String url) {
        mDownloadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                // Downloads into the hash-keyed cache path that initData checks, so the next open
                // of the same content skips the download.
                downloadByUrl(url, YKConfig.getLocalFilePath(mFileData.getFilehash()));
                return null;
            }
        }.execute();
    }

    @Override
    protected long getLimitSize() {
        // Size limit returned to the base class: 10485760 bytes = 10 × 1024 × 1024, i.e. 10 MiB.
        return 10485760L;
    }

    /**
     * True once openFile's load task has finished, whether or not it succeeded.
     */
    public boolean isInited() {
        return isInited;
    }

    /**
     * Current decoding charset; it is null until the load task has run.
     */
    public String getEncodeCode() {
        return mEncodeCode;
    }
}
