/*
 * Shows SubTaskCreateView as a full-width panel in its own activity and closes when the area
 * outside the panel is touched. A global-layout listener on the root view compares the screen
 * height with the root height to detect the soft keyboard. It passes the measured keyboard height
 * to the panel and tells the panel the keyboard is shown. Lifecycle events are forwarded to the
 * panel: the launching Intent via initData, onStart, onActivityResult and onDestroy. finish hides
 * the keyboard and plays a slide-out animation, and tracing hooks wrap most lifecycle calls.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.sellelor.base.keyborad.KeyboardUtil;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class SubTaskCreatePopUI extends Activity
{
    private static final String TAG = SubTaskCreatePopUI.class.getSimpleName();

	public NBSTraceUnit _nbs_trace;

	private SubTaskCreateView contentView;
	private View rootView;

	// 键盘高度
	private int keyboardHeight;
	/**
	 * Last accepted difference between screen height and root height. It starts at 0 and changes
	 * only when a new difference moves by at least 20 px.
	 */
	private int lastHeightOff;

	private Context instance;

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		NBSTraceEngine.startTracing(this.getClass().getName());
		LogUtil.i(TAG, "onCreate");
        instance = this;
		// Touches outside the window also close the activity.
		setFinishOnTouchOutside(true);

        setContentView(R.layout.ts_subtask_create_pop);

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Widens the window to full screen width while keeping the other attributes.
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(layoutParams);

		initView();
		initData();
		super.onCreate(savedInstanceState);
		NBSAppInstrumentation.activityCreateEndIns();
    }

	private void initView()
	{
		// 最外层的父控件
		rootView = findViewById(R.id.ts_common_root_view);
		// 底部的内容面板
		contentView = (SubTaskCreateView) findViewById(R.id.ts_task_create_panel);
		contentView.setActivity(SubTaskCreatePopUI.this);

		// 软键盘状态监听
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				int screenHeight = DeviceUtil.getScreenHeight(SubTaskCreatePopUI.this);
				// Screen height minus root height, taken here as the space the soft keyboard uses.
				int heightOff = screenHeight - rootView.getHeight();
				// 高度差变化不小于20才处理
				if (Math.abs(lastHeightOff - heightOff) >= 20)
				{
					// Example: screen 1920 and root 1100 give heightOff 820. With lastHeightOff 0
					// the change is 820 ≥ 20, and 820 > 200 counts as a visible keyboard.
					if (heightOff > 200)
					{
						calculateKeyboardHeight(heightOff);
						contentView.processKeyboardShown();
						LogUtil.d(TAG, "keyboard is showing: %d", heightOff);
					}
					else
					{
						LogUtil.d(TAG, "keyboard is hidden: %d", heightOff);
					}
					// Updated only after calculateKeyboardHeight, because that method measures
					// against the previous value.
					lastHeightOff = heightOff;
				}
			}
		});

		rootView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only ACTION_DOWN outside contentView closes the activity. Other events return
				// false and pass on.
				boolean isTouchRootView = !ViewUtil.isEventInTargetView(contentView, event) && (event.getAction() == MotionEvent.ACTION_DOWN);
				if (isTouchRootView)
				{
					finish();
					return true;
				}
				return false;
			}
		});
	}

	private void calculateKeyboardHeight(int heightOffset)
	{
		// 高度变化不小于最小键盘高度时, 记录这个高度
		if (Math.abs(heightOffset - lastHeightOff) >= KeyboardUtil.getMinKeyboardHeight(instance))
		{
			// Example: lastHeightOff 0 and heightOffset 820 record 820 if the minimum keyboard
			// height is at most 820. Smaller jumps keep the previous keyboardHeight.
			keyboardHeight = Math.abs(heightOffset - lastHeightOff);
			contentView.setKeyboardHeight(keyboardHeight);
		}
	}

	private void initData()
	{
		// The panel reads its starting state from the Intent that launched this activity.
		contentView.initData(getIntent());
	}

	@Override
	protected void onStart()
	{
		NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
		LogUtil.d(TAG, "onStart");
		contentView.onStart();
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
    }

	@Override
	protected void onStop()
	{
		NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
		LogUtil.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogUtil.d(TAG, "requestCode: %d, resultCode = %d", requestCode, resultCode);
		// Results of activities started for the panel are passed on to it.
		contentView.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// The panel is cleaned up before the activity itself is destroyed.
		contentView.onDestroy();
		LogUtil.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void finish()
	{
		super.finish();
        // Hides the keyboard through the panel's edit text. The transition then uses no enter
        // animation and a slide-out-to-bottom exit.
        ViewUtil.hideSoftInputPanel(instance, contentView.getEditTextView());
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
    }

	@Override
	public boolean onKeyDown( int keyCode ,  KeyEvent event ){
		// Key presses are reported to tracing and then get the default handling.
		NBSActionInstrumentation.onKeyDownAction( keyCode , getClass().getName());
		return super.onKeyDown( keyCode , event );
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

}
