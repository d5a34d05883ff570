/*
 * Collects a new task from one name field plus an optional list, executor and deadline, then
 * submits it to the task service; the answer arrives later through onTaskCreate. The launch
 * intent's create type picks the mode: free list choice, a fixed list given in the intent, or a
 * smart list whose type presets star or deadline. Field task is the one draft that the list,
 * member and deadline listeners edit in place until submit. Events are registered before initData
 * runs and unregistered in onDestroy. After the IME next action, a successful create clears the
 * field and starts a fresh draft instead of closing.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidadvance.topsnackbar.TSnackbar;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.mf.MFMemberSelectActivity;
import com.sellelor.tasksdk.ui.mf.MFSelectActivity;
import com.sellelor.tasksdk.ui.view.CommonClickBar;
import com.sellelor.tasksdk.ui.view.TagEditText;
import com.sellelor.tasksdk.ui.view.TagListView;
import com.sellelor.tasksdk.ui.view.TaskDeadlineBtn;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.SnackBarUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * @brief 任务创建Activity
 */
@NBSInstrumented
public class TaskCreateActivity extends BaseActivity implements TaskEvent.ITaskCreateEvent, TextView.OnEditorActionListener,
        TagListView.OnTagItemSelectedListener, TagEditText.OnTagInputListener, View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell list picks apart from member picks.
     */
    private static final int REQUEST_CODE_SELECT_MANIFEST = 1;
    private static final int REQUEST_CODE_SELECT_MEMBER = 2;

    public NBSTraceUnit _nbs_trace;

    /**
     * Self reference used as a Context by the click listeners and the error toast; set in onCreate
     * and cleared in onDestroy.
     */
    private Context instance;
    /**
     * List the draft belongs to, either from the intent in create type 2 or picked later through
     * the list bar; the executor button does nothing while it is null.
     */
    private Manifest manifest;
    /**
     * Smart list from the intent in create type 3; createDefaultTask reads its mfType to preset
     * the draft.
     */
    private SmartManifest smartMf;
    /**
     * Draft being built; rebuilt by createDefaultTask on each initData, and given its name and
     * times only at submit.
     */
    private Task task;
    /**
     * Member picked last, passed back to the member picker as its current choice.
     */
    private Member executor;
    /**
     * Id returned by createTask for the latest submit; onTaskCreate ignores results whose call id
     * differs.
     */
    private int createCallId;

    private TextView tvCreate;
    private ImageView ivCreate;
    private ImageView ivBack;

    private TagEditText taskNameTV;
    private CommonClickBar mfSelectBar;
    private TaskActionView actionBar;
    private TagListView tagListView;

    /**
     * Mode from extra_task_create_type, default 1: 1 lets the user pick a list, 2 takes the list
     * from extra_manifest, 3 takes a smart list from extra_smart_manifest.
     */
    private int extraCreateType;
    private boolean mfSelectEnable;
    private boolean executorEnable;

    /**
     * Set by the IME next action before submit and cleared after the next successful create, so
     * that create resets the form instead of closing.
     */
    private boolean isCreateNext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_task_create);

        instance = this;

        // Views must be bound before initData sets their state.
        initView();
        registerEvent();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        tvCreate = findViewById(R.id.tv_create);
        ivCreate = findViewById(R.id.iv_create);
        ivBack = findViewById(R.id.iv_back);
        taskNameTV = findViewById(R.id.ts_common_input_et);
        mfSelectBar = findViewById(R.id.ts_mf_select_bar);
        actionBar = findViewById(R.id.ts_task_create_bottom_bar);

        tvCreate.setOnClickListener(this);
        ivCreate.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        mfSelectBar.setOnClickListener(mfSelectBarListener);
        actionBar.setOnExecutorBtnClickListener(executorBtnListener);
        actionBar.setOnDeadlineChangeListener(deadlineChangeListener);
        actionBar.setOnTagItemSelectedListener(this);
        taskNameTV.setOnEditorActionListener(this);
        taskNameTV.setTagInputListener(this);
        taskNameTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text still counts as submittable here, but attemptSubmit trims
                // it and drops it. Empty text hides the icon, dims the text button to alpha 0.5
                // and disables it.
                boolean canSubmit = !TextUtils.isEmpty(s.toString());
                ViewUtil.setVisible(ivCreate, canSubmit);
                tvCreate.setAlpha(canSubmit ? 1f : 0.5f);
                tvCreate.setEnabled(canSubmit);
            }
        });
    }

    private void initData() {
        extraCreateType = getIntent().getIntExtra("extra_task_create_type", 1);

        if (extraCreateType == 1) {
            mfSelectEnable = true;
            manifest = null;
        } else if (extraCreateType == 2) {
            mfSelectEnable = false;
            manifest = getIntent().getParcelableExtra("extra_manifest");
            // A missing list in type 2 only logs, and executorEnable is left unchanged, which is
            // false on a first launch.
            if (manifest == null)
                LogUtil.e(TAG, "invalid extra param of manifest null");
            else
                executorEnable = true;
        } else if (extraCreateType == 3) {
            mfSelectEnable = false;
            // Smart lists never allow executor choice; a missing smart list only logs, and the
            // draft then gets no presets.
            executorEnable = false;
            smartMf = getIntent().getParcelableExtra("extra_smart_manifest");
            if (smartMf == null) {
                LogUtil.e(TAG, "invalid extra param of smart manifest null");
            }
        }

        // Must follow the mode branch, since createDefaultTask reads the manifest and smartMf set
        // above.
        task = createDefaultTask();

        mfSelectBar.setVisibility(mfSelectEnable ? View.VISIBLE : View.GONE);
        actionBar.setExecutorBtnEnabled(executorEnable);
        // Shows the preset deadline: 0 unless a smart list of type 4 or 5 set today's midnight.
        actionBar.setDeadlineTime(task.deadline);
        actionBar.hideTagListBar();
        // Resets the list bar to its placeholder avatar and title, also when the form restarts for
        // create next.
        mfSelectBar.setAvatar(R.mipmap.ts_mf_toassign_select_icon);
        mfSelectBar.setTitle(getString(R.string.ts_mf_to_assign_name));
    }

    private void registerEvent() {
        ServiceFactory.instance().getTaskListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getTaskListener().unregisterEvent(this);
    }

    /**
     * Clearing the name disables the create buttons through the text watcher. initData then
     * rereads the same intent and builds a fresh draft; in type 1 it also drops the picked list.
     */
    private void startCreateNext() {
        taskNameTV.setText("");
        initData();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        // Opens the soft keyboard on the name field each time the screen becomes visible.
        ViewUtil.showSoftInputPanel(this, taskNameTV);
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();

        // The text button and the icon both submit; the icon is only visible while the field has
        // text.
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_create) {
            attemptSubmit();
        } else if (id == R.id.iv_create) {
            attemptSubmit();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void attemptSubmit() {
        // Names that are empty after trimming end the submit with no message.
        String taskName = taskNameTV.getText().toString().trim();
        if (TextUtils.isEmpty(taskName)) {
            return;
        }

        // The trimmed name is cut by TxtUtil.subStringChinese with limit 100 before it goes into
        // the draft.
        taskName = TxtUtil.subStringChinese(taskName, 100);
        task.taskName = taskName;
        task.createTime = System.currentTimeMillis();
        task.orderNum = task.createTime; // 创建时orderNum=createTime
        // Submission is asynchronous; the returned call id is kept so onTaskCreate can match its
        // result. A second submit before the answer replaces the id, so only the latest result is
        // acted on.
        createCallId = ServiceFactory.instance().getTaskService().createTask(task);
        LogUtil.i(TAG, "attemptSubmit->callId: %d", createCallId);
    }

    @Override
    public void onTaskCreate(int callId, final ReturnData<Task> result) {
        LogUtil.i(TAG, "onTaskCreate, callId = %d, result = %s", callId, result);
        if (callId == createCallId) {
            // A failed create shows the timeout toast whatever the error code, and the screen
            // stays open with the draft, so the user can submit again.
            if (!result.isOK()) {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
                ErrHandler.toastTimeout(instance);
            } else {
                if (isCreateNext) { // 创建后继续创建
                    startCreateNext();
                    isCreateNext = false;
                } else {
                    // On success without create next, a snackbar is shown first. Only when it is
                    // dismissed is the created task returned as extra_task with RESULT_OK, and the
                    // activity then finishes.
                    SnackBarUtil.showSnackBar(this,
                            getString(R.string.ts_common_create_success_msg),
                            R.mipmap.ts_common_snackbar_complete_icon,
                            new TSnackbar.Callback() {
                                @Override
                                public void onDismissed(TSnackbar snackbar, int event) {
                                    Intent intent = new Intent();
                                    intent.putExtra("extra_task", (Parcelable) result.getData());
                                    TaskCreateActivity.this.setResult(RESULT_OK, intent);
                                    finish();
                                    super.onDismissed(snackbar, event);
                                }
                            });
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Next flags create next before submit, so a success resets the form; done submits and
        // closes on success. Both return true, which skips the default IME handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            isCreateNext = true;
            attemptSubmit();
            LogUtil.i(TAG, "editor action next clicked");
            return true;
        } else if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptSubmit();
            LogUtil.i(TAG, "editor action done clicked");
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode = %d, resultCode = %d", requestCode, resultCode);
        // Results are routed by request code; a cancelled pick leaves the draft unchanged.
        if (requestCode == REQUEST_CODE_SELECT_MANIFEST) {
            if (resultCode == RESULT_OK) {
                Manifest manifest = data.getParcelableExtra("extra_manifest");
                onManifestSelected(manifest);
            } else {
                LogUtil.i(TAG, "user has been canceled the manifest select");
            }
        } else if (requestCode == REQUEST_CODE_SELECT_MEMBER) {
            if (resultCode == RESULT_OK) {
                Member member = data.getParcelableExtra("extra_member");
                onMemberSelected(member);
            } else {
                LogUtil.i(TAG, "user has been canceled the member select");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTagItemSelected(Tag tag) {
        LogUtil.i(TAG, "onTagItemSelected->tag = %s", tag);
        if (tag != null) {
            // Example: tagName work gives "#work " and #work also gives "#work "; the text handed
            // to the field always starts with # and ends with a space.
            String tagName = tag.tagName + " ";
            if (!tag.tagName.startsWith("#"))
                tagName = "#" + tagName;
            taskNameTV.onTagSelected(tagName);
            actionBar.hideTagListBar();
        } else {
            LogUtil.e(TAG, "unexpected param of tag null");
        }
    }

    @Override
    public void onTagInputStart(String inputTagPrefix) {
        LogUtil.i(TAG, "onTagInputStart->inputTagPrefix = %s", inputTagPrefix);
        // Strips one leading # and the spaces so the tag list filters by the bare prefix, e.g.
        // "#wo " gives wo.
        String tagName = inputTagPrefix.startsWith("#") ? inputTagPrefix.substring(1).trim() : inputTagPrefix.trim();
        actionBar.showTagListBar(tagName);
    }

    @Override
    public void onTagInputEnd() {
        LogUtil.i(TAG, "tag input end");
        actionBar.hideTagListBar();
    }

    /**
     * Opens the list picker with the current list as its preselected value; the answer arrives in
     * onActivityResult under REQUEST_CODE_SELECT_MANIFEST.
     */
    private View.OnClickListener mfSelectBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            Intent intent = new Intent(instance, MFSelectActivity.class);
            intent.putExtra("extra_manifest", manifest);
            startActivityForResult(intent, REQUEST_CODE_SELECT_MANIFEST);
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    private View.OnClickListener executorBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSActionInstrumentation.onClickEventEnter(view, this);
            // Without a list there are no members to pick from, so the click only logs; the exit
            // call is repeated here because of the early return.
            if (manifest == null) {
                LogUtil.w(TAG, "onExecutorBtnClick->invalid manifest null");
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            Intent intent = new Intent(instance, MFMemberSelectActivity.class);
            // Select type 1 and the list uid scope the member picker; the current executor is
            // passed as its starting choice.
            intent.putExtra("extra_mfmem_select_type", 1);
            intent.putExtra("extra_mf_id", manifest.uid);
            intent.putExtra("extra_member", executor);
            startActivityForResult(intent, REQUEST_CODE_SELECT_MEMBER);
            NBSActionInstrumentation.onClickEventExit();
        }
    };

    private void onManifestSelected(Manifest mf) {
        if (mf == null) {
            LogUtil.w(TAG, "onManifestSelected->unexpected param of mf null");
            return;
        }

        // Switching lists points the draft's mfId at the new list and enables executor choice,
        // while the draft's executor id goes back to 0 and the executor image is reset.
        manifest = mf;
        AvatarUtil.setManifestAvatar(mfSelectBar.getAvatarIV(), mf, false);
        mfSelectBar.setTitle(mf.mfName);
        task.mfId = mf.uid;
        actionBar.setExecutorBtnEnabled(true);
        // 清除已选择的执行人
        task.executorId = 0;
        actionBar.resetExecutorImage();
    }

    private void onMemberSelected(Member member) {
        // A null member from the picker means the executor was cleared, stored as executor id 0.
        if (member == null) {
            executor = null;
            task.executorId = 0;
            actionBar.resetExecutorImage();
            LogUtil.d(TAG, "clear task executor");
        } else {
            executor = member;
            task.executorId = member.userId;
            actionBar.setExecutorImage(member);
        }
    }

    private TaskDeadlineBtn.OnDeadlineChangeListener deadlineChangeListener = new TaskDeadlineBtn.OnDeadlineChangeListener() {
        @Override
        public void onDeadlineChange(boolean isCleaned, long deadlineTime) {
            // A cleared deadline is stored as 0, the same value a draft starts with when no smart
            // list preset applies.
            if (isCleaned) {
                task.deadline = 0;
            } else {
                task.deadline = deadlineTime;
            }
        }
    };

    /**
     * A given list sets mfId to its uid. A smart list sets mfId to the empty string, and by
     * mfType, 3 stars the task while 4 and 5 set the deadline to today's 00:00 from DateUtil;
     * other smart types get no preset.
     */
    private Task createDefaultTask() {
        Task task = new Task();
        if (manifest != null) {
            task.mfId = manifest.uid;
        } else if (smartMf != null) {
            task.mfId = "";
            if (smartMf.mfType == 3) {
                task.isStar = true;
            } else if (smartMf.mfType == 4) {
                task.deadline = DateUtil.getToday00TimeMillis();
            } else if (smartMf.mfType == 5) {
                task.deadline = DateUtil.getToday00TimeMillis();
            }
        }
        return task;
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Unregistering stops onTaskCreate from reaching a destroyed screen.
        unregisterEvent();
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
