/*
 * Builds the dial pad screen. Eleven keypad views append a digit or '#' to a non-focusable text
 * field, a twelfth erases from its end, and a dial button validates the area code plus number and
 * returns it to the calling activity. The area code starts as +86. It changes when the title
 * launches the area-code picker and the result comes back in onActivityResult, which also drops
 * the cached phone formatter so it is rebuilt for the new region. Up to three recently dialed
 * numbers are stored as a JSON string array in preferences, keyed by the logged-in user id, and
 * listed for tap-to-fill. Conference callbacks from the presenter are forwarded to base-class
 * helpers for tips, kick-out and quitting.
 */
package com.sellelor.sdk.control.main.audio.dialing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CUserLoginJSON;
import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.sellelor.sdk.control.LoginInfoData;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.components.ClearEditText;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.main.audio.SelectAreaCodeActivity;
import com.sellelor.sdk.control.ptz.PTZActivity;
import com.sellelor.sdk.control.util.DensityUtil;
import com.sellelor.sdk.control.util.LocaleUtils;
import com.sellelor.sdk.control.util.PromptUtil;
import com.sellelor.sdk.control.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

/**
 * @desc 拨号界面,遵守DialingContract.View接口来实现,根据MVP设计原则
 *
 */
@NBSInstrumented
public class DialingFragment extends BaseFragment implements DialingContract.View, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = DialingFragment.class.getSimpleName();

    /**
     * When the history already holds this many entries, cachePhoneNumberList drops the last one
     * before inserting the new number.
     */
    private static final int MAX_HISTORY = 3; //拨号页面显示历史记录的最大条数
    /**
     * Compared in onActivityResult to decide whether the title shows the localized default string
     * or the raw code.
     */
    private static final String DEFAULT_AREA_CODE = "+86";

    private DialingContract.Presenter mPresenter = null;

    private ClearEditText tv_dailing = null; // 拨号界面
    private ImageView image_dailing = null; // 拨号
    private TextView tv_num1 = null;          //key 1
    private TextView tv_num2 = null;          //key 2
    private TextView tv_num3 = null;          //key 3
    private TextView tv_num4 = null;          //key 4
    private TextView tv_num5 = null;          //key 5
    private TextView tv_num6 = null;          //key 6
    private TextView tv_num7 = null;          //key 7
    private TextView tv_num8 = null;          //key 8
    private TextView tv_num9 = null;          //key 9
    private TextView tv_num_p1 = null;        //key #
    private TextView tv_num0 = null;          //key 0
    private ImageButton tv_num_p2 = null;          //backspace

    /**
     * Prefixed to the typed number when dialing and parsed in getRegionCode. If the picker returns
     * an empty country_code, it becomes empty and the dial string gets no prefix.
     */
    private String mAreaCode = DEFAULT_AREA_CODE; //默认拨中国的国家代码

    private PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    /**
     * First built for the device locale's country. onActivityResult sets it to null so
     * getFormatter rebuilds it for the region of the chosen area code.
     */
    private AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(Locale.getDefault().getCountry());

    private ListView mListView;
    /**
     * Newest-first history loaded in initData. The same list object backs the ListView adapter and
     * is changed in place by cachePhoneNumberList.
     */
    private ArrayList<String> mPhoneNumberList;

    public static DialingFragment newInstance() {
        return new DialingFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container) {
        // Passing attachToRoot true inflates into the base class's contentFrame, so the returned
        // view is that container rather than the layout's root.
        return inflater.inflate(R.layout.gsdk_control_fragment_dailing, contentFrame,
                true);
    }

    @Override
    protected void getViews(View parent) {
        if (null != parent) {
            mListView = (ListView) parent.findViewById(R.id.listView);
            tv_dailing = (ClearEditText) parent.findViewById(R.id.et_dailing);
            image_dailing = (ImageView) parent.findViewById(R.id.image_dailing);
            tv_num1 = (TextView) parent.findViewById(R.id.tv_num1);
            tv_num2 = (TextView) parent.findViewById(R.id.tv_num2);
            tv_num3 = (TextView) parent.findViewById(R.id.tv_num3);
            tv_num4 = (TextView) parent.findViewById(R.id.tv_num4);
            tv_num5 = (TextView) parent.findViewById(R.id.tv_num5);
            tv_num6 = (TextView) parent.findViewById(R.id.tv_num6);
            tv_num7 = (TextView) parent.findViewById(R.id.tv_num7);
            tv_num8 = (TextView) parent.findViewById(R.id.tv_num8);
            tv_num9 = (TextView) parent.findViewById(R.id.tv_num9);
            tv_num_p1 = (TextView) parent.findViewById(R.id.tv_num_p1);
            tv_num0 = (TextView) parent.findViewById(R.id.tv_num0);
            tv_num_p2 = (ImageButton) parent.findViewById(R.id.tv_num_p2);
        }
    }

    @Override
    protected String getTitle() {
        // The title doubles as the area-code selector, so it starts with the text for the default
        // code.
        return QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_default_area_code);
    }

    @Override
    protected void initData() {
        mInflater = getActivity().getLayoutInflater();
        mPhoneNumberList = getLocalCachePhoneNumberList();
        // The adapter and item listener are attached only when saved history exists. With an empty
        // list, the ListView has no adapter and taps do nothing.
        if (mPhoneNumberList.size() > 0) {
            mListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.gsdk_control_dialing_history_item, mPhoneNumberList));
            mListView.setOnItemClickListener(this);
        }
    }

    @SuppressWarnings({"unchecked"})
    private ArrayList<String> getLocalCachePhoneNumberList() {
        ArrayList<String> list = new ArrayList<>();
        Gson gson = new Gson();
        // The key comes from getLoginUserOfEmail, so each user id keeps separate history. A
        // missing or empty value returns the empty list unchanged.
        String jsonText = StringUtils.getPreferencesValue(getActivity(), getLoginUserOfEmail());
        try {
            if (!TextUtils.isEmpty(jsonText)) {
                Type listOfTestObject = new TypeToken<ArrayList<String>>() {
                }.getType();
                // The JSON string array is parsed through the instrumentation wrapper. On
                // malformed JSON the exception is only logged and the initial empty list is
                // returned.
                list = (ArrayList<String>) (!(gson instanceof Gson) ? gson.fromJson(jsonText, listOfTestObject) : NBSGsonInstrumentation.fromJson((Gson) gson, jsonText, listOfTestObject));
            }
        } catch (JsonSyntaxException e) {
            CLogCatAdapter.i(TAG, "getLocalCachePhoneNumberList:" + e.getMessage());
        }
        return list;
    }

    private AsYouTypeFormatter getFormatter() {
        // Built lazily so a null left by onActivityResult turns into a formatter for the newly
        // chosen region on the next use.
        if (formatter == null) {
            formatter = phoneUtil.getAsYouTypeFormatter(getRegionCode());
        }
        return formatter;
    }

    private String getRegionCode() {
        // The area code is parsed to an int through StringUtils.getInt, with 86 passed as the
        // fallback, and mapped to a region. A null region falls back to the device locale's
        // country.
        int countryCode = StringUtils.getInt(mAreaCode, 86);
        String regionCode = phoneUtil.getRegionCodeForCountryCode(countryCode);
        if (regionCode == null) {
            regionCode = Locale.getDefault().getCountry();
        }
        return regionCode;
    }

    private void cachePhoneNumberList(String inputText) {
        Gson gson = new Gson();
        // Duplicates are ignored, so re-dialing a stored number does not reorder the history.
        // Example with the cap of 3: [a, b, c] plus d removes c and inserts d at the front, giving
        // [d, a, b]. The whole list is then serialized and written back under the same user key.
        if (null != mPhoneNumberList && !mPhoneNumberList.contains(inputText)) {
            if (mPhoneNumberList.size() >= MAX_HISTORY) {
                mPhoneNumberList.remove(mPhoneNumberList.size() - 1);
            }
            mPhoneNumberList.add(0, inputText);
            String jsonText = !(gson instanceof Gson) ? gson.toJson(mPhoneNumberList) : NBSGsonInstrumentation.toJson((Gson) gson, mPhoneNumberList);
            if (!TextUtils.isEmpty(jsonText)) {
                StringUtils.setPreferencesValue(getActivity(), getLoginUserOfEmail(), jsonText);
            }
        }
    }

    private String getLoginUserOfEmail() {
        // The preference key is the logged-in user id as text. The literal string is used only if
        // that text is empty.
        return !TextUtils.isEmpty(String.valueOf(LoginInfoData.getInstance().getUserId()))
                ? String.valueOf(LoginInfoData.getInstance().getUserId())
                : "getLoginUserOfEmail";
    }

    @Override
    protected void setViewsValue() {
        // The field cannot take focus, so no soft keyboard opens for it and text arrives through
        // the keypad buttons and history taps.
        tv_dailing.setFocusable(false);
        // Posted so it runs after layout, when topTitle.getHeight() returns a measured value
        // rather than 0, and the drop triangle can sit beside the area-code title.
        topTitle.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gsdk_control_drop_triangle);
                drawable.setBounds(150,
                        (topTitle.getHeight() - drawable.getMinimumHeight()) / 2 - 10,
                        drawable.getMinimumWidth(),
                        drawable.getMinimumHeight());
                topTitle.setCompoundDrawablePadding(DensityUtil.instance(getActivity()).dip2px(5));
                topTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        });
    }

    @Override
    protected void setListeners() {
        tv_num1.setOnClickListener(this);
        tv_num2.setOnClickListener(this);
        tv_num3.setOnClickListener(this);
        tv_num4.setOnClickListener(this);
        tv_num5.setOnClickListener(this);
        tv_num6.setOnClickListener(this);
        tv_num7.setOnClickListener(this);
        tv_num8.setOnClickListener(this);
        tv_num9.setOnClickListener(this);
        tv_num_p1.setOnClickListener(this);
        tv_num0.setOnClickListener(this);
        tv_num_p2.setOnClickListener(this);
        // Clicks on the title reach onClick under the title_tv id and open the area-code picker.
        topTitle.setOnClickListener(this);
        image_dailing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Spaces are stripped before use. For example, area code "+86" and typed "138 0013
                // 8000" give phone "13800138000" and the dial string "+8613800138000". A blank
                // phone returns early without validation.
                String phone = tv_dailing.getText().toString().replace(" ", "");
                String dailing = String.format(LocaleUtils.getUserLocale(QSRemoteControllerSDK.getContext()), "%s%s", TextUtils.isEmpty(mAreaCode) ? "" : mAreaCode, phone);
                if (StringUtils.isBlank(phone)) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }

                // Code 3009 shows the illegal-characters prompt and 0 means valid. Any other code
                // falls to default and leaves the screen as it is, with no message.
                switch (StringUtils.isPhoneNumValid(getActivity(), dailing)){
                    case 3009: // illegal characters in the number
                        PromptUtil.prompt(getActivity(), QSRemoteControllerSDK.getContext().getString(R.string.gsdk_control_phone_number_contains_illegal_error), Integer.MAX_VALUE, null);
                        break;
                    case 0: // valid number
                        // History stores the number without the area code, while the returned
                        // "phone" extra carries the prefixed dial string.
                        cachePhoneNumberList(tv_dailing.getText().toString().replace(" ", ""));
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                        intent.putExtra("action", "dialing");
                        intent.putExtra("phone", dailing);
                        // The caller receives RESULT_OK with action "dialing" and the full number,
                        // and this activity closes.
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                        break;
                    default:
                        break;
                }

                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    protected int getMode() {
        return 2;
    }

    @Override
    protected void onLeftBackButtonClick() {
        getActivity().finish();
    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected void onBackKeyClick() {

    }

    @Override
    protected IPresenter getPresenter() {
        return mPresenter;
    }

    @Override
    protected TOOL_BAR_TYPE getToolBar() {

        return TOOL_BAR_TYPE.COMMON_TOOL_BAR;
    }

    @Override
    public void showQsDialog() {
        showDialog();
    }

    @Override
    public void cancelQsDialog() {
        cancelDialog();
    }

    @Override
    public void setPresenter(@NonNull DialingContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void enterConference(ArrayList<CConfUserInfo> clConfUsersList) {
        enterConferenceMessage(clConfUsersList);
    }

    @Override
    public void quitConference(String userNickName, long usrID, boolean isUserRoleCommon) {
        quitConferenceMessage(userNickName, isUserRoleCommon);
    }

    @Override
    public void disconnected(long reasonID) {
        // On disconnection the PTZ screen is opened with the reason under ERROR_CODE. This
        // fragment's activity is not finished here.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.putExtra("ERROR_CODE", reasonID);
        intent.setClass(getActivity(), PTZActivity.class);
        startActivity(intent);
    }

    @Override
    public void reConnected() {

    }


    @Override
    public void cameraDeviceChange(boolean plug) {
        showCameraDeviceChangeTips(plug);
    }

    @Override
    public void audioDeviceChange(boolean plug) {
        showAudioDeviceChangeTips(plug);
    }

    @Override
    public void boxQuitConference(CUserLoginJSON mUserInfo) {

        // A null user info is treated as a forced quit.
        if (mUserInfo == null) {
            forceQuitConference();
        } else {

            // Only leave reasons 4000 to 4003, inclusive, count as a kick-out and pass the code
            // on. Every other reason takes the forced-quit path.
            if (mUserInfo.getLeaveConfReason() >= 4000 && mUserInfo.getLeaveConfReason() <= 4003) {

                conferenceKickOutConf(mUserInfo.getLeaveConfReason());
            } else {
                forceQuitConference();
            }
        }
    }

    @Override
    public void controlKickout() {
        super.controlKickOut();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // A single listener serves all keypad views and the title, so each click is dispatched by
        // view id.
        int i = v.getId();
        if (i == R.id.tv_num0) {
            updateShowPhoneNumber("0");

        } else if (i == R.id.tv_num1) {
            updateShowPhoneNumber("1");

        } else if (i == R.id.tv_num2) {
            updateShowPhoneNumber("2");

        } else if (i == R.id.tv_num3) {
            updateShowPhoneNumber("3");

        } else if (i == R.id.tv_num4) {
            updateShowPhoneNumber("4");

        } else if (i == R.id.tv_num5) {
            updateShowPhoneNumber("5");

        } else if (i == R.id.tv_num6) {
            updateShowPhoneNumber("6");

        } else if (i == R.id.tv_num7) {
            updateShowPhoneNumber("7");

        } else if (i == R.id.tv_num8) {
            updateShowPhoneNumber("8");

        } else if (i == R.id.tv_num9) {
            updateShowPhoneNumber("9");

        } else if (i == R.id.tv_num_p1) {
            updateShowPhoneNumber("#");

        } else if (i == R.id.tv_num_p2) {
            // Removes one character, or two when the last one is a space, so a formatting space
            // and the digit before it go together. For example, "138 1" becomes "138 ", and a
            // second press turns "138 " into "13". An empty field is left untouched.
            String phone = tv_dailing.getText().toString();
            if (phone.length() > 0) {
                String lastPhone = phone.substring(phone.length() - 1);
                if (!" ".equals(lastPhone)) {
                    tv_dailing.setText(phone.substring(0, phone.length() - 1 < 0 ? 0 : phone.length() - 1));
                } else {
                    tv_dailing.setText(phone.substring(0, phone.length() - 2 < 0 ? 0 : phone.length() - 2));
                }
            }
        } else if (i == R.id.title_tv) {
            Intent tempIntent = new Intent(getActivity(), SelectAreaCodeActivity.class);
            tempIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // Request code 1 is the value onActivityResult checks to recognize the picker's reply.
            startActivityForResult(tempIntent, 1);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requires RESULT_OK, request code 1 and a "country_code" extra. Any non-empty code resets
        // the formatter and updates the title. An empty code still replaces mAreaCode but leaves
        // the title as it was.
        if (Activity.RESULT_OK == resultCode) {
            if (1 == requestCode && null != data && data.hasExtra("country_code")) {
                mAreaCode = data.getStringExtra("country_code");
                if (!TextUtils.isEmpty(mAreaCode)) {
                    formatter = null;
                    if (DEFAULT_AREA_CODE.equals(mAreaCode)) {
                        topTitle.setText(R.string.gsdk_control_default_area_code);
                    } else {
                        topTitle.setText(mAreaCode);
                    }
                }
            }
        }
    }

    private void updateShowPhoneNumber(String phoneNumber) {
        // Appends the pressed key to the current text using the user's locale for formatting.
        // Existing spaces are kept as they are.
        tv_dailing.setText(String.format(LocaleUtils.getUserLocale(QSRemoteControllerSDK.getContext()), "%s%s", tv_dailing.getText().toString(), phoneNumber));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Positions follow mPhoneNumberList, which is the list the adapter displays, so the tapped
        // row's number replaces the field's text.
        String item = mPhoneNumberList.get(position);
        tv_dailing.setText(item);
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Reformats the field's text with the as-you-type formatter from getFormatter whenever the
     * text changes.
     */
    public class PhoneNumberTextWatcher implements TextWatcher {

        private String unformattedPhoneNumber;
        private String formattedPhoneNumber;
        private boolean isInAfterTextChanged = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public synchronized void onTextChanged(CharSequence s, int start, int before, int count) {
            // setText below fires the watcher again on the same field. The flag makes that nested
            // call a no-op and prevents endless recursion.
            if (!isInAfterTextChanged) {
                isInAfterTextChanged = true;
                if (s.length() > 0) {
                    CLogCatAdapter.i("AsYouTypeFormatter - source", s.toString());
                    // Text containing '#' is written back unformatted, since the formatter here is
                    // only fed the filtered digits.
                    if (s.toString().contains("#")) {
                        tv_dailing.setText(s.toString());
                    } else {
                        // The regex keeps digits and '.', dropping spaces and other characters.
                        // Each remaining character is fed in order, and only the last formatter
                        // output is kept as the formatted text.
                        unformattedPhoneNumber = s.toString().replaceAll("[^\\d.]", "");
                        for (int i = 0; i < unformattedPhoneNumber.length(); i++) {
                            formattedPhoneNumber = getFormatter().inputDigit(unformattedPhoneNumber.charAt(i));
                            CLogCatAdapter.i("AsYouTypeFormatter - formatted", formattedPhoneNumber);
                        }
                        CLogCatAdapter.i("AsYouTypeFormatter - source after loop", s.toString());
                        tv_dailing.setText(formattedPhoneNumber);
                        // Cleared after each pass because every change re-feeds the whole number
                        // from the start. Without clearing, the digits would pile onto the
                        // previous input.
                        getFormatter().clear();
                    }
                }
                // Reset so a later change whose text is empty does not reuse the previous
                // formatted value.
                formattedPhoneNumber = null;
                isInAfterTextChanged = false;
            }
        }
    }
}
