/*
 * Runs a keyword search over feed items of one board and group and lists the results in pages of
 * 12. Pressing the keyboard's search action starts a DataLoadTask for offset 0, and its result
 * either fills the adapter or shows the no-data view. Scrolling to the bottom and stopping then
 * starts a task for the next page, using the current item count as the offset. The flags
 * canLoadMore, isLoadingMore and isLastItem are shared between the scroll callbacks and the task's
 * onPostExecute on the UI thread. Editing the text turns paging off until a fresh search brings
 * back a full page.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.BBSMyTaskListAdapter;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.rest.appcenter.UCAppcenterClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * BBS搜索界面
 *
 */
@NBSInstrumented
public class BBSSearchActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
	private static final String TAG = BBSSearchActivity.class.getSimpleName();
	
	public NBSTraceUnit _nbs_trace;
	private LinearLayout searchBar;
	private EditText etSearch;
	private TextView btnCancelSearch;
	private ImageView btnClearSearch;
	private BBSMyTaskListAdapter adapter;
	/**
	 * Set on every onScroll; true when the last row, the loading footer included, is on screen.
	 */
	private boolean isLastItem;
	private View loadingView;
	private Context context;
	private RelativeLayout noDataView;
	private ListView listView;
	/**
	 * True only after the latest page came back with exactly 12 items; cleared by any text edit
	 * and by the no-data view.
	 */
	private boolean canLoadMore;
	/**
	 * Set while a next-page task is running so idle scroll events cannot start a second one;
	 * cleared at the top of handleResult.
	 */
	private boolean isLoadingMore;
	/**
	 * Read from the launching intent (0 when absent) and passed unchanged to every search request,
	 * together with bbsBoardId and feed_type.
	 */
	private int groupId;
	private int bbsBoardId;
	private String feed_type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addressbook_contacter_search);
		LogUtil.i(TAG, "onCreate");
		// initView must run first because initData sets the adapter on the list view it finds, and
		// the scroll listener added last reads that adapter.
		initView();
		initData();
		initListener();
		NBSAppInstrumentation.activityCreateEndIns();
	}
	
	private void initView() {
		context = this;
		listView = (ListView) findViewById(R.id.addressbook_contacter_search_list_view);
		listView.setPadding(0, DeviceUtil.dip2px(context, 6), 0, 0);
		loadingView = View.inflate(context, R.layout.common_loading_progress, null);
		loadingView.setVisibility(View.GONE);
		// The footer is attached here, before initData sets the adapter; passing false keeps the
		// spinner row from being selectable.
		listView.addFooterView(loadingView, null, false);
		listView.setFooterDividersEnabled(false);
		
		noDataView = (RelativeLayout) findViewById(R.id.no_search_layout);
		noDataView.setVisibility(View.GONE);
		
		searchBar = (LinearLayout) findViewById(R.id.search_bar);
		etSearch = (EditText) searchBar.findViewById(R.id.layer_search_et);
		btnClearSearch = (ImageView) searchBar.findViewById(R.id.common_search_clear_btn);
		btnCancelSearch = (TextView) searchBar.findViewById(R.id.layer_search_cancel);
		
		etSearch.setHint(R.string.uc_bbs_search_tasks_hint);
		//设置软键盘行为
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A keyword that is empty or only whitespace starts no search, and returning false
				// lets the editor's default handling go on.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String keyword = etSearch.getText().toString().trim();
					if (!TextUtils.isEmpty(keyword)) {
						executeTask(DataLoadTask.TASK_TYPE_INIT, keyword);
					}
				}
				return false;
			}
		});
		
		etSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			                          int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The next-page request reads the text as it is now, so any edit stops paging;
				// otherwise a scroll could fetch the old result list at a new offset with
				// different text.
				canLoadMore = false;
				if (TextUtils.isEmpty(s.toString().trim())) {
					btnClearSearch.setVisibility(View.GONE);
				} else {
					btnClearSearch.setVisibility(View.VISIBLE);
				}
			}
		});
		
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				String key = etSearch.getText().toString().trim();
				int h = searchBar.getMeasuredHeight();
				int y = (int) event.getY();
				// A touch below the search bar with no keyword closes the screen, and returning
				// false still lets the list scroll.
				if (y > h) {
					if (TextUtils.isEmpty(key)) {
						onBackPressed();
					}
				}
				
				return false;
			}
		});
	}
	
	private void initData() {
		Intent intent = getIntent();
		groupId = intent.getIntExtra("extra_group_id", 0);
		bbsBoardId = intent.getIntExtra("extra_bbs_board_id", 0);
		feed_type = intent.getStringExtra("extra_bbs_feed_type");

		adapter = new BBSMyTaskListAdapter(this, null);
		// feed_type may be null when the extra is missing; the call on the literal then just
		// yields false and times stay shown.
		if("task".equals(feed_type)){
			adapter.setShowTime(false);
		}
		listView.setAdapter(adapter);
	}
	
	private void initListener() {
		btnClearSearch.setOnClickListener(this);
		btnCancelSearch.setOnClickListener(this);
		listView.setOnScrollListener(this);
	}
	
	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int vid = v.getId();
		if (vid == R.id.common_search_clear_btn) {
			// Setting empty text also fires afterTextChanged, which clears canLoadMore; the rest
			// of this branch resets the list to its empty state.
			etSearch.setText("");
			btnClearSearch.setVisibility(View.GONE);
			hideNoDataView();
			adapter.clear();
			listView.setBackgroundDrawable(null);
		} else if (vid == R.id.layer_search_cancel) {
			onBackPressed();
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	/**
	 * Each call makes a new task on the shared pool, so an init and a next-page task can overlap,
	 * and their results are applied in the order they finish.
	 */
	private void executeTask(int taskType, Object... params) {
		DataLoadTask getMsgTask = new DataLoadTask(taskType);
		getMsgTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer shows as soon as the end is reached with more to load, but a request only
		// starts once scrolling stops and none is in flight.
		if (isLastItem && canLoadMore) {
			loadingView.setVisibility(View.VISIBLE);
			// 下拉到空闲时
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isLoadingMore) {
				// The offset is the number of items already shown: after the first page it is 12,
				// so the request asks for items 12 to 23; if 12 come back, the next offset is 24.
				int start = adapter.getDataList().size();
				if(start > 0){
					isLoadingMore = true;
					executeTask(DataLoadTask.TASK_TYPE_HISTORY, etSearch.getText().toString().trim(), start);
				} else{
					loadingView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount counts the footer, so this becomes true once the footer row is visible.
		isLastItem = (firstVisibleItem + visibleItemCount == totalItemCount);
	}
	
	//显示没有数据提示
	private void showNoDataView() {
		this.noDataView.setVisibility(View.VISIBLE);
		this.noDataView.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_grey));
		listView.setVisibility(View.GONE);
		// No results means nothing to page, so scrolling stops requesting.
		canLoadMore = false;
	}
	
	private void hideNoDataView() {
		noDataView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		setListViewTrans(false);
	}
	
	private void setListViewTrans(boolean trans) {
		if (trans) {
			listView.setBackgroundDrawable(null);
		} else {
			listView.setBackgroundColor(getResources().getColor(R.color.session_bg));
		}
	}
	
	private class DataLoadTask extends AsyncTask<Object, Integer, ReturnMessage> {
		//加载数据类型，初始化时为TASK_TYPE_INIT，分页时为TASK_TYPE_HISTORY
		public static final int TASK_TYPE_INIT = 1;
		public static final int TASK_TYPE_HISTORY = 2;
		private int taskType;
		
		public DataLoadTask(int taskType) {
			this.taskType = taskType;
		}
		
		@Override
		protected ReturnMessage doInBackground(Object... params) {
			String keyword = (String) params[0];
			ReturnMessage rm;
			switch (taskType) {
				case TASK_TYPE_INIT:
					// The page size of 12 here must match the 12 used in handleInitResult and
					// handleHistoryResult, which take a full page to mean more may follow.
					rm = UCAppcenterClient.getInstance().requestSearchFeedList(bbsBoardId, groupId, feed_type, keyword, 0, 12);
					break;
				case TASK_TYPE_HISTORY:
					int start = (Integer) params[1];
					LogUtil.i(TAG, "TASK_TYPE_HISTORY->start count: %d", start);
					rm = UCAppcenterClient.getInstance().requestSearchFeedList(bbsBoardId, groupId, feed_type, keyword, start, 12);
					break;
				default:
					LogUtil.e(TAG, "DataLoadTask->doInBackground->unknown taskType: %d", taskType);
					// An unknown task type still returns a message (code -1) rather than null, so
					// handleResult can read it.
					rm = new ReturnMessage(-1);
					break;
			}
			
			return rm;
		}
		
		@Override
		protected void onPostExecute(ReturnMessage rt) {
			handleResult(rt);
			super.onPostExecute(rt);
		}
		
		@SuppressWarnings("unchecked")
		private void handleResult(ReturnMessage rt) {
			// The footer and isLoadingMore are reset before the checks below, so a failed request
			// or a destroyed screen cannot leave paging stuck.
			loadingView.setVisibility(View.GONE);
			if (taskType == TASK_TYPE_HISTORY) {
				isLoadingMore = false;
			}
			//隐藏输入法
			InputMethodManager imm = context == null ? null
					: (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
			}
			
			// onDestroy sets context to null, so a result that arrives after the screen is gone is
			// logged and dropped.
			if (adapter == null || context == null) {
				LogUtil.w(TAG, "handleResult->invalid adapter null, maybe activity has been destroyed");
				return;
			}
			
			if (rt.isSuccessFul()) {
				// The body is cast without checking; a successful search response is expected to
				// carry a List of Message.
				List<Message> msgList = (List<Message>) rt.body;
				switch (taskType) {
					case TASK_TYPE_INIT:
						handleInitResult(msgList);
						break;
					case TASK_TYPE_HISTORY:
						handleHistoryResult(msgList);
						break;
					default:
						break;
				}
			} else {
				LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rt.errorCode);
				ErrorHandler.handleErrorCode(context, rt.errorCode, null);
			}
		}
		
		private void handleInitResult(List<Message> dataList) {
			if (dataList == null || dataList.isEmpty()) {
				showNoDataView();
			} else {
				hideNoDataView();
				adapter.setDataSet(dataList);
				// A full page of 12 means more may exist; 7 items, for example, means this was the
				// last page.
				canLoadMore = (dataList.size() == 12) ? true : false;
				LogUtil.i(TAG, "handleInitResult->dataList size = " + dataList.size());
			}
		}
		
		private void handleHistoryResult(List<Message> dataList) {
			if (dataList == null || dataList.isEmpty()) {
				LogUtil.i(TAG, "handleInitResult->dataList size = 0");
			} else {
				hideNoDataView();
				// Unlike setDataSet in handleInitResult, which replaces the list, this page is
				// passed to adapter.insert; an empty page leaves canLoadMore as it was.
				adapter.insert(dataList);
				canLoadMore = (dataList.size() == 12) ? true : false;
				LogUtil.i(TAG, "handleInitResult->dataList size = " + dataList.size());
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.i(TAG, "onPause");
		// A clickedFeedId other than -1 means the adapter recorded a tapped item, and pausing then
		// finishes this screen so it is not returned to.
		if (adapter.clickedFeedId != -1) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.i(TAG, "onDestroy");
		// Clearing context is the signal that handleResult checks before touching views.
		context = null;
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
