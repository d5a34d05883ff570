/*
 * Shows one task's details: title bar, subtask panel, attention-member bar and a task-source link.
 * The host sets arguments and a listener before the view is created. It calls setTask and
 * setManifest after onCreateView, since both touch views directly. Long-running work goes through
 * ServiceFactory services that return call ids. Results come back on the event interfaces
 * registered in onCreateView and removed in onDetach, and each callback checks its stored id or
 * the task uid before acting. The attention flow runs from a tap, to a subtask query, to a member
 * selector, to an update request, and then to a bar reload.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TimerUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.event.AttentionEvent;
import com.sellelor.tasksdk.core.event.SubTaskEvent;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.ui.mf.MFMemberSelectActivity;
import com.sellelor.tasksdk.ui.view.AttentionListBar;
import com.sellelor.tasksdk.ui.view.StickyScrollView;
import com.sellelor.tasksdk.util.LangUtil;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 任务详情页面
 */
@NBSInstrumented
public class TaskDetailFragment extends Fragment implements View.OnClickListener, AttentionEvent.IAttentionUpdateEvent,
        AttentionListBar.OnAttentionDataLoadListener, SubTaskEvent.ISubTaskQueryEvent,
        TaskEvent.ITaskCopyOperateEvent, TaskEvent.ITaskInfoEvent {

    private final static String TAG = TaskDetailFragment.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    // 可编辑的关注者模式
    private boolean isEditAttention = true;
    /**
     * Passed to the subtask panel and title bar inside initView, so it only takes effect if set
     * before onCreateView.
     */
    private boolean isOnlyMe = false;
    private View rootView;
    private Context context;

    // 任务uid
    private String taskUid;
    private Task task;
    private Manifest manifest;
    // 任务列表项标题
    private TaskTitleBar taskTitleBar;
    private View containerView;
    private StickyScrollView scrollView;
    // 关注成员栏
    private View attentionView;
    // 关注人个数显示view（关注者模式）
    private TextView tvAttenNum;
    // 添加关注显示view(编辑者模式)
    private TextView tvAttenHint;
    private AttentionListBar attentionBar;
    // 子任务面板
    private SubTaskListPanel subTaskPanel;
    // 任务来源布局
    private LinearLayout taskSourceLayout;
    // 任务来源文案view
    private TextView taskSourceText;
    private View closeDetailBtn;
    /**
     * Recomputed by checkPermission each time a task or manifest is set, and forwarded to the file
     * and calendar screens.
     */
    private boolean readOnlyMode;
    /**
     * Stored here, but onAttenMemUpdateEvent filters by the task uid carried in the result rather
     * than by this id.
     */
    private int attenUpdateCallId;
    /**
     * Set as the last step of initView; the subtask and attention loaders return early until it is
     * true.
     */
    private boolean isViewInited;
    // 子任务查询回调id
    private int queryCallId = -1;
    // 子任务复制回调id
    private int taskCopyCallId = -1;
    // 来源类型为5时，需要先获取来源任务信息，然后再打开任务详情页
    private int getTaskInfoCallId = -1;
    /**
     * Notified when the detail should be hidden, from the close button or from a touch outside the
     * scroll area.
     */
    private OnTaskActionListener actionListener;

    /**
     * Stores values that initView reads, so call this before the view is created; mfId is only
     * logged.
     */
    public void setArguments(String taskUid, long mfId, boolean isEdit, boolean isOnlyMe) {
        this.taskUid = taskUid;
        this.isEditAttention = isEdit;
        this.isOnlyMe = isOnlyMe;
        LogUtil.i(TAG, "set args, taskUid: %s, mfId: %d", taskUid, mfId);
    }

    /**
     * Both attach overloads feed the same assignment, so the context is captured on old and new
     * platform levels alike; when one forwards to the other the same value is just assigned twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachToActivity(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachToActivity(activity);
    }

    private void onAttachToActivity(Context context) {
        // Cleared again in onDetach; updateScrollViewHeight treats null as "detached" and does
        // nothing.
        this.context = context;
    }

    public void setActionListener(OnTaskActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
                "com.sellelor.tasksdk.ui.task.TaskDetailFragment");
        // Inflated with attachToRoot false because the framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.ts_task_detail_main, container, false);
        initView(rootView);
        // Registration is paired with unregisterEvent in onDetach rather than in onDestroyView.
        registerEvent();
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.sellelor.tasksdk.ui.task.TaskDetailFragment");
        return rootView;
    }

    /**
     * Lookups use the rootView field, which onCreateView assigns before this call, not the
     * parameter.
     */
    private void initView(View parent) {
        initScrollView(rootView);
        containerView = rootView.findViewById(R.id.ts_common_container);
        taskTitleBar = (TaskTitleBar) rootView.findViewById(R.id.ts_task_detail_title_bar);
        attentionView = rootView.findViewById(R.id.ts_task_attention_bar);
        // When attention editing is off, the whole attention row is hidden, but its listeners are
        // still attached below.
        if (!isEditAttention) {
            attentionView.setVisibility(View.GONE);
        }
        tvAttenNum = (TextView) rootView.findViewById(R.id.ts_common_desc_tv);
        tvAttenHint = (TextView) rootView.findViewById(R.id.ts_atten_hint_tv);
        attentionBar = (AttentionListBar) rootView.findViewById(R.id.ts_atten_list_bar);
        subTaskPanel = (SubTaskListPanel) rootView.findViewById(R.id.ts_task_detail_subtask_lv);
        subTaskPanel.setOnlyMe(isOnlyMe);
        taskSourceLayout = (LinearLayout) rootView.findViewById(R.id.ts_task_detail_layout);
        taskSourceText = (TextView) rootView.findViewById(R.id.ts_task_detail_source);
        closeDetailBtn = rootView.findViewById(R.id.ts_task_title_close_bar);
        taskTitleBar.setOnlyMe(isOnlyMe);
        taskTitleBar.setMaxlines(5);

        closeDetailBtn.setOnClickListener(this);
        attentionBar.setAttenLoadListener(this);
        // Must come after attentionView, attentionBar and both text views are found, because it
        // attaches listeners to all of them.
        initAttentionClickListener();

        // 点击滚动区域和关闭按钮以外的区域时，隐藏任务详情
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Only ACTION_DOWN is checked. The touch is consumed only if a listener exists to
                // hide the detail; otherwise it returns false and the event passes on.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!ViewUtil.isEventInTargetView(scrollView, event)
                            && !ViewUtil.isEventInTargetView(closeDetailBtn, event)) {
                        if (actionListener != null) {
                            actionListener.onTaskDetailHide();
                            result = true;
                        }
                    }
                }
                return result;
            }
        });

        // Each layout pass schedules a height update 100 ms later on the UI thread. Once the
        // height matches, updateScrollViewHeight makes no change, so the resize does not keep
        // triggering new layouts.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TimerUtil.executeOnUI(new Runnable() {
                    @Override
                    public void run() {
                        updateScrollViewHeight();
                    }
                }, 100);
            }
        });

        isViewInited = true;
    }

    /**
     * One shared listener covers the bar, the row, both text views and both icons, so a tap on any
     * of them opens member selection.
     */
    private void initAttentionClickListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                LogUtil.d(TAG, "attention bar clicked, will show atten member select view");
                showAttenMemSelectView();
                // Closes any open slide menu in the subtask panel after a tap.
                resetSlideMenu();
                NBSActionInstrumentation.onClickEventExit();
            }
        };
        attentionBar.setOnClickListener(listener);
        attentionView.setOnClickListener(listener);
        tvAttenNum.setOnClickListener(listener);
        tvAttenHint.setOnClickListener(listener);
        attentionView.findViewById(R.id.ts_common_item_detail_iv).setOnClickListener(listener);
        attentionView.findViewById(R.id.iv_attention_icon).setOnClickListener(listener);
    }

    private void initScrollView(View parent) {
        scrollView = (StickyScrollView) rootView.findViewById(R.id.ts_task_detail_scrollView);
    }

    private void initSubTaskData() {
        if (!isViewInited) {
            LogUtil.i(TAG, "view not inited, taskUid = %s", taskUid);
            return;
        }

        // The uid must be set before initData so the panel loads the right task's subtasks.
        subTaskPanel.setTaskUid(taskUid);
        subTaskPanel.initData();
        LogUtil.i(TAG, "init subtask data: %s", taskUid);
    }

    private void initAttentionData() {
        if (!isViewInited) {
            LogUtil.i(TAG, "view not inited, taskUid = %s", taskUid);
            return;
        }
        attentionBar.loadData(taskUid);
    }

    /**
     * Callbacks from all three services arrive here and are filtered by stored call ids or by task
     * uid.
     */
    private void registerEvent() {
        ServiceFactory.instance().getAttenListener().registerEvent(this);
        ServiceFactory.instance().getSubtaskListener().registerEvent(this);
        ServiceFactory.instance().getTaskListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getAttenListener().unregisterEvent(this);
        ServiceFactory.instance().getSubtaskListener().unregisterEvent(this);
        ServiceFactory.instance().getTaskListener().unregisterEvent(this);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        LogUtil.d(TAG, "view.id = %d", view.getId());
        // On a fast click handling stops, but the exit hook is still called so the instrumentation
        // enter and exit calls stay paired.
        if (ViewUtil.isFastClick(1000)) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }
        resetSlideMenu();

        int id = view.getId();
        // The source text only acts once a task is loaded, because task fields are read.
        if (id == R.id.ts_task_title_close_bar) {
            if (actionListener != null) {
                actionListener.onTaskDetailHide();
            }
        } else if (id == R.id.ts_task_detail_source && task != null) {
            // 来源类型为5时，先获取来源任务信息再跳转，否则跳转到chat详情页面
            if (task.sourceType == 5L) {
                // The source id is sent as a task uid; onTaskInfo uses the stored call id to pick
                // out this request's answer.
                getTaskInfoCallId = ServiceFactory.instance().getTaskService().getTaskInfo(String.valueOf(task.sourceId));
            } else {
                // Any other source type opens the chat detail directly with the source id, type
                // and name.
                UCExtAPI.instance().showChatDetail(getActivity(), task.sourceId, task.sourceType, task.sourceName);
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.sellelor.tasksdk.ui.task.TaskDetailFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.sellelor.tasksdk.ui.task.TaskDetailFragment");
    }

    /**
     * Fits the scroll view to its content but caps it at screen height minus the system bar, the
     * action bar and 163 dp. For example, with a 1920 px screen, a 72 px bar, a 144 px action bar
     * and 163 dp = 489 px, the cap is 1215. Content of 800 gives 800, content of 2000 gives 1215,
     * and content still 0 after measuring gives 1215.
     */
    public void updateScrollViewHeight() {
        // The delayed runnable can fire after onDetach has cleared the context, so it leaves early
        // here.
        if (context == null) {
            return;
        }
        int scrollContentHeight = containerView.getHeight();
        // Before the first layout getHeight is 0, so the container is measured instead.
        if (scrollContentHeight <= 0) {
            scrollContentHeight = ViewUtil.measureViewHeight(containerView);
        }

        int maxHeight = DeviceUtil.getScreenHeight(getActivity())
                - (int) ViewUtil.getSystemBarHeight(getActivity())
                - getResources().getDimensionPixelSize(R.dimen.ActionBarHeight)
                - DimenUtil.dip2px(getActivity(), 163);

        LogUtil.d(TAG, "scrollView maxHeight = %d, contentHeight = %d, currentHeight: %d",
                maxHeight, scrollContentHeight, scrollView.getHeight());

        int scrollViewHeight = maxHeight;
        if (scrollContentHeight > 0 && scrollContentHeight < maxHeight) {
            scrollViewHeight = scrollContentHeight;
        }

        // Skips the update when nothing changed, which avoids an extra layout pass.
        if (scrollViewHeight != scrollView.getHeight()) {
            ViewUtil.updateViewHeight(scrollView, scrollViewHeight);
        }
    }

    public void showFileListUI() {
        Intent intent = new Intent(context, TaskFileListActivity.class);
        intent.putExtra("extra_task_uid", taskUid);
        intent.putExtra("extra_read_only", readOnlyMode);
        startActivity(intent);
    }

    /**
     * Needs a loaded task; it also passes the bar's current attention member ids to the calendar
     * screen.
     */
    public void showCalendarUI() {
        if (task == null) {
            LogUtil.i(TAG, "invalid task null, taskUid: %s", taskUid);
            return;
        }
        Intent intent = new Intent(context, TaskCalendarListActivity.class);
        intent.putExtra("extra_task", task);
        intent.putExtra("extra_member_ids", attentionBar.getAttenMemberIds());
        intent.putExtra("extra_read_only", readOnlyMode);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Request code 7 is the member selector started in onSubTaskQuery. The chosen members
        // become ids and an update request is sent, and the outcome returns through
        // onAttenMemUpdateEvent.
        if (requestCode == 7) {
            ArrayList<Member> memberList = data.getParcelableArrayListExtra("extra_member_list");
            long[] memberIds = UserUtil.parseMemberIdsFromMembers(memberList);
            LogUtil.d(TAG, "attention member select result: %s", StrUtil.longArrayToStr(memberIds));
            attenUpdateCallId = ServiceFactory.instance().getAttenService().updateAttenMembers(taskUid, memberIds);
        } else if (requestCode == 34) {
            // 选择复制的目标mf返回
            Manifest toMf = data.getParcelableExtra("extra_manifest");
            String[] taskUids = data.getStringArrayExtra("extra_task_id_array");
            boolean isIncludeMember = data.getBooleanExtra("task_copy_include_member", false);
            boolean isRelevance = data.getBooleanExtra("task_copy_relevance", false);

            // A copy is requested when a target manifest exists and either it differs from the
            // current manifest or at least one task uid was returned. For example, the same
            // manifest with one uid still copies, because the second clause holds.
            if ((toMf != null && manifest != null && !toMf.uid.equals(this.manifest.uid)) || (toMf != null && taskUids.length >= 1)) {
                // 通知service处理任务关联、复制
                taskCopyCallId = ServiceFactory.instance().getTaskService().subtaskCopyToMf(taskUids, toMf.uid, isIncludeMember, isRelevance);
            }
        }
    }

    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        // Ignores copy results started elsewhere; resetting the id to 0 means a repeated callback
        // with the same id is dropped.
        if (taskCopyCallId != callId) {
            return;
        }
        taskCopyCallId = 0;
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        } else {
            // For a relevance copy, only the first uid in uidArr is marked in the subtask panel;
            // the toast names the target manifest in every success case.
            if (rs.getData().isRelevance) {
                // 关联任务
                subTaskPanel.updateSubtaskRelevance(rs.getData().uidArr[0], rs.getData().isRelevance);
            }
            ToastUtil.showResultToast(context, context.getString(R.string.ts_task_single_copy_result, rs.getData().newMfName), false);
        }
    }

    /**
     * 获取来源任务信息的请求回调，成功后打开该任务的详情页
     */
    @Override
    public void onTaskInfo(int callId, ReturnData<Task> rs){
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        if (getTaskInfoCallId != callId) {
            return;
        }
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        } else {
            // This local shadows the task field, so the current detail's task is left unchanged.
            Task task = rs.getData();
            Intent intent = new Intent(context, TaskContentActivity.class);
            intent.putExtra("extra_task_uid", task.uid);
            // If TaskContentActivity is already in the back stack, the activities above it are
            // cleared and that instance is reused.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Requires a non-null task and a created view, because the title bar is used directly. The
     * task is stored first because checkPermission and updateViewState read it; the subtask and
     * attention loads are skipped if the view is not ready.
     */
    public void setTask(Task task) {
        this.task = task;
        this.taskUid = task.uid;
        taskTitleBar.updateDataShow(task);
        checkPermission();
        initSubTaskData();
        initAttentionData();
        updateTaskSource(task);
    }

    /**
     * checkPermission ends in updateViewState, which reads task.isComplete, so a task must already
     * be set.
     */
    public void setManifest(Manifest manifest) {
        this.manifest = manifest;
        subTaskPanel.setMf(manifest);
        checkPermission();
    }

    private void checkPermission() {
        readOnlyMode = checkReadOnlyMode();
        updateViewState(task, readOnlyMode);
    }

    /**
     * 是否为只读模式
     */
    private boolean checkReadOnlyMode() {
        // Read-only only once both task and manifest are known and either one is archived.
        return manifest != null && task != null
                && (manifest.isArchived || task.isArchived);
    }

    /**
     * 是否不可编辑。只读模式，或任务已完成
     */
    private boolean isNoEditMode() {
        // Unlike updateViewState, this tolerates a null task and returns false.
        return readOnlyMode ? true : (task != null ? task.isComplete : false);
    }

    private void updateTaskSource(Task task) {
        // Source type 0 means no source, so the row is hidden.
        if (task.sourceType == 0L) {
            taskSourceLayout.setVisibility(View.GONE);
        } else {
            if (task.sourceName != null) {
                taskSourceLayout.setVisibility(View.VISIBLE);
                taskSourceText.setText(task.sourceName);
                // With the lunar setting on, a suffix string is appended after the source name.
                if (LangUtil.isLunarSetting()) {
                    taskSourceText.append(getString(R.string.ts_chat_create_task_end));
                }
                // Only a named source becomes clickable and routes to onClick.
                taskSourceText.setOnClickListener(this);
            } else {
                taskSourceLayout.setVisibility(View.VISIBLE);
                // Without a name the text is greyed out, uses fallback wording chosen by type, and
                // is made non-clickable.
                taskSourceText.setTextColor(getResources().getColor(R.color.ts_item_subtitle_color));
                if (task.sourceType == 5L) {
                    taskSourceText.setText(getString(R.string.ts_chat_create_task_tudou));
                } else {
                    taskSourceText.setText(getString(R.string.ts_chat_create_task_mf));
                }
                taskSourceText.setClickable(false);
                LogUtil.w(TAG, "get task source name failed");
            }
        }
    }

    @Override
    public void onAttenMemUpdateEvent(int callId, ReturnData result) {
        // 关注成员更新后重新加载关注栏
        String eventTaskUid = String.valueOf(result.getData());
        if (eventTaskUid.equals(taskUid)) {
            if (!result.isOK()) {
                LogUtil.w(TAG, "update attention members failed: %d", result.getCode());
            } else {
                // Reloading the bar leads to onAttentionDataLoadOver, which refreshes the count
                // and hint.
                attentionBar.loadData(taskUid);
            }
        }
    }

    private void updateViewState(Task task, boolean readOnlyMode) {
        // The subtask panel also locks for completed tasks, while the title bar only follows
        // archive-based read-only mode.
        boolean noEdit = task.isComplete || readOnlyMode;
        subTaskPanel.setReadOnlyMode(noEdit);
        taskTitleBar.updateViewState(readOnlyMode);
    }

    private void resetSlideMenu() {
        subTaskPanel.closeMenu();
    }

    public void startDelTask() {
        // The same listener serves both buttons, and only the positive button archives the task;
        // nothing here waits for the archive result.
        DialogInterface.OnClickListener dialogBtnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ServiceFactory.instance().getTaskService().archiveTask(taskUid);
                }
            }
        };

        DialogUtil.showAlertMessage(
                "",
                getString(R.string.ts_task_detail_delete_task_hint),
                getString(R.string.ts_common_delete),
                getString(R.string.ts_common_cancel),
                R.color.red, R.color.base_text_color_greyish,
                context,
                dialogBtnListener, dialogBtnListener,
                true);
    }

    /**
     * Opening the selector first queries subtasks so their executors can be preselected, and the
     * selector is started from onSubTaskQuery. In no-edit mode with no attention members there is
     * nothing to view, so it stops.
     */
    private void showAttenMemSelectView() {
        long[] attenMemberIds = attentionBar.getAttenMemberIds();
        boolean isNoEditMode = isNoEditMode();
        // 关注者列表都查看不了
        if (isNoEditMode && NumberUtil.isEmpty(attenMemberIds)) {
            LogUtil.i(TAG, "no atten memberIds can view in readonly mode");
            return;
        }

        queryCallId = ServiceFactory.instance().getSubtaskService().querySubTaskList(taskUid);
    }

    @Override
    public void onSubTaskQuery(int callId, ReturnData<List<SubTask>> rs) {
        if (callId == this.queryCallId) {
            LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
            if (!rs.isOK()) {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
                return;
            } else {
                // Builds the default ids from every subtask executor in query order, plus the task
                // executor when positive and already followed. For example, executors [3,5,3] with
                // executor 5 followed give [3,5,3,5], which deduplicates to [3,5].
                List<Long> allSubtaskList = new ArrayList<Long>();
                for (SubTask subTask : rs.getData()) {
                    allSubtaskList.add(subTask.executorId);
                }
                long[] attenMemberIds = attentionBar.getAttenMemberIds();
                boolean isNoEditMode = isNoEditMode();
                // Reads task without a null check, so a task must have been set before the query
                // was sent.
                if (task.executorId > 0 && NumberUtil.contains(attenMemberIds, task.executorId)) {
                    allSubtaskList.add(task.executorId);
                }
                allSubtaskList  = removeDuplicateWithOrder(allSubtaskList);
                long[] existedMemberIds = new long[allSubtaskList.size()];
                int j = 0;
                for(long member: allSubtaskList){
                    existedMemberIds[j++] = member;
                }

                Intent intent = new Intent(context, MFMemberSelectActivity.class);
                intent.putExtra("extra_member_ids", attenMemberIds);
                intent.putExtra("extra_mf_id", task.mfId);
                intent.putExtra("extra_ui_title", getString(R.string.ts_mem_select_atten_title));
                intent.putExtra("extra_default_member_ids", existedMemberIds);
                intent.putExtra("extra_multi_select", true);
                intent.putExtra("extra_show_no_assign", false);
                // In no-edit mode the selector opens read-only; its result returns to
                // onActivityResult under code 7.
                intent.putExtra("extra_read_only", isNoEditMode);
                intent.putExtra("extra_select_support_organization", true);
                startActivityForResult(intent, 7);
            }
        }
    }
    /**
     * Keeps the first occurrence of each element and drops later ones, keeping order. HashSet.add
     * returns false for duplicates, and equality uses equals, so boxed Longs compare by value. An
     * empty list gives an empty list.
     */
    public static List removeDuplicateWithOrder(List list) {
        Set set = new HashSet();
        List newList = new ArrayList();
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            Object element = iter.next();
            if (set.add(element))
                newList.add(element);
        }
        return newList;
    }

    @Override
    public void onDetach() {
        LogUtil.i(TAG, "onDetach");
        // Releases panel and bar resources and unregisters from services; clearing the context
        // lets a pending height update return early.
        if (subTaskPanel != null) {
            subTaskPanel.clear();
        }
        if(attentionBar != null){
            attentionBar.recycle();
        }

        unregisterEvent();

        context = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        LogUtil.i(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onAttentionDataLoadOver(ReturnData<List<Member>> result) {
        LogUtil.d(TAG, "atten data load over, result:%d", result.getCode());
        // On failure only the count is cleared; the hint and bar keep their previous visibility.
        if (!result.isOK()) {
            tvAttenNum.setText("");
        } else {
            int attenLength = result.getData().size();
            // With zero members the add hint replaces the bar; otherwise the count shows and the
            // bar is visible.
            if(attenLength > 0){
                tvAttenNum.setText(String.valueOf(attenLength));
                tvAttenHint.setVisibility(View.GONE);
                attentionBar.setVisibility(View.VISIBLE);
            }else{
                tvAttenNum.setText("");
                tvAttenHint.setVisibility(View.VISIBLE);
                attentionBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        // Reports the current visibility to the instrumentation session before the normal pause.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.sellelor.tasksdk.ui.task.TaskDetailFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.sellelor.tasksdk.ui.task.TaskDetailFragment");
    }
}
