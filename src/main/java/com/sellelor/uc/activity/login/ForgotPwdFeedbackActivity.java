/*
 * Drives the second screen of a forgot-password flow, where the user enters the code they were
 * sent. The screen starts a once-per-second countdown that keeps the resend link disabled, and it
 * lets the user either check the typed code or ask for it again. Both requests run as AsyncTasks
 * on ThreadPool.COMMON_THREAD_POOL and return a ReturnMessage, whose errorCode is turned into UI
 * by one of two handler methods on the main thread. A successful check opens
 * InitialPwdModifyActivity with the code and account. A successful resend restarts the countdown
 * from 60. Destruction nulls instance so that late task results are ignored.
 */
package com.sellelor.uc.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity whose shared state (the timer, the countdown seconds, the typed captcha and the intent
 * extras) is read by the click handler, by both inner tasks and by the Handler, all on the main
 * thread except doInBackground and the TimerTask tick.
 */
@NBSInstrumented
public class ForgotPwdFeedbackActivity extends BaseActivity implements View.OnClickListener {

    static final String TAG = ForgotPwdFeedbackActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    private RelativeLayout rootView;
    TextView instructTV;
    EditText captchaTV;
    Button mCompleteBtn;
    TextView mBack;
    TextView requestTipText;
    RelativeLayout authErrLayout;
    TextView authErrTv;
    /**
     * Set in Init and nulled in onDestroy; the result handlers test it for null to learn whether
     * the activity is gone.
     */
    Context instance;
    /**
     * One Timer lives for the whole activity; stopCountDown cancels only the task, so the same
     * timer can schedule a new countdown after a resend.
     */
    Timer timer;
    TimerTask timerTask;

    String forgotPwdPhoneNumber;
    String forgotPwdUserAccount;
    String forgotPwdEmail;
    /**
     * Stored in a field rather than a local so the success dismiss listener can forward the exact
     * code that was verified.
     */
    String captcha;
    static final int MSGWHAT_TIMER_SECOND = 1;
    /**
     * Starts at 60, so initData always starts a countdown on creation; a successful resend resets
     * it to 60.
     */
    int currentSeconds = 60;
    private int verifyType = 0; //0:手机  1:邮箱

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // The window is made fullscreen before setContentView inflates the layout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.init_forgot_pwd_feedback);
        // Init runs after setContentView because every findViewById inside it needs the inflated
        // layout.
        Init();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void Init() {
        instance = this;
        rootView = (RelativeLayout) findViewById(R.id.parent_view);
        instructTV = (TextView) findViewById(R.id.init_forgotpwd_instruct_tv);
        captchaTV = (EditText) findViewById(R.id.init_forgotpwd_captcha_tv);
        mCompleteBtn = (Button) findViewById(R.id.common_complete_btn);
        mBack = (TextView) findViewById(R.id.backto_login_text);
        requestTipText = (TextView) findViewById(R.id.duration_time_tip_text);
        authErrLayout = (RelativeLayout) findViewById(R.id.authenticate_err_layout);
        authErrTv = (TextView) findViewById(R.id.authenticate_error_tv);
        rootView.setOnClickListener(this);
        // Alpha is on a 0 to 255 scale, so 25 draws these backgrounds at roughly 10% opacity.
        mCompleteBtn.getBackground().setAlpha(25);
        authErrLayout.getBackground().setAlpha(25);
        mCompleteBtn.setOnClickListener(this);
        mBack.setOnClickListener(this);
        requestTipText.setOnClickListener(this);
        captchaTV.addTextChangedListener(verifyWatcher);
        initData();
        // Applies the button state once for the empty field, since the watcher fires only on later
        // edits.
        scanTextState();
    }

    /**
     * Enables the complete button only when the code field has at least one character: blue at
     * full opacity when enabled, white at alpha 25 when empty.
     */
    private void scanTextState()
    {
        boolean inputState = false;
        if(captchaTV.length() > 0 && captchaTV.length() > 0)
        {
            inputState = true;
        }
        mCompleteBtn.setClickable(inputState);
        if(inputState)
        {
            mCompleteBtn.setBackgroundColor(getResources().getColor(R.color.base_text_color_blue));
        }
        else
        {
            mCompleteBtn.setBackgroundColor(getResources().getColor(R.color.white));
            mCompleteBtn.getBackground().setAlpha(25);
        }
    }

