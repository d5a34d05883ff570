/*
 * An Android compound view for typing a sub-task name and choosing its executor and deadline, used
 * both to create a sub-task and to edit an existing one. initData reads the launching Intent and
 * picks the mode. In create mode a submit fills a new SubTask and calls createSubTask; in edit
 * mode the name, executor and deadline are compared with the values captured at load, and one
 * update request is sent per changed field. The view registers with the subtask listener when
 * constructed and unregisters in onDestroy, and the result callbacks finish the host Activity on
 * success. The member and date pickers share the bottom area with the soft keyboard: opening a
 * picker hides the other picker and the keyboard, and switchToInputMode reverses that.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.SubTaskEvent;
import com.sellelor.tasksdk.ui.view.DateSelectView;
import com.sellelor.tasksdk.ui.view.MemberSelectView;
import com.sellelor.tasksdk.ui.view.TagListView;
import com.sellelor.tasksdk.ui.view.TaskDeadlineBtn;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * create subtask or update one sub-task content.
 */
@NBSInstrumented
public class SubTaskCreateView extends LinearLayout implements View.OnClickListener,
        SubTaskEvent.ISubTaskCreateEvent, SubTaskEvent.ISubTaskUpdateEvent,
        SubTaskEvent.ISubTaskUpdateProEvent, DateSelectView.OnDateSelectListener, MemberSelectView.OnItemSelectListener,
        TextView.OnEditorActionListener, View.OnKeyListener {
    private static final String TAG = SubTaskCreateView.class.getSimpleName();

    /**
     * Host Activity set by setActivity and used for resources, popups, the soft keyboard and
     * finish(); it is null until then, and only showMemberSelectView and onKey check for that.
     */
    private Activity instance;
    private Manifest manifest;
    private String taskUid;
    private boolean isOnlyMe = false;
    private boolean isEdit;               // 是否是更新子任务

    private TagListView tagSelectBar;
    private EditText nameEdit;
    private TextView deadlineTv;          // show the deadline of sub-task.
    private View actionBar;
    private ImageView executorBtn;
    private TaskDeadlineBtn deadlineBtn;
    private Button completeBtn;           // 完成按钮

    private View bottomContainer;         // 底部容器
    private MemberSelectView memSelectView; // 执行者提醒选择态
    private DateSelectView dateSelectView;

    /**
     * In create mode a fresh SubTask filled at submit time; in edit mode the copy read from the
     * Intent. Its executorId always follows the current executor choice through
     * processExecutorChanage, and the edit diff reads it from here.
     */
    private SubTask subTask;
    private Member executor;
    /**
     * Height reported by the host through setKeyboardHeight and given to whichever picker opens;
     * while it is 0 or less the pickers keep their layout height.
     */
    private int keyboardHeight;
    private boolean actionNext;
    private boolean isAtInput;  // the at-character input flag
    private MemberSelectView.MemberSelectConfig memConfig;

    // 子任务更新列表时，记录旧数据
    private String oldSubTaskName;
    private long oldSubTaskExecutor;
    private long oldSubTaskDeadline;

    /**
     * Each holds -1 until its request is sent. Only onSubTaskUpdatePro compares them, using the update ids.
     */
    private int createCallId = -1;
    private int updateNameCallId = -1;
    private int updateExecutorCallId = -1;
    private int updateDeadlineCallId = -1;

    public SubTaskCreateView(Context context) {
        super(context);
        init(null, 0);
    }

    public SubTaskCreateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SubTaskCreateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Inflates into this layout, then wires child views and listeners. Registration happens here,
     * before initData sets taskUid, so create and update results that arrive earlier compare their
     * taskUid with null and are ignored.
     */
    private void init(AttributeSet attrs, int defStyle) {
        LayoutInflater.from(getContext()).inflate(R.layout.ts_subtask_create_view, this, true);
        initView();
        initListener();
        registerEvent();
    }

    private void initView() {
        actionBar = findViewById(R.id.ts_task_create_action_bar);
        tagSelectBar = (TagListView) findViewById(R.id.ts_task_taglist_bar);
        tagSelectBar.setBackBtnVisible(true);
        // The tag bar starts hidden and is only shown through showTagListBar.
        tagSelectBar.setVisibility(View.GONE);

        nameEdit = (EditText) findViewById(R.id.ts_common_input_et);

        // get sub view of action bar view
        executorBtn = (ImageView) actionBar.findViewById(R.id.ts_task_action_executor_btn);
        deadlineBtn = (TaskDeadlineBtn) actionBar.findViewById(R.id.ts_task_action_deadline_btn);
        deadlineTv = (TextView) actionBar.findViewById(R.id.ts_task_action_deadline_tv);

        completeBtn = (Button) findViewById(R.id.ts_common_complete_btn);
        bottomContainer = findViewById(R.id.ts_common_container);
        memSelectView = (MemberSelectView) findViewById(R.id.ts_task_member_select_view);
        dateSelectView = (DateSelectView) findViewById(R.id.ts_task_date_select_view);
        memSelectView.setVisibility(View.GONE);
        // Both pickers stay hidden until the executor or deadline control is tapped.
        dateSelectView.setVisibility(View.GONE);
    }

    private void initListener() {
        completeBtn.setOnClickListener(this);
        executorBtn.setOnClickListener(this);
        nameEdit.setOnEditorActionListener(this);
        deadlineBtn.setOnClickListener(this);
        deadlineTv.setOnClickListener(this);
        memSelectView.setSelectListener(this);
        dateSelectView.setSelectListener(this);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The inserted text is the slice [start, start + count). Typing "@" after "buy "
                // gives start 4 and count 1, so key is "@". Pasting "a@" gives "a@", which does
                // not match, so only a lone "@" opens the picker.
                String key = charSequence.subSequence(start, start + count).toString();
                if (!TxtUtil.isEmpty(key)) {
                    if (key.equalsIgnoreCase("@")) {
                        // isAtInput tells onMemberSelect to delete the "@" just typed once a
                        // member is picked.
                        isAtInput = true;
                        showMemberSelectView();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean hasText = false;
                if (!TextUtils.isEmpty(editable.toString())) {
                    hasText = true;
                }
                // The complete button is enabled exactly when the box holds any text, whitespace
                // included; the submit methods trim and ignore whitespace-only input.
                completeBtn.setEnabled(hasText);
                if (hasText) {
                    // Switch to IME_ACTION_NEXT only while there is text, because onEditorAction
                    // submits on NEXT. An empty box gets no action.
                    nameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);

                } else {
                    nameEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
                }

                // The limit is measured by TxtUtil.getChineseLength, not by String.length. Over
                // the limit a popup shows for 5 time units and the text is cut by
                // subStringChinese. The setText call runs this watcher again with the shortened
                // text.
                final int maxLength = 100;
                int wordsNum = TxtUtil.getChineseLength(editable.toString());
                if (wordsNum > maxLength) { // oversize
                    DialogUtil.showRectanglePopupMsg(instance, nameEdit, instance.getString(R.string.ts_subtask_desc_too_long_error, maxLength),
                            5);
                    nameEdit.setText(TxtUtil.subStringChinese(editable.toString(), 100));
                }
            }
        });

        nameEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LogUtil.d(TAG, "name.top: %d, y: %f, action: %d", nameEdit.getTop(),
                        event.getY(), event.getAction());
                // Only ACTION_DOWN is examined. Either check can hide the pickers and clear the
                // "@" flag, and both may run for one touch, which repeats the same hiding.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if ((float) Math.abs(nameEdit.getTop() - event.getY()) < (float) DimenUtil.dip2px(instance, 145)) {
                        processKeyboardShown();
                        isAtInput = false;
                    }

                    if (tagSelectBar.getVisibility() != View.VISIBLE) {
                        if (!ViewUtil.isEventInTargetView(deadlineBtn, event) && !ViewUtil.isEventInTargetView(executorBtn, event)
                                && !ViewUtil.isEventInTargetView(completeBtn, event)) { // 点击了输入框内容区域
                            processKeyboardShown();
                            isAtInput = false;
                        }
                    }
                }
                // Returning false leaves the touch to the EditText itself, so focus and cursor
                // placement still happen.
                return false;
            }
        });
    }

    public EditText getEditTextView() {
        return nameEdit;
    }

    /**
     * Must be called before initData and before the pickers are used, since most later steps use
     * this Activity.
     */
    public void setActivity(Activity context) {
        instance = context;
    }

    private void registerEvent() {
        ServiceFactory.instance().getSubtaskListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getSubtaskListener().unregisterEvent(this);
    }

    public void initData(Intent intent) {
        // Type 2 selects edit mode; any other value, including the default 1 when the extra is
        // absent, selects create mode.
        int type = intent.getIntExtra("extra_task_create_type", 1);
        manifest = intent.getParcelableExtra("extra_manifest");
        taskUid = intent.getStringExtra("extra_task_uid");
        isOnlyMe = intent.getBooleanExtra("task_attention_only_me_config", false);  // 只可以选择本人

        // 更新子任务初始化赋值
        if (type == 2) {
            isEdit = true;
            subTask = intent.getParcelableExtra("extra_sub_task");
            // The old values are copied before initUIAndData runs, because processExecutorChanage
            // changes subTask.executorId, and attemptUpdateOneSubmit diffs against these copies.
            oldSubTaskName = subTask.subtaskName;
            oldSubTaskExecutor = subTask.executorId;
            oldSubTaskDeadline = subTask.deadline;

            initUIAndData(subTask);
        } else {
            isEdit = false;
            initUIAndData();
        }
    }

    /**
     * 初始化ui控件和数据，新建子任务
     */
    private void initUIAndData() {
        // A new SubTask for every create session, so a previous executor choice does not carry
        // over; executor is cleared to match.
        subTask = new SubTask();
        executor = null;

        resetExecutorImage();
        deadlineBtn.setVisibility(VISIBLE);
        deadlineBtn.setDeadlineTime(0);
        deadlineTv.setVisibility(GONE);
        nameEdit.setText("");
        nameEdit.requestFocus();
        // No IME action while the box is empty; afterTextChanged switches to NEXT once text
        // appears.
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);

        ViewUtil.showSoftInputPanel(instance, nameEdit);

        // Starts disabled because the name is empty, and the text watcher enables it.
        completeBtn.setEnabled(false);
        hideTagListBar();
    }

    /**
     * 初始化ui控件和数据，更新子任务
     */
    private void initUIAndData(SubTask subTask) {
        // init view
        if (subTask.executorId > 0) {
            // The Member comes from CacheManager by id; if the lookup returns null,
            // processExecutorChanage clears the executor just as the else branch does.
            executor = CacheManager.instance().getMember(subTask.executorId);
            processExecutorChanage(executor);
        } else {
            executor = null;
            resetExecutorImage();
        }

        // A deadline above 0 shows as month/day text in place of the deadline button, and 0 means
        // none. resetDeadlineBtnBg and onDateSelect use the same swap.
        if (subTask.deadline > 0) {
            deadlineBtn.setVisibility(GONE);
            deadlineBtn.setDeadlineTime(subTask.deadline);
            deadlineTv.setVisibility(VISIBLE);
            deadlineTv.setText(DateUtil.formatSimpleMonthDay(instance, subTask.deadline));
        } else {
            deadlineBtn.setVisibility(VISIBLE);
            deadlineBtn.setDeadlineTime(0);
            deadlineTv.setVisibility(GONE);
        }

        hideTagListBar();  // 更新子任务时，要隐藏标签显示

        // setText fires the text watcher, which sets IME_ACTION_NEXT for a non-empty name. The
        // next line then sets NONE again until the text changes.
        nameEdit.setText(subTask.subtaskName);
        nameEdit.requestFocus();
        nameEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);

        ViewUtil.showSoftInputPanel(instance, nameEdit);

        completeBtn.setText(R.string.ts_common_done);
        // Enabled straight away because an existing sub-task already has a name, and the label is
        // switched to the done string.
        completeBtn.setEnabled(true);
    }

    private MemberSelectView.MemberSelectConfig createMemberSelectConfig() {
        // The config is built once and then reused. mfUid, the display flags and
        // isSupportOrganization are fixed by the first call, so later changes to manifest or
        // isOnlyMe do not reach it. Only the preselected executor and the background colour are
        // refreshed on each call.
        if (memConfig == null) {
            memConfig = new MemberSelectView.MemberSelectConfig();
            memConfig.mfUid = manifest.uid;
            memConfig.isShowMe = true;
            memConfig.isMultiSelect = false;
            memConfig.isShowNoAssign = true;
            if (isOnlyMe) {
                memConfig.isSupportOrganization = false;
            } else {
                memConfig.isSupportOrganization = true;
            }
        }
        // only single select
        memConfig.defaultSelectMember = executor;
        memConfig.backgroundColor = instance.getResources().getColor(R.color.ts_common_grey_color);
        return memConfig;
    }

    public void onStart() {
        // Re-shows the keyboard on the name box whenever the host forwards its onStart.
        ViewUtil.showSoftInputPanel(instance, nameEdit);
        LogUtil.d(TAG, "onStart");
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean isHandled = false;
        // Back finishes the host Activity and consumes the key. Without an Activity it returns
        // false, so the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回键
            if (instance != null) {
                instance.finish();
                isHandled = true;
            }
        }
        return isHandled;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        LogUtil.d(TAG, "onClick->v.uid = %d", v.getId());
        int viewId = v.getId();
        if (viewId == R.id.ts_task_action_executor_btn) { // 点击了执行者按钮
            showMemberSelectView();
        } else if (viewId == R.id.ts_common_complete_btn) { // 点击了完成按钮,新建子任务或更新
            actionNext = false;
            if (isEdit) {
                attemptUpdateOneSubmit();
            } else {
                attemptCreateSubmit();
            }
        } else if (viewId == R.id.ts_task_action_deadline_btn) { // 点击了截止时间
            // The deadline button and the deadline text open the same date picker. The text is
            // what shows once a deadline is set.
            showDateSelectView();
        } else if (viewId == R.id.ts_task_action_deadline_tv) {
            showDateSelectView();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void showMemberSelectView() {
        // Needs manifest for the config and instance for resources, so without either it only logs
        // and returns.
        if ((manifest == null) || (instance == null)) {
            LogUtil.w(TAG, "invalid manifest %s or instace %s", manifest, instance);
            return;
        }
        memSelectView.initData(createMemberSelectConfig());
        // The member picker is made visible before resetExecutorBtnBg runs. That way
        // resetExecutorImage sees it open and shows the selected executor icon when no executor is
        // set.
        memSelectView.setVisibility(View.VISIBLE);
        dateSelectView.setVisibility(View.GONE);

        resetExecutorBtnBg();
        resetDeadlineBtnBg();

        // The keyboard is hidden so the picker can take its place in the bottom area.
        ViewUtil.hideSoftInputPanel(instance, nameEdit);
        // set size with softinput panel
        if (keyboardHeight > 0) {
            ViewUtil.updateViewHeight(memSelectView, keyboardHeight);
        }
        LogUtil.d(TAG, "showDateSelectView->keyboard height = %d", keyboardHeight);
    }

    private void resetDeadlineBtnBg() {
        // resume the deadline button ui.
        if (deadlineBtn.getDeadlineTime() > 0) {
            deadlineBtn.setVisibility(GONE);
            deadlineBtn.setDeadlineImage(R.mipmap.ts_task_deadline_selected);
            deadlineTv.setVisibility(VISIBLE);
        } else {
            deadlineBtn.setVisibility(VISIBLE);
            deadlineBtn.setDeadlineImage(R.mipmap.ts_task_deadline_normal);
            deadlineTv.setVisibility(GONE);
        }
    }

    private void resetExecutorBtnBg() {
        // resume the executor button ui.
        if (subTask.executorId <= 0) { // if exist executor, the image has been set in setExecutorImage();
            resetExecutorImage();
        }
    }

    private void showDateSelectView() {
        // The date picker opens on the current deadline, which is 0 when none is set.
        dateSelectView.initData(deadlineBtn.getDeadlineTime());
        dateSelectView.setVisibility(View.VISIBLE);
        memSelectView.setVisibility(View.GONE);

        deadlineBtn.setDeadlineImage(R.mipmap.ts_task_deadline_selected);
        resetExecutorBtnBg();

        ViewUtil.hideSoftInputPanel(instance, nameEdit);
        // set size with softinput panel
        if (keyboardHeight > 0) {
            ViewUtil.updateViewHeight(dateSelectView, keyboardHeight);
        }
        // Clearing the flag stops a later member pick from deleting an "@" that was typed before
        // the date picker opened.
        isAtInput = false;  // "All" action has end. Such as tag-select or date-select or member-select.
        LogUtil.d(TAG, "showDateSelectView->keyboard height = %d", keyboardHeight);
    }

    public void setKeyboardHeight(int keyboardHeight) {
        this.keyboardHeight = keyboardHeight;
    }

    /**
     * show tag list relate to keyword.
     *
     * @param tagKeyword keyword.
     */
    public void showTagListBar(String tagKeyword) {
        // Passing a null keyword shows the bar without a filter. switchToInputMode then hides the
        // pickers and brings the keyboard back.
        tagSelectBar.show(tagKeyword);
        switchToInputMode();
    }

    public void hideTagListBar() {
        tagSelectBar.hide();
    }

    public void setExecutorImage(Member member) {
        AvatarUtil.setMemberAvatar(executorBtn, member);
    }

    public void resetExecutorImage() {
        // Which icon shows depends on whether the member picker is open, so callers that change
        // its visibility must do so before calling this.
        if (memSelectView.getVisibility() == View.VISIBLE) {
            executorBtn.setImageResource(R.mipmap.ts_task_executor_selected);
        } else {
            executorBtn.setImageResource(R.drawable.ts_task_executor_btn);
        }
    }

    private void attemptCreateSubmit() {
        // Whitespace-only input sends nothing. Otherwise the name is trimmed and cut to 100 by
        // subStringChinese. The deadline comes from the button, with 0 meaning none, and
        // executorId is already set by processExecutorChanage. The returned callId is kept in
        // createCallId.
        String contentTxt = nameEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(contentTxt)) {
            contentTxt = TxtUtil.subStringChinese(contentTxt, 100);

            // add data submit.
            subTask.subtaskName = contentTxt;
            subTask.createTime = System.currentTimeMillis();
            subTask.taskUid = taskUid;
            subTask.deadline = deadlineBtn.getDeadlineTime();
            createCallId = ServiceFactory.instance().getSubtaskService().createSubTask(subTask);
            LogUtil.i(TAG, "attemptCreateSubmit->callId: %d", createCallId);
        }
    }

    private void attemptUpdateSubmit() {
        String contentTxt = nameEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(contentTxt)) {
            contentTxt = TxtUtil.subStringChinese(contentTxt, 100);

            // add data submit.
            subTask.subtaskName = contentTxt;
            subTask.createTime = System.currentTimeMillis();
            subTask.taskUid = taskUid;
            subTask.deadline = deadlineBtn.getDeadlineTime();
            updateNameCallId = ServiceFactory.instance().getSubtaskService().updateSubTask(subTask);
            LogUtil.i(TAG, "attemptCreateSubmit->callId: %d", updateNameCallId);
        }
    }

    /**
     * 更新子任务。name, executor, deadline其中一个对应时，只发送该属性更新
     */
    private void attemptUpdateOneSubmit() {
        // Each changed field gets its own request. For example, with old name "A", executor 5 and
        // deadline 0, if only the deadline becomes T, then only updateSubTaskDeadline(localID, T)
        // is sent. If nothing changed, the Activity finishes at once. If oldSubTaskName is null,
        // the name is never sent and the no-change exit is skipped. Whitespace-only input does
        // nothing.
        String contentTxt = nameEdit.getText().toString().trim();

        if (!TextUtils.isEmpty(contentTxt)) {
            contentTxt = TxtUtil.subStringChinese(contentTxt, 100);
            if (oldSubTaskName != null && !contentTxt.equals(oldSubTaskName)) {
                attemptUpdateNameSubmit(contentTxt);
            }
            if (subTask.executorId != oldSubTaskExecutor) {
                attemptUpdateExecutorSubmit(subTask.executorId);
            }
            if (deadlineBtn.getDeadlineTime() != oldSubTaskDeadline) {
                attemptUpdateDeadlineSubmit(deadlineBtn.getDeadlineTime());
            }
            if (oldSubTaskName != null && contentTxt.equals(oldSubTaskName)
                    && subTask.executorId == oldSubTaskExecutor
                    && deadlineBtn.getDeadlineTime() == oldSubTaskDeadline) { // 没有修改, 直接退出
                instance.finish();
            }
        }
    }

    private void attemptUpdateNameSubmit(String contentTxt) {
        // Updates address the sub-task by its local id, not by taskUid.
        updateNameCallId = ServiceFactory.instance().getSubtaskService().updateSubTaskName(
                subTask.getLocalID(), contentTxt);
        LogUtil.i(TAG, "attemptUpdateNameSubmit->callId: %d", updateNameCallId);
    }

    private void attemptUpdateExecutorSubmit(long newExecutor) {
        updateExecutorCallId = ServiceFactory.instance().getSubtaskService().updateSubTaskExecutor(
                subTask.getLocalID(), newExecutor);
        LogUtil.i(TAG, "attemptUpdateExecutorSubmit->callId: %d", updateExecutorCallId);
    }

    private void attemptUpdateDeadlineSubmit(long newDeadline) {
        updateDeadlineCallId = ServiceFactory.instance().getSubtaskService().updateSubTaskDeadline(
                subTask.getLocalID(), newDeadline);
        LogUtil.i(TAG, "attemptUpdateDeadlineSubmit->callId: %d", updateDeadlineCallId);
    }

    @Override
    public void onSubTaskCreate(int callId, ReturnData<SubTask> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        // The listener delivers creates for every task, so only results whose SubTask belongs to
        // this taskUid are handled. A failure is only logged, which keeps the editor open for
        // another try.
        if (rs.getData().taskUid.equals(taskUid)) {
            if (!rs.isOK()) { // create failed.
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
                return;
            }

            instance.finish();
        }
    }

    /**
     * 子任务更新后接收事件
     *
     * @param callId
     * @param rs
     */
    @Override
    public void onSubTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        // The update payload's value is cast to SubTask to read its taskUid. Results for other
        // tasks are ignored, and a failure is only logged.
        if (((SubTask) rs.getData().value).taskUid.equals(taskUid)) {
            if (!rs.isOK()) { // update failed.
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
                return;
            }

            instance.finish();
        }
    }

    @Override
    public void onSubTaskUpdatePro(int callId, ReturnData<UpdateReturnValue> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);

        // Unlike the other callbacks, this one does not filter by task. It ignores results whose
        // callId is not one of this editor's update requests.
        if (callId != updateNameCallId && callId != updateExecutorCallId
                && callId != updateDeadlineCallId) {
            return;
        }
        if (!rs.isOK()) { // update failed.
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        instance.finish();
    }

    @Override
    public void onDateSelect(long timeInMillis) {
        // A chosen date swaps the deadline button for the month/day text. switchToInputMode then
        // closes the picker and brings the keyboard back.
        deadlineBtn.setVisibility(GONE);
        deadlineBtn.setDeadlineTime(timeInMillis);

        deadlineTv.setVisibility(VISIBLE);
        deadlineTv.setText(DateUtil.formatSimpleMonthDay(instance, timeInMillis));

        switchToInputMode();
    }

    @Override
    public void onDateClear() {
        // Setting 0 makes resetDeadlineBtnBg, run inside switchToInputMode, show the button again
        // and hide the date text.
        deadlineBtn.setDeadlineTime(0);
        switchToInputMode();
    }

    @Override
    public void onMemberSelect(Member member) {
        LogUtil.i(TAG, "executor change: %s", member);
        // When the picker was opened by typing "@", that "@" is taken out of the name first. A
        // null member clears the executor.
        if (isAtInput) {
            // nameEdit input content remove the '@' character. while at-operation.
            removeAtChar();
            isAtInput = false;
        }
        processExecutorChanage(member);
        switchToInputMode();
    }

    private void removeAtChar() {
        // The "@" is deleted only when it sits just before the cursor. For "buy @" with the cursor
        // at 5, the range 4..5 is deleted, leaving "buy ". A cursor at 0 deletes nothing.
        int start = nameEdit.getSelectionStart();
        if (start != 0) {
            if (nameEdit.getText().subSequence(0, start).toString().endsWith("@")) {
                nameEdit.getText().delete(start - 1, start);
            }
        }
    }

    private void onTagBtnClick() {
        isAtInput = false; // tag button in the bottom.
        // insert '#' into content input position.
        int start = nameEdit.getSelectionStart(); // cursor position.
        if (start == 0) {
            nameEdit.getText().append("#");
        } else if (nameEdit.getText().charAt(start - 1) != '#') {
            nameEdit.getText().insert(start, " #");
            nameEdit.setSelection(start + 2);
        }

        showTagListBar(null);

        checkTagUseGuide();
    }

    private void checkTagUseGuide() {
        if (!CacheManager.instance().getUserPref().getBoolean("u_key_already_guide_tag_use")) {
            DialogUtil.showPopupMsg(instance, nameEdit, instance.getString(R.string.ts_task_firstuse_tag_msg)
                    , 5);
            CacheManager.instance().getUserPref().setBoolean("u_key_already_guide_tag_use", true);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean isHandled = false;
        // Only NEXT is consumed, and it submits an update in edit mode or a create otherwise.
        // Other actions return false so the editor applies its default.
        if ((actionId == EditorInfo.IME_ACTION_NEXT)) { // next action.
            actionNext = true;
            if (isEdit) {
                attemptUpdateOneSubmit();
            } else {
                attemptCreateSubmit();
            }
            isHandled = true;
        }
        return isHandled;
    }

    private void processExecutorChanage(Member member) {
        // A null member clears both the executor field and subTask.executorId to 0 and restores
        // the default icon. Otherwise both take the member and the avatar is shown.
        if (member == null) {
            executor = null;
            subTask.executorId = 0;
            resetExecutorImage();
            LogUtil.d(TAG, "clear subTask executor");
        } else {
            executor = member;
            subTask.executorId = member.userId;
            setExecutorImage(member);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 8 is forwarded to the member picker, and other results are ignored
        // here.
        if (requestCode == 8) { // 成员选择返回
            memSelectView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * switch controller to input mode and show keyboard.
     */
    private void switchToInputMode() {
        // processKeyboardShown runs first, so the pickers are already gone before the keyboard is
        // shown again on the name box.
        processKeyboardShown();
        ViewUtil.showSoftInputPanel(instance, nameEdit);
    }

    /**
     * hide extra controllers while keyboard shown.
     */
    public void processKeyboardShown() {
        // hide member/date select view.
        memSelectView.setVisibility(GONE);
        // Both pickers are hidden before the icon resets, so resetExecutorImage sees the member
        // picker closed and uses the normal icon.
        dateSelectView.setVisibility(GONE);

        resetDeadlineBtnBg();
        resetExecutorBtnBg();

        LogUtil.d(TAG, "processKeyboardShown");
    }

    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // The host must call this method. unregisterEvent stops subtask results from reaching a
        // view whose Activity has already finished.
        tagSelectBar.recycle();
        memSelectView.onDestroy();
        unregisterEvent();
    }
}
