/*
 * Lets a user set a new password, either because an initial, reset or expired password must be
 * changed or after the forgot-password flow, which passes the account and captcha in the intent.
 * onCreate wires the two password fields and the buttons, and initData picks the instruction text
 * and the flow, kept in userAccount, captcha and fromForgetPwd. Text changes restyle the complete
 * button through scanTextState, and leaving a field runs that field's own check. Submitting runs
 * the local checks in attemptModifyPwd. InitialPwdModifyTask then calls the user manager off the
 * main thread and hands the returned error code to handleResult, which either confirms success and
 * goes back to login or shows a message.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.UserMgr;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * UC初始密码修改应用层界面类。
 * <p/>
 * 该类实现了UC初始密码修改应用层界面的显示、应用层业务处理与界面交互等逻辑。
 *
 */
@NBSInstrumented
public class InitialPwdModifyActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
        TextView.OnEditorActionListener {
    static final String TAG = "InitialPwdModifyActivity";
    public NBSTraceUnit _nbs_trace;

    Button mCompleteBtn;
    TextView mBackTv;

    View instructArea;
    TextView mInstructTV;
    EditText mNewPwdTV;
    EditText mNewPwdAgainTV;

    /**
     * Account whose password is changed. It comes from the intent in the forgot-password flow,
     * otherwise from the cached user info, and stays null if neither is available.
     */
    String userAccount;
    /**
     * True only when the intent carried extra_user_account. It makes the task call forgetPwdModify
     * instead of modifyPwd and hides the instruction area.
     */
    boolean fromForgetPwd;
    String captcha;

    /**
     * Set to this in onCreate and cleared in onDestroy, so handleResult can tell that the screen
     * is gone when the task finishes late.
     */
    Context instance;
    private View parentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_pwd_modify);
        instance = this;

        //initialize variables
        parentView = findViewById(R.id.parent_view);
        mNewPwdTV = (EditText) findViewById(R.id.init_initialpwd_newpwd_tv);
        mNewPwdAgainTV = (EditText) findViewById(R.id.init_initialpwd_pwdagain_tv);
        mCompleteBtn = (Button) findViewById(R.id.common_complete_btn);
        mBackTv = (TextView) findViewById(R.id.common_back_btn);
        instructArea = findViewById(R.id.init_initialpwd_instruct_area);
        mInstructTV = (TextView) findViewById(R.id.init_initialpwd_instruct_tv);

        //initialize view data
        parentView.setOnClickListener(this);
        mCompleteBtn.setOnClickListener(this);
        mBackTv.setOnClickListener(this);
        mNewPwdTV.setOnFocusChangeListener(this);
        mNewPwdAgainTV.setOnFocusChangeListener(this);
        mNewPwdTV.setOnEditorActionListener(this);
        // Both fields drive scanTextState, so the button state is recomputed when either field
        // changes.
        mNewPwdTV.addTextChangedListener(verifyWatcher);
        mNewPwdAgainTV.addTextChangedListener(verifyWatcher);
        mNewPwdTV.requestFocus();
        // An alpha of 25 out of 255 leaves the button background nearly transparent, the same look
        // scanTextState gives when a field is empty.
        mCompleteBtn.getBackground().setAlpha(25);

        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData() {
        // The values come from OtherCompanyLogoActivity: 1 for first login, 2 when the initial
        // password must change, 3 when the password has expired. A value of 0, or any other value,
        // keeps the layout's default instruction text.
        int flag = getIntent().getIntExtra("extra_flag", 0);
        switch (flag) {
            case 1:
                mInstructTV.setText(R.string.login_initialpwdmodify_instruct_msg);
                break;
            case 2:
                mInstructTV.setText(R.string.login_pwd_reset_need_modify_msg);
                break;
            case 3:
                mInstructTV.setText(R.string.login_pwd_outofday_need_modify_msg);
                break;
            default:
                break;
        }

        // The presence of this extra marks the forgot-password flow, whatever its value. The
        // captcha is read alongside it and may be null.
        if (getIntent().hasExtra("extra_user_account")) {
            userAccount = getIntent().getStringExtra("extra_user_account");
            captcha = getIntent().getStringExtra("extra_captcha");
            fromForgetPwd = true;
        } else {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            if (user != null) {
                userAccount = user.userAccount;
            } else {
                LogUtil.w(InitialPwdModifyActivity.TAG, "initData->not found user info");
            }
        }

        if (fromForgetPwd) {
            instructArea.setVisibility(View.GONE);
        }
    }

    private TextWatcher verifyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            scanTextState();
        }
    };

    /**
     * 扫描文本框的状态
     */
    private void scanTextState() {
        // The button turns active only when both fields hold text. Whether the two entries match
        // is checked later, in attemptModifyPwd.
        boolean inputState = mNewPwdTV.length() > 0 && mNewPwdAgainTV.length() > 0;
        mCompleteBtn.setClickable(inputState);
        if (inputState) {
            mCompleteBtn.setBackgroundColor(getResources().getColor(R.color.base_text_color_blue));
        } else {
            mCompleteBtn.setBackgroundColor(getResources().getColor(R.color.white));
            // setBackgroundColor installs a new drawable at full opacity, so the faint alpha must
            // be applied again each time.
            mCompleteBtn.getBackground().setAlpha(25);
        }
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.common_complete_btn) {
            attemptModifyPwd();
        } else if (id == R.id.common_back_btn) {
            //返回到登录界面
            UserMgr.getInstance().logout(false);
            Intent intent = new Intent(instance, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.parent_view) {
            hideSoftInputPanel(parentView);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.init_initialpwd_newpwd_tv:
                // Checking when focus leaves the field shows a toast and pulls focus back if the
                // new password is empty or fails the pattern.
                if (!hasFocus) {
                    verifyPwd(mNewPwdTV);
                }
                break;
            case R.id.init_initialpwd_pwdagain_tv:
                // An empty confirmation is left to the submit check, so focus can go back to the
                // new password.
                if (!hasFocus && mNewPwdAgainTV.length() > 0) {
                    verifyPwdAgain(mNewPwdAgainTV);
                }
            default:
                break;
        }
    }

    /**
     * 修改密码
     */
    private void attemptModifyPwd() {
        // The checks run in order and stop at the first failure: empty new password, then empty
        // confirmation, then a mismatch. For example, "abc" and "abd" pass both emptiness checks
        // and stop at the mismatch alert.
        String newPwd = mNewPwdTV.getText().toString();
        String newPwdAgain = mNewPwdAgainTV.getText().toString();

        if (TextUtils.isEmpty(newPwd)) {
            PromptUtil.showAlertMessage(null, getString(R.string.login_initialpwdmodify_newpwd_empty_msg), instance);
        } else if (TextUtils.isEmpty(newPwdAgain)) {
            PromptUtil.showAlertMessage(null, getString(R.string.login_initialpwdmodify_pwdagain_empty_msg), instance);
        } else if (!newPwd.equals(newPwdAgain)) {
            PromptUtil.showAlertMessage(null, getString(R.string.login_initialpwdmodify_twice_different_msg), instance);
        } else {
            // Both strings go to the task on the shared pool, and the result comes back on the
            // main thread through onPostExecute.
            new InitialPwdModifyTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, newPwd, newPwdAgain);
        }
    }

    class InitialPwdModifyTask extends AsyncTask<String, Void, Integer> {
        Dialog pDialog;

        @Override
        protected Integer doInBackground(String... params) {
            // 171 is kept when fewer than two strings are passed or when no ReturnMessage comes
            // back. No case in handleResult matches it, so the generic failure text is shown.
            Integer result = 171;
            if (params != null && params.length >= 2) {
                String newPwd = params[0];
                String pwdAgain = params[1];
                ReturnMessage returnMessage;
                // The forgot-password flow sends the account and captcha. The normal flow sends
                // the cached old password instead, which is null when no user info is cached.
                if (fromForgetPwd) {
                    returnMessage = AppFactory.getUserMgr().forgetPwdModify(userAccount, newPwd, pwdAgain, captcha);
                } else {
                    //get user info from cache
                    MyApplication mApplication = MyApplication.getInstance();
                    UserInfo user = mApplication.getUserInfo();
                    String oldPwd = null;
                    if (user != null) {
                        oldPwd = user.password;
                    } else {
                        LogUtil.w(TAG, "pwdModifyTask->can't found user info in application cache");
                    }
                    returnMessage = AppFactory.getUserMgr().modifyPwd(oldPwd, newPwd, pwdAgain);
                }
                // After a successful change, the current session is logged out unless the cached
                // user is missing or marked offline.
                if (returnMessage != null && returnMessage.isSuccessFul()) {
                    //注销登陆
                    UserInfo user = MyApplication.getInstance().getUserInfo();
                    if (user != null && !user.isOffline()) {
                        AppFactory.getUserMgr().logout();
                    }
                }
                // On failure the server's error code is passed along as well, so handleResult can
                // choose the specific message.
                result = (returnMessage != null) ? returnMessage.errorCode : 171;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The progress dialog from onPreExecute is closed before handleResult shows its own
            // dialog or alert.
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before doInBackground starts, and kept in pDialog so that
            // onPostExecute can close it.
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, null);
        }
    }

    /**
     * 验证密码
     */
    private boolean verifyPwd(EditText pwdTV) {
        boolean result = true;
        String newPwd = pwdTV.getText().toString();
        // Code 0 clears any error, 3020 gets the empty-password message and 2021 the pattern
        // message. Both failure codes pull focus back to the field.
        int verifyCode = VerifyUtil.isPasswordValid(instance, newPwd);
        switch (verifyCode) {
            case 0:
                pwdTV.setError(null);
                break;
            case 3020: {
                PromptUtil.showToastMessage(instance.getString(R.string.login_initialpwdmodify_newpwd_empty_msg), instance, true);
                requestFocus(pwdTV);
                result = false;
                break;
            }
            case 2021: {
                PromptUtil.showToastMessage(instance.getString(R.string.login_password_pattern_errormsg), instance, true);
                requestFocus(pwdTV);
                result = false;
                break;
            }
            default:
                // Any other code is only logged, but it still counts as a failure and leaves focus
                // where it is.
                LogUtil.w(TAG, "unknown verifyCode = %d", verifyCode);
                result = false;
                break;
        }
        return result;
    }

    /**
     * 验证确认密码
     */
    private boolean verifyPwdAgain(EditText pwdTV) {
        // Runs the same checks as verifyPwd, but the empty case shows the confirmation-field
        // message. onFocusChange calls this only when the field has text.
        boolean result = true;
        String newPwd = pwdTV.getText().toString();
        int verifyCode = VerifyUtil.isPasswordValid(instance, newPwd);
        switch (verifyCode) {
            case 0:
                pwdTV.setError(null);
                break;
            case 3020: {
                PromptUtil.showToastMessage(instance.getString(R.string.login_initialpwdmodify_pwdagain_empty_msg), instance, true);
                requestFocus(pwdTV);
                result = false;
                break;
            }
            case 2021: {
                PromptUtil.showToastMessage(instance.getString(R.string.login_password_pattern_errormsg), instance, true);
                requestFocus(pwdTV);
                result = false;
                break;
            }
            default:
                LogUtil.w(TAG, "unknown verifyCode = %d", verifyCode);
                result = false;
                break;
        }
        return result;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        if (actionId == R.id.init_initialpwd_newpwd_tv) {//密码
            requestFocus(mNewPwdAgainTV);
            result = true;
        } else if (actionId == R.id.init_initialpwd_pwdagain_tv) {//确认密码
            attemptModifyPwd();
            result = true;
        }
        return result;
    }

    /**
     * 显示登录界面
     */
    void showNextActivity() {
        // Sends the account and extra_flag true to LoginActivity, then closes this screen so it is
        // not left on the back stack.
        Intent intent = new Intent(InitialPwdModifyActivity.this, LoginActivity.class);
        intent.putExtra("extra_user_account", userAccount);
        intent.putExtra("extra_flag", true);
        startActivity(intent);
        finish();
    }

    /**
     * 操作结果
     */
    void handleResult(int result) {
        // instance is cleared in onDestroy, so a task that finishes after the screen is gone stops
        // here without showing any dialog.
        if (instance == null) {
            LogUtil.w(TAG, "handleResult->activity has been destroyed");
            return;
        }
        String tip = null;
        switch (result) {
            // Success shows a result dialog and moves on to login only when that dialog is
            // dismissed. tip stays null, so no alert follows.
            case 0:
                //显示进度条结果
                PromptUtil.showProgressResult(instance, instance.getString(R.string.common_sendok_msg), 0, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showNextActivity();
                    }
                });
                break;
            // Codes are grouped in pairs that share one message. Unlisted codes, including 171,
            // fall through to the generic failure text.
            case 3002:
            case 10109://修改用户初始密码失败
            case 20121:
                tip = instance.getString(R.string.login_initialpwdmodify_failure_msg);
                break;
            case 10126://登录密码不能和原密码相同。
            case 20117:
                tip = instance.getString(R.string.login_initialpwdmodify_newpwd_notsameasold_msg);
                break;
            case 10130://登录密码不能和前%d次密码一致。
            case 20120: {
                // 3 is put into the %d placeholder of the message string.
                tip = instance.getString(R.string.login_initialpwdmodify_notsameas_nold_msg, 3);
                break;
            }
            case 10146:
            case 20126: {
                tip = instance.getString(R.string.password_complex_length_invalid_msg);
                break;
            }
            case 10147:
            case 20128: {
                tip = instance.getString(R.string.password_complex_1_invalid_msg);
                break;
            }
            case 10148:
            case 20129: {
                tip = instance.getString(R.string.password_complex_2_invalid_msg);
                break;
            }
            case 10149:
            case 20130: {
                tip = instance.getString(R.string.password_complex_3_invalid_msg);
                break;
            }
            default:
                tip = instance.getString(R.string.login_initialpwdmodify_failure_msg);
                break;
        }

        if (tip != null) {
            PromptUtil.showAlertMessage(null, tip, instance);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same path as the back button: it logs out and returns to login.
        mBackTv.performClick();
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return false;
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

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
