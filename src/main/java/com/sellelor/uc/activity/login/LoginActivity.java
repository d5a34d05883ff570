/*
 * Runs the account-and-password login screen and decides where the app goes after a successful
 * login. Focus changes, text watchers and click handlers keep the clear buttons, the
 * history-account strip and the login button's state in step with what is typed. A valid
 * submission starts UserLoginTask on the shared thread pool, and its result code is handed to
 * handleResult. On success, handleResult saves the login and fetches a skin image; the skin
 * callback then either shows a downloaded company logo or runs showNextActivity. isLogining is
 * shared by all of these steps and blocks clicks and the back key while a login is running.
 */
package com.sellelor.uc.activity.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import android.widget.LinearLayout;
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
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UmengUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.JoinConfUtil;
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
import com.cydelix.sdk.TangInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 登录界面
 */
@NBSInstrumented
public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener,
        View.OnLayoutChangeListener {

    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Request code for the advanced-options screen; onActivityResult only acts on results that
     * carry this code.
     */
    private static final int REQUEST_CODE_ADVANCE_OPTIONS = 1;//高级选项

    public NBSTraceUnit _nbs_trace;

    private View rootView;

    private LinearLayout layoutView;

    private ImageView loginLogoIV;

    private LoginCompleteTextView accountTV;//用户账号

    EditText passwordTV;//用户密码

    private TextView forgotPwdBtn;//忘记密码

    private Button domainBtn;//高级选项

    private Button loginBtn;//登录

    private ImageButton accountClearBtn, pwdClearBtn;

    private ImageButton accountShowBtn;// 账号列表按钮

    private ImageView logoRotateImg;

    private RelativeLayout topErrorLayout;// 顶部警告框

    private TextView topErrorTv;// 顶部警告框文字内容

    private View login_account_ll;//切换账号类型view

    private RecyclerView mRecyclerViewHorizontal;

    private RelativeLayout pwTransLayout;

    /**
     * Duration in milliseconds shared by the three password-section slide animations (expand,
     * fold, and fold after picking a history account).
     */
    private static int FOLDSHOW_DURATION = 800;

    /**
     * Click counter and first-click timestamp for the hidden five-click environment menu on the
     * logo; both are reset in showChangeEnvirMenu.
     */
    private int mClickCount = 0;
    private long mFirstClickTime;

    private AlertDialog pDialog;

    /**
     * True from the start of a login task until onPostExecute; while set, onClick ignores every
     * view except the root and onKeyDown leaves the back key unhandled.
     */
    private boolean isLogining;// 是否正在登录中

    Context instance;

    /**
     * Static, so once onPreExecute sets it, it stays true for the process across activity
     * instances; nothing in this class resets it.
     */
    public static boolean isLogin = false;//是否发起过登录

    private GalleryAccountAdapter mAdapter;

    /**
     * 登录异步任务
     */
    UserLoginTask mAuthTask = null;

    /** 当前输入的账号 */
    String mAccount;

    /** 展开历史账号列表时输入框中的账号 */
    String mOldAccount;

    /** 当前输入的登录密码 */
    String mPassword;

    /**
     * Set both by the drop-down listener of accountTV and by the expand and fold animations, so it
     * tracks whichever history list was opened most recently.
     */
    boolean historyAccountShowing = false;

    private LoadSkinAsyncTask task;
    /**
     * Taken at the start of attemptLogin and read in showNextActivity to record how long a
     * successful login took.
     */
    private long loginStartTime ;

    /**
     * 是否来自修改密码页面
     */
    boolean isFromPwdModify = false;

    /**
     * Keeps mPassword equal to the field, shows the password clear button only when the field is
     * non-empty, and re-evaluates the login button after each edit.
     */
    private TextWatcher txtPwdWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            mPassword = passwordTV.getText().toString();
            int visibility = passwordTV.length() > 0 ? View.VISIBLE : View.GONE;
            pwdClearBtn.setVisibility(visibility);
            updateLoginBtnState();
        }
    };

    /**
     * Stores the trimmed account text. When the account becomes empty it also empties the
     * password, which in turn fires txtPwdWatcher and disables the login button.
     */
    private TextWatcher txtAccountWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mAccount = accountTV.getText().toString().trim();//修改账号先保存
            updateClearBtnVisibility();//修改输入框内容，clear按钮显示与否取决于此

            if (mAccount.isEmpty()) {
                passwordTV.setText("");//当账号为空时，清除密码
            }
        }
    };

    /**
     * Order matters: the window flags and the no-title feature are set before setContentView.
     * initView must run before initListener and initData because both use the views it looks up,
     * for example the RecyclerView that receives the history adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.init_login);

        instance = this;

        initView();
        initListener();
        initData();
        com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation.activityCreateEndIns();

    }

    /**
     * 初始化UI控件
     */
    private void initView() {
        // Looks up every view, gives the history RecyclerView a horizontal LinearLayoutManager,
        // and gives the top error bar and the login button a background alpha of 25 out of 255.
        // The loading spinner starts hidden.
        rootView = findViewById(R.id.common_root_view);
        layoutView = (LinearLayout) findViewById(R.id.useable_layout);
        loginLogoIV = (ImageView) findViewById(R.id.init_loginlogo_iv);
        accountTV = (LoginCompleteTextView) findViewById(R.id.init_loginaccount_tv);
        passwordTV = (EditText) findViewById(R.id.init_loginpwd_tv);
        passwordTV.setTransformationMethod(new PasswordTransformationMethod());
        forgotPwdBtn = (TextView) findViewById(R.id.init_forgotpwd_linkbtn);
        domainBtn = (Button) findViewById(R.id.init_domain_btn);
        loginBtn = (Button) findViewById(R.id.init_login_btn);
        accountClearBtn = (ImageButton) findViewById(R.id.init_loginaccount_clear_btn);
        pwdClearBtn = (ImageButton) findViewById(R.id.init_loginpwd_clear_btn);
        accountShowBtn = (ImageButton) findViewById(R.id.init_loginaccount_fold_btn);
        logoRotateImg = (ImageView) findViewById(R.id.init_logo_animation_img);
        topErrorLayout = (RelativeLayout) findViewById(R.id.top_tips_layout);
        topErrorTv = (TextView) findViewById(R.id.err_tip_tv);
        mRecyclerViewHorizontal = (RecyclerView) findViewById(R.id.history_account_recyclerview_horizontal);
        pwTransLayout = (RelativeLayout) findViewById(R.id.password_relative_section);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerViewHorizontal.setLayoutManager(linearLayoutManager);
        topErrorLayout.getBackground().setAlpha(25);
        loginBtn.getBackground().setAlpha(25);
        logoRotateImg.setVisibility(View.GONE);
        login_account_ll = findViewById(R.id.login_othertype_ll);
        login_account_ll.setOnClickListener(this);
    }

    /**
     * Routes focus, editor-action and click events to this activity's handlers and adds both text
     * watchers. The watchers fire again whenever onStart refills the fields.
     */
    private void initListener() {
        accountTV.setOnFocusChangeListener(this);
        accountTV.setOnEditorActionListener(this);
        passwordTV.setOnEditorActionListener(this);
        accountTV.addTextChangedListener(txtAccountWatcher);
        passwordTV.addTextChangedListener(txtPwdWatcher);
        domainBtn.setOnClickListener(this);
        forgotPwdBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        accountTV.setOnClickListener(this);
        accountClearBtn.setOnClickListener(this);
        pwdClearBtn.setOnClickListener(this);
        accountShowBtn.setOnClickListener(this);
        rootView.setOnClickListener(this);
        rootView.addOnLayoutChangeListener(this);
        setOnFiveClickListener(loginLogoIV);
        accountTV.setListener(new LoginCompleteTextView.OnDropDownListener() {
            @Override
            public void onDropDownDismiss() {
                historyAccountShowing = false;
            }

            @Override
            public void onDropDownShow() {
                historyAccountShowing = true;
            }
        });

        // Any touch on the root closes an open account drop-down. Returning false lets the touch
        // continue to the root's click handler, which hides the keyboard.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() != accountShowBtn.getId() && historyAccountShowing) {
                    accountTV.dismissDropDown();
                }
                return false;
            }
        });

    }

    /**
     * Only active when the app_domain_switch boolean resource is true; otherwise the logo gets no
     * click listener and the environment menu cannot be opened.
     */
    private void setOnFiveClickListener(ImageView loginLogoIV) {
        boolean allowDomainSwitch = getResources().getBoolean(R.bool.app_domain_switch);
        if(!allowDomainSwitch){
            LogUtil.i(TAG, "setOnFiveClickListener->allowDomainSwitch value:false");
            return;
        }

        loginLogoIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view,this);
                hideSoftInputPanel(rootView);

                // The count is checked before the time window. Once four clicks have been counted,
                // the next click opens the menu no matter how late it comes.
                if (mClickCount >= 4) {
                    showChangeEnvirMenu();
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                // The 10-second window is measured from the first counted click. For example,
                // clicks at 0, 2, 4 and 6 s bring the count to 4, and a fifth click opens the
                // menu. A click at 12 s after a click at 0 s restarts the count at 1 instead.
                long clickTime = Calendar.getInstance().getTimeInMillis();
                if (mClickCount == 0) {
                    mFirstClickTime = clickTime;
                } else if (clickTime - mFirstClickTime > 10 * 1000) {
                    mClickCount = 0;
                    mFirstClickTime = clickTime;
                }
                mClickCount++;
                NBSActionInstrumentation.onClickEventExit();
            }
        });

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int viewId = v.getId();
        // The account clear button is shown only while the account field has focus and text;
        // losing focus always hides it.
        if (viewId == R.id.init_loginaccount_tv) {
            if (hasFocus) {
                updateClearBtnVisibility();
            } else {
                accountClearBtn.setVisibility(View.GONE);
            }
        } else if (viewId == R.id.init_loginpwd_tv) {

        }
    }

    /**
     * Builds a single-choice dialog over the envir string array. The title shows the current
     * entry, and the checked row comes from getCheckItem. The list position chosen maps straight
     * to one of four host names, so the order of the array has to match the switch below.
     */
    private void showChangeEnvirMenu() {
        mClickCount = 0;
        mFirstClickTime = 0;
        final String[] envir_ls = instance.getResources().getStringArray(R.array.envir);

        pDialog = new AlertDialog.Builder(this).setTitle(String.format(getString(R.string.login_change_envir), getCurEnvir(envir_ls))).setSingleChoiceItems(envir_ls, getCheckItem(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0:
                                changeEnvir("testcloud.example");
                                break;
                            case 1:
                                changeEnvir("devcloud.example");
                                break;
                            case 2:
                                changeEnvir("betacloud.example");
                                break;
                            case 3:
                                changeEnvir("oncloud.example");
                                break;
                            default:
                                break;
                        }
                    }
                }).setNegativeButton(getString(R.string.common_cancel_btn_title), null).show();
        pDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Returns the array entry for the current host's index, or null when getCheckItem returns -1.
     */
    private String getCurEnvir(String[] envArr) {
        String env = null;
        switch (getCheckItem()) {
            case 0:
                env = envArr[0];
                break;

            case 1:
                env = envArr[1];
                break;

            case 2:
                env = envArr[2];
                break;

            case 3:
                env = envArr[3];
                break;

            default:
                break;
        }

        return env;

    }

    /**
     * Maps Constants.UC_CURRENT_ENV_SERVER to its row index 0 to 3 in the menu, or -1 for any
     * other host.
     */
    private int getCheckItem() {
        String envir = Constants.UC_CURRENT_ENV_SERVER;

        if ("testcloud.example".equals(envir)) {
            return 0;
        } else if ("devcloud.example".equals(envir)) {
            return 1;
        } else if ("betacloud.example".equals(envir)) {
            return 2;
        } else if ("oncloud.example".equals(envir)){
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * Switches server environment. It drops the cluster URL and current server IP, persists the
     * host under uc_current_env_key, and clears the stored server URLs before the new host is set.
     * It then starts TangInterface in ONLINE mode only when the nginx cluster host equals
     * bee.example, and in OFFLINE mode otherwise.
     */
    private void changeEnvir(String envir) {
        Constants.setClusterServerUrl(null);
        Constants.UC_CURRENT_SERVER_IP = null;
        PreferenceMgr.getInstance().setStringConfigValue("uc_current_env_key", envir);
        AppFactory.getDeviceDBHelper().clearAllServerUrl();
        Constants.UC_CURRENT_ENV_SERVER = envir;
        if (Constants.getNginxClusterHost().equalsIgnoreCase("bee.example")) {
            TangInterface.initEnvironment(TangInterface.Environment.ONLINE);
        } else {
            TangInterface.initEnvironment(TangInterface.Environment.OFFLINE);
        }

        pDialog.dismiss();
    }

    /**
     * Loads the last saved account and password into the fields' backing values. The password is
     * stored encrypted and is decrypted only when non-empty. The text itself is put into the views
     * later, in onStart.
     */
    private void initData() {
        mAccount = PreferenceMgr.getInstance().getStringConfigValue("last_login_user_account");
        mPassword = PreferenceMgr.getInstance().getStringConfigValue("last_login_user_pwd");

        LogUtil.i(TAG, "initData-> mAccount = " + mAccount);

        if (!TextUtils.isEmpty(mPassword)) {
            mPassword = DESEncryptUtil.decrypt(this, mPassword);
        }
        initHistoryAccountsData();
        parseIntentFlag(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An account passed back by the password-reset flow replaces the remembered account and
        // blanks the password, so the old password is not offered for the new account.
        String forgotPwdUserAccount = intent.getStringExtra("extra_user_account");
        if (!TextUtils.isEmpty(forgotPwdUserAccount)) {
            mAccount = forgotPwdUserAccount;
            mPassword = "";
        }

        parseIntentFlag(intent);
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());

        // Refills both fields from mAccount and mPassword each time the activity starts, which
        // re-runs both text watchers. The two selections then put the cursor at the end of each
        // field.
        accountTV.setText(mAccount);
        passwordTV.setText(mPassword);

        if (mAccount != null) {
            Selection.setSelection(accountTV.getText(), mAccount.length());
        }

        if (mPassword != null) {
            Selection.setSelection(passwordTV.getText(), mPassword.length());
        }

        // The fold button appears only when there is at least one history account, which means
        // initHistoryAccountsData created an adapter.
        if (mAdapter != null && mAdapter.getItemCount() > 0) {
            accountShowBtn.setVisibility(View.VISIBLE);
            accountTV.dismissDropDown();
        } else {
            accountShowBtn.setVisibility(View.GONE);
        }

        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Checked on each focus gain so that a pending launch link stored in the global params is
        // processed once the screen is visible.
        if (hasFocus) {
            handleUCmobileScheme(this);
        }
    }

    /**
     * 处理ucmobile通过自定义scheme拉起app
     */
    static void handleUCmobileScheme(Context context) {
        // Runs each time the window gains focus, and from the splash screen when a user is
        // already logged in. The two global flags are removed afterwards, even
        // if parsing fails, so a launch link is handled only once.
        Boolean b = MyApplication.getInstance().getGlobalParams().getAsBoolean("global_ucmobile_launch");
        if (b != null && b) {
            String url = MyApplication.getInstance().getGlobalParams().getAsString("global_ucmobile_launch_uri");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                LogUtil.d(TAG, "scheme uri: " + uri.toString());
                String gogo = uri.getQueryParameter("goto");

                // Only goto=conferenceInfo is acted on. conferenceId must parse as an int, while
                // wuserId is optional and defaults to 0. For example,
                // goto=conferenceInfo&conferenceId=123&pcode=abc joins conference 123 with user id
                // 0.
                if ("conferenceInfo".equals(gogo)) {
                    try {
                        int confId = Integer.valueOf(uri.getQueryParameter("conferenceId"));
                        String pcode = uri.getQueryParameter("pcode");
                        String uname = uri.getQueryParameter("uname");
                        String email = uri.getQueryParameter("wemail");
                        String id = uri.getQueryParameter("wuserId");
                        int userId = 0;
                        if (!StringUtil.isEmpty(id)) {
                            userId = Integer.valueOf(id);
                        }

                        JoinConfUtil.joinConfFromInnerLib(context, confId, userId, uname, 0, pcode, "", true, email, null);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "parse param error: " + e);
                    }
                }
            }

            MyApplication.getInstance().getGlobalParams().remove("global_ucmobile_launch");
            MyApplication.getInstance().getGlobalParams().remove("global_ucmobile_launch_uri");
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Clears the skin task's listener, so the onFinish callback built in getLogoImg, which
        // starts activities and finishes this one, is no longer attached.
        if (task != null) {
            task.setListener(null);
        }

        super.onDestroy();
    }

    private void parseIntentFlag(Intent intent) {
        //是否来自修改密码页面
        isFromPwdModify = intent.getBooleanExtra("extra_flag", false);
    }

    /**
     * IME "next" moves focus to the password field, and "done" runs the same validation and login
     * as the button. Both are reported as consumed; other actions fall through to default
     * handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        switch (actionId) {
            case EditorInfo.IME_ACTION_NEXT:
                requestFocus(passwordTV);
                consumed = true;
                break;
            case EditorInfo.IME_ACTION_DONE:
                attemptLogin();
                hideSoftInputPanel(rootView);
                consumed = true;
                break;
            default:
                break;
        }

        return consumed;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());

        // While a login is running the back key is reported as unhandled. Otherwise the task is
        // moved to the back rather than finishing this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLogining) {// 若正在登录中则不处理返回键
                return false;
            } else {
                moveTaskToBack();
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v,this);
        // Clicks on the root stay active during a login so the keyboard can still be dismissed;
        // all other clicks are dropped.
        if (isLogining && v.getId() != R.id.common_root_view) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }

        int viewId = v.getId();
        if (viewId == R.id.init_login_btn) {
            hideSoftInputPanel(rootView);
            // The button is disabled before validation. attemptLogin re-enables it through
            // updateLoginBtnState when validation fails, and onPostExecute re-enables it after a
            // login task.
            loginBtn.setClickable(false);
            attemptLogin();
        } else if (viewId == R.id.init_forgotpwd_linkbtn) {
            showResetPwdMenu();
        } else if (viewId == R.id.init_loginaccount_tv) {

        } else if (viewId == R.id.init_loginaccount_clear_btn) {
            // Clearing the account also clears the password; the account watcher would do the same
            // once the field is empty.
            accountTV.setText("");
            passwordTV.setText("");
            accountClearBtn.setVisibility(View.GONE);
        } else if (viewId == R.id.init_loginpwd_clear_btn) {
            passwordTV.setText("");
            pwdClearBtn.setVisibility(View.GONE);
        } else if (viewId == R.id.init_domain_btn) {
            Intent advanceIntent = new Intent(instance, AdvancedOptionsActivity.class);
            startActivityForResult(advanceIntent, REQUEST_CODE_ADVANCE_OPTIONS);
        } else if(viewId == R.id.init_loginaccount_fold_btn){
            if (historyAccountShowing) {
                foldAccountListView();
            } else {
                extendAccountListView();
            }
            // The account shown when the history list is toggled is remembered. Picking a
            // different history account later clears the password field.
            mOldAccount = accountTV.getText().toString().trim();
        } else if(viewId == R.id.common_root_view){
            hideSoftInputPanel(rootView);
        } else if(viewId == R.id.login_othertype_ll){//切换企业登录
            startActivity(new Intent(this,CompanyAccountLoginActivity.class));
        }

        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Offers reset by phone or by email; each starts ForgotPwdActivity with verify type 0 or 1.
     * The cancel entry only dismisses the menu.
     */
    private void showResetPwdMenu() {
        List<Integer> menuIdList = new ArrayList<>();
        menuIdList.add(R.string.password_reset_by_phone);
        menuIdList.add(R.string.password_reset_by_email);
        menuIdList.add(R.string.msg_cancel_menu_title);
        PromptUtil.showMsgMenu("", menuIdList, instance, new OnMenuClickListener() {
            @Override
            public void onClick(Dialog dialog, int resId) {
                if (resId == R.string.password_reset_by_phone) {
                    goToResetPwdActivity(0);
                } else if (resId == R.string.password_reset_by_email) {
                    goToResetPwdActivity(1);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }, false);
    }

    /**
     * Passes the trimmed account so the reset screen can prefill it.
     */
    private void goToResetPwdActivity(int type) {
        Intent intent = new Intent(instance, ForgotPwdActivity.class);
        intent.putExtra("extra_user_account", accountTV.getText().toString().trim());
        intent.putExtra("extra_verify_type", type);
        startActivity(intent);
    }

    /**
     * Slides the password section down by 120 dp to make room for the history strip. The fold
     * button stays unclickable while frames update. Only when the animation ends is the strip made
     * visible with a fade-in, the arrow flipped up and historyAccountShowing set.
     */
    private void extendAccountListView(){
        ObjectAnimator objAnim = ObjectAnimator.ofFloat(pwTransLayout,"TranslationY",DimenUtil.dp2px(120)).setDuration(FOLDSHOW_DURATION);
        objAnim.start();
        objAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                accountShowBtn.setClickable(false);
            }
        });
        objAnim.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRecyclerViewHorizontal.setVisibility(View.VISIBLE);

                Animation anim1 = AnimationUtil.loadAnimation( appContext, R.anim.fading_in);
                mRecyclerViewHorizontal.startAnimation(anim1);

                accountShowBtn.setClickable(true);
                accountShowBtn.setImageResource(R.drawable.input_multi_selectup);
                historyAccountShowing = true;
            }
        });
    }

    /**
     * Reverse of extendAccountListView. The strip is hidden at once, before the section slides
     * back to its place, and the flag and arrow are reset when the animation ends.
     */
    private void foldAccountListView() {
        mRecyclerViewHorizontal.setVisibility(View.GONE);
        ObjectAnimator objAnim = ObjectAnimator.ofFloat(pwTransLayout, "TranslationY", DimenUtil.dp2px(0)).setDuration(FOLDSHOW_DURATION);
        objAnim.start();
        objAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                accountShowBtn.setClickable(false);
            }
        });
        objAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRecyclerViewHorizontal.setVisibility(View.GONE);
                accountShowBtn.setImageResource(R.drawable.input_multi_selectdown);
                historyAccountShowing = false;
                accountShowBtn.setClickable(true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. For the advanced-options request, the returned
        // domain is only logged.
        if (resultCode != Activity.RESULT_OK) {
            LogUtil.i(TAG, "onActivityResult->invalid resultCode = %d", resultCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_ADVANCE_OPTIONS:
                String domain = data.getStringExtra("extra_advanced_domain");
                LogUtil.w(TAG, "onActivityResult->the function of advanced options has not finished: %s", domain);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the account clear button only when the account field has text, then re-evaluates the
     * login button.
     */
    private void updateClearBtnVisibility() {
        int visibility = accountTV.length() > 0 ? View.VISIBLE : View.GONE;
        accountClearBtn.setVisibility(visibility);
        updateLoginBtnState();
    }

    /**
     * The button is clickable and highlighted only when both fields have at least one character.
     * Otherwise it gets a white background at alpha 25 with white text.
     */
    private void updateLoginBtnState() {
        boolean loginState = accountTV.length() > 0 && passwordTV.length() > 0;
        loginBtn.setClickable(loginState);
        if(loginState){
            loginBtn.setBackgroundColor(getResources().getColor(R.color.base_yellow));
            loginBtn.setTextColor(getResources().getColor(R.color.base_bg_dark_blue));
        }else{
            loginBtn.setBackgroundColor(getResources().getColor(R.color.white));
            loginBtn.getBackground().setAlpha(25);
            loginBtn.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Reads the history accounts from the device database. An adapter is created only for a
     * non-empty list, so mAdapter stays null when the query fails or returns nothing.
     */
    public void initHistoryAccountsData(){
        ReturnMessage rm = AppFactory.getDeviceDBHelper().queryHistoryAccountList();
        if (rm.isSuccessFul()){
            List<HistoryAccount> accountList = (List<HistoryAccount>) rm.body;
            if (!accountList.isEmpty()){
                mAdapter = new GalleryAccountAdapter(instance, accountList, R.layout.init_history_account_item);
                mRecyclerViewHorizontal.setAdapter(mAdapter);
                mRecyclerViewHorizontal.setItemAnimator(new DefaultItemAnimator());//item动画
                mAdapter.setDeleteIconState(false);
                mAdapter.setmOnItemClickListener(new GalleryAccountAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        final HistoryAccount account = mAdapter.getItem(position);

                        int viewId = view.getId();
                        // Tapping a portrait fills the account and clears the password if it
                        // differs from mOldAccount. It then collapses the strip at once without
                        // the fold animation's listeners, and hides the delete icons.
                        if (viewId == R.id.common_portrait_iv) {
                            accountTV.setText(account.userAccount);
                            if (mOldAccount != null && !mOldAccount.equals(account.userAccount)) {
                                passwordTV.setText("");
                            }
                            accountTV.setError(null);

                            ObjectAnimator.ofFloat(pwTransLayout, "TranslationY", DimenUtil.dp2px(0)).setDuration(FOLDSHOW_DURATION).start();
                            mRecyclerViewHorizontal.setVisibility(View.GONE);
                            accountShowBtn.setImageResource(R.drawable.input_multi_selectdown);
                            historyAccountShowing = false;
                            mAdapter.setDeleteIconState(false);
                            mAdapter.notifyDataSetChanged();
                        } else if (viewId == R.id.portrait_delete_icon) {
                            mAdapter.removeData(position);
                            if(accountTV.getText().toString().trim().equals(account.userAccount)){
                                accountTV.setText("");
                            }

                            String ac = PreferenceMgr.getInstance().getStringConfigValue("last_login_user_account");
                            if(ac.equals(account.userAccount)){
                                PreferenceMgr.getInstance().setStringConfigValue("last_login_user_account","");
                                LogUtil.i(TAG, "initHistoryAccountsData-> delete account = " + account.userAccount);
                            }else{
                                LogUtil.i(TAG, "initHistoryAccountsData-> delete account fail , last account：%s , delete account:%s " , ac, account.userAccount);
                            }
                            AppFactory.getDeviceDBHelper().deleteHistoryAccount(account.userAccount);
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // A long press on any item switches the whole strip into delete mode.
                        mAdapter.setDeleteIconState(true);
                    }
                });
            }
        }
    }

    // ******************用户登录 *****************

    private void attemptLogin() {
        // Reads the current field values and hides any earlier top error. verifyPassword runs only
        // if verifyAccount passes, so only one empty-field prompt can appear at a time.
        this.loginStartTime = System.currentTimeMillis();
        mAccount = accountTV.getText().toString().trim();
        mPassword = passwordTV.getText().toString();
        // 重置错误状态，与输入的登录信息一致
        topErrorLayout.setVisibility(View.GONE);
        topErrorLayout.clearAnimation();

        if (verifyAccount() && verifyPassword()) {
            LogUtil.i(TAG, "start login task");// 验证通过则执行登录
            mAuthTask = new UserLoginTask();
            isLogining = true;
            // Both values go to doInBackground as params[0] and params[1] and run on the shared
            // common pool.
            mAuthTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mAccount, mPassword);
        } else {
            updateLoginBtnState();
        }
    }

    /**
     * 验证用户账号是否合法
     *
     * @return true:合法 false:不合法
     */
    private boolean verifyAccount() {
        // Only code 0 (which clears the field error) and 3001 (empty account, which fails with a
        // prompt and refocuses) are handled. Every other code falls through and still counts as
        // valid.
        boolean result = true;
        int verifyCode = VerifyUtil.isEmailValid(instance, mAccount);
        switch (verifyCode) {
            case 0:
                accountTV.setError(null);
                break;
            case 3001:// 账号为空
                PromptUtil.showAlertMessage(null, getString(R.string.login_accountpwd_empty_msg), instance);
                requestFocus(accountTV);
                result = false;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 验证登录密码是否合法
     *
     * @return true：合法 false：不合法
     */
    private boolean verifyPassword() {
        // Codes 0 and 2021 pass, and 3020 (empty password) fails with a prompt and refocuses. Any
        // other code is logged and fails, unlike verifyAccount.
        boolean result = true;
        int verifyCode = VerifyUtil.isPasswordValid(instance, mPassword);
        switch (verifyCode) {
            case 0:
                passwordTV.setError(null);
                break;
            case 2021:
                break;
            case 3020:// 密码为空
                PromptUtil.showAlertMessage(null, getString(R.string.login_accountpwd_empty_msg), instance);
                requestFocus(passwordTV);
                result = false;
                break;
            default:
                LogUtil.w(TAG, "unknown verifyCode = %d", verifyCode);
                result = false;
                break;
        }

        return result;
    }

    /**
     * 异步登录任务
     */
    public class UserLoginTask extends AsyncTask<String, Void, Integer> {

        private Dialog pDialog;

        private final String TAG = LoginActivity.TAG + "->" + UserLoginTask.class.getSimpleName();

        private KeyListener accoutKeyListener;
        private KeyListener passKeyListenter;

        @Override
        protected Integer doInBackground(String... params) {
            if (instance == null) {
                LogUtil.w(TAG, "handleResult->activity has been destroyed");
                return -1;
            }

            // 101 is returned when fewer than two parameters arrive, and -1 when instance is null.
            // Both land in handleResult's default branch, which shows the timeout tip.
            int resultCode = 101;
            if (params != null && params.length >= 2) {
                String userAccount = params[0];
                String userPwd = params[1];
                LogUtil.i(TAG, "doInBackground-> userAccount = %s", userAccount);

                // Runs the login in the background thread; only the error code of the returned
                // message is kept.
                ReturnMessage rm = AppFactory.getUserMgr().loginProxy(userAccount, userPwd, 1, false);

                resultCode = rm.errorCode;
            }

            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // Runs on the UI thread. It clears the running state and re-enables the button first,
            // then restores the key listeners saved in onPreExecute so both fields accept typing
            // again, and finally handles the code.
            mAuthTask = null;
            pDialog = null;
            isLogining = false;
            loginBtn.setClickable(true);

            /** 允许继续输入 */
            accountTV.setKeyListener(accoutKeyListener);
            passwordTV.setKeyListener(passKeyListenter);
            handleResult(resultCode);

        }

        @Override
        protected void onPreExecute() {
            // 登录loading动画
            Animation animation = AnimationUtil.loadAnimation(appContext, R.anim.rotate_loading);
            LinearInterpolator li = new LinearInterpolator();// 创建线性加载
            animation.setInterpolator(li);
            logoRotateImg.setVisibility(View.VISIBLE);
            logoRotateImg.startAnimation(animation);

            /** 禁止输入 */
            accoutKeyListener = accountTV.getKeyListener();
            passKeyListenter = passwordTV.getKeyListener();
            accountTV.setKeyListener(null);
            passwordTV.setKeyListener(null);

            isLogin = true;
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            pDialog = null;
        }

    }

    /**
     * 方法描述：根据响应状态处理登录结果
     * @param resultCode 返回码
     */
    void handleResult(int resultCode) {
        if (instance == null) {
            LogUtil.w(TAG, "handleResult->activity has been destroyed");
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            stopLoadingAnimation();
            return;
        }

        LogUtil.i(TAG, "login resultCode: " + resultCode);

        String errorMsg = null;
        // Codes 170, 171, 178, 172, 173 and every unlisted code show the pull-down tip and return
        // early, so no alert and no upgrade check follow. For example, 10128 gets the
        // wrong-account-or-password text, falls to the common block below, shows an alert and then
        // calls tryUpgrade with false.
        switch (resultCode) {
            case 170:// 服务器不可达
            case 171:// 网络连接异常
            case 178:
                errorMsg = instance.getString(R.string.login_network_noconnect_msg);
                UmengUtil.record(this, "login", "cannotaccessserver", "true");
                startShowTip(errorMsg);
                return;
            case 172:
            case 173:
                // 连接超时
                errorMsg = instance.getString(R.string.login_timeout_error);
                startShowTip(errorMsg);
                UmengUtil.record(this, "login", "connectiontimeout", "true");
                return;
            case 180:
                errorMsg = getString(R.string.network_unkown_host_error);
                UmengUtil.record(this, "login", "cannotresolvedhost", "true");
                break;
            case 181:
                errorMsg = getString(R.string.uc_ssl_err_msg);
                break;
            case 10128:
            case 10135:
            case 10136:
            case 20103:
                errorMsg = instance.getString(R.string.login_accountpwd_notcorrect_msg);
                UmengUtil.record(this, "login", "wronginput", "true");
                break;
            case 10134:
                errorMsg = instance.getString(R.string.login_accountpwd_empty_msg);
                UmengUtil.record(this, "login", "neitherempty", "true");
                break;
            case 10437:
                errorMsg = instance.getString(R.string.login_siteurl_undefined_msg);
                break;
            case 1001:
                errorMsg = instance.getString(R.string.login_account_expired_msg);
                break;
            case 1002:
                errorMsg = instance.getString(R.string.login_password_pattern_errormsg);
                break;
            case 20104:
                errorMsg = getString(R.string.login_account_invalide_err);
                UmengUtil.record(this, "login", "invalidaccount", "true");
                break;
            case 10152:// 强制更新版本
                stopLoadingAnimation();
                // A forced upgrade shows the upgrade dialog when no version info is cached, and
                // otherwise calls tryUpgrade with true. errorMsg stays null, so the common alert
                // block is skipped.
                if (Constants.vInfo == null) {
                    SystemInit.showForceUpgradeDialog(instance);
                } else {
                    SystemInit.tryUpgrade(instance, true);
                }
                break;
            case 0:// 登录成功
                // 记住上次登录的数据
                saveLastLoginInfo();
                getLogoImg();
                SystemInit.processFsSecurity();

                UmengUtil.record(this, "login", "success", "true");
                break;
            default:
                errorMsg = instance.getString(R.string.login_timeout_error);
                startShowTip(errorMsg);
                UmengUtil.record(this, "login", "unknownerror", "true");
                return;
        }

        // Reached only by branches that set a message and did not return: 180, 181, the
        // wrong-credential codes, 10134, 10437, 1001, 1002 and 20104.
        if (errorMsg != null) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            stopLoadingAnimation();
            PromptUtil.showAlertMessage(null, errorMsg, instance);
            SystemInit.tryUpgrade(instance, false); //登录失败时，判断是否要升级
        }
    }

    /**
     * 获取企业logo
     */
    private void getLogoImg() {
        // Uses the cached screen size from the global params, falling back to the display metrics.
        // Any exception while reading them skips the logo and goes straight to the next screen.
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
            goNext();
            return;
        }
        final int width = ww;
        final int height = hh;
        task = new LoadSkinAsyncTask(new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result) {
                try {
                    if (result.isSuccessFul() && result.body != null) {
                        List<WelcomPageImage> data = (List<WelcomPageImage>) result.body;
                        if (!data.isEmpty()) {
                            // 选取面积与屏幕最接近的图片
                            double r = width * height;
                            int index = 0;
                            double first = data.get(index).width * data.get(index).height;
                            double min = Math.abs(r - first);
                            if (data.size() > 1) {
                                for (int i = 1; i < data.size(); i++) {
                                    double d = Math.abs(r - data.get(i).width * data.get(i).height);
                                    if (d <= min) {
                                        min = d;
                                        index = i;
                                    }
                                }
                            }
                            String url = data.get(index).url;
                            if (!TextUtils.isEmpty(url)) {
                                String path = Configuration.getDownloadDirectoryPath() + "welcome/";
                                FileUtil.mkdirs(path);
                                String fileName;
                                int index2 = url.lastIndexOf("/");
                                if (index2 != -1) {
                                    if (index2 + 1 < url.length()) {
                                        fileName = url.substring(index2 + 1);
                                    } else {
                                        fileName = url;
                                    }
                                } else {
                                    fileName = url;
                                }
                                String savePath = path + fileName;
                                File file = new File(savePath);
                                String preUrl = PreferenceMgr.getInstance().getStringConfigValue("company_logo_url");
                                // The cached file is reused only when it exists and its URL
                                // matches the one remembered from the last download; otherwise it
                                // is downloaded again.
                                if (file.exists() && url.equals(preUrl)) {
                                    showOtherLogo(savePath);
                                } else {
                                    new DownLoadImageTask(url, savePath, path).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                                }
                            } else {
                                goNext();
                            }
                        } else {
                            goNext();
                        }
                    } else {
                        goNext();
                    }

                } catch (Exception e) {
                    goNext();
                }
            }
        });
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Downloads the chosen logo into the welcome directory, then shows it on success or moves on
     * to the next screen on failure.
     */
    class DownLoadImageTask extends AsyncTask<Void, Void, ReturnMessage> {
        String url;
        String savePath;
        String dir;

        public DownLoadImageTask(String url, String savePath, String dir) {
            super();
            this.url = url;
            this.savePath = savePath;
            this.dir = dir;
        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            ReturnMessage rm;
            try {
                // Empties the directory before the download so only one logo file is kept. The URL
                // is stored before the download runs; if the download fails, the file check in
                // getLogoImg still forces a new download next time.
                FileUtil.clearDir(dir);
                PreferenceMgr.getInstance().setStringConfigValue("company_logo_url", url);
                rm = UCClient.getInstance().downloadFile(url, savePath);
            } catch (Exception e) {
                // Any exception becomes a failed message with errorCode -1, so onPostExecute
                // always receives a non-null result.
                rm = new ReturnMessage();
                rm.errorCode = -1;
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage returnMessage) {
            if (returnMessage.isSuccessFul()) {
                showOtherLogo(this.savePath);
            } else {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                stopLoadingAnimation();
                showNextActivity();
            }
        }


    }

    /**
     * Common exit after a login when no logo will be shown: stops the spinner and routes to the
     * next screen.
     */
    private void goNext() {
        if(pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }

        stopLoadingAnimation();
        showNextActivity();
    }

    /**
     * 登录进入其他logo页面
     * @param path logo文件地址
     */
    private void showOtherLogo(String path){
        // Hands the logo path to OtherCompanyLogoActivity and finishes this screen;
        // showNextActivity is not called on this path.
        if(pDialog != null && pDialog.isShowing()){
            pDialog.dismiss();
        }

        stopLoadingAnimation();
        Intent intent = new Intent(this, OtherCompanyLogoActivity.class);
        intent.putExtra(Constants.EXTRA_PATH, path);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the error bar with its pull-down animation and stops the spinner. Unlike the alert
     * path, it does not check for an upgrade.
     */
    private void startShowTip(String errorMsg) {
        topErrorLayout.setVisibility(View.VISIBLE);
        AnimationUtil.tipPullDownAnim(topErrorLayout);
        topErrorTv.setText(errorMsg);
        stopLoadingAnimation();
    }

    /**
     * Hides the spinner image and clears its rotation animation.
     */
    private void stopLoadingAnimation() {
        logoRotateImg.setVisibility(View.GONE);
        logoRotateImg.clearAnimation();
    }

    /**
     * The account saved is the one in the application's UserInfo, not the field text. The password
     * is saved encrypted from mPassword, which initData decrypts on the next start. The login time
     * and the auto-login flag are stored alongside.
     */
    private void saveLastLoginInfo() {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // 记录上次登录的账号
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_account", user.userAccount);
        LogUtil.i(TAG, "saveLastLoginInfo-> save account = " + user.userAccount);
        // 记录上次登录的密码 采用AES-GCM进行加密
        PreferenceMgr.getInstance().setStringConfigValue("last_login_user_pwd", DESEncryptUtil.encrypt(instance, mPassword));
        // 记录上次登录的时间
        PreferenceMgr.getInstance().setLongConfigValue("last_manual_login_time", System.currentTimeMillis());
        // 保存自动登录的标志
        PreferenceMgr.getInstance().setBooleanConfigValue("auto_login_app", true);
    }

    /**
     * 展示后续指定页面
     */
    void showNextActivity() {
        // The checks run in a fixed order: phone confirmation, then password change, then profile
        // completion, and otherwise the main screen. Each branch finishes this activity. Only the
        // main-screen branch records the elapsed login time.
        final UserInfo user = MyApplication.getInstance().getUserInfo();

        if (!SystemInit.isPhoneConfirmed(user.userAccount)) {// 未确认手机号
            startActivity(new Intent(this, ConfirmPhoneNumberActivity.class));
            finish();
        } else if (user.needModifyInitialPwd()) {// 需要修改初始密码等
            Intent intent = new Intent(this, InitialPwdModifyActivity.class);
            // The flag follows a priority order: first login gives 1, a required reset gives 2,
            // and an expired password (days <= 0) gives 3. For example, a first-time user who also
            // has a required reset gets 1. If none of the three applies, no flag is added.
            if (user.firstLoginApp) {
                intent.putExtra("extra_flag", 1);
            } else if (user.needInitialPwdModify) {
                intent.putExtra("extra_flag", 2);
            } else if (user.pwdExpiredDays <= 0) {
                intent.putExtra("extra_flag", 3);
            }
            startActivity(intent);
            finish();
        } else if (user.needCompleteInfo()) {
            Intent intent = new Intent(this, CompleteUserInfoActivity.class);
            intent.putExtra("extra_flag", true);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            UmengUtil.record(this, "login", (int)(System.currentTimeMillis() - this.loginStartTime));//记录登录成功操作耗时
        }
    }

    /**
     * Chooses a toast text with the same priority as the password-change flags in
     * showNextActivity, and logs a warning when none applies.
     */
    private void promptMessage(UserInfo user) {
        String text = null;

        if (user.firstLoginApp) {
            text = instance.getString(R.string.login_first_need_modify_msg);
        } else if (user.needInitialPwdModify) {
            text = instance.getString(R.string.login_pwd_reset_need_modify_msg);
        } else if (user.pwdExpiredDays <= 0) {
            text = instance.getString(R.string.login_pwd_outofday_need_modify_msg);
        }

        if (!TextUtils.isEmpty(text)) {
            PromptUtil.showToastMessage(text, instance, true);
        } else {
            LogUtil.w(TAG, "the text content to show is null");
        }

    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
        int lowerHeight = screenHeight / 3;
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return false;
    }

    @Override
    protected void onRestart() {
        // These lifecycle overrides only wrap the superclass calls with the tracing begin and end
        // calls.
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
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
