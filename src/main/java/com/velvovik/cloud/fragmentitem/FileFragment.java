/*
 * Shared base for cloud file-list screens. It inflates a pull-to-refresh list with several
 * empty-state panels, binds FileData rows through FileListAdapter, and turns row and menu actions
 * into permission-checked server calls. Subclasses supply the loading through refresh, bindView
 * and the cache and HTTP data callbacks. initView runs before the delayed bindView, and
 * initCloudFileList installs the adapter that most actions read back. Each action picks its
 * permission set the same way: the file's own PropertyData when the entity id is above zero and
 * that data exists, otherwise the mount's. A server success usually updates the local database and
 * then redraws the adapter or reloads the list.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.activitys.FileAttributeActivity;
import com.velvovik.cloud.activitys.FileRemarkActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.HistoryActivity;
import com.velvovik.cloud.activitys.LinkSettingActivity;
import com.velvovik.cloud.activitys.PermissionSelectActivity;
import com.velvovik.cloud.adapter.CollectDialogListAdapter;
import com.velvovik.cloud.adapter.FileListAdapter;
import com.velvovik.cloud.broadcast.NetReceiver;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileOperationData;
import com.velvovik.cloud.data.PropertyData;
import com.velvovik.cloud.data.RedirectData;
import com.velvovik.cloud.database.DatabaseColumns;
import com.velvovik.cloud.file.FileListManager;
import com.velvovik.cloud.file.HandleFileDialogManger;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.cloud.net.FileHelper;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.cloud.views.AnimationView;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.fragment.BaseFragment;
import com.velvovik.library.imageutils.ImageFetcher;
import com.velvovik.library.imageutils.Utils;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.MenuColorizer;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the scroll, refresh, adapter-item and data callbacks itself, so the same instance is
 * handed to the list, the refresh layout, the adapter and several engine requests as their
 * listener.
 */
