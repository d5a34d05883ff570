/*
 * Lets the user choose between two access types and saves the choice on the server. The starting
 * choice comes from the boolean "access_type" extra, and setChooseImage keeps the check marks and
 * the callMyPhone field in step. The complete button runs UpdAccessTypeTask on a shared thread
 * pool; it shows a progress dialog, sends the choice, then shows a result prompt, and on success
 * the prompt's dismissal returns the choice to the caller and finishes. mInstance is set in
 * onCreate and cleared in onDestroy so the task can tell when the activity is gone.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class AccessTypeOptionsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AccessTypeOptionsActivity";

    public NBSTraceUnit _nbs_trace;

    TextView titleTV;

    ImageView backBtn;

    RelativeLayout callInRl;

    RelativeLayout callOutRL;

    ImageView selBtn1;

    ImageView selBtn2;

    Button commitBtn;

    /**
     * callMyPhone is the current selection and the only state sent on commit; it changes only
     * through setChooseImage.
     */
    boolean callMyPhone;
    /**
     * Cleared in onDestroy; the task reads it after its background work to skip prompts on a
     * destroyed activity.
     */
    private Context mInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_update_access_type);
        mInstance = this;
        initView();
        selectItem();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Empty override, so the superclass's body of this method does not run for this activity.
     */
    @Override
    protected void setStatusBarBg(Activity activity) {
    }

    private void selectItem() {
        // A missing extra defaults to true, which selects the first check mark.
        boolean isCallMe = getIntent().getBooleanExtra("access_type", true);
        setChooseImage(isCallMe);
    }

    private void initView() {
        callInRl = (RelativeLayout) findViewById(R.id.call_in);
        callOutRL = (RelativeLayout) findViewById(R.id.call_out);

        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);

        // selBtn1 marks the true (call-out) choice and selBtn2 the false (call-in) choice, as set
        // in setChooseImage.
        selBtn1 = (ImageView) findViewById(R.id.common_right_imgone);
        selBtn2 = (ImageView) findViewById(R.id.common_right_imgtwo);

        titleTV.setText(R.string.setting_access_type_title);

        backBtn.setVisibility(View.VISIBLE);

        commitBtn = (Button) findViewById(R.id.common_complete_btn);
        commitBtn.setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(this);
        callInRl.setOnClickListener(this);
        callOutRL.setOnClickListener(this);
        commitBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            this.onBackPressed();
        } else if (id == R.id.common_complete_btn) {
            commitAccessType();
        } else if (id == R.id.call_in) {
            // The call-in row selects false and the call-out row selects true; nothing is sent
            // until the complete button is pressed.
            setChooseImage(false);
        } else if (id == R.id.call_out) {
            setChooseImage(true);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // A task still running after this point sees null in onPostExecute and returns before
        // showing any prompt.
        mInstance = null;
        super.onDestroy();
    }

    /**
     * After each call exactly one of the two marks is visible and callMyPhone matches it: true
     * shows selBtn1, false shows selBtn2.
     */
    private void setChooseImage(boolean want) {
        if (want) {
            selBtn1.setImageResource(R.drawable.check_item_selected);
            selBtn1.setVisibility(View.VISIBLE);
            selBtn2.setVisibility(View.GONE);
            callMyPhone = true;

        } else {
            selBtn2.setImageResource(R.drawable.check_item_selected);
            selBtn2.setVisibility(View.VISIBLE);
            selBtn1.setVisibility(View.GONE);
            callMyPhone = false;
        }

    }

    /**
     * Takes the selection as its only parameter and returns a result code: the server's errorCode,
     * 171 when the manager returns null, or 101 when no parameter is passed.
     */
    public class UpdAccessTypeTask extends AsyncTask<Boolean, Void, Integer> {

        Dialog pDialog;

        @Override
        protected Integer doInBackground(Boolean... params) {
            int retCode;
            ReturnMessage re = new ReturnMessage();
            if ((params != null) && (params.length > 0)) {
                boolean tag = params[0];
                // The boolean is sent as a number: true becomes 0 and false becomes 1.
                re = AppFactory.getSettingsMgr().updateAccessType(tag ? 0 : 1);
                if (re != null) {
                    retCode = re.errorCode;
                } else {
                    retCode = 171;
                }
            } else {
                retCode = 101;
            }
            return retCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the destroyed-activity check, so it is closed on both
            // paths.
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }

            if (mInstance == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }
            // 0 is success and 170 gets the network-error text; every other code, including the
            // local 171 and 101, shows the timeout text with -1.
            switch (result) {
                case 0: // 成功
                    String msg = getString(R.string.common_modifyok_msg);
                    PromptUtil.showProgressResult(mInstance, msg, 0,
                            new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    Intent intent = new Intent();
                                    // callMyPhone is read when the prompt is dismissed, not when
                                    // the task started, so the result carries the selection at
                                    // that moment.
                                    intent.putExtra("access_type", callMyPhone);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }

                            });
                    break;
                case 170:
                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_network_error_msg),
                            170, null);
                    break;
                default:
                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.login_network_timeout_msg),
                            -1, null);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created on the UI thread before doInBackground starts.
            pDialog = PromptUtil.showProgressMessage(getString(R.string.common_sending_msg), mInstance, null);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            pDialog = null;
        }

    }

    public void commitAccessType() {
        // Passes the current selection as the task's single parameter; each press starts a new
        // task.
        new UpdAccessTypeTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, callMyPhone);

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
