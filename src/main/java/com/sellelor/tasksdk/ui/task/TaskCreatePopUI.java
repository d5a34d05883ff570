/*
 * Hosts a TaskCreateView panel in a full-width window, closes on a tap outside the panel, and
 * forwards intent data, start, activity results and destroy to that panel. A layout listener
 * compares the screen height with the root view height to tell when the soft keyboard is up, and
 * reports the keyboard height to the panel. Closing hides the keyboard and slides the window out
 * downward.
 */
package com.sellelor.tasksdk.ui.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * @brief 任务创建容器Activity
 */
@NBSInstrumented
public class TaskCreatePopUI extends Activity{
    private static final String TAG = TaskCreatePopUI.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;

    /**
     * Self reference used as the Context for measuring and hiding the keyboard.
     */
    private Context instance;
    private View rootView;
    private TaskCreateView contentView;

    /**
     * Last measured keyboard height, replaced only by a jump at least as large as KeyboardUtil's
     * minimum keyboard height.
     */
    private int keyboardHeight;
    /**
     * Screen height minus root height at the last accepted layout; starts at 0.
     */
    private int lastHeightOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        LogUtil.i(TAG, "onCreate");
        instance = this;
        // Outside taps finish the window; the root touch listener below also finishes on a down
        // event outside the panel.
        setFinishOnTouchOutside(true);
        setContentView(R.layout.ts_task_create_pop);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Full width replaces whatever width the window style gives.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        initView();
        initData();

        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        rootView = (View) findViewById(R.id.ts_common_root_view);
        contentView = (TaskCreateView) findViewById(R.id.ts_task_create_panel);
        contentView.setActivity(this);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int screenHeight = DeviceUtil.getScreenHeight(TaskCreatePopUI.this);
                // Example: a screen of 1920 and a root of 1100 give an offset of 820, above 200,
                // so the keyboard counts as shown; an offset of 60 counts as hidden.
                int heightOff = screenHeight - rootView.getHeight();
                // Changes under 20 px from the last accepted offset are ignored and do not update
                // lastHeightOff, so small layout jitter never reaches the panel.
                if (Math.abs(lastHeightOff - heightOff) < 20) {
                    return;
                }
                if (heightOff > 200) { // 软键盘显示
                    // Runs before lastHeightOff is updated, so the height is measured against the
                    // previous offset.
                    calculateKeyboardHeight(heightOff);
                    contentView.processKeyboardShown();
                    LogUtil.d(TAG, "keyboard is showing: %d", heightOff);
                } else { // 软键盘隐藏
                    LogUtil.d(TAG, "keyboard is hidden: %d", heightOff);
                }
                lastHeightOff = heightOff;
            }
        });

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a down event outside the panel closes the window; otherwise false is
                // returned and normal touch handling goes on.
                if (!ViewUtil.isEventInTargetView(contentView, event)
                        && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 结束整个Activity
                    finish();
                    return true;
                }
                return false;
            }
        });
    }

    // 动态计算键盘高度
    private void calculateKeyboardHeight(int currentHeightOff) {
        // Example: a last offset of 60 and a current offset of 880 give 820, kept if at least the
        // minimum; a smaller jump, such as between two keyboard layouts, keeps the old height.
        if (Math.abs(currentHeightOff - lastHeightOff) >= KeyboardUtil.getMinKeyboardHeight(instance)) {
            keyboardHeight = Math.abs(currentHeightOff - lastHeightOff);
            contentView.setKeyboardHeight(keyboardHeight);
        }
    }

    private void initData() {
        // The panel reads its mode and data from the launch intent.
        contentView.initData(getIntent());
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        LogUtil.d(TAG, "onStart");
        contentView.onStart();
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        LogUtil.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "requestCode: %d, resultCode = %d", requestCode, resultCode);
        // Picker results started from the panel come back to this activity and are handed on to
        // the panel.
        contentView.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        contentView.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        ViewUtil.hideSoftInputPanel(instance, contentView.getEditTextView());
        // No enter animation; the window slides to the bottom on exit.
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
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

}
