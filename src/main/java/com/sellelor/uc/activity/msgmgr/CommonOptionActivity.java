/*
 * Shows a small menu with three entries (add a conference, start a chat, create a project team)
 * and a close icon. Before any view is bound, it reads an int launch flag from the starting
 * intent. That flag decides whether the conference entry is shown, and it is passed on unchanged
 * to whichever activity a tap opens. Closing through the icon or the back key runs the same path
 * and ends with a push-up exit animation. Each lifecycle and input method wraps its super call
 * with tracing hooks.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.conf.AddConferenceActivity;
import com.sellelor.uc.activity.contact.CreateProjectTeamActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromStartChat;
import com.sellelor.uc.base.util.ViewUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class CommonOptionActivity extends BaseActivity implements View.OnClickListener {
	public NBSTraceUnit _nbs_trace;
	private Context instance;

	private RelativeLayout addConf;
	private RelativeLayout startChat;
	private RelativeLayout createProject;
	private ImageView closeOptionIV;

	private int fromActivityFlag = 1; // 由哪个Activity启动：默认为1，为2时隐藏发起会议入口

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_pop_window);

		instance = CommonOptionActivity.this;
		// initData must run before initView: initView reads fromActivityFlag to decide visibility,
		// so reversing the order would always see the default 1 and show the conference entry.
		initData();
		initView();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initView() {
		addConf = (RelativeLayout) findViewById(R.id.msg_menu_addconf);
		startChat = (RelativeLayout) findViewById(R.id.msg_menu_startchat);
		createProject = (RelativeLayout) findViewById(R.id.msg_menu_createproject);
		closeOptionIV = (ImageView) findViewById(R.id.close_option_iv);

		// Only the exact value 2 hides the entry; 1, a missing extra, or any other number leaves
		// it visible. GONE also frees its layout space.
		if (fromActivityFlag == 2) {
			addConf.setVisibility(View.GONE);
		}

		addConf.setOnClickListener(this);
		startChat.setOnClickListener(this);
		createProject.setOnClickListener(this);
		closeOptionIV.setOnClickListener(this);
	}

	private void initData() {
		fromActivityFlag = getIntent().getIntExtra("extra_from_activity_flag", 1);
	}

	public void onBackPressed() {
		super.onBackPressed();
		// The transition has to be set right after the finish triggered by super.onBackPressed to
		// take effect; 0 means the screen underneath gets no enter animation.
		overridePendingTransition(0, R.anim.push_up_out);
	}

	@Override
	public boolean isEnableSildingFinishLayout() {
		// Turns off the base class's sliding-finish layout for this screen.
		return false;
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if (id == R.id.msg_menu_addconf) {
			Intent intent = new Intent(instance, AddConferenceActivity.class);
			// A share id of 0 is sent together with the launch flag, so the conference screen
			// knows both values.
			intent.putExtra("extra_share_id", 0);
			intent.putExtra("extra_from_activity_flag", fromActivityFlag);
			startActivity(intent);

		} else if (id == R.id.msg_menu_startchat) {
			Intent intent = new Intent(instance, SelectContacterActivity.class);
			// The selection mode is sent as an object extra, so its type must be Parcelable or
			// Serializable for this putExtra overload.
			intent.putExtra("extra_select_from", new SelectFromStartChat());
			intent.putExtra("extra_from_activity_flag", fromActivityFlag);
			startActivity(intent);

		} else if (id == R.id.msg_menu_createproject) {
			Intent intent = new Intent(instance, CreateProjectTeamActivity.class);
			intent.putExtra("extra_from_activity_flag", fromActivityFlag);
			startActivity(intent);

		} else if (id == R.id.close_option_iv) {
			// The close icon reuses the back path, so both ways out get the same exit animation.
			onBackPressed();
		}
		NBSActionInstrumentation.onClickEventExit();
	}
	
	@Override
	protected void setStatusBarBg(Activity activity) {
		// The status bar is only recolored when translucency is enabled; otherwise the base class
		// leaves it untouched.
		if(isSetStatusBarTranslucent()) {
			ViewUtil.setStatusBarBg(activity, R.color.base_bg_dark_blue);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		// Key events are only recorded for tracing; handling is left entirely to the superclass.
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
