/*
 * Screen that takes a subtask name from one text field and hands a new SubTask to the subtask
 * service. The field's text watcher enables the create button only while text is present. The
 * button and the keyboard's Done action both go through attemptSubmit, which builds the SubTask
 * with the task id read in onCreate and then closes the screen. The lifecycle and key overrides
 * wrap the base behaviour in tracing calls and otherwise defer to super.
 */
package com.sellelor.tasksdk.ui.task;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.SubTask;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * Description: 创建子任务界面
 */
@NBSInstrumented
public class TaskCreateSubTaskActivity extends BaseActivity implements TextView.OnEditorActionListener,
        View.OnClickListener {

    public NBSTraceUnit _nbs_trace;
    private EditText mfNameTV;
    private TextView tvCreate;
    private ImageView ivBack;
    private String taskId; // 任务id
    private SubTask subTask;
    /**
     * Set on the first accepted submit and never cleared, so a Done action and a button tap
     * landing before finish() takes effect create only one subtask.
     */
    private boolean isSubmiting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before any other work and is closed by activityCreateEndIns at the end of
        // this method.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_mf_create);
        initView();
        // getStringExtra returns null when the extra is absent, and that null is copied into every
        // SubTask built here.
        taskId = getIntent().getStringExtra("extra_task_uid");
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        mfNameTV = (EditText) findViewById(R.id.ts_common_input_et);

        tvCreate = (TextView) findViewById(R.id.tv_create);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvCreate.setOnClickListener(this);
        ivBack.setOnClickListener(this);

        mfNameTV.setOnEditorActionListener(this);
        mfNameTV.setHint(R.string.ts_task_detail_add_subtask_hint);

        mfNameTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher fires only on edits, so before the first keystroke the button keeps
                // whatever enabled state and alpha the layout gives it.
                boolean enableSubmit = !TextUtils.isEmpty(s.toString());
                tvCreate.setAlpha(enableSubmit ? 1.0f : 0.5f);
                tvCreate.setEnabled(enableSubmit);
            }
        });
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        // Focus is requested on every start, including returns from the background, so the name
        // field is the active input each time.
        mfNameTV.requestFocus();
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_create) {
            attemptSubmit();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    // 尝试提交
    private void attemptSubmit() {
        // Guards against a second submit while this one is still closing the screen.
        if (isSubmiting) {
            return;
        }

        // Trimming first means input of only spaces counts as empty, and the submit is silently
        // ignored without setting the flag.
        String subntaskName = mfNameTV.getText().toString().trim();
        if (TextUtils.isEmpty(subntaskName)) {
            return;
        }
        // The trimmed name is cut to a limit of 100 by TxtUtil.subStringChinese before it is
        // stored.
        subntaskName = TxtUtil.subStringChinese(subntaskName, 100);
        isSubmiting = true;
        subTask = new SubTask();
        subTask.subtaskName = subntaskName;
        subTask.createTime = System.currentTimeMillis();
        subTask.taskUid = taskId;

        // The subtask is handed to the service, and the screen closes right away without waiting
        // for any result.
        ServiceFactory.instance().getSubtaskService().createSubTask(subTask);
        finish();

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action submits and returns true to consume the event; any other action
        // returns false so default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            attemptSubmit();
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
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
