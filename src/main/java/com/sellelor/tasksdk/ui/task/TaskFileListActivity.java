/*
 * Shows one task's attachments and lets the user page through them, add gallery, camera or cloud
 * files, delete their own files with a swipe menu, and open a file to preview it. Service calls
 * return call ids, and their results come back through the registered attach, notify and upload
 * callbacks. A new local file goes through create attach, upload with progress callbacks, create
 * notify, deliver message and notify send; a cloud file skips the upload. Two maps link notify
 * call ids and notify ids back to attachment uids along that chain. Events are registered in
 * onCreate and unregistered in onDestroy.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.file.FileTransportManager;
import com.sellelor.base.file.UploadCallBack;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.LocalFileHelper;
import com.sellelor.base.local.MediaType;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.ui.BaseSlideActivity;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.DialogMenuAdapter;
import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.external.swipe.listview.SwipeMenuView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.entity.content.FileContent;
import com.sellelor.tasksdk.core.entity.internal.AttachInternal;
import com.sellelor.tasksdk.core.event.AttachEvent;
import com.sellelor.tasksdk.core.event.NotifyEvent;
import com.sellelor.tasksdk.util.MediaUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务详情->附件列表界面
 */
@NBSInstrumented
public class TaskFileListActivity extends BaseSlideActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, TaskFileListAdapter.OnFileItemBtnClickListener, AttachEvent.IAttachEvent, NotifyEvent.INotifySendEvent,
        UploadCallBack, SwipeMenuListView.UpdateMenu {

    public NBSTraceUnit _nbs_trace;

    private final String TAG = TaskFileListActivity.class.getSimpleName();

    /**
     * The activity itself, set in onCreate before anything else runs; it is the Context for the
     * adapter, toasts, dialogs and started intents.
     */
    private Context instance;
    /**
     * Read from the "extra_task_uid" intent extra in initData and replaced by the saved value in
     * onRestoreInstanceState; every list query and every new attachment uses it.
     */
    private String taskUid;
    /**
     * True when the intent asks for it, or forced when the cached user has neither send-file nor
     * cloud permission; it hides the add button and makes isSupportDelete refuse every row.
     */
    private boolean readOnlyMode;

    private TextView titleTV;
    private ImageView backBtn;

    private View globalAddBtn;

    /**
     * Pull-to-refresh wrapper; its refreshable view is the swipe-menu list below, and
     * onRefreshComplete must be called after each query result to end the refresh animation.
     */
    private PullToRefreshListView pullToRefreshListView;
    private SwipeMenuListView fileListLV;
    /**
     * Inflated without a parent and set as the list's empty view only once a matching query result
     * arrives.
     */
    private ViewGroup noneList;
    private TaskFileListAdapter adapter;
    RelativeLayout loadingLayout;
    AnimationDrawable anim;
    /**
     * Records which action issued the latest query (init, pull down or pull up), so
     * handleSuccessResult can choose between replacing and appending rows.
     */
    private int loadType;
    /**
     * Id of the most recent list query; onAttachQuery ignores results with any other id, so a late
     * answer to an older request cannot overwrite the list.
     */
    private int fileQueryCallId;
    private int fileCreateCallId;
    private int fileUpdateCallId;
    /**
     * Id of the latest delete request; only its result removes a row in onAttachDelete.
     */
    private int fileDeleteCallId;

    //用于保存和展示拍照的照片
    private String captureImagePath;

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both must use the same
     * strings.
     */
    private final String EXTRA_PAGE = "page";
    private final String EXTRA_DATA_LIST = "data_list";
    private final String EXTRA_TASK_ID = "task_id";
    //初始化动作
    private final int DATALOAD_INIT = 1;
    //下拉动作
    private final int DATALOAD_PULL_DOWN = 2;
    //上拉动作
    private final int DATALOAD_PULL_UP = 3;
    /**
     * Filled in onNotifyCreate and read in onNotifySend to find which attachment row a sent notify
     * belongs to.
     */
    private Map<String, String> attachNotifyRelation = new HashMap<String, String>();//通知id -> attachId关系
    /**
     * Filled in createFileMsg and read in onNotifyCreate; notify creations that were not started
     * here have no entry and are ignored.
     */
    private Map<Integer, String> attachNotifyCallIdRelation = new HashMap<Integer, String>();//createNotify CallId -> attachUid关系

    //the current page number
    private int curPage = 1;
    /**
     * Page size for the initial query; the pull-down and pull-up handlers pass 10 directly.
     */
    private int pageCount = 10;

    /**
     * Both flags come from the cached user in initData and stay false when no user is cached,
     * which leaves the add menu empty.
     */
    private boolean canUseCloud = false;
    private boolean canSendFile = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_task_file_list);
        instance = this;
        // findView must run before initData, which sets the adapter on fileListLV and may hide
        // globalAddBtn. initListener runs after initData because the swipe menu creator reads
        // readOnlyMode.
        findView();
        initData();
        initListener();
        registerEvent();
        LogUtil.i(TAG, "onCreate");

        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findView() {
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(getString(R.string.ts_task_filelist_title));

        globalAddBtn = findViewById(R.id.ts_common_global_add_btn);

        pullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.ts_common_list_view);

        // The layout's list must really be a SwipeMenuListView, or this cast throws
        // ClassCastException.
        fileListLV = (SwipeMenuListView) pullToRefreshListView.getRefreshableView();
        noneList = (ViewGroup) this.getLayoutInflater().inflate(R.layout.ts_filelist_empty, null);

        //loading view
        loadingLayout = (RelativeLayout) findViewById(R.id.common_loading_area);
        ImageView loadingIV = (ImageView) loadingLayout.findViewById(R.id.common_progress_bar);
        // The loading animation is taken from the progress image's background, so that background
        // must be an AnimationDrawable.
        anim = (AnimationDrawable) loadingIV.getBackground();

        backBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Runs after onCreate, so the adapter already exists. Restored rows are added to whatever it
     * holds, and the restored task id replaces the one read from the intent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        //恢复taskId
        if (savedInstanceState.containsKey(EXTRA_TASK_ID)) {
            taskUid = savedInstanceState.getString(EXTRA_TASK_ID);
        }
        //恢复当前页码
        if (savedInstanceState.containsKey(EXTRA_PAGE)) {
            curPage = savedInstanceState.getInt(EXTRA_PAGE);
        }
        //恢复附件列表
        if (savedInstanceState.containsKey(EXTRA_DATA_LIST)) {
            List<Attach> dataList = savedInstanceState.getParcelableArrayList(EXTRA_DATA_LIST);
            if (dataList != null) {
                adapter.addAll(dataList);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    private void initData() {
        taskUid = getIntent().getStringExtra("extra_task_uid");
        readOnlyMode = getIntent().getBooleanExtra("extra_read_only", false);
        User user = CacheManager.instance().getUser();
        // Example: the intent passes false for read-only, but the user has neither permission, so
        // readOnlyMode becomes true. With no cached user, nothing is forced.
        if (user != null && !user.hasSendFilePermission() && !user.hasYunkuPermission()) {
            readOnlyMode = true;
        }
        if (readOnlyMode) {
            globalAddBtn.setVisibility(View.GONE);
        }

        adapter = new TaskFileListAdapter(instance, R.layout.ts_task_file_item, false);
        adapter.setItemBtnListener(this);
        fileListLV.setAdapter(adapter);

        User userInfo = CacheManager.instance().getUser();
        if (userInfo != null) {
            canUseCloud = userInfo.hasYunkuPermission();
            canSendFile = userInfo.hasSendFilePermission();
        }
        adapter.setHasCloudPermit(canUseCloud);
        //load first page
        curPage = 1;
        loadType = DATALOAD_INIT;
        // The first page is always page 1 with pageCount rows; the result arrives later in
        // onAttachQuery, tagged with this call id.
        fileQueryCallId = ServiceFactory.instance().getAttachService().queryAttachList(taskUid, curPage, pageCount);

    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        fileListLV.setOnItemClickListener(this);
        fileListLV.setOnItemLongClickListener(this);
        globalAddBtn.setOnClickListener(this);

        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down resets to page 1, and a non-empty result replaces the whole list.
                curPage = 1;
                loadType = DATALOAD_PULL_DOWN;
                fileQueryCallId = ServiceFactory.instance().getAttachService().queryAttachList(taskUid, curPage, 10);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadType = DATALOAD_PULL_UP;
                // Asks for the next page but leaves curPage alone until that page comes back
                // non-empty. Example: curPage 2 requests page 3; if page 3 is empty, curPage stays
                // 2 and the next pull asks for page 3 again.
                fileQueryCallId = ServiceFactory.instance().getAttachService().queryAttachList(taskUid, curPage + 1, 10);
            }
        });

        // 设置SwipeMenu
        FileListSwipeMenuCreator creator = new FileListSwipeMenuCreator(CacheManager.instance().getUserId());
        creator.setReadOnlyMode(readOnlyMode);
        fileListLV.setMenuCreator(creator);
        fileListLV.setUpdateMenu(this);

        // 给ListView设置SwipeMenu的item点击事件
        fileListLV.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener1() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                boolean ret = false;

                // The position is used directly as an adapter index, with no header offset
                // subtracted.
                Attach attach = adapter.getItem(position);
                if (attach == null) {
                    LogUtil.w(TAG, "onMenuItemClick->not found attach at position: %d", position);
                    return ret;
                }

                // Index 0 is the only handled menu item, delete, matching the child that
                // updateMenu shows or hides. The row is removed only when onAttachDelete reports
                // success for this call id.
                switch (index) {
                    case 0:
                        // 删除
                        fileDeleteCallId = ServiceFactory.instance().getAttachService().deleteAttach(attach.getLocalID());
                        break;
                }
                // Returns true for any index once an attachment exists at the position, even if no
                // case matched.
                ret = true;
                return ret;
            }
        });
    }

    private void registerEvent() {
        // 注册事件
        ServiceFactory.instance().getAttachListener().registerEvent(this);
        ServiceFactory.instance().getNotifyListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getAttachListener().unregisterEvent(this);
        ServiceFactory.instance().getNotifyListener().unregisterEvent(this);
    }

    /**
     * Saves the task id, the page number and, only when non-empty, the rows. The cast requires
     * getDataList to return an ArrayList; any other List type would throw ClassCastException.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d(TAG, "onSavedInstanceState");

        //保存taskId
        outState.putString(EXTRA_TASK_ID, taskUid);
        //保存当前页面状态
        outState.putInt(EXTRA_PAGE, curPage);
        //保存当前内容列表
        List<Attach> summaryList = adapter.getDataList();
        if (summaryList != null && summaryList.size() > 0) {
            outState.putParcelableArrayList(EXTRA_DATA_LIST, (ArrayList<Attach>) summaryList);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns false, so a long click is not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);

        // List positions include header views such as the pull-to-refresh header, so the header
        // count is subtracted before indexing the adapter. Cloud files go to the cloud preview,
        // image names to the image viewer, and anything else to FileReceiveActivity.
        Attach item = adapter.getItem(position - fileListLV.getHeaderViewsCount());
        if (item.isCloudFile()) {
            showCloudFile(item);
        } else {
            if (MediaType.isImageFileType(item.fileName)) {
                showImageFile(item);
            } else {
                showFsFile(item);
            }
        }

        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * 预览云文件
     */
    private void showCloudFile(Attach item) {
        // Without cloud permission the click does nothing visible; only a warning is logged.
        if (canUseCloud) {
            UCExtAPI.instance().previewCloudFile(this, item.fileUrl);
        } else {
            LogUtil.w(TAG, "show cloud file permission error, item: %s", item);
        }
    }

    /**
     * 预览本地文件
     */
    private void showFsFile(Attach item) {
        Intent intent = new Intent(instance, FileReceiveActivity.class);
        intent.putExtra("extra_attach", item);
        instance.startActivity(intent);
    }

    /**
     * 预览图片文件
     */
    private void showImageFile(Attach attach) {
        // The viewer gets only the image attachments plus the index of the clicked one within that
        // filtered list. Example: rows [doc, imgA, imgB] and a click on imgB give the list [imgA,
        // imgB] and position 1.
        List<Attach> imgList = MediaUtil.getFsImgList(adapter.getDataList());
        if (TxtUtil.isEmpty(imgList)) {
            LogUtil.w(TAG, "unexpected imgList empty in dataList: %s", adapter.getDataList());
            return;
        }
        // indexOf relies on Attach.equals; if the clicked item is not found in the filtered list,
        // nothing is opened.
        int currentPosition = imgList.indexOf(attach);
        if (currentPosition < 0) {
            LogUtil.w(TAG, "not found position of imgList: %s", imgList);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("extra_task_attach_position", currentPosition);
        bundle.putParcelableArrayList("extra_task_attach_list", (ArrayList<Attach>) imgList);
        Intent intent = new Intent(instance, ViewImageActivity.class);
        intent.putExtras(bundle);
        instance.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Unregistering here matches registerEvent in onCreate; late service results then no
        // longer reach the finished activity.
        unregisterEvent();
        super.onDestroy();
    }

    @Override
    public void onAttachCreate(int callId, ReturnData<Attach> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        Attach attach = rs.getData();
        if (attach.fileType == 1) {
            adapter.add(attach);
            fileListLV.setSelection(0);

            //send message
            createFileMsg(attach);
        } else {
            attach.state = 1;
            adapter.add(attach);
            fileListLV.setSelection(0);

            //upload file via upload file service
            FileTransportManager.instance().fsUpload(attach.fileUrl, attach.uid, this);
        }


    }

    private void createFileMsg(Attach attach) {
        // Builds the file content from the attachment and requests a notify on the task. The
        // returned call id is mapped to the attachment uid so onNotifyCreate can find the row
        // again.
        FileContent content = MediaUtil.parseContentFromAttach(attach);
        int notifyCreateCallId = ServiceFactory.instance().getNotifyService().createNotify(taskUid, content);

        //保存call id、 attach id的映射关系
        attachNotifyCallIdRelation.put(notifyCreateCallId, attach.uid);
    }

    @Override
    public void onAttachDelete(int callId, ReturnData<String> rs) {
        // The result data is the deleted attachment's uid, used to find and remove the row; an
        // unknown uid only logs.
        if (callId == fileDeleteCallId && rs.isOK()) {
            Attach attach = adapter.getItemById(rs.getData());
            if (attach == null) {
                LogUtil.w(TAG, "not found attach for uid: %s", rs.getData());
                return;
            }

            adapter.remove(attach);
        }
    }

    @Override
    public void onAttachQuery(int callId, ReturnData<List<Attach>> rs) {
        // The empty view is attached on the first matching result. onRefreshComplete runs in both
        // branches, directly on failure and inside handleSuccessResult on success.
        if (callId == fileQueryCallId) {
            fileListLV.setEmptyView(noneList);
            if (rs.isOK()) {
                handleSuccessResult(rs, loadType);
            } else {
                pullToRefreshListView.onRefreshComplete();
                handleQueryFailed(rs);
            }
        }
    }

    @Override
    public void onAttachUndoDelete(int callId, ReturnData<Attach> rs) {

    }

    @Override
    public void onAttachUpdate(int callId, ReturnData<Attach> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        // The returned data is used only for its uid; the row the adapter already holds for that
        // uid is passed back to adapter.add.
        Attach attach = adapter.getItemById(rs.getData().uid);
        if (attach != null) {
            adapter.add(attach);
        }
    }

    @Override
    public void onNotifyCreate(int callId, ReturnData<Notify> rs) {
        LogUtil.d(TAG, "onNotifyCreate->rs: %s", rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "invalid create comment result: %d, callId = %d", rs.getCode(), callId);
            return;
        }

        // Ignores notify creations whose call id was not recorded by createFileMsg. For its own,
        // it delivers the message through the message queue and records notify id to attachment
        // uid for onNotifySend.
        String attachUid = attachNotifyCallIdRelation.get(callId);
        if (TxtUtil.isEmpty(attachUid)) {
            return;
        }

        //保存通知id与attach id的映射关系
        String notifyUid = rs.getData().uid;
        ServiceFactory.instance().getMsgQueue().deliverMessage(notifyUid);
        attachNotifyRelation.put(notifyUid, attachUid);
    }

    @Override
    public void onNotifySend(int callId, ReturnData<Notify> rs) {
        //get attach via notify localId
        Notify notify = rs.getData();
        // The row is looked up through notify.getLocalID(); a notify with no mapping, or whose row
        // has left the list, is ignored.
        String attachUid = attachNotifyRelation.get(notify.getLocalID());
        if (TxtUtil.isEmpty(attachUid)) {
            return;
        }

        Attach attach = adapter.getItemById(attachUid);
        if (attach == null) {
            return;
        }

        if (!rs.isOK()) {
            LogUtil.w(TAG, "invalid notify send code: %d", rs.getCode());

            //更新消息状态
            attach.state = 2;
            adapter.notifyDataSetChanged();

            if (ErrHandler.isDataDeleted(rs.getCode())) {
                showTaskDeletedDialog();
            }
            return;
        }

        // On success the row gets state 0, an AttachInternal row takes the sent file id as
        // internalId, and the attachment is saved through updateAttach, whose result returns in
        // onAttachUpdate.
        FileContent content = (FileContent) rs.getData().getContent();
        //update status
        attach.state = 0;
        if (attach instanceof AttachInternal) {
            ((AttachInternal) attach).internalId = content.fileId;
        }

        //更新列表显示
        adapter.notifyDataSetChanged();

        ServiceFactory.instance().getAttachService().updateAttach(attach);
    }

    @Override
    public void onResultCallBack(Object localKey, String localSavePath, int result, String downURL, String cvtDownloadURL, String fid) {
        LogUtil.d(TAG, "onResultCallBack -> " + localKey + "," + localSavePath + "," + result + "," + downURL + ","
                + cvtDownloadURL + "," + fid);

        Attach entity = adapter.getItemById(((String) localKey));
        if (entity == null) {
            LogUtil.w(TAG, "not found item by localKey: %s", localKey);
            return;
        }

        if (result != 0) {
            entity.state = 2;
            adapter.notifyDataSetChanged();
            LogUtil.d(TAG, "onResultCallBack -> error, result code = " + result);
        } else {
            entity.progress = 100;
            entity.fileUrl = fid;
            entity.fileType = 2;
            entity.fileThumb = cvtDownloadURL;
            entity.fileThumbType = 0;
            entity.isTemp = false;

            //create message and send
            createFileMsg(entity);
        }
    }

    @Override
    public void onPercentCallBack(Object localKey, int percent) {
        LogUtil.d(TAG, "onPercentCallBack -> percent = %d", percent);
        Attach entity = adapter.getItemById((String) localKey);
        if (entity == null) {
            LogUtil.w(TAG, "not found item by localKey: %s", localKey);
            return;
        }

        entity.progress = percent;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);

        int viewId = view.getId();
        if (viewId == R.id.common_back_btn) {
            onBackPressed();
        } else if (viewId == R.id.ts_common_global_add_btn) {
            showChsAttachDialog();
        }

        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Cancels the upload keyed by the row's uid and sets state 2, the same value a failed upload
     * sets. fileUrl still holds the local path, because it is replaced only on success, so
     * onUploadBtnClick can upload it again.
     */
    @Override
    public void onStopBtnClick(View v, int position) {
        Attach attach = adapter.getItem(position);
        if (attach == null) {
            LogUtil.w(TAG, "not found item at pos: %d", position);
            return;
        }

        //停止上传
        FileTransportManager.instance().cancelFSUpload(attach.uid);

        //更新界面
        attach.state = 2;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUploadBtnClick(View v, int position) {
        Attach attach = adapter.getItem(position);
        if (attach == null) {
            LogUtil.w(TAG, "not found item at pos: %d", position);
            return;
        }

        //开始上传
        attach.state = 1;
        adapter.notifyDataSetChanged();
        FileTransportManager.instance().fsUpload(attach.fileUrl, attach.uid, this);
    }

    /**
     * Init and pull-down replace the list only when rows came back, so an empty answer keeps the
     * old rows. Pull-up appends and advances curPage by one. Example: curPage 1 and a pull-up
     * returning 10 rows gives 20 shown rows and curPage 2.
     */
    private void handleSuccessResult(ReturnData<List<Attach>> rm, int refreshType) {
        pullToRefreshListView.onRefreshComplete();

        //get dataList
        List<Attach> tempList = rm.getData();

        switch (refreshType) {
            case DATALOAD_INIT:
                //update
                if (!TxtUtil.isEmpty(tempList)) {
                    adapter.update(tempList);
                }

                break;
            case DATALOAD_PULL_DOWN:
                //update
                if (!TxtUtil.isEmpty(tempList)) {
                    adapter.update(tempList);
                    ToastUtil.showToast(instance, getString(R.string.pull_to_refresh_success), false);
                }
                break;
            case DATALOAD_PULL_UP:
                //判断是否有数据
                if (TxtUtil.isEmpty(tempList)) {
                    ToastUtil.showToast(instance, getString(R.string.common_load_empty_msg), false);
                } else {
                    //add to list
                    adapter.addAll(tempList);
                    ToastUtil.showToast(instance, getString(R.string.pull_to_refresh_pull_up_success), false);
                    curPage++;
                }
                break;
        }
    }

    /**
     * Codes 1012 and 1016 open the task-deleted dialog; every other code goes to
     * ErrHandler.handleErrorCode.
     */
    private void handleQueryFailed(ReturnData rm) {
        switch (rm.getCode()) {
            case 1012:
            case 1016:
                showTaskDeletedDialog();
                break;
            default:
                ErrHandler.handleErrorCode(instance, rm.getCode());
                break;
        }
    }

    /**
     * 显示任务已被删除通知提示框
     */
    private void showTaskDeletedDialog() {
        // The confirm button's listener calls onBackPressed, so dismissing the hint also leaves
        // the list.
        DialogUtil.showAlertMessage(null, instance.getString(R.string.ts_task_detail_task_deleted_hint),
                instance.getString(R.string.ts_common_got_it), null, R.color.ts_color_accent, 0,
                instance, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                }, null, false);
    }

    /**
     * 选择附件
     */
    private void showChsAttachDialog() {
        // Gallery and camera need send-file permission and cloud needs cloud permission; with
        // neither, only a toast is shown. The dialog passes the chosen string resource id as
        // which, so the branches compare against the same ids that were added.
        List<Integer> menuList = new ArrayList<Integer>();

        if (canSendFile) {
            // 通用相册
            menuList.add(R.string.ts_common_gallery);
            // 通用相机
            menuList.add(R.string.ts_common_camera);
        }
        if (canUseCloud) {
            // 通用云库
            menuList.add(R.string.ts_common_cloud);
        }
        if (menuList.isEmpty()) {
            ToastUtil.showToast(this, getString(R.string.ts_file_send_permission_error), true);
        } else {
            DialogUtil.showMenuDialog("", menuList, instance, new DialogMenuAdapter.OnMenuClickListener() {

                @Override
                public void onClick(Dialog dialog, int which) {
                    dialog.dismiss();
                    if (which == R.string.ts_common_gallery) {
                        //相册选图
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 1);
                    } else if (which == R.string.ts_common_camera) {
                        //相机拍照
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The path is made before the camera starts and kept in a field, because
                        // the camera writes to this file through EXTRA_OUTPUT and only the path is
                        // available again in onActivityResult with request code 2.
                        captureImagePath = LocalFileHelper.getDownloadFilePathWithSuffix(".jpg");
                        File file = new File(captureImagePath);
                        Uri u = Uri.fromFile(file);
                        intent.putExtra("orientation", 0);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                        startActivityForResult(intent, 2);
                    } else if (which == R.string.ts_common_cloud) {
                        //通用云库
                        UCExtAPI.instance().selectCloudFile(TaskFileListActivity.this, 3);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == 1) {
            //相册选图后的操作
            if (data == null) {
                return;
            }


            //以下根据图片外链获取路径
            Uri selectedImage = data.getData();
            //uri转path
            String[] filePathColumns = {MediaStore.Images.Media.DATA};
            // Converts the picked content Uri to a file path through the DATA column. The path
            // stays null if there is no row or no such column, and createFsAttach then does
            // nothing.
            Cursor c = getContentResolver().query(selectedImage, filePathColumns, null, null, null);
            String imagePath = null;
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(filePathColumns[0]);
                        if (columnIndex >= 0) {
                            imagePath = c.getString(columnIndex);
                        }
                    }
                } finally {
                    c.close();
                }
            }

            createFsAttach(imagePath);
        } else if (requestCode == 2) {
            //相机拍照后操作
            if (!FileUtil.fileExists(captureImagePath)) {
                LogUtil.w(TAG, "invalid capture image path not exists: %s", captureImagePath);
                return;
            }

            // The camera path counts only if the file exists; otherwise the capture is dropped
            // with a warning.
            createFsAttach(captureImagePath);
        } else if (requestCode == 3) {
            //通用云库
            String fileJsonString = data.getStringExtra("file_data_jsonstring");
            // The cloud picker returns the file as a JSON string in the "file_data_jsonstring"
            // extra, which is parsed in createCloudAttach.
            LogUtil.i(TAG, "fileJson: %s", fileJsonString);
            createCloudAttach(fileJsonString);
        }
    }

    /**
     * Builds a temporary local attachment (fileType 0, isTemp true) from the path. Its creation
     * result in onAttachCreate starts the upload; an empty path creates nothing.
     */
    private void createFsAttach(String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            Attach attach = new Attach();
            attach.fileName = FileUtil.getFullFileName(imagePath);
            attach.fileUrl = imagePath;
            attach.fileSize = FileUtil.getFileSize(imagePath);
            attach.taskUid = taskUid;
            attach.fileSuffix = FileUtil.getFileSuffix(attach.fileName);
            attach.isTemp = true;
            attach.fileType = 0;
            ServiceFactory.instance().getAttachService().createAttach(attach);
        }
    }

    /**
     * Stores the whole JSON string as fileUrl, which showCloudFile later passes to
     * previewCloudFile. Name and size come from the "filename" and "filesize" keys. Malformed JSON
     * only prints a stack trace and creates nothing.
     */
    private void createCloudAttach(String fileJsonString) {
        if (!TextUtils.isEmpty(fileJsonString)) {
            try {
                JSONObject fileJson = NBSJSONObjectInstrumentation.init(fileJsonString);
                Attach attach = new Attach();
                attach.fileName = fileJson.optString("filename");
                attach.fileUrl = fileJsonString;
                attach.fileSize = fileJson.optLong("filesize");
                attach.taskUid = taskUid;
                attach.fileSuffix = FileUtil.getFileSuffix(attach.fileName);
                attach.isTemp = false;
                attach.fileType = 1;
                ServiceFactory.instance().getAttachService().createAttach(attach);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False when no row exists at the position or in read-only mode; otherwise true only when the
     * row's fileOwner equals the current user id.
     */
    private boolean isSupportDelete(int position) {
        boolean supported = false;

        Attach item = adapter.getItem(position);
        if (item == null) {
            LogUtil.w(TAG, "not found item at position: %d", position);
            return supported;
        }

        if (readOnlyMode) {
            return false;
        }

        Attach attach = (Attach) item;
        if (attach.fileOwner == CacheManager.instance().getUserId()) {
            supported = true;
        }
        return supported;
    }

    @Override
    public void updateMenu(SwipeMenuView view, int position) {
        // Child 0 of the menu view holds the delete item, index 0 in onMenuItemClick. It is hidden
        // or shown for each row because swipe menu views may be reused between rows.
        if (!isSupportDelete(position)) {
            ((ViewGroup) view.getChildAt(0)).setVisibility(View.GONE);
        } else {
            ((ViewGroup) view.getChildAt(0)).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
