/*
 * Shows a list of alert-time choices and saves the one the user taps. The labels come from the
 * conf_alert string array, and the values at the same positions come from the conf_alert_value int
 * array. The row whose value matches the "extra_data" int extra starts out checked. Tapping
 * another row runs UpdateConfAlertTimeTask, which sends the value to the server, stores it locally
 * and in the in-memory user config, returns it as the activity result and closes the screen. If
 * the update fails, the old row is checked again and a toast is shown.
 */
package com.sellelor.uc.activity.settings;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class ConfAlertActivity extends BaseActivity implements View.OnClickListener {
	public NBSTraceUnit _nbs_trace;
	/**
	 * Position shared by both resource arrays and used by getView to decide which row shows the
	 * check image. A tap changes it right away, before the server replies, and
	 * UpdateConfAlertTimeTask puts the old value back if the update fails.
	 */
	private int selectIndex;
	private AlertAdapter adapter;
	private ListView listview;

	/**
	 * Matches the conf_alert labels position by position: row i saves confAertValue[i].
	 */
	private int[] confAertValue;
	/**
	 * True while an update task is running. The item listener ignores taps until onPostExecute
	 * clears it, so only one update runs at a time.
	 */
	private boolean isLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uc_setting_conf_alert);
		findViews();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void findViews() {
		TextView titleTV = (TextView) findViewById(R.id.common_title_tv);
		titleTV.setText(getString(R.string.setting_conf_alert));

		View backBtn = findViewById(R.id.common_back_btn);
		backBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);

		confAertValue = getResources().getIntArray(R.array.conf_alert_value);

		// If no entry equals time, selectIndex keeps its default of 0 and the first row is
		// checked. Because the loop does not break, a duplicate value selects its last position.
		// For example, if the array were {300, 500, 500}, the default 500 would select index 2.
		int time = getIntent().getIntExtra("extra_data", 500);
		for (int i = 0; i < confAertValue.length; i++) {
			if (time == confAertValue[i]) {
				selectIndex = i;
			}
		}

		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(adapter = new AlertAdapter());
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				NBSActionInstrumentation.onItemClickEnter(view, position, this);
				// Tapping the row that is already checked, or tapping while an update runs, does
				// nothing.
				if (position != selectIndex && !isLoading) {
					isLoading = true;
					UpdateConfAlertTimeTask task = new UpdateConfAlertTimeTask();
					// The previous index is handed to the task before it is overwritten, so a
					// failed update can restore it.
					task.prevIndex = selectIndex;
					selectIndex = position;
					// The chosen value reaches doInBackground as params[0].
					task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, confAertValue[position]);
				}
				NBSActionInstrumentation.onItemClickExit();
			}
		});
	}

	@Override
	public void onClick(View view) {
		NBSActionInstrumentation.onClickEventEnter(view, this);
		if (view.getId() == R.id.common_back_btn) {
			onBackPressed();
		}
		NBSActionInstrumentation.onClickEventExit();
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

	class AlertAdapter extends BaseAdapter {
		/**
		 * Read once when the adapter is built. getCount uses its length and the click handler
		 * indexes confAertValue by the same position, so the value array needs at least as many
		 * entries.
		 */
		String[] data = getResources().getStringArray(R.array.conf_alert);

		@Override
		public int getCount() {
			return data != null ? data.length : 0;
		}

		@Override
		public Object getItem(int position) {
			// The click handler works from the position alone, so no item object or stable id is
			// supplied.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
			// is first inflated.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.uc_setting_conf_alert_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.img = (ImageView) view.findViewById(R.id.imageview);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.title.setText(data[position]);
			if (position == selectIndex) {
				holder.img.setVisibility(View.VISIBLE);
			} else {
				holder.img.setVisibility(View.GONE);
			}
			return view;
		}
	}

	class ViewHolder {
		ImageView img;
		TextView title;
	}

	class UpdateConfAlertTimeTask extends AsyncTask<Integer, Void, ReturnMessage> {
		@Override
		protected void onPreExecute() {
		}

		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background step finishes.
		 */
		int time;
		int prevIndex;

		@Override
		protected ReturnMessage doInBackground(Integer... params) {
			// The local "alert_interval_time" setting is written only after the server reports
			// success, and this runs on the pool thread.
			ReturnMessage rm = UCClient.getInstance().updateConfAlertTime(time = params[0]);
			if (rm.isSuccessFul()) {
				ContentValues values = new ContentValues();
				values.put("alert_interval_time", params[0]);
				AppFactory.getSettingDAO().setValue(values);
			}
			return rm;
		}

		@Override
		protected void onPostExecute(ReturnMessage rm) {
			// Cleared first so that taps are accepted again whichever branch runs.
			isLoading = false;
			if (rm.isSuccessFul()) {
				adapter.notifyDataSetChanged();
				UserInfo user = MyApplication.getInstance().getUserInfo();
				if (user != null && user.config != null) {
					// Keeps the cached user config in step with the server. This is skipped when
					// no user or config is loaded.
					user.config.calendar_alarm_second = time;
				}
				Intent intent = new Intent();
				// The result uses the same "extra_data" key the caller passed in, so the caller
				// can read it back the same way.
				intent.putExtra("extra_data", time);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// Restores the check mark to the row that was selected before the tap.
				selectIndex = prevIndex;
				adapter.notifyDataSetChanged();
				PromptUtil.showToastMessage(ConfAlertActivity.this.getString(R.string.common_operate_failure_msg), ConfAlertActivity.this, true);
			}
		}
	}
}
