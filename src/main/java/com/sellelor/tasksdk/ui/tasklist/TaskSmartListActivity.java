/*
 * Shows the tasks matched by a smart list's rule, grouped by category, on top of the base task
 * list screen. onCreate reads the smart list from the intent, refreshData queries the task list
 * service, and the reply arrives in onSmartMFTaskListLoad, which ignores any reply whose call id
 * is not the latest request. A successful create, a successful undo of completion, or a sync
 * reporting a positive count each trigger a new query. Drag reordering is turned off, and no
 * single manifest backs the screen.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.tasksdk.ui.task.TaskCreateActivity;

import java.util.List;
import java.util.Map;

/**
 * 智能清单的任务列表：按智能清单的过滤规则查询本地任务，按分类显示
 */
public class TaskSmartListActivity extends BaseTaskListActivity implements TaskListEvent.ISmartMFTaskListEvent {

    /**
     * Passed with the smart rule to every query; the screen sends no follow-up page requests.
     */
    private static final int PAGE_COUNT = 200;

    private SmartManifest smartMf;
    /**
     * Id of the most recent query; replies carrying any other id are stale and dropped.
     */
    private int loadCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        refreshData();
    }

    private void initData() {
        // The smart list must be in the intent, since the title, every query and the create button
        // read it.
        smartMf = getIntent().getParcelableExtra("extra_smart_manifest");
        titleTV.setText(smartMf.getMfNameI18n(this));
        // 智能清单中的任务来自不同清单，显示任务所在清单名称
        mAdapter.setShowMfName(true);
        // Whether the add button appears is decided by the smart list itself.
        canCreateTask = smartMf.canCreateTask;
        globalAddBtn.setVisibility(canCreateTask ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refreshData() {
        // Each call replaces loadCallId, so only the reply to the newest query updates the list.
        loadCallId = ServiceFactory.instance().getTaskListService().queryTaskListBySmartMf(smartMf.getSmartRule(), 0, 0, PAGE_COUNT);
    }

    @Override
    public void onSmartMFTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        // Stops an older, slower reply from overwriting newer results.
        if (callId != loadCallId) {
            return;
        }

        // Cleared first, so a failed query leaves an empty list instead of stale rows.
        mAdapter.clear();
        if (rs.isOK()) {
            mAdapter.add(rs.getData());
        } else if (rs.getCode() == 604) {
            ToastUtil.showToast(this, getString(R.string.ts_task_list_toto_no_error));
        } else {
            ToastUtil.showToast(this, getString(R.string.ts_common_query_fail_msg));
        }
    }

    @Override
    public void onListItemClick(View v, int position) {
        Object object = mAdapter.getItem(position);
        if (object instanceof Task) {
            // In edit mode a tap toggles the row's completion checkbox instead of opening the
            // task.
            if (isEdit) {
                CheckBox complete_ckb = (CheckBox) v.findViewById(R.id.ts_task_item_complete_box);
                complete_ckb.setChecked(!complete_ckb.isChecked());
            } else {
                Intent intent = new Intent(this, TaskContentActivity.class);
                intent.putExtra("extra_task_uid", ((Task) object).uid);
                // For isOnlyMe tasks the detail screen receives attention editing disabled and the
                // only-me config enabled.
                if (((Task) object).isOnlyMe) {
                    intent.putExtra("task_attention_edit_config", false);
                    intent.putExtra("task_attention_only_me_config", true);
                }
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.ts_common_global_add_btn) {
            Intent intent = new Intent(this, TaskCreateActivity.class);
            // The smart list goes along with create type 3, and the result returns under
            // REQUEST_FOR_CREATE_TASK.
            intent.putExtra("extra_task_create_type", 3);
            intent.putExtra("extra_smart_manifest", smartMf);
            startActivityForResult(intent, REQUEST_FOR_CREATE_TASK);
        }
    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> rs) {
        // Reloads on any successful create without checking the call id.
        if (rs.isOK()) {
            refreshData();
        }
    }

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> rs) {
        if (rs.isOK()) {
            refreshData();
        }
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result) {
        // Reloads only when the sync reports a positive count; zero or a failure keeps the current
        // list.
        if (result.isOK() && result.getData() > 0) {
            refreshData();
        }
    }

    /**
     * The drag callbacks stay empty because isSupportDrag and canDragTo return false here.
     */
    @Override
    public void onDragViewStart(int startPos) {
    }

    @Override
    public void onDragViewStart() {
    }

    @Override
    public void onDragViewMoving(int fromPos, int y) {
    }

    @Override
    public void onDragViewEnd(int fromPos, int y) {
    }

    @Override
    public void onDragViewDown(int fromPos, int y) {
    }

    @Override
    public boolean canDragTo(int fromPos, int toPos, int y) {
        return false;
    }

    @Override
    public boolean isSupportDrag(int listIndex) {
        // Turns off drag reordering for every list index.
        return false;
    }

    @Override
    public Manifest getManifest() {
        // Returns null because the results come from several manifests.
        return null;
    }
}
