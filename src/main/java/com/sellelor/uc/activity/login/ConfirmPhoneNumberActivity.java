/*
 * Lets the signed-in user confirm the local phone number and its country code as a step of the
 * login flow. onCreate wires the views and prefills the number from the device or from the cached
 * user profile, and onStart falls back to +86 when no country code has been chosen. Tapping the
 * country field opens CountryCodeSelectActivity for a result, which onActivityResult writes back
 * into selectedCountryCode and selectedCode. The complete button validates the input, then
 * ConfirmPhoneTask saves number and code on a pool thread, and handleResult, back on the UI
 * thread, marks the history account as confirmed and moves to the next screen once the success
 * prompt is dismissed.
 */
package com.sellelor.uc.activity.login;

import android.app.Activity;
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
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.MainActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.settings.CountryCode;
import com.sellelor.uc.biz.settings.HistoryAccount;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.UserMgr;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import org.apache.commons.lang.StringUtils;

/**
 * 验证本地手机号码
 */
@NBSInstrumented
public class ConfirmPhoneNumberActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener
{
    public NBSTraceUnit _nbs_trace;
    
    final String TAG = ConfirmPhoneNumberActivity.class.getSimpleName();
    
    /**
     * Request code passed to startActivityForResult when opening the country picker and matched
     * again in onActivityResult.
     */
    final int REQUEST_COUNTRY_CODE_SELECT = 0;
    
    EditText telephoneTV;// 电话号码
    
    EditText countryCodeTV;// 国家代码
    
    TextView titleTV;// 标题
    
    Button completeBtn;// 完成
    
    ImageView confirmClearBtn;
    
    View backIV;
    
    /**
     * Country code text such as "+86"; it stays null until onStart or a picker result sets it, so
     * the default in onStart only applies once.
     */
    String selectedCode;
    
    /**
     * Full CountryCode object returned by the picker; when set, it is sent back to the picker on
     * the next launch instead of the plain string.
     */
    CountryCode selectedCountryCode;
    
    /**
     * Context reference that onDestroy sets to null, so handleResult and the dismiss listener can
     * tell that the screen is gone.
     */
    Context instance;// 当前
    
    private LinearLayout root_Layout; // 根布局，用来监听键盘隐藏显示
    
