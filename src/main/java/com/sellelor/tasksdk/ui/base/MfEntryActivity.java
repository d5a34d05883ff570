/*
 * Opens the task list for a manifest, either by creating one from third-party extras in the launch
 * intent or by loading an existing one from the uid extra. onCreate registers this activity for
 * manifest events, sends one asynchronous service request and keeps the call id it returns. The
 * matching onManifestCreate or onManifestLoad callback then opens TaskListActivity with the
 * resulting manifest, or just finishes if the request failed. Every path ends in finish, so the
 * activity only ever shows an empty layout, and its listeners are removed in onDestroy.
 */
package com.sellelor.tasksdk.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.ui.tasklist.TaskListActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class MfEntryActivity extends BaseActivity implements ManifestEvent.IManifestCreateEvent,
    ManifestEvent.IManifestLoadEvent {
  private static final String TAG = MfEntryActivity.class.getSimpleName();
  public NBSTraceUnit _nbs_trace;

  /**
   * Call ids of this activity's own requests, and only one of the two is set per launch; callbacks
   * carrying any other id belong to other requests and are ignored.
   */
  private int createCallId = 0;
  private int loadCallId = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    NBSTraceEngine.startTracing(this.getClass().getName());
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ts_empty);
    // Registering before the request is sent means this activity is already listening when the
    // result is delivered.
    registerListener();
    String mfUid = getIntent().getStringExtra("extra_mf_uid");
    // An empty or missing uid means there is no manifest yet, so one is created from the
    // third-party id, type, name, creator and member ids. The numeric extras default to 0 when
    // absent.
    if (TextUtils.isEmpty(mfUid)) {
      long thirdId = getIntent().getLongExtra("extra_mf_third_third_id", 0);
      long thirdType = getIntent().getLongExtra("extra_mf_third_third_type", 0);
      String thirdName = getIntent().getStringExtra("extra_mf_third_third_name");
      long hosterId = getIntent().getLongExtra("extra_mf_creator_id", 0);
      long[] memberIds = getIntent().getLongArrayExtra("extra_member_ids");
      submit(thirdId, thirdType, thirdName, hosterId, memberIds);
    } else {
      loadCallId =
          ServiceFactory.instance().getManifestService().queryManifest(mfUid);
    }
    NBSAppInstrumentation.activityCreateEndIns();
  }

  /**
   * This activity goes to both listeners because it implements both the create and the load event
   * interfaces, and it filters their callbacks by call id.
   */
  private void registerListener() {
    ServiceFactory.instance().getMfListener().registerEvent(this);
    ServiceFactory.instance().getMemberListener().registerEvent(this);
  }

  private void unregisterListener() {
    ServiceFactory.instance().getMfListener().unregisterEvent(this);
    ServiceFactory.instance().getMemberListener().unregisterEvent(this);
  }

  @Override protected void onDestroy() {
    unregisterListener();
    super.onDestroy();
  }

  private void submit(Long thirdId, Long thirdType, String thirdName, long creatorId,
      long[] memberIds) {
    // A null, empty or all-whitespace name closes the activity without any message. Otherwise the
    // trimmed name is cut to a limit of 40 (15 * 2 + 10) before it is stored.
    String mfNameValue = thirdName == null ? null : thirdName.trim();
    if (TextUtils.isEmpty(mfNameValue)) {
      submitFailed();
    } else {
      mfNameValue = TxtUtil.subStringChinese(mfNameValue, 15 * 2 + 10);
      Manifest mf = new Manifest();
      mf.mfName = mfNameValue;
      mf.isSystemDefault = false;
      mf.mfType = 1;
      mf.creatorId = creatorId;
      mf.createTime = System.currentTimeMillis();
      // The creation time also serves as the ordering value.
      mf.orderNum = mf.createTime;
      createCallId = ServiceFactory.instance().getManifestService()
          .createMfByThird(mf, memberIds, thirdId, thirdType);
      LogUtil.i(TAG, "submitCallId: %d", createCallId);
    }
  }

  private void submitFailed() {
    finish();
  }

  @Override public void onManifestCreate(int callId, ReturnData<Manifest> result) {
    if (createCallId == callId) {
      // On failure the result is logged and the activity closes. On success getByThird is called
      // with the new manifest's third id, type 1 and the cached user id, its return value is not
      // used here, and the task list opens at once.
      if (!result.isOK()) {
        LogUtil.w(TAG, "onManifestCreate failed, result: %s", result);
        finish();
      } else {
        Manifest mf = result.getData();
        ServiceFactory.instance().getMfThirdService()
            .getByThird(mf.thirdId, 1L, CacheManager.instance().getUserId());
        LogUtil.i(TAG, "get conf mf, confId: %d", mf.thirdId);
        openTaskList(mf);
      }
    }
  }

  @Override public void onManifestLoad(int callId, ReturnData<Manifest> result) {
    if (loadCallId == callId) {
      if (!result.isOK()) {
        LogUtil.w(TAG, "onManifestLoad failed, result: %s", result);
        finish();
        return;
      }
      openTaskList(result.getData());
    }
  }

  /**
   * Finishing after the start keeps back navigation from the task list from returning to this
   * empty screen.
   */
  private void openTaskList(Manifest mf) {
    Intent intent = new Intent(this, TaskListActivity.class);
    intent.putExtra("extra_manifest", mf);
    intent.putExtra("task_list_disable_move_opy", true);
    startActivity(intent);
    finish();
  }

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
    return super.onKeyDown(keyCode, event);
  }

  /**
   * These lifecycle overrides keep the normal super behaviour and only wrap it in the NBS tracing
   * calls.
   */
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
