/*
 * Shows one member's tasks in two parts: the unfinished tasks, loaded when the screen opens, and
 * the completed tasks, loaded only after the user taps a toggle row and then paged ten at a time.
 * Every list change goes through MemTaskDataStore, and the adapter then gets the store's full list
 * again. Task, manifest, member and sync callbacks either patch a single task in place or call
 * refreshData to query again. Three flags carry state between the query calls and their callbacks:
 * hasLoadCompleteTask, isCompleteTaskLoading and isLoadingMore. Together they decide whether a
 * completed-list result replaces the section or is appended to it.
 */
package com.sellelor.tasksdk.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.widget.BottomMenu;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.Tag;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.MemberEvent;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.tasksdk.ui.tasklist.BaseTaskListActivity;
import com.sellelor.tasksdk.util.SnackBarUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@NBSInstrumented
public class TaskMemListActivity extends BaseTaskListActivity implements MemberEvent.IMemTopEvent,
        TaskListEvent.IContactListEvent, ManifestEvent.IManifestMemEvent, ManifestEvent.IManifestDeleteEvent
{

    public NBSTraceUnit _nbs_trace;
    /**
     * Call id of the last pin or unpin request sent from the more-menu. The member-top callbacks
     * compare against it so toasts appear only for requests made on this screen.
     */
    private int memTopCallId;
    /**
     * Read from the "extra_member" intent extra. Its isTop flag changes only in the member-top
     * callbacks, never when the menu item is tapped.
     */
    private Member member;
    /**
     * True while a completed-list query is outstanding. While it is set, taps on the completed
     * toggle row are ignored so a second first-page query cannot start.
     */
    private boolean isCompleteTaskLoading;
    /**
     * Set before each completed-list query, and read when the result arrives, to choose between
     * appending a page and replacing the section.
     */
    private boolean isLoadingMore;       //是否加载更多
    private MemTaskDataStore dataStore;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // startTracing here and activityCreateEndIns at the end of the method bracket the whole of
        // onCreate for the performance agent.
        NBSTraceEngine.startTracing(getClass().getName());
        // Called ahead of super.onCreate, so the grouping value is already set when the base
        // class's onCreate runs.
        setGroupBy(1);
        super.onCreate(savedInstanceState);
        globalAddBtn.setVisibility(View.GONE);
        initData();

        //注册成员事件回调
        ServiceFactory.instance().getMemberListener().registerEvent(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData()
    {
        // This single Category object is the completed-section toggle row. It is passed to the
        // data store and later matched by reference (o == complete) in onListItemClick, so it must
        // not be replaced. Only its catTitle changes, switching between the show and hide strings.
        complete = new Category(String.valueOf(0), getString(R.string.ts_task_list_toto_done_msg), Category.CATEGORY_TYPE_COMPLETE_LIST, true);
        dataStore = new MemTaskDataStore(complete);

        // A Member must be supplied under this key by the caller, because member.userId is read on
        // the next line.
        member = (Member) getIntent().getParcelableExtra("extra_member");
        long userId = CacheManager.instance().getUserId();
        // When the member is the signed-in user, the title uses the fixed "assigned to me" string
        // instead of the member's name.
        if (userId == member.userId)
        {
            titleTV.setText(R.string.ts_mf_assign_me_name);
        }
        else
        {
            titleTV.setText(getString(R.string.ts_mem_task_list_title, member.userName));
        }

        setIsToDOList(false);
        // Asks for the pinned state of this one user. The answer arrives in onMemTopLoad and sets
        // member.isTop, which the more-menu reads.
        ServiceFactory.instance().getMemberService().loadMemberTop(new long[]{member.userId});
        // Queries the unfinished tasks. The result arrives in onContactTaskListLoad, which fills
        // the store and the adapter.
        ServiceFactory.instance().getTaskListService().queryContacterTaskList(member.userId, 0L, 0L, 0, 0L);
    }

    /**
     * Builds a one-entry menu whose label depends on member.isTop. Item index 0 sends either an
     * unpin or a pin request and keeps the returned call id, so the matching callback can
     * recognise this request.
     */
    @Override
    protected void initMoreMenu()
    {
        List<String> menuIdList = new ArrayList<>(1);
        if (member.isTop)
        {
            menuIdList.add(getString(R.string.ts_task_list_undo_top_mem));
        }
        else
        {
            menuIdList.add(getString(R.string.ts_task_list_top_mem));
        }

        BottomMenu menu = new BottomMenu(context, menuIdList, new BottomMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(View v, int item_index, String item)
            {
                switch (item_index)
                {
                    case 0:
                        if (member.isTop)
                        {
                            memTopCallId = ServiceFactory.instance().getMemberService().delMemberTop(member.userId);
                        }
                        else
                        {
                            memTopCallId = ServiceFactory.instance().getMemberService().addMemberTop(member.userId);
                        }
                        break;
                }
            }
        });
        menu.show();
    }

    /**
     * Tapping the completed toggle row collapses the section when it is loaded: it turns off
     * load-more, restores the show title and drops the completed data. Otherwise it requests the
     * first page of 10 completed tasks with no cursor, with isLoadingMore false so the result
     * replaces the section. Tapping a task opens TaskContentActivity with the task's uid.
     */
    @Override
    public void onListItemClick(View v, int position)
    {
        Object o = mAdapter.getItem(position);
        if (o instanceof Category)
        {
            if ((o == complete) && !isCompleteTaskLoading)
            {
                if (hasLoadCompleteTask)
                {
                    setCanLoadMore(false);
                    hasLoadCompleteTask = false;
                    complete.catTitle = getString(R.string.ts_task_list_toto_done_msg);
                    dataStore.clearCompleteData();
                    mAdapter.setData(dataStore.getDataList());
                }
                else
                {
                    isCompleteTaskLoading = true;
                    isLoadingMore = false;
                    ServiceFactory.instance().getTaskListService().queryContacterCompleteList(member.userId, 0L, 0L, 10, null);
                }
            }
        }
        else if (o instanceof Task)
        {
            Intent intent = new Intent(this, TaskContentActivity.class);
            intent.putExtra("extra_task_uid", ((Task) o).uid);
            startActivity(intent);
        }
    }

    /**
     * The item at position acts as the paging cursor: its completeTime and uid are passed with a
     * page size of 10. If that item is not a Task, no query is sent and only the loading view is
     * hidden.
     */
    @Override
    protected void loadMoreData(int position)
    {
        Object o = mAdapter.getItem(position);
        if (o instanceof Task)
        {
            Task t = (Task) o;
            isCompleteTaskLoading = true;
            isLoadingMore = true;
            ServiceFactory.instance().getTaskListService().queryContacterCompleteList(member.userId, 0L, t.completeTime, 10, t.uid);
        }
        else
        {
            hideLoadingView();
        }
    }

    @Override
    public Manifest getManifest()
    {
        return null;
    }

    /**
     * Result of the unfinished-task query. Code 604 is treated as an empty result: a toast is
     * shown and the store gets an empty map, so the list still redraws. Any other failure only
     * shows a toast and logs, and the current list stays as it was.
     */
    @Override
    public void onContactTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> rs)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (rs.isOK())
        {
            dataStore.refreshUnCompleteData(rs.getData());
            complete.catTitle = getString(R.string.ts_task_list_toto_done_msg);
            mAdapter.setData(dataStore.getDataList());
        }
        else if (rs.getCode() == 604)
        {
            ToastUtil.showToast(this, getString(R.string.ts_task_list_toto_no_error));
            complete.catTitle = getString(R.string.ts_task_list_toto_done_msg);
            dataStore.refreshUnCompleteData(new HashMap<Category, List<Task>>(0));
            mAdapter.setData(dataStore.getDataList());
        }
        else
        {
            ToastUtil.showToast(this, getString(R.string.ts_common_query_fail_msg));
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        }
    }

    /**
     * isCompleteTaskLoading is cleared on every outcome, so the toggle row works again even after
     * a failure. On success, load-more is enabled and hasLoadCompleteTask is set. A follow-up page
     * is appended, while a first page replaces the section and switches the row title to the hide
     * text. On failure, hasLoadCompleteTask keeps its previous value.
     */
    @Override
    public void onContactCompleteTaskListLoad(int callId, ReturnData<Map<Category, List<Task>>> rs)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        isCompleteTaskLoading = false;
        if (rs.isOK())
        {
            setCanLoadMore(true);
            hasLoadCompleteTask = true;
            if (isLoadingMore)
            {
                hideLoadingView();
                dataStore.addCompleteData(rs.getData());
            }
            else
            {
                dataStore.refreshCompleteData(rs.getData());
                complete.catTitle = getString(R.string.ts_task_list_toto_done_hide_msg);
            }
            mAdapter.setData(dataStore.getDataList());
        }
        else if (rs.getCode() == 604)
        {
            ToastUtil.showToast(this, getString(R.string.ts_task_list_toto_no_complete_error));
            hideLoadingView();
        }
        else
        {
            ToastUtil.showToast(this, getString(R.string.ts_common_query_fail_msg));
            hideLoadingView();
        }

    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> result)
    {

    }

    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        UpdateReturnValue returnValue = rs.getData();
        // Only tasks currently in the adapter are patched. When the uid is not found, the only
        // case handled is action 11 with a value equal to this member's userId; that value is cast
        // to Long. This reloads so that a task assigned to the shown member appears.
        Task task = mAdapter.getTaskByUid(returnValue.uid);
        if (task == null)
        {
            LogUtil.w(TAG, "onTaskUpdate->not found task by uid: %s", returnValue.uid);
            if (returnValue.action == 11 && member.userId == (Long) returnValue.value)
            {
                refreshData();
            }
            return;
        }

        switch (returnValue.action)
        {
            case 9: // 完成或取消完成任务
                // isComplete is set to true whatever its earlier value. So removeTask receives
                // false and addTask receives true, and the task is added back only when the
                // completed section has been loaded.
                task.isComplete = true;
                task.completeUserId = CacheManager.instance().getUserId();
                task.completeTime = rs.getTimestamp();
                dataStore.removeTask(task, !task.isComplete);
                if (hasLoadCompleteTask)
                {
                    dataStore.addTask(task, task.isComplete);
                }
                mAdapter.setData(dataStore.getDataList());
                break;

            case 8: // 收藏或取消收藏任务
                // Star, name, progress, comment-flag and attachment-flag updates change fields on
                // the shown instance and only redraw. The value is cast to the type each action
                // carries.
                task.isStar = (Boolean) returnValue.value;
                mAdapter.notifyDataSetChanged();
                break;

            case 11: // 指派任务
                refreshData();
                break;

            case 3: // 修改任务名称
                task.taskName = (String) returnValue.value;
                mAdapter.notifyDataSetChanged();
                break;

            case 67: // 更新任务完成进度
                task.completePercent = (Integer) returnValue.value;
                mAdapter.notifyDataSetChanged();
                break;

            case 5:
                // A deadline change goes through dataStore.updateTask and a full setData, unlike
                // the in-place field edits above.
                task.deadline = (Long) returnValue.value;
                dataStore.updateTask(task, task.isComplete);
                mAdapter.setData(dataStore.getDataList());
                break;
            case 6:
                refreshData();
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

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> rs)
    {
        LogUtil.d(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        // Acts only if a task with this uid is shown, and then moves the returned instance rather
        // than the shown one. Example: a returned task with isComplete false calls
        // removeTask(task, true) and then addTask(task, false). Unlike onTaskUndoArchive, it adds
        // the task without checking hasLoadCompleteTask.
        Task task = rs.getData();
        Task existTask = mAdapter.getTaskByUid(task.uid);
        if (null != existTask)
        {
            dataStore.removeTask(task, !task.isComplete);
            dataStore.addTask(task, task.isComplete);
            mAdapter.setData(dataStore.getDataList());
        }
    }

    @Override
    public void onTagQueryResult(int callId, ReturnData<List<Tag>> result)
    {

    }

    @Override
    public void onTaskArchive(int callId, ReturnData<String> rs)
    {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        final String taskUid = rs.getData();
        Task task = mAdapter.getTaskByUid(taskUid);
        if (null == task)
        {
            LogUtil.w(TAG, "onTaskArchive->not found task by uid: %s", rs.getData());
            return;
        }

        // The boolean passed is the task's own isComplete, so the task is taken out of the section
        // that matches its state.
        dataStore.removeTask(task, task.isComplete);
        mAdapter.setData(dataStore.getDataList());

        // deleteTaskCallId is not declared in this class. The undo snackbar appears only for an
        // archive whose call id matches it. Its undo button sends undoArchiveTask, whose result
        // comes back through onTaskUndoArchive; taskUid is final so the listener can capture it.
        if (callId == deleteTaskCallId)
        {
            //显示SnackBar，可支持撤销删除操作
            SnackBarUtil.showDelSnackBar(this, getString(R.string.ts_task_detail_delete_a_task_hint), getString(R.string.ts_common_action_undo_title), new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    ServiceFactory.instance().getTaskService().undoArchiveTask(taskUid);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    @Override
    public void onTaskUndoArchive(int callId, ReturnData<Task> rs)
    {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, rs.getCode());
        if (!rs.isOK())
        {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
            return;
        }

        // Unlike the other task handlers, this one does not look the task up in the adapter first.
        // It removes any copy, then adds the task back unless the task is completed and the
        // completed section has not been loaded.
        Task task = rs.getData();
        dataStore.removeTask(task, !task.isComplete);
        if (task.isComplete && !hasLoadCompleteTask)
        {
            LogUtil.i(TAG, "onTaskUndoArchive->hasLoadCompleteTask is false, can't show complete task: %s", task);
        }
        else
        {
            dataStore.addTask(task, task.isComplete);
        }
        mAdapter.setData(dataStore.getDataList());
    }


    @Override
    public void onTaskInfo(int callId, ReturnData<Task> rs)
    {

    }

    @Override
    public void onDragViewStart(int position)
    {

    }

    /**
     * Dragging is turned off on this screen: both checks return false, and the drag callbacks
     * around them do nothing.
     */
    @Override
    public boolean isSupportDrag(int position)
    {
        return false;
    }

    @Override
    public boolean canDragTo(int fromPos, int toPos, int action)
    {
        return false;
    }

    @Override
    public void onDragViewEnd(int startPos, int endPos)
    {

    }

    @Override
    public void onDragViewMoving(int startPos, int endPos)
    {

    }

    @Override
    public void onDragViewStart()
    {

    }

    @Override
    public void onDragViewDown(int dragPos, int itemId)
    {

    }

    @Override
    public void onMfMemAdd(int callId, ReturnData<UpdateReturnValue<long[]>> result)
    {

    }

    /**
     * A null relation is ignored. The screen reloads only when the member removed from a manifest
     * is the member shown here. onMfMemQuit below follows the same rule.
     */
    @Override
    public void onMfMemDel(int callId, ReturnData<MfMemRelation> result)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK())
        {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, result);
            return;
        }

        MfMemRelation mfMemRelation = result.getData();
        if (mfMemRelation == null)
        {
            return;
        }

        if (member.userId == mfMemRelation.memberId)
        {
            refreshData();
            return;
        }
    }

    @Override
    public void onMfMemQuit(int callId, ReturnData<MfMemRelation> result)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK())
        {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, result);
            return;
        }

        MfMemRelation mfMemRelation = result.getData();
        if (mfMemRelation == null)
        {
            return;
        }

        if (member.userId == mfMemRelation.memberId)
        {
            refreshData();
            return;
        }
    }

    @Override
    public void onManifestDelete(int callId, ReturnData<String> result)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK())
        {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, result);
            return;
        }

        // Scans every adapter row and reloads at the first Task whose mfId equals the deleted
        // manifest's id. The break makes sure refreshData runs at most once.
        for (int position = 0; position < mAdapter.getCount(); position++)
        {
            Object o = mAdapter.getItem(position);
            if (o instanceof Task)
            {
                if (((Task) o).mfId.equals(result.getData()))
                {
                    refreshData();
                    break;
                }
            }
        }
    }

    @Override
    public void onMemTopAdd(int callId, ReturnData<Long> result)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK())
        {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, result);
            if (callId == memTopCallId)
            {
                ToastUtil.showToast(context, getString(R.string.ts_task_list_top_mem_fail));
            }
            return;
        }

        // The Long result is unboxed, so this is a numeric comparison with userId. Pin changes for
        // other members are ignored. A success for this member updates isTop even when another
        // screen sent the request, but the toast appears only for memTopCallId.
        if (result.getData() == member.userId)
        {
            member.isTop = true;
            if (callId == memTopCallId)
            {
                ToastUtil.showToast(context, getString(R.string.ts_task_list_top_mem_success));
            }
        }
    }

    @Override
    public void onMemTopDel(int callId, ReturnData<Long> result)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK())
        {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, result);
            if (callId == memTopCallId)
            {
                ToastUtil.showToast(context, getString(R.string.ts_task_list_undo_top_mem_fail));
            }
            return;
        }

        // Mirrors onMemTopAdd: clears isTop for this member, and shows the success toast only for
        // this screen's own request.
        if (result.getData() == member.userId)
        {
            member.isTop = false;
            if (callId == memTopCallId)
            {
                ToastUtil.showToast(context, getString(R.string.ts_task_list_undo_top_mem_success));
            }
        }
    }

    @Override
    public void onMemTopLoad(int callId, ReturnData<Map<Long, Boolean>> result)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK())
        {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, result);
            return;
        }

        Map<Long, Boolean> map = result.getData();
        // Users missing from the map leave isTop unchanged. map.get unboxes the Boolean into the
        // primitive field.
        if (map.containsKey(member.userId))
        {
            member.isTop = map.get(member.userId);
        }
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result)
    {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        if (!result.isOK())
        {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, result);
            return;
        }

        //若同步成功，执行刷新
        refreshData();
    }

    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> rs)
    {
        // The base class handles the copy result first. This override only adds a list reload when
        // the action is 1.
        super.onTaskCopyOperate(callId, rs);
        if (!rs.isOK())
        {
            return;
        }
        switch (rs.getData().action)
        {
            case 1:
                //执行刷新列表操作
                refreshData();
                break;
        }
    }

    /**
     * Clears all store data, then requests the unfinished list again. The completed first page is
     * requested again only if that section was expanded, with isLoadingMore false so it replaces
     * rather than appends. The adapter is not updated here; it changes when the query callbacks
     * arrive.
     */
    @Override
    public void refreshData()
    {
        //刷新未完成数据列表
        dataStore.clear();
        ServiceFactory.instance().getTaskListService().queryContacterTaskList(member.userId, 0L, 0L, 0, 0L);
        if (hasLoadCompleteTask)
        {
            isLoadingMore = false;
            ServiceFactory.instance().getTaskListService().queryContacterCompleteList(member.userId, 0L, 0L, 10, null);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the member-event callback that onCreate registered, so events stop reaching
        // this activity after it is destroyed.
        super.onDestroy();
        //注销成员事件回调
        ServiceFactory.instance().getMemberListener().unregisterEvent(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Reports the key press to the performance agent before the normal key handling runs; the
        // return value comes from super.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
    {
        // Each lifecycle override from here on wraps its super call in the performance agent's
        // begin and end hooks, or start and stop hooks, and adds no other logic.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
