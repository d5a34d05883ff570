/*
 * Shows the archived tasks of one manifest in a SlideAndDragListView, with swipe menus to recover
 * or delete a task and a title-bar button to clear the whole archive. Requests go out through
 * ServiceFactory services and come back as events to the listeners registered in onCreate and
 * removed in onDestroy. Query, undo-archive and delete responses are matched against the call id
 * stored when the request was sent. loadData asks for pages of 20, and loadType decides whether a
 * result replaces the adapter contents or is appended for paging. Manager status picks the swipe
 * menu, and together with read-only mode it controls the clear button.
 */
package com.sellelor.tasksdk.ui.tasklist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskAction;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.core.event.TaskEvent;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.List;

@NBSInstrumented
public class TaskArchiveListActivity extends BaseActivity implements SlideAndDragListView.OnMenuItemClickListener,
        TaskListEvent.ITaskArchiveListEvent, TaskEvent.ITaskDeleteEvent, TaskEvent.ITaskArchiveEvent,
        SyncEvent.ISyncDownEvent, SlideAndDragListView.OnListScrollListener, SlideAndDragListView.OnSlideListener {

	public NBSTraceUnit _nbs_trace;
	private static final String TAG = TaskArchiveListActivity.class.getSimpleName();
	private SlideAndDragListView<TaskAction> dataLV;
	private Manifest manifest;
	private TaskArchiveListAdapter mAdapter;
	private TextView cleanBtn;
	/**
	 * Set when a query is sent and cleared when its response arrives; loadData uses it to refuse
	 * overlapping queries.
	 */
	private boolean isLoading;
	private View loadingView;

	/**
	 * The query, undo-archive and delete handlers compare incoming call ids with these fields and
	 * ignore any other call.
	 */
	private int queryCallId;
	/**
	 * 0 for the first load, 1 for a reload after sync and 2 for appending a page while scrolling;
	 * onArchiveListLoad switches on it.
	 */
	private int loadType;
	private Dialog dialog;
	private int cleanCallId;
	private int undoArchiveCallId;
	private int deleteCallId;

	/**
	 * Taken from the intent; when true it blocks all swipes and hides the clear button.
	 */
	private boolean readOnlyMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ts_task_archive_list);
		initView();
		// Listeners are registered before initData sends the first query, so its response event
		// has a receiver.
		registerEvent();
		initData();

		LogUtil.i(TAG, "onCreate");
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initTitleBar() {
		TextView titleTV = (TextView) findViewById(R.id.common_title_tv);
		titleTV.setText(R.string.ts_task_archive_list_title);
		View backBtn = findViewById(R.id.common_back_btn);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				onBackPressed();
				NBSActionInstrumentation.onClickEventExit();
			}
		});

		cleanBtn = (TextView) findViewById(R.id.common_complete_btn);
		cleanBtn.setText(R.string.ts_common_clear);
		cleanBtn.setVisibility(View.VISIBLE);
		cleanBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				showTaskCleanDialog();
				NBSActionInstrumentation.onClickEventExit();
			}
		});
	}

	private void initView() {
		initTitleBar();

		dataLV = (SlideAndDragListView<TaskAction>) findViewById(R.id.ts_common_list_view);
		setMenuForListView();
		dataLV.setOnMenuItemClickListener(this);
		dataLV.setOnListScrollListener(this);
		dataLV.setOnSlideListener(this);

		// The footer shows while a page is loading, and its visibility also guards against a
		// second page request while scrolling.
		loadingView = getLayoutInflater().inflate(R.layout.ts_list_bottom_loading, null);
		loadingView.setVisibility(View.GONE);
		dataLV.addFooterView(loadingView);

		mAdapter = new TaskArchiveListAdapter(this);
		dataLV.setAdapter(mAdapter);
	}

	private void setMenuForListView() {
		MenuItem recoverMenuItem = new MenuItem.Builder().setDirection(MenuItem.DIRECTION_RIGHT)
				.setWidth(DimenUtil.dip2px(this, 80))
				.setBackground(getResources().getDrawable(R.color.ts_item_menu_common_bg))
				.setIcon(getResources().getDrawable(R.mipmap.ts_task_recover_icon))
				.setText(getString(R.string.ts_common_recover))
				.setTextColor(Color.WHITE).setTextSize(11).build();
		MenuItem delMenuItem = new MenuItem.Builder().setWidth(DimenUtil.dip2px(this, 80))
				.setBackground(getResources().getDrawable(R.color.ts_item_menu_delete_bg))
				.setIcon(getResources().getDrawable(R.mipmap.ts_common_delete_icon))
				.setText(getString(R.string.ts_common_delete))
				.setTextColor(Color.WHITE)
				.setTextSize(11)
				.setDirection(MenuItem.DIRECTION_RIGHT).build();
		// Delete is added before recover, which gives delete button index 0 and recover 1 in the
		// manager menu.
		Menu managerMenu = new Menu(true, false, 1);
		managerMenu.addItem(delMenuItem);
		managerMenu.addItem(recoverMenuItem);
		Menu commonMenu = new Menu(true, false, 0);
		commonMenu.addItem(recoverMenuItem);
		dataLV.setMenu(managerMenu, commonMenu);
	}

	private void initData() {
		manifest = getIntent().getParcelableExtra("extra_manifest");
		// Manager status holds only when the manifest's manager id equals the current user's id.
		mAdapter.setManager(manifest.getManagerId() == CacheManager.instance().getUserId());
		readOnlyMode = getIntent().getBooleanExtra("extra_read_only", false);
		updateOptionsMenu();
		// Zero start and end times with loadType 0 make the first result replace the adapter
		// contents.
		loadData(0, 0, 0);
	}

	private void loadData(long starTime, long endTime, int loadType) {
		// A request made while another is pending is dropped, not queued; for example, a
		// scroll-triggered page during a sync reload is lost.
		if (this.isLoading) {
			LogUtil.i(TAG, "data is already loading, cancel: startTime: %d, endTime: %d, loadType: %s", starTime, endTime, loadType);
			return;
		}

		// Only the latest call id is kept, so an earlier query's response is ignored by
		// onArchiveListLoad.
		queryCallId = ServiceFactory.instance().getTaskListService().queryArchiveTaskList(manifest.uid, starTime, endTime, 20);
		this.loadType = loadType;
		isLoading = true;
	}

	private void registerEvent() {
		ServiceFactory.instance().getTaskListener().registerEvent(this);
		ServiceFactory.instance().getTaskListListener().registerEvent(this);
		ServiceFactory.instance().getSyncListener().registerEvent(this);
	}

	private void unregisterEvent() {
		ServiceFactory.instance().getTaskListener().unregisterEvent(this);
		ServiceFactory.instance().getTaskListListener().unregisterEvent(this);
		ServiceFactory.instance().getSyncListener().unregisterEvent(this);
	}

	private void updateOptionsMenu() {
		updateCleanBtnVisible();
	}

	private void updateCleanBtnVisible() {
		// Example: a manager outside read-only mode sees the button, disabled while the list is
		// empty; for anyone else it is hidden.
		boolean needShow = mAdapter.isManager() && !readOnlyMode;
		boolean enabled = needShow ? !mAdapter.isEmpty() : false;
		cleanBtn.setVisibility(needShow ? View.VISIBLE : View.GONE);
		cleanBtn.setEnabled(enabled);
	}

	// ===========================================================
	// Implements of SyncEvent.ISyncDownEvent
	// ===========================================================

	@Override
	public void onSyncDown(final int callId, final ReturnData<Integer> rs) {
		if (!rs.isOK()) {
			LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, rs.getCode());
			return;
		}
		// Only a successful sync that reports a positive count triggers a full reload with
		// loadType 1.
		if (rs.getData() > 0) {
			loadData(0, 0, 1);
		}
	}

	// ===========================================================
	// Implements of TaskEvent.ITaskArchiveEvent
	// ===========================================================

	@Override
	public void onTaskArchive(final int callId, final ReturnData<String> rs) {

	}

	@Override
	public void onTaskUndoArchive(final int callId, final ReturnData<Task> rs) {
		// Undo-archive responses for calls other than this screen's latest request are ignored.
		if (callId != undoArchiveCallId) {
			return;
		}

		if (rs.isOK()) {
			final Task task = rs.getData();
			// The recovered task leaves the archive list, and the button state is refreshed
			// because the list may now be empty.
			TaskAction removeItem = mAdapter.removeByUid(task.uid);
			if (removeItem == null) {
				LogUtil.w(TAG, "onTaskUndoArchive->not found item by taskUid: %s", task.uid);
				return;
			}
			updateOptionsMenu();
		}
	}

	// ===========================================================
	// Implements of TaskListEvent.ITaskArchiveListEvent
	// ===========================================================

	@Override
	public void onArchiveListClean(final int callId, final ReturnData<String> rs) {
		LogUtil.i(TAG, "clean archive list,callId: %d, code: %d, data: %s", callId, rs.getCode(), rs.getData());
		if (rs.isOK()) {
			// The clean result is matched by comparing the returned data with this manifest's uid,
			// not by cleanCallId, so any successful clean of this manifest empties the list.
			if (String.valueOf(manifest.uid).equals(rs.getData())) {
				mAdapter.clear();
				updateOptionsMenu();
			}
		}
	}

	@Override
	public void onArchiveListLoad(final int callId, final ReturnData<List<TaskAction>> rs) {
		if (callId == queryCallId) {
			// isLoading and the footer are reset before the failure check, so a failed query does
			// not block later loads.
			isLoading = false;
			loadingView.setVisibility(View.GONE);
			if (!rs.isOK()) {
				LogUtil.w(TAG, "load archive list failed: %d", rs.getCode());
				return;
			}

			switch (loadType) {
				case 0:
				case 1:
					mAdapter.setDataSet(rs.getData());
					updateOptionsMenu();
					break;

				case 2:
					// Appended pages only grow the list, so the clear button state is left as it
					// was.
					mAdapter.addAll(rs.getData());
					break;

				default:
					break;
			}
		}
	}

	// ===========================================================
	// Implements of TaskEvent.ITaskDeleteEvent
	// ===========================================================

	@Override
	public void onTaskDelete(final int callId, final ReturnData<String> rs) {
		// Only a successful response to this screen's latest delete request removes a row.
		if (callId == deleteCallId && rs.isOK()) {
			String taskUid = rs.getData();
			TaskAction removeItem = mAdapter.removeByUid(taskUid);
			if (removeItem == null) {
				LogUtil.w(TAG, "onTaskDelete->not found item by taskUid: %s", taskUid);
				return;
			}
			updateOptionsMenu();
		}
	}

	@Override
	public void onTaskUndoDelete(final int callId, final ReturnData<Task> rs) {
	}

	// ===========================================================
	// Implements of OnMenuItemClickListener
	// ===========================================================

	@Override
	public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
		// List positions count header rows, so they are subtracted to get the adapter index.
		itemPosition -= dataLV.getHeaderViewsCount();
		TaskAction taskAction = mAdapter.getItem(itemPosition);
		if (taskAction == null) {
			LogUtil.e(TAG, "unexpected item null at position: %d", itemPosition);
			return 1;
		}
		// manager menu: delete at 0, recover at 1; common menu only has recover
		if (mAdapter.isManager()) {
			if (buttonPosition == 1) {
				undoArchiveCallId = ServiceFactory.instance().getTaskService().undoArchiveTask(taskAction.uid);
			} else if (buttonPosition == 0) {
				deleteCallId = ServiceFactory.instance().getTaskService().deleteTask(taskAction.uid);
			}
		} else {
			undoArchiveCallId = ServiceFactory.instance().getTaskService().undoArchiveTask(taskAction.uid);
		}
		return 1;
	}

	// ===========================================================
	// Implements of OnSlideListener
	// ===========================================================

	@Override
	public void onSlideOpen(View view, View parentView, int position, int direction) {
	}

	@Override
	public void onSlideClose(View view, View parentView, int position, int direction) {
	}

	@Override
	public boolean canSlide(View view, View parentView, int position, int direction) {
		// In read-only mode no row can slide, so neither menu can open.
		return !readOnlyMode;
	}

	private void showTaskCleanDialog() {
		// A dialog still showing is dismissed so that only one confirmation is open at a time.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = DialogUtil.showAlertMessage(null, getString(R.string.ts_task_archive_clean_hint),
				getString(R.string.ts_common_clear), getString(R.string.ts_common_cancel), R.color.red,
				R.color.base_text_color_greyish, this,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button sends the clean request; its result arrives in
						// onArchiveListClean.
						cleanCallId = ServiceFactory.instance().getTaskListService().cleanArchiveTaskList(manifest.uid);
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}, true);
	}

	// ===========================================================
	// Implements of OnListScrollListener
	// ===========================================================

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The list's count includes the footer, so this matches when the footer row is the
			// last visible row once scrolling stops.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (loadingView.getVisibility() != View.VISIBLE) {
					// load more when not loading
					TaskAction lastItem = mAdapter.getItem(mAdapter.getCount() - 1);
					// Without a last item there is no time to page from, so no request is made.
					if (lastItem == null) {
						LogUtil.w(TAG, "unexpected lastItem null, count: %d", mAdapter.getCount());
						return;
					}
					loadingView.setVisibility(View.VISIBLE);
					// The last shown item's actionTime becomes the end time of the next query, and
					// loadType 2 appends its result.
					loadData(0, lastItem.actionTime, 2);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	// ===========================================================
	// Activity lifecycle functions
	// ===========================================================

	@Override
	protected void onDestroy() {
		// Unregistering stops the services from delivering events to a destroyed activity.
		unregisterEvent();
		LogUtil.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This override and the lifecycle overrides below only wrap the super calls with tracing
		// hooks.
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
