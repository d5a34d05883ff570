/*
 * Shows a contact screen with a back button and two rows: one opens the phone dialer with a
 * service number, the other opens a mail app addressed to a service email. Both the number and the
 * address come from string resources. startActivity is overridden so that these intents are first
 * checked against the package manager, and a prompt replaces the launch when no app can handle
 * them. The base class status bar hook is overridden to do nothing.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * 
 * 联系我们
 * 
 */
@NBSInstrumented
public class ContactUsActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ContactUsActivity";
    public NBSTraceUnit _nbs_trace;

    TextView textView;
    ImageView backButton;
    /**
     * Context for the prompt shown when no app is found; cleared in onDestroy.
     */
    Context instance;

    RelativeLayout phoneRL;
    RelativeLayout emailRL;

    @Override
    protected void setStatusBarBg(Activity activity) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_contact_us);
        
        instance = this;
        
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    private void initView() {
        textView = (TextView) findViewById(R.id.common_title_tv);
        backButton = (ImageView) findViewById(R.id.common_back_btn);
        
        textView.setText(R.string.setting_base_contact_us);
        phoneRL = (RelativeLayout) findViewById(R.id.service_phone);
        emailRL = (RelativeLayout) findViewById(R.id.service_email);
        
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        emailRL.setOnClickListener(this);
        phoneRL.setOnClickListener(this);

    }

    @Override
    public void startActivity(Intent intent) {
        // 检测是否有可处理该intent的activity，为了防止发生崩溃
        if (intent.toString().indexOf("mailto") != -1 || intent.toString().indexOf("tel") != -1 || intent.toString().indexOf("http") != -1) {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activitys = pm.queryIntentActivities(intent, 0);
            if (activitys == null || activitys.size() == 0) {
                LogUtil.w(TAG, "can't found activity for this intent->%s", intent.toString());
                PromptUtil.showProgressResult(instance, this.getString(R.string.setting_no_email_client_found), -1, null);
                return;
            }
        }
        
        super.startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        
        switch (id) {
            case R.id.common_back_btn:
                onBackPressed();
                break;
            case R.id.service_phone: {
                String phoneNumber = getString(R.string.setting_base_contact_us_phone_detail);
                // Builds "tel:" plus the resource value; ACTION_DIAL opens the dialer with the
                // number filled in but does not place the call.
                Uri phoneUri = Uri.parse("tel:" + phoneNumber);
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL, phoneUri);
                startActivity(phoneIntent);
            }
                break;
            case R.id.service_email: {
                String emailString = getString(R.string.setting_base_contact_us_email);
                Uri emailUri = Uri.parse("mailto:" + emailString);
                // ACTION_SENDTO with a mailto URI matches only mail apps; the launch goes through
                // the overridden startActivity above.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
                startActivity(emailIntent);
            }
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");

        // Cleared so the activity context is no longer referenced after destruction.
        instance = null;

        super.onDestroy();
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
}
