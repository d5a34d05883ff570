package com.sellelor.uc.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.settings.SystemInit;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class AboutGnetActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AboutGnetActivity";

    public NBSTraceUnit _nbs_trace;

    private TextView titleTV;

    private TextView versionTV;
    /**
     * recordTV is the title bar's option text, reused here as the entry to the version history
     * screen.
     */
    private TextView recordTV;
    private RelativeLayout copyrightLV;
    private RelativeLayout privacyLV;
    private RelativeLayout newVersionArea;
    private TextView newVersionTV;
    private ImageView backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_gnet);
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        recordTV = (TextView) findViewById(R.id.common_option_tv);
        versionTV = (TextView) findViewById(R.id.version_number);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);

        titleTV.setText(R.string.setting_base_about_cydelix);
        copyrightLV = (RelativeLayout) findViewById(R.id.copyright);
        privacyLV = (RelativeLayout) findViewById(R.id.privacy);
        // newVersionArea is the container that is shown or hidden as a whole; newVersionTV inside
        // it is the click target for upgrading.
        newVersionArea = (RelativeLayout) findViewById(R.id.new_version_prompt_area);
        newVersionTV = (TextView) findViewById(R.id.new_version_prompt_tv);
        // All five views share this activity as listener and onClick tells them apart by id, so a
        // view wired here also needs a branch there.
        backBtn.setOnClickListener(this);
        copyrightLV.setOnClickListener(this);
        privacyLV.setOnClickListener(this);
        newVersionTV.setOnClickListener(this);
        recordTV.setOnClickListener(this);
        backBtn.setVisibility(View.VISIBLE);
        recordTV.setVisibility(View.VISIBLE);
        recordTV.setTextColor(getResources().getColor(R.color.base_bg_dark_blue));
        // The option text is restyled in code; 15 is in scaled pixels, the unit that
        // setTextSize(float) uses.
        recordTV.setTextSize(15);
        recordTV.setText(R.string.setting_version_record);
    }

    @SuppressWarnings("deprecation")
    private void initData() {
        String versionStr = getString(R.string.app_version);
        // The version string from resources is formatted into the label template, so the template
        // must take one format argument.
        versionTV.setText(getString(R.string.setting_base_about_cydelix_version, versionStr));
        // Builds flagged as custom clients hide the whole R.id.parent view, whatever the upgrade
        // check below decides.
        boolean custom = getResources().getBoolean(R.bool.custom_client);
        if (custom) {
            findViewById(R.id.parent).setVisibility(View.GONE);
        }

        // The else branch sets the area to GONE explicitly, so its visibility never depends on the
        // layout default.
        if (SystemInit.needUpgrade(Constants.vInfo, false)) // 如果存在下一版本
        {
            newVersionArea.setVisibility(View.VISIBLE);

            String description = getString(R.string.setting_new_version_exist);
            String buttonWord = getString(R.string.setting_app_update_now);

            // Notice and button text are joined into one string so a single TextView shows both;
            // the whole TextView, not only the colored part, triggers the upgrade in onClick.
            SpannableString sp = new SpannableString(description + buttonWord);

            // 将“马上更新”文字设置为蓝色
            int len = sp.length();
            sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.soft_blue)), description.length() + 1,
                    len - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            newVersionTV.setText(sp);
        } else {
            newVersionArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.copyright) {
            Intent intent = new Intent(AboutGnetActivity.this, CopyrightAndPrivacyActivity.class);
            intent.putExtra("DESCRIPTION:", 1);
            startActivity(intent);
        } else if (id == R.id.privacy) {
            Intent intent = new Intent(AboutGnetActivity.this, CopyrightAndPrivacyActivity.class);
            intent.putExtra("DESCRIPTION:", 2);
            startActivity(intent);
        } else if (id == R.id.new_version_prompt_tv) {
            LogUtil.i(TAG, "start update");
            // Hands the upgrade to SystemInit with this activity as the context.
            SystemInit.tryUpgrade(this, true, false);
        } else if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_option_tv) {
            Intent intent = new Intent(this, VersionRecordActivity.class);
            startActivity(intent);
        }
        // The exit hook runs after every branch, including taps whose id matches none of them.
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
        // The state monitor is told about the start before super.onStart, and about the stop
        // before super.onStop.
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
