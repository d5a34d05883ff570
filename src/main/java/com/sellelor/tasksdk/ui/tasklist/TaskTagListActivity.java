/*
 * Shows the tasks whose name carries one tag, loaded through the task list service, and keeps that
 * list in step with task, manifest-member, manifest-delete and sync callbacks. Undone tasks arrive
 * first and a completed-section Category header is appended after them. Tapping the header or
 * reaching the list end pulls completed tasks in pages of 10, keyed by a listed task's uid, and a
 * later tap truncates the list back to the header. Update, create, complete and undo results patch
 * the adapter's data in place and drop tasks whose name no longer contains the tag. Dropping a
 * dragged task either re-spaces its orderNum between its neighbours or, near move_ll, opens a
 * manifest picker whose result moves the task at dragStartPosition.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.ui.mf.MFSelectActivity;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.tasksdk.ui.task.TaskCreateActivity;
import com.sellelor.tasksdk.util.SnackBarUtil;
import com.sellelor.tasksdk.util.TagUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 标签任务列表界面
 *
 */
@NBSInstrumented
public class TaskTagListActivity extends BaseTaskListActivity
        implements TaskListEvent.ITaskListByTagEvent, ManifestEvent.IManifestMemEvent, ManifestEvent.IManifestDeleteEvent {

    public NBSTraceUnit _nbs_trace;

    /**
     * True while an all-task query is in flight; header taps are ignored until
     * onTagAllTaskListLoad clears it.
     */
    private boolean isCompleteTaskLoading;
    /**
     * Tag from the launching intent's "tag" extra; it is the title, the query key, and what
     * TagUtil checks task names against.
     */
    private String tagName;
    /**
     * Tells onTagAllTaskListLoad whether a reply is a further page (hide the loading view) or the
     * first expansion (retitle the header).
     */
    private boolean isLoadingMore;

    /**
     * Set from the no-argument onDragViewStart until onDragViewDown; canDragTo relaxes its target
     * check only while it is true and the pointer is near the move bar.
     */
    boolean isDraging;
    /**
     * Adapter position where the current drag began; onDragViewDown compares it with the drop
     * position and onActivityResult uses it to find the task to move.
     */
    int dragStartPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        // super.onCreate must run before findViews and initData, which use globalAddBtn, titleTV
        // and mAdapter from the base class.
        super.onCreate(savedInstanceState);
        findViews();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findViews() {
        // Hidden at start; onDragViewDown shows it again only when canCreateTask is set.
        globalAddBtn.setVisibility(View.GONE);
    }

    private void initData() {
        tagName = getIntent().getStringExtra("tag");
        titleTV.setText(tagName);
        mAdapter.setShowMfName(true);
        // Only the undone query runs here; its reply in onTagUndoneTaskListLoad fills the list,
        // and completed tasks wait for a header tap or load-more.
        ServiceFactory.instance().getTaskListService().queryUndoneTaskListByTag(tagName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false shows no options menu for this screen.
        return false;
    }

    @Override
    public void onListItemClick(View v, int position) {
        final Object object = mAdapter.getItem(position);
        if (object instanceof Category) { // 已完成logo
            // A tap while a completed-task query is still pending is dropped, so only one such
            // query is in flight at a time.
            if (isCompleteTaskLoading) {
                return;
            }

            if (!hasLoadCompleteTask) {
                // First tap expands: it asks for 10 completed tasks with no cursor, and
                // isLoadingMore false makes the reply retitle the header instead of hiding a
                // loading view.
                isCompleteTaskLoading = true;
                isLoadingMore = false;
                ServiceFactory.instance().getTaskListService().queryAllTaskListByTag(tagName, 10, null);
            } else {
                // Later tap collapses: it keeps items up to and including the header, so with the
                // header at index 7 the list shrinks to items 0 to 7, and load-more is switched
                // off.
                setCanLoadMore(false);
                int index = mAdapter.getData().indexOf(complete);
                if (index != -1) {
                    mAdapter.setData(mAdapter.getData().subList(0, index + 1));
                    complete.catTitle = getString(R.string.ts_task_list_toto_done_msg);
                    hasLoadCompleteTask = false;
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else if (object instanceof Task) {
            if (isEdit) { // 编辑状态
                //get the CheckBox and reverse the selected status
                CheckBox complete_ckb = (CheckBox) v.findViewById(R.id.ts_task_item_complete_box);
                complete_ckb.setChecked(!complete_ckb.isChecked());
            } else {
                // Outside edit mode the task opens by uid; only-me tasks also get extras turning
                // attention editing off and the only-me config on.
                Intent intent = new Intent(this, TaskContentActivity.class);
                intent.putExtra("extra_task_uid", ((Task) object).uid);
                if (((Task) object).isOnlyMe) {
                    intent.putExtra("task_attention_edit_config", false);
                    intent.putExtra("task_attention_only_me_config", true);
                }
                this.startActivity(intent);
            }
        }
    }

    @Override
    protected void loadMoreData(int itemCount) {
        // The item at itemCount is the paging cursor: its uid asks for the next 10 tasks after it.
        // Anything other than a Task ends the load without a query.
        Object object = mAdapter.getItem(itemCount);
        if (object instanceof Task) {
            Task loadMoreTask = (Task) object;
            isCompleteTaskLoading = true;
            isLoadingMore = true;
            ServiceFactory.instance().getTaskListService().queryAllTaskListByTag(tagName, 10, loadMoreTask.uid);
        } else {
            hideLoadingView();
        }

    }

    @Override
    public void onTagUndoneTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());

        // The list is rebuilt from scratch on every undone-list reply.
        mAdapter.clear();

        if (rs.isOK()) {
            mAdapter.add(rs.getData());
            // A fresh header is appended after the undone tasks and kept in complete, which the
            // click, collapse and drag code locate by indexOf.
            complete = new Category(String.valueOf(0), getString(R.string.ts_task_list_toto_done_msg), Category.CATEGORY_TYPE_COMPLETE_LIST, true);
            mAdapter.add(complete);
        } else {
            // Code 604 still appends the header after its toast, so completed tasks stay
            // reachable; any other error leaves the list empty.
            if (rs.getCode() == 604) {
                ToastUtil.showToast(this, getString(R.string.ts_task_list_toto_no_error));
                complete = new Category(String.valueOf(0), getString(R.string.ts_task_list_toto_done_msg), Category.CATEGORY_TYPE_COMPLETE_LIST, true);
                mAdapter.add(complete);
            } else {
                ToastUtil.showToast(this, getString(R.string.ts_common_query_fail_msg));
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            }
        }
    }
    
    @Override
    public void onTagAllTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());

        // Cleared before the result check, so a failed query does not block later header taps.
        isCompleteTaskLoading = false;

        if (rs.isOK()) {
            // On success load-more is turned back on and hasLoadCompleteTask switches the next
            // header tap to collapsing.
            setCanLoadMore(true);
            hasLoadCompleteTask = true;
            if (isLoadingMore) {
                hideLoadingView();
            } else {
                complete.catTitle = getString(R.string.ts_task_list_toto_done_hide_msg);
                mAdapter.notifyDataSetChanged();
            }
            mAdapter.add(rs.getData());

        } else {
            // Both error branches hide the loading view so a failed page does not leave it
            // showing; only the toast text differs.
            if (rs.getCode() == 604) {
                ToastUtil.showToast(this, getString(R.string.ts_task_list_toto_no_complete_error));
                hideLoadingView();
            } else {
                ToastUtil.showToast(this, getString(R.string.ts_common_query_fail_msg));
                hideLoadingView();
                LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            }
        }
    }

    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        // The base class handles the update first; this override then patches the matching row of
        // this list.
        super.onTaskUpdate(callId, rs);
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            return;
        }
        UpdateReturnValue returnValue = rs.getData();
        // The action code decides what value holds: 3 the task name, 4 the description, 5 the
        // deadline as a Long, 8 the star flag, 9 the completion flag; 6 changes nothing here.
        switch (returnValue.action) {
            case 3:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        String value = (String) returnValue.value;
                        t.taskName = value;
                        // A renamed task whose new name lacks the tag leaves this list.
                        if (!TagUtil.isContainsTag(t.taskName, tagName)) {
                            mAdapter.getData().remove(t);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 4:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        String value = (String) returnValue.value;
                        t.taskDesc = value;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 5:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        long value = (Long) returnValue.value;
                        t.deadline = value;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 6:
                if (rs.isOK()) {

                }
                break;
            case 8:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        boolean value = (Boolean) returnValue.value;
                        t.isStar = value;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 9: {
                if (rs.isOK()) {
                    setCanLoadMore(true);
                    final Task task = mAdapter.getTaskByUid(returnValue.uid);
                    if (task != null) {
                        boolean value = (Boolean) returnValue.value;
                        task.isComplete = value;
                        task.completeUserId = CacheManager.instance().getUserId();
                        task.completeTime = rs.getTimestamp();
                        // With completed tasks shown the task stays and sort(3) repositions it;
                        // otherwise it is removed, since completed rows are only listed after
                        // expansion.
                        if (hasLoadCompleteTask) {
                            if (!mAdapter.getData().isEmpty())
                                sort(3);
                        } else if (mAdapter.getData().remove(task)) {
                            mAdapter.notifyDataSetChanged();
                        }
                        //显示undo
                        if (completeTaskCallId == callId) {
                            // The undo bar shows only when callId matches completeTaskCallId; its
                            // button calls undoCompleteTask, whose reply lands in
                            // onTaskUndoComplete.
                            SnackBarUtil.showCompleteSnackBar(this, getString(R.string.ts_task_detail_complete_task_hint), getString(R.string.ts_common_action_undo_title), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NBSActionInstrumentation.onClickEventEnter(v, this);
                                    ServiceFactory.instance().getTaskService().undoCompleteTask(task.uid);
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                        }
                    }
                } else {
                    ToastUtil.showToast(this, getString(R.string.ts_err_common_operate_failed));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> rs) {
        if (!rs.isOK()) {
            ToastUtil.showToast(this, getString(R.string.ts_err_common_operate_failed));
        } else {
            final Task task = rs.getData();
            // A task whose name lacks the tag is ignored, so undoing it changes nothing here.
            if (!TagUtil.isContainsTag(task.taskName, tagName)) {
                return;
            }
            // The returned task replaces its row when its uid is listed, or is inserted at the
            // top; sort(3) then puts it in order.
            int index = mAdapter.getIndexByUid(task.uid);
            if (index >= 0) {
                mAdapter.getData().set(index, task);
            } else {
                mAdapter.getData().add(0, task);
            }

            setCanLoadMore(true);
            sort(3);
            mAdapter.notifyDataSetChanged();
            // The re-complete bar shows only when callId matches undoCompleteTaskCallId; its
            // button calls completeTask, which brings the flow back to onTaskUpdate action 9.
            if (undoCompleteTaskCallId == callId) {
                SnackBarUtil.showUndoCompleteSnackBar(this, getString(R.string.ts_task_list_uncomplete_task_hint), getString(R.string.ts_common_action_undo_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        ServiceFactory.instance().getTaskService().completeTask(task.uid);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
            }
        }
    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> rs) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());

        // Only a created task whose name carries the tag is added; a successful but untagged
        // create falls into the error log branch.
        if (rs.isOK() && TagUtil.isContainsTag(rs.getData().taskName, tagName)) {
            mAdapter.getData().add(0, rs.getData());
            sort(3);
            mAdapter.notifyDataSetChanged();
        } else {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        }
    }

    @Override
    public void onDragViewStart(int startPos) {
        LogUtil.d(TAG, "onDragViewStart: %d", startPos);
        // This overload records where the drag began; the no-argument onDragViewStart switches the
        // screen into drag mode.
        mAdapter.setDragPosition(startPos);
        dragStartPosition = startPos;
    }

    @Override
    public void onDragViewStart() {
        isDraging = true;
        // Swaps the add button for the move bar and stops load-more so the list does not grow
        // under the drag.
        globalAddBtn.setVisibility(View.GONE);
        move_ll.setVisibility(View.VISIBLE);
        setCanLoadMore(false);
    }

    @Override
    public void onDragViewMoving(int fromPos, int y) {
        LogUtil.d(TAG, "onDragViewMoving: %d", fromPos);
        mAdapter.setDragPosition(fromPos);
    }

    @Override
    public void onDragViewEnd(int fromPos, int y) {
        LogUtil.d(TAG, "onDragViewEnd: %d", fromPos);
    }

    @Override
    public void onDragViewDown(int fromPos, int y) {
        LogUtil.d(TAG, "onDragViewEnd: %d", fromPos);
        // Drag state, the add button and the move bar are reset before working out where the drop
        // went.
        mAdapter.setDragPosition(-1);
        isDraging = false;
        setCanLoadMore(true);
        mAdapter.setDragPosition(-1);
        if (canCreateTask) {
            globalAddBtn.setVisibility(View.VISIBLE);
        }
        move_ll.setVisibility(View.GONE);
        move_ll.setBackgroundResource(R.mipmap.ts_task_move_bg_normal);
        // Released within 40 dp of the move bar's top: opens the manifest picker with request code
        // 0 and leaves orderNum alone; onActivityResult then moves the task.
        if (DimenUtil.px2dip(this, Math.abs(move_ll.getTop() - y)) < 40) { //移动到代办集
            Intent intent = new Intent(this, MFSelectActivity.class);
            intent.putExtra("extra_select_support_create", true);
            intent.putExtra("extra_ui_title", getString(R.string.ts_task_move_selectmf_title));
            this.startActivityForResult(intent, 0);
            return;
        }
        // Dropped where it started: nothing is reordered.
        if (dragStartPosition == fromPos) {
            return;
        }
        Task task = (Task) mAdapter.getItem(fromPos);
        long oldOrderNum = task.orderNum;
        // Dropped at the top: orderNum becomes item 0's orderNum plus 100000, e.g. 500000 gives
        // 600000.
        if (fromPos <= 0) {
            Object object = mAdapter.getItem(0);
            if (object instanceof Task) {
                Task first = (Task) object;
                task.orderNum = first.orderNum + 100000;
            }
        } else if (fromPos > 0) {
            int pre = fromPos - 1;
            int next = fromPos + 1;
            int index = mAdapter.getData().indexOf(complete);
            if (next >= index) { // dropped right above the completed section header
                // Takes half the orderNum of the item two above the header: with the header at 6
                // and a drop at 5, next is 6, and item 4's orderNum 80000 gives 40000.
                Object object = mAdapter.getItem(index - 1 - 1);
                if (object != null && object instanceof Task) {
                    Task preTask = (Task) object;
                    task.orderNum = preTask.orderNum / 2;
                }
            } else {
                Object preItem = mAdapter.getItem(pre);
                Object nextItem = mAdapter.getItem(next);
                if (preItem instanceof Task && nextItem instanceof Task) {
                    Task preTask = (Task) preItem;
                    Task nextTask = (Task) nextItem;
                    // Midpoint of the neighbours, e.g. 300000 above and 200000 below give 250000;
                    // if either neighbour is not a Task, orderNum is kept.
                    task.orderNum = (preTask.orderNum + nextTask.orderNum) / 2;
                }
            }
        }
        // Only a changed orderNum is sent to the service.
        if (oldOrderNum != task.orderNum) {
            ServiceFactory.instance().getTaskService().updateOrderNum(task.uid, task.orderNum);
        }
    }

    @Override
    public boolean canDragTo(int fromPos, int toPos, int y) {
        LogUtil.d(TAG, "canDragTo->fromPos: %d, toPos: %d", fromPos, toPos);
        // Updates the move bar's state for every position the drag passes.
        updateMoveBtnState(y);
        // Unless a drag is under way and the pointer is within 40 dp of the move bar, only an
        // incomplete Task is a valid target; headers and completed tasks refuse the drop.
        if (!isDraging || DimenUtil.px2dip(this, Math.abs(move_ll.getTop() - y)) >= 40) {
            Object object = mAdapter.getItem(toPos);
            if (object instanceof Task) {
                Task targetTask = (Task) object;
                if (targetTask.isComplete) {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean isSupportDrag(int listIndex) {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker ends here, so no task is moved.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 0: //move to mf
                // Request code 0 comes from a drop on the move bar; the task moved is whatever
                // sits at dragStartPosition when the picker returns.
                Manifest mf = data.getParcelableExtra("extra_manifest");
                if (mf != null) {
                    Object object = mAdapter.getItem(dragStartPosition);
                    if (object instanceof Task) {
                        Task task = (Task) object;

                        ServiceFactory.instance().getTaskService().moveToMf(task.uid, mf.uid);
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.ts_common_global_add_btn) {
            Intent intent = new Intent(this, TaskCreateActivity.class);
            // Opens task creation with type 2 under request code 2; a new task joins this list
            // only through onTaskCreate, and only if its name carries the tag.
            intent.putExtra("extra_task_create_type", 2);
            startActivityForResult(intent, 2);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public Manifest getManifest() {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> result) {
        
    }

    @Override
    public void onMfMemDel(int callId, ReturnData<MfMemRelation> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        // Failed results and a null relation change nothing.
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
            return;
        }

        MfMemRelation mfMemRelation = result.getData();

        if (mfMemRelation == null) {
            return;
        }

        // Walking with the iterator lets rows be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Object> iterator = mAdapter.getData().iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof Task) {
                Task task = (Task) object;
                // Every Task of that manifest is handled. If the removed member is the current
                // user, the task leaves the list; otherwise the tasks that member executes get
                // executor 0.
                if (task.mfId.equals(mfMemRelation.mfUid)) {
                    if (CacheManager.instance().getUserId() == mfMemRelation.memberId) {
                        iterator.remove();
                    } else if (task.executorId == mfMemRelation.memberId) {
                        task.executorId = 0;
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onMfMemQuit(int callId, ReturnData<MfMemRelation> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
            return;
        }

        // Same checks as onMfMemDel: an OK result with a non-null relation is needed before any
        // row changes.
        MfMemRelation mfMemRelation = result.getData();

        if (mfMemRelation == null) {
            return;
        }

        Iterator<Object> iterator = mAdapter.getData().iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof Task) {
                Task task = (Task) object;
                // Same rule as onMfMemDel: every matching Task is handled. It is dropped
                // for the current user and unassigned where anyone else was its executor.
                if (task.mfId.equals(mfMemRelation.mfUid)) {
                    if (CacheManager.instance().getUserId() == mfMemRelation.memberId) {
                        iterator.remove();
                    } else if (task.executorId == mfMemRelation.memberId) {
                        task.executorId = 0;
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onManifestDelete(int callId, ReturnData<String> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
            return;
        }
        // Every Task whose mfId equals the deleted manifest's uid is removed; the adapter is
        // notified once, and only if something was removed.
        boolean needRefresh = false;
        Iterator<Object> iterator = mAdapter.getData().iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof Task) {
                Task task = (Task) object;
                if (task.mfId.equals(result.getData())) {
                    iterator.remove();
                    needRefresh = true;
                }
            }
        }
        if (needRefresh) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTaskBatchOperate(int callId, ReturnData<BatchReturnValue> rs) {
        super.onTaskBatchOperate(callId, rs);
        if (rs.isOK()) {
            switch (rs.getData().action) {
                // Batch action 9 calls refreshData; other actions only get the base class
                // handling.
                case 9:
                    refreshData();
                    break;
                default:
                    break;
            }
            
        }
    }

    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> rs) {
        super.onTaskCopyOperate(callId, rs);
        if (rs.isOK()) {
            switch (rs.getData().action) {
                // Copy action 1 takes the same refreshData path as batch action 9.
                case 1:
                    refreshData();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        // A sync that reports zero or fewer changes is logged as a failure and skips refreshData.
        if (!result.isOK() || result.getData() <= 0) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
            return;
        }

        refreshData();
    }

    @Override
    public void refreshData() {
        // Only clears isLoadingMore, and only once completed tasks are loaded, so the next
        // all-task reply takes the first-expansion path and retitles the header.
        if (hasLoadCompleteTask) {
            isLoadingMore = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This and the lifecycle overrides below only add tracing calls around their super calls.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(
                getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(
                getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        // Start and stop are reported to the application state monitor before the super call runs.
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
