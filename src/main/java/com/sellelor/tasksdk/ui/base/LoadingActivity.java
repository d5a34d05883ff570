/*
 * Waits for login before opening the screen described by the extra_intent Intent. If the user is
 * already logged in, it opens that screen and closes at once. Otherwise it listens for login
 * events and shows either a loading state or the message for the last login error. A successful
 * login result opens the target, unregisters the listener and finishes. A failed result shows an
 * error and, unless the code hides it, a retry button.
 */
package com.sellelor.tasksdk.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.service.IUserService;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 初始化加载界面
 */
@NBSInstrumented
public class LoadingActivity extends BaseActivity implements TaskListenerAPI.ILoginListener {
    private static final String TAG = LoadingActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    /**
     * Intent for the screen to open once login succeeds; it is null until initData runs, and stays
     * null if the extra is absent.
     */
    private Intent tIntent;

    private View mContentView;
    private TextView errorMsgTV;
    private Button retryBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_init_loading);

        // The order matters: initListener uses retryBtn from initView, and initData may call
        // showProgress or handleErrorCode, which need those views too.
        initView();
        initListener();
        initData();
        LogUtil.i(TAG, "onCreate");
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        setSupportActionBar(toolbar);
        TextView titleTV = (TextView) toolbar.findViewById(R.id.ts_common_title_tv);
        titleTV.setText(R.string.ts_main_ui_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        errorMsgTV = (TextView) findViewById(R.id.ts_common_desc_tv);
        retryBtn = (Button) findViewById(R.id.ts_common_reload_btn);
        mContentView = findViewById(R.id.ts_common_container);
    }

    private void initListener() {
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                retryAuthorize();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // Registered before initData, so a login that ends while this screen is open reaches
        // onLoginResult; onDestroy removes the listener even when the screen closes at once.
        TaskListenerAPI.instance().registerListener(this);
    }

    private void initData() {
        // Without a target there is nothing to open after login, so the screen finishes.
        tIntent = getIntent().getParcelableExtra("extra_intent");
        if (tIntent == null) {
            LogUtil.e(TAG, "not found parcelable extra_intent");
            finish();
        } else {
            LogUtil.i(TAG, "intent.class:%s", tIntent.getComponent());
            IUserService uService = ServiceFactory.instance().getUserService();
            boolean isLogined = uService.isLogined();
            // Already logged in: open the target and finish without showing any loading or error
            // state.
            if (isLogined) {
                gotoTargetUI();
                finish();
                return;
            }
            boolean isLogining = uService.isLogining();
            // A login in progress shows the disabled loading button; otherwise the last error code
            // chooses the message and whether retry is offered.
            if (isLogining) {
                showProgress(true);
            } else {
                showProgress(false);
                int errCode = uService.getLoginErrCode();
                handleErrorCode(errCode);
            }
        }
    }

    private void retryAuthorize() {
        showProgress(true);
        // The button stays disabled until a login callback or another call turns the progress
        // state off.
        UserUtil.retryLogin();
    }

    private void handleErrorCode(int errorCode) {
        // Each known code sets its own message. 15555 hides the retry button, while 13333 and any
        // other code keep it visible.
        switch (errorCode) {
            case 13333:
                errorMsgTV.setText(getString(R.string.ts_init_authorize_13333));
                retryBtn.setVisibility(View.VISIBLE);
                break;
            case 15555:
                errorMsgTV.setText(getString(R.string.ts_init_authorize_15555));
                retryBtn.setVisibility(View.GONE);
                break;
            default:
                errorMsgTV.setText(getString(R.string.ts_init_load_failed_msg));
                retryBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoginStart() {
        showProgress(true);
    }

    @Override
    public void onLoginResult(int errorCode, boolean isManualLogin) {
        // Zero means success; any nonzero code re-enables the retry button and shows the matching
        // message.
        if (errorCode != 0) {
            showProgress(false);
            LogUtil.e(TAG, "onLoginResult->invalid errorCode :%d", errorCode);
            handleErrorCode(errorCode);
        } else {
            gotoTargetUI();
            // The listener is removed before finish so no later login event reaches this closing
            // screen; onDestroy unregisters it again.
            TaskListenerAPI.instance().unregisterListener(this);
            finish();
        }
    }

    private void gotoTargetUI() {
        startActivity(tIntent);
    }

    @Override
    protected void onDestroy() {
        TaskListenerAPI.instance().unregisterListener(this);
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
    }

    private void showProgress(boolean isShow) {
        // The retry button also shows the status: while loading it shows the loading text and is
        // disabled, so repeated taps cannot start extra retries.
        if (isShow) {
            retryBtn.setText(R.string.ts_init_loading_msg);
            retryBtn.setEnabled(false);
        } else {
            retryBtn.setText(R.string.ts_init_retry_label);
            retryBtn.setEnabled(true);
        }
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
