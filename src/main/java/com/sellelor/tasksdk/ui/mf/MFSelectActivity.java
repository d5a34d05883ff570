/*
 * Lets the user pick a target manifest for moving or copying tasks and returns that choice to the
 * caller. Manifests and folders are shown in an expandable list; folder groups expand to list
 * manifests. initData reads the intent extras and asks the manifest service for the list, and
 * onMfListLoad passes the result to MFSelectAdapter. A click on a manifest, or a manifest returned
 * by MFCreateActivity, goes through needUserConfirm. That method shows a move or copy dialog, and
 * confirming it sets RESULT_OK with the manifest and finishes. Leaving with back or the toolbar
 * arrow yields RESULT_CANCELED.
 */
package com.sellelor.tasksdk.ui.mf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.ILocal;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.view.TaskCopyConfirmDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * Description: 任务清单选择界面（可选择任务清单和文件夹内的清单）
 */
@NBSInstrumented
public class MFSelectActivity extends BaseActivity implements ManifestEvent.IManifestListLoadEvent,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Values of "extra_action" select the dialog in needUserConfirm; any other value only moves
     * the adapter highlight to the clicked manifest.
     */
    public static final int ACTION_MOVE = 0;
    public static final int ACTION_COPY = 1;
    /**
     * Matched in onActivityResult to route a newly created manifest into the confirm flow.
     */
    private static final int REQUEST_CODE_CREATE_MF = 1;

    public NBSTraceUnit _nbs_trace;
    /**
     * This activity as a Context, used by the inner listeners and the adapter; cleared in
     * onDestroy.
     */
    private Context instance;
    private TextView titleTV;
    private TextView mfCreateTV;
    private ExpandableListView mfListView;
    private MFSelectAdapter mAdapter;
    /**
     * Manifest passed by the caller and highlighted initially; may be null, in which case no row
     * is highlighted.
     */
    private Manifest mf;
    private int action = ACTION_MOVE;
    /**
     * Ids of the tasks being moved or copied; null counts as zero tasks in the dialog text, and a
     * copy result echoes the array back unchanged.
     */
    private String[] taskUids;
    /**
     * Id returned by queryMfList for the pending list request.
     */
    private int mCallId;
    /**
     * Set from "extra_select_support_create"; it decides whether the create bar is visible.
     */
    private boolean isSupportCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracing call here and activityCreateEndIns below bracket the whole creation for the
        // instrumentation library.
        NBSTraceEngine.startTracing(this.getClass().getName());
        LogUtil.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_mf_select);
        instance = this;
        // Order matters: initView creates mfCreateTV and mAdapter, which initData then uses.
        initToolBar();
        initView();
        initData();
        registerListener();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        titleTV = (TextView)toolbar.findViewById(R.id.ts_common_title_tv);
        titleTV.setText(R.string.ts_mf_select_title);
        setSupportActionBar(toolbar);
        // The toolbar arrow goes through onBackPressed, so the caller gets RESULT_CANCELED just as
        // with the hardware back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initView() {
        mfCreateTV = (TextView)findViewById(R.id.ts_common_create_bar);
        mfCreateTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Opens MFCreateActivity for a result; the manifest it returns in "extra_manifest"
                // arrives in onActivityResult and gets the same confirm dialog as a clicked row.
                Intent intent = new Intent(instance, MFCreateActivity.class);
                intent.putExtra("extra_action_after_create", 1);
                startActivityForResult(intent, REQUEST_CODE_CREATE_MF);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mAdapter = new MFSelectAdapter(instance);

        mfListView = (ExpandableListView) findViewById(R.id.ts_common_list_view);
        mfListView.setAdapter(mAdapter);
        mfListView.setOnGroupClickListener(this);
        mfListView.setOnChildClickListener(this);
    }

    private void initData() {
        // With no "extra_action" extra the screen behaves as a move target picker.
        action = getIntent().getIntExtra("extra_action", ACTION_MOVE);
        isSupportCreate = getIntent().getBooleanExtra("extra_select_support_create", false);
        if (isSupportCreate) {
            mfCreateTV.setVisibility(View.VISIBLE);
        } else {
            mfCreateTV.setVisibility(View.GONE);
        }
        // The caller's current manifest is handed to the adapter so its row is drawn as selected.
        mf = getIntent().getParcelableExtra("extra_manifest");
        mAdapter.setSelectedItem(mf);
        LogUtil.i(TAG, "default select item: %s", mf);
        // The list request below is asynchronous; its result comes back through onMfListLoad.
        taskUids = getIntent().getStringArrayExtra("extra_task_id_array");
        // 查询任务清单
        mCallId = ServiceFactory.instance().getManifestService().queryMfList();
    }

    /**
     * Registered here and unregistered in onDestroy, so the service holds this callback only while
     * the activity exists.
     */
    private void registerListener() {
        ServiceFactory.instance().getMfListener().registerEvent(this);
    }

    private void unregisterListener() {
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
    }

    /**
     * On success the adapter replaces, sorts and redraws its list. On failure only the code is
     * logged and the list keeps its previous contents, which are empty on first load.
     */
    @Override
    public void onMfListLoad(int callId, ReturnData<List<ILocal>> result) {
        LogUtil.i(TAG, "onMainListLoad->callId = %d, result = %s", callId, result);
        if (result.isOK()) {
            List<ILocal> dataSet = result.getData();
            mAdapter.setDataSet(dataSet);
        } else {
            LogUtil.e(TAG, "onMainListLoad->invalid load result.code : %d", result.getCode());
        }
    }

    // group item click: manifest or folder
    @Override
    public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long uid) {
        // Returning true marks the click as handled, so ExpandableListView does not toggle the
        // group itself; folders are toggled explicitly in onGroupShowBtnClick.
        boolean flag = true;
        LogUtil.d(TAG, "onGroupClick->groupPosition: %d, uid = %d", groupPosition, uid);
        // A second click within 1000 ms is consumed without any action, so the group is not
        // toggled.
        if(ViewUtil.isFastClick(1000)) {
            LogUtil.i(TAG, "onGroupClick->click too fast!!!, groupPosition: %d", groupPosition);
            return true;
        }
        // getGroup returns null for a position outside the list, and that case ends in the
        // unknown-item log.
        Object item = this.mAdapter.getGroup(groupPosition);
        // A manifest group has no children to show, so clicking it picks it as the target.
        if(item instanceof Manifest) {
            needUserConfirm((Manifest)item);
        } else if(item instanceof Folder) {
            onGroupShowBtnClick(view, groupPosition, (Folder)item);
            flag = true;
        } else {
            LogUtil.w(TAG, "onGroupClick->unknown item: %s", item);
        }
        return flag;
    }
    
    /**
     * Reads the group's current state and flips it, then restyles the clicked row directly. For
     * example, clicking a collapsed folder expands it, sets the expanded background and switches
     * the icon to the hide image.
     */
    private void onGroupShowBtnClick(View view, int groupPosition, Folder item) {
        boolean isExpanded = mfListView.isGroupExpanded(groupPosition);
        ImageView showBtn = (ImageView) view.findViewById(R.id.ts_common_item_show_btn);
        if(isExpanded) {
            mfListView.collapseGroup(groupPosition);
            view.setBackgroundColor(instance.getResources().getColor(R.color.ts_common_bg_color));
            showBtn.setImageResource(R.mipmap.ts_common_show_btn);
        } else {
            mfListView.expandGroup(groupPosition);
            view.setBackgroundColor(instance.getResources().getColor(R.color.ts_mf_item_expand_bg));
            showBtn.setImageResource(R.mipmap.ts_common_hide_btn);
        }
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long uid) {
        LogUtil.d(TAG, "onChildClick->groupPosition: %d, uid = %d", groupPosition, uid);
        // A second click within 1000 ms returns false without selecting anything.
        if(ViewUtil.isFastClick(1000)) {
            LogUtil.i(TAG, "onChildClick->click too fast!!!, childPosition: %d", childPosition);
            return false;
        }
        // Only Manifest children lead to a dialog; a null or other item is only logged.
        Object item = this.mAdapter.getChild(groupPosition, childPosition);
        if(item instanceof Manifest) {
            needUserConfirm((Manifest)item);
        } else {
            LogUtil.w(TAG, "onChildClick->unknown item: %s", item);
        }
        return true;
    }

    /**
     * A null manifest is ignored, for example when creation returns no "extra_manifest". A result
     * is delivered only when the user confirms; cancelling leaves this screen open for another
     * choice.
     */
    private void needUserConfirm(final Manifest manifest) {
        if(manifest == null) {
            LogUtil.w(TAG, "manifest empty");
            return;
        }

        String positiveBtn = getString(R.string.ts_common_confirm);
        String negativeBtn = getString(R.string.ts_common_cancel);
        switch (action) {
            case ACTION_MOVE:
                String title = getString(R.string.ts_task_list_setting_move_task);
                // The message takes the task count and the target name; for example, three ids
                // yield a count of 3 formatted with manifest.mfName.
                String alertMessage = getString(R.string.ts_task_list_setting_move_task_msg, taskUids == null ? 0 : taskUids.length, manifest.mfName);
                // The positive listener returns the chosen manifest under "extra_manifest" with
                // RESULT_OK and finishes. The negative listener is empty, so the dialog just
                // closes.
                DialogUtil.showAlertMessage(title, alertMessage, positiveBtn, negativeBtn,
                        R.color.base_text_color_ok_blue, R.color.base_text_color_greyish,
                        this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.putExtra("extra_manifest", manifest);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, true);
                break;
            case ACTION_COPY:
                title = getString(R.string.ts_task_list_setting_copy_task);
                alertMessage = getString(R.string.ts_task_list_setting_copy_task_msg, taskUids == null ? 0 : taskUids.length, manifest.mfName);
                // The three task counts come from caller extras and default to 0 when absent.
                TaskCopyConfirmDialog confirmDialog = new TaskCopyConfirmDialog(this, title, alertMessage,
                        getIntent().getIntExtra("task_normal_num", 0), getIntent().getIntExtra("task_relevance_num", 0), getIntent().getIntExtra("task_complete_num", 0),
                        new TaskCopyConfirmDialog.OnTaskCopyConfirmListener() {
                            @Override
                            public void onTaskCopyConfirmResult(View view, boolean isIncludeMember, boolean isRelevance) {
                                Intent intent = new Intent();
                                intent.putExtra("extra_manifest", manifest);
                                intent.putExtra("extra_task_id_array", taskUids);
                                intent.putExtra("task_copy_include_member", isIncludeMember);
                                intent.putExtra("task_copy_relevance", isRelevance);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                confirmDialog.show();
                break;
            default:
                // An action value other than move or copy only updates the highlighted row.
                mAdapter.setSelectedItem(manifest);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller sees
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode: %d, resultCode = %d", requestCode, resultCode);
        // Only RESULT_OK is handled, so a cancelled creation leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // create manifest
                case REQUEST_CODE_CREATE_MF :
                    Manifest manifest = data.getParcelableExtra("extra_manifest");
                    needUserConfirm(manifest);
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the adapter's current selection with RESULT_OK, or RESULT_CANCELED when nothing is
     * selected, then finishes.
     */
    private void setResult() {
        Intent intent = new Intent();
        Manifest selectMF = mAdapter.getSelectedItem();
        if(selectMF != null) {
            intent.putExtra("extra_manifest", selectMF);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Stops list events before the activity goes away and drops the self reference.
        unregisterListener();
        instance = null;
        super.onDestroy();
    }

    /**
     * The key, restart, resume, start and stop overrides add instrumentation calls around the
     * default lifecycle behaviour.
     */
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
