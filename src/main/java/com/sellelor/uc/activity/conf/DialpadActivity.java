/*
 * Collects a conference dial-out number on an on-screen digit keypad and returns it to the calling
 * activity as a result. The three input fields (area code, number, extension) hide the system soft
 * keyboard, and the keypad writes into whichever field last gained focus, which onFocusChange
 * tracks in mtempText. A country code picked in CountryCodeSelectActivity fills the country label.
 * On call, the fields are joined into one string and returned under "extra_dialpad_number" with
 * RESULT_OK. Each field's text is also prepended to a comma-separated history in the "historyNum"
 * preferences, which feeds that field's autocomplete list on the next launch.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.login.CountryCodeSelectActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.settings.CountryCode;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 会议号码拨号键盘Activity
 * 
 */
@NBSInstrumented
public class DialpadActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, TextWatcher, View.OnFocusChangeListener
{

    public static final String TAG = DialpadActivity.class.getSimpleName();

    public static final int EVENT_CALL = 1;

    public static final int EVENT_FIND_CONTACT = 2;

    /**
     * Request code for the country picker; onActivityResult only acts on results carrying this
     * code.
     */
    public static final int REQUEST_CODE_COUNTRY = 3;

    // 标题栏
    public ImageView mBack;

    public TextView mTitle;

    // 国家编号
    public TextView mCountryCode;

    // 输入框
    public AutoCompleteTextView mAreacode;

    public AutoCompleteTextView mPhoneNumber;

    public AutoCompleteTextView mExtension;

    /**
     * Field that keypad digits and delete act on; starts as mPhoneNumber in initView and is then
     * moved by onFocusChange, so it is set before any click can arrive.
     */
    public AutoCompleteTextView mtempText;

    // 按钮绑定
    public Button button0;

    public Button button1;

    public Button button2;

    public Button button3;

    public Button button4;

    public Button button5;

    public Button button6;

    public Button button7;

    public Button button8;

    public Button button9;

    public Button buttoncall;

    public Button buttondel;

    public RelativeLayout mCountryCodeLayout;

    public boolean mIsCalling = false;

    /**
     * Preference keys, one per input field, each holding that field's own comma-separated history
     * string.
     */
    public static final String AREACODEKEY = "AreacodeKey";

    public static final String PHONENUMBERKEY = "PhoneNumberKey";

    public static final String EXTENSIONKEY = "ExtensionKey";

    /**
     * Opened in initData on the "historyNum" file; the single editor is reused by every
     * saveHistoryPhone call.
     */
    public SharedPreferences sharedPreferences;

    public SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Tracing starts before super.onCreate and the create-end mark follows layout and setup,
        // so the measured span covers all view and data initialisation.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf_meeting_dialpad);
        // Order matters: initData and initListener both dereference the views assigned here, so
        // calling either earlier would throw a NullPointerException.
        initView();
        initData();
        initListener();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initListener()
    {
        mBack.setOnClickListener(this);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);
        button5.setOnClickListener(this);
        button6.setOnClickListener(this);
        button7.setOnClickListener(this);
        button8.setOnClickListener(this);
        button9.setOnClickListener(this);
        button0.setOnClickListener(this);
        buttoncall.setOnClickListener(this);
        buttondel.setOnClickListener(this);
        mCountryCodeLayout.setOnClickListener(this);

