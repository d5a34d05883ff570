/*
 * Shows a guide screen with two buttons. The create button opens MFCreateActivity; the close
 * button only closes the screen. Both buttons set the per-user boolean preference
 * "u_key_already_guide_first_use" to true and then finish the screen. The back key is consumed
 * without action, so it cannot dismiss the screen. The lifecycle and input overrides wrap their
 * super calls in tracing instrumentation calls.
 */
package com.sellelor.tasksdk.ui.mf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.CacheManager;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class MfFirstUseGuideActivity extends Activity implements View.OnClickListener {
    private static final String TAG = MfFirstUseGuideActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and ends after the layout and listeners are set up,
        // so the whole setup is measured.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);

        // flag dim-behind with a blur-behind mask: only the blur-behind bit is changed (cleared)
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        setContentView(R.layout.ts_mf_first_use_guide);
        initView();
        LogUtil.i(TAG, "onCreate");
        NBSAppInstrumentation.activityCreateEndIns();
    }


    private void initView() {
        findViewById(R.id.ts_firstuse_create_btn).setOnClickListener(this);
        findViewById(R.id.ts_common_close_btn).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v,this);
        // Clicks from any view other than the two buttons fall through, and only the tracing enter
        // and exit calls run.
        if (v.getId() == R.id.ts_firstuse_create_btn) {
            startCreateMf();  // create new mf
        } else if (v.getId() == R.id.ts_common_close_btn) {
            closeGuideUI();
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    @Override
    public void onBackPressed() {
        // refuse to use return key
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * The next screen is started first, then the preference is written, then this screen finishes.
     * The order means the guide is already marked as seen by the time it closes.
     */
    private void startCreateMf() {
        Intent intent = new Intent(this, MFCreateActivity.class);
        startActivity(intent);
        updateFirstUseFlag();
        finish();
    }


    private void closeGuideUI() {
        updateFirstUseFlag();
        finish();
    }


    /**
     * Both exit paths call this, so the preference is true after either button is used.
     */
    private void updateFirstUseFlag() {
        CacheManager.instance().getUserPref().setBoolean("u_key_already_guide_first_use", true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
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

    public NBSTraceUnit _nbs_trace;
}
