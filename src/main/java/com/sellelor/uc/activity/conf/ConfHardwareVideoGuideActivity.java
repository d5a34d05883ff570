/*
 * Shows a guide screen for joining a conference from a hardware video device. The instruction text
 * is filled with the access code passed in the launching intent and the first hardware server
 * address from the logged-in user's config. onCreate inflates the layout, then initView, then
 * initData; the order matters because initData writes into the view that initView looks up. Each
 * lifecycle, click and key override reports to NBS instrumentation around its normal work.
 */
package com.sellelor.uc.activity.conf;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class ConfHardwareVideoGuideActivity extends BaseActivity implements View.OnClickListener {

	public NBSTraceUnit _nbs_trace;
	private TextView titleTv;
	private ImageView backBtn;
	private TextView guideText2;
	@SuppressWarnings("unused")
	private static final String TAG = "ConfHardwareVideoGuideActivity";

    //会议接入码
    private String participantPw;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf_hardware_init_layout);
        // initData sets text on guideText2, which stays null until initView has found it.
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView(){
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        titleTv = (TextView) findViewById(R.id.common_title_tv);
        guideText2 = (TextView) findViewById(R.id.uc_conf_guide_txt2);

        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        titleTv.setText(getString(R.string.conf_hardware_video_label));
      
    }
    
	private void initData() {
		if (getIntent() != null) {
			// If the intent lacks this extra, participantPw stays null and String.format will
			// print "null" in its place.
			participantPw = getIntent().getStringExtra("extra_hardware_box_pass");
		}
		

        UserInfo user = MyApplication.getInstance().getUserInfo();
        // Stays empty when there is no user, no config, or the address list is empty; only the
        // first address in the list is ever shown.
        String confServerIp = "";
        if(user != null && user.config != null && user.config.hardwareIPList.size() > 0){
        	confServerIp = user.config.hardwareIPList.get(0);
        }
        // The format string takes the access code first and the server address second, matching
        // the argument order here.
        String guideStr2 = String.format(getString(R.string.conf_input_hardware_password_and_ip),participantPw,confServerIp);
		
        guideText2.setText(guideStr2);
	}

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        // Only the back button is handled; it behaves like the system back key.
        if (id == R.id.common_back_btn)
        {
            onBackPressed();
        }
        // The exit call is placed after the handling, so each enter/exit pair spans the whole
        // click, including onBackPressed.
        NBSActionInstrumentation.onClickEventExit();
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
        // The begin and end calls wrap super.onRestart so the instrumentation brackets the
        // framework's own restart work; onResume follows the same pattern.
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
        // The activity is reported as started before super.onStart and as stopped in onStop, which
        // has no matching end call.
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
}
