package com.sellelor.uc.activity.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.login.task.LoadSkinAsyncTask;
import com.sellelor.uc.adapter.GalleryAccountAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AnimationUtil;
import com.sellelor.uc.base.util.DESEncryptUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.settings.HistoryAccount;
import com.sellelor.uc.biz.settings.SystemInit;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.WelcomPageImage;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class CompanyAccountLoginActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener{
    private static final String TAG = "CompanyAccountLoginActivity";
    public NBSTraceUnit _nbs_trace;
    private ImageButton historyAccountShowBtn;
    private RecyclerView historyAccountRCV;
    /**
     * Skin-loading task started by getLogoImg after a successful login; kept in a field so
     * onDestroy can reach it.
     */
    private LoadSkinAsyncTask task;

    /**
     * Non-null while a login request is running; login() refuses to start a second task until
     * onPostExecute or onCancelled sets it back to null.
     */
    private volatile UserLoginTask mAuthTask = null;

    private Button loginBtn;
    private View back;
    private EditText companyAccountEdt, userAccountEdt, pwdEdt;
    private View companyAccountClearIV, userAccountClearIV, pwdClearIV;
    private View topErrorLayout;
    private TextView topErrorTv;
    private ImageView logoRotateImg;
    /**
     * Set when a login task starts; onKeyDown and onClick read it to ignore the back key and every
     * click except the background. handleResult clears it on failure and sets it again on success,
     * so input stays blocked while the logo and next screen load.
     */
    private boolean isLogining;

    private RelativeLayout pwTransLayout;

    /**
     * Saved accounts from the device database, shown in the horizontal list; stays null when the
     * query fails.
     */
    private List<HistoryAccount> accountList;
    private GalleryAccountAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        // The window is made full screen and untitled before setContentView, since
        // requestWindowFeature must be called before content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.company_account_login);

        // Order matters: findViews assigns every view, updateLoginBtnState paints the disabled
        // look for the empty fields, and initData may fill the fields from a saved account, whose
        // setText calls fire the text watchers and repaint the button.
        findViews();
        updateLoginBtnState();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findViews() {
        View parent = findViewById(R.id.parent);
        parent.setOnClickListener(this);


        loginBtn = (Button) findViewById(R.id.init_login_btn);
        loginBtn.setOnClickListener(this);


        back = findViewById(R.id.company_login_returnlogin);
        back.setOnClickListener(this);

        View forgetPwd = findViewById(R.id.forget_password);
        forgetPwd.setOnClickListener(this);

        historyAccountRCV = (RecyclerView)findViewById(R.id.history_account_recyclerview_horizontal);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        historyAccountRCV.setLayoutManager(linearLayoutManager);
        pwTransLayout = (RelativeLayout) findViewById(R.id.password_relative_section);
        historyAccountShowBtn = (ImageButton) findViewById(R.id.init_loginaccount_fold_btn);
        historyAccountShowBtn.setOnClickListener(this);
        topErrorLayout = findViewById(R.id.top_tips_layout);
        topErrorTv = (TextView) findViewById(R.id.err_tip_tv);
        logoRotateImg = (ImageView) findViewById(R.id.init_logo_animation_img);

        companyAccountEdt = (EditText) findViewById(R.id.company_login_company_account_edt);
        userAccountEdt = (EditText) findViewById(R.id.company_login_user_account_edt);
        pwdEdt = (EditText) findViewById(R.id.company_login_pwd_edt);
        // Masks the password characters as they are typed.
        pwdEdt.setTransformationMethod(new PasswordTransformationMethod());
        companyAccountEdt.setOnEditorActionListener(this);
        userAccountEdt.setOnEditorActionListener(this);
        pwdEdt.setOnEditorActionListener(this);

        // Each of the three watchers shows its clear icon only while its field holds text, then
        // recomputes the login button. The clear-icon fields are assigned further down; the
        // watchers only touch them on later text changes, so no setText on these fields may run
        // before those assignments.
        companyAccountEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                companyAccountClearIV.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                updateLoginBtnState();
            }
        });

        userAccountEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userAccountClearIV.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                updateLoginBtnState();
            }
        });

        pwdEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                pwdClearIV.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                updateLoginBtnState();
            }
        });

        companyAccountClearIV = findViewById(R.id.company_login_company_account_clear);
        userAccountClearIV = findViewById(R.id.company_login_user_account_clear);
        pwdClearIV = findViewById(R.id.company_login_pwd_edt_clear);

        companyAccountClearIV.setOnClickListener(this);
        userAccountClearIV.setOnClickListener(this);
        pwdClearIV.setOnClickListener(this);

    }

    //输入完成
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The next key moves focus from company to user to password; the done key starts login
        // from any field. Returning true for every action marks it as handled.
        switch (actionId){
            case EditorInfo.IME_ACTION_NEXT:
                if(v.getId() == R.id.company_login_company_account_edt) {
                    requestFocus(userAccountEdt);
                } else if(v.getId() == R.id.company_login_user_account_edt) {
                    requestFocus(pwdEdt);
                }
                break;
            case EditorInfo.IME_ACTION_DONE:
                login();
                break;
            default:
                break;
        }
        return true;
    }

    private void initData() {
        initHistoryAccountsData();
    }

    public void initHistoryAccountsData() {
        // The device database result is used only when it reports success; on failure or an empty
        // list no adapter is set, mAdapter stays null and the fields stay empty.
        ReturnMessage rm = AppFactory.getDeviceDBHelper().queryHistoryAccountList();
        if(rm.isSuccessFul()) {
            accountList = (List<HistoryAccount>)rm.body;
            LogUtil.i(TAG, "showHistoryAccounts->historyAccounts.size = %d", accountList.size());
            if(!accountList.isEmpty()) {
                mAdapter = new GalleryAccountAdapter(this, accountList, R.layout.init_history_account_item);
                historyAccountRCV.setAdapter(mAdapter);
                historyAccountRCV.setItemAnimator(new DefaultItemAnimator());
                mAdapter.setDeleteIconState(false);
                // Tapping a portrait loads that account into the fields, slides the password
                // section back to 0 dp over 800 ms, hides the list and turns delete icons off.
                // Tapping a delete icon removes the row from the adapter and the account from the
                // device database. A long press turns delete icons on.
                mAdapter.setmOnItemClickListener(new GalleryAccountAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        HistoryAccount account = mAdapter.getItem(position);
                        int viewId = view.getId();
                        if (viewId == R.id.common_portrait_iv) {
                            setShowAccount(account.userAccount);
                            pwdEdt.setText(null);
                            ObjectAnimator.ofFloat(pwTransLayout, "TranslationY", DimenUtil.dp2px(0)).setDuration(800).start();
                            historyAccountRCV.setVisibility(View.GONE);
                            historyAccountShowBtn.setImageResource(R.drawable.input_multi_selectdown);

                            mAdapter.setDeleteIconState(false);
                            mAdapter.notifyDataSetChanged();
                        } else if (viewId == R.id.portrait_delete_icon) {
                            mAdapter.removeData(position);
                            AppFactory.getDeviceDBHelper().deleteHistoryAccount(account.userAccount);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        mAdapter.setDeleteIconState(true);
                    }
                });

                // Prefills the form with the first account in the stored list.
                setShowAccount(accountList.get(0).userAccount);
            }
        }
    }

    private void setShowAccount(String account) {
        if(account != null) {
            String[] accounts = account.split("@");
            if(accounts.length >= 2) {
                companyAccountEdt.setText(accounts[1].replace(".com", ""));
                userAccountEdt.setText(accounts[0]);
                requestFocus(pwdEdt);

                // These keys are written by saveLastLoginInfo. The stored password is decrypted
                // and filled in only when the chosen account equals the last one that logged in.
                String mAccount = PreferenceMgr.getInstance().getStringConfigValue("last_login_user_account");
                String mPassword = PreferenceMgr.getInstance().getStringConfigValue("last_login_user_pwd");
                if(account.equals(mAccount) && !TextUtils.isEmpty(mPassword)) {
                    mPassword = DESEncryptUtil.decrypt(this, mPassword);
                    pwdEdt.setText(mPassword);

                    if(mPassword != null) {
                        // Puts the cursor after the last character of the prefilled password;
                        // skipped when decryption gives null.
                        Selection.setSelection(pwdEdt.getText(), mPassword.length());
                    }

                }
            }
        }
    }

    /**
     * Toggles the saved-account list. When hidden, the password section slides down 120 dp over
     * 800 ms, and only at the end of that animation is the list shown with a fade-in and the arrow
     * turned up. When shown, the list is hidden at once, the section slides back to 0 dp and the
     * arrow turns down when the slide ends.
     */
    private void showhistoryAccount() {
        if(historyAccountRCV.getVisibility() ==View.GONE){
            ObjectAnimator objAnim = ObjectAnimator.ofFloat(pwTransLayout, "TranslationY", DimenUtil.dp2px(120)).setDuration(800);
            objAnim.start();
            objAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    historyAccountRCV.setVisibility(View.VISIBLE);
                    Animation anim1 = AnimationUtil.loadAnimation(appContext, R.anim.fading_in);
                    historyAccountRCV.startAnimation(anim1);
                    historyAccountShowBtn.setImageResource(R.drawable.input_multi_selectup);
                }
            });
        } else {
            historyAccountRCV.setVisibility(View.GONE);

            ObjectAnimator objAnim = ObjectAnimator.ofFloat(pwTransLayout, "TranslationY", DimenUtil.dp2px(0)).setDuration(800);
            objAnim.start();
            objAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    historyAccountShowBtn.setImageResource(R.drawable.input_multi_selectdown);
                }
            });

        }
    }

    /**
     * The button is clickable only when all three fields hold at least one character, counted
     * untrimmed so a lone space passes. Enabled, it is opaque yellow with dark blue text;
     * disabled, it is white at alpha 25 of 255.
     */
    private void updateLoginBtnState() {
        boolean loginState = companyAccountEdt.length() > 0 && userAccountEdt.length() > 0 && pwdEdt.length() > 0;
        loginBtn.setClickable(loginState);
        if(loginState) {
            loginBtn.setBackgroundColor(getResources().getColor(R.color.base_yellow));
            loginBtn.getBackground().setAlpha(255);
            loginBtn.setTextColor(getResources().getColor(R.color.base_bg_dark_blue));
        } else {
            loginBtn.setBackgroundColor(getResources().getColor(R.color.white));
            loginBtn.getBackground().setAlpha(25);
            loginBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        // During a login the back key returns false without calling super, so the activity does
        // not run its back handling and the screen stays open.
        if(keyCode == KeyEvent.KEYCODE_BACK && isLogining) {
            // 登录过程中屏蔽返回键
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // While logging in, clicks on everything except the background are dropped; the
        // instrumentation exit call is still made so it pairs with the enter call above.
        if(isLogining && view.getId() != R.id.parent) {
            NBSActionInstrumentation.onClickEventExit();
           return;
        }
        int viewId = view.getId();
        if (viewId == R.id.company_login_returnlogin) {
            onBackPressed();

        }else if (viewId == R.id.parent) {
            hideInputMethodPanel();

        }  else if (viewId == R.id.init_login_btn) {
            login();

        } else if (viewId == R.id.company_login_company_account_clear) {
            companyAccountEdt.setText(null);
            updateLoginBtnState();

        } else if (viewId == R.id.company_login_user_account_clear) {
            userAccountEdt.setText(null);
            updateLoginBtnState();

        } else if (viewId == R.id.company_login_pwd_edt_clear) {
            pwdEdt.setText(null);
            updateLoginBtnState();

        } else if (viewId == R.id.init_loginaccount_fold_btn) {
            showhistoryAccount();

        } else if (viewId == R.id.forget_password) {
            showResetPwdMenu();

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Offers phone reset, email reset and cancel; cancel only dismisses the dialog, as do the
     * other two after starting the reset screen.
     */
    private void showResetPwdMenu() {
        List<Integer> menuIdList = new ArrayList<>();
        menuIdList.add(R.string.password_reset_by_phone);
        menuIdList.add(R.string.password_reset_by_email);
        menuIdList.add(R.string.msg_cancel_menu_title);

        PromptUtil.showMsgMenu("", menuIdList, this, new OnMenuClickListener() {
            @Override
            public void onClick(Dialog pd, int menuId) {
                if(menuId == R.string.password_reset_by_phone) {
                    goToResetPwdActivity(0);
                } else if(menuId == R.string.password_reset_by_email) {
                    goToResetPwdActivity(1);
                }

                if(pd != null) {
                    pd.dismiss();
                }
            }
        }, false);
    }

    /**
     * verifyType is 0 for the phone choice and 1 for email; the typed names are passed as they
     * stand, without trimming.
     */
    private void goToResetPwdActivity(int verifyType) {
        Intent intent = new Intent(this, ForgotPwdActivity.class);
        intent.putExtra("extra_is_company_account", true);
        intent.putExtra("extra_user_account", userAccountEdt.getText().toString());
        intent.putExtra("extra_company_account", companyAccountEdt.getText().toString());
        intent.putExtra("extra_verify_type", verifyType);
        startActivity(intent);
    }

    private void login() {
        // Hides the keyboard and any earlier error banner before validating, so a stale message
        // never stays over a new attempt.
        hideSoftInputPanel(loginBtn);
        topErrorLayout.setVisibility(View.GONE);

        String companyAccount = companyAccountEdt.getText().toString().trim();
        String userAccount = userAccountEdt.getText().toString().trim();
        String password = pwdEdt.getText().toString().trim();
        // Fields are trimmed first, so input made only of spaces counts as empty and shows the
        // alert instead of sending a request.
        if(TextUtils.isEmpty(companyAccount) || TextUtils.isEmpty(userAccount) || TextUtils.isEmpty(password)) {
            PromptUtil.showAlertMessage(null, getString(R.string.login_accountpwd_empty_msg), this);
            return;
        }

        String account = userAccount + "@" + companyAccount + ".com";
        // A task still in flight means a login is already running; the repeated request is logged
        // and dropped.
        if (mAuthTask != null) {
            LogUtil.i(TAG, "Logining ...");
            return;
        }

        // The button is made unclickable and isLogining set, so neither the button nor other
        // clicks can start another task until handleResult runs.
        loginBtn.setClickable(false);
        mAuthTask = new UserLoginTask();
        mAuthTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, account, password);
        this.isLogining = true;
    }

    /**
     * Runs the login request off the main thread with the address and password as its two
     * arguments, returning the result code for handleResult.
     */
    public class UserLoginTask extends AsyncTask<String, Void, Integer> {
        String userPwd;

        @Override
        protected void onPreExecute() {
            // Shows the logo spinning with a linear interpolator, so the rotation runs at constant
            // speed while the request is pending.
            logoRotateImg.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtil.loadAnimation(appContext, R.anim.rotate_loading);
            LinearInterpolator li = new LinearInterpolator();
            animation.setInterpolator(li);
            logoRotateImg.startAnimation(animation);
            LoginActivity.isLogin = true;
        }

        @Override
        protected Integer doInBackground(String... params) {
            int resultCode;
            // With fewer than two arguments it returns 101, which handleResult has no case for, so
            // the generic failure banner appears.
            if(params == null || params.length < 2) {
                resultCode = 101;

            } else {
                String userAccount = params[0];
                userPwd = params[1];
                LogUtil.i(TAG, "doInBackground-> userAccount = %s", userAccount);
                // userPwd is kept on the task so onPostExecute can hand it to handleResult, which
                // stores it encrypted on success.
                final ReturnMessage rm = AppFactory.getUserMgr().loginProxy(userAccount, userPwd, 1,
                        false);
                resultCode = rm.errorCode;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            loginBtn.setClickable(true);
            // A null field means the task was dropped, so the result is only logged. Otherwise the
            // result is handled and the field cleared, which lets login() start a new task.
            if (mAuthTask == null) {
                LogUtil.i(TAG, "login task is cancle");

            } else {
                loginBtn.setClickable(true);
                handleResult(resultCode, userPwd);
                mAuthTask = null;
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field on cancel lets a later login() start a fresh task.
            mAuthTask = null;
        }

    }


    /**
     * Maps a login result code to the next step. isLogining is cleared first so every failure
     * unblocks input. Network and timeout codes, and any code without a case, show the top banner,
     * stop the spinner and return. Codes with their own message fall through to the alert dialog
     * below.
     */
    void handleResult(int resultCode, String pwd) {
        String errorMsg = null;
        LogUtil.i(TAG, "login resultCode: "+resultCode);
        isLogining = false;
        switch (resultCode) {
            case 0: //登录成功
                // Success keeps input blocked, saves the credentials and moves on to loading the
                // company logo, which ends in another screen.
                isLogining = true;
                saveLastLoginInfo(pwd);
                getLogoImg();
                break;
            case 170:
            case 171:
            case 178:
                errorMsg = getString(R.string.login_network_noconnect_msg);
                startShowTip(errorMsg);
                logoRotateImg.setVisibility(View.GONE);
                logoRotateImg.clearAnimation();
                return;
            case 172:
            case 173:
                errorMsg = getString(R.string.login_timeout_error);
                startShowTip(errorMsg);
                logoRotateImg.setVisibility(View.GONE);
                logoRotateImg.clearAnimation();
                return;
            case 1001:
                errorMsg = getString(R.string.login_account_expired_msg);
                break;
            case 1002:
                errorMsg = getString(R.string.login_password_pattern_errormsg);
                break;
            case 10128:
            case 10135:
            case 10136:
            case 20103:
                errorMsg = getString(R.string.login_accountpwd_notcorrect_msg);
                break;

            case 10134:
                errorMsg = getString(R.string.login_accountpwd_empty_msg);
                break;
            // The upgrade case sets no message, so the alert below is skipped. With no version
            // info the forced-upgrade dialog appears; otherwise an upgrade is attempted with true.
            case 10152: //版本升级
                if(Constants.vInfo == null) {
                    SystemInit.showForceUpgradeDialog(this);

                } else {
                    SystemInit.tryUpgrade(this, true);
                }
                break;
            case 10437:
                errorMsg = getString(R.string.login_siteurl_undefined_msg);
                break;
            case 20104:
                errorMsg = getString(R.string.login_account_invalide_err);
                break;
            default:
                errorMsg = getString(R.string.login_fail_error);
                startShowTip(errorMsg);
                logoRotateImg.setVisibility(View.GONE);
                logoRotateImg.clearAnimation();
                return;
        }
        // Message codes stop the spinner, show a modal alert and then attempt an upgrade with
        // false.
        if(errorMsg != null) {
            logoRotateImg.setVisibility(View.GONE);
            logoRotateImg.clearAnimation();
            PromptUtil.showAlertMessage(null, errorMsg, this);
            SystemInit.tryUpgrade(this, false);
        }
    }

    /**
     * 保存最近登录信息
     *
     */
    private void saveLastLoginInfo(String pwd) {
        // The account saved is the one held by the application's UserInfo after login, not the
        // typed text. The password is stored encrypted, and setShowAccount later decrypts it to
        // prefill the form. The manual login time and the auto-login flag are written alongside.
        UserInfo user = MyApplication.getInstance().getUserInfo();
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_account", user.userAccount);

        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_pwd", DESEncryptUtil.encrypt(this, pwd));
        PreferenceMgr.getInstance().setLongConfigValue("last_manual_login_time", System.currentTimeMillis());

        PreferenceMgr.getInstance().setBooleanConfigValue("auto_login_app", true);
    }

    //跳转下一页
    void showNextActivity() {
        // Checks run in a fixed order, and the first match wins: unconfirmed phone, required
        // password change, incomplete profile, then the main screen. Each branch finishes this
        // activity.
        UserInfo user = MyApplication.getInstance().getUserInfo();
        //登录成功,调SMS未验证信息是否经确认
        if(!SystemInit.isPhoneConfirmed(user.userAccount)) {
            startActivity(new Intent(this, ConfirmPhoneNumberActivity.class));
            finish();
        } else if(user.needModifyInitialPwd()) {
            Intent intent = new Intent(this, InitialPwdModifyActivity.class);
            // The flag records the first reason found: 1 for first app login, 2 for a required
            // initial change, 3 when the password has zero or fewer days left. If none of these
            // holds, the intent carries no flag.
            if(user.firstLoginApp) {
                intent.putExtra("extra_flag", 1);
            } else if(user.needInitialPwdModify) {
                intent.putExtra("extra_flag", 2);
            } else if(user.pwdExpiredDays <= 0) {
                intent.putExtra("extra_flag", 3);
            }
            startActivity(intent);
            finish();
        } else if(user.needCompleteInfo()) {
            Intent intent = new Intent(this, CompleteUserInfoActivity.class);
            intent.putExtra("extra_flag", true);
            startActivity(intent);
            finish();
        } else {
            // The main screen is started with FLAG_ACTIVITY_CLEAR_TOP, and the LoginActivity
            // instance is finished through the application, so neither login screen stays in the
            // back stack.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            MyApplication.getInstance().finishActivity(LoginActivity.class);
        }
    }

    //获取企业Logo
    private void getLogoImg() {
        // Screen size comes from the application's cached global params, or from display metrics
        // when either value is missing. Any exception skips the logo and goes straight to
        // showNextActivity.
        int ww, hh;
        try {
            ContentValues cache = MyApplication.getInstance().getGlobalParams();
            Integer w = cache.getAsInteger("global_screen_widthpx");
            Integer h = cache.getAsInteger("global_screen_heigthpx");
            if (w != null && h != null) {
                ww = w;
                hh = h;
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                ww = dm.widthPixels;
                hh = dm.heightPixels;
            }

        } catch (Exception e) {
            showNextActivity();
            return;
        }

        final int width = ww;
        final int height = hh;
        // The listener picks one image and either shows it or falls back to showNextActivity.
        // Every branch, including a failed result, an empty list, an empty url or an exception,
        // leads to one of those two.
        task = new LoadSkinAsyncTask(
                new OnTaskFinishListener<ReturnMessage>() {
                    @Override
                    public void onFinish(ReturnMessage result) {
                        try {
                            if (result.isSuccessFul() && result.body != null) {
                                List<WelcomPageImage> data = (List<WelcomPageImage>) result.body;
                                if (data.isEmpty()) {
                                    showNextActivity();
                                } else {
                                    // 选择面积与屏幕最接近的图片
                                    double area = width * height;
                                    int index = 0;
                                    double minDistance = Math.abs(area - data.get(index).height
                                            * data.get(index).width);
                                    if (data.size() > 1) {
                                        for (int i = 1; i < data.size(); i++) {
                                            double distance = Math
                                                    .abs(area - data.get(i).height
                                                            * data.get(i).width);
                                            // Using <= means a later image with an equal distance
                                            // replaces an earlier one.
                                            if (distance <= minDistance) {
                                                minDistance = distance;
                                                index = i;
                                            }
                                        }
                                    }

                                    String url = data.get(index).url;
                                    if(TextUtils.isEmpty(url)) {
                                        showNextActivity();
                                        return;
                                    }

                                    String path = Configuration.getDownloadDirectoryPath()
                                            + "welcome/";
                                    FileUtil.mkdirs(path);
                                    // The file name is the text after the last "/", e.g.
                                    // ".../img/logo.png" gives "logo.png". A url ending in "/" or
                                    // with no "/" keeps the whole url as the name.
                                    int sep = url.lastIndexOf("/");
                                    String fileName;
                                    if (sep != -1 && sep + 1 < url.length()) {
                                        fileName = url.substring(sep + 1);
                                    } else {
                                        fileName = url;
                                    }
                                    String savePath = path + fileName;
                                    File file = new File(savePath);
                                    String preUrl = PreferenceMgr.getInstance().getStringConfigValue("company_logo_url");
                                    // The cached file is reused only if it exists and its url
                                    // matches the one stored when it was last downloaded;
                                    // otherwise it is fetched again.
                                    if(file.exists() && url.equals(preUrl)) {
                                        showOtherLogo(savePath);
                                    } else {
                                        new DownLoadImageTask(url, savePath, path).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                                    }
                                }
                            } else {
                                showNextActivity();
                            }
                        } catch (Exception e) {
                            showNextActivity();
                        }
                    }
                });
        // The task runs on the same common pool as the login task.
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Shows the error text in the top banner with a pull-down animation; login() hides the banner
     * again at its start.
     */
    private void startShowTip(String errorMsg) {
        topErrorLayout.setVisibility(View.VISIBLE);
        topErrorTv.setText(errorMsg);
        AnimationUtil.tipPullDownAnim(topErrorLayout);
    }

    /**
     * Passes the image path to OtherCompanyLogoActivity and finishes this screen; this activity
     * does not call showNextActivity on this path.
     */
    private void showOtherLogo(String path) {
        Intent intent = new Intent(this, OtherCompanyLogoActivity.class);
        intent.putExtra(Constants.EXTRA_PATH, path);
        startActivity(intent);
        finish();
    }

    //下载图片
    class DownLoadImageTask extends AsyncTask<Void, Void, ReturnMessage> {
        String url;
        String dir;
        String savePath;

        /**
         * Downloads the chosen logo to savePath inside dir, then shows it or falls back to
         * showNextActivity.
         */
        public DownLoadImageTask(String url, String savePath, String dir) {
            this.url = url;
            this.savePath = savePath;
            this.dir = dir;
        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            ReturnMessage rm;
            try {
                // Empties the welcome folder and records the new url before downloading, so the
                // folder holds only the file for the url now stored.
                FileUtil.clearDir(dir);
                PreferenceMgr.getInstance().setStringConfigValue("company_logo_url", url);
                rm = UCClient.getInstance().downloadFile(url, savePath);
            } catch (Exception e) {
                // An exception becomes a ReturnMessage with errorCode -1, so onPostExecute
                // receives a result instead of null.
                rm = new ReturnMessage();
                rm.errorCode = -1;

            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage returnMessage) {
            // A successful download shows the logo screen; any other result continues to the
            // normal next screen.
            if (returnMessage.isSuccessFul()) {
                showOtherLogo(savePath);
            } else {
                showNextActivity();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Passes null to the skin task's setListener, replacing the callback given in getLogoImg,
        // which starts other screens.
        if(task != null) {
            task.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        // Returns false to the BaseActivity hook of this name.
        return false;
    }

    @Override
    protected void onRestart() {
        // The lifecycle overrides below wrap each super call with the instrumentation agent's
        // begin and end calls.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

}