@NBSInstrumented
public abstract class FileFragment extends BaseFragment implements HttpEngine.DataListener,
        AbsListView.OnScrollListener, FileListManager.FileDataListener, SwipeRefreshLayout.OnRefreshListener,
        FileListAdapter.FileListItemListener {
    /**
     * Values passed to setEditMode. Only EDIT_MODE_CLOSE is sent from this class, after a delete
     * dialog closes or a delete succeeds.
     */
    public static final int EDIT_MODE_OPEN = 1;
    public static final int EDIT_MODE_CLOSE = 0;

    public NBSTraceUnit _nbs_trace;

    /**
     * When false, viewFile sends files to the comment screen instead of opening them. When true,
     * the discussion menu item and the contacts share entry are hidden.
     */
    protected boolean hideDiscuss = false;

    private AsyncTask mDeleteHttpTask;
    protected AsyncTask mCollectHttpTask;//收藏http请求
    protected AsyncTask mDeleteCollectHttpTask;//取消收藏http请求
    protected AsyncTask mFavoriteFileInfoTask;

    private AsyncTask mLockTask;

    /**
     * Bound to the main looper, so Runnables posted from callbacks such as onError and onNetUnable
     * run on the UI thread whatever thread delivered the callback.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    private AsyncTask mRenameHttpTask;
    private AsyncTask mRenameLocalTask;
    private AsyncTask mFileExistTask;

    protected ImageFetcher mImageFetcher;

    protected FileListAdapter mCloudFileAdapter;
    /**
     * Current folder path inside the mount. An empty value, or one made only of slashes, means the
     * root, as isRootPath checks.
     */
    protected String mCloudPath = "";

    private NetReceiver mNetReceiver;

    protected SwipeRefreshLayout mPullToRefreshLayout;

    protected AnimationView mBtn_Add;
    protected ListView mLv_FileList;
    protected View mReturnViewInEmpty;
    protected TextView mTV_CloudEmpty;

    protected View mLibraryEmptyView;
    protected View mFolderEmptyView;
    protected View mCollectEmptyView;
    protected View mInternetEmptyView;
    protected View mInternetFolderEmptyView;

    /**
     * Index of the first visible row, kept current by onScroll.
     */
    protected int mFirstPosition;

    protected int mCount;

    protected boolean isCloudRefresh;

    /**
     * Positive button of the open rename dialog, captured in its show listener. It stays disabled
     * until the typed name is valid and while a rename request is in flight.
     */
    private View mBtn_RenameOk;

    /**
     * onResume redraws rows on wake-up only when this is true and an adapter exists.
     */
    protected boolean isViewInited = false;

    protected int mOrgType;

    /**
     * True after an invalid-resource error. While it is set, onCreateOptionsMenu inflates no menu
     * and the add button stays hidden.
     */
    protected boolean isError;

    /**
     * Action codes for moveOrCopy, turned into the folder_action extra "move" or "copy".
     */
    protected static final int ACTION_MOVE = 1;
    protected static final int ACTION_COPY = 2;

    protected String mRedirectPath;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING && scrollState != AbsListView.OnScrollListener
                .SCROLL_STATE_TOUCH_SCROLL) {
            mImageFetcher.setPauseWork(false);
        } else if (Utils.hasHoneycomb()) {
            mImageFetcher.setPauseWork(true);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the first visible index is tracked; the visible and total counts are not used.
        if (mFirstPosition != firstVisibleItem) {
            mFirstPosition = firstVisibleItem;
        }
    }

    @Override
    public void onError(final int errorCode, final String errorMsg) {
        // Posted to the main-looper handler, so the spinner, empty text and toast change on the UI
        // thread. Error codes in RESOURCE_INVALID_CODES also empty the list and switch to the
        // error state before the message is shown.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRefreshComplete();
                if (Constants.RESOURCE_INVALID_CODES.contains(errorCode)) {
                    setInvalidResourceErrorView();
                }
                mTV_CloudEmpty.setText(errorMsg);
                UtilDialog.showNormalToast(errorMsg);
            }
        });
    }


    /**
     * Does nothing before an adapter exists. Otherwise it empties the list, hides the add button,
     * sets isError and invalidates the options menu, so onCreateOptionsMenu rebuilds it with no
     * items.
     */
    private void setInvalidResourceErrorView() {
        if (mCloudFileAdapter != null) {
            mCloudFileAdapter.clearList();
            mBtn_Add.setVisibility(View.GONE);
            isError = true;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Undoes setInvalidResourceErrorView. It shows the add button again, clears isError and
     * rebuilds the menu so the file-list items return; the list itself is not reloaded here.
     */
    public void resumeViewFromErrorStat(){
        mBtn_Add.setVisibility(View.VISIBLE);
        isError = false;
        getActivity().supportInvalidateOptionsMenu();
    }


    protected void viewFile(FileData fileData, int entId, PropertyData mountPropertyData) {
        // Permissions come from the file's own PropertyData when entId is above zero and the file
        // has one, otherwise from the mount's. Preview is read only when read is denied, so a
        // readable file counts as previewable. Example: read false and preview true pass the check
        // and open with isCanRead false; read false and preview false show the no-right toast.
        PropertyData propertyData = fileData.getPermissionPropertyData();
        boolean isCanRead = true;
        boolean isCanPreview = true;
        if (entId > 0 && propertyData != null) {
            isCanRead = propertyData.isFileRead();
            if (!isCanRead) {
                isCanPreview = propertyData.isFilePreview();
            }
        } else {
            isCanRead = mountPropertyData.isFileRead();
            if (!isCanRead) {
                isCanPreview = mountPropertyData.isFilePreview();
            }
        }

        if (!isCanRead && !isCanPreview) {
            YKUtilDialog.showNoRightToast(getString(R.string.view_this_file));
            return;
        }

        // With discussion enabled, the item goes to the external comment screen instead of being
        // opened here, even when read is allowed.
        if (!hideDiscuss) {
            viewUCFileComment(getActivity(), fileData);
            return;
        }

        openFile(fileData, isCanRead);
    }

    private void openFile(final FileData data, boolean isCanRead) {
        // The read flag worked out in viewFile is passed to FileHelper unchanged, together with
        // fixed arguments.
        FileHelper.getInstance().openFile(getActivity(), data, isCanRead, 1, 0, 0);
    }

    @Override
    public void onReceivedData(int apiId, Object object, int errCode) {
        // The shared reply handler for lock and favorite requests started with this fragment as
        // listener. Only the API_ID_FILE_LINK and API_ID_LOCK branches opened a loading dialog, so
        // only those dismiss it.
        if (errCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {// 无网络
            // Without a network, only the link and lock requests react here, since only they
            // opened a loading dialog. A favorite request that fails for lack of network shows
            // nothing.
            if (apiId == YKHttpEngine.API_ID_FILE_LINK || apiId == YKHttpEngine.API_ID_LOCK) {
                UtilDialog.dismissLoadingDialog(getActivity());
                UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            }
        } else if (apiId == YKHttpEngine.API_ID_LOCK) {
            UtilDialog.dismissLoadingDialog(getActivity());
            if (object != null) {
                BaseData data = (BaseData) object;
                // The toast names the action just done, using the lock value before it is flipped.
                // The value is then inverted: any positive lock becomes 0, and 0 becomes 2.
                // Example: lock 0 gives a toast for locking and stores 2; lock 2 gives a toast for
                // unlocking and stores 0. The database row is updated by mount id and full path
                // before the rows are redrawn.
                if (data.getCode() == 200) {
                    FileData fileData = (FileData) data.getObj();
                    UtilDialog.showNormalToast(String.format(getString(R.string.action_succuss), getString
                            (fileData.getLock() > 0 ? R.string.unlock : R.string.lock)));
                    fileData.setLock(fileData.getLock() > 0 ? 0 : 2);
                    FileDataBaseManager.getInstance().updateLockState(fileData.getMountId(), fileData.getFullpath(),
                            fileData.getLock());
                    if (mCloudFileAdapter != null) {
                        mCloudFileAdapter.notifyDataSetChanged();
                    }
                } else {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                }
            }
        } else if (apiId == YKHttpEngine.API_ID_DEL_FAVORITE) {
            // Favorite replies come from doSetCollection and cancelCollection. A null object means
            // no usable reply and is reported as a server connection failure.
            if (object != null) {
                BaseData data = (BaseData) object;
                int code = data.getCode();
                if (code == 200) {
                    UtilDialog.showNormalToast(R.string.del_favorite);
                } else {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        } else if (apiId == YKHttpEngine.API_ID_ADD_FAVORITE) {
            if (object != null) {
                BaseData data = (BaseData) object;
                int code = data.getCode();
                if (code == 200) {
                    UtilDialog.showNormalToast(R.string.add_favorite);
                } else {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }

    @Override
    public void onNetUnable() {
        // Runs on the UI thread through the main handler. The toast appears only if a
        // pull-to-refresh was in progress, which is checked before onRefreshComplete stops it. The
        // empty text and the matching no-network panel are shown in every case.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshLayout != null) {
                    if (mPullToRefreshLayout.isRefreshing()) {
                        UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
                    }
                }

                onRefreshComplete();
                mTV_CloudEmpty.setText(getString(R.string.tip_net_is_not_available));
                // Inside a folder the folder variant of the no-network panel is shown; at the
                // mount root the library variant is shown.
                if (!isRootPath()) {
                    mInternetFolderEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mInternetEmptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onLongTimeRequest() {
        // A long-running request clears the shown rows. Before an adapter exists it does nothing.
        if (mCloudFileAdapter != null) {
            mCloudFileAdapter.clearList();
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh goes straight to the subclass refresh. The spinner is stopped later
        // through onRefreshComplete.
        refresh();
    }

    /**
     * Empty hook called after an upload finishes. It receives the uploaded item's parent folder as
     * "path/", or "" for the root; subclasses may override it to reload that folder.
     */
    protected void refreshCloudTargetPath(String targetPath) {
    }

    private void registerScreenReceiver() {
        // Listens for the three library broadcasts and for upload completion. The receiver is
        // registered on the hosting activity, so the same activity must unregister it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UIConstant.ACTION_FINISH_LIBRARY_BY_MOUNTID);
        intentFilter.addAction(UIConstant.ACTION_REFRESH_LIBRARY_BY_MOUNTID);
        intentFilter.addAction(UIConstant.ACTION_REFRESH_LIBRARY_FILE_STYLE);
        intentFilter.addAction(UIConstant.ACTION_UPLOAD_COMPLETE);

        mNetReceiver = new NetReceiver() {

            @Override
            public void onReceiverUploadComplete(Intent intent) {
                super.onReceiverUploadComplete(intent);
                // Looks up the transfer row by the broadcast id, which is -1 if the extra is
                // missing. The value read into fullPath is reduced to its parent and given a
                // trailing slash. An empty parent gives "/" of length 1, which is sent as "" to
                // mean the root.
                long id = intent.getLongExtra("extra.id", -1);
                Cursor cursor = NetManager.getInstance().getItemCursor(id);
                if (cursor.moveToFirst()) {
                    String fullPath = cursor.getString(12);
                    fullPath = Util.getParentPath(fullPath) + "/";
                    refreshCloudTargetPath(fullPath.length() == 1 ? "" : fullPath);

                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                if (intent.getAction().equals(UIConstant.ACTION_REFRESH_LIBRARY_BY_MOUNTID)) {
                    // A missing mount_id extra reads as 0 for both mount callbacks.
                    onMountRefresh(intent.getIntExtra("mount_id", 0));
                } else if (intent.getAction().equals(UIConstant.ACTION_FINISH_LIBRARY_BY_MOUNTID)) {
                    onMountFinish(intent.getIntExtra("mount_id", 0));
                } else if (intent.getAction().equals(UIConstant.ACTION_REFRESH_LIBRARY_FILE_STYLE)) {
                    if (mLv_FileList != null && mCloudFileAdapter != null) {
                        // Posted to the list, so the redraw runs on the UI thread after the
                        // broadcast returns.
                        mLv_FileList.post(new Runnable() {
                            @Override
                            public void run() {
                                mCloudFileAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };

        getActivity().registerReceiver(mNetReceiver, intentFilter);
    }

    /**
     * Clears the field after unregistering, so repeated calls do nothing. onActivityCreated relies
     * on this to avoid adding a second receiver when it runs again.
     */
    private void unregisterScreenReceiver() {
        if (mNetReceiver != null) {
            getActivity().unregisterReceiver(mNetReceiver);
            mNetReceiver = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.FileFragment");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.filelist_fragment, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.fragmentitem.FileFragment");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first. It needs getView, creates the image fetcher, and finds the list
        // and empty views that bindView and the receiver callbacks use.
        initView();

        // bindView is deferred 100 ms on the main thread, so it runs after this method returns and
        // after initView has set up every view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bindView();

            }
        }, 100);

        // Unregistering before registering keeps a single receiver if this runs again for a
        // recreated activity.
        unregisterScreenReceiver();
        registerScreenReceiver();
    }

    protected void initView() {
        // Thumbnails are requested at the list item image size and cached under the ".thumbnail/"
        // folder name.
        mImageFetcher = new ImageFetcher(getActivity(), getResources().getDimensionPixelSize(R.dimen
                .list_item_image_size));

        String cacheDir = ".thumbnail/";
        mImageFetcher.addImageCache(getActivity(), cacheDir);

        View root = getView();

        View emptyView = root.findViewById(R.id.empty_rl);

        mReturnViewInEmpty = emptyView.findViewById(R.id.file_list_return);
        // Every empty-state panel starts hidden. The error and no-network paths make one of them
        // visible later.
        mReturnViewInEmpty.setVisibility(View.GONE);

        mLibraryEmptyView = emptyView.findViewById(R.id.yk_library_empty_view_rl);
        mLibraryEmptyView.setVisibility(View.GONE);

        mFolderEmptyView = emptyView.findViewById(R.id.yk_folder_empty_view_rl);
        mFolderEmptyView.setVisibility(View.GONE);

        mCollectEmptyView = emptyView.findViewById(R.id.yk_collect_empty_view_rl);
        mCollectEmptyView.setVisibility(View.GONE);

        mInternetEmptyView = emptyView.findViewById(R.id.yk_internet_empty_view_rl);
        mInternetEmptyView.setVisibility(View.GONE);
        mInternetFolderEmptyView = emptyView.findViewById(R.id.yk_internet_folder_empty_view_rl);
        mInternetFolderEmptyView.setVisibility(View.GONE);

        mTV_CloudEmpty = ((TextView) emptyView.findViewById(R.id.empty));
        // The loading text stays until data or an error replaces it.
        mTV_CloudEmpty.setText(R.string.tip_is_loading);

        mBtn_Add = (AnimationView) root.findViewById(R.id.filelist_add_btn);

        mLv_FileList = (ListView) root.findViewById(R.id.list);
        // The ListView shows this container by itself whenever its adapter is empty or absent.
        // That is how the panels and the empty text become visible.
        mLv_FileList.setEmptyView(emptyView);

        mPullToRefreshLayout = ((SwipeRefreshLayout) root.findViewById(R.id.ptr_layout));
        // Pull gestures call onRefresh on this fragment.
        mPullToRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Called once, 100 ms after initView, to load data and wire the subclass views.
     */
    public abstract void bindView();

    public void initCloudFileList(ArrayList<FileData> data) {
        // Ignored when the fragment is detached, because the adapter needs the activity.
        if (!isAdded()) {
            return;
        }

        // Each call creates a new adapter that replaces any earlier one. This fragment receives
        // its item clicks, and the scroll listener drives the pausing of image loads.
        mCloudFileAdapter = new FileListAdapter(getActivity(), data, mLv_FileList, mImageFetcher, this);

        mLv_FileList.setAdapter(mCloudFileAdapter);
        mLv_FileList.setOnScrollListener(this);
    }

    public boolean isRootPath() {
        // Removes every slash and checks what is left. Example: "" or "/" gives root; "docs/"
        // leaves "docs", which is not root.
        return TextUtils.isEmpty(mCloudPath.replace("/", ""));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In the invalid-resource state no items are added, which empties the menu after
        // supportInvalidateOptionsMenu.
        if (!isError) {
            inflater.inflate(R.menu.menu_file_list, menu);
            menu.findItem(R.id.btn_menu_view_discussion).setVisible(!hideDiscuss);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        NBSActionInstrumentation.onOptionsItemSelectedEnter(menuItem, this);
        // Any open row control is collapsed, with an update, before the item is handled further.
        if (isControlShow()) {
            hideControl(true);
        }

        boolean handled = super.onOptionsItemSelected(menuItem);
        NBSActionInstrumentation.onOptionsItemSelectedExit();
        return handled;
    }

    protected void renameDialog(final FileData fileData) {
        // Without a network the dialog is not shown at all.
        if (!Util.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
            return;
        }

        View contentView = getActivity().getLayoutInflater().inflate(R.layout
                .alert_dialog_edit_with_check, null);

        final EditText editText = ((EditText) contentView.findViewById(R.id.dialog_edit));
        final String editString = fileData.getFilename();
        editText.setText(editString);
        editText.setHint(R.string.dialog_rename_hint);

        final TextView textView = ((TextView) contentView.findViewById(R.id.dialog_check));
        final TextView doingTextView = ((TextView) contentView.findViewById(R.id.dialog_doing));

        // Preselects the name without its extension. Example: "report.pdf" has its last dot at 6
        // and selects "report". ".profile" has its dot at 0 and a name without a dot gives -1, so
        // both select the whole name.
        int index = fileData.getFilename().lastIndexOf(".");

        if (index > 0) {
            editText.setSelection(0, index);
        } else {
            editText.setSelection(0, fileData.getFilename().length());
        }

        // Auto-dismiss is off, so the dialog stays open after the positive button to show
        // progress, name clashes or server messages. It is dismissed from code after a successful
        // rename.
        final DialogHelper creater = DialogHelper.build(getActivity());
        creater.setTitle(getString(R.string.rename))
                .setView(contentView)
                .setOnDismissListener(new DialogInterface
                        .OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                })
                .setAutoDismiss(false)
                .setOnNegativeListener(new DialogHelper.DialogBtnListener() {
                    @Override
                    public void onClick(DialogInterface dialog) {
                        // Cancels both the server rename and the local database rename if either
                        // is still running.
                        if (mRenameHttpTask != null) {
                            mRenameHttpTask.cancel(true);
                            mRenameHttpTask = null;
                        }

                        if (mRenameLocalTask != null) {
                            mRenameLocalTask.cancel(true);
                            mRenameLocalTask = null;
                        }
                    }
                })
                .setOnPositiveListener(new DialogHelper.DialogBtnListener() {
                    @Override
                    public void onClick(final DialogInterface dialog) {
                        doingTextView.setText(R.string.tip_is_renaming);
                        doingTextView.setVisibility(View.VISIBLE);

                        final String newName = editText.getText().toString();

                        // Rejects a name that any row in the current list already uses, compared
                        // exactly and so case-sensitively. The loop's own fileData hides the outer
                        // parameter only inside the loop.
                        ArrayList<FileData> fileList = mCloudFileAdapter.getList();
                        for (int i = 0; i < fileList.size(); i++) {
                            FileData fileData = fileList.get(i);
                            if (fileData.getFilename().equals(newName)) {
                                doingTextView.setVisibility(View.GONE);
                                textView.setVisibility(View.VISIBLE);
                                textView.setText(R.string.tip_same_file_name_exist);
                                return;
                            }
                        }

                        // Disabled so the request is not sent twice. Every reply, success or
                        // failure, enables it again.
                        mBtn_RenameOk.setEnabled(false);

                        // Folders keep a trailing slash. Example: parent "docs/" with new name
                        // "plans" gives "docs/plans/" for a folder and "docs/plans" for a file.
                        final String newNamePath = fileData.getUpFullpath() + newName + (fileData.getDir() == 1 ? "/"
                                : "");

                        mRenameHttpTask = YKHttpEngine.getInstance().renameFileAsync(fileData, newName, new
                                HttpEngine.DataListener() {
                                    @Override
                                    public void onReceivedData(int apiId, Object object, int errCode) {
                                        mBtn_RenameOk.setEnabled(true);

                                        if (errCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {// 无网络
                                            doingTextView.setText(R.string.tip_net_is_not_available);
                                        } else if (apiId == YKHttpEngine.API_ID_RENAME) {
                                            if (object != null) {
                                                FileOperationData operationData = (FileOperationData) object;
                                                if (operationData.getCode() == 200) {
                                                    // On success the local database row is renamed off
                                                    // the UI thread. Only after that is the dialog
                                                    // closed, the redirect path set, the in-memory item
                                                    // updated and the list refreshed, so the refresh
                                                    // reads the renamed row.
                                                    mRenameLocalTask = new AsyncTask<Void, Void, Void>() {

                                                        @Override
                                                        protected Void doInBackground(Void... voids) {
                                                            FileDataBaseManager.getInstance().renameFile(fileData,
                                                                    newNamePath);
                                                            return null;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(Void aVoid) {
                                                            dialog.dismiss();
                                                            setRedirectPath(newNamePath);
                                                            fileData.setFullpath(newNamePath);
                                                            fileData.setFilename(newName);
                                                            hideControl(false);
                                                            refresh();
                                                        }
                                                    }.execute();
                                                } else {
                                                    doingTextView.setText(operationData.getErrnoMsg());
                                                }
                                            } else {//返回数据为null 提示连接服务器失败
                                                doingTextView.setText(R.string.tip_connect_server_failed);
                                            }
                                        }
                                    }
                                });
                    }
                });

        creater.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button exists only once the dialog is shown, so it is captured here
                // and disabled until the text becomes a valid new name.
                mBtn_RenameOk = ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE);
                mBtn_RenameOk.setEnabled(false);
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        boolean isContainSpecial = Util.isContainSpecail(s.toString());
                        boolean isDot = Util.isInvalidName(s.toString());
                        // A change of case alone counts as unchanged, as does the exact original
                        // text.
                        boolean isEqual = s.toString().toLowerCase().equals(editString.toLowerCase());
                        boolean isExpression = Util.isContainExpression(s);

                        // Special characters take the message slot ahead of an invalid name. The
                        // message line is visible if any of the three checks fails.
                        if (isContainSpecial || isExpression) {
                            textView.setText(R.string.tip_name_contain_special_char);
                        } else if (isDot) {
                            textView.setText(R.string.tip_name_invalid_folder_name);
                        }

                        textView.setVisibility((isContainSpecial || isDot || isExpression) ? View.VISIBLE : View.GONE);
                        // Enabled only when the name differs from the original by more than case,
                        // is not blank after trimming, and passes all three validity checks.
                        // Example: original "a.txt" typed as "A.TXT" stays disabled; "b.txt"
                        // enables it.
                        mBtn_RenameOk.setEnabled(!editString.equals(s.toString()) && !isContainSpecial && !isExpression
                                && s.length() > 0 && !isDot && !isEqual && !TextUtils.isEmpty(s.toString().trim()));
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
        creater.create().show();
        // The keyboard opens on the edit field right after the dialog is shown.
        Util.showSoftKeyBoard(getActivity(), editText);
    }

    /**
     * Called with the broadcast mount id when a library is finished or needs reloading. A missing
     * extra arrives as 0.
     */
    protected abstract void onMountFinish(int mountId);

    protected abstract void onMountRefresh(int mountId);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(this.getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.FileFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvovik.cloud.fragmentitem.FileFragment");
    }

    /**
     * Cached rows and server rows are delivered separately; subclasses decide how each replaces
     * the list.
     */
    @Override
    public abstract void onReceiveCacheData(ArrayList<FileData> data);

    @Override
    public abstract void onReceiveHttpData(ArrayList<FileData> data, String message, int type);


    protected void shareAction(final FileData fileData, int type) {
        // Stops before any permission check when offline.
        if (!Util.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
            return;
        }

        // Permissions follow the same rule as viewFile, using the file-link right. When that right
        // is missing, entId 0 gets the paid-feature message and any other entity gets the no-right
        // message.
        final CompareMount mount = fileData.generateMountData();
        int entId = mount.getEntId();
        final PropertyData mountPropertyData = mount.getPropertyData();

        final String[] shareArray = getResources().getStringArray(R.array.filedetail_share_items);

        boolean isCanShare = true;
        PropertyData propertyData = fileData.getPermissionPropertyData();
        if (entId > 0 && propertyData != null) {
            isCanShare = propertyData.isFileLink();
        } else {
            isCanShare = mountPropertyData.isFileLink();
        }

        if (!isCanShare) {
            if (entId == 0) {
                UtilDialog.showNormalToast(getString(R.string.need_pay_for_sharing_function));
            } else {
                YKUtilDialog.showNoRightToast(getString(R.string.share));
            }
            return;
        }

        // The sheet item id chooses the route. The contacts entry first asks the server whether
        // the file still exists and then starts the external share screen; the other entries open
        // LinkSettingActivity.
        BottomSheet sheet = new BottomSheet.Builder(getActivity()).title(R.string.share)
                .sheet(R.menu.menu_sheet_uc_share).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        int shareAction = 0;
                        if (which == R.id.action_uc_contacts) {
                            UtilDialog.showDialogLoading(getActivity(), getString(R.string.tip_is_handling),
                                    mFileExistTask);
                            mFileExistTask = YKHttpEngine.getInstance().fileExist(fileData.getUuidHash(),
                                    fileData.getMountId(), fileData.getDir(), new HttpEngine.DataListener() {
                                        @Override
                                        public void onReceivedData(int apiId, Object object, int errCode) {
                                            // The loading dialog opened just before this request
                                            // is closed on every reply path.
                                            UtilDialog.dismissLoadingDialog(getActivity());
                                            if (errCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {// 无网络
                                                UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
                                            } else if (object != null) {
                                                RedirectData redirectData = (RedirectData) object;
                                                // Only a 200 reply starts the external share
                                                // activity with the file's JSON. If no activity
                                                // handles the action, a short toast is shown and the
                                                // exception goes no further.
                                                if (redirectData.getCode() == 200) {
                                                    try {
                                                        Intent intent = new Intent();
                                                        intent.addCategory("android.intent.category.DEFAULT");
                                                        intent.setAction("com.sellelor.uc.action.cloudFileShare");
                                                        intent.putExtra("extra_file_data", fileData.getUcJsonData());
                                                        intent.putExtra("extra_select_from_type", 10);
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException e) {
                                                        UtilDialog.showNormalToast("cloudFileShare Activity not find");
                                                    }
                                                } else {
                                                    UtilDialog.showNormalToast(redirectData.getErrorMsg());
                                                }
                                            } else {
                                                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                                            }
                                        }
                                    });
                        } else {
                            // Activities maps to 2 and copy link maps to 3. The title is the share
                            // array entry at shareAction - 1, so copy link reads index 2 and
                            // activities reads index 1.
                            if (which == R.id.action_uc_ativities) {
                                shareAction = 2;
                            } else if (which == R.id.action_uc_copy_link) {
                                shareAction = 3;
                            }
                            String shareTitle = shareArray[shareAction - 1];
                            Intent intent = new Intent(getActivity(), LinkSettingActivity.class);
                            intent.putExtra("shareAction", shareAction);
                            intent.putExtra("shareTitle", shareTitle);
                            intent.putExtra("filedata", fileData);
                            intent.putExtra("mount_property_data", mount.getPropertyData());
                            intent.putExtra("org_id", mount.getOrgId());
                            intent.putExtra("ent_id", mount.getEntId());
                            startActivity(intent);
                        }
                    }
                }).grid().build();

        Menu menu = sheet.getMenu();
        // The contacts entry is hidden for folders and whenever discussion is hidden.
        if (fileData.getDir() == 1 || hideDiscuss) {
            menu.findItem(R.id.action_uc_contacts).setVisible(false);
        }
        sheet.show();
    }

    protected void doGetHistoryAction(FileData fileData) {
        // HistoryActivity receives the whole FileData under "filedata".
        Intent intent = new Intent(getActivity(), HistoryActivity.class);
        intent.putExtra("filedata", fileData);
        startActivity(intent);
    }

    protected void doCacheAction(final FileData data, int entId, final PropertyData mPropData) {
        // Caching requires read right, taken from the file or the mount by the same entId rule as
        // viewFile.
        PropertyData propertyData = data.getPermissionPropertyData();
        boolean isCanRead = true;
        if (entId > 0 && propertyData != null) {
            isCanRead = propertyData.isFileRead();
        } else {
            isCanRead = mPropData.isFileRead();
        }

        if (!isCanRead) {
            YKUtilDialog.showNoRightToast(getString(R.string.view_this_file));
            return;
        }

        // When a cached copy matching hash, size and name exists, the user chooses. Refresh
        // deletes the cached file, marks the row CACHING and downloads again. Cancel deletes the
        // file, marks the row SYNCED and redraws. Otherwise the download starts directly.
        if (YKUtil.isCacheFileExist(data.getFilehash(), data.getFilesize(), data.getFilename())) {
            new BottomSheet.Builder(getActivity()).title(R.string.cache).sheet(R.menu.menu_sheet_cache)
                    .listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (which == R.id.cache_refresh) {
                                String path = YKUtil.getFileCachePath(data.getFilehash(), data.getFilename());
                                Util.deleteFile(path);
                                FileDataBaseManager.getInstance().updateFileState(data, DatabaseColumns
                                        .SyncStatus.CACHING);
                                FileHelper.getInstance().cacheFile(getActivity(), data, Constants
                                        .DOWNLOAD_TYPE_MAP.get(0));
                            } else if (which == R.id.cache_cancel) {
                                String path = YKUtil.getFileCachePath(data.getFilehash(), data.getFilename());
                                Util.deleteFile(path);
                                UtilDialog.showNormalToast(R.string.sheet_cache_cancel);
                                FileDataBaseManager.getInstance().updateFileState(data, DatabaseColumns.SyncStatus
                                        .SYNCED);
                                if (mCloudFileAdapter != null) {
                                    mCloudFileAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }).show();
        } else {
            // The row is marked CACHING before the download is queued, so the redraw below reads
            // the new state.
            FileDataBaseManager.getInstance().updateFileState(data, DatabaseColumns.SyncStatus.CACHING);
            FileHelper.getInstance().cacheFile(getActivity(), data, Constants.DOWNLOAD_TYPE_MAP.get(0));
        }

        // Redraws at once. In the sheet case this happens before the user picks, and cancel
        // redraws again afterwards.
        if (mCloudFileAdapter != null) {
            mCloudFileAdapter.notifyDataSetChanged();
        }
    }

    protected void doShareAction(final FileData data, int entId, final PropertyData mPropData, int scene) {
        // Checks permission with the caller's entId and mount data. scene is passed on as
        // shareAction's type.
        PropertyData propertyData = data.getPermissionPropertyData();
        boolean isCanShare = true;
        if (entId > 0 && propertyData != null) {
            isCanShare = propertyData.isFileLink();
        } else {
            isCanShare = mPropData.isFileLink();
        }

        if (!isCanShare) {
            if (entId == 0) {
                UtilDialog.showNormalToast(getString(R.string.need_pay_for_sharing_function));
            } else {
                YKUtilDialog.showNoRightToast(getString(R.string.share));
            }
            return;
        }

        shareAction(data, scene);
    }

    /**
     * Empty hook for subclasses.
     */
    protected void doDiscussAction(FileData fileData){

    }

    protected void doRemarkAction(FileData fileData) {
        Intent intent = new Intent(getActivity(), FileRemarkActivity.class);
        intent.putExtra("filedata", fileData);
        startActivity(intent);
    }


    protected void showMoreAction(final FileData data, final int entId, final int collectType) {
        // Sheet items are adjusted on the built menu before it is shown; the listener then handles
        // the picked id.
        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).sheet(R.menu.menu_sheet_file);
        Menu menu = builder.build().getMenu();

        MenuColorizer.colorMenu(getActivity(), menu, R.color.theme_main_color);

        // For files, permissions are hidden and the lock entry is titled by the current state. For
        // folders, permissions are shown only for an entity (entId not 0), while send, attributes,
        // history and lock are hidden.
        if (data.getDir() != 1) {
            builder.title(R.string.popupmenu_upload);

            menu.findItem(R.id.action_permissions).setVisible(false);


            if (data.getLock() > 0) {
                menu.findItem(R.id.action_lock).setTitle(R.string.unlock);
            } else {
                menu.findItem(R.id.action_lock).setTitle(R.string.lock);
            }
        } else {
            builder.title(R.string.popupmenu_new_folder);

            if (entId == 0) {
                menu.findItem(R.id.action_permissions).setVisible(false);
            }

            menu.findItem(R.id.action_send).setVisible(false);
            menu.findItem(R.id.action_attribute).setVisible(false);
            menu.findItem(R.id.action_history).setVisible(false);
            menu.findItem(R.id.action_lock).setVisible(false);
        }

        // This sheet offers delete only for files.
        if (data.getDir() == 1) {
            menu.findItem(R.id.action_delete).setVisible(false);
        }

        // A positive collectType means the item is already in a collection, so the entry removes
        // it instead of adding it.
        if (collectType > 0) {
            menu.findItem(R.id.action_favor).setTitle(R.string.yk_menu_cancel_collection);
        } else {
            menu.findItem(R.id.action_favor).setTitle(R.string.collect);
        }

        builder.build().show();
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The mount and entity id are read again from the item, hiding the entId argument
                // that was used to build the menu.
                CompareMount mount = data.generateMountData();
                final PropertyData mPropData = mount.getPropertyData();
                int entId = mount.getEntId();

                PropertyData propertyData = data.getPermissionPropertyData();


                if (which == R.id.action_move) {
                    boolean isCanDelete = true;
                    if (entId > 0 && propertyData != null) {
                        // A collection folder, marked by a non-empty collection type in its file
                        // permission data, cannot be moved. Moving requires delete right on the
                        // source.
                        if (!TextUtils.isEmpty(propertyData.getCollectionType())) {
                            UtilDialog.showNormalToast(R.string.tip_collection_folder_can_not_move);
                            return;
                        }

                        isCanDelete = propertyData.isFileDelete();
                    } else {
                        isCanDelete = mPropData.isFileDelete();
                    }

                    if (isCanDelete) {
                        ArrayList<FileData> list = new ArrayList<>();
                        list.add(data);
                        // The parent folder is sent as the origin path, not the item's own path.
                        moveOrCopy(ACTION_MOVE, list, data.getMountId(), data.getUpFullpath());
                    } else {
                        YKUtilDialog.showNoRightToast(getString(R.string.move));
                    }
                } else if (which == R.id.action_copy) {
                    // Copying needs only read right.
                    boolean isCanRead = true;
                    if (entId > 0 && propertyData != null) {
                        isCanRead = propertyData.isFileRead();
                    } else {
                        isCanRead = mPropData.isFileRead();
                    }

                    if (isCanRead) {
                        ArrayList<FileData> list = new ArrayList<>();
                        list.add(data);
                        moveOrCopy(ACTION_COPY, list, data.getMountId(), data.getUpFullpath());
                    } else {
                        YKUtilDialog.showNoRightToast(getString(R.string.copy));
                    }
                } else if (which == R.id.action_rename) {
                    boolean isCanWrite = true;
                    if (entId > 0 && propertyData != null) {
                        isCanWrite = propertyData.isFileWrite();
                    } else {
                        isCanWrite = mPropData.isFileWrite();
                    }

                    if (isCanWrite) {
                        renameDialog(data);
                    } else {
                        YKUtilDialog.showNoRightToast(getString(R.string.rename));
                    }
                } else if (which == R.id.action_send) {
                    // Send needs read right. It passes mode 2 and the first download type to
                    // HandleFileDialogManger.
                    boolean isCanRead = true;
                    if (entId > 0 && propertyData != null) {
                        isCanRead = propertyData.isFileRead();
                    } else {
                        isCanRead = mPropData.isFileRead();
                    }

                    if (!isCanRead) {
                        UtilDialog.showNormalToast(R.string.tip_you_need_to_have_download_permission);
                        return;
                    }

                    HandleFileDialogManger.getInstance().handle(getActivity(), data, 2,
                            Constants.DOWNLOAD_TYPE_MAP.get(0));
                } else if (which == R.id.action_history) {
                    // History has its own right, separate from read.
                    boolean isCanRead = true;
                    if (entId > 0 && propertyData != null) {
                        isCanRead = propertyData.isFileHistory();
                    } else {
                        isCanRead = mPropData.isFileHistory();
                    }

                    if (!isCanRead) {
                        YKUtilDialog.showNoRightToast(getString(R.string.view_history));
                    } else {
                        doGetHistoryAction(data);
                    }

                } else if (which == R.id.action_lock) {
                    // Unlocking (lock != 0) is always allowed. Locking needs write permission. The
                    // reply is delivered to this fragment's onReceivedData, where API_ID_LOCK
                    // flips the stored lock state.
                    boolean isCanWrite = true;
                    if (entId > 0 && propertyData != null) {
                        isCanWrite = data.getLock() != 0 || propertyData.isFileWrite();
                    } else {
                        isCanWrite = data.getLock() != 0 || mPropData.isFileWrite();
                    }

                    if (isCanWrite) {
                        // The loading dialog opened here is closed in the API_ID_LOCK branch of
                        // onReceivedData or in its no-network branch.
                        UtilDialog.showDialogLoading(getActivity(), getString(R.string.sending), mLockTask);
                        mLockTask = YKHttpEngine.getInstance().lock(data.getFullpath(), data.getMountId(), data,
                                FileFragment.this);
                    } else {
                        YKUtilDialog.showNoRightToast(getString(R.string.lock));
                    }
                } else if (which == R.id.action_attribute) {
                    Intent intent = new Intent(getActivity(), FileAttributeActivity.class);
                    intent.putExtra("filedata", data);
                    startActivity(intent);
                } else if (which == R.id.action_permissions) {//针对库成员设置文件夹权限
                    // Sets folder permissions for library members. Only folders reach this entry,
                    // because files hide it.
                    Intent ikFilePermission = new Intent(getActivity(), PermissionSelectActivity.class);
                    ikFilePermission.putExtra("mount_id", mount.getMountId());
                    ikFilePermission.putExtra("filedata", data);
                    startActivity(ikFilePermission);
                } else if (which == R.id.action_delete) {
                    boolean isCanDelete = true;
                    if (entId > 0 && propertyData != null) {
                        isCanDelete = propertyData.isFileDelete();
                    } else {
                        isCanDelete = mPropData.isFileDelete();
                    }

                    if (!isCanDelete) {
                        YKUtilDialog.showNoRightToast(getString(R.string.delete));
                    } else {
                        ArrayList<FileData> list = new ArrayList<>();
                        list.add(data);
                        delete(list, mount.getMountId());
                    }
                } else if (which == R.id.action_favor) {
                    // Removal needs no prior info. Adding first fetches the file's current
                    // favorites so the picker can mark them.
                    if (collectType > 0) {
                        cancelCollection(data, collectType);
                    } else {
                        getCollectionFileInfo(data);
                    }
                }
            }
        });
    }

    protected void getCollectionFileInfo(final FileData data) {
        // The blocking file-info call runs in doInBackground, and its result is handled on the UI
        // thread.
        UtilDialog.showDialogLoading(getActivity(), getString(R.string.favorite_dialog), mFavoriteFileInfoTask);
        mFavoriteFileInfoTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                return YKHttpEngine.getInstance().getFileInfoSync(data.getFullpath(), data.getMountId(), "");
            }

            @Override
            protected void onPostExecute(Object object) {
                super.onPostExecute(object);
                // The loading dialog is always closed; the favorite picker is opened only when the
                // file info came back.
                UtilDialog.dismissLoadingDialog(getActivity());
                if (object != null) {
                    FileData mData = (FileData) object;
                    // The favorite types already set on the server copy of the file are handed to
                    // the picker.
                    int[] favorites = mData.getFavorite();
                    doSetCollection(data, favorites);

                } else {
                    UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                }
            }
        }.execute();
    }

    protected void doSetCollection(final FileData data, final int[] favorites) {
        if (!Util.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
            return;
        }
        // Six colour pairs, one per favorite row; the account's favorite list supplies the names.
        ArrayList<String> favourList = YKHttpEngine.getInstance().getAccountInfoData().getFavourList();
        int[] collectoinDialogNormalColor = new int[]{R.drawable.circle_orange, R.drawable.circle_yellow, R.drawable
                .circle_red, R.drawable.circle_green, R.drawable.circle_blue, R.drawable.circle_purple};

        int[] collectoinDialogFocusColor = new int[]{R.drawable.circle_orange_selected, R.drawable
                .circle_yellow_selected, R.drawable.circle_red_selected, R.drawable.circle_green_selected, R.drawable
                .circle_blue_selected, R.drawable.circle_purple_selected};

        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_list, null);
        ListView mDialogListView = (ListView) dialogView.findViewById(R.id.dialog_list);

        CollectDialogListAdapter mDialogAdapter = new CollectDialogListAdapter(getActivity(), favourList,
                collectoinDialogNormalColor, collectoinDialogFocusColor, favorites);
        mDialogListView.setAdapter(mDialogAdapter);

        final DialogHelper creater = DialogHelper.build(getActivity())
                .setTitle(R.string.lib_menu_favorite)
                .setView(dialogView);
        creater.create().show();

        mDialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // Rows map to favorite types starting at 1. Example: tapping the third row gives
                // type 3; if favorites contains 3 it is removed, otherwise it is added. Either way
                // the dialog closes and the reply reaches onReceivedData here.
                int type = position + 1;
                boolean isDelectTask = false;
                for (int favor : favorites) {
                    if (favor == type) {
                        isDelectTask = true;
                        break;
                    }
                }
                if (isDelectTask) {
                    mDeleteCollectHttpTask = YKHttpEngine.getInstance().delFavorities(FileFragment.this, data
                            .getMountId(), data.getFullpath(), type);
                    creater.getDialog().dismiss();

                } else {
                    mCollectHttpTask = YKHttpEngine.getInstance().addFavorities(FileFragment.this, data.getMountId
                            (), data.getFullpath(), type);
                    creater.getDialog().dismiss();
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    protected void cancelCollection(FileData data, int type) {
        // Removes the given favorite type directly. The reply toast comes from onReceivedData.
        mDeleteCollectHttpTask = YKHttpEngine.getInstance().delFavorities(this, data.getMountId(), data.getFullpath(),
                type);
    }

    protected void delete(final ArrayList<FileData> list, final int mountId) {
        // Single-item form, with no action mode to finish.
        delete(list, null, mountId);
    }

    protected void delete(final ArrayList<FileData> list, final ActionMode mode, final int mountId) {
        if (!Util.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
            return;
        }

        final DialogHelper creater = DialogHelper.build(getActivity());
        // The dismiss listener runs on every close, confirmed or not. It finishes the action mode
        // if one was given and leaves edit mode.
        creater.setTitle(getString(R.string.app_name)).setMessage(getString(R.string.tip_confirm_to_delete_selected))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mode != null) {
                            mode.finish();
                        }
                        setEditMode(EDIT_MODE_CLOSE);
                    }
                })
                .setOnNegativeListener(null)
                .setOnPositiveListener(new DialogHelper.DialogBtnListener() {

                    @Override
                    public void onClick(final DialogInterface dialog) {

                        UtilDialog.showDialogLoading(getActivity(), getString(R.string.tip_is_deleting), mDeleteHttpTask);
                        // Deletes all items in one server request for the mount. The loading
                        // dialog is closed on every reply.
                        mDeleteHttpTask = YKHttpEngine.getInstance().batchDeleteFileAsync(mountId, list, new HttpEngine.DataListener() {

                            @Override
                            public void onReceivedData(int apiId, Object object, int errCode) {
                                UtilDialog.dismissLoadingDialog(getActivity());
                                if (errCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {// 无网络
                                    UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
                                } else if (apiId == YKHttpEngine.API_ID_DELETE_FILES) {
                                    if (object != null) {
                                        BaseData data = (BaseData) object;
                                        if (data.getCode() == 200) {
                                            // After a 200 reply the local rows are deleted off the
                                            // UI thread, one per item. Only then is the list
                                            // refreshed, so deleted rows are not read back.
                                            new AsyncTask<Void, Void, Void>() {

                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    int count = list.size();
                                                    for (int i = 0; i < count; i++) {
                                                        FileData fileData = list.get(i);
                                                        FileDataBaseManager.getInstance().deleteFile(fileData);
                                                    }
                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void may) {
                                                    dialog.dismiss();
                                                    hideControl(false);
                                                    setEditMode(EDIT_MODE_CLOSE);
                                                    refresh();
                                                }

                                            }.execute();
                                        } else {
                                            UtilDialog.showNormalToast(data.getErrorMsg());
                                        }
                                    } else {//返回数据为null 提示连接服务器失败
                                        UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                                    }
                                }
                            }
                        });
                    }
                });

        creater.create().show();
    }

    /**
     * Nothing opens without a network connection. The mount is looked up from the local database
     * for its name, permissions and entity, and the picker is started for result
     * REQUESTCODE_END_EDIT_MODE.
     */
    protected void moveOrCopy(int action, ArrayList<FileData> files, int mountId, String fullpath) {
        if (!Util.isNetworkAvailableEx()) {
            YKUtilDialog.showNetDisconnectDialog();
            return;
        }

        // The mount row supplies the display name, permissions and entity id sent to the picker.
        CompareMount mount = MountDataBaseManager.getInstance().getMountByMountId(mountId);

        Intent intent = new Intent(getActivity(), FolderActivity.class);
        intent.putExtra("folder_action", action == ACTION_MOVE ? "move" : "copy");
        intent.putExtra("name", mount.getOrgName());
        intent.putExtra("originPath", fullpath);
        intent.putExtra("mount_id", mountId);
        intent.putExtra("mount_property_data", mount.getPropertyData());
        intent.putExtra("ent_id", mount.getEntId());
        intent.putExtra("filedatas", files);
        // REQUESTCODE_END_EDIT_MODE is not one of the codes onActivityResult in this class acts
        // on.
        startActivityForResult(intent, Constants.REQUESTCODE_END_EDIT_MODE);
    }

    /**
     * Receives the new full path after a successful rename, before the list is refreshed.
     */
    protected abstract void setRedirectPath(String moveAndCopyApiPath);

    /**
     * Empty hook; delete calls it with EDIT_MODE_CLOSE.
     */
    protected void setEditMode(int mode) {
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
        // While paused, image tasks are told to exit early; onResume clears the flag.
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(true);
        }
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.FileFragment");
        super.onResume();

        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }

        // The wake-up flag is used once. Rows are redrawn if the view and adapter are ready, and
        // the flag is cleared either way.
        if (YKConfig.getNeedRefreshWhenWakeUp(getActivity())) {
            if (isViewInited && mCloudFileAdapter != null) {
                mCloudFileAdapter.notifyDataSetChanged();
                DebugFlag.logBugTracer("notifyDataSetChanged when wake up");
            }
            YKConfig.setNeedRefreshWhenWakeUp(getActivity(), false);
        }
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.velvovik.cloud.fragmentitem.FileFragment");
    }

    @Override
    public void onDestroy() {
        // The receiver is removed first, while getActivity still returns the activity it was
        // registered on.
        unregisterScreenReceiver();
        super.onDestroy();

        // Pending delete and favorite tasks are cancelled and cleared, and the image cache is
        // closed and its fetcher dropped.
        if (mDeleteHttpTask != null) {
            mDeleteHttpTask.cancel(true);
            mDeleteHttpTask = null;
        }


        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
            mImageFetcher = null;
        }


        if (mCollectHttpTask != null) {
            mCollectHttpTask.cancel(true);
            mCollectHttpTask = null;
        }

        if (mDeleteCollectHttpTask != null) {
            mDeleteCollectHttpTask.cancel(true);
            mDeleteCollectHttpTask = null;
        }

        if (mFavoriteFileInfoTask != null) {
            mFavoriteFileInfoTask.cancel(true);
            mFavoriteFileInfoTask = null;
        }
    }

    protected void setActionTitle(String title) {
        // Ignored for a null title or a detached fragment.
        if (title != null && isAdded()) {
            getActivity().setTitle(title);
        }
    }

    public abstract void refresh();

    /**
     * Public entry for a full reload, used by onActivityResult.
     */
    public void refreshCurrentPage() {
        refresh();
    }

    public void onRefreshComplete() {
        // Stops the spinner only if it is running.
        if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing()) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    public boolean isControlShow() {
        // False before an adapter exists.
        return mCloudFileAdapter != null ? mCloudFileAdapter.hasShowed() : false;
    }

    public void hideControl(boolean isUpdate) {
        if (mCloudFileAdapter != null) {
            // isUpdate is passed to the adapter. Menu handling passes true; finished actions pass
            // false.
            mCloudFileAdapter.hidePreShowView(isUpdate);
        }
    }

    @Override
    public void onItemClick(FileListAdapter adapter, View v, int position) {
        // Handles clicks on a row's drop-down controls. The item comes from the adapter at the
        // clicked position.
        final FileData data = (FileData) adapter.getItem(position);
        if (v.getId() == R.id.file_item_drop_down_control_discuss) {
            viewUCFileComment(getActivity(), data);
        } else if (v.getId() == R.id.file_item_drop_down_control_cache) {
            // Uses the item's own mount for permissions and collapses the row control afterwards.
            CompareMount mount = data.generateMountData();
            PropertyData mPropData = mount.getPropertyData();
            int entId = mount.getEntId();

            doCacheAction(data, entId, mPropData);

            hideControl(false);

        } else if (v.getId() == R.id.file_item_drop_down_control_cache) {
            CompareMount mount = data
                    .generateMountData();
            PropertyData mPropData = mount.getPropertyData();
            int entId = mount.getEntId();
            doCacheAction(data, entId, mPropData);
        } else if (v.getId() == R.id.file_item_drop_down_control_attr) {
            Intent intent = new Intent(getActivity(), FileAttributeActivity.class);
            intent.putExtra("filedata", data);
            startActivity(intent);
        } else if (v.getId() == R.id.file_item_drop_down_control_delete) {
            // Same delete permission rule as the sheet: file data for an entity, mount data
            // otherwise.
            CompareMount mount = data.generateMountData();
            final PropertyData mPropData = mount.getPropertyData();
            int entId = mount.getEntId();

            PropertyData propertyData = data.getPermissionPropertyData();

            boolean isCanDelete = true;
            if (entId > 0 && propertyData != null) {
                isCanDelete = propertyData.isFileDelete();
            } else {
                isCanDelete = mPropData.isFileDelete();
            }

            if (!isCanDelete) {
                YKUtilDialog.showNoRightToast(getString(R.string.delete));
            } else {
                ArrayList<FileData> list = new ArrayList<>();
                list.add(data);
                delete(list, mount.getMountId());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUESTCODE_REFRESH_FILE_LIST with RESULT_OK reloads. Any other request code, or a
        // cancelled result, is ignored here.
        switch (requestCode) {
            case Constants.REQUESTCODE_REFRESH_FILE_LIST:
                if (resultCode == Activity.RESULT_OK) {
                    refreshCurrentPage();
                }
                break;
        }
    }

    protected void viewUCFileComment(Context context, FileData filedata) {
        // Opens the comment screen through an implicit action, with check_permission set to 1 in
        // the item's JSON and comment type 2. If nothing handles the action, a toast reports it.
        try {
            Intent intent = new Intent();
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setAction("com.sellelor.uc.action.fileComment");
            HashMap<String, Object> map = new HashMap<>();
            map.put("check_permission", 1);
            intent.putExtra("extra_file_data", filedata.getUcJsonData(map));//传入文件信息
            intent.putExtra("extra_comment_file_type", 2);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UtilDialog.showNormalToast("file comment Activity not find");
        }
    }

}
