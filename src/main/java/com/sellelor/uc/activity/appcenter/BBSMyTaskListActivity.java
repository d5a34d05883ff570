/*
 * Shows one board's feed messages as a paged pull-to-refresh list with a search header and a to-do
 * count badge. Every network or manager call runs in a fresh DataLoadTask on a shared thread pool.
 * The task's handleResult then merges the result into BBSMyTaskListAdapter on the UI thread and
 * stops the refresh spinner, and after a first-page load or an insert it also sends a batch read
 * acknowledgement. A single broadcast receiver reacts to new-message and task-change actions for
 * the same board by reloading, inserting, marking read or refreshing single items. The adapter's
 * clickedFeedId is shared state read by onResume and the refresh task, and reset by that task's
 * handler.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.BBSMyTaskListAdapter;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSInfo;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.rest.appcenter.UCAppcenterClient;
import com.sellelor.uc.thrift.APICustomizedContent;
import com.sellelor.uc.thrift.APIMessageId;
import com.sellelor.uc.thrift.APIOAContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

import org.json.JSONObject;

/**
 * 任务和汇报任务列表页面
 *
 */
@NBSInstrumented
public class BBSMyTaskListActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
		PullToRefreshBase.OnRefreshListener2
{
	private static final String TAG = "BBSMyTaskListActivity";
	public NBSTraceUnit _nbs_trace;
	/**
	 * hiddenBar is hidden when the search screen is opened and shown again in onResume for task
	 * feeds.
	 */
	private View backBtn, rightBtn, hiddenBar;
	private TextView titleTV, tvNum;
	private EditText searchTV;
	private PullToRefreshListView pullView;
	/**
	 * Same object as this; used as the Context for inflating the header and for error reporting
	 * from tasks.
	 */
	private Context instance;
	private ListView dataListView;
	private ViewGroup searchBar;
	private BBSMyTaskListAdapter adapter;
	/**
	 * Registered in registerReceiver and unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver;

	private String feed_type; // bbs动态类别
	private int bbsBoardId; // 动态沟通组Id
	private int groupId; // 部门Id
	private String bbsBoardName; // 动态沟通组名称
	/**
	 * Entry row to the task message list; initView makes it visible and onClick handles taps on
	 * it.
	 */
	private RelativeLayout rlMyTask;

	/**
	 * The order of steps matters. initListener creates the adapter before initData calls
	 * setShowTime and starts loads. bbsBoardId stays 0 until initData reads the extras, so the
	 * receiver's board checks only become meaningful after that.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_bbs_task_list);
		instance = this;
		initView();
		initListener();
		registerReceiver();
		initData();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	/**
	 * The search bar is inflated and added as a list header, so every list position is one ahead
	 * of its adapter index.
	 */
	private void initView()
	{
		pullView = (PullToRefreshListView)findViewById(R.id.bbs_board_listview);
		dataListView = pullView.getRefreshableView();
		dataListView.setDivider(null);
		titleTV = (TextView)findViewById(R.id.tv_title);
		backBtn = findViewById(R.id.iv_back);
		tvNum = (TextView)findViewById(R.id.tv_num);
		rlMyTask = (RelativeLayout)findViewById(R.id.rl_my_task);
		rlMyTask.setVisibility(View.VISIBLE);

		searchBar = (ViewGroup)LayoutInflater.from(instance).inflate(R.layout.common_search_bar, null);
		hiddenBar = searchBar.findViewById(R.id.hidden_bar);
		searchTV = (EditText)(EditText)searchBar.findViewById(R.id.common_search_btn);
		searchTV.setHint(R.string.uc_bbs_search_tasks_hint);
		// TYPE_NULL keeps the soft keyboard from opening, so a tap on the field acts like a button
		// that opens the search screen.
		searchTV.setInputType(InputType.TYPE_NULL);
		// The header is added before initListener calls setAdapter, which older Android releases
		// require for addHeaderView.
		dataListView.addHeaderView(searchBar);
	}

	/**
	 * The activity itself serves as the click, scroll and pull-to-refresh listener. The adapter
	 * starts with a null data set and is filled by the first TASK_TYPE_INIT result.
	 */
	private void initListener()
	{
		searchBar.setOnClickListener(this);
		searchTV.setOnClickListener(this);
		pullView.setOnRefreshListener(this);
		backBtn.setOnClickListener(this);
		rlMyTask.setOnClickListener(this);
		adapter = new BBSMyTaskListAdapter(this, null);
		dataListView.setAdapter(adapter);
		dataListView.setOnScrollListener(this);
		searchBar.setOnClickListener(this);
	}

	/**
	 * One receiver handles eight actions, each registered with the same filter URL built from the
	 * apply session type; onReceive tells them apart by action.
	 */
	private void registerReceiver()
	{
		receiver = new BBSBroadCastReceiver();
		String filterUrl =
				new StringBuffer().append("gnet://com.sellelor.uc/message/").append(Constants.SESSION_TYPE_APPLY).append("/")
						.append("10488557").toString();
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.newmsg", filterUrl);
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsAckMsg", filterUrl);
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsBoardEditMsg", filterUrl);
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsDelMsg", filterUrl);
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsTaskAddMsg", filterUrl);
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsTaskReplyUpdateMsg", filterUrl);
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsTaskUpdateMsg", filterUrl);
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsDestroyMsg", filterUrl);
	}

	/**
	 * Missing extras give 0 for both ids and null for the name and feed type. A positive group id
	 * selects the fixed board title; otherwise the board name is shown.
	 */
	private void initData()
	{
		bbsBoardId = getIntent().getIntExtra("extra_bbs_board_id", 0);
		bbsBoardName = getIntent().getStringExtra("extra_bbs_board_name");
		feed_type = getIntent().getStringExtra("extra_bbs_feed_type");
		groupId = getIntent().getIntExtra("group_id", 0);
		if (groupId > 0)
		{
			titleTV.setText(getString(R.string.uc_chat_bbs_bbs_title));
		}
		else
		{
			titleTV.setText(bbsBoardName);
		}

		// 任务类型显示搜索栏，不显示时间
		if ("task".equals(feed_type))
		{
			searchBar.setVisibility(View.VISIBLE);
			adapter.setShowTime(false);
		}

		// The two tasks are independent, and each handles only its own result, so neither depends
		// on the other finishing first.
		executeTask(DataLoadTask.TASK_TYPE_INIT);
		executeTask(DataLoadTask.TASK_TYPE_TODO_COUNT);
	}

	/**
	 * Dispatches on the clicked view's id. The tracing enter and exit calls wrap every branch.
	 */
	@Override
	public void onClick(View v)
	{

		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if (id == R.id.iv_back)
		{
			onBackPressed();
		}
		else if (id == R.id.common_search_bar || id == R.id.common_search_btn)
		{
			// 跳转到搜索页面
			hiddenBar.setVisibility(View.GONE);
			// Passes the group, feed type and board on, so the search screen is scoped to what
			// this list shows.
			Intent tmpIntent = new Intent(this, BBSSearchActivity.class);
			tmpIntent.putExtra("extra_group_id", groupId);
			tmpIntent.putExtra("extra_bbs_feed_type", feed_type);
			tmpIntent.putExtra("extra_bbs_board_id", bbsBoardId);
			startActivity(tmpIntent);
		}
		else if (id == R.id.rl_my_task)
		{
			// Always opens the message list with feed type "task" and a fixed title, whatever this
			// screen's own feed_type is.
			Intent intent = new Intent(this, BBSMsgListActivity.class);
			intent.putExtra("extra_bbs_board_id", bbsBoardId);
			intent.putExtra("extra_bbs_board_name", getString(R.string.bbs_task_msg_title));
			intent.putExtra("extra_bbs_feed_type", "task");
			startActivity(intent);
		}
		NBSActionInstrumentation.onClickEventExit();
	}
	
	/**
	 * Only task feeds act here. A clickedFeedId of -1 means no item is waiting to be refreshed
	 * after the user returns from it.
	 */
	@Override
	protected void onResume()
	{
		NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
		super.onResume();
		LogUtil.d(TAG, "onResume");
		// 如果当前点击了消息的跳转, 则更新相应的动态沟通组类别
		if ("task".equals(feed_type))
		{
			if (adapter.clickedFeedId != -1)
			{
				executeTask(DataLoadTask.TASK_TYPE_REFRESH_SPECIFIED);
			}
			hiddenBar.setVisibility(View.VISIBLE);
		}
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// NOOP
	}

	/**
	 * Stores the new scroll state on the adapter. When caching is on and a fling ends, the
	 * currently visible rows are rebuilt so their content is drawn in full again.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{

		int preState = adapter.scrollState;
		adapter.scrollState = scrollState;
		if (adapter.useCache)
		{

			// 取消快速查找模式先恢复IconBox
			if (preState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
					&& scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
			{

				// List positions count the search bar header as row 0, so the first visible row
				// sits at adapter index position - 1. The last position is shifted the same way and
				// clamped to the adapter's last index. With first visible 3, last 8 and 6
				// items, rows 2 through 5 are rebuilt.
				int fromIndex = dataListView.getFirstVisiblePosition() - 1;
				int toIndex = dataListView.getLastVisiblePosition() - 1;

				// Clamps the first index to 0 for when the header row itself is the first visible
				// position.
				if (fromIndex < 0)
				{
					fromIndex = 0;
				}
				// Clamps the last index to the adapter's last item for when a footer row is
				// visible.
				if (toIndex >= adapter.getCount())
				{
					toIndex = adapter.getCount() - 1;
				}

				for (int i = fromIndex; i <= toIndex; i++)
				{
					// Rebinds item i into the view stored for that index in adapter.link, with no
					// parent given.
					adapter.getView(i, adapter.link[i], null);
				}
			}
		}

	}


	/**
	 * Builds a new task for each call because an AsyncTask instance can run only once; params are
	 * handed on to doInBackground.
	 */
	private void executeTask(int taskType, Object... params)
	{
		new DataLoadTask(taskType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
	}

	/**
	 * Reloads the first page from scratch; a non-empty result replaces the whole data set.
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView)
	{
		LogUtil.i(TAG, "onPullDownToRefresh");
		executeTask(DataLoadTask.TASK_TYPE_INIT);
	}

	/**
	 * Pages toward older feeds using the last listed item's feed id as the end bound. For example,
	 * if the last item's feed id is 500, a history task asks for up to 12 feeds with 500 as the
	 * end feed id.
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView)
	{
		LogUtil.i(TAG, "onPullUpToRefresh->");
		List<Message> dataSet = adapter.getDataList();
		if (dataSet != null && !dataSet.isEmpty())
		{
			Message lastMsg = dataSet.get(dataSet.size() - 1);
			long feedID = BBSUtil.getFeedIDByMsg(lastMsg);
			LogUtil.d(TAG, "onScrollStateChanged-> first msg = %s", lastMsg);
			// A feed id of 0 or less cannot bound the request, so the spinner is stopped here
			// instead of being left running.
			if (feedID > 0)
			{
				executeTask(DataLoadTask.TASK_TYPE_HISTORY, feedID);
			}
			else
			{
				LogUtil.w(TAG, "onScrollStateChanged->not found bbsId by msg: %s", feedID);
				pullView.onRefreshComplete();
			}
		}
		else
		{
			// With nothing listed there is no bound to page from, so the pull ends at once.
			pullView.onRefreshComplete();
		}
	}
	
	/**
	 * One instance per request. taskType picks both the request in doInBackground and the handler
	 * in handleResult, and the task reads the activity's board, group and feed-type fields
	 * directly.
	 */
	private class DataLoadTask extends AsyncTask<Object, Integer, ReturnMessage>
	{
		private int taskType;
		/**
		 * -1 means no feed id. It is set only by the refresh-specified branch on the worker thread
		 * and read afterward in handleSpecifiedResult on the UI thread.
		 */
		private long targetFeedId = -1;
		public static final int TASK_TYPE_INIT = 1;
		public static final int TASK_TYPE_HISTORY = 2;
		public static final int TASK_TYPE_BATCH_ACKREAD = 3;
		public static final int TASK_TYPE_REFRESH_SPECIFIED = 4;
		public static final int TASK_TYPE_ADD_SPECIFIED = 5;
		public static final int TASK_TYPE_TODO_COUNT = 6;

		public DataLoadTask(int taskType)
		{
			this.taskType = taskType;
		}

		/**
		 * Runs off the UI thread and returns the client's or manager's ReturnMessage. Unknown task
		 * types produce a ReturnMessage built with -1.
		 */
		@Override
		protected ReturnMessage doInBackground(Object... params)
		{
			ReturnMessage rm;
			switch (taskType)
			{
				case TASK_TYPE_INIT:
					// First page: both bounds are 0 and the page size is 12.
					rm =
						UCAppcenterClient.getInstance().requestFeedList(bbsBoardId, groupId, feed_type, 0, 0,
								12);
					break;
				case TASK_TYPE_HISTORY:
					// params[0] must be a Long, as autoboxed from the long feed id in
					// onPullUpToRefresh; any other type throws ClassCastException.
					long endFeedId = (Long)params[0];
					rm =
						UCAppcenterClient.getInstance().requestFeedList(bbsBoardId, groupId, feed_type, 0, endFeedId,
								12);
					break;
				case TASK_TYPE_BATCH_ACKREAD:
					rm = BBSManager.getInstance().batchAckRead(bbsBoardId);
					break;
				case TASK_TYPE_REFRESH_SPECIFIED:
					// A feed id passed as a Long is refreshed as given; otherwise clickedFeedId is
					// checked again here because a finished refresh may have reset it to -1 after
					// this task was queued.
					targetFeedId = params.length > 0 ? (Long)params[0] : adapter.clickedFeedId;
					if (targetFeedId != -1)
					{
						// The long feed id is narrowed to int for requestFeed, so ids outside the
						// int range wrap.
						rm = UCAppcenterClient.getInstance().requestFeed(bbsBoardId, groupId, feed_type, (int) targetFeedId);
					}
					else
					{
						rm = new ReturnMessage(-1);
					}
					break;
				case TASK_TYPE_ADD_SPECIFIED:
					// Unlike the history and refresh branches, this one expects params[0] to be an
					// Integer.
					int feedId = (Integer)params[0];
					rm = UCAppcenterClient.getInstance().requestFeed(bbsBoardId, groupId, feed_type, feedId);
					break;
				case TASK_TYPE_TODO_COUNT:
					// Asks the manager for the board's to-do count; its handler expects an Integer
					// body.
					rm = BBSManager.getInstance().getTaskTodoCount(bbsBoardId);
					break;
				default:
					LogUtil.e(TAG, "DataLoadTask->doInBackground->unknown taskType: %d", taskType);
					rm = new ReturnMessage(-1);
					break;
			}

			return rm;
		}

		/**
		 * Runs on the UI thread after doInBackground, so every handler below may touch views and
		 * the adapter.
		 */
		@Override
		protected void onPostExecute(ReturnMessage rm)
		{
			handleResult(rm);
			super.onPostExecute(rm);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		/**
		 * Stops a running pull spinner so a cancelled load does not leave the header stuck.
		 */
		@Override
		protected void onCancelled()
		{
			restorePullUI(false);
			super.onCancelled();
		}

		/**
		 * Success dispatches on taskType. On failure the error code goes to ErrorHandler and the
		 * spinner is stopped without an update time.
		 */
		private void handleResult(ReturnMessage rm)
		{
			if (adapter == null)
			{
				LogUtil.w(TAG, "handleResult->invalid adapter null, maybe activity has beem destroyed");
			}
			else if (rm.isSuccessFul())
			{
				switch (taskType)
				{
					case TASK_TYPE_INIT:
						List<Message> dataList = (List<Message>)rm.body;
						handleInitResult(dataList);
						// Once a first page is shown, the whole board is acknowledged as read in a
						// follow-up task.
						executeTask(DataLoadTask.TASK_TYPE_BATCH_ACKREAD);
						break;
					case TASK_TYPE_HISTORY:
						dataList = (List<Message>)rm.body;
						handleHistoryResult(dataList);
						break;
					case TASK_TYPE_BATCH_ACKREAD:
						LogUtil.i(TAG, "hanldeResult->batch ack read success, boardId = %d", bbsBoardId);
						break;
					case TASK_TYPE_REFRESH_SPECIFIED:
						dataList = (List<Message>)rm.body;
						handleSpecifiedResult(dataList);
						break;
					case TASK_TYPE_ADD_SPECIFIED:
						dataList = (List<Message>)rm.body;
						handleAddResult(dataList);
						break;
					case TASK_TYPE_TODO_COUNT:
						int unreadCount = (Integer)rm.body;
						handleTaskTodoCount(unreadCount);
						break;
					default:
						// A type not listed above only ends the pull.
						restorePullUI(false);
						break;
				}
			}
			else
			{
				LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rm.errorCode);
				ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
				restorePullUI(false);
			}

		}

		/**
		 * Replaces the single returned feed in place, keeping its list position. The index comes
		 * from getItemByFeedId followed by indexOf. If the item is no longer listed, for instance
		 * after a reload, the index is negative and nothing changes.
		 */
		private void handleSpecifiedResult(List<Message> dataList)
		{
			if (dataList != null && !dataList.isEmpty())
			{
				// modify adapter dataSet
				Message msg = dataList.get(0); // only one
				LogUtil.i(TAG, "handleSpecifiedResult-> msg = " + msg.toString());
				long feedId = BBSUtil.getFeedIDByMsg(msg);
				// Replace only if the returned feed is the one this task requested.
				if (targetFeedId == feedId)
				{
					int index =
								adapter.getDataList().indexOf(adapter.getItemByFeedId(targetFeedId));
					if (index >= 0)
					{
						adapter.replace(index, msg);
					}
				}
				else
				{
					LogUtil.i(TAG, "handleSpecifiedResult->not the same feedId");
				}
			}
			else
			{
				LogUtil.i(TAG, "handleSpecifiedResult->dataList isEmpty or null");
			}
			// Reset on every outcome while the marker still holds this task's feed id, so onResume
			// refreshes again only after a new click or update sets a feed id.
			if (adapter.clickedFeedId == targetFeedId)
			{
				adapter.clickedFeedId = -1; // reset value
			}
		}

		/**
		 * Puts the newly fetched feed at the top of the list, then acknowledges the board as read.
		 * An empty or null result changes nothing.
		 */
		private void handleAddResult(List<Message> dataList)
		{
			if (dataList != null && !dataList.isEmpty())
			{
				Message msg = dataList.get(0); // only one
				adapter.add(0, msg);
				executeTask(DataLoadTask.TASK_TYPE_BATCH_ACKREAD);
			}
		}

		/**
		 * The data set is replaced only when the result has items. An empty reload keeps the old
		 * items on screen and ends the pull without an update time.
		 */
		private void handleInitResult(List<Message> dataList)
		{
			if (dataList != null && !dataList.isEmpty())
			{
				adapter.setDataSet(dataList);
				restorePullUI(true);
			}
			else
			{
				restorePullUI(false);
			}
		}

		/**
		 * Hands older feeds to adapter.insert. The pull always ends without the update-time tip,
		 * even when nothing came back.
		 */
		private void handleHistoryResult(List<Message> dataList)
		{
			if (dataList != null && !dataList.isEmpty())
			{
				adapter.insert(dataList);
			}
			restorePullUI(false);
		}

		/**
		 * Acts only while a pull is in progress, so loads started by broadcasts or onResume leave
		 * the header untouched. On success the header shows the formatted last-update time.
		 */
		private void restorePullUI(boolean refreshSuccess)
		{
			if (pullView.isRefreshing())
			{
				if (refreshSuccess)
				{
					String tip =
							getString(R.string.pulltorefresh_last_update_time, DateUtil.getPullUpdateTimeStr());
					pullView.onRefreshComplete(tip);
				}
				else
				{
					pullView.onRefreshComplete();
				}
			}
		}
	}

	/**
	 * Drives the badge. For example, 0 or less makes it invisible while keeping its layout space,
	 * 42 shows "42" at size 11, and 150 shows "99+" at the smaller size 9 so it fits.
	 */
	private void handleTaskTodoCount(int unreadCount)
	{
		if (unreadCount <= 0)
		{
			tvNum.setVisibility(View.INVISIBLE);
		}
		else
		{
			tvNum.setVisibility(View.VISIBLE);
			if (unreadCount > 99)
			{
				tvNum.setText("99+");
				tvNum.setTextSize(9);
			}
			else
			{
				tvNum.setText(String.valueOf(unreadCount));
				tvNum.setTextSize(11);
			}
		}
	}

	/**
	 * Unregistering stops further broadcasts from starting tasks for this screen.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LogUtil.i(TAG, "onDestroy");
		BroadcastUtil.unregisterReceiver(receiver);
	}

	/**
	 * Each branch reads the Message from the "extra_message" extra and acts only when its board id
	 * matches this screen's board. The "del" and "board edit" actions are received but not
	 * handled.
	 */
	@NBSInstrumented
	private class BBSBroadCastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtil.i(TAG, "onReceive->action = %s", intent.getAction());

			// Task feeds reload the whole first page. Other feed types prepare the message's
			// comment flag, insert it at the top and acknowledge the board as read.
			if ("com.sellelor.uc.action.newmsg".equalsIgnoreCase(intent.getAction()))
			{
				Message msg = (Message)intent.getSerializableExtra("extra_message");
				int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
				// 是新的bbs消息需要处理
				if (boardId == bbsBoardId && msg.protocolid == APIMessageId.OA.getValue()
						&& (msg.content instanceof APIOAContent))
				{
					if ("task".equals(feed_type))
					{
						executeTask(DataLoadTask.TASK_TYPE_INIT);
					}
					else
					{
						BBSUtil.buildCommentEnableValue((APIOAContent)msg.content);
						adapter.add(0, msg);
						executeTask(DataLoadTask.TASK_TYPE_BATCH_ACKREAD);
					}
					LogUtil.i(TAG, "onReceive->add new msg to bbs ui: %s", msg);
				}
			}
			else if ("com.sellelor.uc.action.bbsAckMsg".equalsIgnoreCase(intent.getAction()))
			{

				Message msg = (Message)intent.getSerializableExtra("extra_message");
				int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
				// 是msgAck 消息需要处理
				if (boardId == bbsBoardId && msg.protocolid == APIMessageId.Customized.getValue())
				{
					// The feed id from the acknowledgement finds the matching listed item. Only
					// that item's state changes before the list is redrawn.
					long bbsId = BBSUtil.getFeedIDByMsg(msg);

					Message bbsMsg = adapter.getItemByFeedId(bbsId);
					if (bbsMsg != null)
					{
						// 4-READ
						bbsMsg.state = 4;
						adapter.notifyDataSetChanged();
						LogUtil.i(TAG, "onReceive->update msg state read: %s", bbsMsg);
					}
					else
					{
						LogUtil.i(TAG, "onReceive->not found msg by bbsID = %d", bbsId);
					}
				}
			}
			else if ("com.sellelor.uc.action.bbsDelMsg".equalsIgnoreCase(intent.getAction()))
			{
				// 无需处理
			}
			else if ("com.sellelor.uc.action.bbsDestroyMsg".equalsIgnoreCase(intent.getAction()))
			{
				Message msg = (Message)intent.getSerializableExtra("extra_message");
				int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
				// A destroy event on this board reloads the list and recounts the to-do items.
				if (boardId == bbsBoardId)
				{
					executeTask(DataLoadTask.TASK_TYPE_INIT);
					executeTask(DataLoadTask.TASK_TYPE_TODO_COUNT);
				}

			}
			else if ("com.sellelor.uc.action.bbsBoardEditMsg".equalsIgnoreCase(intent.getAction()))
			{
				// 无需处理
			}
			else if ("com.sellelor.uc.action.bbsTaskAddMsg".equalsIgnoreCase(intent.getAction()))
			{
				Message msg = (Message)intent.getSerializableExtra("extra_message");
				int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
				// data3 holds a JSON object. If an item with the same bbs_id is already listed, it
				// is refreshed by its feed id, passed as a Long. Otherwise the feed is fetched by
				// feed_id and added at the top, and the to-do count is refreshed in both cases.
				if (boardId == bbsBoardId && msg.content instanceof APICustomizedContent)
				{
					APICustomizedContent content = (APICustomizedContent)msg.content;
					if (!TextUtils.isEmpty(content.data3))
					{
						try
						{
							JSONObject oraw = NBSJSONObjectInstrumentation.init(content.data3);
							BBSInfo bbsInfo = new BBSInfo();
							bbsInfo.board_id = oraw.optInt("board_id");
							bbsInfo.bbs_id = oraw.optInt("bbs_id");
							bbsInfo.feed_id = oraw.optInt("feed_id");
							// id takes the same value as feed_id.
							bbsInfo.id = bbsInfo.feed_id;
							bbsInfo.feed_type = oraw.optString("feed_type");
							Message tempMsg = adapter.getItemByBBSId(bbsInfo.bbs_id);
							if (tempMsg != null)
							{
								executeTask(DataLoadTask.TASK_TYPE_REFRESH_SPECIFIED, BBSUtil.getFeedIDByMsg(tempMsg));
							}
							else
							{
								executeTask(DataLoadTask.TASK_TYPE_ADD_SPECIFIED, bbsInfo.feed_id);
							}

							executeTask(DataLoadTask.TASK_TYPE_TODO_COUNT);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else if ("com.sellelor.uc.action.bbsTaskReplyUpdateMsg".equalsIgnoreCase(intent.getAction()))
			{
				Message msg = (Message)intent.getSerializableExtra("extra_message");
				int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
				// A reply update changes only the to-do count, not any listed item.
				if (boardId == bbsBoardId && msg.content instanceof APICustomizedContent
						&& msg.protocolid == APIMessageId.Customized.getValue())
				{
					executeTask(DataLoadTask.TASK_TYPE_TODO_COUNT);
					LogUtil.i(TAG, "onReceive->update msg unread count");
				}
			}
			else if ("com.sellelor.uc.action.bbsTaskUpdateMsg".equalsIgnoreCase(intent.getAction()))
			{
				Message msg = (Message)intent.getSerializableExtra("extra_message");
				int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
				// The count is refreshed first, then the listed item whose bbs_id is read from
				// data1 is re-fetched. Nothing is re-fetched when that item is not listed.
				if (boardId == bbsBoardId && msg.content instanceof APICustomizedContent
						&& msg.protocolid == APIMessageId.Customized.getValue())
				{
					executeTask(DataLoadTask.TASK_TYPE_TODO_COUNT);
					LogUtil.i(TAG, "onReceive->update msg unread count");
					APICustomizedContent content = (APICustomizedContent)msg.content;
					int bbsId = JSONUtil.getIntValueByKey(content.data1, "bbs_id");
					Message tempMsg = adapter.getItemByBBSId(bbsId);
					if (tempMsg != null)
					{
						executeTask(DataLoadTask.TASK_TYPE_REFRESH_SPECIFIED, BBSUtil.getFeedIDByMsg(tempMsg));
					}
				}
			}

		}
	}

	/**
	 * Records the key press for tracing, then falls back to default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Restart tracing calls wrap the superclass call.
	 */
	@Override
	protected void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();

	}

	/**
	 * Reports the start to the tracing state monitor before the superclass runs.
	 */
	@Override
	protected void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	/**
	 * Reports the stop to the tracing state monitor before the superclass runs.
	 */
	@Override
	protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
		super.onStop();

	}
}
