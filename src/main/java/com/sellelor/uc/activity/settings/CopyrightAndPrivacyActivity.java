package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

/**
 * 
 * 版权与隐私条款
 * 
 */
@NBSInstrumented
public class CopyrightAndPrivacyActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "CopyrightAndPrivacyActivity";
    public NBSTraceUnit _nbs_trace;
    /**
     * pBar and privacyWV are set only for page 2, and versionTV only for page 1; the others stay
     * null.
     */
    private ProgressBar pBar;
    private WebView privacyWV;
    private TextView titleTV;
    private ImageView backBtn;
    private TextView versionTV;

    @Override
    protected void setStatusBarBg(Activity activity) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        processExtra();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initVersionView() {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        versionTV = (TextView) findViewById(R.id.version);

        titleTV.setText(R.string.setting_base_about_cydelix_version_copyright);
        versionTV.setText(String.format(getString(R.string.uc_copyright_desc), getString(R.string.app_version)));
    }

    private void initPrivacyView() {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        privacyWV = (WebView) findViewById(R.id.show);
        pBar = (ProgressBar) findViewById(R.id.load_pbar);

        titleTV.setText(R.string.setting_base_about_cydelix_version_agreement);
        privacyWV.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_grey));
        // Each link is loaded in this same WebView, and returning true stops the system from
        // handing it elsewhere.
        NBSWebViewClient webViewClient = new NBSWebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        };

        // The client is attached through the instrumentation helper instead of a direct
        // setWebViewClient call.
        NBSWebLoadInstrument.setWebViewClient(privacyWV, webViewClient);

        privacyWV.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress runs from 0 to 100; the bar is hidden at 100, and nothing here shows it
                // again for later loads in the same view.
                pBar.setProgress(newProgress);
                if (newProgress == 100) {
                    pBar.setVisibility(View.GONE);
                }
            }
        });

        privacyWV.loadUrl("file:///android_asset/gnet.htm");
    }

    /**
     * Must run after one of the init methods, because backBtn is null until that method has looked
     * it up.
     */
    private void initListener() {
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
    }

    private void processExtra() {
        // Defaults to 0 when the extra is missing, which falls to the default branch: no layout is
        // set and no listener is attached.
        int extraCode = getIntent().getIntExtra("DESCRIPTION:", 0);
        LogUtil.d(TAG, "processExtra -> extra code = %d", extraCode);
        switch (extraCode) {
            case 1:
                setContentView(R.layout.setting_about_gnet_copyright);
                initVersionView();
                initListener();
                break;
            case 2:
                setContentView(R.layout.setting_about_gnet_agreement);
                initPrivacyView();
                initListener();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();

        switch (id) {
            // The back button is the only view registered with this listener.
            case R.id.common_back_btn:
                onBackPressed();
                break;
            default:
                break;
        }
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