    private LinearLayout localNumLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_phone_confirm);
        this.instance = this;
        
        this.root_Layout = (LinearLayout)findViewById(R.id.layout_view);
        this.countryCodeTV = (EditText)findViewById(R.id.init_confirm_country_tv);// 国家代码
        this.telephoneTV = (EditText)findViewById(R.id.init_confirm_phone_tv);// 电话号码
        this.completeBtn = (Button)findViewById(R.id.common_complete_btn);
        this.completeBtn.setVisibility(View.VISIBLE);
        this.titleTV = (TextView)findViewById(R.id.common_title_tv);
        this.titleTV.setText(R.string.setting_base_local_number);
        this.backIV = findViewById(R.id.common_back_btn);
        this.backIV.setOnClickListener(this);
        this.backIV.setVisibility(View.VISIBLE);
        this.confirmClearBtn = (ImageView)findViewById(R.id.init_confirmphone_clear_btn);// 清空按钮
        this.localNumLayout = (LinearLayout)findViewById(R.id.local_num_ly);
        
        // Tapping empty space on the root layout hides the soft keyboard through onClick.
        root_Layout.setOnClickListener(this);
        completeBtn.setOnClickListener(this);
        countryCodeTV.setOnClickListener(this);
        confirmClearBtn.setOnClickListener(this);
        telephoneTV.setOnFocusChangeListener(this);
        
        telephoneTV.addTextChangedListener(txtWatcher);// 监听输入变化
        
        // 监听键盘隐藏显示，隐藏显示相应的UI
        this.root_Layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Compares the full window height with this layout's height; the gap grows when
                // the layout shrinks. Example: root 1920 and layout 1920 give 0, so focus is
                // cleared; root 1920 and layout 1000 give 920, so the phone field takes focus.
                // Clearing focus fires onFocusChange, which validates a non-empty number and
                // restores the light colours.
                int heightDiff = root_Layout.getRootView().getHeight() - root_Layout.getHeight();
                if (heightDiff <= 200)
                {// 隐藏
                    telephoneTV.clearFocus();
                }
                else
                {// 显示
                    telephoneTV.requestFocus();
                }
            }
        });
        
        // Runs after the text watcher is attached, so prefilling the number through setText also
        // shows the clear button.
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    /**
     * Overridden with an empty body, so whatever the base implementation does for the status bar
     * does not run on this screen.
     */
    @Override
    protected void setStatusBarBg(Activity activity)
    {
    }
    
    private void initData()
    {
        // The device number is rejected when it is empty, contains "0000" or equals "Unknown"; the
        // mobile from the cached UserInfo detail is used instead, or an empty string when no user
        // detail is available.
        String phoneNumber = DeviceUtil.getPhoneNumber(instance);
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.contains("0000") || "Unknown".equals(phoneNumber))
        {
            LogUtil.w(TAG, "initData->can't found phoneNumber in device " + phoneNumber);
            UserInfo userInfo = MyApplication.getInstance().getUserInfo();
            if (userInfo != null && userInfo.detail != null)
            {
                phoneNumber = userInfo.detail.mobile;
                LogUtil.d(TAG, "initData->get phone number %s from user", phoneNumber);
            }
            else
            {
                phoneNumber = "";
            }
        }
        
        if (!TextUtils.isEmpty(phoneNumber))
        {
            LogUtil.i(TAG, "initData->set phone number %s", phoneNumber);
            // A leading +86 is stripped because the country code has its own field; e.g.
            // "+8612345678901" becomes "12345678901". Any other prefix is kept as it is.
            if (phoneNumber.startsWith("+86"))
            {
                phoneNumber = phoneNumber.substring("+86".length());// 去掉+86
            }
            this.telephoneTV.setText(phoneNumber.trim());
        }
    }
    
    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        if (selectedCode == null)
        {// 默认中国
            selectedCode = "+86";
        }
        countryCodeTV.setText(selectedCode);
        // Not focusable, so a tap reaches onClick and opens the picker instead of the keyboard.
        countryCodeTV.setFocusable(false);
        
        // The text watcher only reacts to changes, so the clear button is synced here with
        // whatever text is already present.
        if (telephoneTV.length() > 0)
        {
            confirmClearBtn.setVisibility(View.VISIBLE);
        }
        else
        {
            confirmClearBtn.setVisibility(View.GONE);
        }
        //手机号 输入框 光标 显示在 输入值 末尾
        telephoneTV.setSelection(telephoneTV.getEditableText().toString().length());
        NBSAppInstrumentation.activityStartEndIns();
    }
    
    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_complete_btn)
        {
            attemptConfirmPhone();
        }
        else if (id == R.id.init_confirm_country_tv)
        { // 选择国家代码
            // This local shadows the selectedCode field and holds whatever the country field
            // currently shows.
            String selectedCode = countryCodeTV.getText().toString();
            Intent intent = new Intent(instance, CountryCodeSelectActivity.class);
            // The full CountryCode object is preferred; otherwise the string is passed, and the
            // picker resolves it by looking it up in its adapter.
            if (selectedCountryCode != null)
            {
                intent.putExtra("extra_country_code", selectedCountryCode);
            }
            else
            {
                intent.putExtra("extra_country_code", selectedCode);
            }
            startActivityForResult(intent, REQUEST_COUNTRY_CODE_SELECT);
        }
        else if (id == R.id.init_confirmphone_clear_btn)
        {
            telephoneTV.setText("");
        }
        else if (id == R.id.layout_view)
        {
            hideSoftInputPanel(root_Layout);
        }
        else if (id == R.id.common_back_btn)
        {
            // Back logs the user out through UserMgr and returns to LoginActivity;
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LoginActivity in
            // the task.
            UserMgr.getInstance().logout(false);
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            this.finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    private TextWatcher txtWatcher = new TextWatcher()
    {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // The clear button is visible for any non-empty text, whitespace-only text included,
            // and hidden only when the text is empty.
            String keyword = String.valueOf(s);
            if (StringUtils.isEmpty(keyword))
            {
                confirmClearBtn.setVisibility(View.GONE);
            }
            else if (StringUtils.isBlank(keyword))
            {
                confirmClearBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                confirmClearBtn.setVisibility(View.VISIBLE);
            }
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "onActivityResult->requestCode = %d, resultCode = %d, data = %s", requestCode, resultCode, data);
        // A cancelled pick or a null Intent leaves the current code untouched and is only logged.
        if (data != null && resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_COUNTRY_CODE_SELECT:
                {
                    // The extra is read as a CountryCode first; the picker in this flow returns
                    // one, and a plain String extra is the fallback.
                    CountryCode countryCode = data.getSerializableExtra("extra_country_code") instanceof CountryCode ? (CountryCode)data.getSerializableExtra("extra_country_code") : null;
                    if (countryCode != null)
                    {
                        LogUtil.d(TAG, "onActivityResult-> return countryCode object");
                        selectedCountryCode = countryCode;
                        // Both fields are updated together so the next picker launch preselects
                        // this object.
                        selectedCode = selectedCountryCode.countryCode;
                        countryCodeTV.setText(selectedCode);
                    }
                    else
                    {
                        String temp = data.getStringExtra("extra_country_code");
                        if (!TextUtils.isEmpty(temp))
                        {
                            LogUtil.d(TAG, "onActivityResult-> return selectedCode: %s", temp);
                            // The string is trimmed when stored in selectedCode but shown
                            // untrimmed in the field.
                            selectedCode = temp.trim();
                            countryCodeTV.setText(temp);
                        }
                    }
                }
                    break;
                
                default:
                    // ignore other request code
                    break;
            }
        }
        else
        {
            LogUtil.w(TAG, "no data from activity result");
        }
    }
    
    @Override
    public boolean isEnableSildingFinishLayout()
    {
        return false;
    }
    
    @Override
    public void onBackPressed()
    {
        // System back runs the same logout-and-return path as the on-screen back button.
        this.backIV.performClick();
    }
    
    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        this.instance = null;
        super.onDestroy();
    }
    
    void attemptConfirmPhone()
    {
        if (verifyPhoneNumber())
        {
            // Both values are trimmed; their order matters, because ConfirmPhoneTask reads
            // params[0] as the country code and params[1] as the number.
            String phoneNumber = telephoneTV.getText().toString().trim();
            String countryCode = countryCodeTV.getText().toString().trim();
            
            new ConfirmPhoneTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, countryCode, phoneNumber);
        }
    }
    
    private boolean verifyPhoneNumber()
    {
        // Returns true only when the trimmed number is non-empty and, if the country field reads
        // +86, VerifyUtil.isChineseTelephone accepts it; any other country code accepts any
        // non-empty number. Each failure shows a toast.
        boolean result = false;
        String phoneNumber = telephoneTV.getText().toString().trim();
        if (StringUtil.isEmpty(phoneNumber))
        {
            PromptUtil.showToastMessage(instance.getString(R.string.login_confirmphone_empty_msg), instance, true);
        }
        else if (countryCodeTV.getText().toString().trim().equals("+86") && !VerifyUtil.isChineseTelephone(phoneNumber))
        {
            PromptUtil.showToastMessage(instance.getString(R.string.tel_phone_format_error), instance, true);
        }
        else
        {
            result = true;
        }
        return result;
    }
    
    // 根据不同的条件，进入不同的页面
    void showNextActivity()
    {
        // Password change comes first, then profile completion, otherwise the main screen. For the
        // password screen, extra_flag is 1 on first login, 2 when an initial change is required
        // and 3 when pwdExpiredDays is zero or less, checked in that order; if none matches, no
        // flag is added. finish() removes this screen from the back stack.
        Intent intent;
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        if (userInfo.needModifyInitialPwd())
        {
            intent = new Intent(this, InitialPwdModifyActivity.class);
            if (userInfo.firstLoginApp)
            {
                intent.putExtra("extra_flag", 1);
            }
            else if (userInfo.needInitialPwdModify)
            {
                intent.putExtra("extra_flag", 2);
            }
            else if (userInfo.pwdExpiredDays <= 0)
            {
                intent.putExtra("extra_flag", 3);
            }
        }
        else if (userInfo.needCompleteInfo())
        {
            intent = new Intent(instance, CompleteUserInfoActivity.class);
            // Here extra_flag is a boolean, unlike the int flag given to the password screen.
            intent.putExtra("extra_flag", true);
        }
        else
        {
            intent = new Intent(instance, MainActivity.class);
        }
        
        startActivity(intent);
        finish();
    }
    
    void handleResult(ReturnMessage rm)
    {
        // The task can finish after onDestroy; a null instance means the activity is gone, so no
        // prompt is shown.
        if (instance == null)
        {
            LogUtil.w(TAG, "handleResult->activity has been destroyed");
            return;
        }
        
        // Only errorCode 0 counts as success; any other code shows the error prompt and stays on
        // this screen.
        switch (rm.errorCode)
        {
            case 0:// 设置成功
                // The next screen opens only when this prompt is dismissed and the activity still
                // exists; updateConfirmResult runs right after the prompt is shown, before the
                // dismissal.
                PromptUtil.showProgressResult(instance, instance.getString(R.string.common_sendok_msg), 0, new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (instance != null)
                        {
                            showNextActivity();
                        }
                    }
                });
                // save result to local db
                updateConfirmResult();
                break;
            default:
                LogUtil.w(TAG, "unknown resultCode = %d", rm.errorCode);
                PromptUtil.showProgressResult(instance, instance.getString(R.string.common_db_operate_error), -1, null);
                break;
        }
    }
    
    private void updateConfirmResult()
    {
        LogUtil.i(TAG, "updateConfirmResult");
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        // Looks up the HistoryAccount for the current account; on success it is marked confirmed,
        // its phoneNumber is set from DeviceUtil.getSimSerialNumber and it is saved. A failed
        // lookup is only logged.
        ReturnMessage rmh = AppFactory.getDeviceDBHelper().queryHistoryAccount(userInfo.userAccount);
        if (rmh.isSuccessFul())
        {
            HistoryAccount account = (HistoryAccount)rmh.body;
            account.isConfirmed = true;
            account.phoneNumber = DeviceUtil.getSimSerialNumber(instance);
            AppFactory.getDeviceDBHelper().saveHistoryAccount(account);
            LogUtil.i(TAG, "updateConfirmResult->account (%s) confirm phone success", userInfo.userAccount);
        }
        else
        {
            LogUtil.e(TAG, "updateConfirmResult->can't found history account");
        }
    }
    
    /**
     * Non-static inner task, so onPostExecute can call handleResult on the enclosing activity. The
     * result of updateLocalNumber is discarded; only the ReturnMessage from updateLocalCountryCode
     * reaches handleResult. Fewer than two params give ReturnMessage(101), which handleResult
     * treats as a failure.
     */
    class ConfirmPhoneTask extends AsyncTask<String, Void, ReturnMessage>
    {
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        
        @Override
        protected ReturnMessage doInBackground(String... params)
        {
            ReturnMessage rm;
            if (params != null && params.length >= 2)
            {
                String countryCode = params[0];
                String phoneNumber = params[1];
                // update local db
                AppFactory.getSettingsMgr().updateLocalNumber(phoneNumber);
                rm = AppFactory.getSettingsMgr().updateLocalCountryCode(countryCode);
            }
            else
            {
                rm = new ReturnMessage(101);
            }
            return rm;
        }
        
        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            super.onPostExecute(result);
            handleResult(result);
        }
        
    }
    
    // 更新背景
    private void updateEditTextBg(View v, boolean hasFocus)
    {
        // Only EditText views are restyled; focused gives a dark blue container and field with
        // white text, unfocused gives a white background with dark blue text.
        if (v instanceof android.widget.EditText)
        {
            EditText et = (EditText)v;
            if (hasFocus)
            {
                localNumLayout.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_blue));
                et.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_blue));
                et.setTextColor(getResources().getColor(R.color.base_bg_white));
                et.setHintTextColor(getResources().getColor(R.color.base_divider_bg_grey_2));
            }
            else
            {
                localNumLayout.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
                et.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
                et.setTextColor(getResources().getColor(R.color.base_bg_dark_blue));
                et.setHintTextColor(getResources().getColor(R.color.base_text_hint_grey_color));
            }
        }
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (v.getId() == R.id.init_confirm_phone_tv)
        {
            if (!hasFocus)
            { // 输入完成，验证输入正确性
                // Validation runs only when focus leaves a non-empty field. On failure
                // verifyPhoneNumber has already shown its own toast, and this branch adds the
                // field error and a second toast.
                if (!TextUtils.isEmpty(telephoneTV.getText().toString()))
                {
                    if (verifyPhoneNumber())
                    {
                        // 清空异常信息
                        telephoneTV.setError(null);
                    }
                    else
                    {
                        telephoneTV.setError(getString(R.string.tel_phone_length_error));
                        Toast.makeText(instance, getString(R.string.tel_phone_length_error), Toast.LENGTH_SHORT).show();
                    }
                }
                
            }
            // Colours change on every focus change of the phone field, whether or not validation
            // ran.
            updateEditTextBg(v, hasFocus);
        }
        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Reports the key code to the tracing instrumentation before normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onRestart()
    {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    
    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
    
    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
