/*
 * Lets the user bind one Exchange account on the device to the calendar service, or remove that
 * binding, through three screens of which one is shown at a time. The state field picks the
 * screen: an intro screen when no local binding exists, a bound screen that shows the stored
 * binding with an unbind button, and a list of the device's Exchange accounts. Tapping a list row
 * or the unbind button starts OptionAsyncTask, which sends the request off the UI thread. On
 * success it updates the binding held by MyApplication and starts a CalendarSyncTask. The shared
 * accountList feeds both the adapter and the bind task, which reads the chosen account by its list
 * position.
 */
package com.sellelor.uc.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.CalendarUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.settings.CalendarBindInfo;
import com.sellelor.uc.biz.settings.CalendarSyncTask;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Title: CalendarSettingActivity.java
 * </p>
 */
@NBSInstrumented
public class CalendarSettingActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "CalendarSettingActivity";
	/**
	 * Screen indices for switchTostateIndex: 1 shows state1View (intro), 2 shows state2View
	 * (existing binding), 3 shows state3View (accounts to bind).
	 */
	private static final int INIT_STATE = 1;
	private static final int BINDED_STATE = 2;
	private static final int BINDING_STATE = 3;
	public NBSTraceUnit _nbs_trace;

	private TextView titleTv;
	private View backBtn;
	private TextView nextTv;

	private View state1View;
	private View state2View;
	private View state3View;
	
	private TextView bindTitle, bindDesc, bindBtnTv;
	private View unbindBtn;
	private PullToRefreshListView listView;
	AccountAdapter adapter;
	/**
	 * Starts at 0, which matches no screen index; switchTostateIndex sets it before any screen
	 * becomes visible.
	 */
	private int state = 0;

	/**
	 * Set at the end of onCreate so the first onResume skips a redraw that initData has just done.
	 */
	private boolean isFirst = false;
	
	private Context context;
	/**
	 * Exchange accounts found by the last scan on the account-list screen; a bind task reads the
	 * account by the tapped row's position, so the list is expected to keep the same order until
	 * the task runs.
	 */
	List<Account> accountList = new ArrayList<Account>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_calendar_setting);
		context = this;
		initView();
		initData();
		isFirst = true;
		NBSAppInstrumentation.activityCreateEndIns();
	}

	@Override
	protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		super.onResume();
		// After the first resume, each return replays the current screen; on the account-list
		// screen this rescans the accounts, so an account added through the system screen opened
		// by the dialog appears on return.
		if(isFirst){
			isFirst = false;
		}else{
			switchTostateIndex(state);
		}
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	protected void setStatusBarBg(Activity activity) {
	}

	/**
	 * Looks up the title bar and the three screen containers once; the unbind button and the
	 * bound-state labels live inside bind_layout, so they are looked up from that view.
	 */
	private void initView() {
		titleTv = (TextView) findViewById(R.id.common_title_tv);
		// The title wraps its text instead of keeping the width given in the layout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)titleTv.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		titleTv.setLayoutParams(lp);
		backBtn = findViewById(R.id.common_back_btn);
		backBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);
		nextTv = (TextView) findViewById(R.id.common_option_tv);
		nextTv.setOnClickListener(this);
		nextTv.setText(getText(R.string.menu_next));
		
		listView = (PullToRefreshListView) findViewById(R.id.list_view);

		View bindLay = findViewById(R.id.bind_layout);
		bindTitle = (TextView) bindLay.findViewById(R.id.title_tv);
		LinearLayout.LayoutParams bindTitleLp = (LinearLayout.LayoutParams) bindTitle.getLayoutParams();
		bindTitleLp.gravity = Gravity.BOTTOM;
		bindTitle.setLayoutParams(bindTitleLp);
		int padding = DimenUtil.dp2px(10);
		bindTitle.setPadding(bindTitle.getPaddingLeft(),bindTitle.getPaddingTop(), bindTitle.getPaddingRight(), padding);
		bindDesc = (TextView) bindLay.findViewById(R.id.msg_tv);
		bindBtnTv = (TextView) bindLay.findViewById(R.id.bind_tv);
		bindBtnTv.setText(getText(R.string.setting_base_calendar_setting_unbind));
		unbindBtn = bindLay.findViewById(R.id.bind_view);
		unbindBtn.setOnClickListener(this);
		
		state1View = findViewById(R.id.state_1_view);
		state2View = findViewById(R.id.state_2_view);
		state3View = findViewById(R.id.state_3_view);
	}

	/**
	 * Picks the first screen from the binding stored on MyApplication: a local binding shows the
	 * bound screen, and anything else, including no binding, shows the intro screen with the next
	 * action visible.
	 */
	private void initData() {
		CalendarBindInfo bindInfo = MyApplication.getInstance().getBindInfo();
		if (bindInfo != null && bindInfo.isLocalBind()) {
			switchTostateIndex(BINDED_STATE);
		} else {
			switchTostateIndex(INIT_STATE);
			nextTv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		LogUtil.i(TAG, "onPause");
		// Closes an open dialog when the activity pauses; if the account list is still empty, the
		// rescan in onResume shows it again.
		disMissDialog();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if (id == R.id.common_back_btn) {
			onBackPressed();
		} else if (id == R.id.bind_view) {
			LogUtil.i(TAG, "unbind click");
			// This constructor leaves index at 0, which the unbind path never reads.
			new OptionAsyncTask("unbind").execute();
		}else if(id == R.id.common_option_tv){
			// The next action only moves from the intro screen to the account list; in the other
			// states it does nothing.
			if(state == INIT_STATE){
				switchTostateIndex(BINDING_STATE);
			}
		}
		NBSActionInstrumentation.onClickEventExit();
	}
	
	/**
	 * Hides all three screens, then shows the one for index and sets the title and next-action
	 * visibility for it; any other index leaves every screen hidden. Because it records state,
	 * onResume can replay the same screen later.
	 */
	private void switchTostateIndex(int index) {
		LogUtil.i(TAG, "index is: " + index);
		state = index;
		state1View.setVisibility(View.GONE);
		state2View.setVisibility(View.GONE);
		state3View.setVisibility(View.GONE);
		if (index == INIT_STATE) {
			titleTv.setText(getText(R.string.setting_base_calendar_setting));
			state1View.setVisibility(View.VISIBLE);
		} else if(index == BINDED_STATE){
			CalendarBindInfo bindInfo = MyApplication.getInstance().getBindInfo();
			// The stored binding is checked again; without a local binding the bound screen keeps
			// its labels from the layout.
			if (bindInfo != null && bindInfo.isLocalBind()) {
				bindTitle.setText(bindInfo.getBindTitle());
				bindDesc.setText(getText(bindInfo.getDescResId()));
				bindDesc.setVisibility(View.VISIBLE);
			} 
			nextTv.setVisibility(View.INVISIBLE);
			titleTv.setText(getText(R.string.setting_base_calendar_setting_exhange_account));
			state2View.setVisibility(View.VISIBLE);
		}else if(index == BINDING_STATE){
			nextTv.setVisibility(View.INVISIBLE);
			titleTv.setText(getText(R.string.setting_base_calendar_setting_exhange_account));
			state3View.setVisibility(View.VISIBLE);
			// Each call rebuilds accountList from the accounts the account manager returns,
			// keeping only the four Exchange account types listed below.
			AccountManager aManager = AccountManager.get(this);
			Account[] accounts = aManager.getAccounts();
			accountList.clear();
			for (Account account : accounts) {
			    // A null entry stops the method here, so neither the adapter refresh nor the
			    // empty-list dialog runs.
			    if (account == null) {
			        LogUtil.e(TAG, "account is null");
			        return;
			    }
			    LogUtil.i(TAG, "account type: " + account.type + ", name: " + account.name);
			    if ("com.android.exchange".equals(account.type) || "com.google.android.gm.exchange".equals(account.type)
			        || "com.samsung.android.exchange".equals(account.type)
			        || "com.htc.android.mail.eas".equals(account.type)) {
			        LogUtil.i(TAG, "add account: " + account.type + ", name: " + account.name);
			        accountList.add(account);
			    }
			}
			// The adapter is created once and then reused. When no account matches, an existing
			// list is still refreshed so it shows empty, and the dialog asks the user to add an
			// account.
			if(accountList.size() > 0){
				if(adapter == null){
					adapter = new AccountAdapter(this);
					listView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}else{
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				showDialog();
			}
		}
	}

	/**
	 * Dialog for the case where no Exchange account is found; it is kept so it can be closed on
	 * pause or before a new one is shown.
	 */
	Dialog dialog;

	/**
	 * 显示dialog
	 * */
	private void showDialog() {
		// Closes any earlier dialog first, so repeated rescans leave only one open.
		disMissDialog();
		// The positive button opens the system add-account screen limited to accounts with the
		// calendar authority; the negative button closes this activity.
		dialog = PromptUtil.showCustomAlertMessage("", getString(R.string.setting_base_calendar_setting_unfind_exchange), getString(R.string.setting_base_calendar_setting_set_account), getString(R.string.setting_base_calendar_setting_cancel_set), this.context,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
				String[] array = { "com.android.calendar" };
				intent.putExtra(Settings.EXTRA_AUTHORITIES, array);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((Activity) context).finish();
			}
		}, false);
	}
	
	private void disMissDialog(){
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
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
	
	/**
	 * Rows mirror accountList by position. getItem and getItemId carry no data, so each row's
	 * click handler uses the position captured in getView.
	 */
	public class AccountAdapter extends BaseAdapter{
		private Context mContext;
		public AccountAdapter(Context context){
			this.mContext = context;
		}
		@Override
		public int getCount() {
			return accountList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Account account = accountList.get(position);
			ViewHolder viewHolder = null;
			// A row is inflated once and its child views are cached in a ViewHolder tag; a
			// recycled row only gets new content and a new click handler.
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.calendar_bind_item, null);
				viewHolder = new ViewHolder();
				viewHolder.bindView = convertView.findViewById(R.id.bind_view);
				viewHolder.titleTv = (TextView) convertView.findViewById(R.id.title_tv);
				viewHolder.descTv = (TextView) convertView.findViewById(R.id.msg_tv);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.bind_icon);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.icon.setImageResource(R.drawable.bind_exchange);
			viewHolder.descTv.setVisibility(View.GONE);
			viewHolder.titleTv.setText(account.name);
			// A new listener replaces the one from the row's previous position, so a tap binds the
			// account the row shows now.
			viewHolder.bindView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NBSActionInstrumentation.onClickEventEnter(view, this);
					new OptionAsyncTask(position, "bind").execute();
					NBSActionInstrumentation.onClickEventExit();
				}
			});
			return convertView;
		}
		
		public class ViewHolder{
			public TextView titleTv;
			public TextView descTv;
			public ImageView icon;
			public View bindView;
		}
	}
	
	
	/**
	 * Runs a bind or unbind request off the UI thread, then applies the result to the stored
	 * binding on the UI thread.
	 */
	@NBSInstrumented
	private class OptionAsyncTask extends AsyncTask<String, String, ReturnMessage> {
		private int index;
		private String action;	
		/**
		 * Calendar id of the binding being removed, saved before the request so the unbind sync
		 * still has it after the stored binding is replaced.
		 */
		private long lastBindAccountId = 0;
		public OptionAsyncTask(int index, String action){
			this.index = index;
			this.action = action;			
		}
		public OptionAsyncTask(String action){
			this.action = action;			
		}
		@Override
		protected ReturnMessage doInBackground(String... params) {
			// This empty message is returned unchanged when action is null, the user info is
			// missing, or there is no local binding to unbind; onPostExecute then judges it by
			// isSuccessFul like any server reply.
			ReturnMessage ret = new ReturnMessage();
			if(action == null){
				return ret;
			}
			UserInfo userInfo = MyApplication.getInstance().getUserInfo();
			if(action.equals("bind")){	
				Account account = accountList.get(index);
				if (userInfo != null) {
					// Describes the account as JSON with its name, its type and a calendarId of
					// "-1"; the same string is stored as accountIdentify so that unbind can send
					// it back unchanged.
					JSONObject json = new JSONObject();
					try {
						json.put("title", account.name);
						json.put("sourceId", account.type);
						json.put("calendarId", "-1");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The first argument true requests a binding; unbind sends the same request
					// with false.
					ret = UCConfClient.getInstance().requestSetExchangeBindingInfo(true, userInfo.userID, userInfo.loginSessionID, NBSJSONObjectInstrumentation.toString(json), DeviceUtil.getClientID());
					if (ret != null && ret.isSuccessFul()) {
						// bind info
						CalendarBindInfo bindInfo = new CalendarBindInfo(true);
						bindInfo.uid = userInfo.userID;
						bindInfo.deviceId = DeviceUtil.getClientID();
						bindInfo.accountIdentify = NBSJSONObjectInstrumentation.toString(json);
						// The new binding reaches onPostExecute in ret.body, where it is stored on
						// the UI thread.
						ret.body = bindInfo;
					}
				}
			}else if(action.equals("unbind")){
				if (userInfo != null) {			
					CalendarBindInfo bindInfo = MyApplication.getInstance().getBindInfo();
					if(bindInfo != null && bindInfo.isLocalBind()){							
						// Unbind sends the identity and device id saved at bind time, not the
						// current ones.
						lastBindAccountId = bindInfo.calId;
						ret = UCConfClient.getInstance().requestSetExchangeBindingInfo(false, userInfo.userID, userInfo.loginSessionID, bindInfo.accountIdentify, bindInfo.deviceId);
					}
				}
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(ReturnMessage ret) {
			// msg is only set for the bind failure toast; a failed unbind shows nothing and leaves
			// the activity open.
			CharSequence msg = null;
			if(action != null){
				if(action.equals("bind")){
					// 接口调用异步线程，UI更新需要在UI线程进行
					if ((ret != null) && ret.isSuccessFul() && (ret.body != null)) {
						CalendarBindInfo bindInfo = (CalendarBindInfo) ret.body;
						// The binding is stored before switchTostateIndex, which reads it back
						// from MyApplication to fill the bound screen.
						MyApplication.getInstance().setBindInfo(bindInfo);
						LogUtil.i(TAG, "bind ConfCalendarMgr.bindInfo " + MyApplication.getInstance().getBindInfo());
						CalendarUtil.initCalendarId();
						switchTostateIndex(BINDED_STATE);
						// 触发同步
						new CalendarSyncTask().execute(CalendarSyncTask.ON_BIND_ACTION);
					} else {
						msg = MyApplication.getInstance().getApplicationContext().getText(R.string.common_operate_failure_msg);
						Toast.makeText(MyApplication.getInstance().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
				}else if(action.equals("unbind")){
					if ((ret != null) && ret.isSuccessFul()) {
						((Activity) context).finish();
						LogUtil.i(TAG, "unbind ConfCalendarMgr.bindInfo ");
						// The stored binding is replaced by an unbound one rather than set to
						// null, and the sync task is started with the saved calendar id.
						CalendarBindInfo bindInfo = new CalendarBindInfo(false);
						MyApplication.getInstance().setBindInfo(bindInfo);
						CalendarUtil.initCalendarId();
						new CalendarSyncTask(lastBindAccountId).execute(CalendarSyncTask.ON_UNBIND_ACTION);
					}
				}
			}
		}
	}
}