    /**
     * Re-evaluates the button after every edit, so typing the first character or clearing the
     * field toggles the button at once.
     */
    private TextWatcher verifyWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            scanTextState();
        }
    };

    /**
     * Reads the account, phone, email and verify type passed by the previous screen; any missing
     * string extra stays null and a missing type defaults to 0.
     */
    private void initData() {
        timer = new Timer();
        forgotPwdPhoneNumber = getIntent().getStringExtra("extra_phone_number");
        forgotPwdUserAccount = getIntent().getStringExtra("extra_user_account");
        forgotPwdEmail = getIntent().getStringExtra("extra_email");
        verifyType = getIntent().getIntExtra("extra_verify_type", 0);

        if (currentSeconds > 0)
        {
            startCountDown();
        }
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        // Type 1 fills the instruction with the email, and any other type with the phone number; a
        // null value is shown as an empty string instead of "null".
        if(verifyType == 1)
        {
            instructTV.setText(String.format(getString(R.string.login_forgotpwd_send_instruct_msg3), forgotPwdEmail == null ? "" : forgotPwdEmail));
        }
        else {
            instructTV.setText(String.format(getString(R.string.login_forgotpwd_send_instruct_msg1), forgotPwdPhoneNumber == null ? "" : forgotPwdPhoneNumber));
        }
        // Runs on every start so the label shows the current seconds even between ticks, for
        // example "60" before the first tick has been handled.
        setResendBtnTitle();
        captchaTV.requestFocus();
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // The task is cancelled first, then the timer itself, so no tick can post to mHandler
        // after destruction.
        stopCountDown();
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        timerTask = null;
        // Marks the activity as gone for handleVerifyCaptchaResult and handleVerifyAccountResult,
        // which return early when instance is null.
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v,this);
        int id = v.getId();
        if (id == R.id.parent_view) {
            hideSoftInputPanel(rootView);
        } else if (id == R.id.duration_time_tip_text) {
            String verifyCode = captchaTV.getText().toString().trim();
            // Sends the account and the type as strings, and the trimmed field text through the
            // constructor; the task calls the same verifyCaptcha service as the complete button,
            // but with isResend true.
            new CodeResendTask(verifyCode).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, forgotPwdUserAccount, String.valueOf(verifyType));
        } else if (id == R.id.backto_login_text) {
            Intent intent = new Intent(instance, LoginActivity.class);
            startActivity(intent);
        } else if (id == R.id.common_complete_btn) {
            captcha = captchaTV.getText().toString().trim();
            // Empty input stops here with a toast, so no network task starts for a blank code.
            if (verifyCaptcha(captcha)) {
                // The four parameters are positional: account, code, "false" for isResend, and the
                // verify type; doInBackground parses them back in that order.
                new VerifyCaptchaTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, forgotPwdUserAccount, captcha, Boolean.FALSE.toString(), String.valueOf(verifyType));
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private boolean verifyCaptcha(String captcha) {
        boolean verifyResult = true;
        if (!TextUtils.isEmpty(captcha)) {
            // Clears any error icon left on the field by an earlier failed attempt.
            captchaTV.setError(null);
        } else {
            PromptUtil.showToastMessage(getString(R.string.login_captcha_empty_msg), instance, true);
            requestFocus(captchaTV);
            verifyResult = false;
        }
        return verifyResult;
    }

    /**
     * A positive counter is formatted into the countdown title; 0 switches the label to the plain
     * resend title.
     */
    private void setResendBtnTitle() {
        if (currentSeconds > 0) {
            requestTipText.setText(String.format(getString(R.string.login_forgotpwd_request_btn_title), currentSeconds));
        } else {
            requestTipText.setText(getString(R.string.common_resend_btn_title));
        }
    }

    /**
     * Ticks with no initial delay, then every 1000 ms; each tick runs on the Timer thread and only
     * posts a message, so the UI changes happen in mHandler on the main thread.
     */
    private void startCountDown() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage(MSGWHAT_TIMER_SECOND);
                mHandler.sendMessage(msg);
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Public and null-safe, so it can be called both from the final tick and again from onDestroy.
     */
    public void stopCountDown() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 第二步 比较验证码是否正确
     */
    void handleVerifyCaptchaResult(ReturnMessage rm) {
        if (instance == null) {
            LogUtil.w(TAG, "handleResult->activity has been destroyed");
            return;
        }
        // Hides any earlier error banner before the new result decides whether to show one again.
        authErrLayout.setVisibility(View.GONE);
        switch (rm.errorCode) {
            case 0:
                // 修改密码
                PromptUtil.showProgressResult(instance, instance.getString(R.string.common_sendok_msg), 0, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LogUtil.d(TAG, "onDismiss->verifyCaptcha return ok");
                        Intent intent = new Intent(instance, InitialPwdModifyActivity.class);
                        intent.putExtra("extra_captcha", captcha);
                        intent.putExtra("extra_user_account",forgotPwdUserAccount);
                        startActivity(intent);
                    }
                });
                break;
            case 20136:// 1小时内无法验证
                authErrTv.setText(getString(R.string.login_forgotpwd_send_frequently_inhour_error));
                showTopErrorAnim();
                break;
            // Shows an alert with the code-input-error string.
            case 20114:
                PromptUtil.showAlertMessage(null,getString(R.string.login_forgotpwd_code_input_error),instance);
                break;
            case 20137://验证码过期
                PromptUtil.showAlertMessage(null,getString(R.string.login_forgotpwd_code_expire_error),instance);
                break;
            // Codes not listed here, including the 101 produced for missing parameters, are only
            // logged, with no message to the user.
            default:
                LogUtil.w(TAG, "unknown resultCode = %d", rm.errorCode);
                break;
        }
    }

    /**
     * 第一步 获取验证码的结果
     */
    void handleVerifyAccountResult(ReturnMessage rm) {
        if (instance == null) {
            LogUtil.w(TAG, "handleResult->activity has been destroyed");
            return;
        }
        // Same banner reset as in the verify handler, so a stale "too frequent" message does not
        // outlive a new result.
        authErrLayout.setVisibility(View.GONE);
        switch (rm.errorCode) {
            case 0:
                PromptUtil.showProgressResult(instance, instance.getString(R.string.common_sendok_msg), 0, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Resetting to 60 before startCountDown makes the first tick show 59 and
                        // disables the resend link again.
                        currentSeconds = 60;
                        startCountDown();
                    }
                });
                break;
            case 20136:// 1小时内无法验证
                authErrTv.setText(getString(R.string.login_forgotpwd_send_frequently_inhour_error));
                showTopErrorAnim();
                break;
            case 20109://请不要重复发送
                authErrTv.setText(getString(R.string.login_forgotpwd_send_frequently_msg));
                showTopErrorAnim();
                break;
            case 10426://验证码发送失败
                PromptUtil.showAlertMessage(null,getString(R.string.login_forgotpwd_code_send_error),instance);
                break;
            case 20103://账号错误
                PromptUtil.showAlertMessage(null,getString(R.string.login_forgotpwd_account_errormsg),instance);
                break;
            default:
                // Unlisted codes, including 101 from missing parameters, go to the shared
                // ErrorHandler and are also logged.
                ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
                LogUtil.w(TAG, "unknown resultCode = %d", rm.errorCode);
                break;
        }
    }

    /**
     * 校验验证码
     */
    class VerifyCaptchaTask extends AsyncTask<String, Void, ReturnMessage> {
        private final String TAG = "VerifyCaptchaTask";
        Dialog pDialog;

        /**
         * Runs off the main thread and returns the service result; fewer than four parameters
         * yields a ReturnMessage with code 101 without calling the service.
         */
        @Override
        protected ReturnMessage doInBackground(String... params) {
            ReturnMessage rm;
            Boolean isResend = false;
            if (params != null && params.length >= 4) {
                String account = params[0];
                String verifyCode = params[1];
                // Boolean.valueOf gives true only for the text "true", ignoring case, so the
                // "false" passed from onClick parses to false.
                isResend = Boolean.valueOf(params[2]);
                int verifyType = Integer.valueOf(params[3]);
                rm = AppFactory.getUserMgr().verifyCaptcha(account, verifyCode, isResend, verifyType);
            } else {
                rm = new ReturnMessage(101);
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            super.onPostExecute(rm);
            // The progress dialog is dismissed before the result is handled, so any alert or
            // result dialog is not stacked under it.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }

            handleVerifyCaptchaResult(rm);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread inside executeOnExecutor, while instance is
            // still set, so the dialog appears before any network work.
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, null);
            super.onPreExecute();
        }
    }

    /**
     * 补发验证码
     */
    class CodeResendTask extends AsyncTask<String, Void, ReturnMessage> {

        Dialog pDialog;
        String verifyCode;
        /**
         * Always true, so this task asks the service to send the code again rather than only check
         * it.
         */
        boolean isResend = true;

        /**
         * Keeps the field text given at click time; the account and type arrive later as execute
         * parameters.
         */
        public CodeResendTask(String verifyCode) {
            this.verifyCode = verifyCode;
        }

        /**
         * Needs the account and the type at positions 0 and 1; fewer than two parameters gives
         * code 101.
         */
        @Override
        protected ReturnMessage doInBackground(String... params) {
            ReturnMessage rm;
            if (params != null && params.length >= 2) {
                String account = params[0];
                int verifyType = Integer.valueOf(params[1]);
                rm = AppFactory.getUserMgr().verifyCaptcha(account, verifyCode, isResend,verifyType);
            } else {
                rm = new ReturnMessage(101);
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            super.onPostExecute(rm);
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }

            // Results are routed to the send-result handler, whose success case restarts the
            // countdown.
            handleVerifyAccountResult(rm);
        }

        @Override
        protected void onPreExecute() {
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, null);
            super.onPreExecute();
        }
    }

    /**
     * Makes the error banner visible before running the pull-down animation on it.
     */
    private void showTopErrorAnim() {
        authErrLayout.setVisibility(View.VISIBLE);
        AnimationUtil.tipPullDownAnim(authErrLayout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created as the activity is built on the main thread, so messages are handled there. Each
     * tick with currentSeconds above 0 counts down and keeps the link disabled; from 60 the
     * counter reaches 0 on the 60th tick, which shows the resend title, and the 61st tick enables
     * the link and cancels the task.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSGWHAT_TIMER_SECOND:
                    if (currentSeconds > 0) {
                        currentSeconds--;
                        requestTipText.setEnabled(false);
                    } else {
                        requestTipText.setEnabled(true);
                        stopCountDown();
                    }
                    setResendBtnTitle();
                    break;
            }
        }
    };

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
