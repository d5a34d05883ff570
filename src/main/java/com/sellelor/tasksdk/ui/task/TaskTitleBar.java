/*
 * A header view for the task detail page, showing the task name, executor and deadline. It expects
 * an Activity context and registers itself with the shared member listener when it is built, so
 * onDestroy must be called to unregister it. updateDataShow must come before any click, because
 * the click handlers read task. Edits made in the name dialog, date picker and member picker are
 * sent to ServiceFactory's task service, and the bar is only redrawn when updateDataShow is called
 * again. Executor details load asynchronously, and only the response whose call id matches the
 * latest request is kept.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.event.MemberEvent;
import com.sellelor.tasksdk.ui.mf.MFMemberSelectActivity;
import com.sellelor.tasksdk.ui.search.GlobalSearchActivity;
import com.sellelor.tasksdk.ui.view.DateSelectDialog;
import com.sellelor.tasksdk.ui.view.TagLinkTextView;
import com.sellelor.tasksdk.ui.view.TagSpan;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.TimeUtil;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.Calendar;

/**
* @功能描述 该类主要处理任务详情页面的头部
*/
@NBSInstrumented
public class TaskTitleBar extends LinearLayout implements
        View.OnClickListener, MemberEvent.IMemberLoadEvent, TagSpan.OnTagClickListener {
    private static final String TAG = TaskTitleBar.class.getSimpleName();

    private View titleArea;
    private TagLinkTextView titleTV; // 任务名称

    private View executorArea;
    private ImageView executorAvatarIV;
    private TextView executorNameTV;

    private View deadlineArea;
    private TextView deadlineTV;

    private Task task;
    private Member executor;
    private int executorCallId;

    private DateSelectDialog mDateSelectDialog;

    private Activity instance;
    private boolean isReadOnlyMode;
    private boolean isDeadlineCleaned;
    private boolean isOnlyMe = false;

    public TaskTitleBar(Context context) {
        this(context, null);
    }

    public TaskTitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TaskTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The cast throws ClassCastException for a non-Activity context; the Activity is needed
        // for dialogs and startActivityForResult.
        instance = (Activity) context;
        initView();
        registerListener();
    }

    private void initView() {
        LayoutInflater.from(instance).inflate(R.layout.ts_task_detail_title_bar, this, true);

        titleArea = findViewById(R.id.common_title_area);
        titleTV = (TagLinkTextView) findViewById(R.id.ts_action_bar_title_tv);

        executorArea = findViewById(R.id.ts_action_bar_executor_area);
        executorAvatarIV = (ImageView) findViewById(R.id.ts_common_item_avatar_iv);
        executorNameTV = (TextView) findViewById(R.id.ts_common_item_from_tv);

        deadlineArea = findViewById(R.id.ts_action_bar_deadline_area);
        deadlineTV = (TextView) findViewById(R.id.ts_action_bar_deadline_tv);

        titleTV.setTagListener(this);
        titleArea.setOnClickListener(this);
        deadlineArea.setOnClickListener(this);
        executorArea.setOnClickListener(this);
    }

    private void registerListener() {
        // Registration happens at construction, and the matching unregister happens only in
        // onDestroy.
        ServiceFactory.instance().getMemberListener().registerEvent(this);
    }

    private void unregisterListener() {
        ServiceFactory.instance().getMemberListener().unregisterEvent(this);
    }

    public void setMaxlines(int lines){
        if (lines <= 0) {
            // Zero or negative values fall back to two lines.
            lines = 2;
        }
        titleTV.setMaxLines(lines);
    }

    public void setOnlyMe(boolean isOnlyMe) {
        this.isOnlyMe = isOnlyMe;
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // Ignores the click when ViewUtil.isFastClick with a 1000 ms window returns true.
        if (ViewUtil.isFastClick(1 * 1000)) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }

        int viewId = view.getId();

        if (viewId == R.id.common_title_area) {
            // Only the title area checks read-only and completion here; the deadline and executor
            // areas are blocked by setEnabled in updateViewState, since disabled views do not
            // deliver clicks.
            if (isReadOnlyMode) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            if (task.isComplete) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            showEditTaskNameDialog();
        }
        else if (viewId == R.id.ts_action_bar_deadline_area) {
            showDatePickerDialog();
        }
        else if (viewId == R.id.ts_action_bar_executor_area) {
            showExecutorSelectUI();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 执行者选择界面
     */
    private void showExecutorSelectUI() {
        Intent intent = new Intent(getContext(), MFMemberSelectActivity.class);
        // executor may be null when none is loaded; the chosen member comes back to the host
        // Activity's onActivityResult under request code 4.
        intent.putExtra("extra_member", executor);
        intent.putExtra("extra_mf_id", task.mfId);
        intent.putExtra("extra_show_no_assign", false);
        intent.putExtra("extra_ui_title", instance.getString(R.string.ts_mem_select_title));
        // When isOnlyMe is set, organization selection is turned off in the picker.
        intent.putExtra("extra_select_support_organization", !isOnlyMe);
        intent.putExtra("extra_single_select_return", true);
        instance.startActivityForResult(intent, 4);
    }

    /**
     * 显示编辑任务名称对话框
     */
    private void showEditTaskNameDialog() {
        if (task != null) {
            String title = instance.getString(R.string.ts_common_edit);
            String defaultVal = task.taskName;
            String emptyMsg = instance.getString(R.string.ts_task_detail_task_empty_msg);
            DialogUtil.OnInputOverListener listener = new DialogUtil.OnInputOverListener() {
                @Override
                public void onInputOver(String input) {
                    // Unchanged input is only logged; otherwise the new name is sent by the task's
                    // local id.
                    if (input.equals(task.taskName)) {
                        LogUtil.i(TAG, "subtask not change: %s", input);
                        return;
                    } else {
                        ServiceFactory.instance().getTaskService().updateTaskName(task.getLocalID(), input);
                    }
                }
            };
            // The same limit goes to the dialog and is formatted into the too-long hint.
            int maxLen = 100;
            String lengthLimitHint = instance.getString(R.string.ts_task_name_too_long_error, maxLen);
            DialogUtil.showInputDialog(instance, title, defaultVal, emptyMsg, false, maxLen, lengthLimitHint, listener);
        }
    }

    /***
     * 显示时间选择器
     */
    private void showDatePickerDialog(){
        long initTime = task.deadline;
        // A deadline of 0 means none, so the picker opens on the current time.
        if(0L == initTime){
            Calendar calendar = Calendar.getInstance();
            initTime = calendar.getTimeInMillis();
        }
        mDateSelectDialog = new DateSelectDialog(instance, initTime, new DateSelectDialog.OnDateSelectListener() {
            @Override
            public void onDateSelect(long timeInMs) {
                mDateSelectDialog.dismiss();
                // A positive pick is moved to the start of its day, so any time on the chosen day
                // gives the same value; the update is sent only when that differs from the current
                // deadline.
                long newDeadline = timeInMs > 0 ? DateUtil.getSomeDay00TimeMillis(timeInMs) : 0L;
                if (newDeadline != task.deadline) { // 截至时间变更
                    ServiceFactory.instance().getTaskService().updateDeadline(task.uid, newDeadline);
                }
            }

            @Override
            public void onDateClear() {
                mDateSelectDialog.dismiss();
                // Clearing always sends 0, even when the task already has no deadline.
                ServiceFactory.instance().getTaskService().updateDeadline(task.uid, 0L);
            }
        });
        mDateSelectDialog.show();
    }

    @Override
    public void onMemberInfoLoad(int callId, final ReturnData<Member> data) {
        // The member listener is shared, so responses for other call ids are ignored; this only
        // caches executor and does not redraw, because the name and avatar come from executorId.
        if(callId == executorCallId) {
            LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, data.getCode());
            if (!data.isOK()) {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, data.getCode());
            } else {
                executor = data.getData();
            }
        }
    }

    private void updateExecutorShow() {
        // A non-positive executorId shows an empty name and the default avatar.
        if (task.executorId > 0) {
            UserUtil.setMemberName(executorNameTV,task.executorId);
            AvatarUtil.setMemberAvatar(executorAvatarIV, task.executorId);

        } else {
            executorNameTV.setText("");
            executorAvatarIV.setImageResource(R.mipmap.ts_task_detail_man);
        }
    }

    private void updateDeadlineShow() {
        TimeUtil.setDeadlineTime(instance, deadlineTV, task);
    }


    public void updateViewState(boolean isReadOnly) {
        isReadOnlyMode = isReadOnly;
        // Both areas are turned off in read-only mode or once the task is complete.
        boolean enabled = !isReadOnlyMode && !task.isComplete;
        executorArea.setEnabled(enabled);
        deadlineArea.setEnabled(enabled);
    }

    public void updateDataShow(Task task) {
        // Stored first because every call below reads this.task.
        this.task = task;
        titleTV.setText(task.taskName);
        TxtUtil.setDesaltVisible(titleTV, task.isComplete);
        titleTV.setTextColor(instance.getResources().getColor(task.isComplete ? R.color.ts_task_item_complete_title_color : R.color.ts_item_title_color));

        loadExecutorInfo();

        updateExecutorShow();
        updateDeadlineShow();
    }

    private void loadExecutorInfo() {
        // A request is made only when the executor id changes; the new call id replaces the old
        // one, so a late reply to an earlier request is ignored.
        if (task.executorId <= 0) {
            executor = null;
        } else if (executor == null || task.executorId != executor.userId) {
            executorCallId = ServiceFactory.instance().getMemberService().getMemberInfo(task.executorId);
        }
    }

    public void onDestroy() {
        LogUtil.d(TAG, "onDestory");
        unregisterListener();
    }

    @Override
    public void onNameClick() {
        // Same guard as the title-area click, but this one also accepts a null task.
        if (isReadOnlyMode || (task != null && task.isComplete)) {
            return;
        }
        showEditTaskNameDialog();
    }

    @Override
    public void onTagLongClick(String tag) {
        Intent intent = new Intent(instance, GlobalSearchActivity.class);
        // CLEAR_TOP finishes any activities above an existing search activity in the task instead
        // of stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tag", tag);
        instance.startActivity(intent);
    }
}
