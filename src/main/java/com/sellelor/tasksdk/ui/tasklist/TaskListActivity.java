/*
 * Shows the tasks of one manifest, which arrives as the "extra_manifest" intent extra, and keeps
 * that list in step with results delivered by the service layer. Requests go out through
 * ServiceFactory services and return as numbered call ids; the matching callbacks in this class
 * compare ids where needed and then patch the adapter, the shared manifest copy mf and the toolbar
 * titles. Open tasks are loaded first, with a Category entry after them whose tap pages in
 * completed tasks. Drag and drop recomputes a task's orderNum from its neighbors, or hands the
 * task to a manifest picker. Most edits elsewhere end in refreshData, which reloads the list and
 * the manifest.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.widget.DialogMenuAdapter;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.BatchReturnValue;
import com.sellelor.tasksdk.core.entity.Category;
import com.sellelor.tasksdk.core.entity.CopyOperateReturnValue;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.MfMemRelation;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.UpdateReturnValue;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.entity.comparator.MFTaskComparator;
import com.sellelor.tasksdk.core.event.ManifestEvent;
import com.sellelor.tasksdk.core.event.NotifyEvent;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.ui.mf.FolderSelectActivity;
import com.sellelor.tasksdk.ui.mf.MFSelectActivity;
import com.sellelor.tasksdk.ui.task.TaskContentActivity;
import com.sellelor.tasksdk.ui.task.TaskCreatePopUI;
import com.sellelor.tasksdk.util.ManifestUtil;
import com.sellelor.tasksdk.util.SnackBarUtil;
import com.sellelor.tasksdk.util.SyncUtil;
import com.sellelor.tasksdk.util.UserUtil;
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

/**
 * Implements the task-list, manifest, notify and sync listener interfaces so that it can receive
 * their callbacks once registerEvent has added it to the listeners.
 */
