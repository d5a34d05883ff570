/*
 * Lets the user view and edit the local phone number and its country code kept in settings.
 * initView reads both saved values from the settings DAO, using +86 when no code is saved, and
 * fills the label and input. It also routes clicks, focus changes and text changes to this
 * activity. Tapping the code label opens a selection screen, and onActivityResult writes the
 * returned code back into the label. On submit, the label and input are compared with the values
 * read at start: if nothing changed the screen just closes, otherwise the number is checked and
 * both values are saved through the settings manager.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.login.CountryCodeSelectActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.db.SettingsDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.settings.CountryCode;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import org.apache.commons.lang.StringUtils;

@NBSInstrumented
public class LocalNumberComfirmActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener
{
    /**
     * Log tag taken from the class name, used by onDestroy and onActivityResult.
     */
    public static String TAG = LocalNumberComfirmActivity.class.getSimpleName();

    /**
     * Request code for the country picker; onActivityResult handles only this value.
     */
    static final int REQUEST_FOR_COUNTRY = 1001;

    public NBSTraceUnit _nbs_trace;
    TextView describeTV;
    /**
     * Set only when the picker returns a CountryCode object; from then on that object, not the
     * label text, is sent to the picker on the next open.
     */
    CountryCode selectedCountryCode;
    SettingsDAO settingsDAO;
    Button summitBtn;
    EditText phoneNumET;
    Context instance;
    ImageView del_wholelineIV, backBtn;
    TextView titleTV;
    TextView countryCodeTV;
    /**
     * selectedCode is the code currently chosen; code and localNum keep the values read from
     * settings at start, and submitPhone compares against them to detect an unchanged entry.
     */
    String selectedCode, localNum, code;
    ImageView iamgeIV;

    private LinearLayout localNumLayout;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_local_number);
        instance = this;
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Empty override, so the base class's status bar background step is skipped for this screen.
     */
    @Override
    protected void setStatusBarBg(Activity activity)
    {
        return;
    }

    private void initView()
    {
        rootView = findViewById(R.id.phone_view);
        settingsDAO = AppFactory.getSettingDAO();
        describeTV = (TextView) this.findViewById(R.id.describe);
        titleTV = (TextView) this.findViewById(R.id.common_title_tv);
        backBtn = (ImageView) this.findViewById(R.id.common_back_btn);
        this.summitBtn = (Button) this.findViewById(R.id.common_complete_btn);
        this.summitBtn.setVisibility(View.VISIBLE);
        countryCodeTV = (TextView) this.findViewById(R.id.country_sel);
        del_wholelineIV = (ImageView) this.findViewById(R.id.delete_num_image);
        code = settingsDAO.getNumValue("local_countrycode");
        // Only the display falls back to +86; code keeps the raw saved value, so when nothing is
        // saved code is null and submitPhone's unchanged check cannot match.
        this.selectedCode = (code == null) ? "+86" : code;
        countryCodeTV.setText(selectedCode);
        phoneNumET = (EditText) this.findViewById(R.id.local_num);
        // Caps the input at 16 characters; longer pasted text is cut by the filter.
        phoneNumET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
        // getLocalPhoneNumber also sets the describe text, so describeTV must already be bound
        // above this call.
        this.localNum = getLocalPhoneNumber();
        phoneNumET.setText(localNum);
        // localNum is never null here because getLocalPhoneNumber returns "" when nothing is
        // saved.
        if (localNum.length() > 0)
        {
            del_wholelineIV.setVisibility(View.VISIBLE);
        }
        backBtn.setVisibility(View.VISIBLE);
        titleTV.setText(R.string.setting_base_local_number);
        localNumLayout = (LinearLayout) findViewById(R.id.local_num_ly);
        countryCodeTV.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        summitBtn.setOnClickListener(this);
        del_wholelineIV.setOnClickListener(this);
        phoneNumET.setOnFocusChangeListener(this);
        // A tap on the empty area hides the keyboard and clears focus, which fires onFocusChange
        // and so the format check.
        rootView.setOnClickListener(this);
        phoneNumET.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The delete icon shows for any non-empty text, whitespace-only included, and
                // hides only on empty text, e.g. after the delete icon sets "".
                String text = String.valueOf(s);
                if (StringUtils.isEmpty(text))
                {
                    del_wholelineIV.setVisibility(View.GONE);
                }
                else if (StringUtils.isBlank(text))
                {
                    del_wholelineIV.setVisibility(View.VISIBLE);
                }
                else
                {
                    del_wholelineIV.setVisibility(View.VISIBLE);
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

        });
    }

    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        // Re-applies the +86 default if selectedCode has become null, then reshows the code in the
        // label on every start.
        if (selectedCode == null)
        {
            selectedCode = "+86";
        }
        countryCodeTV.setText(selectedCode);
        // Keeps the label from taking focus, so a tap reaches onClick and opens the picker.
        countryCodeTV.setFocusable(false);
        // Puts the cursor after the last character, e.g. at position 11 for an 11-digit number.
        phoneNumET.setSelection(phoneNumET.getEditableText().toString().length());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        settingsDAO = null;
        instance = null;
        selectedCode = null;
        selectedCountryCode = null;
        code = null;
        localNum = null;
        super.onDestroy();
    }

    /**
     * Picks the describe text by whether a number is saved, and returns "" instead of an empty or
     * null value so callers can call length() directly.
     */
    private String getLocalPhoneNumber()
    {
        String phoneNumber = AppFactory.getSettingDAO().getNumValue("local_number");
        if (TextUtils.isEmpty(phoneNumber))
        {// 没有本机号码
            describeTV.setText(R.string.login_confirmphone_tv_hint);
            phoneNumber = "";
        }
        else
        {// 有本机号码
            describeTV.setText(R.string.setting_base_local_number_describe);
        }
        return phoneNumber;
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();

        if (id == R.id.common_back_btn)
        {
            onBackPressed();
        }
        else if (id == R.id.common_complete_btn)
        {
            submitPhone();
        }
        else if (id == R.id.country_sel)
        {
            // Label text, sent to the picker only while no CountryCode object has come back.
            String code = countryCodeTV.getText().toString();
            Intent intent = new Intent(instance, CountryCodeSelectActivity.class);
            // The same extra key carries either a CountryCode object or a plain string;
            // onActivityResult reads the reply back in the same two forms.
            if (selectedCountryCode != null)
            {
                intent.putExtra("extra_country_code", selectedCountryCode);
            }
            else
            {
                intent.putExtra("extra_country_code", code);
            }
            startActivityForResult(intent, REQUEST_FOR_COUNTRY);
        }
        else if (id == R.id.delete_num_image)
        {
            phoneNumET.setText("");
        }
        else if (id == R.id.phone_view)
        {
            hideSoftInputPanel(rootView);
            phoneNumET.clearFocus();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Saves the on-screen number and code, or closes without saving when both equal the values
     * read at start.
     */
    private void submitPhone()
    {
        String curCountryCodeStr = countryCodeTV.getText().toString();
        String phoneNumberStr = phoneNumET.getText().toString();

        // With both fields untouched the screen closes with no write and no toast.
        if (curCountryCodeStr.equals(code) && phoneNumberStr.equals(localNum))
        {
            finish();
            return;
        }

        if (!StringUtil.isEmpty(phoneNumberStr))
        {
            // Only numbers under +86 get a format check here; under any other code a non-empty
            // number is saved as typed.
            if (curCountryCodeStr.equals("+86") && !VerifyUtil.isChineseTelephone(phoneNumberStr))
            {
                PromptUtil.showToastMessage(instance.getString(R.string.tel_phone_format_error), instance, true);
                return;
            }
            // Both values are read from the screen, not from selectedCode; the number is saved
            // before the code.
            AppFactory.getSettingsMgr().updateLocalNumber(phoneNumberStr);
            AppFactory.getSettingsMgr().updateLocalCountryCode(curCountryCodeStr);
            Toast.makeText(instance, getString(R.string.contact_comfire_success), Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            // An empty number only shows a toast and keeps the screen open; nothing is saved, even
            // if the code changed.
            Toast.makeText(instance, getString(R.string.tel_phone_length_none), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 验证手机号码格式和长度
     * 
     * @return 号码是否合法
     */
    private boolean verifyPhoneNumber()
    {
        // Trims first, so leading or trailing spaces do not fail the check; onFocusChange is the
        // only caller.
        String phoneNumber = phoneNumET.getText().toString().trim();
        return VerifyUtil.isTelephoneNumber(phoneNumber);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or missing data leaves the current code as it is.
        if (data == null || resultCode != Activity.RESULT_OK)
        {
            LogUtil.w(TAG, "invalid resultCode or empty data from activity result");
            return;
        }

        switch (requestCode)
        {
            case REQUEST_FOR_COUNTRY:
                if (data != null)
                {
                    // The object form is tried first; if the extra is not a CountryCode, the
                    // string form under the same key is used.
                    CountryCode countryCodeObj = data.getSerializableExtra("extra_country_code") instanceof CountryCode ? (CountryCode) data.getSerializableExtra("extra_country_code") : null;
                    if (countryCodeObj != null)
                    {
                        LogUtil.d(TAG, "onActivityResult-> return countryCode object");
                        selectedCountryCode = countryCodeObj;
                        selectedCode = selectedCountryCode.countryCode;
                        countryCodeTV.setText(selectedCode);
                    }
                    else
                    {
                        String temp = data.getStringExtra("extra_country_code");
                        if (!TextUtils.isEmpty(temp))
                        {
                            LogUtil.d(TAG, "onActivityResult-> return selectedCode: %s", temp);
                            // selectedCode is trimmed while the label shows temp as returned;
                            // submitPhone reads the label text.
                            selectedCode = temp.trim();
                            countryCodeTV.setText(temp);
                        }
                    }
                }
                break;

        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        int id = v.getId();
        if (id == R.id.local_num)
        {
            // The check runs only when focus is lost, so errors appear after the user leaves the
            // field, not while typing.
            if (!hasFocus)
            {
                if (verifyPhoneNumber())
                {
                    phoneNumET.setError(null);
                }
                else
                {
                    // Shows an inline error on the field and a toast together; the next passing
                    // check clears the error.
                    phoneNumET.setError(getString(R.string.tel_phone_length_error));
                    Toast.makeText(instance, getString(R.string.tel_phone_length_error), Toast.LENGTH_SHORT).show();
                }
            }
            // Restyling runs on both focus gain and focus loss.
            updateEditTextBg(v, hasFocus);
        }
    }

    /**
     * Switches the input row to a dark blue background with white text while focused, and back to
     * white with dark blue text otherwise; views that are not an EditText are ignored.
     */
    private void updateEditTextBg(View v, boolean hasFocus)
    {
        if (v instanceof EditText)
        {
            EditText et = (EditText) v;
            if (hasFocus)
            {
                localNumLayout.setBackgroundColor(getResources().getColor(R.color.local_base_bg_dark_blue));
                et.setBackgroundColor(getResources().getColor(R.color.local_base_bg_dark_blue));
                et.setTextColor(getResources().getColor(R.color.local_base_bg_white));
                et.setHintTextColor(getResources().getColor(R.color.local_base_divider_bg_grey_2));
            }
            else
            {
                localNumLayout.setBackgroundColor(getResources().getColor(R.color.local_base_bg_white));
                et.setBackgroundColor(getResources().getColor(R.color.local_base_bg_white));
                et.setTextColor(getResources().getColor(R.color.local_base_bg_dark_blue));
                et.setHintTextColor(getResources().getColor(R.color.local_base_text_hint_grey_color));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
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
