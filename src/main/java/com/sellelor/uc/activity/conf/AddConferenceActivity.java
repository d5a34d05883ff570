/*
 * Runs the form for creating, editing, copying or reopening a conference. It fills the widgets
 * from intent extras and lets the user pick participants, address, room, recurrence and cloud
 * options in child activities. It then copies the form into mEditConference and sends it on a
 * background task. mEditConference is the object the form writes into, while mChoosedMap,
 * mEmailParts and mPhoneContacterParts hold the three kinds of participant that updateAttenders
 * redraws. onCreate must build data and views before processExtraData, which reads and overwrites
 * both. Network and database calls run as AsyncTasks on ThreadPool.COMMON_THREAD_POOL, and their
 * results are applied on the UI thread in onPostExecute.
 */
package com.sellelor.uc.activity.conf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromAddConfPart;
import com.sellelor.uc.activity.select.SelectedDataStore;
import com.sellelor.uc.activity.select.SelectedListActivity;
import com.sellelor.uc.adapter.HistoryInputAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.ConferenceDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AnimationUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.IntervalTimePickDialog;
import com.sellelor.uc.biz.conf.CloudFaqBean;
import com.sellelor.uc.biz.conf.ConfAddress;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.conf.ReadHistoryInputTask;
import com.sellelor.uc.biz.conf.SaveHistoryInputTask;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfProperty;
import com.sellelor.uc.biz.conf.recurrent.RecurrentHelper;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.contact.ExternalContact;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.rest.message.UCMessageClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for pickers, clicks, touches and editor actions, all wired in
 * initListener. onCheckedChanged, onSizeChange and onFocusChange are implemented with empty
 * bodies, so those events change nothing here.
 */
