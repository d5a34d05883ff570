/*
 * Runs a two-button confirm dialog as its own Activity, driven by a CommonAlertFrom passed in the
 * launching Intent under extra_alert_from. onCreate inflates the layout, wires both buttons to
 * this class, then applies the message and button titles from that object, and an empty field
 * keeps the layout's default text. A button tap calls the matching callback on the object and
 * finishes the Activity. The remaining lifecycle overrides only wrap the superclass calls with
 * tracing hooks.
 */
package com.sellelor.uc.base.widget;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class CommonAlertDialog extends Activity implements View.OnClickListener {
    private static final String TAG = "CommonAlertDialog";
    public NBSTraceUnit _nbs_trace;
    private CommonAlertFrom alertFrom;
    private TextView confirmBtn;
    private TextView cancelBtn;
    private TextView msgTV;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        LogUtil.d(TAG, "onCreate");
        // Window features must be requested before content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_alert_dialog2);
        initView();
        initListener();
        // initData runs after initListener, so the buttons already respond even when the extra is
        // missing and the dialog shows its default texts.
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        confirmBtn = (TextView) findViewById(R.id.common_confirm_btn);
        cancelBtn = (TextView) findViewById(R.id.common_cancel_btn);
        msgTV = (TextView) findViewById(R.id.common_alert_msg);
    }

    private void initListener() {
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
    }

    private void initData() {
        alertFrom = (CommonAlertFrom) getIntent().getSerializableExtra("extra_alert_from");

        // Without the extra, the texts and cancel visibility stay as inflated, and a button tap
        // only finishes the Activity.
        if (alertFrom == null) {
            LogUtil.e(TAG, "initData->invalid alertFrom extra: null");
            return;
        }
        if (!TextUtils.isEmpty(alertFrom.dialogMessage)){
            msgTV.setText(alertFrom.dialogMessage);
        }
        if (!TextUtils.isEmpty(alertFrom.confirmBtnTitle)) {
            confirmBtn.setText(alertFrom.confirmBtnTitle);
        }

        if (!TextUtils.isEmpty(alertFrom.cancelBtnTitle)) {
            cancelBtn.setText(alertFrom.cancelBtnTitle);
        }
        // GONE, unlike INVISIBLE, also removes the cancel button's space from the layout.
        cancelBtn.setVisibility(alertFrom.cancelBtnVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_confirm_btn) {
            // The callback runs before finish, while this Activity is still alive; clicks from any
            // other view id fall through with no action.
            if (alertFrom != null) alertFrom.onConfirmBtnClick();
            finish();

        } else if (id == R.id.common_cancel_btn) {
            if (alertFrom != null) alertFrom.onCancelBtnClick();
            finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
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