@NBSInstrumented
public class TaskListActivity extends BaseTaskListActivity implements TaskListEvent.IMFTaskListEvent,
    TaskListEvent.IMFCompleteListEvent,
    ManifestEvent.IMFPersonalPropertyEvent,
    ManifestEvent.IManifestMemEvent,
    ManifestEvent.IManifestDeleteEvent,
    ManifestEvent.IMFMembersLoadEvent,
    ManifestEvent.IManifestUpdateEvent,
    ManifestEvent.IManifestLoadEvent,
    NotifyEvent.IUnreadCountQueryLocalEvent,
    NotifyEvent.ITaskNotifyReadEvent,
    NotifyEvent.INotifyPushEvent,
    SyncEvent.ISyncStartEvent,
    SyncEvent.ISyncUpEvent,
    ManifestEvent.ICanShowConfEvent {
    /**
     * Request code shared by the settings screen and the drag-to-manifest picker; onActivityResult
     * tells the two apart by result code.
     */
    private static final int REQUEST_CODE_MF_SETTING = 0;
    public NBSTraceUnit _nbs_trace;
    /**
     * Read from the intent in onCreate. It is forwarded to TaskContentActivity and greys out the
     * batch move and copy bars in edit mode.
     */
    private boolean isDisableMoveCopy = false; //是否禁止移动和复制

    /**
     * The manifest being shown. It is updated in place by onManifestLoad(Manifest) and the
     * property callbacks, so every reader sees the latest values.
     */
    private Manifest mf;

    /**
     * Id of the latest queryManifest call from refreshData; onManifestLoad ignores responses
     * carrying any other id.
     */
    private int loadManifestCallId;

    /**
     * Id of the latest task-list query. onMFTaskListLoad drops stale answers, so a slower earlier
     * reply cannot overwrite a newer list.
     */
    private int loadTaskListCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts the networkbench trace before the base setup, so that the whole creation is
        // timed; activityCreateEndIns closes it at the end.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // The manifest comes from the intent. Without it the screen finishes, and initData checks
        // mf again so that no query is sent for a null manifest.
        mf = getIntent().getParcelableExtra("extra_manifest");
        isDisableMoveCopy = getIntent().getBooleanExtra("task_list_disable_move_opy", false);
        if (mf == null) {
            finish();
        }
        findViews();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }


    private void findViews() {

    }

    @Override
    protected void registerEvent() {
        ServiceFactory.instance().getMfListener().registerEvent(this);
        ServiceFactory.instance().getNotifyListener().registerEvent(this);
        super.registerEvent();
    }

    @Override
    protected void unregisterEvent() {
        ServiceFactory.instance().getMfListener().unregisterEvent(this);
        ServiceFactory.instance().getNotifyListener().unregisterEvent(this);
        super.unregisterEvent();
    }

    @Override
    protected void initToolBar() {
        super.initToolBar();
        // Toolbar items route to the sort menu, the more menu or leaving multi-select; returning
        // true consumes every click, including unknown ids.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                NBSActionInstrumentation.onMenuItemClickEnter(item, this);
                if (item.getItemId() == R.id.ts_tasklist_sort_icon) {
                    initSortMenu();
                } else if (item.getItemId() == R.id.ts_tasklist_more_icon) {
                    initMoreMenu();
                } else if (item.getItemId() == R.id.ts_tasklist_cancel_edit_btn) {
                    quitEditMode();
                }
                NBSActionInstrumentation.onMenuItemClickExit();
                return true;
            }
        });
    }

    /**
     * Set only by onCanShowConf. It stays false until that answer succeeds, so the conference item
     * is missing from the more menu until then.
     */
    private boolean canShowConf = false;

    /**
     * Id of the canShowConf query, sent only for mfType 3 manifests in initData.
     */
    private int canShowConfCallId;

    /**
     * Sets up the header for the manifest, creates the completed-tasks entry and sends the first
     * task-list query.
     */
    private void initData() {
        if (mf != null) {
            // System default manifests get no settings icon, no subtitle and no title click
            // handler.
            if (mf.isSystemDefault) {
                titleSettingIV.setVisibility(View.GONE);
                subtitleTV.setVisibility(View.GONE);
            } else {
                titleLV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        // In edit mode a title tap does nothing, so the settings screen cannot
                        // open during multi-select.
                        if (isEdit) {
                            NBSActionInstrumentation.onClickEventExit();
                        } else {
                            // Opens the settings screen with REQUEST_CODE_MF_SETTING; a
                            // RESULT_CODE_DELETE_MF reply makes onActivityResult finish this
                            // screen.
                            Intent intent = new Intent(context, MFSettingActivity.class);
                            intent.putExtra("extra_manifest", getManifest());
                            startActivityForResult(intent, REQUEST_CODE_MF_SETTING);
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    }
                });
                titleSettingIV.setVisibility(View.VISIBLE);
                subtitleTV.setVisibility(View.VISIBLE);
                // The subtitle is built in steps: the manager's name, with the host text added for
                // mfType 3 when the creator is also the manager, then the "me" suffix if the
                // current user manages it, then the closing text.
                if (mf.mfType == 3) {
                    if (mf.creatorId == mf.managerId) {
                        UserUtil.setMemberNameWithText(subtitleTV, mf.managerId, false, R.string.ts_mf_conf_host);
                    } else {
                        UserUtil.setMemberName(subtitleTV, mf.managerId);
                    }
                    // Only mfType 3 manifests ask whether the conference entry may be shown; the
                    // answer arrives in onCanShowConf.
                    canShowConfCallId = ServiceFactory.instance().getManifestService().canShowConf(mf.thirdId);
                } else {
                    UserUtil.setMemberName(subtitleTV, mf.managerId);
                }
                if (mf.managerId == CacheManager.instance().getUserId()) {
                    subtitleTV.append(subtitleTV.getContext().getString(R.string.ts_common_mf_me));
                }
                subtitleTV.append(subtitleTV.getContext().getString(R.string.ts_common_mf_end));
            }
            if (mf.isNewFlag) {
                // Clears the new flag on the stored manifest so the flag is set back only once per
                // open.
                ServiceFactory.instance().getManifestService().updateMfNewFlag(mf.uid, false);
            }
            // One shared Category instance marks the split between open and completed tasks; code
            // elsewhere finds it with indexOf(complete), so it must not be replaced.
            complete = new Category(String.valueOf(0), getShowCompleteEntryText(), Category.CATEGORY_TYPE_COMPLETE_LIST, true);
            mAdapter.setShowAvatar(true);
            canCreateTask = true;
            // Applies the title, the to-do mode and the read-only mode, or shows the deleted
            // dialog if the manifest is already deleted.
            updateManifestUI();
            // If a sync down is already running when the screen opens, the title spinner starts
            // now, because onSyncStart for that sync has already passed.
            if (SyncUtil.isSyncDown() && titleLoadingAnim != null && !titleLoadingAnim.isRunning()) {
                titleLoadingIV.setVisibility(View.VISIBLE);
                titleLoadingAnim.start();
            }
            // The first list load; its id is stored so that onMFTaskListLoad accepts this answer.
            loadTaskListCallId = ServiceFactory.instance().getTaskListService().queryTaskListByMfId(mf.uid, 0, 0, 0);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after invalidateOptionsMenu. In edit mode only the cancel button is shown; the sort
        // icon is touched only for lists that are not to-do lists.
        if (!isToDoList) {
            menu.findItem(R.id.ts_tasklist_sort_icon).setVisible(!isEdit);
        }
        menu.findItem(R.id.ts_tasklist_more_icon).setVisible(!isEdit);
        menu.findItem(R.id.ts_tasklist_cancel_edit_btn).setVisible(isEdit);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void initMoreMenu() {
        // Builds the more menu from the list type, the read-only mode and the user's calendar
        // permission; a null user counts as having no permission.
        User user = CacheManager.instance().getUser();
        boolean hasCalendarPermission = user != null ? user.hasCalendarPermission() : false;
        List<Integer> menuIdList = new ArrayList<>(3);
        // Adding to the calendar needs permission, a writable list and a list that is not a to-do
        // list.
        if (!isToDoList && hasCalendarPermission && !isReadOnlyMode) {
            menuIdList.add(R.string.ts_task_list_add_calendar);
        }
        // To-do lists put their sort choices here instead of in a separate sort menu.
        if (isToDoList) {
            menuIdList.add(R.string.ts_task_list_sort_by_star);
            menuIdList.add(R.string.ts_task_list_sort_by_deadline);

        }
        if (!isReadOnlyMode) {
            menuIdList.add(R.string.ts_common_multiselect);
        }
        menuIdList.add(R.string.ts_task_recycle_title);
        // The conference item needs mfType 3, calendar permission and a successful canShowConf
        // answer.
        if (mf != null && mf.mfType == 3 && hasCalendarPermission && canShowConf) {
            menuIdList.add(R.string.ts_mf_conf_show_title);
        }
        if (!isReadOnlyMode && !isToDoList) {
            menuIdList.add(R.string.ts_common_move_to);
        }

        // Each choice runs its action and then closes the dialog; an id that no branch matches is
        // only logged.
        DialogUtil.showMenuDialog(null, menuIdList, this, new DialogMenuAdapter.OnMenuClickListener() {
            @Override
            public void onClick(Dialog dialog, int menuId) {
                if (menuId == R.string.ts_task_list_add_calendar) {
                    onCalendarMenuClick();
                } else if (menuId == R.string.ts_task_list_sort_by_star) {
                    // The local sort key and the stored order code differ: ORDER_BY_STAR is
                    // stored as 3, ORDER_BY_DEADLINE as 2, and ORDER_BY_EXECUTOR as 1. Keep each
                    // pair together when changing either.
                    orderBy = MFTaskComparator.ORDER_BY_STAR;
                    sort(0, orderBy);
                    ServiceFactory.instance().getManifestService().updateMfOrderBy(mf.uid, 3);
                } else if (menuId == R.string.ts_task_list_sort_by_deadline) {
                    orderBy = MFTaskComparator.ORDER_BY_DEADLINE;
                    sort(0, orderBy);
                    ServiceFactory.instance().getManifestService().updateMfOrderBy(mf.uid, 2);
                } else if (menuId == R.string.ts_common_multiselect) {
                    onEditMenuClick();
                } else if (menuId == R.string.ts_task_recycle_title) {
                    onRecycleMenuClick();
                } else if (menuId == R.string.ts_mf_conf_show_title) {
                    onMfConfMenuClick();
                } else if (menuId == R.string.ts_common_move_to) {
                    onMfMoveMenuClick();
                } else {
                    LogUtil.w(TAG, "unknown menuId: %d", menuId);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }


    @Override
    protected void initSortMenu() {
        // Non-to-do lists also get sort by executor and the all / only-me filters; every list gets
        // sort by deadline and sort by star.
        List<Integer> menuIdList = new ArrayList<>(3);
        if (!isToDoList) {
            menuIdList.add(R.string.ts_task_list_sort_by_executor);
        }
        menuIdList.add(R.string.ts_task_list_sort_by_deadline);
        menuIdList.add(R.string.ts_task_list_sort_by_star);
        if (!isToDoList) {
            menuIdList.add(R.string.ts_task_list_filter_by_all);
            menuIdList.add(R.string.ts_task_list_filter_by_only_me);
        }

        DialogUtil.showMenuDialog(null, menuIdList, this, new DialogMenuAdapter.OnMenuClickListener() {
            @Override
            public void onClick(Dialog dialog, int menuId) {
                // Each sort choice re-sorts the list locally with sort(0, orderBy) and then stores
                // its code on the manifest, so the order holds when the list is opened again.
                if (menuId == R.string.ts_task_list_sort_by_executor) {
                    orderBy = MFTaskComparator.ORDER_BY_EXECUTOR;
                    sort(0, orderBy);
                    ServiceFactory.instance().getManifestService().updateMfOrderBy(mf.uid, 1);
                } else if (menuId == R.string.ts_task_list_sort_by_star) {
                    orderBy = MFTaskComparator.ORDER_BY_STAR;
                    sort(0, orderBy);
                    ServiceFactory.instance().getManifestService().updateMfOrderBy(mf.uid, 3);
                } else if (menuId == R.string.ts_task_list_sort_by_deadline) {
                    orderBy = MFTaskComparator.ORDER_BY_DEADLINE;
                    sort(0, orderBy);
                    ServiceFactory.instance().getManifestService().updateMfOrderBy(mf.uid, 2);
                } else if (menuId == R.string.ts_task_list_filter_by_all) {
                    // The filters only change the adapter; nothing is stored on the manifest.
                    mAdapter.setFilterOnlyMe(false);
                } else if (menuId == R.string.ts_task_list_filter_by_only_me) {
                    mAdapter.setFilterOnlyMe(true);
                } else {
                    LogUtil.w(TAG, "unknown menuId: %d", menuId);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void quitEditMode() {
        super.quitEditMode();
        if (mf != null) {
            if (!mf.isSystemDefault) {
                titleSettingIV.setVisibility(View.VISIBLE);
                subtitleTV.setVisibility(View.VISIBLE);
                subtitleTV.setText(String.valueOf(subtitleTV.getTag(R.id.ts_common_old_value_tag)));
            }
        }
    }

    @Override
    public void onCanShowConf(int callId, ReturnData<Boolean> result) {
        if (callId == canShowConfCallId) {
            if (result.isSuccess()) {
                canShowConf = result.getData();
            }
        }
    }

    @Override
    public void onCompleteCheckedChanged(CompoundButton buttonView, boolean isChecked, int position) {
        super.onCompleteCheckedChanged(buttonView, isChecked, position);
        if (isDisableMoveCopy) {
            ivBatchMove.setImageResource(R.mipmap.ts_tasklist_bottom_complete_disable);
            tvBatchMove.setAlpha(0.5f);
            moveBar.setEnabled(false);

            ivBatchCopy.setImageResource(R.mipmap.ts_tasklist_bottom_complete_disable);
            tvBatchCopy.setAlpha(0.5f);
            copyBar.setEnabled(false);
        }
    }

    /**
     * 添加日程时查询清单成员的调用 id
     */
    private int arrangeMeetingCallId;

    /**
     * Starts adding a calendar event by loading the manifest members; onMFMembersLoad picks up the
     * answer with arrangeMeetingCallId.
     */
    private void onCalendarMenuClick() {
        if (mf == null) {
            LogUtil.w(TAG, "add calendar failed, invalid var of mf null");
            return;
        }
        arrangeMeetingCallId = ServiceFactory.instance().getManifestService().queryMfMembers(mf.uid);
    }

    private void onEditMenuClick() {
        // Turns on multi-select in both the adapter and this screen, saves the title and subtitle
        // text so that they can be restored, and shows the bottom action bar in place of the add
        // button.
        mAdapter.isEdit = isEdit = true;
        titleTV.setTag(R.id.ts_common_old_value_tag, titleTV.getText().toString());
        titleTV.setText(R.string.ts_common_multiselect);
        if (mf != null) {
            if (!mf.isSystemDefault) {
                titleSettingIV.setVisibility(View.GONE);
                subtitleTV.setTag(R.id.ts_common_old_value_tag, subtitleTV.getText().toString());
                subtitleTV.setVisibility(View.GONE);
            }
        }
        bottomBar.setVisibility(View.VISIBLE);
        globalAddBtn.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
        // Rebuilds the toolbar so onPrepareOptionsMenu swaps the sort and more icons for the
        // cancel button.
        invalidateOptionsMenu();
    }

    private void onRecycleMenuClick() {
        // Opens the archive list for this manifest and passes on the read-only mode so that its
        // actions match this screen's.
        Intent intent = new Intent(this, TaskArchiveListActivity.class);
        intent.putExtra("extra_manifest", mf);
        intent.putExtra("extra_read_only", isReadOnlyMode);
        startActivity(intent);
    }

    private void onMfConfMenuClick() {
        if (mf != null) {
            if (mf.mfType == 3) {
                // A thirdId of 0 is logged as an error and opens nothing.
                if (mf.thirdId != 0) {
                    UCExtAPI.instance().showCalendarDetail(this, mf.thirdId, 0);
                } else {
                    LogUtil.e(TAG, "mf third id error, %d", mf.thirdId);
                }
            }
        }
    }

    private void onMfMoveMenuClick() {
        if (mf != null) {
            Intent intent = new Intent(context, FolderSelectActivity.class);
            intent.putExtra("extra_select_support_create", true);
            // Request code 35 is the folder picker; onActivityResult sends the chosen folder to
            // updateMfFolder.
            startActivityForResult(intent, 35);
        }
    }

    @Override
    public void onListItemClick(View v, int position) {

        Object item = mAdapter.getItem(position);
        if (item instanceof Category) {
            // The isCompleteTaskLoading guard ignores taps while a completed-tasks request is
            // still pending, so two pages are never requested at once.
            if (!isCompleteTaskLoading) {
                if (hasLoadCompleteTask) {
                    hideCompleteTasks();
                } else {
                    isCompleteTaskLoading = true;
                    isLoadingMore = false;
                    // First page of completed tasks: isLoadingMore is false, so
                    // onMFCompleteListLoad changes the entry title instead of hiding a footer
                    // spinner.
                    ServiceFactory.instance().getTaskListService().queryCompleteTaskList(mf.uid, 0, 0, 10);
                }
            }
        } else if (item instanceof Task) {
            if (isEdit) {
                // In edit mode the row tap flips its checkbox, which then calls
                // onCompleteCheckedChanged.
                CheckBox complete_ckb = (CheckBox) v.findViewById(R.id.ts_task_item_complete_box);
                complete_ckb.setChecked(!complete_ckb.isChecked());
            } else {
                Intent intent = new Intent(this, TaskContentActivity.class);
                // To-do lists open the detail screen with attention editing off and the only-me
                // setting on.
                if (isToDoList) {
                    intent.putExtra("task_attention_edit_config", false);
                    intent.putExtra("task_attention_only_me_config", true);
                }
                intent.putExtra("task_list_disable_move_opy", isDisableMoveCopy);
                intent.putExtra("extra_task_uid", ((Task) item).uid);
                startActivity(intent);
            }
        }
    }


    /**
     * True from the sending of a completed-tasks query until onMFCompleteListLoad runs, whatever
     * the result.
     */
    private boolean isCompleteTaskLoading;
    /**
     * 是否为加载更多已完成任务
     */
    private boolean isLoadingMore;

    /**
     * Drops everything after the completed-tasks entry. With data [t1, t2, t3, entry, c1, c2] the
     * index is 3, so the list keeps 4 items while completeCount is above 0, or 3 items (the entry
     * is dropped too) when it is 0.
     */
    private void hideCompleteTasks() {
        // Paging is turned off first so that the footer cannot ask for more completed tasks once
        // the section is collapsed.
        setCanLoadMore(false);
        int index = mAdapter.getData().indexOf(complete);
        // If the entry is not in the list, nothing changes and hasLoadCompleteTask keeps its
        // value.
        if (index != -1) {
            hasLoadCompleteTask = false;
            int length = canShowCompleteEntry() ? index + 1 : index;
            complete.catTitle = getShowCompleteEntryText();
            mAdapter.setData(mAdapter.getData().subList(0, length));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void loadMoreData(int position) {
        Object item = mAdapter.getItem(position);//加载更多时以该任务的完成时间为起点加载更多
        if (item instanceof Task) {
            Task t = (Task) item;
            isCompleteTaskLoading = true;
            isLoadingMore = true;
            ServiceFactory.instance().getTaskListService().queryCompleteTaskList(mf.uid, 0, t.completeTime, 10);
        } else {
            hideLoadingView();
        }
    }

    @Override
    public void onMFCompleteListLoad(int callId, ReturnData<List<Task>> rs) {
        LogUtil.i(TAG, "on complete list load: callId = %d, errorCode: %d", callId, rs.getCode());
        isCompleteTaskLoading = false;
        if (rs.isOK()) {
            setCanLoadMore(true);
            hasLoadCompleteTask = true;
            // A "load more" answer only hides the footer; a first page changes the entry title to
            // the hide text instead.
            if (isLoadingMore) {
                hideLoadingView();
            } else {
                complete.catTitle = getString(R.string.ts_task_list_toto_done_hide_msg);
                mAdapter.notifyDataSetChanged();
            }
            mAdapter.addAll(rs.getData());
            requestUnreadCount();
        } else if (rs.getCode() == 604) {
            ToastUtil.showToast(this, getString(R.string.ts_task_list_toto_no_complete_error));
            hideLoadingView();
        } else {
            ToastUtil.showToast(this, getString(R.string.ts_common_query_fail_msg));
            hideLoadingView();
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        }
    }

    @Override
    protected String getShowCompleteEntryText() {
        return mf.completeCount > 0 ? getString(R.string.ts_task_list_show_complete_text, mf.completeCount) : super.getShowCompleteEntryText();
    }

    @Override
    protected boolean canShowCompleteEntry() {
        return mf.completeCount > 0;
    }

    /**
     * Appends the entry after the open tasks, titled as hide or show to match whether the
     * completed section is expanded.
     */
    private void addCompleteListEntry() {
        if (canShowCompleteEntry()) {
            if (hasLoadCompleteTask) {
                complete.catTitle = getString(R.string.ts_task_list_toto_done_hide_msg);
            } else {
                complete.catTitle = getString(R.string.ts_task_list_show_complete_text, mf.completeCount);
            }
            mAdapter.add(complete);
        }
    }

    @Override
    public void onTaskMoveDelete(int callId, ReturnData<Task> rs) {
        if (rs.isOK()) {
            Task movedTask = rs.getData();
            Task existTask = mAdapter.getTaskByUid(movedTask.uid);
            if (existTask != null && !String.valueOf(movedTask.mfId).equals(mf.uid)) {
                Task removedTask = mAdapter.removeTask(movedTask.uid); //在列表中移除移动的任务
                refreshData();
                LogUtil.i(TAG, "remove task by uid: %s result: %b", movedTask.uid, removedTask != null);
            }
        }
    }

    @Override
    public void onMFTaskListLoad(int callId, ReturnData<List<Task>> rs) {
        LogUtil.i(TAG, "on task list load， callId: %d, rs.code: %d", callId, rs.getCode());
        // Only the latest query counts; answers to earlier refreshData calls are dropped.
        if (callId != loadTaskListCallId) {
            return;
        }
        // Cleared before the result is checked, so a failed load leaves the list empty.
        mAdapter.clear();
        if (rs.isOK()) {
            // Empty states: no tasks at all shows the "add" hint; no open tasks but some completed
            // shows the "all complete" hint; any open task hides the empty area.
            if (rs.getData().isEmpty() && mf.completeCount == 0) {
                emptyListAreaRL.setVisibility(View.VISIBLE);
                emptyListTitleTV.setText(getString(R.string.ts_task_list_empty_to_add));
            } else if (rs.getData().isEmpty() && mf.completeCount > 0) {
                emptyListAreaRL.setVisibility(View.VISIBLE);
                emptyListTitleTV.setText(getString(R.string.ts_task_list_empty_all_complete));
            } else {
                emptyListAreaRL.setVisibility(View.GONE);
            }
            mAdapter.addAll(rs.getData());
            addCompleteListEntry();
            requestUnreadCount();
        } else if (rs.getCode() == 604) {
            ToastUtil.showToast(this, getString(R.string.ts_task_list_toto_no_error));
            addCompleteListEntry();
        } else {
            ToastUtil.showToast(this, getString(R.string.ts_common_query_fail_msg));
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
        }
    }

    /**
     * A deleted manifest shows only the deleted dialog; otherwise the title, to-do mode (mfType 2)
     * and read-only mode (isArchived) are applied.
     */
    private void updateManifestUI() {
        LogUtil.i(TAG, "mf.isDeleted " + mf.isDeleted);
        if (mf.isDeleted) {
            showMfDeletedDialog();
        } else {
            titleTV.setText(ManifestUtil.getManifestTitle(mf, titleTV.getContext()));
            setIsToDOList(mf.mfType == 2);
            setReadOnlyMode(mf.isArchived);
        }
    }

    @Override
    public void onNotifyPush(int callId, ReturnData<Notify> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (rs.isOK()) {
            Notify notify = rs.getData();
            Task task = mAdapter.getTaskByUid(notify.taskUid);
            if (task == null) {
                LogUtil.i(TAG, "notify task uid = %s not in list", notify.taskUid);
            } else if (notify.isFromMe()) {
                LogUtil.i(TAG, "ignore notify from myself in other client");
            } else {
                // The count is the task's current unread plus one, so a task at 2 unread shows 3.
                int unread = task.getUnread();
                unread += 1;
                Map<String, Integer> unreadTask = new HashMap<>(0);
                unreadTask.put(task.getLocalID(), unread);
                LogUtil.i(TAG, "id = %s, unread = %d", notify.getLocalID(), unread);

                mAdapter.updateUnreadNum(unreadTask);
            }
        }
    }

    @Override
    public void onTaskNotifyRead(int callId, ReturnData<String> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            LogUtil.e(TAG, "failed callId = %d, result = %s", callId, rs);
        } else {
            String taskUid = rs.getData();
            Map<String, Integer> readTask = new HashMap<>(0);
            readTask.put(taskUid, 0);
            mAdapter.updateUnreadNum(readTask);
        }
    }

    @Override
    public void onTaskUnreadCountQuery(int callId, ReturnData<Map<String, Integer>> rs) {
    }

    @Override
    public void onUnreadCountsQueryLocal(int callId, ReturnData<Map<String, Integer>> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (rs.isOK()) {
            mAdapter.updateUnreadNum(rs.getData());
        }
    }

    @Override
    public void onTaskUpdate(int callId, ReturnData<UpdateReturnValue> rs) {
        super.onTaskUpdate(callId, rs);
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        if (!rs.isOK()) {
            return;
        }
        UpdateReturnValue returnValue = rs.getData();
        // Each branch looks up the task by uid and skips silently when it is not in the list.
        switch (returnValue.action) {
            case 8:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        t.isStar = (boolean) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Completion change: the task gets the current user and the result timestamp as
            // completer and time. If the completed section is open the list is re-sorted so the
            // task moves between the sections; otherwise the task is removed from view.
            // refreshData then reloads the list and the counts.
            case 9:
                if (rs.isOK()) {
                    setCanLoadMore(true);
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        t.isComplete = (boolean) returnValue.value;
                        t.completeUserId = CacheManager.instance().getUserId();
                        t.completeTime = rs.getTimestamp();
                        if (hasLoadCompleteTask) {
                            if (!mAdapter.getData().isEmpty()) {
                                sort();
                            }
                        } else {
                            if (mAdapter.getData().remove(t)) {
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        if (completeTaskCallId == callId) {
                        }
                    }
                    refreshData();
                } else {
                    ToastUtil.showToast(this, getString(R.string.ts_err_common_operate_failed));
                }

                break;
            case 3:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        t.taskName = (String) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 4:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        t.taskDesc = (String) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 5:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        t.deadline = (long) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Here value is the target manifest uid; a task moved to another manifest is removed
            // from this list.
            case 6:
                if (rs.isOK() && !mf.uid.equals(returnValue.value)) {
                    int index = mAdapter.getIndexByUid(returnValue.uid);
                    if (index != -1) {
                        mAdapter.getData().remove(index);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 65:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        t.isExistAttach = (boolean) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 66:
                if (rs.isOK()) {
                    Task t = mAdapter.getTaskByUid(returnValue.uid);
                    if (t != null) {
                        t.isExistComment = (boolean) returnValue.value;
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    @Override
    public void onTaskUndoComplete(int callId, ReturnData<Task> rs) {
        if (!rs.isOK()) {
            ToastUtil.showToast(this, getString(R.string.ts_err_common_operate_failed));
            return;
        }
        Task task = rs.getData();
        if (mf.uid.equals(task.mfId)) {
            int index = mAdapter.getIndexByUid(task.uid);
            if (index >= 0) {
                mAdapter.getData().set(index, task);
            } else {
                mAdapter.getData().add(0, task);
            }

            setCanLoadMore(true);
            sort();
            mAdapter.notifyDataSetChanged();
            // The undo snackbar appears only for the undo started from this screen; its action
            // completes the task again.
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
            refreshData();
        }
    }

    @Override
    public void onTaskCreate(int callId, ReturnData<Task> rs) {
        if (rs.isOK() && mf.uid.equals(rs.getData().mfId)) {
            mAdapter.getData().add(0, rs.getData());
            sort();
            mAdapter.notifyDataSetChanged();
            refreshData();
        } else {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d, mf.uid: %s, task.mfId: %s", callId, rs.getCode(), mf.uid, rs.getData() != null ? rs.getData().mfId : null);
        }
    }

    @Override
    public void onMfUpdateFolder(int callId, ReturnData<UpdateReturnValue> result) {
        if (result.isOK()) {
            UpdateReturnValue<String> returnVal = result.getData();
            if (mf.uid.equals(returnVal.uid)) {
                mf.folderUid = returnVal.value;
            }
        } else {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        }
    }



    @Override
    public void onMfUpdateOrder(int callId, ReturnData<UpdateReturnValue> result) {

    }

    @Override
    public void onMfUpdateDisturb(int callId, ReturnData<UpdateReturnValue> result) {

    }

    /**
     * 拖动排序
     */

    int dragStartPosition;
    int dragTargetPosition;

    @Override
    public void onDragViewStart(int position) {
        LogUtil.d(TAG, "onDragViewStart: %d", position);
        // Records where the drag began; onDragViewDown compares it with the drop position to see
        // whether the task moved.
        dragStartPosition = position;
    }

    /**
     * True between the start of a drag and the drop. canDragTo and isSupportDrag use it to allow
     * any target during a drag.
     */
    boolean isDraging;

    @Override
    public void onDragViewStart() {
        isDraging = true;
        globalAddBtn.setVisibility(View.GONE);
        move_ll.setVisibility(View.VISIBLE);
        mAdapter.setDragPosition(dragStartPosition);
        setCanLoadMore(false);
    }

    @Override
    public void onDragViewMoving(int position, int y) {
        LogUtil.d(TAG, "onDragViewMoving, pos: %d, y: %d, top: %d", position, y, move_ll.getTop());
        mAdapter.setDragPosition(position);
    }

    @Override
    public void onDragViewEnd(int position, int y) {
        LogUtil.d(TAG, "onDragViewEnd: %d", position);
        mAdapter.setDragPosition(-1);
    }

    @Override
    public void onDragViewDown(int position, int y) {
        LogUtil.d(TAG, "onDragViewEnd: %d", position);
        // Kept for onActivityResult, which moves the task at this position to the manifest chosen
        // in the picker.
        dragTargetPosition = position;
        setCanLoadMore(true);
        isDraging = false;
        mAdapter.setDragPosition(-1);
        if (canCreateTask) {
            globalAddBtn.setVisibility(View.VISIBLE);
        }
        move_ll.setVisibility(View.GONE);
        moveTargetBtn.setBackgroundResource(R.mipmap.ts_task_move_bg_normal);

        if (DimenUtil.px2dip(this, Math.abs(move_ll.getTop() - y)) < 40) {
            Intent intent = new Intent(this, MFSelectActivity.class);
            intent.putExtra("extra_select_support_create", true);
            intent.putExtra("extra_manifest", getManifest());
            // The picker starts with REQUEST_CODE_MF_SETTING, so its RESULT_OK is handled in the
            // REQUEST_CODE_MF_SETTING branch of onActivityResult.
            intent.putExtra("extra_task_id_array", new String[]{"0"});
            intent.putExtra("extra_ui_title", getString(R.string.ts_task_move_selectmf_title));
            startActivityForResult(intent, REQUEST_CODE_MF_SETTING);
        } else if (dragStartPosition != position) {
            // The row at the drop position is taken as the moved task, and the rows at position-1
            // and position+1 give the bounds; a larger orderNum places a task nearer the top, as
            // the top case adds and the bottom case halves.
            Task task = (Task) mAdapter.getItem(position);
            long oldOrderNum = task.orderNum;
            // Top: one above the old first task, so 500000 at index 1 gives 600000. It is left
            // unchanged if index 1 is not a Task.
            if (position <= 0) {
                //移动到顶部
                Object item = mAdapter.getItem(1);
                if (item instanceof Task) {
                    task.orderNum = ((Task) item).orderNum + 100000l;
                }
            } else if (position > 0) {
                int upIndex = position - 1;
                int downIndex = position + 1;
                int categoryIndex = getLastCanMoveIndex();
                // getLastCanMoveIndex is the completed-tasks entry index, or the item count. With
                // open tasks at 0..4 and the entry at 5, a drop at 4 gives downIndex 5 and takes
                // the bottom case.
                if (downIndex >= categoryIndex) {
                    //移动到最后面
                    Object item = mAdapter.getItem(upIndex);
                    if (item != null) {
                        if (item instanceof Task) {
                            // Bottom: half the task above, so 300000 gives 150000, which stays
                            // below it and above zero.
                            task.orderNum = ((Task) item).orderNum / 2;
                        }
                    }
                } else {
                    Object upItem = mAdapter.getItem(upIndex);
                    Object downItem = mAdapter.getItem(downIndex);
                    if (upItem instanceof Task && downItem instanceof Task) {
                        // Middle: the mean of the neighbors, so 400000 and 200000 give 300000.
                        // Integer division can equal a neighbor when the two differ by 1.
                        task.orderNum = (((Task) upItem).orderNum + ((Task) downItem).orderNum) / 2;
                    }
                }
            }
            // The order is sent to the service only if the value changed, so a drop that had no
            // effect costs no call.
            if (oldOrderNum != task.orderNum) {
                ServiceFactory.instance().getTaskService().updateOrderNum(task.uid, task.orderNum);
            }
        }
    }

    private int getLastCanMoveIndex() {
        // Returns the first index that no open task may be dropped on or after: the
        // completed-tasks entry, or the end of the list when there is no entry.
        int completeCategroyIndex = mAdapter.getData().indexOf(complete);
        if (completeCategroyIndex < 0) {
            completeCategroyIndex = mAdapter.getCount();
        }
        return completeCategroyIndex;
    }

    @Override
    public boolean canDragTo(int fromPos, int toPos, int y) {
        boolean canDrag = true;
        LogUtil.d(TAG, "canDragTo->fromPos: %d, toPos: %d, y: %d", fromPos, toPos, y);
        updateMoveBtnState(y);
        if (isDraging && DimenUtil.px2dip(this, Math.abs(move_ll.getTop() - y)) < 40) {
            return true;
        }
        Object item = mAdapter.getItem(toPos);
        if (!(item instanceof Task)) {
            canDrag = false;
        } else {
            Task task = (Task) item;
            if (task.isComplete) {
                //目标位置是已完成任务则不能拖到
                canDrag = false;
            }
        }
        return canDrag;
    }

    @Override
    public boolean isSupportDrag(int position) {
        boolean supported = true;
        if (isDraging) {
            //如果正在拖动则支持拖动任意位置
            return true;
        }
        if (isReadOnlyMode) {
            return false;
        }
        Object item = mAdapter.getItem(position);
        if (!(item instanceof Task)) {
            supported = false;
        } else {
            Task task = (Task) item;
            if (task.isComplete) {
                //如果目标位置完成任务则不支持拖动
                supported = false;
            }
        }
        return supported;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_MF_SETTING is shared by the settings screen and the drag-to-manifest
        // picker. RESULT_CODE_DELETE_MF from either closes this screen. RESULT_OK carries the
        // chosen manifest for the dragged task.
        if (requestCode == REQUEST_CODE_MF_SETTING && resultCode == MFSettingActivity.RESULT_CODE_DELETE_MF) {
            finish();
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_MF_SETTING: {
                    // This local mf is the picked target manifest and shadows the field; this.mf
                    // is still the manifest shown here.
                    Manifest mf = data.getParcelableExtra("extra_manifest");
                    if (mf != null) {
                        Object item = mAdapter.getItem(dragTargetPosition);
                        if (item instanceof Task) {
                            ServiceFactory.instance().getTaskService().moveToMf(((Task) item).uid, mf.uid);
                        }
                    }
                }
                break;
                case 35:
                    // A missing folder only logs and returns, so no folder update is sent.
                    Folder folder = data.getParcelableExtra("extra_folder");
                    if (folder == null) {
                        LogUtil.w(TAG, "folder null");
                        return;
                    }
                    if (this.mf != null) {
                        ServiceFactory.instance().getManifestService().updateMfFolder(this.mf.uid, folder.uid);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        super.onClick(v);
        if (v.getId() == R.id.ts_common_global_add_btn) {
            Intent intent = new Intent(this, TaskCreatePopUI.class);
            intent.putExtra("extra_task_create_type", 2);
            // To-do lists open the creator with the only-me setting, matching how their tasks are
            // opened.
            if (isToDoList) {
                intent.putExtra("task_attention_only_me_config", true);
            }
            intent.putExtra("extra_manifest", mf);
            startActivityForResult(intent, 2);
            overridePendingTransition(R.anim.slide_in_from_bottom, 0);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public Manifest getManifest() {
        return mf;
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
        if (result.isOK()) {
            boolean update = false;
            MfMemRelation mfMemRelation = result.getData();
            if (mfMemRelation != null && mf.uid.equals(mfMemRelation.mfUid)) {
                long delMemId = mfMemRelation.memberId;
                if (CacheManager.instance().getUserId() == delMemId) {
                    finish();
                } else {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        Object item = mAdapter.getItem(i);
                        if (item != null && item instanceof Task) {
                            Task task = ((Task) item);
                            if (delMemId == task.executorId) {
                                ((Task) item).executorId = 0;
                                update = true;
                            }
                        }
                    }
                    if (update) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        }
    }

    @Override
    public void onMfMemQuit(int callId, ReturnData<MfMemRelation> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (result.isOK()) {
            boolean update = false;
            MfMemRelation mfMemRelation = result.getData();
            if (mfMemRelation != null && mf.uid.equals(mfMemRelation.mfUid)) {
                long delMemId = mfMemRelation.memberId;
                if (CacheManager.instance().getUserId() == delMemId) {
                    finish();
                } else {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        Object item = mAdapter.getItem(i);
                        if (item != null && item instanceof Task) {
                            Task task = ((Task) item);
                            if (delMemId == task.executorId) {
                                ((Task) item).executorId = 0;
                                update = true;
                            }
                        }
                    }
                    if (update) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        } else {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        }
    }

    @Override
    public void onManifestLoad(int callId, ReturnData<Manifest> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (callId == loadManifestCallId) {
            if (!result.isOK()) {
                if (result.getCode() == 606) {
                    showMfDeletedDialog();
                } else {
                    LogUtil.e(TAG, "manifest load failed, callId = %d, code = %d", callId, result.getCode());
                }
            } else {
                onManifestLoad(result.getData());
            }
        }
    }

    /**
     * Merges the fresh manifest into mf and reapplies the header. While the section is collapsed
     * it retitles the completed-tasks entry and adds it if missing; when completeCount falls to 0
     * it collapses and drops the entry.
     */
    private void onManifestLoad(Manifest manifest) {
        mf.update(manifest);
        updateManifestUI();
        if (canShowCompleteEntry()) {
            if (!hasLoadCompleteTask) {
                int completeIndex = mAdapter.getData().indexOf(complete);
                complete.catTitle = getShowCompleteEntryText();
                if (completeIndex < 0) {
                    mAdapter.add(complete);
                } else {
                    mAdapter.notifyDataSetChanged();
                }

            }
        } else {
            hideCompleteTasks();
        }
    }

    @Override
    public void onMfUpdate(int callId, ReturnData<Manifest> result) {
        LogUtil.i(TAG, "callId = %d, result: %s", callId, result);
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            Manifest mfUpdate = result.getData();
            if (String.valueOf(mf.uid).equals(mfUpdate.uid)) {
                onManifestLoad(mfUpdate);
            }
        }
    }

    @Override
    public void onMfPropUpdate(int callId, ReturnData<UpdateReturnValue> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (result.isOK()) {
            UpdateReturnValue returnVal = result.getData();
            if (String.valueOf(mf.uid).equals(returnVal.uid)) {
                if (returnVal.action == 3) {
                    mf.mfName = (String) returnVal.value;
                    titleTV.setText(mf.mfName);
                } else if (returnVal.action == 20) {
                    mf.isArchived = (boolean) returnVal.value;
                    setReadOnlyMode(mf.isArchived);
                } else if (returnVal.action == 22) {
                    if (!(returnVal.value instanceof Long)) {
                        LogUtil.w(TAG, "invalid return value for action: %d, val: %s", returnVal.action, returnVal.value);
                    } else {
                        mf.managerId = (long) returnVal.value;
                    }
                }
            }
        }
    }

    @Override
    public void onTaskArchive(int callId, ReturnData<String> rs) {
        super.onTaskArchive(callId, rs);
        refreshData();
    }

    @Override
    public void onManifestDelete(int callId, ReturnData<String> result) {
        LogUtil.i(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (result.isOK()) {
            if (mf.uid.equals(result.getData())) {
                showMfDeletedDialog();
            }
        } else {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        }
    }

    private void showMfDeletedDialog() {
        DialogUtil.showAlertMessage(null, getString(R.string.ts_mf_deleted_hint), getString(R.string.ts_common_got_it), null, R.color.ts_color_accent, 0, context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        }, null, false);
    }

    @Override
    public void onMFMembersLoad(int callId, ReturnData<List<Member>> result) {
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            if (callId == arrangeMeetingCallId) {
                long[] memberIds = new long[result.getData().size()];
                for (int i = 0; i < memberIds.length; i++) {
                    memberIds[i] = result.getData().get(i).userId;
                }
                Manifest mf = getManifest();
                if (mf != null) {
                    // NumberUtil.longToInt converts the collected long ids to the int form passed
                    // to addCalendarEvent.
                    UCExtAPI.instance().addCalendarEvent(context, mf, NumberUtil.longToInt(memberIds));
                }
            }
        }
    }

    @Override
    public void onTaskBatchOperate(int callId, ReturnData<BatchReturnValue> rs) {
        super.onTaskBatchOperate(callId, rs);
        if (rs.isOK()) {
            switch (rs.getData().action) {
                case 6:
                    refreshData();
                    break;
                case 9:
                    refreshData();
                    break;
            }
        }
    }

    @Override
    public void onTaskCopyOperate(int callId, ReturnData<CopyOperateReturnValue> rs) {
        super.onTaskCopyOperate(callId, rs);
        if (rs.isOK()) {
            switch (rs.getData().action) {
                case 1:
                    refreshData();
                    break;
            }
        }
    }

    @Override
    public void onSyncStart(int callId, boolean isSyncDown) {
        if (titleLoadingAnim != null && !titleLoadingAnim.isRunning()) {
            titleLoadingIV.setVisibility(View.VISIBLE);
            titleLoadingAnim.start();
        }
        LogUtil.d(TAG, "callId = %d, start syncing down", callId);
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result) {
        LogUtil.d(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else if (result.getData() > 0) {
            refreshData();
            if (titleLoadingAnim != null && titleLoadingAnim.isRunning()) {
                titleLoadingAnim.stop();
                titleLoadingIV.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSyncUp(int callId, ReturnData result) {
        LogUtil.d(TAG, "callId = %d, errorCode: %d", callId, result.getCode());
        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        } else {
            if (titleLoadingAnim != null && titleLoadingAnim.isRunning()) {
                titleLoadingAnim.stop();
                titleLoadingIV.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void refreshData() {
        loadTaskListCallId = ServiceFactory.instance().getTaskListService().queryTaskListByMfId(mf.uid, 0, 0, 0);
        loadManifestCallId = ServiceFactory.instance().getManifestService().queryManifest(mf.uid);
        if (hasLoadCompleteTask) {
            isLoadingMore = false;
            ServiceFactory.instance().getTaskListService().queryCompleteTaskList(mf.uid, 0, 0, 10);
        }
        LogUtil.d(TAG, "begin refresh data...");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The lifecycle and key overrides only wrap the base calls with networkbench timing hooks.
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
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
