/*
 * Runs one task's screen: a chat fragment and a detail fragment share one container and are
 * switched with show and hide, under a title bar with a star toggle, a relevance icon and an
 * overflow menu. Startup reads the task uid from the intent and asks the task service for the
 * task. Results come back later through registered event callbacks, several of which act only when
 * the call id matches the one saved with the request. A loaded task fills the title area and both
 * fragments and triggers a manifest query, whose result sets read-only mode. Listeners registered
 * in onCreate are removed in onDestroy, and task and manifest stay null until their callbacks
 * arrive.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.ui.BaseSlideActivity;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.TimerUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.base.widget.PopupMenu;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskRelevanceInfoEntity;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.core.event.TaskRelevanceEvent;
import com.sellelor.tasksdk.ui.chat.TaskChatFragment;
import com.sellelor.tasksdk.ui.mf.MFSelectActivity;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;
import com.sellelor.tasksdk.ui.view.RelevanceDialog;
import com.sellelor.tasksdk.ui.view.UserFirstUseDialog;
import com.sellelor.tasksdk.util.LangUtil;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 任务聊天 / 详情主页
 */
@NBSInstrumented
public class TaskContentActivity extends BaseSlideActivity implements View.OnClickListener,
        TaskEvent.ITaskInfoEvent, TaskEvent.ITaskUpdateEvent, TaskEvent.ITaskMoveEvent,
        TaskRelevanceEvent.ITaskRelevanceInfoEvent, ManifestEvent.IManifestDeleteEvent, SyncEvent.ISyncDownEvent,
        ManifestEvent.IManifestLoadEvent, PopupMenu.OnMenuItemClickListener, TaskEvent.ITaskArchiveEvent, OnTaskActionListener, TaskEvent.ITaskCopyOperateEvent {

    private static final String TAG = TaskContentActivity.class.getSimpleName();
    /**
     * Fragment tags are used both when adding the fragments and as the values of curFragTag, which
     * the tab checks compare against.
     */
    private static final String CHAT_TAB_NAME = "task_chat_tab";
    private static final String DETAIL_TAB_NAME = "task_detail_tab";

    public NBSTraceUnit _nbs_trace;

    /**
     * Alias of this activity, passed wherever a Context is needed for dialogs, toasts, date
     * formatting and keyboard hiding.
     */
    private Context instance;
    private View openDetailBtn; // 打开详情页
    private View backBtn;  // 返回按钮
    /**
     * Despite its name this is a TextView; showTaskData fills it with the completer's name and
     * completion date, or hides it.
     */
    private TextView taskCompleteByIV;
    private ImageView taskRelevanceIV; // 相同关联任务
    private ImageView menuBtn; // 更多操作
    private TaskTitleBar taskTitleBar; // 任务标题控件
    private ImageView starBtn; // 重要事项按钮

    private TaskChatFragment chatTab; // 任务聊天
    private TaskDetailFragment detailTab;

    /**
     * Ids returned by service calls; the matching callbacks compare against them so results of
     * other requests are ignored.
     */
    private int queryMfCallId;
    private int taskInfoCallId;
    private int taskRelevanceInfoCallId;
    /**
     * Set when a copy starts and reset to 0 once its result is handled, so a repeated delivery
     * with the same id is skipped.
     */
    private int taskCopyCallId;

    private String taskUid;
    /**
     * -1 means no manifest id was passed; any other value lets onTaskInfo detect that the task now
     * lives in a different manifest.
     */
    private long mfId;
    /**
     * Null until onTaskInfo succeeds; several handlers read it directly, so they depend on that
     * load having happened.
     */
    private Task task;
    /**
     * Set by a manifest load or by the move picker's result; onTaskUpdate compares a moved task's
     * new manifest id against it.
     */
    private Manifest manifest;
    /**
     * Tag of the visible fragment; back, key and unhandled activity results are routed by it.
     */
    private String curFragTag;
    private boolean isEditAttention = true; // 默认显示关注编辑框，调用端可选为控制取消
    private boolean isOnlyMe = false; // 是否只看自己
    /**
     * Last alert shown for a moved or deleted task, kept so a new alert can check whether one is
     * already open.
     */
    private Dialog dialog;
    /**
     * Set only by updateReadOnlyMode; while true the star is disabled, the copy, move and delete
     * menu items are left out and the subtask guide is skipped.
     */
    private boolean isReadOnlyMode;
    /**
     * When true the copy and move menu items are left out even in writable mode.
     */
    private boolean isDisableMoveCopy = false;

    /**
     * Order matters: views exist before listeners are attached, fragments are created before
     * initData hands them arguments, and events are registered before initData sends the task
     * request so its onTaskInfo result has a receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_task_content_ui);
        instance = this;
        // Intent options fall back to editable attention, all members shown, and move/copy
        // allowed.
        isEditAttention = getIntent().getBooleanExtra("task_attention_edit_config", true);
        isOnlyMe = getIntent().getBooleanExtra("task_attention_only_me_config", false);
        isDisableMoveCopy = getIntent().getBooleanExtra("task_list_disable_move_opy", false);
        initView();
        initFragments();
        initListener();
        registerEvent();
        initData(getIntent());
        LogUtil.i(TAG, "onCreate");
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        backBtn = findViewById(R.id.common_back_btn);
        openDetailBtn = findViewById(R.id.ts_task_title_open_bar);
        taskCompleteByIV = (TextView) findViewById(R.id.ts_common_item_subtitle_tv);
        taskRelevanceIV = (ImageView) findViewById(R.id.ts_task_item_relevance_icon);
        starBtn = (ImageView) findViewById(R.id.ts_task_star_box);
        menuBtn = (ImageView) findViewById(R.id.ts_common_more_btn);
        taskTitleBar = (TaskTitleBar) findViewById(R.id.ts_task_title_area);
        taskTitleBar.setMaxlines(2);

    }

    /**
     * An empty or missing task uid finishes the activity and returns before the fragments get
     * arguments or any request is made.
     */
    private void initData(Intent intent) {
        taskUid = intent.getStringExtra("extra_task_uid");
        mfId = intent.getLongExtra("extra_mf_id", -1L);
        if (TextUtils.isEmpty(taskUid)) {
            LogUtil.e(TAG, "invalid param taskUid, activity is finished.");
            finish();
            return;
        }
        chatTab.setArguments(taskUid, mfId);
        detailTab.setArguments(taskUid, mfId, isEditAttention, isOnlyMe);
        // The returned id is kept so onTaskInfo can tell this response apart from others.
        taskInfoCallId = ServiceFactory.instance().getTaskService().getTaskInfo(taskUid);
        showChatFragment();
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        openDetailBtn.setOnClickListener(this);
        menuBtn.setOnClickListener(this);
        taskRelevanceIV.setOnClickListener(this);
        starBtn.setOnClickListener(this);
    }

    /**
     * Both fragments are added once to the same container and later only shown or hidden, so each
     * keeps its own state across switches.
     */
    private void initFragments() {
        chatTab = new TaskChatFragment();
        detailTab = new TaskDetailFragment();
        chatTab.setActionListener(this);
        detailTab.setActionListener(this);

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.add(R.id.ts_task_content_container, chatTab, CHAT_TAB_NAME);
        trans.add(R.id.ts_task_content_container, detailTab, DETAIL_TAB_NAME);
        trans.commit();
    }

    private void clearFragments() {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.remove(chatTab);
        trans.remove(detailTab);
        LogUtil.i(TAG, "clearFragments");
    }

    /**
     * Registers for task, sync, manifest and relevance events; unregisterEvent removes the same
     * four and runs in onDestroy.
     */
    private void registerEvent() {
        ServiceFactory.instance().getTaskListener().registerEvent(this);
        ServiceFactory.instance().getSyncListener().registerEvent(this);
        ServiceFactory.instance().getMfListener().registerEvent(this);
        ServiceFactory.instance().getTaskRelevanceListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getTaskListener().unregisterEvent(this);
        ServiceFactory.instance().getSyncListener().unregisterEvent(this);
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
        ServiceFactory.instance().getTaskRelevanceListener().unregisterEvent(this);
    }

    /**
     * Compares with String.valueOf so a null current uid reads as "null". For current "a" and
     * incoming "b", or an incoming intent with no uid, this activity finishes and the intent is
     * started as a new one; for the same uid nothing happens.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String linkTaskUid = intent.getStringExtra("extra_task_uid");
        // 当前详情页打开任务uid和相同关联任务对应uid不一致时，跳转到相同关联任务详情页(打开新的详情页，finish当前页面)
        if (!String.valueOf(this.taskUid).equals(linkTaskUid)) {
            LogUtil.i(TAG, "onNewIntent->old taskUid: %s, new TaskUid: %s", this.taskUid, linkTaskUid);
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    /**
     * Only RESULT_OK is handled. Codes 5 and 33 come from the move and copy pickers started here,
     * code 4 updates the executor, and any other code goes to the fragment tagged by curFragTag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult->requestCode = %d, resultCode = %d", requestCode, resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4) {
                Member executor = data.getParcelableExtra("extra_member");
                // A result without a member clears the executor by sending 0 as the user id.
                if (executor == null) {
                    ServiceFactory.instance().getTaskService().updateExecutor(taskUid, 0L);
                } else {
                    ServiceFactory.instance().getTaskService().updateExecutor(taskUid, executor.userId);
                }
            } else if (requestCode == 5) {
                // Writes the field, not a local, so onTaskUpdate can later recognise the new
                // manifest id and show the success toast instead of querying again.
                manifest = data.getParcelableExtra("extra_manifest");
                // Picking the manifest the task is already in sends no move request.
                if (manifest != null && !manifest.uid.equals(task.mfId)) {
                    ServiceFactory.instance().getTaskService().moveToMf(taskUid, manifest.uid);
                }
            }else if(requestCode == 33){
                // A local shadows the field here, so choosing a copy target does not replace the
                // task's own manifest.
                Manifest manifest = data.getParcelableExtra("extra_manifest");
                boolean isIncludeMember = data.getBooleanExtra("task_copy_include_member", false);
                boolean isRelevance = data.getBooleanExtra("task_copy_relevance", false);
                // The id is kept for onTaskCopyOperate, which shows the result toast.
                taskCopyCallId = ServiceFactory.instance().getTaskService().batchCopyToMf(new String[]{taskUid}, manifest.uid, isIncludeMember, isRelevance);
            }
            else {
                Fragment fragment = getFragmentManager().findFragmentByTag(curFragTag);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                } else {
                    LogUtil.w(TAG, "not found fragment for curFragTag: %s", curFragTag);
                }
            }
        }
    }

    private boolean isShowChatTab() {
        // Case-insensitive comparison against the stored tag; both return false before the first
        // fragment switch sets curFragTag.
        return CHAT_TAB_NAME.equalsIgnoreCase(curFragTag);
    }

    private boolean isShowDetailTab() {
        return DETAIL_TAB_NAME.equalsIgnoreCase(curFragTag);
    }

    /**
     * A tap within 1000 ms of an earlier accepted tap is dropped; the instrumentation exit hook is
     * called on both paths so every enter call is balanced.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v,this);
        if (ViewUtil.isFastClick(1000)) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }

        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.ts_task_title_open_bar) {
            showDetailFragment();
        } else if (id == R.id.ts_task_item_relevance_icon) {
            onRelevanceClick();
        } else if (id == R.id.ts_task_star_box) {
            onStarBoxClick();
        } else if (id == R.id.ts_common_more_btn) {
            showPopupMenu();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        // While chat is visible the chat fragment sees the key first; only if it returns false
        // does the default handling run.
        if (isShowChatTab()) {
            return chatTab.onKeyDown(keyCode, event) ? true : super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Any successful sync reloads the task, whatever the call id; the new id replaces the old one,
     * so onTaskInfo ignores any earlier reply still on its way.
     */
    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result) {
        LogUtil.d(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            // 重新加载
            taskInfoCallId = ServiceFactory.instance().getTaskService().getTaskInfo(taskUid);
        }
    }

    /**
     * Hides the detail fragment with its exit animation, leaving chat shown.
     * commitAllowingStateLoss lets this run after state has been saved, at the cost of the change
     * not being restored.
     */
    private void showChatFragment() {
        final FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.setCustomAnimations(0, R.animator.ts_task_detail_top_exit);
        trans.show(chatTab);
        trans.hide(detailTab);
        trans.commitAllowingStateLoss();
        // 切换输入窗口的交互模式
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The open button and title are shown again 100 ms later, while curFragTag changes at
        // once.
        TimerUtil.executeOnUI(new Runnable() {
            @Override
            public void run() {
                openDetailBtn.setVisibility(View.VISIBLE);
                taskTitleBar.setVisibility(View.VISIBLE);
            }
        }, 100);
        curFragTag = CHAT_TAB_NAME;
        LogUtil.i(TAG, "switch to chat fragment : %s, tag: %s", curFragTag, chatTab.getTag());
    }

    /**
     * Reads task.isComplete, so it needs a loaded task. The subtask guide appears at most once per
     * user: the preference flag is set right after the dialog is shown, and read-only or completed
     * tasks skip it.
     */
    private void showDetailFragment() {
        //显示详情时检测是否第一次显示使用添加子任务教程
        if (!isReadOnlyMode && !task.isComplete && !CacheManager.instance().getUserPref().getBoolean("u_key_already_guide_subtask")) {
            // The guide image depends on LangUtil.isLunarSetting(); both button listeners do
            // nothing beyond the instrumentation hooks.
            final UserFirstUseDialog dialog = new UserFirstUseDialog(this,
                    LangUtil.isLunarSetting() ? R.mipmap.ts_firstuse_subtask : R.mipmap.ts_firstuse_subtask_en,
                    getString(R.string.ts_task_firstuse_subtask_title),
                    getString(R.string.ts_task_firstuse_subtask_msg),
                    getString(R.string.ts_common_got_it), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view,this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view,this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            dialog.show();
            CacheManager.instance().getUserPref().setBoolean("u_key_already_guide_subtask", true);
        }
        // The keyboard is hidden before the detail view appears.
        ViewUtil.hideSoftInputPanel(instance, taskTitleBar);

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // Only the detail fragment is shown; chat is not hidden here, and showChatFragment hides
        // detail again.
        trans.setCustomAnimations(R.animator.ts_task_detail_top_enter, R.animator.ts_task_detail_top_exit);
        trans.show(detailTab);
        trans.commit();
        // 切换输入窗口的交互模式
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        openDetailBtn.setVisibility(View.GONE);
        taskTitleBar.setVisibility(View.GONE);
        // Scroll height is recalculated 200 ms after the show, not in the same pass.
        TimerUtil.executeOnUI(new Runnable() {
            @Override
            public void run() {
                detailTab.updateScrollViewHeight();
            }
        }, 200);
        curFragTag = DETAIL_TAB_NAME;

    }

    /**
     * Only starts the request; the dialog opens in onTaskRelevanceInfo when the matching id
     * returns.
     */
    private void onRelevanceClick() {
        taskRelevanceInfoCallId = ServiceFactory.instance().getTaskRelevanceService().getTaskRelevanceInfo(task.uid);
    }

    private void onStarBoxClick() {
        // Sends the inverse of the current star state; the icon changes only when onTaskUpdate
        // delivers action 8.
        ServiceFactory.instance().getTaskService().updateStar(taskUid, !task.isStar);
    }

    private void updateStarBoxShow() {
        if (task.isStar) {
            starBtn.setImageResource(R.drawable.ts_task_star_checked_btn);
        } else {
            starBtn.setImageResource(R.drawable.ts_task_star_unchecked_btn);
        }
    }

    /**
     * File and calendar entries always appear. In writable mode copy and move are added unless
     * disabled, then delete, so read-only mode gives 2 items and full access gives 5.
     */
    private void showPopupMenu() {
        List<PopupMenu.PopupMenuItem> menuList = new ArrayList<>();
        menuList.add(new PopupMenu.PopupMenuItem(R.mipmap.ts_task_menu_file_icon, R.string.ts_task_detail_menu_file_title, 0));
        menuList.add(new PopupMenu.PopupMenuItem(R.mipmap.ts_task_menu_calendar_icon, R.string.ts_task_detail_menu_calendar_title, 0));
        if (!isReadOnlyMode) {
            if (!isDisableMoveCopy) {
                menuList.add(new PopupMenu.PopupMenuItem(R.mipmap.ts_task_menu_copy_icon, R.string.ts_task_detail_menu_copy_title, 0));
                menuList.add(new PopupMenu.PopupMenuItem(R.mipmap.ts_task_menu_move_icon, R.string.ts_task_detail_menu_move_title, 0));
            }
            menuList.add(new PopupMenu.PopupMenuItem(R.mipmap.ts_task_menu_del_icon, R.string.ts_task_detail_menu_del_title, 0));
        }

        PopupMenu pop = new PopupMenu(this, menuList, this);
        pop.show(menuBtn);
    }

    /**
     * Items are matched by title resource, not index, because positions shift with which entries
     * were added.
     */
    @Override
    public void onMenuItemClick(View v, int item_index, PopupMenu.PopupMenuItem item) {
        LogUtil.i(TAG, "menuItemClick->item; %s", item);
        if (item.titleResId == R.string.ts_task_detail_menu_file_title) {
            detailTab.showFileListUI();
        } else if (item.titleResId == R.string.ts_task_detail_menu_calendar_title) {
            detailTab.showCalendarUI();
        } else if (item.titleResId == R.string.ts_task_detail_menu_move_title) {
            startSelectManifest();
        } else if (item.titleResId == R.string.ts_task_detail_menu_del_title) {
            detailTab.startDelTask();
        } else if(item.titleResId == R.string.ts_task_detail_menu_copy_title){
            startCopySelectManifest();
        }
    }

    /**
     * Opens the picker with the current manifest and this single task uid; the choice returns as
     * request code 5.
     */
    public void startSelectManifest() {
        Intent intent = new Intent(TaskContentActivity.this, MFSelectActivity.class);
        intent.putExtra("extra_action", MFSelectActivity.ACTION_MOVE);
        intent.putExtra("extra_select_support_create", true);
        intent.putExtra("extra_manifest", manifest);
        intent.putExtra("extra_task_id_array", new String[]{taskUid});
        intent.putExtra("extra_ui_title", getString(R.string.ts_task_move_selectmf_title));
        TaskContentActivity.this.startActivityForResult(intent, 5);
    }

    /**
     * Exactly one counter becomes 1, with relevance checked first: a task that is both related and
     * complete counts as relevance 1, complete 0, normal 0.
     */
    public void startCopySelectManifest() {
        int normalNum = 0;
        int relevanceNum = 0;
        int completeNum = 0;
        if(task.isRelevance){
            relevanceNum = 1;
        }else if(task.isComplete){
            completeNum = 1;
        }else{
            normalNum = 1;
        }
        Intent intent = new Intent(TaskContentActivity.this, MFSelectActivity.class);
        intent.putExtra("extra_action", MFSelectActivity.ACTION_COPY);
        intent.putExtra("extra_select_support_create", true);
        intent.putExtra("extra_manifest", manifest);
        intent.putExtra("extra_task_id_array", new String[]{taskUid});
        intent.putExtra("task_copy_data_type", (byte) 5);
        intent.putExtra("task_normal_num", normalNum);
        intent.putExtra("task_relevance_num", relevanceNum);
        intent.putExtra("task_complete_num", completeNum);
        // Result returns as request code 33, where the copy is sent with the chosen options.
        TaskContentActivity.this.startActivityForResult(intent, 33);
    }

    /**
     * Redraws everything that depends on task and pushes the task to both fragments; it ends in
     * updateViewState so enabled states match the current read-only flag.
     */
    private void showTaskData() {
        if (task.isRelevance) {
            taskRelevanceIV.setVisibility(View.VISIBLE);
            taskRelevanceIV.setImageResource(R.mipmap.ts_task_title_relevance_enable);
        } else {
            taskRelevanceIV.setVisibility(View.GONE);
        }

        updateStarBoxShow();
        chatTab.setTask(task);
        detailTab.setTask(task);
        taskTitleBar.updateDataShow(task);
        taskTitleBar.setOnlyMe(isOnlyMe);
        if (task.isComplete) {
            taskCompleteByIV.setVisibility(View.VISIBLE);
            // The completion line is built as name text, a space, the month and day of
            // completeTime, a space, then the done string.
            UserUtil.setMemberNameWithText(taskCompleteByIV, task.completeUserId,
                    R.string.ts_common_task_complete_by);

            taskCompleteByIV.append(" ");
            taskCompleteByIV.append(DateUtil.formatMonthDay(instance, task.completeTime));
            taskCompleteByIV.append(" ");
            taskCompleteByIV.append(getString(R.string.ts_common_done));
        } else {
            taskCompleteByIV.setVisibility(View.GONE);
        }
        updateViewState();
    }

    private void updateViewState() {
        // The star stays enabled only for a writable, unfinished task; the title bar gets just the
        // read-only flag.
        boolean enable = !isReadOnlyMode && !task.isComplete;
        starBtn.setEnabled(enable);
        taskTitleBar.updateViewState(isReadOnlyMode);
    }

    @Override
    public void onTaskInfo(int callId, ReturnData<Task> result) {
        // Replies to other requests are ignored. A deleted-data code shows the deleted alert,
        // other failures show a timeout toast, and an archived task is treated like a deleted one.
        if (callId == taskInfoCallId) {
            LogUtil.d(TAG, "callId = %d, result = %s", callId, result);
            if (ErrHandler.isDataDeleted(result.getCode())) {
                showTaskDeletedDialog();
            } else {
                if (!result.isOK()) {
                    LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
                    ErrHandler.toastTimeout(instance);
                } else {
                    task = result.getData();
                    if (task == null) {
                        // A successful reply with no data leaves the screen unchanged.
                        LogUtil.e(TAG, "invalid query result taskinfo null: %s", result);
                        return;
                    }
                    //任务获取为归档任务
                    if (task.isArchived) {
                        showTaskDeletedDialog();
                    } else {
                        // The uid stored from the intent is replaced by the uid the service
                        // returned.
                        taskUid = task.uid;
                        // Detects a move done elsewhere: opened with mfId 12 while the task now
                        // has internal id 34 shows the moved alert and stops; mfId -1 or an
                        // internal id of 0 skips the check.
                        if (mfId != -1L && task.getInternalMfId() != 0L
                                && task.getInternalMfId() != mfId) {
                            showTaskMovedDialog();
                            return;
                        }
                        showTaskData();
                        // Loading the manifest is what finally sets read-only mode, in
                        // onManifestLoad.
                        queryMfCallId = ServiceFactory.instance().getManifestService().queryManifest(task.mfId);
                    }
                }
            }
        }
    }

    /**
     * There is no call id check, so any successful update for this task uid is applied, including
     * ones not started here. Updates before the task loads are dropped.
     */
    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> result) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
            return;
        }
        UpdateReturnValue rv = result.getData();
        if (!taskUid.equals(rv.uid)) {
            return;
        }
        if (task == null) {
            LogUtil.w(TAG, "invalid task not loaded, taskUid: %s", taskUid);
            return;
        }
        switch (rv.action) {
            // Action 3 carries the new name as a String.
            case 3: {
                task.taskName = (String) rv.value;
                showTaskData();
            }
            break;

            // Action 11 carries the executor id as a Long.
            case 11: {
                task.executorId = ((Long) rv.value).longValue();
                showTaskData();
            }
            break;

            // Action 8 carries the star flag; only the star icon is redrawn.
            case 8: {
                task.isStar = ((Boolean) rv.value).booleanValue();
                updateStarBoxShow();
            }
            break;

            // Action 6 carries the new manifest id. If it equals the manifest picked in the move
            // picker a success toast names it; otherwise the manifest is queried again to refresh
            // it.
            case 6: {
                task.mfId = (String) rv.value;
                if (manifest != null && task.mfId != null && task.mfId.equals(manifest.uid)) {
                    ToastUtil.showResultToast(TaskContentActivity.this, getString(R.string.ts_task_move_success_msg, manifest.mfName), false);
                } else {
                    queryMfCallId = ServiceFactory.instance().getManifestService().queryManifest(task.mfId);
                }
            }
            break;

            // Action 5 carries the deadline as a Long.
            case 5: {
                task.deadline = ((Long) rv.value).longValue();
                showTaskData();
            }
            break;

            default:
                break;
        }
    }

    /**
     * No handling for undo-complete results.
     */
    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> result) {

    }

    @Override
    public void onTaskArchive(int callId, ReturnData<String> result) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK() || !taskUid.equals(result.getData())) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            finish();
        }
    }

    @Override
    public void onTaskUndoArchive(int callId, ReturnData<Task> result) {

    }

    @Override
    public void onManifestLoad(int callId, ReturnData<Manifest> result) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        // Only the reply to the stored query id is used. The task's manifest id is aligned with
        // the loaded manifest, then read-only mode is computed before updateViewState uses it, and
        // both fragments receive the manifest.
        if (callId == queryMfCallId) {
            if (!result.isOK()) {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
            } else {
                manifest = result.getData();
                if (manifest != null && task != null) {
                    task.mfId = manifest.uid;
                }
                updateReadOnlyMode();
                updateViewState();
                chatTab.setManifest(manifest);
                detailTab.setManifest(manifest);
            }
        }
    }

    @Override
    public void onManifestDelete(int callId, ReturnData<String> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        } else {
            String mfId = rs.getData();
            if (mfId.equals(task.mfId)) {
                finish();// 所属文件被删除
            }
        }
    }

    @Override
    public void onTaskDetailHide() {
        LogUtil.d(TAG, "onDetailHide");
        showChatFragment();
    }

    @Override
    public void onTaskCheckDelete() {
        showTaskDeletedDialog();
    }

    /**
     * Acts only when the notice is for this task uid and its manifest id differs from the current
     * one; String.valueOf lets a null id compare as "null". With a new manifest id the alert names
     * the new manifest, otherwise a generic moved alert appears.
     */
    @Override
    public void onTaskMoveDelete(final int callId, final ReturnData<Task> result) {
        if (result.isOK()) {
            Task newTask = result.getData();
            if (String.valueOf(newTask.uid).equals(taskUid) && !String.valueOf(newTask.mfId).equals(task.mfId)) {
                LogUtil.i(TAG, "receive task move delete notify, oldTask: %s, newTask: %s", task, newTask);
                if (newTask.mfId != null) {
                    showTaskMovedDialog(newTask.mfName);
                } else {
                    showTaskMovedDialog();
                }
            }
        }
    }

    @Override
    public void onTaskRelevanceInfo(int callId, ReturnData<TaskRelevanceInfoEntity> result) {
        if (taskRelevanceInfoCallId == callId) {
            if (result.isOK()) {
                RelevanceDialog dialog = new RelevanceDialog(instance, result.getData(), new RelevanceDialog.OnRelevanceClickListener() {
                    @Override
                    public void onRelevanceClick(View v, String relevanceTaskUid) {
                        Intent intent = new Intent(TaskContentActivity.this, TaskContentActivity.class);
                        intent.putExtra("extra_task_uid", relevanceTaskUid);
                        startActivity(intent);
                    }

                    @Override
                    public void onMfClick(View v, Manifest manifest) {
                        Intent intent = new Intent(TaskContentActivity.this, TaskListActivity.class);
                        intent.putExtra("extra_manifest", manifest);
                        startActivity(intent);
                    }
                });
                dialog.show();
            }
        }
    }

    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        // If a relevance copy created new uids, the task is marked related and redrawn so the
        // relevance icon appears; success always shows a toast with the target manifest name.
        if (taskCopyCallId == callId) {
            taskCopyCallId = 0;
            if (result.isOK()) {
                if (result.getData().isRelevance && result.getData().uidArr != null) {
                    if (task != null) {
                        task.isRelevance = true;
                    }
                    showTaskData(); // 展示关联任务图标
                }
                ToastUtil.showResultToast(instance, instance.getString(R.string.ts_task_single_copy_result, result.getData().newMfName), false);
            } else {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
            }
        }
    }

    /**
     * Any open alert is dismissed first, so the moved notice replaces a deleted notice; pressing
     * the button runs onBackPressed.
     */
    private void showTaskMovedDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = DialogUtil.showAlertMessage(null, getString(R.string.ts_task_detail_task_moved_hint),
                getString(R.string.ts_common_got_it), null, R.color.ts_color_accent, 0, instance, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                }, null, false);
    }

    private void showTaskMovedDialog(String newMFName) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = DialogUtil.showAlertMessage(null, getString(R.string.ts_task_move_success_msg, newMFName),
                getString(R.string.ts_common_got_it), null, R.color.ts_color_accent, 0, instance, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                }, null, false);
    }

    /**
     * Unlike the moved alerts, this does not replace an open alert; it appears only when none is
     * showing.
     */
    private void showTaskDeletedDialog() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = DialogUtil.showAlertMessage(null, instance.getString(R.string.ts_task_detail_task_deleted_hint),
                    instance.getString(R.string.ts_common_got_it), null, R.color.ts_color_accent, 0, instance, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }, null, false);
        }
    }

    /**
     * 更新当前任务是否处于只读状态
     */
    private void updateReadOnlyMode() {
        // An archived manifest forces read-only; otherwise the task's archived flag decides. With
        // no manifest, or an unarchived manifest and no task, the flag keeps its previous value,
        // false at start.
        if (manifest != null) {
            if (manifest.isArchived) {
                isReadOnlyMode = true;
            } else if (task != null) {
                if (task.isArchived) {
                    isReadOnlyMode = true;
                } else {
                    isReadOnlyMode = false;
                }
            }
        }
    }

    /**
     * Chat is told about back first, but the base handling always runs afterwards, so the activity
     * still goes back whether or not chat used it.
     */
    @Override
    public void onBackPressed() {
        // chat页先交由聊天页处理返回键
        if (isShowChatTab()) {
            chatTab.onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    public boolean isEnableSlideRightAnimation() {
        // Returning false turns off the base class's slide-right animation for this screen.
        return false;
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Unregistering stops service callbacks from reaching this activity after it is destroyed;
        // the title bar gets its own cleanup call.
        unregisterEvent();
        if (taskTitleBar != null) {
            taskTitleBar.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // The lifecycle overrides from here on only wrap the super calls in instrumentation begin
        // and end hooks.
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
}
