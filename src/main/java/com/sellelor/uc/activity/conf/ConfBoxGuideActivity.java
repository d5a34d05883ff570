/*
 * Shows a setup guide for joining by hardware box. initView sets the title and builds a password
 * line from the launching Intent, then sends both buttons to onClick. The download button opens a
 * fixed address in a browser through DeviceUtil, and the back arrow goes through onBackPressed.
 */
package com.sellelor.uc.activity.conf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.util.DeviceUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 硬件盒子引导
 */
@NBSInstrumented
public class ConfBoxGuideActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Parsed into a Uri on every download click. The field is static and not final, so a change to
     * it applies to every instance.
     */
    private static String BOX_DOWNLOAD_URL = "http://meetservice.example/boxs";
    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf_box_init_layout);
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        ImageView backBtn = (ImageView) findViewById(R.id.common_back_btn);
        TextView titleTv = (TextView) findViewById(R.id.common_title_tv);
        Button downLoadBut = (Button) findViewById(R.id.start_download_btn);
        TextView confPassTv = (TextView) findViewById(R.id.uc_conf_guide_txt2);
        backBtn.setVisibility(View.VISIBLE);
        titleTv.setText(getString(R.string.conf_box_video_label));
        // The password extra is substituted into the conf_box_input_conf_password format string.
        // With no Intent, the text view keeps its layout text.
        Intent intent = getIntent();
        if (intent != null) {
            String passStr = intent.getStringExtra("extra_hardware_box_pass");
            passStr = String.format(getString(R.string.conf_box_input_conf_password), passStr);
            confPassTv.setText(passStr);
        }

        backBtn.setOnClickListener(this);
        downLoadBut.setOnClickListener(this);
    }


    /**
     * 按钮点击监听
     */
    @Override
    public void onClick(View v) {
        // Branches on view id. A click from any other view only passes through the instrumentation
        // enter and exit calls.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int resId = v.getId();
        if (resId == R.id.common_back_btn) {
            onBackPressed();

        } else if (resId == R.id.start_download_btn) {
            // The browser is opened with this activity as context, and the guide screen itself is
            // not finished here.
            DeviceUtil.openLinkByBrowser(Uri.parse(BOX_DOWNLOAD_URL), this);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * These overrides wrap the key and lifecycle callbacks with NBS instrumentation and otherwise
     * defer to BaseActivity.
     */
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
