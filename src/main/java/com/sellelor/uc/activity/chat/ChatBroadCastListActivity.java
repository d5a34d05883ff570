/*
 * Shows one group's feed posts in a pull-to-refresh list and keeps the list current. Each load
 * runs as a new DataLoadTask on a shared thread pool: a first page of eight, older pages bounded
 * by the last row's feed id, and single-feed refreshes whose result replaces one row. MyAdapter's
 * data list, clickedInfo and clickIndex are shared by item clicks, the broadcast receiver and the
 * tasks, and the refresh path depends on them being set before the task runs. BBSBroadCastReceiver
 * inserts newly posted feeds, refreshes rows after read receipts and removes deleted feeds.
 */
package com.sellelor.uc.activity.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSInfo;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.msgmgr.ComplexViewEngine;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.appcenter.UCAppcenterClient;
import com.sellelor.uc.thrift.APITextDetailType;
import com.sellelor.uc.thrift.TextContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class ChatBroadCastListActivity extends BaseActivity implements View.OnClickListener
{
	private static final String TAG = "ChatBroadCastListActivity";
	
	public NBSTraceUnit _nbs_trace;
	/**
	 * Identity of the chat session, set in initData; every feed request uses it, and broadcasts
	 * for any other group are ignored by comparing against it.
	 */
	private int groupId;
	private ChatRoomSession chatSession;
	private PullToRefreshListView dataListView;
	private MyAdapter adapter;
	private TextView titleTV;
	private View backBtn;
	/**
	 * Passed unchanged to every feed request; it is null when the intent lacks the extra.
	 */
	private String feed_type;
	private BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_bbs_list);
		// initListener needs the views found here. initData must run before registerReceiver
		// because registration reads chatSession, which initData sets; otherwise the new-message
		// receiver would not be registered.
		initView();
		initListener();
		initData();
		registerReceiver();
		NBSAppInstrumentation.activityCreateEndIns();
	}
	
	private void initView()
	{
		dataListView = (PullToRefreshListView)findViewById(R.id.chat_bbs_listview);
		titleTV = (TextView)findViewById(R.id.common_title_tv);
		backBtn = findViewById(R.id.common_back_btn);
		backBtn.setVisibility(View.VISIBLE);
	}
	
	private void initListener()
	{
		backBtn.setOnClickListener(this);
		
		// The adapter must exist before initData starts the first load, since onPostExecute writes
		// into it.
		adapter = new MyAdapter();
		dataListView.setAdapter(adapter);
		dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				NBSActionInstrumentation.onItemClickEnter(view, position, this);
				// The refreshable list can carry header rows, so the list position is shifted by
				// their count to index the adapter's data; with one header, position 1 maps to
				// item 0.
				position = position - ((ListView)dataListView.getRefreshableView()).getHeaderViewsCount();
				final Message msg = adapter.getItem(position);
				final BBSInfo bbsInfo = (BBSInfo)msg.content;
				// Remembered so the refresh task refetches this feed and handleSpecifiedResult can
				// replace exactly this row.
				adapter.clickedInfo = msg;
				adapter.clickIndex = adapter.getData().indexOf(msg);
				try
				{
					JSONObject jsonObject = NBSJSONObjectInstrumentation.init(bbsInfo.customizedData);
					boolean isBrowser = jsonObject.optInt("is_browser", 0) == 1;
					// When customizedData has no is_auth key, isAuth defaults to true.
					boolean isAuth = jsonObject.optInt("is_auth", 1) == 1;
					if (isBrowser)// 是否由外部浏览器打开，0:否，1:是，默认为0
					{
						UserInfo user = MyApplication.getInstance().getUserInfo();
						if (null == user)
						{
							LogUtil.w(TAG, "onItemClick->load by outside browser error, user is null!");
							NBSActionInstrumentation.onItemClickExit();
							return;
						}
						
						// The external URL carries the logged-in account and session id; the
						// fourth argument is true when detailAuth is 0.
						String url = Constants.getAppPageUrl(bbsInfo.detailURL, user.userAccount, user.loginSessionID, (byte)bbsInfo.detailAuth == 0, groupId, isAuth);
						LogUtil.i(TAG, "onItemClick->load by outside browser, app url:%s", url);
						
						Uri uri = Uri.parse(url);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}else
					{
						// In-app path: the detail screen gets the URL type, the app id derived
						// from the message and the parsed isAuth flag.
						int appId = ComplexViewEngine.getAppIdByMsg(msg);
						IntentUtil.showAppMsgDetailUI(ChatBroadCastListActivity.this, null, (byte)APITextDetailType.URLType.getValue(), bbsInfo.detailURL, (byte)bbsInfo.detailAuth, appId, null, bbsInfo.feed_type, groupId, isAuth);
					}
				}catch (JSONException e)
				{// 解析特殊数据json格式不正确情况下，load当前URL by bee browser
					LogUtil.i(TAG, "onItemClick-> parse customizedData to json error, load url by bee browser");
					int appId = ComplexViewEngine.getAppIdByMsg(msg);
					// With no parsed flags, isAuth falls back to true, the same as the is_auth
					// default.
					IntentUtil.showAppMsgDetailUI(ChatBroadCastListActivity.this, null, (byte)APITextDetailType.URLType.getValue(), bbsInfo.detailURL, (byte)bbsInfo.detailAuth, appId, null, bbsInfo.feed_type, groupId, true);
				}
				NBSActionInstrumentation.onItemClickExit();
			}
		});
		
		dataListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
			@Override
			public void onRefresh(PullToRefreshBase refreshView)
			{
				// Pulling loads older posts: the last row's feed id becomes the end bound of the
				// history request. With no rows yet, the first page is requested instead.
				int lastIndex = adapter.getCount() - 1;
				if (lastIndex >= 0)
				{
					Message msg = adapter.getItem(lastIndex);
					long feedId = BBSUtil.getFeedIDByMsg(msg);
					executeTask(DataLoadTask.TASK_TYPE_HISTORY, feedId);
				}else
				{
					executeTask(DataLoadTask.TASK_TYPE_INIT);
				}
			}
		});
	}
	
	private void registerReceiver()
	{
		receiver = new BBSBroadCastReceiver();
		// Read-receipt and delete broadcasts are filtered by this fixed apply-session URL.
		// New-message broadcasts are filtered by this chat session's URL, built from its
		// conversation type and id.
		String notifyUrl = "gnet://com.sellelor.uc/message/" + Constants.SESSION_TYPE_APPLY + "/10488557";
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsAckMsg", notifyUrl);
		BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsDelMsg", notifyUrl);

		if (chatSession != null)
		{
			String url = "gnet://com.sellelor.uc/message/" + chatSession.conversationType + "/" + chatSession.getIdentifyFromChatSessionID();
			BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.newmsg", url);
		}
	}
	
	private void initData()
	{
		feed_type = getIntent().getStringExtra("extra_bbs_feed_type");
		chatSession = (ChatRoomSession)getIntent().getSerializableExtra("extra_session_info");
		// The activity requires the session extra, because the group id is derived from it here.
		groupId = chatSession.getIdentifyFromChatSessionID();
		
		titleTV.setText(getString(R.string.chat_option_group_bbs));
		executeTask(DataLoadTask.TASK_TYPE_INIT);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The receiver was registered in onCreate, so it is unregistered here, once the activity
		// is going away.
		BroadcastUtil.unregisterReceiver(receiver);
	}
	
	@Override
	public void onClick(View v)
	{
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if (id == R.id.common_back_btn)
		{
			finish();
		}
		NBSActionInstrumentation.onClickEventExit();
	}
	
	/**
	 * A fresh task is created per call because an AsyncTask instance can run only once. Tasks
	 * share the pool, so several may be in flight and finish in any order.
	 */
	private void executeTask(int taskType, Object... param)
	{
		new DataLoadTask(taskType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, param);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onRestart()
	{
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
	
	private class DataLoadTask extends AsyncTask<Object, Integer, ReturnMessage>
	{
		private int taskType;
		/**
		 * Index of the row matched during a receipt refresh. It stays -1 when nothing matched or
		 * when the clicked-row path ran.
		 */
		private int refreshIndex = -1;
		/**
		 * Returned when a task does no request, such as a receipt that matches no row.
		 * onPostExecute compares by identity so that no error is reported for it.
		 */
		private final ReturnMessage ignoredResult = new ReturnMessage(-1);
		public static final int TASK_TYPE_INIT = 1;// 首次初始化
		public static final int TASK_TYPE_HISTORY = 2;// 加载历史
		public static final int TASK_TYPE_BATCH_ACKREAD = 3;// 批量更新已读
		public static final int TASK_TYPE_REFRESH_SPECIFIED = 4; // 更新指定消息（该消息已经在当前列表中）
		public static final int TASK_TYPE_ADD_SPECIFIED = 5;// 获取指定消息
		
		public DataLoadTask(int taskType)
		{
			this.taskType = taskType;
		}
		
		@Override
		protected ReturnMessage doInBackground(Object... params)
		{
			ReturnMessage rm = ignoredResult;
			switch (taskType)
			{
				case TASK_TYPE_INIT:
					int requestLen = 8;// 初始化request消息数量
					rm = UCAppcenterClient.getInstance().requestFeedList(0, groupId, feed_type, 0L, 0L, requestLen);
					break;
				
				case TASK_TYPE_HISTORY:
					long startTime = 0;
					// params[0] must be a Long: the feed id boxed by onRefresh, used as the end
					// bound with a start of 0.
					long endTime = (Long)params[0];
					rm = UCAppcenterClient.getInstance().requestFeedList(0, groupId, feed_type, startTime, endTime, 8);
					break;
				
				case TASK_TYPE_ADD_SPECIFIED:
					// params[0] must be an Integer feed id.
					int feedId = (Integer)params[0];
					rm = UCAppcenterClient.getInstance().requestFeed(0, groupId, feed_type, feedId);
					break;
				
				case TASK_TYPE_REFRESH_SPECIFIED:
					
					// 优先刷新点击的条目
					if (adapter.clickedInfo != null)
					{// 点击查看执行刷新
						// A row the user opened, or a just-received post, takes priority. Its feed
						// id is refetched and any broadcast params are ignored.
						int id = (int)BBSUtil.getFeedIDByMsg(adapter.clickedInfo);
						rm = UCAppcenterClient.getInstance().requestFeed(0, groupId, feed_type, id);
					}else
					{// 收到广播执行刷新
						// Receipt path: params hold the receipt and a snapshot of the shown rows.
						// If either is missing, the ignored result is returned.
						Message msg = (Message)params[0];
						@SuppressWarnings("unchecked")
						List<Message> shown = (List<Message>)params[1];
						if (msg == null || shown == null)
						{
							break;
						}

						String gid = BBSUtil.getPropertyByMsg(msg, "discuss_id");
						// The receipt's group, parsed from its discuss_id property, must equal
						// this activity's group.
						if (groupId == StringUtil.parseStringToInt(gid))
						{
							long feed_id = BBSUtil.getBBSIdByMsg(msg);
							Iterator<Message> msgItr = shown.iterator();
							// Every feed with the same bbs_id is matched. If several match, the
							// last match sets refreshIndex and the request result.
							while (msgItr.hasNext())
							{
								Message m = msgItr.next();
								BBSInfo info = (BBSInfo)m.content;
								if (feed_id == info.bbs_id)
								{
									// The index is taken in the snapshot and applied to the live
									// list later by onPostExecute.
									refreshIndex = shown.indexOf(m);
									rm = UCAppcenterClient.getInstance().requestFeed(0, groupId, feed_type, (int)BBSUtil.getFeedIDByMsg(m));
								}
							}
						}
					}
					break;
				
				case TASK_TYPE_BATCH_ACKREAD:
					rm = BBSManager.getInstance().batchAckRead(0);
					break;
				
				default:
					break;
			}
			return rm;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(ReturnMessage rm)
		{
			// The pull indicator is reset after every task, whether or not a pull started it.
			dataListView.onRefreshComplete();
			if (rm.isSuccessFul())
			{
				List<Message> dataList = (List<Message>)rm.body;
				switch (taskType)
				{
					case TASK_TYPE_INIT:
						// An empty first page only shows the no-more toast and leaves the list
						// untouched.
						if (dataList == null || dataList.isEmpty())
						{
							PromptUtil.showToastMessage(getResources().getString(R.string.uc_no_more_bbs_msg), false);
						}else
						{
							adapter.setData(dataList);
							adapter.notifyDataSetChanged();
						}
						break;
					
					case TASK_TYPE_HISTORY:
						// Older posts are appended after the existing rows. If no list exists yet,
						// the page becomes the list.
						if (adapter.getData() != null)
						{
							if (!dataList.isEmpty())
							{
								adapter.getData().addAll(dataList);
							}else
							{
								PromptUtil.showToastMessage(getResources().getString(R.string.uc_no_more_bbs_msg), false);
							}
						}else
						{
							adapter.setData(dataList);
						}
						adapter.notifyDataSetChanged();
						break;
					
					case TASK_TYPE_REFRESH_SPECIFIED:
						// A receipt match overrides clickIndex so handleSpecifiedResult checks
						// that row. A match on the third shown row sets clickIndex to 2.
						if (refreshIndex >= 0)
						{
							adapter.clickIndex = refreshIndex;
						}
						handleSpecifiedResult(dataList);
						break;
					
					default:
						break;
				}
			}else
			{
				// A failed refresh still goes through handleSpecifiedResult so the click state is
				// cleared.
				if (taskType == TASK_TYPE_REFRESH_SPECIFIED)
				{
					handleSpecifiedResult(null);
				}
				if (rm != ignoredResult)
				{
					LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rm.errorCode);
					ErrorHandler.handleErrorCode(ChatBroadCastListActivity.this, rm.errorCode, null);
				}
			}
		}
		
		/**
		 * Replaces the row at clickIndex with the first fetched message only when both have the
		 * same feed id, so an index that no longer points at that feed changes nothing. The click
		 * state is reset on every call, whatever the outcome.
		 */
		private void handleSpecifiedResult(final List<Message> dataList)
		{
			if (dataList != null && !dataList.isEmpty())
			{
				Message msg = dataList.get(0);
				long bbsId = BBSUtil.getFeedIDByMsg(msg);
				if (adapter.clickIndex >= 0 && adapter.clickIndex < adapter.getCount())
				{
					Message m = adapter.getItem(adapter.clickIndex);
					long feedID = BBSUtil.getFeedIDByMsg(m);
					if (feedID == bbsId)
					{
						adapter.getData().set(adapter.clickIndex, msg);
						adapter.notifyDataSetChanged();
					}
				}
			}
			adapter.clickedInfo = null;
			adapter.clickIndex = -1;
		}
	}
	
	/**
	 * data stays null until the first page loads or a new feed arrives. getCount then returns 0,
	 * so getItem is not called.
	 */
	@NBSInstrumented
	private class MyAdapter extends BaseAdapter
	{
		private List<Message> data;
		public Message clickedInfo = null;
		public int clickIndex = -1;
		/**
		 * The date pattern comes from a string resource and is applied in getView to each row's
		 * created_at.
		 */
		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.uc_chat_bbs_time_format));
		
		@Override
		public int getCount()
		{
			return data != null ? data.size() : 0;
		}
		
		@Override
		public Message getItem(int position)
		{
			return data.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Rows are recycled: a new view is inflated only when none is offered, and its child
			// views are cached in a ViewHolder tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.chat_bbs_list_item, null);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.date = (TextView)convertView.findViewById(R.id.date);
				holder.content = (TextView)convertView.findViewById(R.id.content);
				holder.ivUnreadTip = (ImageView)convertView.findViewById(R.id.iv_unread_tip);
				
				convertView.setTag(holder);
			}else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			Message msg = getItem(position);
			BBSInfo info = (BBSInfo)msg.content;
			try
			{
				// Row fields come from the customizedData JSON. A missing title or description
				// gives an empty string, and a missing created_at gives 0, formatted as the epoch.
				JSONObject object = NBSJSONObjectInstrumentation.init(info.customizedData);
				holder.title.setText(object.optString("title"));
				String desc = object.optString("description");
				if (!TextUtils.isEmpty(desc))
				{
					holder.content.setText(desc);
					holder.content.setVisibility(View.VISIBLE);
				}else
				{
					holder.content.setVisibility(View.GONE);
				}
				holder.date.setText(format.format(new Date(object.optLong("created_at"))));
				int readStatus = object.optInt("read_status");
				// The unread dot shows when read_status is 0 or absent.
				holder.ivUnreadTip.setVisibility(readStatus != 0 ? View.INVISIBLE : View.VISIBLE);
			}catch (JSONException e)
			{
				e.printStackTrace();
				// Malformed JSON blanks the row's text instead of failing the whole list.
				holder.title.setText("");
				holder.date.setText("");
				holder.content.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		public List<Message> getData()
		{
			return data;
		}
		
		public void setData(List<Message> dataList)
		{
			// The reference is stored, not copied, so later add, set and remove calls through
			// getData change the adapter's own list.
			data = dataList;
			
		}
		
		class ViewHolder
		{
			TextView title, date, content;
			ImageView ivUnreadTip;
		}
	}
	
	@NBSInstrumented
	private class BBSBroadCastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtil.i(TAG, "onReceive->action = %s", intent.getAction());
			// Actions are matched case-insensitively against the three registered actions.
			if ("com.sellelor.uc.action.newmsg".equalsIgnoreCase(intent.getAction()))
			{// OA消息 requestFeed exe refresh
				Message msg = (Message)intent.getSerializableExtra("extra_message");
				// Other messages of the group, such as its notices, carry no feed.
				if (!(msg.content instanceof TextContent))
				{
					return;
				}
				TextContent tc = (TextContent)msg.content;
				try
				{
					// The text is JSON with detailURL, detailAuth and customizedData, which is
					// itself a JSON string. A missing key, including comment_enabled, throws
					// JSONException and the message is dropped.
					JSONObject json = NBSJSONObjectInstrumentation.init(tc.getText());
					String detailURL = json.getString("detailURL");
					JSONObject customData = NBSJSONObjectInstrumentation.init(json.getString("customizedData"));
					int detailAuth = json.getInt("detailAuth");
					
					BBSInfo info = new BBSInfo();
					// feed_id fills both id and feed_id, and becomes 0 when absent.
					info.id = customData.optInt("feed_id");
					info.feed_id = customData.optInt("feed_id");
					// The comment flag is appended as a query parameter: with comment_enabled 1
					// the URL ends in "&comment_enable=1".
					info.detailURL = detailURL + "&comment_enable=" + customData.getInt("comment_enabled");
					info.detailAuth = detailAuth;
					// Stored back as a string so getView and onItemClick can parse it again.
					info.customizedData = (!(customData instanceof JSONObject)) ? customData.toString() : NBSJSONObjectInstrumentation.toString(customData);
					
					Message tempMsg = new Message();
					tempMsg.content = info;
					
					// A post can arrive before any page has loaded, so an empty list is created
					// for it.
					if (adapter.getData() == null)
					{
						adapter.setData(new ArrayList<Message>());
					}
					// A placeholder at the top is marked as clicked, so the refresh task fetches
					// the full feed and handleSpecifiedResult replaces row 0 with it.
					adapter.getData().add(0, tempMsg);// add to header
					adapter.notifyDataSetChanged();
					adapter.clickIndex = 0;// onTop
					adapter.clickedInfo = tempMsg;
					executeTask(DataLoadTask.TASK_TYPE_REFRESH_SPECIFIED);
				}catch (JSONException e)
				{
					LogUtil.w(TAG, "receive invalid new oa msg", msg);
				}
			}else if ("com.sellelor.uc.action.bbsAckMsg".equalsIgnoreCase(intent.getAction()))
			{// 已读回执 requestFeed
				Message ackMsg = (Message)intent.getSerializableExtra("extra_message");
				// The receiver reads the live list here, and the copy made below is what the task
				// iterates.
				List<Message> shown = adapter.getData();
				// The receipt message is handed to the refresh task as params[0], and a copy of the
				// shown feeds, taken on the UI thread, as params[1].
				executeTask(DataLoadTask.TASK_TYPE_REFRESH_SPECIFIED, ackMsg, shown != null ? new ArrayList<Message>(shown) : null);
			}else if ("com.sellelor.uc.action.bbsDelMsg".equalsIgnoreCase(intent.getAction()))
			{// 删除动态 remove
				Message msg = (Message)intent.getSerializableExtra("extra_message");
				
				String gid = BBSUtil.getPropertyByMsg(msg, "discuss_id");
				// Deletes for other groups, or arriving before any list exists, are ignored.
				if (groupId == StringUtil.parseStringToInt(gid) && adapter.getData() != null)
				{
					long bbsId = BBSUtil.getBBSIdByMsg(msg);
					Iterator<Message> msgItr = adapter.getData().iterator();
					while (msgItr.hasNext())
					{
						Message m = msgItr.next();
						BBSInfo info = (BBSInfo)m.content;
						if (bbsId == info.bbs_id)
						{
							// Removing through the iterator lets the loop keep going, so every row
							// with a matching bbs_id is deleted.
							msgItr.remove();
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
