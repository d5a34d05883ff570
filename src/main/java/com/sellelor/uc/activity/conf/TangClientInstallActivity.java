/*
 * Prompt screen that asks the user to install a client app. Views are looked up first and
 * listeners attached after them. The install button opens the download URL from
 * ConferenceConstants in a browser and records that it did. The close button leaves through the
 * back handling. The conference passed in the "extra_conference" extra is kept in a field and
 * released in onDestroy; tracing hooks wrap the lifecycle methods.
 */
package com.sellelor.uc.activity.conf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ConferenceConstants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class TangClientInstallActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "TangClientInstallActivity";
    public NBSTraceUnit _nbs_trace;
    private ImageView closeBtn;
    private Button installBtn;
    private Button usePhoneBtn;

    /**
     * Read from the intent in initData; it is null if the extra was not supplied.
     */
    private Conference conf;
    /**
     * Set to true once the download link has been handed to the browser.
     */
    private boolean isLinkOpened;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.common_tangclient_install);

        // initListener must run after initView because it attaches listeners to the views found
        // there.
        initView();
        initData();
        initListener();
    	LogUtil.i(TAG, "onCreate");
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        closeBtn = (ImageView) findViewById(R.id.common_close_btn);
        installBtn = (Button) findViewById(R.id.common_install_btn);
        usePhoneBtn = (Button) findViewById(R.id.tang_usephone_btn);
    }
    
    private void initData() {
        Intent intent = getIntent();
        conf = (Conference) intent.getSerializableExtra("extra_conference");
    }
    
    private void initListener() {
        installBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);
    }
    
    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        LogUtil.d(TAG, "onStart");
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
    protected void onDestroy() {
    	LogUtil.i(TAG, "onDestroy");
    	conf = null;
    	super.onDestroy();
    }
    
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Logs the raw view id so the tapped control can be traced in the logs.
        LogUtil.i(TAG, "onclick->v.id = %d", v.getId());
        int vId = v.getId();
        if(vId == R.id.common_install_btn) {//to download tangclient app.
            String downloadUrlStr = ConferenceConstants.getTangClientDownloadURL();
            // The URL string is parsed into a Uri and opened in a browser with this activity as
            // the context.
            DeviceUtil.openLinkByBrowser(Uri.parse(downloadUrlStr), this);
            isLinkOpened = true;
            LogUtil.i(TAG, "onClick->start download tangclient from url: %s", downloadUrlStr);
        }else if(vId == R.id.common_close_btn) {
            // Close reuses the back handling, which defers to BaseActivity.
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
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