        // The focus listener keeps mtempText pointing at the field the user last tapped, so keypad
        // input lands there.
        mAreacode.setOnFocusChangeListener(this);
        mPhoneNumber.setOnFocusChangeListener(this);
        mExtension.setOnFocusChangeListener(this);
        // Every edit in any of the three fields runs onTextChanged, which checks the lengths of
        // all fields and not only the edited one.
        mAreacode.addTextChangedListener(this);
        mPhoneNumber.addTextChangedListener(this);
        mExtension.addTextChangedListener(this);
    }

    private void initView()
    {

        mBack = (ImageView)findViewById(R.id.common_back_btn);
        mBack.setVisibility(View.VISIBLE);

        mTitle = (TextView)findViewById(R.id.common_title_tv);
        mTitle.setText(getString(R.string.conf_room_call_new_number));

        mCountryCodeLayout = (RelativeLayout)findViewById(R.id.conf_meetng_dialpad_country_layout);

        mCountryCode = (TextView)mCountryCodeLayout.findViewById(R.id.conf_meeting_dialpad_country_tv);

        mAreacode = (AutoCompleteTextView)findViewById(R.id.conf_meeting_dialpad_areacode_et);
        mPhoneNumber = (AutoCompleteTextView)findViewById(R.id.conf_meeting_dialpad_phoneNumber_et);
        mExtension = (AutoCompleteTextView)findViewById(R.id.conf_meeting_dialpad_extension_et);

        // Applied before focus is requested below, so focusing the number field does not pop up
        // the system keyboard.
        hideSoftInputMethod(mAreacode);
        hideSoftInputMethod(mPhoneNumber);
        hideSoftInputMethod(mExtension);
        //初始光标在号码 上
        mPhoneNumber.setFocusable(true);
        mPhoneNumber.setFocusableInTouchMode(true);
        mPhoneNumber.requestFocus();
        mPhoneNumber.requestFocusFromTouch();
        // Matches the initial focus so digits go into the number field even if no focus-change
        // callback has fired yet.
        mtempText = mPhoneNumber;

        button1 = (Button)findViewById(R.id.conf_meeting_dialpad_one);
        button2 = (Button)findViewById(R.id.conf_meeting_dialpad_two);
        button3 = (Button)findViewById(R.id.conf_meeting_dialpad_three);
        button4 = (Button)findViewById(R.id.conf_meeting_dialpad_four);
        button5 = (Button)findViewById(R.id.conf_meeting_dialpad_five);
        button6 = (Button)findViewById(R.id.conf_meeting_dialpad_six);
        button7 = (Button)findViewById(R.id.conf_meeting_dialpad_seven);
        button8 = (Button)findViewById(R.id.conf_meeting_dialpad_eight);
        button9 = (Button)findViewById(R.id.conf_meeting_dialpad_nine);
        button0 = (Button)findViewById(R.id.conf_meeting_dialpad_zero);
        buttoncall = (Button)findViewById(R.id.conf_meeting_dialpad_call);
        buttondel = (Button)findViewById(R.id.conf_meeting_dialpad_del);
    }

    private void initData()
    {
        // Uses the same preference file name that readHistoryPhone opens, so saved and read
        // histories line up.
        sharedPreferences = getSharedPreferences("historyNum", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // AutoCompleteTextView赋值
        readHistoryPhone(mAreacode, AREACODEKEY);
        readHistoryPhone(mPhoneNumber, PHONENUMBERKEY);
        readHistoryPhone(mExtension, EXTENSIONKEY);
    }

    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        Editable input = mtempText.getText();
        // Digits are inserted at the caret rather than appended; for example, with "123" and the
        // caret after "1", pressing 9 gives "1923".
        int start = mtempText.getSelectionStart();

        if (id == R.id.conf_meetng_dialpad_country_layout)
        {
            toCountryActivity();
        }
        else if (id == R.id.common_back_btn)
        {
            onBackPressed();
        }
        else if (id == R.id.conf_meeting_dialpad_one)
        {
            input.insert(start, "1");
        }
        else if (id == R.id.conf_meeting_dialpad_two)
        {
            input.insert(start, "2");
        }
        else if (id == R.id.conf_meeting_dialpad_three)
        {
            input.insert(start, "3");
        }
        else if (id == R.id.conf_meeting_dialpad_four)
        {
            input.insert(start, "4");
        }
        else if (id == R.id.conf_meeting_dialpad_five)
        {
            input.insert(start, "5");
        }
        else if (id == R.id.conf_meeting_dialpad_six)
        {
            input.insert(start, "6");
        }
        else if (id == R.id.conf_meeting_dialpad_seven)
        {
            input.insert(start, "7");
        }
        else if (id == R.id.conf_meeting_dialpad_eight)
        {
            input.insert(start, "8");
        }
        else if (id == R.id.conf_meeting_dialpad_nine)
        {
            input.insert(start, "9");
        }
        else if (id == R.id.conf_meeting_dialpad_zero)
        {
            input.insert(start, "0");
        }
        else if (id == R.id.conf_meeting_dialpad_call)
        {
            // Only the main number is required; area code and extension may be empty and are then
            // left out of the assembled number.
            if (TextUtils.isEmpty(mPhoneNumber.getText().toString()))
            {
                PromptUtil.showToastMessage(getString(R.string.inputphone), this, false);
            }
            else
            {
                String phoneNumber = getPhoneNumberFromUi(false);
                Intent data = new Intent();
                data.putExtra("extra_dialpad_number", phoneNumber);
                this.setResult(RESULT_OK, data);
                // History is written only when a call goes through, and before finish so the
                // commit completes while the activity is still alive.
                saveHistoryPhone(mAreacode, AREACODEKEY);
                saveHistoryPhone(mPhoneNumber, PHONENUMBERKEY);
                saveHistoryPhone(mExtension, EXTENSIONKEY);
                finish();
            }
        }
        else if (id == R.id.conf_meeting_dialpad_del)
        {
            // Removes the character just before the caret; for example, "1923" with the caret
            // after "9" becomes "123", and a caret at position 0 deletes nothing.
            if (input != null && input.length() > 0 && start > 0)
            {
                if (start > 0)
                {
                    input.delete(start - 1, start);
                }
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Only gaining focus moves the target; losing focus is ignored, so the last focused field
        // stays the keypad target.
        if (hasFocus)
        {
            int id = v.getId();
            if (id == R.id.conf_meeting_dialpad_areacode_et)
            {
                mtempText = mAreacode;
            }
            else if (id == R.id.conf_meeting_dialpad_phoneNumber_et)
            {
                mtempText = mPhoneNumber;
            }
            else if (id == R.id.conf_meeting_dialpad_extension_et)
            {
                mtempText = mExtension;
            }
        }
    }

    /**
     * 跳转到国家选择页面
     */
    private void toCountryActivity()
    {
        Intent intent = new Intent(this, CountryCodeSelectActivity.class);
        startActivityForResult(intent, REQUEST_CODE_COUNTRY);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without data leaves the currently shown country code
        // unchanged.
        if (requestCode == REQUEST_CODE_COUNTRY && resultCode == RESULT_OK && data != null)
        {
            //主要返回countrycode
            CountryCode cCode = (CountryCode)data.getSerializableExtra("extra_country_code");
            if (null == cCode)
            {
                LogUtil.e(TAG, "no country return");
            }
            else
            {
                LogUtil.i(TAG, "return counrty code:" + cCode.countryCode);
                // The shown text becomes the leading part of the number built by
                // getPhoneNumberFromUi.
                mCountryCode.setText(cCode.countryCode);
            }
        }
    }

    /**
     * 取会议号码拨号界面输入框的号码
     * 组装方式：国家编号+区号+电话号码+分机号码
     * @return String
     */
    private String getPhoneNumberFromUi(boolean isInput)
    {
        // Concatenates country code, area code, number and "-extension" with no separators.
        // Example: country "86", area "010", number "12345678", extension "88" gives
        // "861012345678-88". With the extension empty, the same inputs give "861012345678".
        String mCountryCodeStr = mCountryCode.getText().toString();
        String mAreacodeStr = mAreacode.getText().toString();
        String mPhoneNumberStr = mPhoneNumber.getText().toString();
        String mExtensionStr = mExtension.getText().toString();
        StringBuilder phoneNumberBuilder = new StringBuilder();
        phoneNumberBuilder.append(mCountryCodeStr);
        if (mAreacodeStr != "")
        {
            // The anchored regex strips every leading zero and nothing else, so "010" becomes "10"
            // and "100" stays unchanged.
            mAreacodeStr = mAreacodeStr.replaceAll("^(0+)", "");
            phoneNumberBuilder.append(mAreacodeStr);
        }
        // The hyphen is added only for a non-empty extension, so an empty extension appends the
        // empty string.
        if (mExtensionStr != null && !mExtensionStr.equals(""))
        {
            mExtensionStr = "-" + mExtensionStr;
        }
        phoneNumberBuilder.append(mPhoneNumberStr).append(mExtensionStr);

        return phoneNumberBuilder.toString();
    }

    @Override
    public boolean onLongClick(View v)
    {
        NBSActionInstrumentation.onLongClickEventEnter(v, this);
        NBSActionInstrumentation.onLongClickEventExit();
        // Returning false leaves the long press unconsumed, so normal long-press handling still
        // runs after instrumentation.
        return false;
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * 输入框长度限制
     * 国家代码		最大限制为5
     * 区号			  最大限制为5
     * 电话号码		最大限制为16
     * 分机号码		最大限制为10
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // 输入框长度限制
        if (mCountryCode.getText().toString().length() > 5)
        {
            PromptUtil.showToastMessage(getString(R.string.mcountrycodetextmaxlenth), this, false);
        }
        else if (mAreacode.getText().toString().length() > 5)
        {
            PromptUtil.showToastMessage(getString(R.string.mareacodetextmaxlenth), this, false);
        }
        else if (mPhoneNumber.getText().toString().length() > 16)
        {
            PromptUtil.showToastMessage(getString(R.string.mphonenumbertextmaxlenth), this, false);
        }
        else if (mExtension.getText().toString().length() > 10)
        {
            PromptUtil.showToastMessage(getString(R.string.mextensiontextmaxlenth), this, true);
        }
    }

    /**
     * 禁止输入框弹出系统软键盘
     */
    @Override
    public void hideSoftInputMethod(EditText ed)
    {
        // On API level 10 and below the input type is set to TYPE_NULL. Otherwise the window keeps
        // the keyboard hidden and setShowSoftInputOnFocus(false) is called through reflection. If
        // that lookup or call fails, the stack trace is printed and the field keeps its default
        // keyboard behaviour.
        int currentVersion = android.os.Build.VERSION.SDK_INT;
        if (currentVersion <= 10)
        {
            ed.setInputType(InputType.TYPE_NULL);
        }
        else
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            try
            {
                Class<EditText> cls = EditText.class;
                Method setShowSoftInputOnFocus = null;

                setShowSoftInputOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);

                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(ed, false);
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存每次输入的号码进SP中。
     * @param editText
     * @param sp_key
     */
    public void saveHistoryPhone(AutoCompleteTextView editText, String sp_key)
    {
        // The current value goes in front of the stored history, so the newest entry comes first;
        // for example, typing "88" with "12,34," stored gives "88,12,34,". An empty field leaves
        // the history text unchanged but still rewrites it. Duplicates are kept here and removed
        // only on reading.
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(String.valueOf(editText.getText())))
        {
            sb.append(String.valueOf(editText.getText()));
            sb.append(",");
        }
        String history_sps = sharedPreferences.getString(sp_key, "");
        if (!TextUtils.isEmpty(history_sps))
        {
            sb.append(history_sps);
        }
        editor.putString(sp_key, sb.toString());
        // commit writes synchronously, so the history is on disk before the activity finishes.
        editor.commit();
    }

    /**
     * 从sp中读取保存的历史号码
     * @param editText
     * @param phonekey
     */
    private void readHistoryPhone(AutoCompleteTextView editText, String phonekey)
    {
        // Splits the history on commas; String.split drops trailing empty entries, so the trailing
        // comma from saving produces no blank item. Repeats are removed keeping first occurrences,
        // so the newest order survives. With nothing stored, the list holds a single empty string.
        SharedPreferences sp = getSharedPreferences("historyNum", Context.MODE_PRIVATE);
        String storedNums = sp.getString(phonekey, "");
        String[] hisNums = storedNums.split(",");
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < hisNums.length; i++)
        {
            if (!list.contains(hisNums[i]))
            {
                list.add(hisNums[i]);
            }
        }
        String[] postions = list.toArray(new String[list.size()]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(DialpadActivity.this, R.layout.conf_auto_complete_list_show, postions);
        editText.setAdapter(adapter);

    }

    public NBSTraceUnit _nbs_trace;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Records the key press for tracing, then hands it to the default handling unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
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
    protected void onStart()
    {
        // Start and stop are reported to the application state monitor around the superclass
        // calls, so instrumentation sees every foreground transition.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();

    }

}
