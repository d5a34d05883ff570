/*
 * Changes the signed-in user's password. Three input fields are checked on the UI thread, and the
 * server call runs in a background AsyncTask. submit copies the field text into oldpwd, newpwd and
 * againNewPwd and starts PwdModifyTask only when every local check passes. The task shows a
 * waiting dialog and calls the user manager's modifyPwd; on success it stores the encrypted new
 * password in preferences and logs the online user out. onPostExecute maps the returned code to a
 * message; on success it closes the app's activities and opens LoginActivity.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.login.LoginActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DESEncryptUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * Description: 修改密码
 */
@NBSInstrumented
public class PwdModifyActivity extends BaseActivity implements View.OnClickListener {

    public NBSTraceUnit _nbs_trace;
    EditText oldPwdET;
    EditText newPwdET;
    EditText newPwdAgainET;
    Button summitBtn;
    ImageView backBtn;
    TextView tView;
    /**
     * Shared with PwdModifyTask, which overwrites these from its params on the worker thread;
     * onDestroy clears them.
     */
    String oldpwd;
    String newpwd;
    String againNewPwd;
    /**
     * Set in onCreate and cleared in onDestroy; a null value tells onPostExecute that the screen
     * is gone.
     */
    Context instance;
    static final String TAG = PwdModifyActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_person_upd_password);
        initView();
        instance = this;
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Overridden with an empty body, so whatever BaseActivity does here is skipped for this
     * screen.
     */
    @Override
    protected void setStatusBarBg(Activity activity) {
    }

    private void initView() {
        tView = (TextView) findViewById(R.id.common_title_tv);
        tView.setText(R.string.setting_base_update_pwd);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        summitBtn = (Button) findViewById(R.id.common_complete_btn);
        summitBtn.setVisibility(View.VISIBLE);
        oldPwdET = (EditText) findViewById(R.id.old_pwd_ev);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 隐藏键盘，指定获得焦点的时候才会弹出
        // Each setSoftInputMode call replaces the previous mode. The result is that the keyboard
        // stays hidden on entry and the window resizes when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        newPwdET = (EditText) findViewById(R.id.new_pwd_ev);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        newPwdAgainET = (EditText) findViewById(R.id.again_pwd_ev);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        backBtn.setOnClickListener(this);
        summitBtn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // A task that is still running will find instance null and skip its UI work.
        oldpwd = null;
        newpwd = null;
        againNewPwd = null;
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_complete_btn) {
            submit();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void submit() {
        this.oldpwd = oldPwdET.getText().toString();
        this.newpwd = newPwdET.getText().toString();
        this.againNewPwd = newPwdAgainET.getText().toString();

        // Checks run in order and only the first failure is shown. Example: old "a1", new "b2",
        // again "b3" passes all three empty checks, fails the match check and shows the
        // twice-different message. A new password equal to the old one is only tested after that.
        if (TextUtils.isEmpty(oldpwd)) {
            PromptUtil.showToastMessage(instance.getString(R.string.setting_oldpassword_empty_msg), instance, true);
        } else if (TextUtils.isEmpty(newpwd)) {
            PromptUtil.showToastMessage(instance.getString(R.string.setting_newpassword_empty_msg), instance, true);
        } else if (TextUtils.isEmpty(againNewPwd)) {
            PromptUtil.showToastMessage(instance.getString(R.string.setting_againpassword_empty_msg), instance, true);
        } else if (!newpwd.equals(againNewPwd)) {
            PromptUtil.showToastMessage(instance.getString(R.string.login_initialpwdmodify_twice_different_msg), instance, true);
        } else if (oldpwd.equals(newpwd)) {
            PromptUtil.showToastMessage(instance.getString(R.string.login_initialpwdmodify_newpwd_notsameasold_msg), instance, true);
        } else {
            // Runs on the shared common pool rather than AsyncTask's default executor. The three
            // values are passed in this order, which doInBackground relies on.
            new PwdModifyTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, oldpwd, newpwd, againNewPwd);
        }
    }

    /**
     * 验证用户输入的旧密码
     */
    private boolean verifyOldPassword() {
        boolean isValid = true;
        // Maps the VerifyUtil code as follows. 0 means valid. 2021 and 3020 show a message, focus
        // the field and put the caret at its end or start. Any other code is logged and treated as
        // invalid.
        int verifyCode = VerifyUtil.isPasswordValid(instance, oldpwd);
        switch (verifyCode) {
            case 0:
                // verify successful!
                break;
            case 2021://密码格式错误
                PromptUtil.showToastMessage(instance.getString(R.string.login_password_pattern_errormsg), instance, true);
                isValid = false;
                oldPwdET.requestFocus();
                oldPwdET.setSelection(oldPwdET.getText().length());
                break;
            case 3020:
                PromptUtil.showToastMessage(instance.getString(R.string.setting_oldpassword_empty_msg), instance, true);
                isValid = false;
                oldPwdET.requestFocus();
                oldPwdET.setSelection(0);
                break;
            default:
                LogUtil.w(TAG, "unknown verifyCode = %d", verifyCode);
                isValid = false;
                break;
        }
        return isValid;
    }

    /**
     * 验证用户输入的新密码
     */
    private boolean verifyNewPassword() {
        boolean isValid = true;
        // Same code mapping as verifyOldPassword, applied to newpwd and its field.
        int verifyCode = VerifyUtil.isPasswordValid(instance, newpwd);
        switch (verifyCode) {
            case 0:
                // verify successful!
                break;
            case 2021:
                PromptUtil.showToastMessage(instance.getString(R.string.login_password_pattern_errormsg), instance, true);
                isValid = false;
                newPwdET.requestFocus();
                newPwdET.setSelection(newPwdET.getText().length());
                break;
            case 3020:
                PromptUtil.showToastMessage(instance.getString(R.string.setting_newpassword_empty_msg), instance, true);
                isValid = false;
                newPwdET.requestFocus();
                newPwdET.setSelection(0);
                break;
            default:
                LogUtil.w(TAG, "unknown verifyCode = %d", verifyCode);
                isValid = false;
                break;
        }
        return isValid;
    }

    /**
     * 验证用户再次输入的新密码
     */
    private boolean verifyAgainNewPassword() {
        boolean isValid = true;
        // Same mapping again, applied to the repeated password and its field.
        int verifyCode = VerifyUtil.isPasswordValid(instance, againNewPwd);
        switch (verifyCode) {
            case 0:
                // verify successful!
                break;
            case 2021:
                PromptUtil.showToastMessage(instance.getString(R.string.login_password_pattern_errormsg), instance, true);
                isValid = false;
                newPwdAgainET.requestFocus();
                newPwdAgainET.setSelection(newPwdAgainET.getText().length());
                break;
            case 3020:
                PromptUtil.showToastMessage(instance.getString(R.string.setting_againpassword_empty_msg), instance, true);
                isValid = false;
                newPwdAgainET.requestFocus();
                newPwdAgainET.setSelection(0);
                break;
            default:
                LogUtil.w(TAG, "unknown verifyCode = %d", verifyCode);
                isValid = false;
                break;
        }
        return isValid;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key press to the NetworkBench agent, then keeps the default handling.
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

    /**
     * 修改密码异步任务
     */
    class PwdModifyTask extends AsyncTask<String, Void, Integer> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI
         * thread.
         */
        Dialog pDialog;

        @Override
        protected Integer doInBackground(String... params) {
            Integer resultCode = 0;
            // Fewer than three params yields 176. onPostExecute has no case for 176, so it shows
            // the generic server error.
            if (null != params && params.length >= 3) {
                oldpwd = params[0];
                newpwd = params[1];
                againNewPwd = params[2];
                // A network call made on the pool thread; it must not move into onPreExecute or
                // onPostExecute, which run on the UI thread.
                ReturnMessage rm = AppFactory.getUserMgr().modifyPwd(oldpwd, newpwd, againNewPwd);

                if (rm.isSuccessFul()) {
                    //保存上一次的登陆密码为新密码 采用AES-GCM进行加密
                    PreferenceMgr.getInstance().setStringConfigValue("last_login_user_pwd", DESEncryptUtil.encrypt(MyApplication.getInstance(), newpwd));
                    // After a successful change, an online user's in-memory password is updated
                    // and the session is logged out. An offline or missing user is left unchanged.
                    UserInfo currentUser = MyApplication.getInstance().getUserInfo();
                    if(currentUser != null && !currentUser.isOffline()){
                        currentUser.password = newpwd;
                        AppFactory.getUserMgr().logout();
                    }
                }
                // The server's code is returned whether or not the change succeeded; onPostExecute
                // treats 0 as success.
                resultCode = rm.errorCode;
            } else {
                resultCode = 176;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(final Integer resultCode) {
            super.onPostExecute(resultCode);
            // The dialog is dismissed before the liveness check, so it does not stay on screen
            // when the activity is already gone.
            if (null != pDialog) {
                pDialog.dismiss();
                pDialog = null;
            }
            if (null == instance) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }
            switch (resultCode) {
                case 0:
                    // On success, dismissing the result dialog drives navigation: all tracked
                    // activities are finished, LoginActivity opens with extra_flag true and
                    // CLEAR_TOP, and this screen finishes.
                    PromptUtil.showProgressResult(instance, getString(R.string.common_modifyok_msg), 0, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            MyApplication.getInstance().finishActivitys(true);

                            Intent intent = new Intent(instance, LoginActivity.class);
                            intent.putExtra("extra_flag", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    });
                    break;
                // Each server code below has its own message; any code without a case falls
                // through to the generic server error.
                case 10110:
                    PromptUtil.showProgressResult(instance, getString(R.string.setting_pwdmodify_oldpwd_error_msg), -1, null);
                    break;
                case 10130:
                    PromptUtil.showProgressResult(instance, getString(R.string.setting_pwd_notsame_three_msg), -1, null);
                    break;
                case 170:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), -1, null);
                    break;
                case 10147:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.password_complex_1_invalid_msg), -1, null);
                    break;
                case 10148:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.password_complex_2_invalid_msg), -1, null);
                    break;
                case 10149:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.password_complex_3_invalid_msg), -1, null);
                    break;
                case 10146:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.password_complex_length_invalid_msg), -1, null);
                    break;
                default:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_server_errorresponse_msg), -1, null);
                    break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the waiting dialog is showing before
            // the request starts. instance is still set here because submit only starts the task
            // while the activity is alive.
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, null);
        }
    }
}
