/*
 * Runs a dial screen in which a dialpad fragment types into a number field. Every change to that
 * text starts a background search of call records and phone-book entries, and the results fill a
 * RecyclerView through DialpadSearchAdapter. On creation the views are bound, and scrolling the
 * list outside the dialpad hides the dialpad. A background task also loads the last country code
 * from settings and the device database to set the title and the code label. Tapping the title
 * opens a country picker whose result updates those same two views. Searches share the mSearchTask
 * field, so each text change cancels the search still in flight.
 */
package com.sellelor.uc.activity.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.contact.PhoneBookActivity;
import com.sellelor.uc.activity.login.CountryCodeSelectActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.DeviceDBHelper;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.biz.call.CallManager;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.call.LocalAddrCheckTask;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.settings.CountryCode;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * Serves as the dialpad fragment's host, supplying the number field and country code label and
 * receiving its call and add-contact clicks. It is also the search adapter's item-click listener
 * and watches the number field's text itself.
 */
@NBSInstrumented
public class PhoneCallDialActivity extends BaseActivity implements View.OnClickListener, TextWatcher,
        DialpadFragment.OnDialpadFragmentInteractionListener, DialpadSearchAdapter.SearchItemListener
{
    private static final String TAG = "PhoneCallDialActivity";

    /**
     * Request codes that onActivityResult uses to tell results apart: 1 for the country picker, 2
     * for the add-contact menu, which is shown with this code.
     */
    private static final int REQUESTCODE_SELECT_COUNTRY_CODE = 1;
    private static final int REQUESTCODE_ADDLOCAL_CONTACTER = 2;

    public NBSTraceUnit _nbs_trace;

    /**
     * Built in initListener and fed every touch event of the result list.
     */
    private GestureDetector detector;
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Uses the raw screen coordinates of the current event, so the test does not depend on
            // the list's own coordinate space.
            boolean isInDialpadScroll = mDialpadView.isPointInDialpad(e2.getRawX(), e2.getRawY());
            // Hides the dialpad only when the finger is outside it, the dialpad is showing and the
            // vertical step of this scroll callback exceeds 10 pixels. For example, distanceY of
            // -12 hides it and 8 does not.
            if (!isInDialpadScroll && mDialpadView.isDialpadShowing() && Math.abs(distanceY) > 10) {
                mDialpadView.hideDialPanel();
            }
            // Defers to the default listener, which reports the scroll as unhandled, so the list
            // still scrolls normally.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };

    /**
     * Set in onCreate and cleared in onDestroy; the number-check callback tests it for null to
     * skip work after destruction.
     */
    private Context instance;

    private ImageView mBackBtn;
    private ImageView mPhoneBookBtn;
    private TextView mTitleTV;
    private RecyclerView mListView;
    private EditText mPhoneNumEdit;
    private TextView mCountryCodeTV;
    private ImageView localAddrBtn;
    private DialpadFragment mDialpadView;
    private CountryCode selectCountryCode;
    private DialpadSearchAdapter mAdapter;
    /**
     * Latest search task, kept so the next text change can cancel it before starting another.
     */
    private DataloadTask mSearchTask;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_dialpad);
        instance = this;
        LogUtil.i(TAG, "onCreate");
        // Starts with the soft keyboard hidden, since digits are entered through the dialpad.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Order matters: initListener needs mListView from initView, and initData's task ends in
        // initCountryCode, which writes mTitleTV and mCountryCodeTV.
        initView();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView()
    {
        // The dialpad is a fragment declared in the layout, so it is found through the fragment
        // manager rather than findViewById, and it must exist before showDialPanel below.
        mDialpadView = (DialpadFragment) getFragmentManager().findFragmentById(R.id.uc_phone_dialpad_view);
        mListView = (RecyclerView) this.findViewById(R.id.uc_phone_contacts_view);

        localAddrBtn = (ImageView) this.findViewById(R.id.common_option_btn);
        localAddrBtn.setImageResource(R.drawable.phone_addressbook_icon);
        localAddrBtn.setOnClickListener(this);

        mPhoneBookBtn = (ImageView) findViewById(R.id.common_option_btn);
        mPhoneBookBtn.setImageResource(R.drawable.phone_addressbook_icon);
        mPhoneBookBtn.setOnClickListener(this);
        mPhoneBookBtn.setVisibility(View.VISIBLE);

        mPhoneNumEdit = (EditText) this.findViewById(R.id.uc_phone_call_number_edit);
        mPhoneNumEdit.addTextChangedListener(this);

        mBackBtn = (ImageView) this.findViewById(R.id.common_back_btn);
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setOnClickListener(this);
        mTitleTV = (TextView) findViewById(R.id.common_title_tv);
        mTitleTV.setOnClickListener(this);
        mCountryCodeTV = (TextView) findViewById(R.id.uc_phone_call_countrycode_edit);
        // The code label stays hidden until the typed text starts with a digit; see
        // afterTextChanged.
        mCountryCodeTV.setVisibility(View.INVISIBLE);
        mDialpadView.showDialPanel();
        mPhoneNumEdit.setSelection(0);

        ViewUtil.disableShowSoftInput(mPhoneNumEdit);
    }

    private void initListener()
    {
        detector = new GestureDetector(gestureListener);

        // Scrolling the result list outside the dialpad hides the dialpad
        mListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });

        // Hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private void initData()
    {
        // The adapter is created here but attached to the list only when a search result arrives
        // in onPostExecute.
        RecyclerView.LayoutManager lm = new LinearLayoutManager(instance);
        mListView.setLayoutManager(lm);
        mAdapter = new DialpadSearchAdapter(instance);
        mAdapter.setListener(this);

        // Passes no execute params because the country code case reads settings instead of params.
        new DataloadTask(DataloadTask.LOADTYPE_COUNTRY_CODE).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Applies a country code to the title and the code label. A null code falls back to the
     * default title string and the literal "+86". Either way the "more" icon is drawn to the right
     * of the title.
     */
    private void initCountryCode(CountryCode code) {
        if (code != null) {
            selectCountryCode = code;
            int languageType = DeviceUtil.getOsLangugeType();
            // When getOsLangugeType returns 1 the title uses countryCHName; any other value uses
            // countryENName.
            if (languageType == 1) {
                mTitleTV.setText(code.countryCHName);
            } else {
                mTitleTV.setText(code.countryENName);
            }

            mCountryCodeTV.setText(code.countryCode);
        } else {
            mTitleTV.setText(R.string.setting_assign_num_default);
            mCountryCodeTV.setText("+86");
        }

        Drawable drawable= this.getResources().getDrawable(R.drawable.common_more_icon);
        // setCompoundDrawables draws nothing unless bounds are set, so the bounds are taken from
        // the drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        mTitleTV.setCompoundDrawables(null, null, drawable, null);
    }

    @Override
    public void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
                "com.sellelor.uc.activity.call.PhoneCallDialActivity");
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        // Cleared so a number-check callback that arrives after destruction skips its logging.
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        // The back key goes to onBackPressed and is reported as handled; other keys keep their
        // default handling.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onItemClick(View v, int position)
    {
        LogUtil.i(TAG, "onItemClick->position: %d", position);

        // A stale position can yield null, which is logged and ignored.
        Object objct = mAdapter.getItem(position);
        if (objct == null) {
            LogUtil.w(TAG, "onItemClick->Not found item by position: %d", position);
            return;
        }

        if (objct instanceof CallRecord) {
            CallRecord record = (CallRecord) objct;
            // A call record is handed, together with this activity, to a ContacterCallTask of type
            // TASKTYPE_CALL_LASTNUMBER that runs on the shared pool.
            ContacterCallTask task = new ContacterCallTask(ContacterCallTask.TASKTYPE_CALL_LASTNUMBER, true, this, record);
            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else if (objct instanceof PhoneContacter) {
            PhoneContacter pContacter = (PhoneContacter) objct;
            if (TextUtils.isEmpty(pContacter.getSearchNumber())) {
                pContacter.getFirstNumber();
            } else {
                pContacter.getSearchNumber();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        NBSActionInstrumentation.onClickEventEnter(view, this);

        int id = view.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_title_tv) {
            // The picker receives the current selection under one extra key: the CountryCode
            // object once one was loaded or chosen, otherwise the label text such as "+86".
            Intent intent = new Intent(this, CountryCodeSelectActivity.class);
            if (selectCountryCode != null) {
                intent.putExtra("extra_country_code", selectCountryCode);
            } else {
                String code = mCountryCodeTV.getText().toString();
                intent.putExtra("extra_country_code", code);
            }
            startActivityForResult(intent, REQUESTCODE_SELECT_COUNTRY_CODE);
        } else if (id == R.id.common_option_btn) {
            Intent intent = new Intent(instance, PhoneBookActivity.class);
            // With FLAG_ACTIVITY_SINGLE_TOP, an existing phone book instance at the top of the
            // stack is reused instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    @Override
    public void afterTextChanged(Editable s)
    {
        // A null Editable is treated as empty text.
        String keyword = s != null ? s.toString() : "";
        if (mSearchTask != null) {
            // cancel(false) lets the background query finish, but AsyncTask skips onPostExecute
            // for a cancelled task, so an older, slower search cannot overwrite newer results.
            mSearchTask.cancel(false);
            mSearchTask = null;
        }
        // Empty input hides the code label and empties the list without starting a search.
        if (TextUtils.isEmpty(keyword)) {
            mCountryCodeTV.setVisibility(View.INVISIBLE);
            mAdapter.clear();
        } else {
            // The code label shows only when the first character is a digit: "138" shows it, "a1"
            // hides it.
            boolean isDigit = Character.isDigit(keyword.charAt(0));
            mCountryCodeTV.setVisibility(isDigit ? View.VISIBLE : View.INVISIBLE);

            mAdapter.setKeyword(keyword);
            DataloadTask task = new DataloadTask(DataloadTask.LOADTYPE_SEARCH_BY_NUMBER);
            mSearchTask = task;
            // The keyword travels as an execute param and is read back as params[0] in
            // doInBackground.
            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, keyword);
        }
        // The dialpad is told about every change, including the empty one.
        mDialpadView.onNumberInputChange(keyword);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUESTCODE_SELECT_COUNTRY_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Expects a CountryCode under the same extra key that the picker was started with;
                // a null value is only logged.
                CountryCode code = (CountryCode) data.getSerializableExtra("extra_country_code");
                if (code != null) {
                    LogUtil.d(TAG, "onActivityResult-> return countryCode object");
                    selectCountryCode = code;
                    int languageType = DeviceUtil.getOsLangugeType();
                    if (languageType == 1) {
                        mTitleTV.setText(selectCountryCode.countryCHName);
                    } else {
                        mTitleTV.setText(selectCountryCode.countryENName);
                    }

                    mCountryCodeTV.setText(selectCountryCode.countryCode);
                } else {
                    LogUtil.w(TAG, "onActivityResult-> invalid countryCode null");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                LogUtil.i(TAG, "onActivityResult-> user cancel select countryCode");
            }
        } else if (requestCode == REQUESTCODE_ADDLOCAL_CONTACTER) {
            // Whatever the result code, the number still in the field is checked again after the
            // add-contact menu returns.
            String phoneNumber = getNumberInput();
            LogUtil.i(TAG, "onActivityResult->start check phoneNumber = %s", phoneNumber);
            executeNumberCheckTask(phoneNumber);
        } else {
            LogUtil.w(TAG, "onActivityResult-> unknown requestCode = %d", requestCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public EditText getNumEditView() {
        // The dialpad fragment may ask before initView has assigned the field, so the view is then
        // looked up directly.
        if (mPhoneNumEdit == null) {
            return (EditText) findViewById(R.id.uc_phone_call_number_edit);
        }
        return mPhoneNumEdit;
    }

    @Override
    public TextView getCountryCodeTextView() {
        if (mCountryCodeTV == null) {
            return (TextView) findViewById(R.id.uc_phone_call_countrycode_edit);
        }
        return mCountryCodeTV;
    }

    /**
     * Returns the number field's text and never null; an empty field yields "".
     */
    private String getNumberInput() {
        mCountryCodeTV.getText().toString();
        String phoneNumber = mPhoneNumEdit.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "";
        }
        return phoneNumber;
    }

    private String getCountryCode() {
        String countryCode = mCountryCodeTV.getText().toString();
        // The code counts only while its label is visible, that is while the input starts with a
        // digit; a hidden label gives "".
        countryCode = mCountryCodeTV.getVisibility() == View.VISIBLE ? countryCode : "";
        return countryCode;
    }

    @Override
    public void onCallBtnClicked() {
        String phoneNumber = getNumberInput();
        // An empty field shows a toast. Otherwise the field is cleared, which through
        // afterTextChanged also cancels any search, empties the list and hides the code label.
        if (TextUtils.isEmpty(phoneNumber)) {
            PromptUtil.showToastMessage(getString(R.string.uc_call_empty_number_msg), false);
        } else {
            Editable editable = this.mPhoneNumEdit.getEditableText();
            editable.clear();
        }
    }

    @Override
    public void onAddLocalBtnClicked() {
        String phoneNumber = getNumberInput();
        if (TextUtils.isEmpty(phoneNumber)) {
            PromptUtil.showToastMessage(getString(R.string.uc_call_empty_number_msg), false);
        } else {
           // The menu is shown with REQUESTCODE_ADDLOCAL_CONTACTER, so its result comes back to
           // the onActivityResult branch that runs the number check.
           new AddPhoneAddrMenu(PhoneCallDialActivity.this, phoneNumber, null, true, REQUESTCODE_ADDLOCAL_CONTACTER).show();
        }
    }

    /**
     * One AsyncTask for several lookups chosen by loadType. Execute params carry the query for
     * doInBackground, while constructor extras carry values read in onPostExecute on the UI
     * thread.
     */
    private class DataloadTask extends AsyncTask<Object, Void, ReturnMessage>
    {
        public static final int LOADTYPE_CONTACTER_BY_PBXNUMBER = 1;
        public static final int LOADTYPE_COUNTRY_CODE = 2;
        public static final int LOADTYPE_CONTACTER_BY_USERID = 3;
        public static final int LOADTYPE_SEARCH_BY_NUMBER = 4;
        public static final int LOADTYPE_PHONECONTACTER_BY_NUMBER = 5;
        public static final int LOADTYPE_CONTACTER_BY_PBXEXT_NUMBER = 6;

        private int loadType;
        private Object[] extras;

        /**
         * Called with no extras, the varargs give an empty array, not null.
         */
        public DataloadTask(int loadType, Object... extras)
        {
            this.loadType = loadType;
            this.extras = extras;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected ReturnMessage doInBackground(Object... params)
        {
            // Every case assigns rm; an unknown type falls to default and returns error -1.
            ReturnMessage rm = null;

            switch (loadType)
            {
                case LOADTYPE_CONTACTER_BY_PBXNUMBER:
                {
                    // Casts params[0] directly, so callers must pass a String here and an Integer
                    // for the user id case. A missing param fails with an index exception.
                    String pbxNumber = (String) params[0];
                    rm = ContacterMgr.getInstance().getContacterByPbxNumber(pbxNumber);
                    break;
                }
                case LOADTYPE_CONTACTER_BY_USERID:
                {
                    int userId = (Integer) params[0];
                    rm = ContacterMgr.getInstance().getContacterCard(userId);
                    break;
                }
                case LOADTYPE_COUNTRY_CODE:
                {
                    // Ignores params; an empty setting or no database match yields -1, which
                    // onPostExecute turns into the default country.
                    String settings = AppFactory.getSettingsMgr().getLastCountryCode();
                    if (TextUtils.isEmpty(settings)) {
                        rm = new ReturnMessage(-1);
                    } else {
                        CountryCode code = DeviceDBHelper.getInstance(instance).getCountryCodeByStr(settings);
                        if (code != null) {
                            rm = new ReturnMessage(0, null, code);
                        } else {
                            rm = new ReturnMessage(-1);
                        }
                    }
                    break;
                }
                case LOADTYPE_SEARCH_BY_NUMBER:
                {
                    // String.valueOf accepts any param type, though a null param becomes the text
                    // "null".
                    String keyword = String.valueOf(params[0]);
                    rm = CallManager.getInstance().searchRecordsAndPhoneAddrForList(keyword, false);
                    break;
                }
                case LOADTYPE_PHONECONTACTER_BY_NUMBER:
                {
                    String dataNumber = String.valueOf(params[0]);
                    PhoneContacter contacter = PhoneBookMgr.getInstance().getDataByPhoneNum(dataNumber);
                    if (contacter == null) {
                        rm = new ReturnMessage(-1);
                    } else {
                        rm = new ReturnMessage(0, null, contacter);
                    }
                    break;
                }
                case LOADTYPE_CONTACTER_BY_PBXEXT_NUMBER:
                {
                    String pbxExtNumber = (String) params[0];
                    rm = ContacterMgr.getInstance().getContacterByPbxExtNumber(pbxExtNumber);
                    break;
                }
                default:
                    LogUtil.e(TAG, "doInBackground->unknown loadType: %d", loadType);
                    rm = new ReturnMessage(-1);
            }

            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm)
        {
            // Runs on the UI thread and dispatches on the same loadType as doInBackground.
            switch (loadType)
            {
                case LOADTYPE_CONTACTER_BY_PBXNUMBER:
                {
                    // Lookups that rely on constructor extras stop here, with a log, when none
                    // were given.
                    if (extras == null || extras.length <= 0) {
                        LogUtil.e(TAG, "onPostExecute->unexpected extras empty:%s", extras);
                        return;
                    }

                    String pbxNumber = String.valueOf(extras[0]);
                    if (rm.isSuccessFul()) {
                        Contacter contacter = (Contacter) rm.body;
                    } else {
                        LogUtil.e(TAG, "onPostExecute->query contacter by PBXNumber failure, errorCode: %d", rm.errorCode);
                    }
                    break;
                }
                case LOADTYPE_CONTACTER_BY_USERID:
                {
                    if (extras == null || extras.length <= 0) {
                        LogUtil.e(TAG, "onPostExecute->unexpected extras empty:%s", extras);
                        return;
                    }

                    String userId = String.valueOf(extras[0]);
                    if (rm.isSuccessFul()) {
                        Contacter contacter = (Contacter) rm.body;
                    } else {
                        LogUtil.e(TAG, "onPostExecute->query contacter by userid failure, errorCode: %d", rm.errorCode);
                    }
                    break;
                }
                case LOADTYPE_COUNTRY_CODE:
                {
                    // Any failure, including the -1 cases above, maps to initCountryCode(null) and
                    // so to the defaults.
                    if (rm.isSuccessFul()) {
                        CountryCode result = (CountryCode) rm.body;
                        initCountryCode(result);
                    } else {
                        initCountryCode(null);
                    }
                    break;
                }
                case LOADTYPE_SEARCH_BY_NUMBER:
                {
                    if (rm.isSuccessFul()) {
                        List result = (List) rm.body;
                        mAdapter.setDataSet(result);
                        // The adapter is attached again after every successful search.
                        mListView.setAdapter(mAdapter);
                    } else {
                        // Error code 158 is treated as no matches: the list is emptied. Any other
                        // error is only logged and leaves the previous results showing.
                        if (rm.errorCode == 158) {
                            mAdapter.clear();
                            mListView.setAdapter(mAdapter);
                            LogUtil.i(TAG, "onPostExecute->search by number non result");
                        } else {
                            LogUtil.e(TAG, "onPostExecute->search by number failed: %d", rm.errorCode);
                        }
                    }
                    break;
                }
                case LOADTYPE_PHONECONTACTER_BY_NUMBER:
                {
                    if (extras == null || extras.length <= 0) {
                        LogUtil.e(TAG, "onPostExecute->unexpected extras empty:%s", extras);
                        return;
                    }

                    String userId = String.valueOf(extras[0]);
                    if (rm.isSuccessFul()) {
                        PhoneContacter contacter = (PhoneContacter) rm.body;
                    } else {
                        LogUtil.e(TAG, "onPostExecute->query contacter by userid failure, errorCode: %d", rm.errorCode);
                    }
                    break;
                }
                case LOADTYPE_CONTACTER_BY_PBXEXT_NUMBER:
                {
                    if (extras == null || extras.length <= 0) {
                        LogUtil.e(TAG, "onPostExecute->unexpected extras empty:%s", extras);
                        return;
                    }

                    String pbxExtNumber = String.valueOf(extras[0]);
                    if (rm.isSuccessFul()) {
                        Contacter contacter = (Contacter) rm.body;
                    } else {
                        LogUtil.e(TAG, "onPostExecute->query contacter by pbxExtNumber failure, errorCode: %d", rm.errorCode);
                    }
                    break;
                }
            }
            super.onPostExecute(rm);
        }
    }

    private void executeNumberCheckTask(String phoneNum) {
        // LocalAddrCheckTask reports through the listener on completion; the callback only logs
        // the error code, and only while the activity has not been destroyed.
        new LocalAddrCheckTask(new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage rm) {
                if (instance != null) {
                    LogUtil.i(TAG, "executeNumberCheckTask->invalid reuslt: %d", rm.errorCode);
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, phoneNum);
    }

    @Override
    public boolean isEnableSildingFinishLayout()
    {
        return false;
    }

    /**
     * The lifecycle overrides below wrap the super calls with tracing begin and end calls, so the
     * measured span includes the base class work.
     */
    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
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

}
