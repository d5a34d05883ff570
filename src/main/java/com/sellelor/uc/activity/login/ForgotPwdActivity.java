/*
 * Lets a user request a password reset by phone or by email. The screen reads the account, the
 * verify type and an optional company account from the launching intent. It enables submit only
 * once the required fields hold text, and validates the typed account before sending it. The
 * request runs in ForgotPwdTask on a shared thread pool, with a progress dialog shown before it
 * starts and dismissed after it ends. handleResult maps the returned code to an alert, a top
 * banner or the generic error handler, or on success to a confirmation that opens
 * ForgotPwdFeedbackActivity.
 */
package com.sellelor.uc.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AnimationUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class ForgotPwdActivity extends BaseActivity implements View.OnClickListener {
    final static String TAG = ForgotPwdActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    String userAccount;
    /**
     * Set to this in onCreate and cleared in onDestroy; handleResult treats null as the activity
     * being gone and drops the result.
     */
    Context instance;
    RelativeLayout authErrLayout;
    TextView authErrTv;
    EditText mAccountTV;
    TextView mBackBtn;
    Button mSummitBtn;
    /**
     * Read from the intent only when the company login flag is set; otherwise it stays null.
     */
    String companyAccount;
    EditText companyAccountEdt;
    private TextView inputAccountTips;
    // 0 = verify by phone, 1 = verify by email
    private int verifyType = 0;
    /**
     * When true, the company field is shown, must be non-empty before submit is enabled, and its
     * text is joined into the account sent to the server.
     */
    private boolean isCompanyLogin;
    /**
     * Keeps the latest task so onDestroy can reach its progress dialog; each valid submit replaces
     * it with a new task.
     */
    private ForgotPwdTask forgotPwdTask;
    /**
     * One watcher instance is attached to both the account field and the company field, so an edit
     * in either re-runs the same enable check.
     */
    private TextWatcher changeWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Re-checks the submit button after every edit to the account or company field.
            scanTextContext();
        }
    };
    private RelativeLayout passRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView, which is why the no-title request
        // sits above the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.init_forgot_pwd);
        instance = this;
        initView();
        // Must run after initView because it writes into companyAccountEdt and shows company
        // views. It must run before the tip and button updates, which read verifyType and
        // isCompanyLogin.
        processExtraData();
        initListener();
        updateTipsByVerifyType();
        // Runs after initListener because setOnClickListener makes the button clickable again.
        // Running this last lets an empty form start with submit disabled.
        scanTextContext();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        passRootView = (RelativeLayout) findViewById(R.id.forget_rootview);
        mAccountTV = (EditText) findViewById(R.id.init_forgotpwd_account_tv);
        if (!TextUtils.isEmpty(userAccount)) {
            mAccountTV.setText(userAccount);
        }

        companyAccountEdt = (EditText) findViewById(R.id.init_forgotpwd_company_account_tv);

        inputAccountTips = (TextView) findViewById(R.id.input_account_tips_tv);
        mSummitBtn = (Button) findViewById(R.id.init_forgotpwd_submitbtn);
        mBackBtn = (TextView) findViewById(R.id.common_back_btn);

        authErrLayout = (RelativeLayout) findViewById(R.id.authenticate_err_layout);
        authErrTv = (TextView) findViewById(R.id.authenticate_error_tv);

        // Drawable alpha runs from 0 to 255, so 25 leaves these backgrounds at roughly a tenth of
        // full opacity.
        authErrLayout.getBackground().setAlpha(25);
        mSummitBtn.getBackground().setAlpha(25);

        mAccountTV.requestFocus();
    }

    private void initListener() {
        passRootView.setOnClickListener(this);
        mSummitBtn.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mAccountTV.addTextChangedListener(changeWatcher);
        companyAccountEdt.addTextChangedListener(changeWatcher);
    }

    private void processExtraData() {
        userAccount = getIntent().getStringExtra("extra_user_account");
        // A missing extra falls back to 0, the phone flow.
        verifyType = getIntent().getIntExtra("extra_verify_type", 0);
        isCompanyLogin = getIntent().getBooleanExtra("extra_is_company_account", false);
        if (isCompanyLogin) {
            companyAccount = getIntent().getStringExtra("extra_company_account");
            // The text watchers are not attached yet, so this setText does not trigger
            // scanTextContext; onCreate calls it explicitly later.
            companyAccountEdt.setText(companyAccount);
            findViewById(R.id.input_company_accout_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.line).setVisibility(View.VISIBLE);
        }
    }

    private void updateTipsByVerifyType() {
        // Only the value 1 selects the email texts; any other value gets the phone texts.
        if (verifyType == 1) {
            inputAccountTips.setText(instance.getString(R.string.login_forgotpwd_instruct_msg_by_email));
            mSummitBtn.setText(instance.getString(R.string.login_forgotpwd_submitbtn_title_by_email));
        } else {
            inputAccountTips.setText(instance.getString(R.string.login_forgotpwd_instruct_msg_by_phone));
            mSummitBtn.setText(instance.getString(R.string.login_forgotpwd_submitbtn_title_by_phone));
        }
    }

    private void scanTextContext() {
        // Example: with company login on, account "user1" and an empty company field give flag
        // true && false = false, so the button becomes unclickable and white.
        boolean flag = (mAccountTV.length() > 0);
        if (isCompanyLogin) {
            flag = flag && (companyAccountEdt.length() > 0);
        }
        mSummitBtn.setClickable(flag);
        if (flag) {
            mSummitBtn.setBackgroundColor(getResources().getColor(R.color.base_text_color_blue));
        } else {
            mSummitBtn.setBackgroundColor(getResources().getColor(R.color.white));
            // setBackgroundColor replaces the background drawable, so the translucency set in
            // initView is lost and must be applied again. The blue enabled state stays opaque.
            mSummitBtn.getBackground().setAlpha(25);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.init_forgotpwd_submitbtn) {
            attemptForgotPwd();
        } else if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.forget_rootview) {
            // Tapping the empty background passes the root view to hideSoftInputPanel.
            hideSoftInputPanel(passRootView);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        // userAccount is filled by processExtraData after initView has run, so this is where the
        // intent's account reaches the field. It is written only on the first start.
        if (!TextUtils.isEmpty(userAccount)) {
            mAccountTV.setText(userAccount);
            userAccount = null;
        }
        mAccountTV.requestFocus();
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        instance = null;
        // Dismisses a still-showing progress dialog so it does not outlive the activity's window.
        // Nulling it makes onPostExecute skip its own dismiss.
        if (forgotPwdTask != null && forgotPwdTask.pDialog != null) {
            forgotPwdTask.pDialog.dismiss();
            forgotPwdTask.pDialog = null;
        }
        super.onDestroy();
    }

    private void attemptForgotPwd() {
        String userAccount;
        if(isCompanyLogin) {
            userAccount = new StringBuilder().append(mAccountTV.getText().toString().trim()).append("@")
                    .append(companyAccountEdt.getText().toString().trim()).append(".com").toString();
        }else{
            userAccount = mAccountTV.getText().toString().trim();
        }

        // The returned code picks the branch below, and only 0 sends the request. Note that the
        // default branch is written first but is reached only when no case matches.
        int verifyCode = VerifyUtil.isEmailValid(this, userAccount);
        switch (verifyCode) {
            default:
                PromptUtil.showAlertMessage(null, getString(R.string.login_useraccount_pattern_errormsg), instance);
                LogUtil.d(TAG, "unknown verifyCode = %d", verifyCode);
                break;

            case 3001:
                PromptUtil.showAlertMessage(null, getString(R.string.login_useraccount_empty_msg), instance);
                break;
            case 3004:
            case 3005:
                PromptUtil.showAlertMessage(null, getString(R.string.login_useraccount_pattern_errormsg), instance);
                break;

            case 0:
                mAccountTV.setError(null);
                (forgotPwdTask = new ForgotPwdTask()).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, userAccount, verifyType);
                break;
        }
    }

    void handleResult(final ReturnMessage returnMessage, final String account) {
        // A task that finishes after onDestroy lands here, and only a warning is logged.
        if (instance == null) {
            LogUtil.w(TAG, "handleResult->activity has been destroyed");
        }
        else {
            String errMsg = null;
            // Hides any earlier banner, so a new result never shows beside a stale message.
            authErrLayout.setVisibility(View.GONE);
            LogUtil.i(TAG, "errCode: " + returnMessage.errorCode);

            switch (returnMessage.errorCode) {
                // Unlisted codes go to the shared ErrorHandler and return early, so no second
                // alert is shown below.
                default:
                    ErrorHandler.handleErrorCode(instance, returnMessage.errorCode, null);
                    LogUtil.w(TAG, "unknown resultCode = %d", returnMessage.errorCode);
                    return;

                case 20104:
                    errMsg = getString(R.string.login_account_invalide_err);
                    break;

                case 20103:
                    errMsg = getString(R.string.login_forgotpwd_account_errtip);
                    break;

                case 10155:
                case 20139:
                    errMsg = getString(R.string.ldap_authorize_user_can_not_modify_pwd);
                    break;

                case 20113:
                    errMsg = getString(R.string.authorize_user_can_not_modify_pwd);
                    break;
                case 20125:
                    errMsg = getString(R.string.login_forgotpwd_mobile_empty);
                    break;

                case 20146:
                    errMsg = getString(R.string.login_forgotpwd_mobile_not_verified);
                    break;

                case 20144:
                case 50000:
                    errMsg = getString(R.string.login_forgotpwd_email_empty);
                    break;

                case 20145:
                    errMsg = getString(R.string.login_forgotpwd_email_not_verified);
                    break;
                case 20142:
                    errMsg = getString(R.string.login_forgotpwd_send_sms_failed);
                    break;
                case 20143:
                    errMsg = getString(R.string.login_forgotpwd_send_email_failed);
                    break;
                // Rate-limit codes 20109 and 20136 use the animated top banner instead of an alert
                // dialog, and return before the alert step.
                case 20109:
                    showTopErrorAnim();
                    authErrTv.setText(getString(R.string.login_forgotpwd_send_frequently_msg));
                    return;

                case 20136:
                    showTopErrorAnim();
                    authErrTv.setText(getString(R.string.login_forgotpwd_send_frequently_inhour_error));
                    return;

                // On success, the next screen opens only after the confirmation dialog is
                // dismissed, via its dismiss listener.
                case 0:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_sendok_msg),
                            0, new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    Intent intent = new Intent(instance, ForgotPwdFeedbackActivity.class);
                                    // The body is read as an array holding the phone number at
                                    // index 0 and the email at index 1. If the body is null, the
                                    // extras are simply left out.
                                    Object[] contact = (Object[]) returnMessage.body;
                                    if (contact != null ) {
                                        intent.putExtra("extra_phone_number", (String) contact[0]);
                                        intent.putExtra("extra_email", (String) contact[1]);
                                    }
                                    intent.putExtra("extra_verify_type", verifyType);
                                    // This is the account the task actually sent, so for company
                                    // login it is the joined address, not the raw field text.
                                    intent.putExtra("extra_user_account", account);

                                    startActivity(intent);
                                }
                            }
                    );
                    break;
            }

            // errMsg stays null on success, so only the error codes that set a message reach this
            // alert.
            if (errMsg != null) {
                PromptUtil.showAlertMessage(null, errMsg, instance);
            }
        }
    }

    private void showTopErrorAnim() {
        authErrLayout.setVisibility(View.VISIBLE);
        AnimationUtil.tipPullDownAnim(authErrLayout);
    }

    /**
     * An inner, non-static class, so it calls the activity's handleResult and reads instance
     * directly.
     */
    class ForgotPwdTask extends AsyncTask<Object, Void, ReturnMessage> {
        Dialog pDialog;
        String userAccount;

        protected ReturnMessage doInBackground(Object... args) {
            ReturnMessage returnMessage = null;
            if (null != args && args.length >= 1) {
                // Stored on the task in the background thread so that onPostExecute, on the UI
                // thread, can pass the same account to handleResult.
                userAccount = (String) args[0];
                int verifyType = (Integer) args[1];
                returnMessage = AppFactory.getUserMgr().forgotPwd(userAccount, verifyType);
            }

            // A null reply from forgotPwd is replaced with a ReturnMessage built from code 171, so
            // handleResult always receives an object to switch on.
            return (null != returnMessage ? returnMessage : new ReturnMessage(171));
        }

        protected void onPostExecute(final ReturnMessage returnMessage) {

            super.onPostExecute(returnMessage);

            // The dialog may already be null if onDestroy dismissed it first.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }

            handleResult(returnMessage, userAccount);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so the sending dialog is up for
            // the whole request.
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_sending_msg), instance, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStop() {
        // Reports the stop to the state monitor before calling the superclass, mirroring the start
        // report in onStart.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