@NBSInstrumented
public class AddConferenceActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, DurationPickerDialog.OnDurationSetListener, TextView.OnEditorActionListener,
        InputMethodRelativeLayout.OnSizeChangedListenner, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        View.OnTouchListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {
    private static final String TAG = AddConferenceActivity.class.getSimpleName();
    
    /**
     * These event codes select the branch that a LaunchConferenceTask takes in onPreExecute,
     * doInBackground and onPostExecute. Only EVENT_EDIT_CONF and EVENT_CREATE_CONF show a progress
     * dialog.
     */
    public static final int EVENT_EDIT_CONF = 1;
    public static final int EVENT_CREATE_CONF = 2;
    public static final int EVENT_QUERY_CONTACTER = 3;
    public static final int EVENT_QUERY_DISCUSSION_AND_CONTACTER = 4;
    public static final int EVENT_QUERY_CONTACTER_BY_IDS = 5;
    /**
     * The default duration of 1 hour 0 minutes fills the duration field in initView. It is also
     * the fallback when the duration text cannot be parsed into two parts, or when a
     * server-supplied duration is not positive.
     */
    public static final int DEFAULT_CONF_DURATION_HOUR = 1;
    public static final int DEFAULT_CONF_DURATION_MINUTE = 0;
    /**
     * Date texts are split on this space, and only the first token is kept as the date part, so
     * any trailing weekday text is dropped before parsing.
     */
    private static final String COMMON_SPACE_SPLIT = " ";
    /**
     * This enumeration comma follows every participant name in updateAttenders, which then cuts
     * the final one off.
     */
    private static final String COMMON_SLIGHT_PAUSE = "\u3001";
    /**
     * These keys name the history-input buckets shared by SaveHistoryInputTask and
     * ReadHistoryInputTask. saveHistoryInput and addAdapter compare against them with equals.
     */
    public static final String CONFSUBJECT = "confsubject";
    public static final String CONFADRESS = "confadress";
    public static final String CONFREMARK = "confremark";
    public static final String CONFCUNTOMPART = "confcuntompart";
    /**
     * These are request codes for the address and room pickers. The recurrence (35), end-date
     * (36), contact (32) and cloud-option (28) pickers use literal codes that must match the
     * branches in onActivityResult.
     */
    public static final int REQUEST_INPUT_LOCATION_CODE = 2;
    public static final int REQUEST_INPUT_DEVICE_CODE = 4;
    public NBSTraceUnit _nbs_trace;
    private Context context;
    /**
     * The room picker receives this flag only while a valid room is set. onActivityResult resets
     * it to false once the user chooses a room there.
     */
    private boolean isFromConfMsg = false;
    private View rootView;
    private ScrollView mScrollView;
    private View titleView;
    private ImageView backTextView;
    private TextView tipsTextView;
    private Button sendTextView;
    private AutoCompleteTextView confSubjectTextView;
    private RelativeLayout subjectRelative;
    private RelativeLayout addrRelative;
    private RelativeLayout remarksRelative;
    private ImageButton subjectClearBtn;
    private TextView gnetStateTv;
    private TextView confAddressEditText;
    private AutoCompleteTextView remarkEditText;
    private ImageButton remarkClearBtn;
    private Switch isWholeDayConfBox;
    private EditText startDateTv;
    private EditText startTimeEdt;
    private EditText durationEdt;
    private Switch importanceSwitch; // 重要会议
    private ImageView addAttenderImg; //add participants
    private TextView ownerText;
    private TextView personCountText;
    private LinearLayout participantsLinearlayout;
    private TextView personListText;
    private TextView addAttenderText;
    private ProgressDialog createConfDialog;
    private BroadcastReceiver receiver;
    
    /**
     * Contacter values are keyed by userID and Discussion values by discussion ID, both in this
     * one map. onDestroy nulls the map, so async callbacks check it for null before writing.
     */
    private Map<Integer, Object> mChoosedMap; //user or group contactors
    /**
     * initData creates this object as a new cloud conference. In edit mode processExtraData
     * replaces it with the conference from the intent.
     */
    private Conference mEditConference;
    /**
     * For a recurring series edit, this snapshot is taken before any user change. sendConference
     * compares it with mEditConference to decide whether to ask before changing the cycle rule.
     */
    private Conference mSrcConference; //原始会议数据
    /**
     * In reopen and copy modes, this holds the conference from the intent that the form copies its
     * values from.
     */
    private Conference mDetailConference;
    private List<ExternalContact> mEmailParts = new ArrayList<ExternalContact>(0); //parts for email
    private List<PhoneContacter> mPhoneContacterParts = new ArrayList<PhoneContacter>();
    
    private boolean mIsForResult;
    private boolean mIsEditMode; //is edit conference mode
    private boolean mIsCopMode;
    private boolean mIsReopenMsg;
    /**
     * While a date, time or duration picker is open, this flag blocks onTouch from opening another
     * one. Each dialog's dismiss listener clears it.
     */
    private boolean mTimeDateDurationShowing;
    private boolean mIsFromChatRoom; //true, call address book from chat room; otherwise false
    private Discussion mDiscussion;
    /**
     * When non-zero, this id becomes the host in fillConferenceObject and is the person that
     * allowsAdd and refreshContacterListData keep out of the participant map.
     */
    private int mShareUserId; //if is 0, indicates that add conference for himself; otherwise add conference for other person 
    /**
     * Only values 0 and 1 are acted on. With 0 on a recurring conference the whole series is
     * edited. With 1, parentEventId takes the eventID and updateCycleRoleSettingView hides and
     * clears the recurrence settings.
     */
    private int mEditType = 0;
    /**
     * In create mode, the first open of the cloud-option screen always passes cloud = true. Only
     * the cloud click in onClick turns this flag off.
     */
    private boolean isFirstCreate = true;
    /**
     * This holds the start date as text. buildStartTime takes its first space-separated token as
     * the date part of the start time, so it must be updated whenever the chosen date changes.
     */
    private String completeDataTv = "";
    private LinearLayout addConfLinerlayout;
    //高级设置项
    private LinearLayout advancedSettingLy;
    private LinearLayout advancedSettingDetailLy;
    private RelativeLayout timeZoneLy;
    private TextView timeZoneTV;

    private RelativeLayout cyclePropertyLy;
    private TextView cyclePropertyTV;
    private RelativeLayout cyclePropertyEndDateLy;
    private TextView repeatEndTimeTv;
    private RelativeLayout advancedSettingTipsLy;

    private ImageView tipsArrow;
    /**
     * This year is read once in initView and is only written to the log in onDateSet.
     */
    private int currentYear;
    private TextView editDeviceTv;
    private RelativeLayout editDeviceLy;
    private TextView resCountTv;
    private ImageButton resShowImg;

    private ConferenceRoomInfo mRoomInfo; // mRommInfo 可能是默认的会议室信息，推荐过来的会议室信息

    //history input keys
    public static final String[] keyArray = {
    	    CONFSUBJECT,
    	    CONFADRESS,
    	    CONFCUNTOMPART,
    	    CONFREMARK
    	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracing start and activityCreateEndIns calls of the instrumentation agent bracket
        // the whole creation.
        NBSTraceEngine.startTracing(this.getClass().getName());
    	super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.add_conference_activity);
        // initData must come first because initView, processExtraData and the listeners all read
        // mChoosedMap and mEditConference. processExtraData runs after initView because it writes
        // into the views found there.
        initData();
        initView();
        processExtraData();
        // The receiver is registered after the intent extras have been read, so later deletion
        // broadcasts act on the participant lists that processExtraData set up.
        registerReceiver();
        initListener();
        // Suggestions load in the background, and addAdapter attaches them to the subject and
        // remark fields when the read finishes.
        readHistoryInput(); //read historical input conference information
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onActivityResult also calls this method with the contact picker's result, so new intents
        // and picker results share one path. Missing extras come back as null, and both handlers
        // return early on null.
        List<Contacter> partyList = intent.getParcelableArrayListExtra("extra_contacter_list");
        List<PhoneContacter> phoneParts = (List<PhoneContacter>) intent.getSerializableExtra("extra_phone_contacter_list");
        handleContacterList(partyList);
        handlePhoneList(phoneParts);
    }

    /**
     * Finds the views and puts create-mode defaults into the fields: the next whole-point start
     * time, a formatted start date and the one-hour duration. processExtraData later overwrites
     * these for the edit, reopen and copy modes.
     */
    private void initView() {
        addConfLinerlayout = (LinearLayout) findViewById(R.id.add_conf_linerlayout);
        importanceSwitch = (Switch) findViewById(R.id.importance_switch);
        rootView = (View) findViewById(R.id.add_conf_relativelayout);
        mScrollView = (ScrollView) findViewById(R.id.add_conf_scrollview);
        titleView = (View) findViewById(R.id.addor_edit_conf_title);
        backTextView = (ImageView) titleView.findViewById(R.id.common_back_btn);
        backTextView.setVisibility(View.VISIBLE);
        backTextView.setImageResource(R.drawable.head_cancel_black_btn);
        tipsTextView = (TextView) titleView.findViewById(R.id.common_title_tv);
        sendTextView = (Button) findViewById(R.id.common_complete_btn);
        sendTextView.setVisibility(View.VISIBLE);
        sendTextView.setText(R.string.common_send_btn_title);
        subjectRelative = (RelativeLayout) findViewById(R.id.conf_subject_relative);
        subjectClearBtn = (ImageButton) findViewById(R.id.subject_clear_btn);
        confSubjectTextView = (AutoCompleteTextView) findViewById(R.id.add_conf_subject_et);
        confSubjectTextView.setDropDownBackgroundResource(R.drawable.menu_dropdown_panel_holo_light);
        gnetStateTv = (TextView) findViewById(R.id.cloud_current_state_tv);
        isWholeDayConfBox = (Switch) findViewById(R.id.add_conf_whole_day_cb);
        confAddressEditText = (TextView) findViewById(R.id.add_conf_address_et);
        addrRelative = (RelativeLayout) findViewById(R.id.address_relative);
        startDateTv = (EditText) findViewById(R.id.conference_start_date);
        startTimeEdt = (EditText) findViewById(R.id.conference_start_time);
        durationEdt = (EditText) findViewById(R.id.add_conf_duration_et);
        participantsLinearlayout = (LinearLayout) findViewById(R.id.addenders_linearlayout);
        addAttenderImg = (ImageView) findViewById(R.id.add_conf_operation_img);
        ownerText = (TextView) findViewById(R.id.person_title_text);
        personCountText = (TextView) findViewById(R.id.conf_detail_member_count);
        personListText = (TextView) findViewById(R.id.person_list_text);
        addAttenderText = (TextView) findViewById(R.id.add_conference_person_title);
        remarkEditText = (AutoCompleteTextView) findViewById(R.id.add_conf_remark);
        remarkClearBtn = (ImageButton) findViewById(R.id.remarks_clear_btn);
        remarksRelative = (RelativeLayout) findViewById(R.id.remarks_relative);
        // The progress dialog is built non-cancelable, so a back press cannot dismiss it while it
        // is shown.
        createConfDialog = new ProgressDialog(context);
        createConfDialog.setMessage(getString(R.string.common_waiting_msg));
        createConfDialog.setCancelable(false);
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        advancedSettingLy = (LinearLayout) findViewById(R.id.advanced_setting_ly);
        advancedSettingDetailLy = (LinearLayout) findViewById(R.id.advanced_setting_detail_ly);
        timeZoneLy = (RelativeLayout) findViewById(R.id.time_zone_ly);
        timeZoneTV = (TextView) findViewById(R.id.time_zone_tv);
        cyclePropertyLy = (RelativeLayout) findViewById(R.id.cycle_property_ly);
        cyclePropertyTV = (TextView) findViewById(R.id.cycle_property_tv);
        cyclePropertyEndDateLy = (RelativeLayout) findViewById(R.id.cycle_property_end_date_ly);
        repeatEndTimeTv = (TextView) findViewById(R.id.repeat_end_time_tv);
        advancedSettingTipsLy = (RelativeLayout) findViewById(R.id.advanced_setting_tips);
        tipsTextView.setText(R.string.add_conference_title);
        gnetStateTv.setText(getString(R.string.conf_cloud_start_state_label));
        // Only the text is set here, not the tag. showStartTimePickerDialog therefore falls back
        // to the next whole point until a time has been picked or loaded.
        startTimeEdt.setText(DateUtil.getNextWholePointTimeString(context));
        startDateTv.setText(DateUtil.getYearMonthDayWeekString(context, 0L, '/'));
        durationEdt.setText(DateUtil.getDurationString(context, DEFAULT_CONF_DURATION_HOUR, DEFAULT_CONF_DURATION_MINUTE));
        tipsArrow = (ImageView)findViewById(R.id.tips_arrow);

        editDeviceLy = (RelativeLayout)findViewById(R.id.conf_device_ly);
        editDeviceTv = (TextView)findViewById(R.id.conf_device_tv);
        resCountTv = (TextView)findViewById(R.id.conf_resource_count);
        resShowImg = (ImageButton)findViewById(R.id.resource_show_img);
    }

    /**
     * Listens for deletion broadcasts carrying the removed item and drops it from whichever
     * participant collection matches its type, then redraws. BroadcastUtil registers it here, and
     * onDestroy unregisters it.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                LogUtil.i(TAG, "onReceive->receive broadcast, action = %s", intent.getAction());
                // A null context means the activity is gone, so the broadcast is ignored.
                if (receiverContext == null) {
                    LogUtil.w(TAG, "onReceive->this activity has been destroyed");
                    return;
                }
                
                String action = intent.getAction();
                if ("com.sellelor.uc.action.selectedItemDelete".equals(action)) {
                    Serializable object = intent.getSerializableExtra("extra_deleted_item");
                    if (object instanceof Contacter) {
                        Contacter contacter = (Contacter) object;
                        // Contacters are matched by userID rather than by key, and only Contacter
                        // values are compared, so discussions in the same map are left alone. The
                        // loop stops at the first match.
                        Iterator<Map.Entry<Integer, Object>> iterator = mChoosedMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<Integer, Object> entry = iterator.next();
                            if (entry.getValue() instanceof Contacter
                                    && contacter.userID == ((Contacter)entry.getValue()).userID) {
                                Log.i(TAG, "delete item id: " + contacter.userID);
                                iterator.remove();
                                break;
                            }
                        }
                        
                    } else if (object instanceof ExternalContact) {
                        ExternalContact externalContact = (ExternalContact) object;
                        // External and phone contacts are removed with List.remove, which uses
                        // equals. An item that is not equal to a stored one leaves the list
                        // unchanged.
                        mEmailParts.remove(externalContact);
                        
                    } else if (object instanceof PhoneContacter) {
                        PhoneContacter phoneContacter = (PhoneContacter) object;
                        mPhoneContacterParts.remove(phoneContacter);
                    }
                    
                    // The redraw runs for every deletion broadcast, even when nothing was removed.
                    updateAttenders();
                }
            }
        };
        BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.selectedItemDelete");
    }

    private void initData() {
        mChoosedMap = new HashMap<Integer, Object>();
        mEditConference = new Conference();
        // updateCloudCheckState and the cloud-option screen read this flag, so a new conference
        // starts with the cloud label switched on.
        mEditConference.isGnetConf = true; //default cloud conference
    }

    /**
     * Swaps background and text colours when the subject or remark field gains or loses focus.
     * While the subject is focused, the importance switch is hidden and the clear button shows
     * only if there is text. Losing focus always hides the clear button.
     */
    private void setTextFocusChanged() {
        confSubjectTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    subjectRelative.setBackgroundColor(getResources().getColor(R.color.common_text_color));
                    confSubjectTextView.setTextColor(getResources().getColor(R.color.common_textcolor_normal));
                    updateSubjectClearState();
                    importanceSwitch.setVisibility(View.GONE);
                } else {
                    subjectRelative.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
                    confSubjectTextView.setTextColor(getResources().getColor(R.color.common_text_color));
                    subjectClearBtn.setVisibility(View.GONE);
                    importanceSwitch.setVisibility(View.VISIBLE);
                }
            }
        });
        
        remarkEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    remarksRelative.setBackgroundColor(getResources().getColor(R.color.common_text_color));
                    remarkEditText.setTextColor(getResources().getColor(R.color.common_textcolor_normal));
                    remarkEditText.setHintTextColor(getResources().getColor(R.color.base_divider_bg_grey_2));
                    updateRemarkClearState();
                } else {
                    remarksRelative.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
                    remarkEditText.setTextColor(getResources().getColor(R.color.common_text_color));
                    remarkEditText.setHintTextColor(getResources().getColor(R.color.base_text_hint_grey_color));
                    remarkClearBtn.setVisibility(View.GONE);
                }
            }
        });
    }
    
    private void updateSubjectClearState() {
        // The subject watcher calls this on every edit, and the focus listener calls it too, so an
        // empty field never shows a clear button.
        int visibility = (confSubjectTextView.length() > 0) ? View.VISIBLE : View.GONE;
        subjectClearBtn.setVisibility(visibility);
    }
    
    private void updateRemarkClearState() {
        int visibility = (remarkEditText.length() > 0) ? View.VISIBLE : View.GONE;
        remarkClearBtn.setVisibility(visibility);
    }
    
    @Override
    public void onBackPressed() {
        // Sets RESULT_CANCELED before finishing, so a caller that started this screen for a result
        // sees a cancel. The title back button routes here as well.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * judge userId can be add or not
     * true: can add
     * false: can't add
     *
     * @param userId user id
     * @return true or false
     */
    private boolean allowsAdd(int userId) {
        // The host is never added: when mShareUserId is set, that user is refused. Otherwise the
        // signed-in app user is refused. For example, with mShareUserId 0 and app user 100,
        // allowsAdd(100) is false and allowsAdd(101) is true.
        boolean isAdd = false;
        if (mShareUserId != 0) {
            if (mShareUserId != userId) {
                isAdd = true;
            }

        } else if (userId != MyApplication.getInstance().getAppUserId()) {
                isAdd = true;
        }

        return isAdd;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. A child that finishes with no data leaves the form unchanged,
        // and any returned data is applied.
        if (data == null) {
            LogUtil.w(TAG, "no data from activity result");
            return;
        }
        if (requestCode == REQUEST_INPUT_LOCATION_CODE) { //会议地址
            // The address name goes into the field and the full entity into the conference.
            // extrasInfo is rebuilt from getExtrasInfoJson and URL-encoded so that it carries the
            // new address.
            ConfAddress confAddress = (ConfAddress) data.getSerializableExtra("extra_conf_address");
            confAddressEditText.setText(confAddress.name);
            mEditConference.addressInfoEntity = confAddress;
            mEditConference.extrasInfo = StringUtil.urlEncode(mEditConference.getExtrasInfoJson().toString());
        } else if (requestCode == REQUEST_INPUT_DEVICE_CODE) { //选择会议室，设备
            ConferenceRoomInfo selectRoom = (ConferenceRoomInfo) data.getSerializableExtra("extra_conf_room");
            isFromConfMsg = false;
            // saveRoomInfo rebuilds resInfos from the chosen room first. mRoomInfo must be
            // assigned before updateDeviceTextUI because that method reads the field, not the
            // argument.
            saveRoomInfo(selectRoom);
            mRoomInfo = selectRoom;
            updateDeviceTextUI();
            
        } else if (requestCode == 32) { // 联系人选择的回调
            // Code 32 matches startSelectContacter, and the picker's returned extras are handled
            // exactly like a new intent.
            onNewIntent(data);
            
        } else if (requestCode == 35) {  //周期性会议的配置
            // A null property from the recurrence screen turns recurrence off. The labels are then
            // refreshed, and a room already chosen is dropped because recurring conferences may
            // not book rooms.
            mEditConference.recurrentprop = (RecurrentConfProperty) data.getSerializableExtra("extra_recurrent_conf_property");
            if (mEditConference.recurrentprop != null) {
                mEditConference.isRecurrent = true;
            } else {
                mEditConference.isRecurrent = false;
            }
            updateCycleRoleSettingView();
            updateRepeatEndDateSettingView();
            updateCycleConfRoomState();
            
        } else if(requestCode == 36) {  //设置周期性重复事物的重复截止日期
            if (mEditConference.recurrentprop != null) {
                // The end time is applied only when a recurrence exists and defaults to 0 when the
                // extra is missing. updateRepeatEndDateSettingView multiplies it by 1000, so it is
                // held in seconds.
                mEditConference.recurrentprop.repeatEndTime = data.getLongExtra("extra_repeat_end_time", 0);
                updateRepeatEndDateSettingView();
            }
            updateCycleConfRoomState();
        } else if (requestCode == 28) { //启用UCMeeting
            // Any option extra that is missing reads as false, including the cloud flag itself.
            mEditConference.isGnetConf = data.getBooleanExtra("extra_gnet_check_status", false);
            mEditConference.isAllowHardware = data.getBooleanExtra("extra_is_allow_hardware_video", false);
            mEditConference.isAllowBox = data.getBooleanExtra("extra_is_allow_box", false);
            mEditConference.isAllowLync = data.getBooleanExtra("extra_is_allow_lync", false);
            updateCloudCheckState();
        }
    }

    /**
     * Enforces the rule that a recurring conference has no room. When both are set, the room text,
     * mRoomInfo and resInfos are cleared and a toast explains why. onClick applies the same rule
     * before opening the room picker.
     */
    private void updateCycleConfRoomState() {
        if (mEditConference != null && mEditConference.recurrentprop != null && mRoomInfo != null) {
            editDeviceTv.setText("");
            mRoomInfo = null;
            mEditConference.resInfos = "";
            PromptUtil.showToastMessage(getString(R.string.conf_room_cycle_not_allow_schedule_room), false);
        }
    }


    /**
     * 处理选择联系人的回调，将选中的联系人与讨论组刷新到界面上
     *
     * @param partyList Contacter list
     */
    private void handleContacterList(List<Contacter> partyList) {
        // A null or empty list returns before updateAttenders, so the display stays as it was.
        if (partyList == null || partyList.size() == 0) {
            LogUtil.w(TAG, "contacters is null");
            return;
        }

        for (int i = 0; i < partyList.size(); i++) {
            Object obj = partyList.get(i);
            if (obj instanceof Contacter) {
                Contacter contacter = (Contacter) obj;
                // Contacters that fail allowsAdd are skipped, while an allowed contacter already
                // in the map is overwritten under the same userID key. Discussions are always put,
                // and external contacts are added only if the list does not already contain an
                // equal one.
                if (contacter != null && allowsAdd(contacter.userID)) {
                    mChoosedMap.put(contacter.userID, contacter);
                } else {
                    LogUtil.w(TAG, String.format("Exist contacter : %s", contacter.realName));
                }

            } else if (obj instanceof Discussion) {
                Discussion discussion = (Discussion) obj;
                mChoosedMap.put(discussion.ID, discussion);

            } else if (obj instanceof ExternalContact) {
                ExternalContact e = (ExternalContact) obj;
                if (e != null && !mEmailParts.contains(e)) {
                    mEmailParts.add(e);
                }
            }
        }

        updateAttenders();
    }

    /**
     * 处理选择电话联系人的回调，将选中的电话联系人刷新到界面上
     *
     * @param partList PhoneContacter list
     */
    private void handlePhoneList(List<PhoneContacter> partList) {
        // Phone contacts are de-duplicated with contains, which uses equals. Null entries are
        // skipped, and an empty or null list leaves the display untouched.
        if (partList != null && partList.size() > 0) {
            for (int i = 0; i < partList.size(); i++) {
                PhoneContacter pc = partList.get(i);
                if (pc != null && !mPhoneContacterParts.contains(pc)) {
                    mPhoneContacterParts.add(pc);
                }
            }
            updateAttenders();

        } else {
            LogUtil.i(TAG, "phoneList is empty");
        }
    }

    /**
     * 联系人和讨论组刷新到界面上
     */
    private void updateAttenders() {
        // With no participants of any kind, the "add" prompt shows and the owner-only label is
        // used. Otherwise all names are joined into one line and a head count is shown.
        if (VerifyUtil.isNullOrEmpty(mChoosedMap) && VerifyUtil.isNullOrEmpty(mEmailParts)
                && VerifyUtil.isNullOrEmpty(mPhoneContacterParts)) {
            addAttenderText.setVisibility(View.VISIBLE);
            ownerText.setText(getString(R.string.ower));
            personListText.setVisibility(View.GONE);
            personCountText.setVisibility(View.GONE);
            LogUtil.i(TAG, "mapSize less than 1");

        } else {
            StringBuilder listPerson = new StringBuilder();
            if (!VerifyUtil.isNullOrEmpty(mChoosedMap)) {
                Set<Map.Entry<Integer, Object>> set = mChoosedMap.entrySet();
                Iterator<Map.Entry<Integer, Object>> it = set.iterator();
                while (it.hasNext()) {
                    Map.Entry<Integer, Object> entry = it.next();
                    if (entry.getValue() instanceof Contacter) {
                        listPerson.append(((Contacter) entry.getValue()).realName + COMMON_SLIGHT_PAUSE);
                    } else if (entry.getValue() instanceof Discussion) {
                        listPerson.append(((Discussion) entry.getValue()).name + COMMON_SLIGHT_PAUSE);
                    }
                }
            }

            if (!VerifyUtil.isNullOrEmpty(mEmailParts)) {
                int length = mEmailParts.size();
                for (int i = 0; i < length; i++) {
                    ExternalContact eContact = mEmailParts.get(i);
                    if (eContact != null) {
                        listPerson.append(eContact.getContent() + COMMON_SLIGHT_PAUSE);
                    }
                }
            }

            // 添加电话联系人
            if (!VerifyUtil.isNullOrEmpty(mPhoneContacterParts)) {
                int len = mPhoneContacterParts.size();
                for (int i = 0; i < len; i++) {
                    PhoneContacter pc = mPhoneContacterParts.get(i);
                    listPerson.append(pc.getDisplayName() + COMMON_SLIGHT_PAUSE);
                }
            }

            // Each name is followed by one separator character, so removing the last character
            // drops the trailing one: "A、B、" becomes "A、B".
            if (listPerson.length() > 1) {
                listPerson.setLength(listPerson.length() - 1);
            }

            LogUtil.i(TAG, "listPerson: " + listPerson);
            ownerText.setText(getString(R.string.ower_and));
            addAttenderText.setVisibility(View.GONE);
            personListText.setVisibility(View.VISIBLE);
            personListText.setText(listPerson);
            personCountText.setVisibility(View.VISIBLE);
            // The count adds one for the owner, and a discussion counts as one entry. For example,
            // two contacters, one discussion, one email contact and no phone contacts give
            // 2+1+1+0+1 = 5.
            personCountText.setText(String.format(getString(R.string.chatoption_group_member_count),
                    mChoosedMap.size() + mEmailParts.size() + mPhoneContacterParts.size() + 1));
        }
    }

    private void initListener() {
        gnetStateTv.setOnClickListener(this);
        isWholeDayConfBox.setOnCheckedChangeListener(this);
        // Date, time and duration open their pickers from onTouch rather than from a click, and
        // onTouch only acts on ACTION_UP.
        startTimeEdt.setOnTouchListener(this);
        startDateTv.setOnTouchListener(this);
        durationEdt.setOnTouchListener(this);
        addAttenderImg.setOnClickListener(this);
        participantsLinearlayout.setOnClickListener(this);
        confSubjectTextView.setOnEditorActionListener(this);
        addrRelative.setOnClickListener(this);
        editDeviceLy.setOnClickListener(this);
        remarkEditText.setOnEditorActionListener(this);
        backTextView.setOnClickListener(this);
        sendTextView.setOnClickListener(this);
        subjectClearBtn.setOnClickListener(this);
        remarkClearBtn.setOnClickListener(this);
        mScrollView.setOnTouchListener(this);
        // subjectWatcher is a field initialiser, so it already exists when onCreate reaches this
        // line.
        confSubjectTextView.addTextChangedListener(subjectWatcher);
        advancedSettingLy.setOnClickListener(this);
        timeZoneLy.setOnClickListener(this);
        cyclePropertyLy.setOnClickListener(this);
        cyclePropertyEndDateLy.setOnClickListener(this);
        addConfLinerlayout.setOnTouchListener(this);

        // Every change to date, time or duration text starts a new free/busy query for the
        // selected room. updateFreeBusyState returns at once when no room is set.
        startDateTv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFreeBusyState(mRoomInfo);
            }
        });

        startTimeEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFreeBusyState(mRoomInfo);
            }
        });

        durationEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateFreeBusyState(mRoomInfo);
            }
        });
    }
      
    /**
     * Applies the intent in a fixed order: source type, phone list, edit mode, reopen mode, copy
     * mode, then discussion or contact list. Later blocks overwrite fields set by earlier ones.
     * The early returns inside the edit, reopen and discussion blocks skip every step after them,
     * including the view refresh at the end.
     */
    private void processExtraData() {
        Intent intent = getIntent();
        LogUtil.i(TAG, "processExtras->action = %s ，data = %s", intent.getAction(), intent.getData());
        mShareUserId = intent.getIntExtra("extra_share_id", 0);
        // The default subject is set before mShareUserId is used by later branches, and those
        // branches replace it when their source has a name.
        confSubjectTextView.setText(getDefaultConfName());
        mIsForResult = getIntent().getBooleanExtra("extra_for_result", false);
        // Source type 3 fills the form from task extras and type 2 from a message question. Any
        // other value adds nothing.
        int confAddFromType = getIntent().getIntExtra("extra_conf_add_from_type", 0);
        if (confAddFromType == 3) {
            processConfAddFromTodoTask(getIntent());
            
        } else if (confAddFromType == 2) {
            processConfAddFromMessage(intent);
        }
        
        List<PhoneContacter> phoneList = (List<PhoneContacter>)intent.getSerializableExtra("extra_phone_contacter_data");
        if (phoneList != null) {
            mPhoneContacterParts.addAll(phoneList);
        }

        mIsEditMode = intent.getBooleanExtra("is_edit_mode", false);
        // A room can arrive preset from the caller. It is stored in resInfos at the end of this
        // method and checked for busy state just before that.
        mRoomInfo = (ConferenceRoomInfo) intent.getSerializableExtra("extra_conf_room");
        isFromConfMsg = intent.getBooleanExtra("extra_room_from_conf_msg", false);
        if (mIsEditMode) {
            mEditType = intent.getIntExtra("edit_type", 0);
            mEditConference = (Conference) intent.getSerializableExtra("extra_conference");
            if (mEditConference == null) {
                return;
            }

            // Editing a whole series (type 0) moves the start to the series' repeatStartTime while
            // keeping the same length. For example, an occurrence lasting 3600 seconds gets
            // startTime = repeatStartTime and endTime = repeatStartTime + 3600.
            if (mEditConference.isRecurrent && mEditType == 0) {
                long during = mEditConference.endTime - mEditConference.startTime;
                mEditConference.startTime = mEditConference.recurrentprop.repeatStartTime;
                mEditConference.endTime = mEditConference.startTime + during;
                // The snapshot is taken after the start has been moved, so the cycle-rule
                // comparison in sendConference starts from the series times.
                mSrcConference = (Conference) mEditConference.clone();
                if (mEditConference.recurrentprop != null) {
                    // The recurrence property is rebuilt field by field with new lists, so
                    // mSrcConference gets its own property object. Later changes to
                    // mEditConference.recurrentprop then cannot alter the snapshot used for
                    // comparison.
                    RecurrentConfProperty prop = new RecurrentConfProperty();
                    prop.eventID = mEditConference.recurrentprop.eventID;
                    prop.recurrentType = mEditConference.recurrentprop.recurrentType;
                    prop.frequency = mEditConference.recurrentprop.frequency;
                    prop.interval = mEditConference.recurrentprop.interval;
                    if (mEditConference.recurrentprop.monthDayList != null) {
                        prop.monthDayList = new ArrayList<Integer>();
                        for (int i = 0; i < mEditConference.recurrentprop.monthDayList.size(); i++) {
                            prop.monthDayList.add(mEditConference.recurrentprop.monthDayList.get(i));
                        }
                    }

                    if (mEditConference.recurrentprop.weekDayList != null) {
                        prop.weekDayList = new ArrayList<String>();
                        for (int i = 0; i < mEditConference.recurrentprop.weekDayList.size(); i++) {
                            prop.weekDayList.add(mEditConference.recurrentprop.weekDayList.get(i));
                        }
                    }

                    prop.setPos = mEditConference.recurrentprop.setPos;
                    prop.month = mEditConference.recurrentprop.month;
                    prop.repeatEndTime = mEditConference.recurrentprop.repeatEndTime;
                    prop.repeatStartTime = mEditConference.recurrentprop.repeatStartTime;
                    prop.repeatCount = mEditConference.recurrentprop.repeatCount;
                    mSrcConference.recurrentprop = prop;
                }

            } else {
                if (mEditType == 1) {
                    // Editing one occurrence (type 1) records the current eventID as the parent.
                    // updateCycleRoleSettingView then sees parentEventId > 0, hides the recurrence
                    // settings and clears recurrentprop.
                    mEditConference.parentEventId = mEditConference.eventID;
                }
            }

            mEmailParts = mEditConference.getCustomConventionerList();
            mPhoneContacterParts = mEditConference.getCustomPhonePartList();
            // oriStartTime keeps the start as loaded, before the user changes the date or time
            // fields.
            mEditConference.oriStartTime = mEditConference.startTime;
            tipsTextView.setText(R.string.edit_confrence_title);
            if (!TextUtils.isEmpty(mEditConference.confName)) {
                confSubjectTextView.setText(mEditConference.confName);
            } else {
                confSubjectTextView.setText(getDefaultConfName());
            }

            updateCloudCheckState();
            isWholeDayConfBox.setChecked(mEditConference.isWholeDayConf);
            updateWholeTypeView();
            importanceSwitch.setChecked(mEditConference.importance);
            confAddressEditText.setText(mEditConference.confAddress);
            startDateTv.setText(DateUtil.getYearMonthDayWeekString(context, mEditConference.startTime, '/'));
            // The date tag holds start seconds for the date picker, which multiplies them by 1000.
            // The time tag holds the formatted time string that the time picker splits on ':'.
            startDateTv.setTag(mEditConference.startTime);
            String timeString = DateUtil.getTimeString(mEditConference.startTime, false, context);
            startTimeEdt.setText(timeString);
            startTimeEdt.setTag(timeString);
            durationEdt.setText(DateUtil.getDurationString(context, mEditConference.endTime - mEditConference.startTime));
            remarkEditText.setText(mEditConference.confDesc);
            if (!VerifyUtil.isNull(mEditConference.timezone) && TimeZone.getTimeZone(mEditConference.timezone) != null) {
                timeZoneTV.setText(TimeZone.getTimeZone(mEditConference.timezone).getDisplayName());
            }

            // A related discussion is loaded in the background along with its members, and the
            // members are merged into the participant map once they arrive.
            if (mEditConference.relateDiscussionID != 0) {
                new LaunchConferenceTask(EVENT_QUERY_DISCUSSION_AND_CONTACTER)
                        .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mEditConference.relateDiscussionID);
            }
        }
        
        mIsReopenMsg = intent.getBooleanExtra("extra_restart_conf", false);
        // Reopen copies subject, importance, address, time, duration, remark and recurrence from
        // the old conference into a new one. The cloud flags and the eventID stay those of the
        // fresh object, so the task sends it as a create.
        if (mIsReopenMsg) {
            mDetailConference = (Conference) intent.getSerializableExtra("extra_conference");
            if (mDetailConference == null) {
                return;
            }

            mEmailParts = mDetailConference.getCustomConventionerList();
            mPhoneContacterParts = mDetailConference.getCustomPhonePartList();
            confSubjectTextView.setText(mDetailConference.confName);
            tipsTextView.setText(R.string.add_conference_title);
            importanceSwitch.setChecked(mDetailConference.importance);
            confAddressEditText.setText(mDetailConference.confAddress);
            mEditConference.addressInfoEntity = mDetailConference.addressInfoEntity;
            // mEditConference.startTime is set here as well as the fields, because the
            // completeDataTv line below formats the date from it.
            mEditConference.startTime = mDetailConference.startTime;
            //周期性会议，指定数据源
            if (mDetailConference.isRecurrent) {
                mEditConference.recurrentprop = mDetailConference.recurrentprop;
                mEditConference.isRecurrent = mDetailConference.isRecurrent;
            }

            startDateTv.setText(DateUtil.getYearMonthDayWeekString(context, mDetailConference.startTime, '/'));
            startDateTv.setTag(mDetailConference.startTime);
            String timeString = DateUtil.getTimeString(mDetailConference.startTime, false, context);
            startTimeEdt.setText(timeString);
            startTimeEdt.setTag(timeString);
            durationEdt.setText(DateUtil.getDurationString(context, mDetailConference.endTime - mDetailConference.startTime));
            remarkEditText.setText(mDetailConference.confDesc);
            if (mDetailConference != null && mChoosedMap != null) {
                new LaunchConferenceTask(EVENT_QUERY_DISCUSSION_AND_CONTACTER)
                        .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mDetailConference.relateDiscussionID);
            }
        }

        mIsCopMode = intent.getBooleanExtra("extra_copy_conf", false);
        // Copy mode takes only participants, recurrence, address and cloud options. Subject, date,
        // time and duration keep their create-mode defaults.
        if (mIsCopMode) { //复制模式
            mDetailConference = (Conference) intent.getSerializableExtra("extra_conference");
            if (!VerifyUtil.isNullOrEmpty(mDetailConference.getCustomConventionerList())) {
                mEmailParts = mDetailConference.getCustomConventionerList();
            }

            if (!VerifyUtil.isNullOrEmpty(mDetailConference.getCustomPhonePartList())) {
                mPhoneContacterParts = mDetailConference.getCustomPhonePartList();
            }

            if (mDetailConference != null && mChoosedMap != null) {
                new LaunchConferenceTask(EVENT_QUERY_DISCUSSION_AND_CONTACTER)
                        .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mDetailConference.relateDiscussionID);
            }

            if (mDetailConference.isRecurrent) {
                mEditConference.recurrentprop = mDetailConference.recurrentprop;
                mEditConference.isRecurrent = mDetailConference.isRecurrent;
            }

            confAddressEditText.setText(mDetailConference.confAddress);
            if (mDetailConference.isGnetConf) {
                gnetStateTv.setText(getString(R.string.conf_cloud_start_state_label));
            } else {
                gnetStateTv.setText(getString(R.string.conf_cloud_close_state_label));
            }
            // All four cloud flags are copied, so the cloud-option screen opens with the source
            // conference's choices.
            mEditConference.isGnetConf = mDetailConference.isGnetConf;
            mEditConference.isAllowHardware = mDetailConference.isAllowHardware;
            mEditConference.isAllowBox = mDetailConference.isAllowBox;
            mEditConference.isAllowLync = mDetailConference.isAllowLync;
        }

        mIsFromChatRoom = intent.getBooleanExtra("extra_from_chat_room", false);
        Serializable object = intent.getSerializableExtra("extra_discussion");
        // A discussion extra means the members are fetched in the background. Otherwise a contact
        // list extra is shown directly, filtered by refreshContacterListData.
        if (object instanceof Discussion) {
            mDiscussion = (Discussion) object;
            if (mDiscussion == null || mDiscussion.memberIds == null || mEditConference == null) {
                LogUtil.w(TAG, "chatDiscussion or memberis or editConference null");
                return;
            }

            new LaunchConferenceTask(EVENT_QUERY_CONTACTER).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            
        } else { // 如果是从新建聊天选择进来，直接将联系人列表展现出来
            Serializable contacterListObj =
                    intent.getSerializableExtra("extra_contacter_list");
            @SuppressWarnings("unchecked")
            List<Contacter> contacterList = (ArrayList<Contacter>) contacterListObj;
            if (!VerifyUtil.isNullOrEmpty(contacterList)) {
                refreshContacterListData(contacterList);
            }
        }
        
        // Formats the start date from mEditConference.startTime. The edit, reopen and message
        // paths set that value, and buildStartTime later reads the first token of this text.
        completeDataTv = DateUtil.getYearMonthDayWeekString(context, mEditConference.startTime, false, false);
        setTextFocusChanged();
        updateRemarkClearState();
        updateCycleRoleSettingView();
        updateRepeatEndDateSettingView();
        updateWholeTypeView();
        updateAttenders();
        UserInfo info = MyApplication.getInstance().getUserInfo();
        // When the user's configuration forbids cloud meetings, the cloud row and its divider are
        // hidden. LaunchConferenceTask also forces isGnetConf off in that case.
        if (info != null && info.config != null && !info.config.canUseCloudMeeting()) {
            findViewById(R.id.cloud_conference_layout).setVisibility(View.GONE);
            findViewById(R.id.line_5).setVisibility(View.GONE);
        }
        updateFreeBusyState(mRoomInfo);

        // A preset room is written into resInfos so it is sent even if the user never opens the
        // room picker.
        if (mRoomInfo != null) {
            saveRoomInfo(mRoomInfo);
        }
    }

    private void processConfAddFromTodoTask(Intent intent) {
        // A task source carries a name, a remark, participant ids and three third-party
        // identifiers. Missing long extras default to 0, and the identifiers are stored on the
        // conference unchanged.
        String confName = intent.getStringExtra("extra_conf_add_conf_name");
        String confDesc = intent.getStringExtra("extra_conf_add_remark");
        int[] partyIds = intent.getIntArrayExtra("extra_conf_add_party_ids");
        long thirdAppId = intent.getLongExtra("extra_conf_add_third_app_id", 0L);
        long thirdSubType = intent.getLongExtra("extra_conf_add_third_sub_type", 0L);
        long thirdSubId = intent.getLongExtra("extra_conf_add_third_sub_id", 0L);
        mEditConference.confName = confName;
        mEditConference.confDesc = confDesc;
        mEditConference.thirdAppId = thirdAppId;
        mEditConference.thirdSubType = thirdSubType;
        mEditConference.thirdSubId = thirdSubId;
        confSubjectTextView.setText(confName);
        remarkEditText.setText(confDesc);
        if (partyIds != null && partyIds.length > 0) {
            // The int[] is wrapped in an Object[] so that doInBackground receives it whole as
            // params[0].
            new LaunchConferenceTask(EVENT_QUERY_CONTACTER_BY_IDS)
                    .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Object[]{partyIds});
        }
    }

    private void processConfAddFromMessage(Intent intent) {
        String faqT = intent.getStringExtra("extra_conf_cloud_question");
        getCloudQContentTask(faqT);
    }

    /**
     * Asks the server to turn the message text into conference fields off the UI thread, then
     * fills the form in onPostExecute. A failed or null reply is only logged.
     */
    private void getCloudQContentTask(final String textContent) {
        new AsyncTask<Void, Void, ReturnMessage>() {
            protected ReturnMessage doInBackground(Void... v) {
                return UCMessageClient.getInstance().getCloudQMsgToConference(textContent);
            }

            protected void onPostExecute(ReturnMessage rm) {
                if (rm != null && rm.isSuccessFul()) {
                    CloudFaqBean cloudFaqBean = (CloudFaqBean) rm.body;
                    if (cloudFaqBean != null) {
                        if (!StringUtil.isEmpty(cloudFaqBean.subject)) {
                            confSubjectTextView.setText(cloudFaqBean.subject);
                            // Setting the text fires subjectWatcher, which would show the clear
                            // button for non-empty text, so it is hidden again right away.
                            subjectClearBtn.setVisibility(View.GONE);
                            mEditConference.confName = cloudFaqBean.subject;
                        }
                        
                        confAddressEditText.setText(cloudFaqBean.location);
                        mEditConference.confAddress = cloudFaqBean.location;
                        
                        // A zero start time leaves the default date and time in place. When a
                        // start is given, completeDataTv is refreshed too, because buildStartTime
                        // reads the date from it.
                        if (cloudFaqBean.startTime != 0) {
                            startDateTv.setText(
                                    DateUtil.getYearMonthDayWeekString(context, cloudFaqBean.startTime, '/'));
                            startDateTv.setTag(cloudFaqBean.startTime);
                            String timeString = DateUtil.getTimeString(cloudFaqBean.startTime, false, context);
                            startTimeEdt.setText(timeString);
                            startTimeEdt.setTag(timeString);
                            mEditConference.startTime = cloudFaqBean.startTime;
                            completeDataTv = DateUtil.
                                    getYearMonthDayWeekString(context, mEditConference.startTime, false, false);
                        }
                        
                        // The duration is in seconds and is split into hours and the remaining
                        // minutes. For example, 5400 gives 1 hour and (5400 − 3600) / 60 = 30
                        // minutes.
                        int hour = (int) (cloudFaqBean.duration / 3600);
                        int minute = (int) ((cloudFaqBean.duration - hour * 3600) / 60);
                        // A non-positive duration falls back to one hour. The endTime set here is
                        // overwritten by fillConferenceObject on send, which recomputes it from
                        // the fields.
                        if (cloudFaqBean.duration <= 0) {
                            hour = DEFAULT_CONF_DURATION_HOUR;
                            minute = DEFAULT_CONF_DURATION_MINUTE;
                            mEditConference.endTime = cloudFaqBean.startTime + 3600;
                        } else {
                            mEditConference.endTime = cloudFaqBean.startTime + cloudFaqBean.duration;
                        }
                        durationEdt.setText(DateUtil.getDurationString(context, hour, minute));
                        ArrayList<Integer> partyList = cloudFaqBean.attenedList;
                        if (partyList != null && partyList.size() > 0) {
                            new LaunchConferenceTask(EVENT_QUERY_CONTACTER_BY_IDS).executeOnExecutor(
                                    ThreadPool.COMMON_THREAD_POOL,
                                    new Object[]{StringUtil.arrayList2IntArray(partyList)});
                        }
                    }
                } else {
                    LogUtil.e(TAG, "getCloudQMsgToConference request failed");
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
    
    /* save the selected room information */
    private void saveRoomInfo(ConferenceRoomInfo info) {
        // Stores the room as a one-element JSON array such as [{"roomId":7,"equipIdList":[1]}].
        // Only devices that are selected and not unavailable are listed. A null room clears both
        // the room text and resInfos.
        JSONArray roomArray = new JSONArray();
        JSONObject obj = new JSONObject();
        if (info == null) {
            editDeviceTv.setText("");
            mEditConference.resInfos = "";
        } else {
            try {
                obj.put("roomId", info.roomId);
                JSONArray equipArray = new JSONArray();
                for (int j = 0; j < info.mDeviceInfoList.size(); j++) {
                    ConferenceRoomInfo.DeviceInfoBean deviceInfo = info.mDeviceInfoList.get(j);
                    if (deviceInfo.isSelected && !ConferenceRoomInfo.isDeviceUnavailable(deviceInfo)) {
                        equipArray.put(deviceInfo.equipId);
                    }
                }
                obj.put("equipIdList", equipArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            roomArray.put(obj);
            LogUtil.d(TAG, "array:" + roomArray + ", string: " + roomArray.toString());
            mEditConference.resInfos = roomArray.toString();
        }
    }

    /**
     * 更新预约会议室状态
     */
    private void updateFreeBusyState(final ConferenceRoomInfo room) {
        // Asks the server whether the room is busy for the time in the fields, then updates
        // roomBFStatus and redraws the room tag.
        if (room == null) {
            LogUtil.e(TAG, "no meeting resource to update busy state");
            return;
        }

        // getStartTime reads the date from the visible startDateTv text, unlike buildStartTime,
        // which reads completeDataTv.
        long startTime = getStartTime();
        long endTime;
        // A whole-day conference covers its day from 00:00 until one second before the next day.
        // Otherwise the end is start plus the parsed duration: for example, 1 hour 15 minutes adds
        // 4500 seconds.
        if (isWholeDayConfBox.isChecked()) {
            startTime = DateUtil.getSomeDay00Time(startTime);
            endTime = DateUtil.addDays(startTime, 1) - 1;
        } else {
            int[] durations = DateUtil.getDuration(durationEdt.getText().toString().trim());
            long duration = durations[0] * 3600 + durations[1]*60;
            endTime = startTime + duration;//TODO 无需减一s
        }

        // Only the one selected room is queried. mEditConference.eventID is sent with the times,
        // and the remaining filter arguments are null.
        final List<Long> roomIds = new ArrayList<Long>();
        roomIds.add(room.roomId);

        new AsyncTask<Object, Void, ReturnMessage>() {

            @Override
            protected ReturnMessage doInBackground(Object... params) {
                ReturnMessage result;
                long start = (long) params[0];
                long end = (long) params[1];
                result = UCConfClient.getInstance().getConfBusyFree(mShareUserId,
                        mEditConference.eventID, start, end, null, roomIds, null);
                return result;
            }

            protected void onPostExecute(ReturnMessage rm) {
                if (rm != null && rm.isSuccessFul() && rm.body != null) {
                    HashMap<Long, List<Map<String, Long>>> roomMap =
                            (HashMap<Long, List<Map<String,Long>>>) (((HashMap<String, Object>)rm.body).get("room"));
                    List<Long> busyRooms = new ArrayList<Long>();
                    // The room counts as busy if the response's "room" map has its ID as a key.
                    // The status is reset to DEVICE_BF_STATUS_FREE first, so a room that became
                    // free is shown as free again.
                    for (Long id : roomMap.keySet()) {
                        busyRooms.add(id);
                    }
                    room.roomBFStatus = ConferenceRoomInfo.DEVICE_BF_STATUS_FREE;

                    if (busyRooms.contains(room.roomId)) {
                        room.roomBFStatus = ConferenceRoomInfo.DEVICE_BF_STATUS_BUSY;
                    }
                    updateDeviceTextUI();
                }
            }

        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, startTime, endTime);
    }
    
    /* update room name and device tag UI */
    private void updateDeviceTextUI() {
        // Without a room or room name, nothing is changed, not even the existing text. An invalid
        // room clears the text and shows no tag.
        if (mRoomInfo == null || StringUtil.isEmpty(mRoomInfo.roomName)) {
            return;
        }

        editDeviceTv.setText("");
        if (ConferenceRoomInfo.isRoomInValid(mRoomInfo)) {
            return;
        }

        DeviceImageSpan roomSpan = null;
        // The busy state stored by updateFreeBusyState picks the background drawable, so this must
        // run again after each status change.
        if (mRoomInfo.roomBFStatus == ConferenceRoomInfo.DEVICE_BF_STATUS_BUSY) {
            roomSpan = DeviceImageSpan.getDeviceImageSpan(this, editDeviceTv, mRoomInfo.roomName,
                    null, R.drawable.device_edittext_item_busy_bg);
        } else {
            roomSpan = DeviceImageSpan.getDeviceImageSpan(this, editDeviceTv, mRoomInfo.roomName,
                    null, R.drawable.device_edittext_item_bg);
        }


        // The placeholder text only carries the image span, which draws the room name. The busy
        // background is used when roomBFStatus is DEVICE_BF_STATUS_BUSY.
        String spanId = "[]";
        SpannableString spannableString = new SpannableString(spanId);
        spannableString.setSpan(roomSpan, 0, spanId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The text was cleared above and the span is then appended, so the field holds a single
        // room tag.
        editDeviceTv.append(spannableString);
        editDeviceTv.setVisibility(View.VISIBLE);
    }

    private void updateCloudCheckState() {
        // The label follows isGnetConf. initData sets it to true, and the cloud-option screen's
        // result can change it.
        if (mEditConference.isGnetConf) {
            gnetStateTv.setText(getString(R.string.conf_cloud_start_state_label));
        } else {
            gnetStateTv.setText(getString(R.string.conf_cloud_close_state_label));
        }     
    }
    
    private void updateWholeTypeView() {
        // Time and duration turn to the hint colour when the loaded conference is whole-day. The
        // switch's change listener is empty, so this follows mEditConference.isWholeDayConf rather
        // than live toggles, and the pickers check the same field.
        if (mEditConference.isWholeDayConf) {
            startTimeEdt.setTextColor(context.getResources().getColor(R.color.add_conf_tip_color));
            durationEdt.setTextColor(context.getResources().getColor(R.color.add_conf_tip_color));
        } else {
            startTimeEdt.setTextColor(context.getResources().getColor(R.color.add_conf_context_color));
            durationEdt.setTextColor(context.getResources().getColor(R.color.add_conf_context_color));
        }    
    }
    
    /**
     * 更新UI
     */
    private void updateCycleRoleSettingView() {
        if (mEditConference != null) {
            // A missing time zone is filled with the device default before use, so
            // buildStartTimeCalendar and the label always get an id.
            if (VerifyUtil.isNull(mEditConference.timezone)) {
                mEditConference.timezone = TimeZone.getDefault().getID();
            }
            timeZoneTV.setText(TimeZone.getTimeZone(mEditConference.timezone).getDisplayName());
            // Editing a single occurrence, or any child event, hides the recurrence settings and
            // drops the recurrence property. Otherwise only the tips row is made visible.
            if ((mIsEditMode && mEditType == 1)
                    || mEditConference.parentEventId > 0) {
                advancedSettingTipsLy.setVisibility(View.GONE);
                advancedSettingDetailLy.setVisibility(View.GONE);
                mEditConference.recurrentprop = null;
            } else {
                advancedSettingTipsLy.setVisibility(View.VISIBLE);
            }
            // The rule label is built from the property and the start calendar in the conference's
            // zone. With no property it is drawn in hint grey.
            cyclePropertyTV.setText(RecurrentHelper.getCycleRoleLabelDesc(context, mEditConference.recurrentprop,
                    buildStartTimeCalendar(), DeviceUtil.isEn(this)));
            if (mEditConference.recurrentprop == null) {
                cyclePropertyTV.setTextColor(context.getResources().getColor(R.color.base_text_hint_grey_color));
            } else {
                cyclePropertyTV.setTextColor(context.getResources().getColor(R.color.base_bg_dark_blue));
            }
        }
    }

    private void updateRepeatEndDateSettingView() {
        // A repeat end of 0 or less, or no recurrence at all, shows the "no end date" text. A set
        // value is in seconds and is multiplied by 1000 for formatting.
        if (mEditConference.recurrentprop != null && mEditConference.recurrentprop.repeatEndTime > 0) {
            repeatEndTimeTv.setTextColor(context.getResources().getColor(R.color.base_bg_dark_blue));
            repeatEndTimeTv.setText(DateUtil.formatDate(mEditConference.recurrentprop.repeatEndTime * 1000L, 2));
        } else {
            repeatEndTimeTv.setText(context.getString(R.string.add_conference_not_repeat_end_date));
            repeatEndTimeTv.setTextColor(context.getResources().getColor(R.color.base_text_hint_grey_color));
        }
    }
    
    /**
     * 将联系人列表展现出来
     *
     * @param contacters  Contacter list
     */
    private void refreshContacterListData(List<Contacter> contacters) {
        // Each mode filters out the host in its own way. Edit and copy mode exclude mShareUserId
        // when it is positive, and the app user otherwise. Reopen mode excludes users that
        // mDetailConference.isOwenConf reports. The chat-room and default branches exclude only
        // the app user. Entries already keyed by the same userID are overwritten.
        if (mIsEditMode) {
            for (Contacter contacter : contacters) {
                if (contacter != null) {
                    if (mShareUserId > 0) {
                        if (contacter.userID != mShareUserId) {
                            mChoosedMap.put(contacter.userID, contacter);
                        }
                        
                    } else if (contacter.userID != MyApplication.getInstance().getAppUserId()) {
                        mChoosedMap.put(contacter.userID, contacter);
                    }
                }
            }

        } else if (mIsCopMode) {
            for (Contacter contacter : contacters) {
                if (contacter != null) {
                    if (mShareUserId > 0) {
                        if (contacter.userID != mShareUserId) {
                            mChoosedMap.put(contacter.userID, contacter);
                        }
                        
                    } else {
                        if (contacter.userID != MyApplication.getInstance().getAppUserId()) {
                            mChoosedMap.put(contacter.userID, contacter);
                        }
                    }
                }
            }

        } else if (mIsReopenMsg) {
            for (Contacter contacter : contacters) {
                if (!mDetailConference.isOwenConf(contacter.userID)) {
                    if (contacter != null) {
                        mChoosedMap.put(contacter.userID, contacter);
                    }
                }
            }

        } else if (mIsFromChatRoom) {
            for (Contacter contacter : contacters) {
                if (contacter.userID != MyApplication.getInstance().getAppUserId()) {
                    mChoosedMap.put(contacter.userID, contacter);
                }
            }

        } else {
            for (Contacter contacter : contacters) {
                if (contacter.userID != MyApplication.getInstance().getAppUserId()) {
                    mChoosedMap.put(contacter.userID, contacter);
                }
            }
        }

        refreshContacterList();
    }

    /**
     * 刷新界面，将联系人展示出来
     */
    private void refreshContacterList() {
        // Async query results can arrive after the user leaves, so nothing is redrawn once
        // finishing or after onDestroy has nulled the map.
        if (isFinishing()) {
            Log.i(TAG, "current activity isFinishing ..");
            return;
        }

        if (mChoosedMap == null) {
            Log.e(TAG, "refreshContacterList -> choosedContacters is empty");
            return;
        }

        updateAttenders();
    }

    /**
     * 判断用户的UI是否有效:<br/>
     * 1.必须要输入会议主题
     *
     * @return result
     */
    private boolean checkUi() {
        // The only check is that the trimmed subject is non-empty. The other fields are not
        // validated here.
        boolean result = !TextUtils.isEmpty(confSubjectTextView.getText().toString().trim());
        return result;
    }

    /**
     * 当确定设置时间后触发
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The displayed minute is zero-padded and the tag minute is not: 9:05 shows as "9:05" with
        // tag "9:5". The picker parses the tag with parseInt, so both forms read back the same.
        String minuteString = String.format("%02d", minute);
        String updatedDateString = String.format("%s:%s", hourOfDay, minuteString);
        startTimeEdt.setText(updatedDateString.toString());
        startTimeEdt.setTag(String.format("%s:%s", hourOfDay, minute));
    }

    /**
     * 当日期弹出框中,点击设置按钮时触发
     *
     * @param view       the picker associated with the dialog
     * @param year       the selected year
     * @param month      the selected month (0-11 for compatibility with
     *                   {@link Calendar#MONTH})
     * @param dayOfMonth the selected day of month (1-31, depending on month)
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Calendar.getInstance keeps the current time of day and only year, month and day are
        // replaced. The result is turned into whole seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        LogUtil.i(TAG, "currentYear: " + currentYear + ", arg1: " + year);
        long pickerTime = calendar.getTimeInMillis() / 1000;

        // Non-positive seconds and values above the fixed upper bound are rejected with a toast,
        // leaving the date unchanged.
        if (pickerTime <= 0) {
            PromptUtil.showToastMessage(getString(R.string.common_starttime_too_small_msg), false);
            return;
        }

        if (pickerTime > 2145887999L) {
            PromptUtil.showToastMessage(getString(R.string.common_starttime_too_large_msg), false);
            return;
        }

        // All three values must change together. The text is what the user sees, completeDataTv
        // feeds buildStartTime, and the tag seeds the next date picker.
        startDateTv.setText(DateUtil.getYearMonthDayWeekString(context, pickerTime, '/'));
        completeDataTv = DateUtil.getYearMonthDayWeekString(context, pickerTime, false, false);
        startDateTv.setTag(pickerTime);
    }

    /**
     * 持续时间点击完成时触发
     * <p/>
     * 时长为 00:00 时改为 15 分钟，为 23:59 时改为 23:45
     *
     * @param view
     * @param hour   小时
     * @param minute 分钟
     */
    @Override
    public void onDurationSet(DurationPicker view, int hour, int minute) {
        // A zero duration becomes 15 minutes and 23:59 becomes 23:45, each with a toast. Any other
        // value is used as given.
        if (0 == hour && 0 == minute) {
            Toast.makeText(context, context.getString(R.string.conf_time_no_zero), Toast.LENGTH_SHORT).show();
            minute = 15;

        } else if (23 == hour && 59 == minute) {
            Toast.makeText(context, context.getString(R.string.conf__max_time), Toast.LENGTH_SHORT).show();
            minute = 45;
        }
        durationEdt.setText(DateUtil.getDurationString(context, hour, minute));
    }

    /**
     * 当软键盘显示搜索框时,  点击回车和搜索时响应
     *
     * @param v     文本编辑框
     * @param event 事件   可能为空
     * @return true 表示完成了事件处理
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        LogUtil.d(TAG, "onEditorAction -> view.id = %d, actionId = %d", v.getId(), actionId);
        // The result is true only when actionId equals one of the two field view ids. For any
        // other action, false lets the default editor handling run.
        boolean result = false;
        if (actionId == R.id.add_conf_subject_et) { // 会议主题
            result = true;
        } else if (actionId == R.id.add_conf_remark) { // 会议描述
            result = true;
        }

        return result;
    }

    private Calendar buildStartTimeCalendar() {
        // Turns the built start seconds into a Calendar in the conference's own time zone, for the
        // recurrence label and for the recurrence screen.
        long repeatStartTimeStamp = buildStartTime();
        Calendar repeatStartCalendar = Calendar.getInstance(TimeZone.getTimeZone(mEditConference.timezone));
        repeatStartCalendar.setTimeInMillis(repeatStartTimeStamp * 1000);

        return repeatStartCalendar;
    }

    /**
     * 得到开始时间
     *
     * @return 开始时间（秒）
     */
    private long buildStartTime() {
        StringBuilder startTimeBuilder = new StringBuilder();
        // The start is the first token of completeDataTv joined by a space to the trimmed time
        // text, for example "<date> 9:05", and parsed into seconds.
        String realDateString = completeDataTv.trim().split(COMMON_SPACE_SPLIT)[0];
        startTimeBuilder.append(realDateString).append(COMMON_SPACE_SPLIT)
                .append(startTimeEdt.getText().toString().trim());
        return DateUtil.string2LongDate(startTimeBuilder.toString()).getTime() / 1000;
    }

    private long getStartTime() {
        StringBuilder startTimeBuilder = new StringBuilder();
        // Unlike buildStartTime, this reads the visible date text and parses with date2Long. Only
        // the free/busy query uses it.
        String realDateString = startDateTv.getText().toString().split(COMMON_SPACE_SPLIT)[0];
        startTimeBuilder.append(realDateString).append(COMMON_SPACE_SPLIT)
                .append(startTimeEdt.getText().toString().trim());

        return DateUtil.date2Long(startTimeBuilder.toString()).getTime() / 1000;
    }

    /**
     * 填充conference对象
     */
    private void fillConferenceObject() {
        String tempConfTitle = confSubjectTextView.getText().toString().trim();
        // Subjects longer than 100 characters are cut to their first 100.
        if (tempConfTitle.length() > 100) {
            tempConfTitle = tempConfTitle.substring(0, 100);
        }
        mEditConference.confName = tempConfTitle;
        mEditConference.confAddress = confAddressEditText.getText().toString().trim();
        if (mEditConference.recurrentprop != null) {
            // A recurring conference never allows hardware video, whatever the cloud-option screen
            // returned.
            mEditConference.isAllowHardware = false;
        }

        mEditConference.isWholeDayConf = isWholeDayConfBox.isChecked();
        // Start and end are always recomputed from the fields here, replacing any values that
        // loading or the message task set earlier.
        mEditConference.startTime = buildStartTime();
        // A whole-day conference starts at 00:00 and ends one second before the next day.
        // Otherwise end = start + hours·3600 + minutes·60; 2 hours 30 minutes gives start + 9000.
        if (mEditConference.isWholeDayConf) {
            mEditConference.startTime = DateUtil.getSomeDay00Time(mEditConference.startTime);
            mEditConference.endTime = DateUtil.addDays(mEditConference.startTime, 1) - 1;
        } else {
            int[] durations = DateUtil.getDuration(durationEdt.getText().toString().trim());
            long duration = durations[0] * 3600 + durations[1]*60;
            mEditConference.endTime = mEditConference.startTime + duration;//TODO 无需减一s
        }

        mEditConference.importance = importanceSwitch.isChecked();
        String rawDateString = completeDataTv.trim();
        LogUtil.i(TAG, "startDateTv: " + startDateTv.getText().toString() + ", length: "
                + rawDateString.length() + ",rawDateString: " + rawDateString);	
        mEditConference.confDesc = remarkEditText.getText().toString().trim();
        // The host is the shared user when mShareUserId is set, and otherwise the signed-in user.
        // If the contact cache has no entry, the name comes from the user info.
        mEditConference.hosterID = (mShareUserId == 0 ? MyApplication.getInstance().getAppUserId() : mShareUserId);
        Contacter contacter = ContacterMgr.getInstance().getContacter(mEditConference.hosterID);
        if (contacter == null) {
            mEditConference.hosterName = MyApplication.getInstance().getUserInfo().realName;
        } else {
            mEditConference.hosterName = contacter.realName;
        }
    }

    private String getDefaultConfName() {
        // The shared user's name is used when the contact is known, an empty string when it is
        // not, and the signed-in user's name otherwise. When there is no user info, null is passed
        // to the format.
        String hostName = null;
        if (mShareUserId > 0) {
            Contacter contacter = ContacterMgr.getInstance().getContacter(mShareUserId);
            if (contacter != null) {
                hostName = contacter.realName;
                
            } else {
                hostName = "";
            }
            
        } else if (MyApplication.getInstance().getUserInfo() != null) {
            hostName = MyApplication.getInstance().getUserInfo().realName;
        }
        
        return getString(R.string.whos_conferences_subject, hostName);
    }    
    
    //创建或编辑会议
    private void sendConference() {
        //将UI数据填充到会议对象中
        fillConferenceObject();
        // Create mode, which includes reopen and copy, always creates. Edit mode asks first only
        // for a recurring original that has excluded occurrences and whose cycle rule changed.
        if (!mIsEditMode) {
            //创建模式
            new LaunchConferenceTask(EVENT_CREATE_CONF).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);  
        } else {
            //编辑模式
            if (mSrcConference != null && mEditConference != null) {
                if (mSrcConference.isRecurrent && !VerifyUtil.isNullOrEmpty(mSrcConference.reConfExcludeList)) {
                    if(!mSrcConference.isSameCycleRole(mEditConference)) {
                        PromptUtil.showCustomAlertMessage(
                                context.getString(R.string.common_prompt_dialog_title),
                                context.getString(R.string.conf_cycle_role_update_msg),
                                context.getString(R.string.common_confirm_btn_title),
                                context.getString(R.string.common_cancel_btn_title),
                                context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the confirm button sends the edit. The cancel listener is
                                // empty, and the return below stops the unconditional edit from
                                // also running.
                                new LaunchConferenceTask(EVENT_EDIT_CONF)
                                        .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, false);
                        return;
                    }
                }
            }
            //普通编辑
            new LaunchConferenceTask(EVENT_EDIT_CONF).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }    
    }
    
    /**
     * 保存历史输入,以便下次提供联想输入
     */
    public void saveHistoryInput() {
        // Collects the trimmed subject, address and remark under their keys for later suggestions.
        // CONFCUNTOMPART is never given a value, so it is never stored.
        String inputValue = null;
        List<String> inputValueList = null;
        Map<String, List<String>> keyMap = new HashMap<String, List<String>>();
        for (int i = 0; i < keyArray.length; i++) {
            String key = keyArray[i];
            inputValue = null;
            inputValueList = new ArrayList<String>();
            if (key.equals(CONFSUBJECT)) {
                //会议主题
                inputValue = String.valueOf(confSubjectTextView.getText()).trim();
            } else if (key.equals(CONFADRESS)) {
                //添加地点
                inputValue = String.valueOf(confAddressEditText.getText()).trim();
            } else if (key.equals(CONFCUNTOMPART)) {

            } else if (key.equals(CONFREMARK)) {
                //会议描述
                inputValue = String.valueOf(remarkEditText.getText()).trim();
            }
            if (!VerifyUtil.isNull(inputValue)) {
                if (key.equals(CONFCUNTOMPART)) {
                    // This split would turn a ';'-separated value into several entries. Other keys
                    // store one value each.
                    inputValueList = Arrays.asList(inputValue.split(";"));
                } else {
                    inputValueList.add(inputValue);
                }
                keyMap.put(key, inputValueList);
            }
        }
        if (!VerifyUtil.isNullOrEmpty(keyMap)) {
            new SaveHistoryInputTask(keyMap).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            
            //save address information to db
            if (!TextUtils.isEmpty(confAddressEditText.getText().toString().trim())
                    && mEditConference.addressInfoEntity != null) {
                new SaveHistoryAddressTask(mEditConference.addressInfoEntity)
                        .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        }
    }
    
    private void readHistoryInput() {
        new ReadHistoryInputTask(keyArray, new OnTaskFinishListener<ReturnMessage>() {
            
            @Override
            public void onFinish(ReturnMessage result) {
                // Only a successful read with a body wires the suggestion adapters. Subject and
                // remark get adapters, while address and custom-participant keys are ignored.
                if (result.isSuccessFul() && result.body != null) {
                    addAdapter(result);
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
    
    private void addAdapter(ReturnMessage result) {
        HistoryInputAdapter adapter;
        HashMap<String, List<String>> historyInputMap = (HashMap<String, List<String>>)result.body;
        if (!VerifyUtil.isNullOrEmpty(historyInputMap)) {
            for (Map.Entry<String, List<String>> entry : historyInputMap.entrySet()) {
                String key = entry.getKey();
                List<String> valueList = entry.getValue();
                if (!VerifyUtil.isNullOrEmpty(valueList)) {
                    adapter = new HistoryInputAdapter(this, R.layout.common_autocomplete_item, valueList);
                    if (key.equals(CONFSUBJECT)) {
                        confSubjectTextView.setAdapter(adapter);
                        
                    } else if(key.equals(CONFADRESS)) {
                    } else if (key.equals(CONFCUNTOMPART)) {
                    } else if (key.equals(CONFREMARK)) {
                        remarkEditText.setAdapter(adapter);
                    }
                }                    
            }
        }
    }
    
    @Override
    public void onSizeChange(boolean inputMethodShown, int w, int h) {
    }
    
    private void sendConfViewClick() {
        // An empty subject brings up a dialog whose confirm button still sends, so the subject
        // check is advisory. The cancel button does nothing.
        if (!checkUi()) {
            PromptUtil.showAlertMessage(null, getString(R.string.add_conference_ui_check), context, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //创建或编辑会议
                    sendConference();
                }
            }, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }, false);
            
        } else {
            //创建或编辑会议
            sendConference();
        }
        // History is saved right away in both branches, before the user answers the dialog and
        // whether or not the send succeeds.
        saveHistoryInput();
    }
    
    private void disableSend() {
        // The send button is disabled on a successful create or edit, just before finish, so a
        // second tap cannot send again.
        sendTextView.setEnabled(false);
    }
    
    @Override
    public void onClick(View view) {
        // Every exit from this handler, including the early returns, calls onClickEventExit to
        // match this entry call.
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.common_complete_btn) {
            sendConfViewClick();
            
        } else if (view.getId() == R.id.addenders_linearlayout) {
            // All participants are flattened into SelectedDataStore after clearing it, and the
            // list screen is started without a result. Removals made there return through the
            // deletion broadcast handled by the receiver.
            List<Object> newList = new ArrayList<Object>();
            Collection<Object> choosed = mChoosedMap.values();
            newList.addAll(choosed);
            newList.addAll(mEmailParts);
            newList.addAll(mPhoneContacterParts);
            if (VerifyUtil.isNullOrEmpty(newList)) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            Intent intent = new Intent(context, SelectedListActivity.class);
            SelectedDataStore.getIntance().clear();
            for (Object object : newList) {
                SelectedDataStore.getIntance().addCheckedUIData(object);
                SelectedDataStore.getIntance().addCheckedRealData(object);
            }
            intent.putExtra("extra_is_start_from_select", false);
            intent.putExtra("extra_title", getString(R.string.contact_added_parts));
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, 0);
            
        } else if (view.getId() == R.id.common_back_btn) {
            onBackPressed();
            
        } else if (view.getId() == R.id.add_conf_operation_img) {
            startSelectContacter();
            
        } else if (id == R.id.subject_clear_btn) {
            subjectClearBtn.setVisibility(View.GONE);
            confSubjectTextView.setText("");
            
        } else if (id == R.id.remarks_clear_btn) {
            remarkClearBtn.setVisibility(View.GONE);
            remarkEditText.setText("");
            
        } else if (id == R.id.address_relative) {
            Intent addressInt = new Intent(this, ConferenceLocationActivity.class);
            if (mEditConference.addressInfoEntity != null) {
                addressInt.putExtra("extra_conf_address", mEditConference.addressInfoEntity);
            }
            startActivityForResult(addressInt, REQUEST_INPUT_LOCATION_CODE);

        } else if (id == R.id.conf_device_ly) {
            // Recurring conferences cannot book a room, so the picker is not opened.
            if (mEditConference.recurrentprop != null) {
                PromptUtil.showToastMessage(getString(R.string.conf_room_cycle_not_allow_schedule_room), false);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            Intent deviceInt = new Intent(this, ConferenceRoomDeviceActivity.class);
            // The picker gets the same time window that updateFreeBusyState would compute, but its
            // start comes from buildStartTime.
            long startTime = buildStartTime();
            long endTime;
            if (isWholeDayConfBox.isChecked()) {
                startTime = DateUtil.getSomeDay00Time(startTime);
                endTime = DateUtil.addDays(startTime, 1) - 1;
            } else {
                int[] durations = DateUtil.getDuration(durationEdt.getText().toString().trim());
                long duration = durations[0] * 3600 + durations[1]*60;
                endTime = startTime + duration;//TODO 无需减一s
            }

            deviceInt.putExtra("extra_conf_startTime", startTime);
            deviceInt.putExtra("extra_conf_endTime", endTime);
            deviceInt.putExtra("extra_event_id", mEditConference.eventID);
            // The current room and its source flag are passed only when it is still valid, so the
            // picker starts without a default otherwise.
            if (mRoomInfo != null && !ConferenceRoomInfo.isRoomInValid(mRoomInfo)) {
                deviceInt.putExtra("extra_room_from_conf_msg", isFromConfMsg);
                deviceInt.putExtra("extra_default_conf_rooms", mRoomInfo);
            }
            boolean isCloud = true;
            // A brand-new conference that has never opened the cloud screen passes cloud = true.
            // This branch does not clear isFirstCreate.
            if (isCreateMode() && isFirstCreate) {
                isCloud = true;
            } else {
                isCloud = mEditConference.isGnetConf;
            }
            deviceInt.putExtra("extra_gnet_check_status", isCloud);
            startActivityForResult(deviceInt, REQUEST_INPUT_DEVICE_CODE);

        } else if (id == R.id.advanced_setting_ly) {
            // The arrow animation and the visibility of the advanced section always flip together,
            // so each click toggles the section open or closed.
            if (advancedSettingDetailLy.getVisibility() == View.VISIBLE) {
                AnimationUtil.startCommonSettingAnimation(context, tipsArrow, R.anim.share_iv_down);
                advancedSettingDetailLy.setVisibility(View.GONE);

            } else {
                AnimationUtil.startCommonSettingAnimation(context, tipsArrow, R.anim.share_iv_up);
                advancedSettingDetailLy.setVisibility(View.VISIBLE);
            }

        } else if (id == R.id.time_zone_ly) {
            //不做任何操作

        } else if (id == R.id.cycle_property_ly) {
            Intent intent = new Intent();
            if (mEditConference != null && mEditConference.recurrentprop != null) {
                intent.putExtra("extra_recurrent_conf_property", mEditConference.recurrentprop);
            }
            // The start is passed as a serialized Calendar in the conference's time zone, built
            // from the current date and time fields.
            intent.putExtra("extra_repeat_start_time", buildStartTimeCalendar());
            intent.setClass(context, CycleRoleActivity.class);
            startActivityForResult(intent, 35);

        } else if (id == R.id.cycle_property_end_date_ly) {
            // The end-date screen only makes sense for a recurring conference, so the click is
            // ignored without one.
            if (mEditConference.recurrentprop == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            Intent intent = new Intent();
            if (mEditConference != null && mEditConference.recurrentprop != null) {
                intent.putExtra("extra_repeat_end_time", mEditConference.recurrentprop.repeatEndTime);
            }
            intent.setClass(context, RepeatEndDateActivity.class);
            startActivityForResult(intent, 36);
            
        } else if (id == R.id.cloud_current_state_tv) {
            Intent multipleSelectIntent = new Intent(this, ConfAllowMultipleInConfActivity.class);
            // SINGLE_TOP stops a second copy of the option screen from stacking when it is already
            // on top.
            multipleSelectIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            boolean isCloud = true;
            // Only here is isFirstCreate cleared. After the first visit, the screen receives the
            // conference's own cloud flag.
            if (isCreateMode() && isFirstCreate) {
                isCloud = true;
                isFirstCreate = false;
            } else {
                isCloud = mEditConference.isGnetConf;
            }
            multipleSelectIntent.putExtra("extra_gnet_check_status", isCloud);

            //周期会议不支持硬终端和lync
            if (mEditConference != null && mEditConference.isRecurrent) {
                multipleSelectIntent.putExtra("extra_show_hardware_video", false);
                multipleSelectIntent.putExtra("extra_show_lync", false);
            }
            if (mEditConference != null) {
                multipleSelectIntent.putExtra("extra_is_allow_hardware_video", mEditConference.isAllowHardware);
                multipleSelectIntent.putExtra("extra_is_allow_box", mEditConference.isAllowBox);
                multipleSelectIntent.putExtra("extra_is_allow_lync", mEditConference.isAllowLync);
            }
            startActivityForResult(multipleSelectIntent, 28);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private boolean isCreateMode() {
        // Reopen mode counts as create mode here because it sets neither the edit nor the copy
        // flag.
        return !mIsEditMode && !mIsCopMode;
    }

    public void startSelectContacter() {
        Intent intent = new Intent();
        intent.setClass(this, SelectContacterActivity.class);
        
        // The external-invite right comes from the conference when editing, from the shared user's
        // rights when acting for someone else, and from the user's configuration otherwise. It
        // stays true if none of these applies.
        boolean allowExtAttend = true;
        if (mIsEditMode && mEditConference != null) {
            allowExtAttend = mEditConference.allow_ext_attend;
            
        } else if (mShareUserId > 0 && mShareUserId != MyApplication.getInstance().getAppUserId()) {
            allowExtAttend = MyApplication.getInstance().getUserExtPartRights(mShareUserId);
            
        } else {
            UserInfo user = MyApplication.getInstance().getUserInfo();
            if (user != null && user.config != null) {
                allowExtAttend = user.config.canInivitEmailParticipant();
            }
        }
        SelectFromAddConfPart selectFrom = new SelectFromAddConfPart(getClass(), allowExtAttend);
        intent.putExtra("extra_select_from", selectFrom);
        intent.putExtra("extra_judge_change_title", true);
        intent.putExtra("extra_share_id", mShareUserId);
        List<Integer> userIdArrayList = new ArrayList<Integer>();
        List<Integer> discussIdArrayList = new ArrayList<Integer>();
        // Current contacters and discussions are sent as id arrays, and email and phone contacts
        // as serialized lists. Each is sent only when non-empty, and the picker's answer returns
        // with code 32.
        Iterator<Object> iterator = mChoosedMap.values().iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof Contacter) {
                Contacter contacter = (Contacter) obj;
                userIdArrayList.add(contacter.userID);
                
            } else if (obj instanceof Discussion) {
                Discussion discussion = (Discussion) obj;
                discussIdArrayList.add(discussion.ID);
            }
        }

        if (!VerifyUtil.isNullOrEmpty(userIdArrayList)) {
            intent.putExtra("extra_userid_list", listToArray(userIdArrayList));
        }

        if (!VerifyUtil.isNullOrEmpty(discussIdArrayList)) {
            intent.putExtra("extra_groupid_list", listToArray(discussIdArrayList));
        }

        if (!VerifyUtil.isNullOrEmpty(mEmailParts)) {
            intent.putExtra("extra_email_phone_list", (Serializable) mEmailParts);
        }

        if (!VerifyUtil.isNullOrEmpty(mPhoneContacterParts)) {
            intent.putExtra("extra_phone_contacter_list", (Serializable) mPhoneContacterParts);
        }
        
        startActivityForResult(intent, 32);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        // Touching the scroll area hides the keyboard. The method always returns false so that
        // scrolling and normal field handling still happen.
        if (id == R.id.add_conf_scrollview) {
            hideSoftInputPanel(rootView);
            
        } else if (id == R.id.conference_start_time) {
            // A whole-day conference never opens the time or duration picker. ACTION_UP plus the
            // showing flag make one tap open at most one dialog.
            if (!mEditConference.isWholeDayConf && !mTimeDateDurationShowing && event.getAction() == MotionEvent.ACTION_UP) {
                showStartTimePickerDialog();
            }
            
        } else if (id == R.id.conference_start_date) {
            if (!mTimeDateDurationShowing && event.getAction() == MotionEvent.ACTION_UP) {
                showStartDatePickerDialog();
            }
            
        } else if (id == R.id.add_conf_duration_et) {
            if (!mEditConference.isWholeDayConf && !mTimeDateDurationShowing && event.getAction() == MotionEvent.ACTION_UP) {
                showDurationTimePickerDialog();
            }
        } else if (id == R.id.add_conf_linerlayout) {
            // The layout is made focusable and takes focus so the text fields lose it, which fires
            // their focus listeners and restores the unfocused colours.
            addConfLinerlayout.setFocusable(true);
            addConfLinerlayout.setFocusableInTouchMode(true);
            addConfLinerlayout.requestFocus();
        }
        return false;
    }

    private void hackDialogTitle(Dialog dialog) {
        if (dialog != null) {
            // The platform alert title id is looked up by name and its colour changed if the view
            // exists. Callers run this after show(), when the dialog's views have been built.
            int dividerId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView alertTitle = (TextView) dialog.findViewById(dividerId);
            if (alertTitle != null) {
                alertTitle.setTextColor(dialog.getContext().getResources().getColor(R.color.holo_blue_light));
            }
        }
    }

    /**
     * 会议持续时间，点击弹出 TimePickerDialog
     */
    public void showDurationTimePickerDialog() {
        mTimeDateDurationShowing = true;
        int initHour = DEFAULT_CONF_DURATION_HOUR;
        int initMinute = DEFAULT_CONF_DURATION_MINUTE;
        // The current duration text seeds the picker. If it does not parse into exactly two parts,
        // the default of 1 hour 0 minutes is used.
        int[] duration = DateUtil.getDuration(durationEdt.getText().toString().trim());
        if (duration.length == 2) {
            initHour = duration[0];
            initMinute = duration[1];
        }

        TimePickerDialog dialog = new IntervalTimePickDialog(context, AlertDialog.THEME_HOLO_LIGHT,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        // The chosen value goes through onDurationSet so that the 00:00 and 23:59
                        // limits apply.
                        onDurationSet(null, hour, minute);
                    }
                }, initHour, initMinute, true, 5);

        dialog.setTitle(getString(R.string.add_confrence_duration_dialog_title));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mTimeDateDurationShowing = false;
            }
        });
        dialog.show();
        hackDialogTitle(dialog);
    }

    /**
     * 会议开始时间，点击弹出 TimePickerDialog
     */
    public void showStartTimePickerDialog() {
        mTimeDateDurationShowing = true;
        // The tag holds an "H:m" string. Until one is set it is null, and the picker starts at the
        // next whole point instead.
        String startTime = (String) startTimeEdt.getTag();
        int mHourOfDay;
        int mMinute;
        if (TextUtils.isEmpty(startTime)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(DateUtil.getNextWholePointTime());
            mHourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            mMinute = calendar.get(Calendar.MINUTE);

        } else {
            String[] times = startTime.split(":");
            mHourOfDay = Integer.parseInt(times[0]);
            // Parsing, formatting and parsing again leaves the minute value unchanged: a tag
            // minute of "05" becomes 5.
            mMinute = Integer.parseInt(String.format("%d", Integer.parseInt(times[1])));
        }

        TimePickerDialog dialog = new IntervalTimePickDialog(context, AlertDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        String minuteString = String.format("%02d", minute);
                        String updatedDateString = String.format("%s:%s", hour, minuteString);
                        startTimeEdt.setText(updatedDateString.toString());
                        startTimeEdt.setTag(String.format("%s:%s", hour, minute));
                    }

                }, mHourOfDay, mMinute, true, 5);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(getString(R.string.add_conference_start_time_dialog_title));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mTimeDateDurationShowing = false;
            }
        });
        dialog.show();
        hackDialogTitle(dialog);
    }

    private void showStartDatePickerDialog() {
        mTimeDateDurationShowing = true;
        // The tag holds start seconds. When it is null or 0, the picker opens at today's date.
        Long startTime = (Long) startDateTv.getTag();
        Calendar calendar = Calendar.getInstance();
        if (startTime != null && startTime != 0) {
            calendar.setTimeInMillis(startTime * 1000);
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // The activity itself is the date listener, so a confirmed date goes through onDateSet and
        // its range checks.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
        if (datePickerDialog.isShowing()) {
            datePickerDialog.dismiss();
        }
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mTimeDateDurationShowing = false;
            }
        });
        datePickerDialog.show();
        hackDialogTitle(datePickerDialog);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Position 0 opens the contact picker, and every position calls onItemClickExit to match
        // the entry call.
        switch (position) {
            case 0:
                startSelectContacter();
                NBSActionInstrumentation.onItemClickExit();
                break;

            default:
                NBSActionInstrumentation.onItemClickExit();
                break;
        }
    }

    
    private int[] listToArray(List<Integer> intList) {
        // Unboxes each Integer into a new int array of the same size, in list order.
        int[] ids = new int[intList.size()];
        for (int i = 0; i < intList.size(); i++) {
            ids[i] = intList.get(i);
        }
        return ids;
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }
    
    /**
     * 启用手势左侧滑动返回
     */
    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
        // The receiver is unregistered and the map cleared and nulled. Late async callbacks test
        // mChoosedMap for null and so skip their updates.
        BroadcastUtil.unregisterReceiver(receiver);
        if (mChoosedMap != null) {
            mChoosedMap.clear();
            mChoosedMap = null;
        }
    }

    @Override
    protected void onResume() {
        // The resume, restart, start and stop overrides only wrap the superclass calls with the
        // instrumentation agent's hooks.
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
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
     * This watcher reacts after every subject edit, including programmatic setText calls, which is
     * why getCloudQContentTask hides the clear button again after setting text.
     */
    private TextWatcher subjectWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSubjectClearState();
        }
    };

    /**
     * 保存地址信息到数据库,反馈历史地址信息记录
     */
    class SaveHistoryAddressTask extends AsyncTask<Void, Void, ReturnMessage> {
        private ConfAddress confAddr;

        public SaveHistoryAddressTask(ConfAddress ca) {
            confAddr = ca;
        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            ConferenceDAO conferenceDAO = AppFactory.getDBDao(ConferenceDAO.class);
            ReturnMessage rm = conferenceDAO.queryUsedLocationByUnionKey(confAddr.name, confAddr.address);
            if (rm.isSuccessFul() && rm.body != null) {
                //已经存在该历史地址
                ConfAddress confAddress = (ConfAddress) rm.body;
                // The pre-increment updates the queried object and passes the new value, so a
                // count of 3 is stored as 4.
                rm = conferenceDAO.updateHistoryAddressById(confAddress.id, ++confAddress.usedCount);

            } else {
                //新增该历史地址
                confAddr.usedCount = 1;
                confAddr.updTime = DateUtil.getNowTimestamp();
                rm = conferenceDAO.saveHistoryAddress(confAddr);
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            super.onPostExecute(result);
            // Success is only logged. A failed save is silent, and the form is not affected either
            // way.
            if (result.isSuccessFul()) {
                LogUtil.i(TAG, "SaveHistoryAddressTask->save address success:" + confAddr.toString());
            }
        }
    }

    /**
     * One AsyncTask type serves all five events: mEvent picks the branch in each phase. Create and
     * edit show a progress dialog in onPreExecute and close it in onPostExecute. The query events
     * feed the contacts they get back into refreshContacterListData.
     */
    class LaunchConferenceTask extends AsyncTask<Object, Void, ReturnMessage> {
        Dialog pDialog;
        int mEvent;

        public LaunchConferenceTask(int event) {
            mEvent = event;
        }

        /**
         * Builds the final userId → Contacter map and expands each discussion into its members.
         * Direct contacters go in first and win on duplicate ids, and members also pass allowsAdd.
         * For example, {101: A, 900: discussion} with members 101, 102 and 100, where app user 100
         * is the host, gives {101: A, 102: member}.
         */
        private Map<Integer, Contacter> formatContactor(Map<Integer, Object> choosedMap) {
            Map<Integer, Contacter> mChoosedContacters = new HashMap<Integer, Contacter>();
            List<Integer> groupIdList = new ArrayList<Integer>();

            for (Map.Entry<Integer, Object> entry : choosedMap.entrySet()) {
                Object obj = entry.getValue();
                Integer key = entry.getKey();
                if (obj instanceof Contacter) {
                    if (!mChoosedContacters.containsKey(key)) {
                        mChoosedContacters.put(key, (Contacter) obj);
                    }

                } else if (obj instanceof Discussion) {
                    Discussion discussion = (Discussion) obj;
                    groupIdList.add(discussion.ID);
                }
            }

            if (!VerifyUtil.isNullOrEmpty(groupIdList)) {
                // Members of all chosen discussions are fetched in one DAO call on this background
                // thread. A failed or empty answer leaves only the directly chosen contacters.
                ReturnMessage rm = AppFactory.getDiscussionDAO().queryContanctList(groupIdList);
                if (rm.isSuccessFul() && rm.body != null) {
                    Map<Integer, Contacter> contacterMap = (Map<Integer, Contacter>) rm.body;
                    if (!VerifyUtil.isNullOrEmpty(contacterMap)) {
                        Iterator<Map.Entry<Integer, Contacter>> mapIterator = contacterMap.entrySet().iterator();
                        while (mapIterator.hasNext()) {
                            Map.Entry<Integer, Contacter> entry = mapIterator.next();
                            Integer key = entry.getKey();
                            if (allowsAdd(key) && !mChoosedContacters.containsKey(key)) {
                                mChoosedContacters.put(key, entry.getValue());
                            }
                        }
                    }
                }
            }
            
            return mChoosedContacters;
        }
        
        @Override
        protected ReturnMessage doInBackground(Object... params) {
            // An unknown event, or EVENT_QUERY_CONTACTER without a discussion, returns this
            // freshly built message unchanged.
            ReturnMessage rm = new ReturnMessage();
            int userId = MyApplication.getInstance().getAppUserId();
            switch (mEvent) {
                case EVENT_EDIT_CONF:
                {
                    UserInfo info = MyApplication.getInstance().getUserInfo();
                    // The cloud flag is forced off when the user's configuration forbids cloud
                    // meetings, both on edit and on create, whatever the form said.
                    if (info != null && info.config != null && !info.config.canUseCloudMeeting()) {
                        mEditConference.isGnetConf = false;
                    }
                    // Edit sends the expanded contacters, the email and phone participants and
                    // mEditType. Create sends the same, with null in the slot after the
                    // contacters.
                    rm = ConferenceMgrImpl.getInstance().updateConf(userId, mShareUserId, mEditConference, formatContactor
                             (mChoosedMap), mEmailParts, mPhoneContacterParts, mEditType);
                }
                break;
                case EVENT_CREATE_CONF:
                {
                    UserInfo info = MyApplication.getInstance().getUserInfo();
                    if (info != null && info.config != null && !info.config.canUseCloudMeeting()) {
                        mEditConference.isGnetConf = false;
                    }
                    rm = ConferenceMgrImpl.getInstance().createConf(userId, mShareUserId, mEditConference, formatContactor
                            (mChoosedMap), null, mEmailParts, mPhoneContacterParts);
                }
                break;
                case EVENT_QUERY_CONTACTER:
                    if (mDiscussion != null) {
                        rm = DiscussionMgr.getInstance().getDiscussionContacterList(mDiscussion.ID);
                    }
                break;
                case EVENT_QUERY_DISCUSSION_AND_CONTACTER:
                    //get user input discussion ID
                    int relateDiscussionID = (int) params[0];
                    //1.query discussion information
                    rm = DiscussionMgr.getInstance().getDiscussionFromServer(relateDiscussionID, 0);
                    if (rm != null && rm.isSuccessFul()) {
                        mDiscussion = (Discussion) rm.body;
                    }
                    //2.query discussion contacters
                    rm = DiscussionMgr.getInstance().getDiscussionContacterList(relateDiscussionID);
                    break;
                case EVENT_QUERY_CONTACTER_BY_IDS:
                    // params[0] is the int[] that callers wrapped in an Object[].
                    int[] contacterIds = (int[])params[0];
                    rm = ContacterMgr.getInstance().getContacterByIds(contacterIds);
                    break;
            }
            return rm;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(ReturnMessage result) {
            super.onPostExecute(result);
            switch (mEvent) {
                case EVENT_EDIT_CONF:
                    // The progress dialog is dismissed before the result is handled, so the error
                    // prompts are not shown beneath it.
                    if (pDialog != null) {
                        pDialog.dismiss();
                        pDialog = null;
                    }

                    if (result.isSuccessFul() && result.body != null) {
                        Conference tempConference = (Conference) result.body;
                        Toast.makeText(context, R.string.edit_confrence_success,Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("extra_event_id", tempConference.eventID);
                        // A series edit reports -1 unless bit value 4 of updFlag is set, in which
                        // case it reports 0. Any other edit reports the returned conference's
                        // start time.
                        if (tempConference.isRecurrent && mEditType == 0) {
                            //-1 means non-dicision,0 means has new time value
                            long st = -1;
                            if ((tempConference.updFlag & 4) > 0) {
                                st = 0;
                            }
                            intent.putExtra("extra_conference_start_time", st);
                        } else {
                            intent.putExtra("extra_conference_start_time", tempConference.startTime);
                        }
                        disableSend();
                        setResult(RESULT_OK, intent);
                        finish();

                    } else {
                        showErrorMsg(result.errorCode, result.body);
                    }
                    break;

                case EVENT_CREATE_CONF:
                    if (pDialog != null) {
                        pDialog.dismiss();
                        pDialog = null;
                    }

                    if (result.isSuccessFul()) {
                        disableSend();
                        Toast.makeText(context, R.string.add_confrence_success, Toast.LENGTH_SHORT)
                                .show();

                        // RESULT_OK is set only when the caller asked for a result. The screen
                        // finishes after every successful create.
                        if (mIsForResult) {
                            setResult(RESULT_OK);
                        }

                        finish();
                    } else {
                        showErrorMsg(result.errorCode, result.body);
                    }
                    break;

                case EVENT_QUERY_CONTACTER:
                case EVENT_QUERY_DISCUSSION_AND_CONTACTER:
                case EVENT_QUERY_CONTACTER_BY_IDS:
                    if (result.isSuccessFul()) {
                        List<Contacter> contacters = (List<Contacter>) result.body;
                        // The result body is taken as a Contacter list. Null bodies and a map
                        // nulled by onDestroy are skipped, and failures are only logged.
                        if (mChoosedMap != null && contacters != null) {
                            refreshContacterListData(contacters);
                        }
                    } else {
                        LogUtil.w(TAG, "query discussion member failure, errorCode: %d", result.errorCode);
                    }
                    break;

                default:
                    break;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            switch (mEvent) {
                case EVENT_EDIT_CONF:
                    pDialog = PromptUtil.showProgressMessage(context.getString(R.string.conf_updating_msg), context, null);
                    break;

                case EVENT_CREATE_CONF:
                    pDialog = PromptUtil.showProgressMessage(context.getString(R.string.conf_creating_msg), context, null);
                    break;
                default:
                    break;
            }
        }

        /**
         * Maps each server error code to a message resource and shows it with the code given in
         * each case. Code 1060 finishes the screen with no message. Codes 6000 and 4020 return
         * silently when the needed room data is missing, and any unlisted code shows the generic
         * timeout message.
         */
        private void showErrorMsg(int errorCode, Object body) {
            LogUtil.i(TAG, "errCode : " + errorCode);
            switch (errorCode) {
                case 50502:
                case 50803:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.common_startime_msg), 50502, null); // 开始时间错误
                    break;

                case 50805:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.edit_conf_is_not_exist), 50505, null);
                    break;

                case 50806:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.edit_conf_is_over), 50505, null);
                    break;

                case 1051:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.conference_no_perssion), 50505, null); // 无会议权限
                    break;

                case 1060:
                    finish();
                    break;

                case 10443:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.common_conf_name_too_large), 10443, null);
                    break;

                case 50311:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.uc_meeting_no_host_permission_err), -1, null);
                    break;

                case 1055:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.conf_cancel_meeting_join_msg), 1055, null);
                    break;

                case 50503: // 添加会议失败
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.add_confrence_failed), 50505, null);
                    break;
                case 50802:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.conf_out_of_date), 50505, null); 
                    break;
                case 50505:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.error_end_date_error), 50505, null); 
                    break;
                case 50801:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.conf_detail_edit_fail), 50505, null); 
                    break;

                case 50804:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.conf_is_started), 50505, null); // 会议已开始，不能编辑
                    break;

                case 10387:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.conf_part_reach_limit), 50505, null); // 添加与会人数已经上限
                    break;

                case 6000:
                    if (mRoomInfo == null) {
                        LogUtil.i(TAG, "check res failed");
                        return;
                    }

                    String prompt = context.getString(R.string.uc_meeting_room_engaged_err);
                    PromptUtil.showAlertMessage(null, prompt, context, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }, null, false);
                    break;
                case 4019:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.uc_meeting_check_ums_failed), -1, null);
                    break;
                case 4020:
                    String invalidDevice = "";
                    ConferenceRoomInfo rInfo = (ConferenceRoomInfo) body;
                    if (rInfo == null || mRoomInfo == null) {
                        LogUtil.i(TAG, "check res failed");
                        return;
                    }

                    // If the failing resource is the selected room itself, the room-disabled text
                    // is shown. Otherwise the disabled devices are found by equipId in both lists.
                    if (rInfo.roomId == mRoomInfo.roomId) {
                        prompt = context.getString(R.string.uc_meeting_room_disable_err);
                    } else {
                        if (mRoomInfo.mDeviceInfoList != null && rInfo.mDeviceInfoList != null) {
                            for (int i = 0; i < mRoomInfo.mDeviceInfoList.size(); i ++) {
                                ConferenceRoomInfo.DeviceInfoBean source = mRoomInfo.mDeviceInfoList.get(i);
                                for (int j = 0; source != null && j < rInfo.mDeviceInfoList.size(); j ++) {
                                    ConferenceRoomInfo.DeviceInfoBean des = rInfo.mDeviceInfoList.get(j);
                                    if (des != null && source.equipId == des.equipId) {
                                        // Matching device names are joined with '/' and the
                                        // trailing one cut: devices A and B give "A/B/", then
                                        // "A/B". When either device list is null, the case breaks
                                        // without any prompt.
                                        invalidDevice += source.equipName + "/";
                                    }
                                }
                            }
                            if (invalidDevice.endsWith("/")) {
                                invalidDevice = invalidDevice.substring(0, invalidDevice.length() - 1);
                            }

                            prompt = String.format(context.getString(R.string.uc_meeting_device_disabled_err), invalidDevice);
                        } else {
                            break;
                        }
                    }

                    PromptUtil.showAlertMessage(null, prompt, context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, null, false);
                    break;
                case 6040:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.conf_add_outcontacter_limit), -1, null);
                    break;
                case 6041:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.conf_cannot_invint_ext_attend), -1, null);
                    break;
                case 100000:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.conf_cycle_has_no_event), -1, null);
                    break;
                case 155:
                case 157:
                case 156:
                case 150:
                    PromptUtil.showProgressResult(context,
                            context.getString(R.string.common_query_db_fail), 157, null); // 查询数据库错误
                    break;

                case 170:
                    PromptUtil.showProgressResult(context, context.getString(R.string.common_network_error_msg), 170, null);
                    break;

                default:
                    PromptUtil.showProgressResult(context, context.getString(R.string.login_network_timeout_msg), -1, null);
                    break;
            }
        }
    }
}
