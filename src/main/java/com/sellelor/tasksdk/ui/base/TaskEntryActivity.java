/*
 * Creates one task from a name passed in the launch intent and closes once the outcome is known.
 * onCreate picks the creation route from the source type extra: type 5 creates from a source task
 * uid, types 1 to 4 attach a source id and type, and any other type or a missing name fails at
 * once. Both submit overloads store the call id that onTaskCreate checks. Success shows a toast
 * and finishes, while failure shows a snackbar and finishes when it is dismissed.
 */
package com.sellelor.tasksdk.ui.base;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.androidadvance.topsnackbar.TSnackbar;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.util.SnackBarUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class TaskEntryActivity extends BaseActivity implements TaskEvent.ITaskCreateEvent {
  private static final String TAG = TaskEntryActivity.class.getSimpleName();
  public NBSTraceUnit _nbs_trace;
  /**
   * Call id of the pending creation; it stays 0 until a submit sets it.
   */
  private int createCallId = 0;
  private int infoCallId = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    NBSTraceEngine.startTracing(this.getClass().getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ts_empty);
    // Registering before either submit sends its request lets the creation result reach
    // onTaskCreate; the listener is removed again in onDestroy.
    registerListener();
    // Missing numeric extras default to 0, so an intent with no source type falls through to
    // submitFailed. For example, type 3 calls submit(sourceId, 3, name), while type 0 or 6 fails.
    long sourceId = getIntent().getLongExtra("extra_task_source_id", 0);
    String taskUid = getIntent().getStringExtra("extra_task_uid");
    long sourceType = getIntent().getLongExtra("extra_task_source_type", 0);
    String thirdName = getIntent().getStringExtra("extra_task_name");

    if (thirdName == null) {
      submitFailed();
    } else if (sourceType == 5L) {
      submit(taskUid, thirdName);
    } else if (sourceType == 1L || sourceType == 2L
        || sourceType == 3L || sourceType == 4L) {
      submit(sourceId, sourceType, thirdName);
    } else {
      submitFailed();
    }
    NBSAppInstrumentation.activityCreateEndIns();
  }

  private void registerListener() {
    ServiceFactory.instance().getTaskListener().registerEvent(this);
  }

  private void unregisterListener() {
    ServiceFactory.instance().getTaskListener().unregisterEvent(this);
  }

  @Override protected void onDestroy() {
    unregisterListener();
    super.onDestroy();
  }

  /**
   * If trimming leaves nothing, the activity finishes quietly without the failure snackbar.
   * Otherwise the name is cut to a limit of 100, and the creation time doubles as the order
   * number.
   */
  private void submit(Long sourceId, Long sourceType, String thirdName) {
    String taskName = thirdName.trim();
    if (TextUtils.isEmpty(taskName)) {
      finish();
    } else {
      taskName = TxtUtil.subStringChinese(taskName, 100);
      Task mTask = new Task();
      mTask.taskName = taskName;
      mTask.createTime = System.currentTimeMillis();
      mTask.orderNum = mTask.createTime;
      createCallId = ServiceFactory.instance().getTaskService().createTaskWithSource(mTask, sourceId, sourceType);
      LogUtil.i(TAG, "attemptSubmit->callId: %d", createCallId);
    }
  }

  /**
   * Handles the name the same way as the other overload, but creates the task from the task
   * identified by sourceTaskUid instead of from a source id and type.
   */
  private void submit(String sourceTaskUid, String thirdName) {
    String taskName = thirdName.trim();
    if (TextUtils.isEmpty(taskName)) {
      finish();
    } else {
      taskName = TxtUtil.subStringChinese(taskName, 100);
      Task mTask = new Task();
      mTask.taskName = taskName;
      mTask.createTime = System.currentTimeMillis();
      mTask.orderNum = mTask.createTime;
      createCallId = ServiceFactory.instance().getTaskService().createTaskWithSourceTask(mTask, sourceTaskUid);
      LogUtil.i(TAG, "attemptSubmit->callId: %d", createCallId);
    }
  }

  @Override public void onTaskCreate(int callId, ReturnData<Task> result) {
    LogUtil.i(TAG, "onTaskCreate, callId = %d, result = %s", callId, result);
    // A result whose id does not match createCallId belongs to another creation and is ignored.
    if (callId != createCallId) {
      return;
    } else {
      // On failure the result code is logged and closing is left to the snackbar's dismissal; on
      // success the activity closes right after the toast.
      if (!result.isOK()) {
        LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        submitFailed();
      } else {
        ToastUtil.showResultToast(this, getString(R.string.ts_chat_create_task_result),
            R.mipmap.ts_chat_create_task_ok, true);
        finish();
      }
    }
  }

  /**
   * finish is delayed until the snackbar's onDismissed callback so the message stays visible until
   * it disappears. The qualified outer reference is needed because the call sits inside an
   * anonymous callback.
   */
  private void submitFailed() {
    SnackBarUtil.showSnackBar(this, getString(R.string.ts_create_task_failed),
        R.mipmap.ts_common_snackbar_complete_icon, new TSnackbar.Callback() {
          @Override public void onDismissed(TSnackbar snackbar, int event) {
            super.onDismissed(snackbar, event);
            TaskEntryActivity.this.finish();
          }
        });
  }

  /**
   * These overrides only wrap the normal super behaviour in the NBS tracing calls.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
    return super.onKeyDown(keyCode, event);
  }

  @Override protected void onRestart() {
    NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
    super.onRestart();
    NBSAppInstrumentation.activityRestartEndIns();
  }

  @Override protected void onResume() {
    NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
    super.onResume();
    NBSAppInstrumentation.activityResumeEndIns();
  }

  @Override protected void onStart() {
    NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
    super.onStart();
    NBSAppInstrumentation.activityStartEndIns();
  }

  @Override protected void onStop() {
    NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
    super.onStop();
  }
}
