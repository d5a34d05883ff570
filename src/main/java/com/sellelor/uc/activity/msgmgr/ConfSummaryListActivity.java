/*
 * Shows the summaries of one conference passed in through the intent. onCreate reads the extras,
 * builds the list with an injected empty-state layout and a loading animation, and starts a
 * background query by event id and start time on a shared thread pool. It then registers one
 * receiver, which adds, removes or reloads summaries as broadcasts arrive; onDestroy unregisters
 * it. Query results reach the adapter through refreshList on the UI thread.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.ConfSummaryAdapter;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.ConfSummary;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class ConfSummaryListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "ConfSummaryListActivity";
	public NBSTraceUnit _nbs_trace;
	Context mInstance;
	ConfSummaryAdapter adapter;
	ImageView backButton;

	RelativeLayout mTieleLayout;
	ListView confSummaryLV;
	QuerySummaryListByConfIdTask curLoadTask;
	RelativeLayout loadingLayout;
	TextView confSummaryTitle;
	AnimationDrawable anim_2;
	List<ConfSummary> mList;
	Conference mConference;
    private View emptyLy;
	ViewGroup noConfSummaryLayoutGroup;
	boolean isRecurrent;
	BroadcastReceiver receiver;
	long discussionID;
	public static final int EVENT_INIT_LIST = 1;
	public static final int EVENT_PULL_DOWN_REFRESH = 2;
	public static final int EVENT_PULL_UP_REFRESH = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conf_summary);
		mInstance = ConfSummaryListActivity.this;
		// processExtraData has to come first: the adapter built in initViews takes isRecurrent,
		// and registerReceiver reads mConference.eventID, so the intent must carry the conference
		// extra.
		processExtraData();
		initViews();
		initListener();
		initData();
		registerReceiver();
		NBSAppInstrumentation.activityCreateEndIns();
	}
	
	@Override
	protected void setStatusBarBg(Activity activity) {
		//不做操作
	}

	private void initListener() {
		backButton.setOnClickListener(this);
		confSummaryLV.setOnItemClickListener(this);
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.common_back_btn);
		backButton.setVisibility(View.VISIBLE);
		confSummaryTitle = ((TextView) findViewById(R.id.common_title_tv));

		loadingLayout = (RelativeLayout) findViewById(R.id.common_loading_area);
		ImageView imageView = (ImageView) loadingLayout.findViewById(R.id.common_progress_bar);
		// The cast expects the progress image's background to be an AnimationDrawable; any other
		// drawable throws here.
		anim_2 = (AnimationDrawable) imageView.getBackground();
		confSummaryLV = (ListView) findViewById(R.id.conf_summary_list_view);

		// The empty-state layout is inflated without a parent and inserted at index 2 of the
		// list's parent, so it is in the hierarchy for setEmptyView. Its inner message stays GONE
		// until refreshList runs, so nothing flashes "empty" before the first load.
		noConfSummaryLayoutGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.noconfsummary, null);
        ImageView emptyIv = (ImageView)noConfSummaryLayoutGroup.findViewById(R.id.no_conf_summary_image);
        emptyIv.setVisibility(View.VISIBLE);
		emptyLy = noConfSummaryLayoutGroup.findViewById(R.id.empty_ly);
		emptyLy.setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) confSummaryLV.getParent();
		parent.addView(noConfSummaryLayoutGroup, 2);

		confSummaryLV.setEmptyView(noConfSummaryLayoutGroup);

		// The adapter starts with an empty list; real rows only arrive through setDataSet after a
		// query.
		adapter = new ConfSummaryAdapter(mInstance, new ArrayList<ConfSummary>(), isRecurrent);
		confSummaryLV.setAdapter(adapter);
	}

	private void processExtraData() {
		mConference = (Conference) getIntent().getSerializableExtra("extra_conference");
		isRecurrent = getIntent().getBooleanExtra("extra_is_recurrent", false);
		// A missing session id defaults to 0, and the revocation branch compares against this
		// value.
		discussionID = getIntent().getLongExtra("extra_session_id", 0L);
	}

	private void initData() {
		if (mConference != null) {
			new QuerySummaryListByConfIdTask(EVENT_INIT_LIST).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
		}
	}

	private void registerReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				LogUtil.i(TAG, "onReceive->action = %s", action);
				// The literal is the receiver of equalsIgnoreCase, so a null action just fails
				// every branch instead of throwing.
				if ("com.sellelor.uc.action.summaryCreate".equalsIgnoreCase(action)) {
					ConfSummary summary = (ConfSummary) intent.getSerializableExtra("extra_conference_summary");
					// Both create and update notices go to adapter.add.
					processCreateOrUpdateMsg(summary);

				} else if ("com.sellelor.uc.action.summaryUpdate".equalsIgnoreCase(action)) {
					ConfSummary summary = (ConfSummary) intent.getSerializableExtra("extra_conference_summary");
					processCreateOrUpdateMsg(summary);

				} else if ("com.sellelor.uc.action.confdeldoc".equalsIgnoreCase(action)) {
					ConfSummary summary = (ConfSummary) intent.getSerializableExtra("extra_conference_summary");
					processConfDelDocMsg(summary);

				}else if ("com.sellelor.uc.action.ucasReconnect".equalsIgnoreCase(action)
						|| "com.sellelor.uc.action.confvedio".equalsIgnoreCase(action)) {

					// A reconnect or video notice reloads the whole list by starting a new task,
					// which replaces curLoadTask in its onPreExecute.
					new QuerySummaryListByConfIdTask(EVENT_INIT_LIST).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);

				}else if("com.sellelor.uc.action.revocation".equalsIgnoreCase(action)) {
					long session_id = intent.getLongExtra("extra_session_id", 0L);
					// Only a revocation for this discussion reloads. With both ids at their 0
					// default, for example when the activity got no session extra and the
					// broadcast carries none, the check matches and a reload happens.
					if (discussionID == session_id) {
						new QuerySummaryListByConfIdTask(EVENT_INIT_LIST).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
					}
				}
			}
		};

		// register notice receiver
		String uri = "gnet://com.sellelor.uc/confsummary/" + mConference.eventID;
		BroadcastUtil.registerNewMsgReceiver(mInstance, receiver, "com.sellelor.uc.action.summaryCreate", uri);
		BroadcastUtil.registerNewMsgReceiver(mInstance, receiver, "com.sellelor.uc.action.summaryUpdate", uri);

		uri = "gnet://com.sellelor.uc/confdeldoc/" + mConference.eventID;
		BroadcastUtil.registerNewMsgReceiver(mInstance, receiver, "com.sellelor.uc.action.confdeldoc", uri);

		uri = "gnet://com.sellelor.uc/confvedio/" + mConference.eventID;
		BroadcastUtil.registerNewMsgReceiver(mInstance, receiver, "com.sellelor.uc.action.confvedio", uri);

		BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.ucasReconnect");

	 	BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.revocation");

	}

	private void processConfDelDocMsg(ConfSummary summary) {
		adapter.remove(summary);
	}

	private void processCreateOrUpdateMsg(ConfSummary summary) {
		adapter.add(summary);
	}

	@Override
	protected void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		BroadcastUtil.unregisterReceiver(receiver);
		discussionID = 0L;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if (id == R.id.common_back_btn) {
			if (curLoadTask != null) {
				// cancel(true) may interrupt the background query; a cancelled AsyncTask skips
				// onPostExecute, and onCancelled clears the reference.
				curLoadTask.cancel(true);
			}
			onBackPressed();
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	private void refreshList(List<ConfSummary> confSummaryList) {
		// A null body becomes an empty list, so the adapter always gets a non-null set. Showing
		// emptyLy then lets the empty view display its message whenever the list is empty.
		mList = confSummaryList == null ? new ArrayList<ConfSummary>() : confSummaryList;
		adapter.setDataSet(mList);
		emptyLy.setVisibility(View.VISIBLE);
	}

	class QuerySummaryListByConfIdTask extends AsyncTask<Void, Void, ReturnMessage> {
		int mEvent;
		Dialog pDialog;

		QuerySummaryListByConfIdTask(int event) {
			this.mEvent = event;
		}

		@Override
		protected ReturnMessage doInBackground(Void... arg0) {
			LogUtil.i(TAG, "start query conf summary at queryConfSummaryByConfIdTask");
			// For any event other than EVENT_INIT_LIST, the task returns this fresh message
			// unchanged.
			ReturnMessage rm = new ReturnMessage();
			switch (mEvent) {
					case EVENT_INIT_LIST: {
						long confID = mConference.eventID;
						long confStartTime = mConference.startTime;
						rm = ConferenceMgrImpl.getInstance().requestSummaryListByEventId(confID, confStartTime);
						break;
					}
					default:break;
			}
			return rm;
		}

		@Override
		protected void onPostExecute(ReturnMessage rm) {
			super.onPostExecute(rm);
			if (mInstance != null) {
				switch (mEvent) {
					case EVENT_INIT_LIST: {
						if (pDialog != null) {
							pDialog.dismiss();
							pDialog = null;
						}
						// The title, the loading area and the animation are reset whether the
						// query succeeded or failed.
						confSummaryTitle.setText(getString(R.string.conf_summary_list_title));
						loadingLayout.setVisibility(View.GONE);
						anim_2.stop();
						if (rm.isSuccessFul()) {
							// The body is cast unchecked, so it must hold a List of ConfSummary
							// when the query reports success.
							mList = (List<ConfSummary>) rm.body;
							refreshList(mList);
						} else {
							// A failed query shows a prompt instead of changing the list.
							showErrorMsg(rm.errorCode);
						}
						break;
					}
						default:break;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The task records itself on the UI thread so the back button can cancel it; a newer
			// task overwrites the older reference.
			curLoadTask = this;
			anim_2.start();
		}

		@Override
		protected void onCancelled() {
			curLoadTask = null;
			super.onCancelled();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NBSActionInstrumentation.onItemClickEnter(view, position, this);
		// The item is fetched by the row id cast to int, not by position. A null result ends the
		// click without opening anything, but the tracing exit still runs on that path.
		ConfSummary summary = (ConfSummary)adapter.getItem((int)id);
		if (summary == null) {
			NBSActionInstrumentation.onItemClickExit();
			return;
		}
		IntentUtil.showConfSummaryUI(mInstance, summary);
		NBSActionInstrumentation.onItemClickExit();
	}

	private void showErrorMsg(int errorcode) {
		// The prompt always uses the network-timeout text, whatever errorcode is passed in.
		PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.login_network_timeout_msg), -1, null);
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Leaving slides this screen out to the right, with no enter animation for the screen
		// below.
		overridePendingTransition(0, R.anim.base_slide_right_out);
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

}
