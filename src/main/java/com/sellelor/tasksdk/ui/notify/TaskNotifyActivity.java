package com.sellelor.tasksdk.ui.notify;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskNotify;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.NotifyEvent;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.tasksdk.ui.tasklist.TaskItemListener;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;
import com.sellelor.tasksdk.ui.view.LoadingClickBar;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;
import java.util.Map;

/**
 * Description 任务通知列表界面
 */
@NBSInstrumented
public class TaskNotifyActivity extends BaseActivity implements TaskEvent.ITaskUpdateEvent,
        NotifyEvent.ITaskNotifyQueryListEvent, ManifestEvent.IManifestUpdateEvent, NotifyEvent.ITaskNotifyReadEvent,
        NotifyEvent.INotifySendEvent, SyncEvent.ISyncDownEvent, ManifestEvent.IManifestLoadEvent,
        TaskItemListener.OnTaskItemClickListener, TaskListenerAPI.ILoginListener, ManifestEvent.IManifestDeleteEvent,
        ManifestEvent.IManifestMemEvent {
    public NBSTraceUnit _nbs_trace;
    private Context context;
    private long mfId;
    private String mfName;
    private Manifest mf;

    private Toolbar toolbar;
    private TextView tvTitle;
    private ListView listView;
    private View loadingView;
    private LoadingClickBar reloadBar;
    private TaskNotifyAdapter adapter;
    private PopupWindow popupWindow;

    private boolean canLoad;
    private boolean isSync;
    private boolean isLastItem;
    private int getNotifyCallId;
    private int mfLoadCallId;
    private int mfLoadRetryCount = 0;

    // 存储查询任务已读/未读信息再短时间内的唯一标识
    // key: 标识id
    // value: 查询的任务唯一标识
    private SparseArray<String> unreadCallIdList = new SparseArray<String>(1);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_task_common_listview);
        LogUtil.i(TAG, "onCreate");

        context = this;
        initToolBar();
        initListView();
        registerEvent();
        initData(true);
        //日志收集
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initToolBar() {
        // mfId defaults to 0 when the extra is missing.
        mfId = getIntent().getLongExtra("extra_mf_id", 0L);
        mfName = getIntent().getStringExtra("extra_mf_name");
        toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        tvTitle = (TextView) findViewById(R.id.ts_common_title_tv);
        tvTitle.setText(mfName);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //日志收集
                NBSActionInstrumentation.onClickEventEnter(view, this);
                finish();
                //日志收集
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean ret = false;
                //日志收集
                NBSActionInstrumentation.onMenuItemClickEnter(item, this);
                // Taps less than 1000 ms apart are dropped. Returning false leaves the event
                // unconsumed.
                if (ViewUtil.isFastClick(1000)) {
                    LogUtil.i(TAG, "onMenuClick->click too fast, itemId: %d", item.getItemId());
                    //日志收集
                    NBSActionInstrumentation.onMenuItemClickExit();
                } else if (item.getItemId() == R.id.ts_notify_menu_mf_detail) {
                    showMfDetailUI();
                    ret = true;
                    //日志收集
                    NBSActionInstrumentation.onMenuItemClickExit();
                } else {
                    //日志收集
                    NBSActionInstrumentation.onMenuItemClickExit();
                }
                return ret;
            }
        });
    }

    private void initListView() {
        listView = (ListView) findViewById(R.id.ts_common_list_view);
        loadingView = View.inflate(context, R.layout.ts_list_bottom_loading, null);
        // The footer is not selectable, so taps on the loading row are ignored. It is added before
        // setAdapter, which older ListView versions require.
        listView.addFooterView(loadingView, null, false);
        loadingView.setVisibility(View.GONE);
        adapter = new TaskNotifyAdapter(context);
        adapter.setTaskListener(this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A next page is requested only when the last row is on screen and no page query
                // is in flight. canLoad stays false until onTaskNotifyQueryList answers, so
                // repeated scroll-state changes cannot send duplicate queries.
                if (isLastItem && canLoad) {
                    loadingView.setVisibility(View.VISIBLE);
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { // 加载更多
                        // The last loaded item's createTime is the cursor for the next page of 10.
                        // If the adapter is empty, getItem(-1) is expected to give null and
                        // nothing is sent.
                        TaskNotify item = adapter.getItem(adapter.getCount() - 1);
                        if (item != null) {
                            canLoad = false;
                            getNotifyCallId = ServiceFactory.instance().getNotifyService().queryTaskMsgList(
                                    mfId, 0, item.createTime, 10);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the header and footer views. For example, first 0,
                // visible 8, total 8 means the footer row is on screen.
                isLastItem = firstVisibleItem + visibleItemCount == totalItemCount;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //日志收集
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // Row positions count the reload-bar header when it is shown, so the header count
                // is subtracted to get the adapter index. The footer was added as not selectable,
                // so it never reaches this listener.
                TaskNotify taskNotify = adapter.getItem(position - listView.getHeaderViewsCount());
                if (taskNotify != null) {
                    Intent intent = new Intent(context, TaskContentActivity.class);
                    intent.putExtra("extra_task_uid", taskNotify.taskUid);
                    intent.putExtra("extra_mf_id", mfId);
                    // If TaskContentActivity is already in the task stack, the activities above it
                    // are cleared and it is reused.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                //日志收集
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        reloadBar = new LoadingClickBar(this);
        reloadBar.setReloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //日志收集
                NBSActionInstrumentation.onClickEventEnter(view, this);
                LogUtil.i(TAG, "reload btn clicked, start retry login...");
                UserUtil.retryLogin();
                //日志收集
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * The manifest and the first page are requested together. Cursor 0 asks for the newest 10
     * notifications.
     */
    private void initData(boolean showLoading) {
        mfLoadCallId = ServiceFactory.instance().getManifestService().queryManifest(String.valueOf(mfId));
        getNotifyCallId = ServiceFactory.instance().getNotifyService().queryTaskMsgList(mfId, 0, 0, 10);

        if (showLoading) {
            // The popup is shown in a posted runnable, so it is created after the list view has
            // been attached and laid out.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    popupWindow = DialogUtil.showProgressMsg(context, listView, getString(R.string.ts_common_loading));
                }
            });
        }
    }

    private void registerEvent() {
        ServiceFactory.instance().getTaskListener().registerEvent(this);
        ServiceFactory.instance().getNotifyListener().registerEvent(this);
        ServiceFactory.instance().getSyncListener().registerEvent(this);
        ServiceFactory.instance().getMfListener().registerEvent(this);
        TaskListenerAPI.instance().registerListener(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getTaskListener().unregisterEvent(this);
        ServiceFactory.instance().getNotifyListener().unregisterEvent(this);
        ServiceFactory.instance().getSyncListener().unregisterEvent(this);
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
        TaskListenerAPI.instance().unregisterListener(this);
    }

    private void showMfDetailUI() {
        if (mf == null) {
            LogUtil.w(TAG, "invalid mf null, mfId = %d", mfId);
        } else {
            Intent intent = new Intent(context, TaskListActivity.class);
            intent.putExtra("extra_manifest", mf);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ts_menu_task_notify, menu);
        return true;
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        //日志收集
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        // On resume, the header is hidden when logged in. Otherwise it shows the loading text
        // while a login is running, or the failure message with a retry button.
        boolean isLogined = ServiceFactory.instance().getUserService().isLogined();
        boolean isLogining = ServiceFactory.instance().getUserService().isLogining();
        updateLoadingBarShowing(!isLogined, isLogining);
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.sellelor.tasksdk.ui.notify.TaskNotifyActivity");
    }

    /**
     * 显示/隐藏登录相关的进度条控件
     *
     * @param visible         是否显示
     * @param showLoadingText 是否显示加载中提示（否则显示失败提示）
     */
    private void updateLoadingBarShowing(boolean visible, boolean showLoadingText) {
        if (visible) {
            // reloadBar is the only header this list uses, so a header count above zero means it
            // is already attached. Adding it again would show it twice.
            if (listView.getHeaderViewsCount() <= 0) {
                listView.addHeaderView(reloadBar);
            }

            if (showLoadingText) {
                reloadBar.showLoadingMsg();
            } else {
                reloadBar.showLoadFailMsg(null);
            }
        } else {
            // Removing a header that is not attached just returns false, so this is safe to call
            // repeatedly.
            listView.removeHeaderView(reloadBar);
        }
    }

    @Override
    public void onLoginStart() {
        updateLoadingBarShowing(true, true);
    }

    @Override
    public void onLoginResult(int resultCode, boolean isManualLogin) {
        LogUtil.i(TAG, "onLoginResult->resultCode: %d", resultCode);
        // Only result code 0 hides the bar. Any other code leaves it visible with the failure
        // message.
        if (resultCode == 0) {
            updateLoadingBarShowing(false, false);
        } else {
            updateLoadingBarShowing(true, false);
        }
    }

    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, rs);
        } else {
            UpdateReturnValue data = rs.getData();
            TaskNotify taskNotify = adapter.queryByUid(data.uid);
            if (taskNotify != null) {
                // Each action code carries a value of its own type: 3 a String title, 9 a Boolean,
                // 67 an Integer. The cast must match the code.
                switch (data.action) {
                    case 3:
                        taskNotify.setDataTitle((String) data.value);
                        adapter.notifyDataSetChanged();
                        break;
                    case 9:
                        taskNotify.setComplete((Boolean) data.value);
                        adapter.notifyDataSetChanged();
                        break;
                    case 67:
                        taskNotify.setCompletePercent((Integer) data.value);
                        adapter.notifyDataSetChanged();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, rs);
        } else {
            TaskNotify taskNotify = adapter.queryByUid(rs.getData().uid);
            if (taskNotify != null) {
                taskNotify.setComplete(rs.getData().isComplete);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onMfPropUpdate(int callId, ReturnData<UpdateReturnValue> result) {
        LogUtil.i(TAG, "callId = %d, result: %s", callId, result);
        if (result.isOK() && mf != null) {
            UpdateReturnValue returnVal = result.getData();
            // mf.uid is turned into a string before comparing, since the update carries a string
            // uid.
            if (String.valueOf(mf.uid).equals(returnVal.uid)) {
                if (returnVal.action == 3) {
                    mf.mfName = (String) returnVal.value;
                } else if (returnVal.action == 20) {
                    mf.isArchived = (Boolean) returnVal.value;
                }
                updateManifestShowing(mf);
            }
        }
    }

    @Override
    public void onMfUpdate(int callId, ReturnData<Manifest> result) {
        LogUtil.i(TAG, "callId = %d, result: %s", callId, result);

        if (result.isOK() && mf != null && String.valueOf(mf.uid).equals(result.getData().uid)) {
            mf = result.getData();
            updateManifestShowing(mf);
        }
    }

    @Override
    public void onManifestLoad(int callId, ReturnData<Manifest> result) {
        // Only the reply to this activity's own manifest query is used. Loads started elsewhere
        // are ignored.
        if (callId == mfLoadCallId) {
            if (!result.isOK()) {
                LogUtil.e(TAG, "load manifest failed: %d", result.getCode());
                // The count goes up before the retry check, so with the limit of 3 there are at
                // most three retries after the first query, four attempts in all.
                mfLoadRetryCount++;
                retryLoadMf();
            } else {
                mf = result.getData();
                updateManifestShowing(mf);
                LogUtil.i(TAG, "load manifest success: %s", mf);
            }
        }
    }

    @Override
    public void onManifestDelete(int callId, ReturnData<String> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (result.isOK()) {
            if (mf == null) {
                LogUtil.w(TAG, "invalid var of mf null");
            } else if (mf.uid.equals(result.getData())) {
                // The screen closes when the manifest it shows is deleted.
                finish();
            }
        }
    }

    @Override
    public void onMfMemQuit(int callId, ReturnData<MfMemRelation> result) {
        LogUtil.d(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (result.isOK()) {
            if (mf == null) {
                LogUtil.w(TAG, "invalid var of mf null");
            } else {
                MfMemRelation mfMem = result.getData();
                if (mf.uid.equals(mfMem.mfUid) &&
                        CacheManager.instance().getUserId() == mfMem.memberId) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> result) {
    }

    @Override
    public void onMfMemDel(int callId, ReturnData<MfMemRelation> result) {
    }

    private void updateManifestShowing(Manifest mf) {
        tvTitle.setText(mf.mfName);
        // An archived manifest switches the list to read-only mode.
        adapter.setReadOnlyMode(mf.isArchived);
    }

    private void retryLoadMf() {
        if (mfLoadRetryCount <= 3) {
            mfLoadCallId = ServiceFactory.instance().getMfService().queryManifest(String.valueOf(mfId));
        }
    }

    @Override
    public void onTaskNotifyQueryList(int callId, ReturnData<List<TaskNotify>> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        // getNotifyCallId is overwritten by every new query, so only the reply to the latest
        // request is applied and older replies are dropped.
        if (callId == getNotifyCallId) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            // 清单已删除或数据非法
            if (rs.getCode() == 1012 || rs.getCode() == 1016) {
                showMfDeletedDialog();
            } else {
                if (rs.isOK()) {
                    // After a sync-down, the fresh first page replaces the list instead of being
                    // appended to it.
                    if (isSync) {
                        adapter.clear();
                    }
                    adapter.addDataSet(rs.getData());
                } else {
                    LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
                    ErrHandler.toastTimeout(context);
                }

                // These flags are also reset on failure, so the user can scroll to the bottom
                // again to retry paging.
                isSync = false;
                canLoad = true;
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onNotifyCreate(int callId, ReturnData<Notify> rs) {
    }

    @Override
    public void onNotifySend(int callId, ReturnData<Notify> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, rs);
        } else {
            Notify notify = rs.getData();
            // Only notifications for the manifest shown here change the list.
            if (notify.getInternalMfId() == mfId) {
                TaskNotify taskNotify = adapter.queryByUid(notify.taskUid);
                // 更新列表已有数据
                if (taskNotify != null) {
                    taskNotify.update(notify);
                    adapter.notifyDataSetChanged();
                }
                // 列表不存在，新增一条
                else {
                    // A notification the caller may not see is neither inserted nor counted. The
                    // early return also skips the unread query.
                    if (!notify.canCallerShow()) {
                        LogUtil.i(TAG, "msg can't save for caller: %s", notify);
                        return;
                    }

                    taskNotify = TaskNotify.fromNotify(notify);
                    // New notifications go to the top, index 0, ahead of older entries.
                    adapter.insert(taskNotify, 0);
                }
                // 更新未读数
                int unreadCallId = ServiceFactory.instance().getNotifyService().queryUnreadCountByTaskId(notify.taskUid);
                // The call id is remembered so onTaskUnreadCountQuery can tell which task the
                // count belongs to.
                unreadCallIdList.put(unreadCallId, notify.taskUid);
            }
        }
    }

    @Override
    public void onTaskNotifyRead(int callId, ReturnData<String> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, rs);
        } else {
            String taskUid = rs.getData();
            TaskNotify taskNotify = adapter.queryByUid(taskUid);
            if (taskNotify != null) {
                // Once a task's notifications are marked read, its unread badge drops to 0.
                taskNotify.unreadCount = 0;
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onTaskUnreadCountQuery(int callId, ReturnData<Map<String, Integer>> rs) {
        // A call id with no stored taskUid came from another query and is only logged.
        String taskUid = unreadCallIdList.get(callId);
        if (TxtUtil.isEmpty(taskUid)) {
            LogUtil.w(TAG, "invalid callID: %d", callId);
        } else if (!rs.isOK()) {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, rs);
        } else {
            Map<String, Integer> data = rs.getData();
            TaskNotify taskNotify = adapter.queryByUid(taskUid);
            if (taskNotify == null) {
                LogUtil.w(TAG, "not found taskNotify by taskUid: %s", taskUid);
            } else {
                taskNotify.unreadCount = rs.getData().get(taskUid);
                adapter.update(taskNotify);
                LogUtil.i(TAG, "update unreadCount %d for task: %s",
                        taskNotify.unreadCount, taskNotify.task);
            }
        }
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, rs);
        } else {
            isSync = true;
            // After a sync, the data is reloaded without the progress popup, and isSync tells the
            // list reply to clear old rows first.
            initData(false);
        }
    }

    @Override
    public void onCompleteCheckedChanged(CompoundButton buttonView, boolean isChecked, int position) {
        TaskNotify item = adapter.getItem(position);
        if (item == null) {
            LogUtil.w(TAG, "not found item by position: %d, isComplete: %s", position, isChecked);
        } else if (item.isTaskComplete() != isChecked) {
            if (isChecked) {
                ServiceFactory.instance().getTaskService().completeTask(item.taskUid);
            } else {
                ServiceFactory.instance().getTaskService().undoCompleteTask(item.taskUid);
            }
        }
    }

    @Override
    public void onStarCheckedChanged(CompoundButton buttonView, boolean isChecked, int position) {
        TaskNotify item = adapter.getItem(position);
        if (item != null && item.task.isStar != isChecked) {
            // The star flag is changed locally before the request, without waiting for a reply.
            item.task.isStar = isChecked;
            ServiceFactory.instance().getTaskService().updateStar(item.taskUid, isChecked);
        }
    }

    private void showMfDeletedDialog() {
        DialogUtil.showAlertMessage(null, getString(R.string.ts_mf_deleted_hint),
                getString(R.string.ts_common_got_it), null, R.color.ts_color_accent,
                0, context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Before leaving, the unread count for this manifest is queried again.
                        ServiceFactory.instance().getNotifyService().queryUnreadCount(new long[]{mfId}, 1);
                        onBackPressed();
                    }
                }, null, false);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unregisterEvent();
        // Listeners are unregistered before context is cleared, so no later callback arrives
        // without it.
        context = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //日志收集
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        //日志收集
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
