/*
 * Shows a relogin notice whose text comes from the intent's "message" extra. A single confirm
 * button is built in code and added to the layout's button container; tapping it finishes the
 * activity. The lifecycle overrides only wrap the super calls with NBS instrumentation hooks and
 * add no behaviour of their own.
 */
package com.sellelor.uc.base.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DeviceUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 重新登录提示框:确定退出
 */
@NBSInstrumented
public class ReloginAlertActivity extends Activity {
	public NBSTraceUnit _nbs_trace;
	private TextView messageTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(this.getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.relogin_alert_dialog);
		initView();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	// 初始化
	private void initView() {
		messageTV = (TextView) findViewById(R.id.message_tv);
		// The text is read straight from the launching intent, so the caller must put it under the
		// key "message".
		String message = getIntent().getStringExtra("message");
		messageTV.setText(message);
		Button singleButton = new Button(this);
		// The button fills the width, is 44 dp high via dip2px and has weight 1.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DeviceUtil.dip2px(this, 44), 1);
		singleButton.setLayoutParams(p);

		singleButton.setTextSize(17);
		LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		// The container is set to vertical so the added button stacks under any views the layout
		// already has.
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		singleButton.setBackgroundResource(R.drawable.alert_bottom_button);
		singleButton.setText(R.string.setting_base_status_confirm);
		singleButton.setTextColor(getResources().getColor(R.color.action_bar_bg));
		buttonLayout.addView(singleButton);

		// 确定按钮
		singleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				ReloginAlertActivity.this.finish();
				NBSActionInstrumentation.onClickEventExit();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
		// Key events are passed on unchanged, so the back key keeps its default of finishing the
		// activity.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		// Each lifecycle hook wraps its super call in begin and end instrumentation calls; onStop
		// only reports before calling super.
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
