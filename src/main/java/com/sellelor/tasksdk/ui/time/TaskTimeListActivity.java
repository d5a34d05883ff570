/*
 * Shows the tasks returned by a time-range query, grouped under category headers in the inherited
 * list adapter, and keeps that list in step with service callbacks. initData reads the range from
 * the launching intent and asks for the first page of 20. onTimeTaskListLoad then fills the
 * adapter, and loadMoreData asks for further pages anchored on a task uid. refreshData sets isSync
 * so that the next reply replaces the list instead of being appended to it. Update, archive, undo
 * and manifest callbacks edit tasks in place, drop them through removeTask or trigger a refresh,
 * and sort regroups each category after such changes.
 */
package com.sellelor.tasksdk.ui.time;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.comparator.MFTimeTaskComparator;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.tasksdk.ui.tasklist.BaseTaskListActivity;
import com.sellelor.tasksdk.util.SnackBarUtil;
import com.sellelor.tasksdk.util.TaskUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务列表-按时间段查看视图
 */
@NBSInstrumented
public class TaskTimeListActivity extends BaseTaskListActivity implements TaskListEvent.ITaskListByTimeEvent,
        ManifestEvent.IManifestLoadEvent, ManifestEvent.IManifestMemEvent,
        ManifestEvent.IManifestDeleteEvent {
    private TextView tvTime;
    /**
     * This holds the last task set by onTaskUpdate or onTaskUndoComplete. The complete-undo
     * listener keeps the uid of the task it was shown for, so it does not read this field.
     */
    private Task task;
    /**
     * Inclusive bounds of the queried range, read from intent extras (0 when absent). They are
     * reused by every query and by the deadline check in onTaskUpdate.
     */
    private long startTime;
    private long endTime;
    /**
     * Orders tasks within each category during sort.
     */
    private MFTimeTaskComparator comparator;
    /**
     * Set when a page request is sent and cleared by onTimeTaskListLoad, so only one load-more
     * request is in flight at a time.
     */
    private boolean isLoadingMore;
    /**
     * Set by refreshData so that the next successful page clears the adapter first. It is reset on
     * failure, so later pages append as usual.
     */
    private boolean isSync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        // Set before super.onCreate, so the grouping mode is already in place for anything the
        // base class does during creation.
        this.setGroupBy(1);
        super.onCreate(savedInstanceState);
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        titleTV.setText(R.string.ts_task_list_time_title);
        tvTime = (TextView) findViewById(R.id.tv_time);
        tvTime.setVisibility(View.VISIBLE);

        // Adding tasks is not offered from this view.
        globalAddBtn.setVisibility(View.GONE);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                NBSActionInstrumentation.onMenuItemClickEnter(item, this);
                int itemId = item.getItemId();
                // Every menu click is reported as consumed by returning true, whichever item it
                // was.
                if (itemId == R.id.ts_tasklist_add_to_mf_title) {
                }
                NBSActionInstrumentation.onMenuItemClickExit();
                return true;
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the more, cancel-edit and sort actions for this view.
        MenuItem moreIcon = menu.findItem(R.id.ts_tasklist_more_icon);
        moreIcon.setVisible(false);
        MenuItem cancelEditBtn = menu.findItem(R.id.ts_tasklist_cancel_edit_btn);
        cancelEditBtn.setVisible(false);
        MenuItem sortIcon = menu.findItem(R.id.ts_tasklist_sort_icon);
        sortIcon.setVisible(false);
        return true;
    }

    private void initData() {
        comparator = new MFTimeTaskComparator();
        // Both bounds default to 0 when the intent lacks the extra. They are shown formatted with
        // the date pattern and sent with each query.
        startTime = getIntent().getLongExtra("extra_start_time", 0);
        endTime = getIntent().getLongExtra("extra_end_time", 0);
        String datePattern = getString(R.string.ts_time_date_select_pattern);
        String startTimeStr = DateUtil.formatDate(startTime, datePattern);
        String endTimeStr = DateUtil.formatDate(endTime, datePattern);
        String timeStr = getString(R.string.ts_time_start_end_text, startTimeStr, endTimeStr);
        tvTime.setText(timeStr);

        setIsToDOList(false);
        mAdapter.setShowCategoryLine(false);

        int pageSize = 20;
        int flag = 2;
        // Requests the first page: page size 20, offset 0, flag 2, and a null anchor uid instead
        // of a task to continue after.
        ServiceFactory.instance().getTaskListService().queryTaskListByTime(startTime, endTime, pageSize, 0, flag, null);
    }

    @Override
    public void refreshData() {
        // Marks the coming reply as a full reload, so onTimeTaskListLoad clears old rows before
        // adding the new page.
        isSync = true;
        int pageSize = 20;
        int flag = 2;
        ServiceFactory.instance().getTaskListService().queryTaskListByTime(startTime, endTime, pageSize, 0, flag, null);
    }

    @Override
    public void onListItemClick(View view, int position) {
        // Category header rows are skipped; only task rows open the detail screen, which is given
        // the task uid.
        Object object = mAdapter.getItem(position);
        if (object instanceof Task) {
            Intent detailIntent = new Intent(this, TaskContentActivity.class);
            detailIntent.putExtra("extra_task_uid", (((Task) object).uid));
            startActivity(detailIntent);
        }
    }

    @Override
    public void onTimeTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        // The load flag is cleared on both success and failure so that load-more can retry.
        isLoadingMore = false;
        hideLoadingView();
        if (!rs.isOK()) {
            isSync = false;
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        } else {
            // On a refresh the old rows are cleared first. A load-more page is appended to the
            // existing data, and sort then regroups and reorders everything.
            if (isSync) {
                mAdapter.clear();
                isSync = false;
            }
            mAdapter.add(rs.getData());
            sort(0, orderBy);
        }
    }

    @Override
    protected void loadMoreData(int fromPosition) {
        // Ignores the request while an earlier page is still pending.
        if (isLoadingMore) {
            return;
        }
        Task task = null;
        Object obj = mAdapter.getItem(fromPosition);
        if (obj instanceof Task) {
            task = (Task) obj;
            int pageSize = 20; // 分页大小
            int flag = 2;
            // The task at fromPosition is passed as the anchor uid for the next page. If that row
            // is a category header, nothing is requested and the loading view is hidden.
            ServiceFactory.instance().getTaskListService().queryTaskListByTime(startTime, endTime, pageSize, 0, flag, task.uid);
            isLoadingMore = true;
        } else {
            hideLoadingView();
        }
    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> rs) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onTaskUpdate(final int callId, ReturnData<UpdateReturnValue> rs) {
        // The base class handles the update first. Here only the cached Task in the adapter is
        // patched, matched by uid; if it isn't loaded, nothing happens.
        super.onTaskUpdate(callId, rs);
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        UpdateReturnValue returnValue = rs.getData();
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        } else {
            task = mAdapter.getTaskByUid(returnValue.uid);
            if (task != null) {
                switch (returnValue.action) {
                    // Each action carries its own value type: action 3 holds the new name as a
                    // String, 5 a deadline Long, and 8, 9, 65 and 66 Boolean flags. Action 6
                    // reloads the whole list, and any other action is ignored.
                    case 3:
                        task.taskName = (String) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                        break;
                    case 5:
                        task.deadline = (Long) returnValue.value;
                        // Keeps the task only while its new deadline stays within the range,
                        // bounds included. For example, with range 1000..2000, a deadline of 2000
                        // stays and is re-sorted, while 2500 removes the row and possibly its
                        // category header.
                        if (startTime <= task.deadline && task.deadline <= endTime) {
                            mAdapter.notifyDataSetChanged();
                            sort(0, orderBy);
                        } else {
                            removeTask(task.uid);
                        }
                        break;
                    case 6:
                        refreshData();
                        break;
                    case 8:
                        task.isStar = (Boolean) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                        break;
                    case 9:
                        task.isComplete = (Boolean) returnValue.value;
                        // Completion is recorded locally with the cached user id and the response
                        // timestamp, without reloading the task.
                        task.completeUserId = CacheManager.instance().getUserId();
                        task.completeTime = rs.getTimestamp(); // 完成任务时的时间戳
                        mAdapter.notifyDataSetChanged();
                        sort(0, orderBy);

                        // The undo snackbar appears only for the completion this screen started,
                        // when callId equals the stored completeTaskCallId.
                        if (completeTaskCallId == callId) {
                            // The uid is copied into a final local because the task field is
                            // overwritten by later callbacks before the snackbar is tapped.
                            final String completedUid = task.uid;
                            SnackBarUtil.showCompleteSnackBar(this,
                                    getString(R.string.ts_task_detail_complete_task_hint),
                                    getString(R.string.ts_common_action_undo_title),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            NBSActionInstrumentation.onClickEventEnter(view, this);
                                            ServiceFactory.instance().getTaskService().undoCompleteTask(completedUid);
                                            NBSActionInstrumentation.onClickEventExit();
                                        }
                                    });
                        }
                        break;
                    case 66:
                        task.isExistComment = (Boolean) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                        break;
                    case 65:
                        task.isExistAttach = (Boolean) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    }

    @Override
    public void onTaskInfo(int callId, ReturnData<Task> rs) {

    }

    @Override
    public void onTagQueryResult(int callId, ReturnData<List<Tag>> rs) {

    }

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> rs) {
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        } else {
            // Looks up the adapter's own instance by uid and copies only the completion flag from
            // the returned task.
            task = mAdapter.getTaskByUid((rs.getData()).uid);
            if (task != null) {
                task.isComplete = (rs.getData()).isComplete;
                mAdapter.notifyDataSetChanged();
                sort(0, orderBy);
            }
        }
    }

    @Override
    public void onTaskUndoArchive(int callId, ReturnData<Task> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        // Only the reply to the undo started from the delete snackbar is handled; its call id was
        // stored in undoDeleteTaskCallId by that listener.
        if (callId == undoDeleteTaskCallId) {
            if (!rs.isOK()) {
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            } else {
                Task task = rs.getData();
                // Re-inserts the restored task under the category that TaskUtil derives for it,
                // and sort then places it within that group.
                Category category = TaskUtil.getTaskCategory(task);
                if (task != null) {
                    mAdapter.add(category, task);
                    sort(0, orderBy);
                }
            }
        }
    }

    @Override
    public void onTaskArchive(int callId, ReturnData<String> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        } else {
            // Any successful archive removes the row here. The snackbar is added only when the
            // archive came from this screen's delete call.
            final Task task = removeTask(rs.getData());
            if (task != null) {
                if (callId == deleteTaskCallId) {
                    SnackBarUtil.showDelSnackBar(this,
                            getString(R.string.ts_task_detail_delete_a_task_hint),
                            getString(R.string.ts_common_action_undo_title),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    NBSActionInstrumentation.onClickEventEnter(view, this);
                                    // The returned call id is stored so that onTaskUndoArchive can
                                    // recognise its reply and re-add the task.
                                    undoDeleteTaskCallId = ServiceFactory.instance().getTaskService().undoArchiveTask(task.uid);
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                }
            }
        }
    }

    /**
     * Removes the row for uid and returns the removed Task, or null if no row matches. A header is
     * dropped when the task was its only child, meaning the previous row is a Category and the
     * task is either the last row or followed by another Category. For example, in [CatA, T1,
     * CatB, T2], removing T1 (index 1) also removes CatA.
     */
    private Task removeTask(String uid) {
        Task remove = null;
        int index = mAdapter.getIndexByUid(uid);
        if (index != -1) {
            remove = (Task) mAdapter.getItem(index);
            // 分类下已无其他任务时，一并移除分类标题
            if ((mAdapter.getItem(index - 1) instanceof Category)
                    && ((mAdapter.getCount() - 1 == index) || (mAdapter.getItem(index + 1) instanceof Category))) {
                // The header is removed by index before the task. The task itself is then removed
                // by object, since its index has just shifted down by one.
                mAdapter.getData().remove(index - 1);
            }
            mAdapter.getData().remove(remove);
            mAdapter.notifyDataSetChanged();
        }
        return remove;
    }

    @Override
    public void onManifestLoad(int callId, ReturnData<Manifest> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            // A loaded manifest renames the category header with the same uid, if one is shown.
            Category c = mAdapter.getCategoryByUid(result.getData().uid);
            if (c != null) {
                c.catTitle = result.getData().mfName;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onManifestDelete(final int callId, ReturnData<String> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            // Deleting a manifest can remove whole groups, so the list is reloaded instead of
            // patched.
            refreshData();
        }
    }

    @Override
    public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> result) {

    }

    @Override
    public void onMfMemDel(final int callId, ReturnData<MfMemRelation> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            // A membership change can add or remove tasks from the range, so the list is reloaded.
            refreshData();
        }
    }

    @Override
    public void onMfMemQuit(final int callId, ReturnData<MfMemRelation> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            refreshData();
        }
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            // A successful sync may change any task, so the current range is queried again.
            refreshData();
        }
    }

    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> rs) {
        // The base handler runs first. A full reload follows only for copy action 1, and other
        // actions leave the list as it is.
        super.onTaskCopyOperate(callId, rs);
        if (rs.isOK()) {
            switch (rs.getData().action) {
                case 1:
                    refreshData();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void sort(int fromIndex, int sortType) {
        // Rebuilds the adapter from the flat row list. Each Task is appended to the list of the
        // nearest Category header above it, each list is sorted with comparator, and the map is
        // added back after clearing the adapter.
        if (!mAdapter.getData().isEmpty()) {
            // 按分类拆分任务，各分类内分别排序
            List<Task> tasks = null;
            Map<Category, List<Task>> result = new HashMap<Category, List<Task>>();
            for (int i = 0; i < mAdapter.getData().size(); i++) {
                Object obj = mAdapter.getData().get(i);
                if (obj instanceof Category) {
                    // A new list starts at each header, so rows that follow belong to that header
                    // until the next one.
                    tasks = new ArrayList<Task>(3);
                    result.put((Category) obj, tasks);
                } else {
                    tasks.add((Task) mAdapter.getData().get(i));
                }
            }

            for (Category category : result.keySet()) {
                Collections.sort(result.get(category), comparator);
            }

            mAdapter.clear();
            mAdapter.add(result);
        }
    }

    @Override
    public void onDragViewStart(int fromPosition) {
    }

    @Override
    public void onDragViewStart() {

    }

    @Override
    public void onDragViewMoving(int fromPosition, int toPosition) {
    }

    @Override
    public void onDragViewDown(int fromPosition, int toPosition) {
    }

    @Override
    public void onDragViewEnd(int fromPosition, int toPosition) {
    }

    @Override
    public boolean canDragTo(int fromPosition, int toPosition, int state) {
        // Drag-reordering is disabled: no row supports drag and no move target is accepted.
        return false;
    }

    @Override
    public boolean isSupportDrag(int position) {
        return false;
    }

    @Override
    public Manifest getManifest() {
        // No Manifest object backs this list, so null is returned.
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * NBS App Agent Instrumentation
     */
    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onRestart() {
        // Each lifecycle override calls the superclass between the NBS agent's begin and end
        // hooks, keeping the activity's own behaviour unchanged.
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
