/*
 * Shows one conference's details and lets the user answer, cancel, edit, copy, share or start it,
 * and open its chat, summaries, room booking and trip reminder. The conference either arrives as
 * an intent extra or is loaded by event id through EventTask, which tries the local DAO first and
 * then ConfCalendarMgr on the server. configureOptionButton then fans the loaded mConference out
 * to helpers that set each section's visibility from getRealUserId and mShareId. A broadcast
 * receiver registered at creation reloads the page or raises badge counters when messages or
 * conference changes arrive. EventTask's background step reassigns mConference before
 * onPostExecute redraws from it, and sub-screens report back through onActivityResult with request
 * codes 26, 33 and 37.
 */
package com.sellelor.uc.activity.conf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.msgmgr.ConfSummaryListActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.GisUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.base.widget.CloudConfPopupWindow;
import com.sellelor.uc.base.widget.MarqueeText;
import com.sellelor.uc.base.widget.ThirdPartySharePopWindow;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.conf.ConfAddress;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.conf.ConferenceMgrInterface;
import com.sellelor.uc.biz.conf.ConferencePart;
import com.sellelor.uc.biz.conf.TripRemindInfo;
import com.sellelor.uc.biz.conf.TripRemindMgr;
import com.sellelor.uc.biz.conf.recurrent.RecurrentHelper;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.ConfChatTask;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.ConfMessageType;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the click, long-click and location callbacks itself, so one onClick switch serves
 * every tappable view and GisUtil reports fixes to onLocateOK and onLocateFail. The NBS calls in
 * the lifecycle and click methods bracket each event for the tracing library.
 */
@NBSInstrumented
public class ConferenceMsgActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener, GisUtil.OnLocateActionListener {
    public static final String TAG = ConferenceMsgActivity.class.getSimpleName();
    /**
     * Mode codes handed to EventTask; its doInBackground, onPreExecute and onPostExecute each
     * switch on them. EVENT_QUERY_CONF_FROM_SERVER_REFRESH_UI first syncs the conference from the
     * server and then runs the same steps as EVENT_QUERY_CONF_REFRESH_UI. A code with no case in
     * doInBackground returns the empty ReturnMessage created at its start.
     */
    public static final int EVENT_UPDATE_DB_CONF_SUMMARY = 0x23;
    public static final int EVENT_UPDATE_DB_CONF_MSG = 0x24;
    public static final int EVENT_CANCEL_CONF = 0x12;
    public static final int EVENT_JOIN_CONF = 0x13;
    public static final int EVENT_REJECT_CONF = 0x14;
    public static final int EVENT_ACCEPT_CONF = 0x15;
    public static final int EVENT_QUERY_CONF_REFRESH_UI = 0x18;
    public static final int EVENT_QUERY_CONF_FROM_SERVER_REFRESH_UI = 0x25;
    public static final int EVENT_QUERY_DB_RECEIVE_REJECT_COUNT = 0x21;
    public static final int EVENT_UPDATE_DB_RECEIVE_REJECT_COUNT = 0x22;

    /**
     * Display states for the TudouManager entry, applied by setConfMfStatus: hidden, create,
     * enter, or the not-member label.
     */
    private static final int CONF_MF_HIDE = 0;
    private static final int CONF_MF_SHOW_CREATE = 1;
    private static final int CONF_MF_SHOW_ENTER = 2;
    private static final int CONF_MF_SHOW_NOT_MEMBER = 3;

    public NBSTraceUnit _nbs_trace;

    /**
     * Set by EventTask's reload when the DAO call for a conflicting conference of the same user
     * and time span succeeds; refreshConfMsg shows or hides the conflict row from it.
     */
    private boolean exsistConflictDate = false;

    private Conference mConference;
    /**
     * The last EventTask that reached onPreExecute; the back button cancels it. Only onCancelled
     * sets it back to null.
     */
    private EventTask curLoadTask;
    private ProgressDialog mProgressDialog;
    private Button mStartConfButton;
    private TextView mStartDateTextView;
    private TextView mStartWeekTextView;
    private TextView mCycleRuleTextView;
    private TextView mStartTimeTextView;
    private TextView mEndTimeTextView;
    private TextView mConfDuringTextView;
    private TextView mPeriodTextView;
    private TextView mAddressTextView;
    private TextView mHostTextView;
    private MarqueeText mSubjectTextView;
    private TextView listPersonTv;
    private TextView mRemarkTextView;
    private TextView mMemberCountTextView;
    private TextView mPartAcceptTextView;
    private TextView mPartRejectTextView;
    private TextView mConfNewMsgTipTv;
    private TextView mPartCountUnread;
    private Button reStartConfBtn;
    private RelativeLayout mainLayout;
    private ScrollView mContentView;
    private Context mInstance;
    /**
     * Event id of the conference shown. It comes from the intent and is replaced when an
     * occurrence is split off a series or an edit returns a new id. It also keys the chat session
     * and the broadcast subscriptions.
     */
    private long eventId;
    private LinearLayout acceptLayout;
    private LinearLayout rejectLayout;
    private LinearLayout mPartWidget;
    private RelativeLayout confMsgChatLy;
    private RelativeLayout confSummaryMsgLy;
    private LinearLayout confConflictMsgLy;
    private LinearLayout alreadyStateLayout;
    private RelativeLayout confStateLayout;
    private TextView alreayStateTextView;
    private RelativeLayout confMsgTipsLy;
    private TextView confHostPwdTV;
    private TextView confPartPwdTV;
    private RelativeLayout confStartMeetingLy;
    private LinearLayout confPwdLy;
    private LinearLayout hostConfPwdLy;
    private LinearLayout addressLy;
    private LinearLayout remarkLy;
    private Map<Integer, Contacter> mChoosedList;
    private View confChatFrameView;
    private View confSummaryFrameView;
    private View bgTransluteView;
    private CloudConfPopupWindow confPopup;
    /**
     * Conference handed back by the share popup's RecurrentToSingleListener; the
     * shareRecConfExclude broadcast moves the page to its eventID when its parent is the
     * conference shown here.
     */
    private Conference mShareRecConference;
    private ImageView mTripRemindIv;
    /**
     * Above zero when the page shows another user's schedule. getRealUserId then returns it, and
     * chat, summary, start area and several menu paths are hidden or shortened.
     */
    private int mShareId;
    private String mShareName;
    private String mIcanlender;

    private ImageView mBackButton;
    private AnimationDrawable mTitleLoadAnim;
    private RelativeLayout mTitleLayout;
    private TextView titleTileload;
    private ViewGroup normalLayout;
    private RelativeLayout loadingLayout;
    private ViewGroup mButtonPanel;
    private ImageView confPassBtn;
    private ImageView moreIV;
    private ImageView shareIV;
    private PopupWindow morePopWindow;
    private TextView editConfText;
    private TextView deleteConfText;
    private TextView acceptText;
    private TextView rejectText;
    private TextView copyConfText;
    private TextView restartConfTv;
    private ImageView isMapLocationFlagIV;
    private LinearLayout mPopview;
    private TextView mConfDeviceTv;
    private BroadcastReceiver mReceiver;

    private ImageView mDateIv;
    private ImageView importanceIV;
    private LinearLayout mConfDeviceLy;

    private TextView mTripRemindTv;
    private boolean mActivityAttached = false;
    private TextView mOriAdressTv;
    private GisUtil gis;
    /**
     * curLocation is the last fix from GisUtil, used by goToMap when no trip reminder is cached;
     * skipToMap is set while goToMap waits for a fix, so onLocateOK opens the map exactly once for
     * that request.
     */
    private BDLocation curLocation;
    private boolean skipToMap;

    private ImageView selectRoomBtn;
    /**
     * Room booked by the signed-in user, picked out by setPendingEditRoom. It is passed to the
     * start popup, the room picker, and the edit and copy screens, and is cleared when the room
     * picker returns no room.
     */
    private ConferenceRoomInfo roomCopySelf;
    private List<ConferenceRoomInfo> roomInfos = new ArrayList<ConferenceRoomInfo>();
    //Boss是否拥有硬终端 并且在此会议中可以被使用
    private boolean bExistHardwareVideo = false;
    //是否存在存在能用的盒子
    private boolean bExistBox = false;
    //Boss是否拥有硬终端+是否开关803
    private boolean bBossHardWare = false;

    private LinearLayout hardwareGuideLy;
    private LinearLayout boxGuideLy;

    /**
     * Keeps updateAddressLv from starting a second trip-reminder fetch while one is running; the
     * fetch sets it in onPreExecute and clears it after a successful result.
     */
    private boolean mGettingTripRemind = false;

    private ConferenceMgrInterface mConferenceMgrInterface;

    /**
     * Parent of a split occurrence, loaded by queryConferenceTask when the whole series is to be
     * edited; editConf uses it once and then sets it back to null.
     */
    private Conference parentCycleConf;

    private LinearLayout tudouMfLv;
    private TextView tudouMfTitleTV;
    private ImageView tudouMfIconIV;
    //控制编辑只能操作一次
    private int editConfType = -1;
    /**
     * New-message counters for the discussion and summary entries. The receiver raises them only
     * for messages not sent by this user, DataLoadTask can overwrite them with stored counts, and
     * opening an entry resets its counter to 0.
     */
    private int confChatNewMsgs;
    private int confSumryNewMsgs;
    private TextView newMsgNumTv;
    private TextView newSummaryNumTv;
    /**
     * Latest values from the updateTudouConfMf broadcast; a tap on the entry uses mMfIsMember and
     * mMfUid to decide between creating and showing.
     */
    private boolean mMfIsAllow = false;
    private boolean mMfIsMember = false;
    private String mMfUid;

    /**
     * Order matters: initData sets mInstance before initViews builds the progress dialog with it,
     * processExtras sets eventId before registerConfMsgReceiver builds its subscription keys from
     * it, and listeners are attached last, once every view field has been found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.conf_msg);
        initData();
        initViews();
        processExtras();
        registerConfMsgReceiver();
        initListener();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Routes every tappable section to onClick and the password and address rows to onLongClick.
     * The address row has both, and onLongClick returns true for it, so a long press there does
     * not also count as a tap.
     */
    private void initListener() {
        mPartWidget.setOnClickListener(this);
        mStartConfButton.setOnClickListener(this);
        confMsgChatLy.setOnClickListener(this);
        confSummaryMsgLy.setOnClickListener(this);
        mRemarkTextView.setOnClickListener(this);
        mBackButton.setOnClickListener(this);
        acceptLayout.setOnClickListener(this);
        rejectLayout.setOnClickListener(this);
        confHostPwdTV.setOnLongClickListener(this);
        confPartPwdTV.setOnLongClickListener(this);
        addressLy.setOnLongClickListener(this);
        shareIV.setOnClickListener(this);
        moreIV.setOnClickListener(this);
        confPassBtn.setOnClickListener(this);
        mStartConfButton.setOnClickListener(this);
        reStartConfBtn.setOnClickListener(this);
        addressLy.setOnClickListener(this);
        hardwareGuideLy.setOnClickListener(this);
        boxGuideLy.setOnClickListener(this);
        selectRoomBtn.setOnClickListener(this);
        tudouMfLv.setOnClickListener(this);
    }

    /**
     * mConference starts as an empty Conference, but processExtras overwrites it with the intent
     * extra, which may be null.
     */
    private void initData() {
        mInstance = this;
        mChoosedList = new HashMap<Integer, Contacter>();
        mConference = new Conference();
        mConferenceMgrInterface = ConferenceMgrImpl.getInstance();
    }

    /**
     * Looks each view up once. The title loading animation is taken from the progress image's
     * background, so that background has to be an AnimationDrawable or the cast fails.
     */
    private void initViews() {

        mTitleLayout = (RelativeLayout) findViewById(R.id.common_action_bar);
        mBackButton = (ImageView) mTitleLayout.findViewById(R.id.common_back_btn);
        mBackButton.setVisibility(View.VISIBLE);
        titleTileload = (TextView) mTitleLayout.findViewById(R.id.common_progress_msg);
        loadingLayout = (RelativeLayout) findViewById(R.id.common_loading_area);

        normalLayout = (ViewGroup) findViewById(R.id.common_title_area);

        ImageView loadingIV = (ImageView) mTitleLayout.findViewById(R.id.common_progress_bar);
        mTitleLoadAnim = (AnimationDrawable) loadingIV.getBackground();

        moreIV = (ImageView) findViewById(R.id.common_more_btn);
        shareIV = (ImageView) findViewById(R.id.common_share_btn);
        confPassBtn = (ImageView) findViewById(R.id.conf_password_btn);

        bgTransluteView = findViewById(R.id.translucent_bg_view);

        selectRoomBtn = (ImageView) findViewById(R.id.conf_attende_select_room_btn);

        isMapLocationFlagIV = (ImageView) findViewById(R.id.is_map_location_flag);

        confStateLayout = (RelativeLayout) findViewById(R.id.conf_state_ly);

        alreadyStateLayout = (LinearLayout) findViewById(R.id.conf_msg_already_state_ly);
        alreayStateTextView = (TextView) findViewById(R.id.conf_msg_already_state_tv);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        mContentView = (ScrollView) findViewById(R.id.conf_detail_content);

        mSubjectTextView = (MarqueeText) findViewById(R.id.conf_detail_subject);
        listPersonTv = (TextView) findViewById(R.id.conf_person_list);
        mStartDateTextView = (TextView) findViewById(R.id.conf_detail_start_date);
        mStartWeekTextView = (TextView) findViewById(R.id.conf_detail_start_week);
        mCycleRuleTextView = (TextView) findViewById(R.id.conf_detail_cycle_rue);
        mStartTimeTextView = (TextView) findViewById(R.id.conf_detail_start_time);
        mEndTimeTextView = (TextView) findViewById(R.id.conf_detail_end_time);
        mConfDuringTextView = (TextView) findViewById(R.id.conf_during);
        mPeriodTextView = (TextView) findViewById(R.id.conf_detail_period);
        mAddressTextView = (TextView) findViewById(R.id.conf_detail_address);
        mHostTextView = (TextView) findViewById(R.id.conf_detail_host);
        mRemarkTextView = (TextView) findViewById(R.id.conf_detail_remark);
        mProgressDialog = PromptUtil.createProgressDialog(mInstance);
        mStartConfButton = (Button) findViewById(R.id.conf_msg_start_conf_button);
        mPartWidget = (LinearLayout) findViewById(R.id.conf_member_ly);
        mMemberCountTextView = (TextView) findViewById(R.id.conf_detail_member_count);
        mPartAcceptTextView = (TextView) findViewById(R.id.conf_detail_member_accepted_count);
        mPartRejectTextView = (TextView) findViewById(R.id.conf_detail_member_rejected_count);
        mConfNewMsgTipTv = (TextView) findViewById(R.id.conf_msg_new_msg_tip);
        mPartCountUnread = (TextView) findViewById(R.id.conf_detail_part_count_unread);
        reStartConfBtn = (Button) findViewById(R.id.conf_detail_restart_conf_btn);

        confMsgTipsLy = (RelativeLayout) findViewById(R.id.conf_msg_tips_ly);

        newMsgNumTv = (TextView) findViewById(R.id.conf_msg_chat_num_tv);
        newSummaryNumTv = (TextView) findViewById(R.id.conf_summary_num_tv);

        rejectLayout = (LinearLayout) findViewById(R.id.conf_msg_reject_ly);
        acceptLayout = (LinearLayout) findViewById(R.id.conf_msg_accept_ly);

        confChatFrameView = findViewById(R.id.conf_msg_chat);

        confSummaryFrameView = findViewById(R.id.conf_summary_msg);

        confHostPwdTV = (TextView) findViewById(R.id.conf_msg_host_pwd);
        confPartPwdTV = (TextView) findViewById(R.id.conf_msg_part_pwd);

        confStartMeetingLy = (RelativeLayout) findViewById(R.id.conf_msg_start_conf_button_ly);
        confPwdLy = (LinearLayout) findViewById(R.id.conf_pwd_ly);
        hostConfPwdLy = (LinearLayout) findViewById(R.id.conf_host_pwd_ly);
        addressLy = (LinearLayout) findViewById(R.id.conf_address_ly);
        remarkLy = (LinearLayout) findViewById(R.id.conf_remark_ly);

        confMsgChatLy = (RelativeLayout) findViewById(R.id.conf_msg_chat_ly);
        confSummaryMsgLy = (RelativeLayout) findViewById(R.id.conf_summary_msg_ly);
        confConflictMsgLy = (LinearLayout) findViewById(R.id.conf_conflict_msg_ly);

        importanceIV = (ImageView) findViewById(R.id.importance_iv);

        mConfDeviceLy = (LinearLayout) findViewById(R.id.conf_device_ly);
        mConfDeviceTv = (TextView) findViewById(R.id.conf_device_tv);

        mDateIv = (ImageView) findViewById(R.id.time_label);
        mOriAdressTv = (TextView) findViewById(R.id.conf_detail_ori_address);
        mTripRemindTv = (TextView) findViewById(R.id.conf_detail_duration_address);
        mTripRemindIv = (ImageView) findViewById(R.id.address_label);

        hardwareGuideLy = (LinearLayout) findViewById(R.id.conf_hardware_layout);
        boxGuideLy = (LinearLayout) findViewById(R.id.conf_box_layout);

        tudouMfLv = (LinearLayout) findViewById(R.id.conf_mf_layout);
        tudouMfTitleTV = (TextView) findViewById(R.id.conf_mf_title);
        tudouMfIconIV = (ImageView) findViewById(R.id.conf_mf_icon);
    }

    /**
     * Two ways in. With a Conference extra the page renders at once, and only a GNet conference
     * triggers the state lookup. Without one, extra_event_id is required and 0 closes the page;
     * otherwise the loading title is shown and the conference is loaded by EventTask, with
     * extra_conference_start_time passed along to the local lookup.
     */
    private void processExtras() {
        LogUtil.i(TAG, "processExtras->action = %s, data = %s", getIntent().getAction(), getIntent().getData());
        mShareId = getIntent().getIntExtra("extra_share_id", 0);
        mConference = (Conference) getIntent().getSerializableExtra("extra_conference");

        if (mConference == null) {
            titleTileload.setText(mInstance.getString(R.string.contact_org_loading));
            normalLayout.setVisibility(View.GONE);
            eventId = getIntent().getLongExtra("extra_event_id", 0);
            startTime = getIntent().getLongExtra("extra_conference_start_time", 0L);
            mIcanlender = getIntent().getStringExtra("extra_conference_icanlender");

            if (eventId == 0) {
                finish();
            } else {
                LogUtil.i(TAG, "processExtras: start query...");
                updateUi(EVENT_QUERY_CONF_REFRESH_UI);
            }
        } else {
            loadingLayout.setVisibility(View.GONE);
            configureOptionButton();
            if (mConference.isGnetConf) {
                new UpdateGNetEvent().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }

        }
    }

    /**
     * Reads the GNet state for mConference.confID from the local DAO. On success it stores the
     * Integer body in gnetState and reruns configureBottomButton, which disables the start button
     * when the state is 1. mConference is checked again in both steps because onDestroy sets it to
     * null.
     */
    private class UpdateGNetEvent extends AsyncTask<Void, Void, ReturnMessage> {
        @Override
        protected ReturnMessage doInBackground(Void... params) {
            ReturnMessage rm = null;
            if (mConference != null) {
                rm = AppFactory.getConferenceDAO().queryGNetConference(mConference.confID);
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            if (rm != null && rm.isSuccessFul()) {
                if (mConference != null) {
                    mConference.gnetState = (Integer) rm.body;
                    configureBottomButton();
                }
            } else {
                LogUtil.e(TAG, "UpdateGNet Event not exist");
            }
        }
    }

    /**
     * Id used for host, invite and cancel checks: the share id when one above zero was passed,
     * otherwise the signed-in user.
     */
    private int getRealUserId() {
        if (mShareId > 0) {
            return mShareId;
        }
        return MyApplication.getInstance().getAppUserId();
    }

    /**
     * eventId is cast to int, so only its low 32 bits go into the conference session id.
     */
    private long getChatSessionID(long eventId) {
        return Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int) eventId);
    }

    /**
     * Runs one operation per instance on ThreadPool.COMMON_THREAD_POOL, chosen by the event code:
     * cancel, reject, accept, reload the conference, or mark message types read. onPreExecute
     * registers it as curLoadTask and shows a progress dialog for the three user actions;
     * onPostExecute restores the layout and reacts per code, and does nothing once the activity is
     * finishing.
     */
    class EventTask extends AsyncTask<Object, Void, ReturnMessage> {
        private int mEvent;
        private Dialog pDialog;
        private int cancelType;

        public EventTask(int event) {
            this.mEvent = event;
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm = new ReturnMessage();
            // The signed-in user performs every action; mShareId travels alongside for the
            // shared-schedule case.
            int userId = MyApplication.getInstance().getAppUserId();
            long chatSessionID = Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int) eventId);
            switch (mEvent) {
                case EVENT_CANCEL_CONF: //点击取消按钮异步取出数据的操作
                    // cancelType 0 cancels the whole conference or series and 1 only this
                    // occurrence, as set by the more-menu. For 0 on an occurrence split from a
                    // series (parent id above zero, not recurring itself) the parent is cancelled
                    // instead, so it is read from the local DAO and then from the server. If
                    // neither yields it, errorCode becomes -1, replacing any server code, and
                    // onPostExecute shows its generic failure prompt.
                    cancelType = (Integer) params[0];
                    if (cancelType == 0 && mConference != null && mConference.parentEventId > 0 && !mConference.isRecurrent) {
                        Conference parentConf = null;
                        rm = AppFactory.getConferenceDAO().queryConference(mConference.parentEventId, 0L);
                        if (rm != null && rm.isSuccessFul() && rm.body != null) {
                            parentConf = (Conference) rm.body;
                        } else {
                            rm = ConfCalendarMgr.getInstance().requestConferenceInfoById(mShareId, 0, 0, mConference.parentEventId);
                            if (rm.isSuccessFul()) {
                                List<Conference> confList = (List<Conference>) rm.body;
                                if (confList != null && confList.size() > 0) {
                                    parentConf = confList.get(0);
                                } else {
                                    rm.errorCode = -1;
                                    return rm;
                                }
                            }
                        }
                        if (parentConf == null) {
                            rm.errorCode = -1;
                            return rm;
                        }
                        rm = mConferenceMgrInterface.cancelConf(userId, mShareId, parentConf, cancelType);
                        return rm;
                    } else {
                        rm = mConferenceMgrInterface.cancelConf(userId, mShareId, mConference, cancelType);
                    }
                    return rm;
                case EVENT_REJECT_CONF: //点击拒绝按钮异步取出数据的操作
                    rm = mConferenceMgrInterface.rejectConf(userId, mShareId, mConference);
                    break;
                case EVENT_ACCEPT_CONF: //点击接受按钮异步取出数据的操作
                    rm = mConferenceMgrInterface.acceptConf(userId, mShareId, mConference);
                    break;
                case EVENT_QUERY_CONF_FROM_SERVER_REFRESH_UI:
                    // 先从服务器同步会议信息，成功后再按本地查询流程刷新
                    rm = ConfCalendarMgr.getInstance().requestConferenceInfoById(mShareId, 0, 0, eventId);
                    // A failed server sync returns at once, so the local lookup below is skipped
                    // and onPostExecute sees the server's own result.
                    if (rm == null || !rm.isSuccessFul()) {
                        return rm;
                    }
                    // falls through
                case EVENT_QUERY_CONF_REFRESH_UI: // 点击接受按钮之后或者拒绝之后进行异步取出数据的操作，并且刷新本地数据
                    // Local copy first. A server answer counts only when its first entry has the
                    // same eventID; otherwise errorCode becomes -1 and onPostExecute shows the
                    // not-exist alert. On success mConference is replaced here, on the worker
                    // thread.
                    boolean success = false;
                    rm = AppFactory.getConferenceDAO().queryConference(eventId, startTime);
                    if (rm != null && rm.isSuccessFul() && rm.body != null) {
                        mConference = (Conference) rm.body;
                        success = true;
                    } else {
                        rm = ConfCalendarMgr.getInstance().requestConferenceInfoById(mShareId, 0, 0, eventId);
                        if (rm != null && rm.isSuccessFul() && rm.body != null) {
                            List<Conference> data = (List<Conference>) rm.body;
                            if (!data.isEmpty()) {
                                Conference c = data.get(0);
                                if (c.eventID == eventId) {
                                    mConference = c;
                                    success = true;
                                }
                            }
                        }
                        if (!success && rm != null) {
                            rm.errorCode = -1;
                        }
                    }

                    if (success) {
                        // Virtual conferences skip the conflict check, so their flag is always
                        // false; for others the flag is true exactly when the DAO call reports
                        // success.
                        ReturnMessage queryExistRm = null;
                        if (!mConference.isVirtual) {
                            queryExistRm = AppFactory.getConferenceDAO().queryExistConflictConf(mConference.eventID, getRealUserId(),
                                    mConference.startTime, mConference.endTime);
                        }
                        if (queryExistRm != null && queryExistRm.isSuccessFul()) {
                            exsistConflictDate = true;
                        } else {
                            exsistConflictDate = false;
                        }
                    }
                    break;
                case EVENT_UPDATE_DB_RECEIVE_REJECT_COUNT: //更新数据的操作
                	// Marks this session's messages of the receive/reject types with state 4. The
                	// two cases below do the same for the summary and document types, joined by
                	// ArrayUtils.addAll, and for the chat types.
                	rm = AppFactory.getMessageDAO().updateState(getChatSessionID(eventId), Constants.CONFMSG_TYPE_RECEIVE_REJECT, 4);
                    break;
                case EVENT_UPDATE_DB_CONF_SUMMARY: //会议纪要消息置为已读
                    int[] typesSummary = ArrayUtils.addAll(Constants.CONFMSG_TYPE_CONF_SUMMARY, Constants.CONFMSG_DOC);
                    rm = AppFactory.getMessageDAO().updateState(chatSessionID, typesSummary, 4);
                    break;
                case EVENT_UPDATE_DB_CONF_MSG: //讨论组消息置为已读
                    rm = AppFactory.getMessageDAO().updateState(chatSessionID, Constants.CONFMSG_TYPE_CHAT, 4);
                    break;
                default:
                    break;
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            super.onPostExecute(result);
            // mInstance is set to null in onDestroy, so this check also drops results that arrive
            // after the page was destroyed.
            if (!isFinishing() && mInstance != null) {
                normalLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                mTitleLoadAnim.stop();
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog = null;
                }
                switch (mEvent) {
                    case EVENT_CANCEL_CONF:

                        if (result.isSuccessFul()) {
                            LogUtil.i(TAG, " update-> EVENT_CANCEL_CONF, update ui ");
                            // Cancelling one occurrence (type 1) of a recurring conference shows a
                            // toast and closes the page; any other successful cancel reloads so
                            // the cancelled state is drawn.
                            if (mConference.isRecurrent && cancelType == 1) {
                                Toast.makeText(mInstance, R.string.cancel_conf_success, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                updateUi(EVENT_QUERY_CONF_REFRESH_UI);
                            }
                        } else {
                            // Each listed code has its own prompt; 5001 shows an alert whose
                            // button closes the page, and 1060 closes it at once. Any other code,
                            // including the -1 set when the parent could not be found, shows the
                            // timeout message.
                            switch (result.errorCode) {
                                case 170:
                                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_network_error_msg),
                                            170, null);
                                    break;
                                case 1055:
                                case 50903: //会议已经开始，不能取消
                                    PromptUtil.showProgressResult(mInstance, getString(R.string.tang_conf_has_begin), result.errorCode, null);
                                    break;
                                case 1014:
                                    PromptUtil.showProgressResult(mInstance, getString(R.string.tang_conf_has_end), result.errorCode, null);
                                    break;
                                case 5001:
                                    //会议不存在
                                    PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), getString(R.string.conf_is_not_exist),
                                            mInstance, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }, null, false);
                                    break;
                                case 50902:
                                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.cancel_conf_is_not_exist),
                                            result.errorCode, null);
                                    break;
                                case 50901:
                                    PromptUtil.showProgressResult(mInstance, getString(R.string.cancel_conf_failed), result.errorCode, null);
                                    break;
                                case 1060: //没有修改权限
                                    finish();
                                    break;
                                default:
                                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.login_network_timeout_msg),
                                            -1, null);
                                    break;
                            }
                        }
                        break;
                    case EVENT_JOIN_CONF:
                        if (result.isSuccessFul()) {
                            LogUtil.i(TAG, " update-> EVENT_JOIN_CONF, update ui ");
                            updateUi(EVENT_QUERY_CONF_REFRESH_UI);
                        }
                        break;
                    case EVENT_REJECT_CONF:
                        if (result.isSuccessFul()) {
                            // Hides both answer buttons before reloading; the reload redraws the
                            // state label from the fresh invite state. Accept below does the same.
                            hideRejectAcceptView(false);
                            LogUtil.i(TAG, " update-> EVENT_REJECT_CONF, update ui ");
                            updateUi(EVENT_QUERY_CONF_REFRESH_UI);

                        } else {
                            switch (result.errorCode) {
                                case 170:
                                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_network_error_msg),
                                            170, null);
                                    break;
                                case 1060: //没有修改权限
                                    finish();
                                    break;
                                default:
                                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_query_fail), -1, null);
                                    break;
                            }
                        }
                        break;
                    case EVENT_ACCEPT_CONF:
                        if (result.isSuccessFul()) {
                            hideRejectAcceptView(true);
                            LogUtil.i(TAG, " update-> EVENT_REJECT_CONF, update ui ");
                            updateUi(EVENT_QUERY_CONF_REFRESH_UI);

                        } else {
                            switch (result.errorCode) {
                                case 170:
                                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.common_network_error_msg),
                                            170, null);
                                    break;
                                default:
                                    PromptUtil.showProgressResult(mInstance, mInstance.getString(R.string.login_network_timeout_msg),
                                            -1, null);
                                    break;
                            }

                        }
                        break;
                    case EVENT_QUERY_CONF_REFRESH_UI:
                    case EVENT_QUERY_CONF_FROM_SERVER_REFRESH_UI:
                        // Success also needs a body. The conference was already stored in
                        // doInBackground, so configureOptionButton redraws from it, and a GNet
                        // conference also refreshes its state.
                        if (result.isSuccessFul() && result.body != null) {
                            queryComplete();
                            LogUtil.i(TAG, "refresh ui complete");
                            configureOptionButton();
                            if (mConference.isGnetConf) {
                                new UpdateGNetEvent().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            }

                        } else {
                            LogUtil.i(TAG, "errcode: " + result.errorCode);
                            // Both branches show the same not-exist alert, and its button closes
                            // the page.
                            switch (result.errorCode) {
                                case 1010:
                                    PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                                            getString(R.string.conf_is_not_exist), mInstance, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }, null, false);
                                    break;
                                default:
                                    PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                                            getString(R.string.conf_is_not_exist), mInstance, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            }, null, false);
                                    break;

                            }

                        }
                        break;
                    default:
                        break;
                }
            } else {
                LogUtil.i(TAG, " Activity isFinishing do nothing ");
            }
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Registered here so the back button can cancel whichever load is running.
            curLoadTask = this;
            mTitleLoadAnim.start();
            switch (mEvent) {
                case EVENT_CANCEL_CONF:
                    pDialog = PromptUtil.showProgressMessage(getString(R.string.msg_conf_cancel_msg), mInstance, null);
                    break;
                case EVENT_REJECT_CONF:
                    pDialog = PromptUtil.showProgressMessage(getString(R.string.msg_conf_rejecting_msg), mInstance, null);
                    break;
                case EVENT_ACCEPT_CONF:
                    pDialog = PromptUtil.showProgressMessage(getString(R.string.msg_conf_accept_msg), mInstance, null);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            // Reached after curLoadTask.cancel(true) from the back button. It restores the layout
            // and clears the reference unless the page is already finishing.
            if (!isFinishing() && mInstance != null) {
                normalLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                mTitleLoadAnim.stop();
                if (pDialog != null) {
                    pDialog.dismiss();
                    pDialog = null;
                }
                curLoadTask = null;
                super.onCancelled();
            } else {
                LogUtil.i(TAG, " Activity isFinishing do nothing ");
            }
        }
    }

    /**
     * cancelType reaches doInBackground as params[0]: 0 for the whole conference or series, 1 for
     * a single occurrence.
     */
    private void startCancel(int cancelType) {
        new EventTask(EVENT_CANCEL_CONF).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, cancelType);
    }

    private void startReject() {
        new EventTask(EVENT_REJECT_CONF).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    private void startAccept() {
        new EventTask(EVENT_ACCEPT_CONF).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }


    /**
     * Fans a loaded mConference out to the section helpers. refreshConfMsg and configureConfPwd
     * both toggle confStartMeetingLy, and configureBottomButton hides it for a shared schedule, so
     * it ends up shown only for a GNet conference that is not cancelled, not virtual and not
     * shared. configLastMsgTip queries the message DAO on this thread and runs first, so
     * refreshConfMsg can hide the tip area it showed.
     */
    private void configureOptionButton() {
        LogUtil.i(TAG, " configureOptionButton->");

        if (mConference == null) {
            finish(); //查询都失败了，直接手动关闭
            return;
        } else {
            configLastMsgTip();
            refreshConfMsg();
            configureConfPwd(mConference);
            configureBottomButton();
            configureTipsView();
            updateButtonDetails();
            refreshConfResource();
            updateHardwareBox();
            updateAddressLv();
            updateTudouMf();
        }
    }

    /**
     * Fetches the rooms booked for this event from the server. On success the list is replaced,
     * setAllDevice recomputes which devices can be used, and the device row, header buttons, own
     * room and box and hardware flags are redrawn. A failed fetch keeps the previous rooms.
     */
    private void refreshConfResource() {
        if (mConference == null) {
            mConfDeviceLy.setVisibility(View.GONE);
        } else {
            //获取设备信息
            new AsyncTask<Void, Void, ReturnMessage>() {
                @Override
                protected ReturnMessage doInBackground(Void... params) {
                    return UCConfClient.getInstance().getRoomInfoByEventId(mShareId, mConference.eventID, null);
                }

                @Override
                protected void onPostExecute(ReturnMessage rm) {
                    if (rm != null && rm.isSuccessFul() && rm.body != null) {
                        roomInfos.clear();
                        roomInfos = (List<ConferenceRoomInfo>) rm.body;
                        //重新封装每个设备能否被使用
                        ConferenceRoomInfo.setAllDevice(roomInfos);
                        updateConfDeviceUI(roomInfos);
                        updateButtonDetails();
                        setPendingEditRoom();
                    }

                }
            }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    /**
     * The first room whose applyUserId is the signed-in user becomes roomCopySelf; when none
     * matches, the earlier value stays. The box and hardware flags are then rebuilt from the same
     * list.
     */
    private void setPendingEditRoom() {
        int myUserId = MyApplication.getInstance().getAppUserId();
        for (int i = 0; i < roomInfos.size(); i++) {
            ConferenceRoomInfo roomBean = roomInfos.get(i);
            if (roomBean == null) continue;
            if (roomBean.applyUserId == myUserId) {
                roomCopySelf = roomBean;
                break;
            }
        }
        setBoxHardwareVideoStatus();
    }

    /**
     * Both flags are reset, then rebuilt only from valid rooms and available devices: equipTypeId
     * 1 sets bExistBox and 2 sets bExistHardwareVideo. The hardware guide shows when the
     * conference allows hardware or when bBossHardWare meets an available type-2 device, but is
     * hidden for recurring and video-room conferences. Example: isAllowHardware false,
     * bBossHardWare true and one valid room with an available type-2 device give a visible guide,
     * unless the conference recurs.
     */
    private void setBoxHardwareVideoStatus() {
        bExistBox = false;
        bExistHardwareVideo = false;
        for (int i = 0; i < roomInfos.size(); i++) {
            ConferenceRoomInfo roomInfo = roomInfos.get(i);
            if (roomInfo == null || ConferenceRoomInfo.isRoomInValid(roomInfo)) continue;

            for (int j = 0; j < roomInfo.mDeviceInfoList.size(); j++) {
                ConferenceRoomInfo.DeviceInfoBean device = roomInfo.mDeviceInfoList.get(j);
                if (device == null || ConferenceRoomInfo.isDeviceUnavailable(device)) continue;
                if (device.equipTypeId == 1) {
                    bExistBox = true;
                } else if (device.equipTypeId == 2) {
                    bExistHardwareVideo = true;
                }
            }
        }
        if (mConference != null && (mConference.isAllowHardware || (bBossHardWare && bExistHardwareVideo))) {
            hardwareGuideLy.setVisibility(View.VISIBLE);
            if (mConference.isRecurrent || mConference.isVideoRoomConf()) {
                hardwareGuideLy.setVisibility(View.GONE);
            }
        } else {
            hardwareGuideLy.setVisibility(View.GONE);

        }
    }

    /**
     * Clears the text first so a reload does not append rooms twice. Each valid room becomes an
     * image span laid over the two-character placeholder "[]", with a waiting-for-approval label
     * when approvalStatus is 0.
     */
    private void updateConfDeviceUI(List<ConferenceRoomInfo> roomInfos) {
        if (VerifyUtil.isNullOrEmpty(roomInfos)) {
            mConfDeviceLy.setVisibility(View.GONE);
        } else {
            mConfDeviceTv.setText("");
            int validRoomCount = 0;
            for (int i = 0; i < roomInfos.size(); i++) {
                ConferenceRoomInfo roomInfo = roomInfos.get(i);
                if (roomInfo == null || ConferenceRoomInfo.isRoomInValid(roomInfo)) continue;
                mConfDeviceLy.setVisibility(View.VISIBLE);
                DeviceImageSpan span;
                if (roomInfo.approvalStatus == 0) {
                    span = DeviceImageSpan.getDeviceImageSpan(this, mConfDeviceTv, roomInfo.roomName, getString(R.string.conf_room_wait_for_approval_text), R.drawable.device_textview_item_bg);
                } else {
                    span = DeviceImageSpan.getDeviceImageSpan(this, mConfDeviceTv, roomInfo.roomName, null, R.drawable.device_textview_item_bg);
                }

                String spanId = "[]";
                SpannableString spannableString = new SpannableString(spanId);
                spannableString.setSpan(span, 0, spanId.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                mConfDeviceTv.append(spannableString);
                validRoomCount++;
            }
            // validRoomCount counts the rooms that passed the validity check. When every room was invalid,
            // the section stays hidden.
            if (validRoomCount == 0) {
                mConfDeviceLy.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the window as attached and redraws the address, so a trip-reminder fetch held back by
     * updateAddressLv, whose progress popup needs the window, can now start.
     */
    @Override
    public void onAttachedToWindow() {
        mActivityAttached = true;
        updateAddressLv();
    }

    /**
     * Chooses between a plain address and a trip reminder. With no address the row is hidden. With
     * a nearby cached reminder the origin, destination and, when duration is above zero, the
     * travel time are shown with the reminder icon. Otherwise the plain address is shown and a
     * reminder is requested from the server, if none is running, none is stored, the window is
     * attached and the map can be opened; a successful fetch caches it and reruns this method.
     */
    private void updateAddressLv() {
        if (mConference == null)
            return;
        if (TextUtils.isEmpty(mConference.confAddress)) {
            addressLy.setVisibility(View.GONE);
        } else {
            TripRemindInfo info = TripRemindMgr.getInstance().getRemindInfo(mConference.eventID);
            // A cached trip reminder is ignored when the conference's latitude or longitude
            // differs from the reminder's destination by 0.1 or more. For example, 31.25 against 31.10
            // gives 0.15, so only the plain address is shown and a fresh reminder may be fetched.
            if (info == null
                    || Math.abs(mConference.addressInfoEntity.latitude - info.destLat) >= 0.1f
                    || Math.abs(mConference.addressInfoEntity.longitude - info.destLng) >= 0.1f) {
                addressLy.setVisibility(View.VISIBLE);
                mOriAdressTv.setVisibility(View.GONE);
                mTripRemindTv.setVisibility(View.GONE);
                mAddressTextView.setText(mConference.confAddress);
                mTripRemindIv.setImageResource(R.drawable.conf_address);
                if (!mGettingTripRemind) {
                    boolean got = TripRemindMgr.getInstance().hasRemindInfo(mConference.eventID);
                    if (!got && mActivityAttached && mConference.canGotoBaiDuMap()) {
                    	final PopupWindow pop = PromptUtil.showProgressMsg((Activity) mInstance, getString(R.string.common_waiting_msg));
                        new AsyncTask<Long, Void, ReturnMessage>() {
                            private long evId;

                            @Override
                            protected void onPreExecute() {
                                mGettingTripRemind = true;
                            }

                            @Override
                            protected ReturnMessage doInBackground(Long... params) {
                                evId = params[0];
                                return UCConfClient.getInstance().getTripRemind(evId);
                            }

                            @Override
                            protected void onPostExecute(ReturnMessage rm) {
                                // The waiting popup is closed first, whether or not the fetch
                                // succeeded.
                                if (pop != null && mInstance != null && pop.isShowing()) {
                                    pop.dismiss();
                                }
                                if (rm != null && rm.isSuccessFul()) {
                                    TripRemindMgr.getInstance().pushRemindInfo(evId, (TripRemindInfo) rm.body);
                                    updateAddressLv();
                                    mGettingTripRemind = false;
                                }
                            }
                        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mConference.eventID);
                    }
                }
            } else {
                String ori = mInstance.getString(R.string.uc_conf_ori_address) + info.originDesc;
                mOriAdressTv.setText(ori);
                mOriAdressTv.setVisibility(View.VISIBLE);

                String dst = mInstance.getString(R.string.uc_conf_dst_address) + info.destDesc;
                mAddressTextView.setText(dst);
                mAddressTextView.setVisibility(View.VISIBLE);

                mTripRemindIv.setImageResource(R.drawable.conf_trip_remind_icon);

                if (info.duration > 0) {
                    String tm = DateUtil.parseConferenceTime(info.duration, false);
                    String remind = mInstance.getString(R.string.uc_conf_trip_mind_text, tm);
                    mTripRemindTv.setText(remind);
                    mTripRemindTv.setVisibility(View.VISIBLE);
                } else {
                    mTripRemindTv.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The hardware and box guides only apply to GNet conferences. For a shared schedule nothing
     * changes here. Otherwise bBossHardWare becomes true when the user's config allows hardware
     * video with at least one hardware IP and the conference is neither a video-room nor a
     * recurring one, and the guide visibility is recomputed from the rooms loaded so far.
     */
    private void updateHardwareBox() {
        if (mConference != null) {
            if (!mConference.isGnetConf) {
                hardwareGuideLy.setVisibility(View.GONE);
                boxGuideLy.setVisibility(View.GONE);
                LogUtil.i(TAG, "not gnet meeting.");
            } else {
                if (mShareId > 0) {
                    LogUtil.i(TAG, "this is granted schedule");
                } else {
                    UserInfo user = MyApplication.getInstance().getUserInfo();
                    if (user != null && user.config != null && user.config.canHardwareVideo() && user.config.hardwareIPList.size() > 0 &&
                            !mConference.isVideoRoomConf() && !mConference.isRecurrent) {
                        bBossHardWare = true;
                    }
                    setBoxHardwareVideoStatus();

                }
            }
        }

    }

    /**
     * A cancelled conference hides the entry; otherwise its state is requested with isLocal true.
     */
    private void updateTudouMf() {
        if (mConference != null) {
            if (mConference.isCanceled(getRealUserId())) {
                setConfMfStatus(CONF_MF_HIDE);
            } else {
                updateTudouMfStatus(true);
            }
        }
    }

    /**
     * Runs only when TudouManager allows the entry. On a shared schedule the lookup runs only when
     * the share id is the host's; otherwise the entry is hidden. The lookup passes the signed-in
     * user and the conference host.
     */
    private void updateTudouMfStatus(boolean isLocal) {
        if (TudouManager.getInstance().canShowTudou()) {
            if (mShareId > 0) {
                if (mShareId == mConference.hosterID) {
                    TudouManager.getInstance().getConfMf(this, eventId, MyApplication.getInstance().getAppUserId(), mConference.hosterID, isLocal);
                } else {
                    setConfMfStatus(CONF_MF_HIDE);
                }
            } else {
                TudouManager.getInstance().getConfMf(this, eventId, MyApplication.getInstance().getAppUserId(), mConference.hosterID, isLocal);
            }
        } else {
            setConfMfStatus(CONF_MF_HIDE);
        }
    }

    /**
     * The password button needs a GNet, non-cancelled conference that allows external attendees. A
     * cancelled conference hides sharing and leaves the more menu to the host; a non-host who
     * rejected (invite state 2) also loses sharing. The room button is shown to non-hosts and
     * hidden for invite state 2, cancelled or recurring conferences; for the host only that last
     * rule changes it.
     */
    private void updateButtonDetails() {
        if (mConference != null) {

            boolean userIsHost = mConference.isOwenConf(getRealUserId());
            LogUtil.v(TAG, "confState detail: " + mConference.confState);

            if (mConference.isGnetConf && !mConference.isCanceled(getRealUserId())) {
                confPassBtn.setVisibility(View.VISIBLE);
            } else {
                confPassBtn.setVisibility(View.GONE);
            }
            if (!mConference.allow_ext_attend) {
                confPassBtn.setVisibility(View.GONE);
            }

            if (mConference.isCanceled(getRealUserId())) { //被取消的会议不能转发，只有主持人可打开更多菜单
                moreIV.setVisibility(View.GONE);
                shareIV.setVisibility(View.GONE);
                if (userIsHost) {
                    moreIV.setVisibility(View.VISIBLE);
                }
            } else {
                moreIV.setVisibility(View.VISIBLE);
                shareIV.setVisibility(View.VISIBLE);
            }
            int inviteState = mConference.getPartInviteState(getRealUserId());
            if (!userIsHost && inviteState == 2) {
                shareIV.setVisibility(View.GONE);
            }
            if (!userIsHost) {
                selectRoomBtn.setVisibility(View.VISIBLE);
            }
            if (inviteState == 2
                    || mConference.isCanceled(getRealUserId())
                    || mConference.isRecurrent) {
                selectRoomBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills date, time, subject, importance, host, participant names, map flag, remark and date
     * icon, then the member counts.
     */
    private void configureTipsView() {
        if (mConference != null) {
            String startDate = DateUtil.getSimpleChinaDateString(mConference.startTime);
            // Only parseWeek receives the start time multiplied by 1000; the other DateUtil calls
            // take the stored value as it is.
            String startWeek = DateUtil.parseWeek(mConference.startTime * 1000, mInstance);
            String startTime = DateUtil.getTimeString(mConference.startTime, false, mInstance);
            String endTime = DateUtil.getTimeString(mConference.endTime, false, mInstance);
            String dateDes = startDate + " " + startWeek + " ";
            mStartDateTextView.setText(dateDes);
            if (mConference.isRecurrent) {
                // For a recurring conference the rule text is wrapped in parentheses and appended
                // after the date in a lighter colour; an empty description appends nothing.
                String des = RecurrentHelper.getRecurrentDescSpannableString(mInstance, mConference.recurrentprop, DeviceUtil.isEn(this));
                if (!StringUtil.isEmpty(des)) {
                    des = "(" + des + ")";
                    SpannableStringBuilder style = new SpannableStringBuilder(des);
                    style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_text_color_op_white)), 0, des.length(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    mStartDateTextView.append(style);
                }
            }

            mStartTimeTextView.setText(startTime);
            mEndTimeTextView.setText(endTime);
            mSubjectTextView.setText(mConference.confName);
            if (mConference.importance) {
                importanceIV.setVisibility(View.VISIBLE);
            } else {
                importanceIV.setVisibility(View.GONE);
            }
            // Lists every participant except the host and those without a name, each followed by
            // the separator, and then trims the last one. Example: participants A and B give
            // "A、B、", trimmed to "A、B"; with no names the text stays empty.
            StringBuilder listPerson = new StringBuilder();
            for (ConferencePart part : mConference.partList) {
                if (part.userID != mConference.hosterID && part.realName != null) {
                    listPerson.append(part.realName + "、");
                }
            }
            if (listPerson.length() > 1) {
                listPerson.setLength(listPerson.length() - 1); //删除多余的顿号
            }
            mHostTextView.setText(String.format(getString(R.string.conference_detail_host_title), mConference.hosterName));

            listPersonTv.setText(listPerson);
            isMapLocationFlagIV.setVisibility(mConference.canGotoBaiDuMap() ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(mConference.confDesc)) {
                remarkLy.setVisibility(View.GONE);
            } else {
                remarkLy.setVisibility(View.VISIBLE);
                String question = mConference.confDesc;
                //全角字符转半角
                question = ToDBC(question);
                mRemarkTextView.setText(question);
            }
            // A whole-day conference keeps its own icon even when it repeats; recurring
            // conferences and occurrences with a parent get the cycle icon.
            if (mConference.isWholeDayConf) {
            	mDateIv.setImageResource(R.drawable.conf_time_wholeday);
            } else if (mConference.isRecurrent || mConference.parentEventId > 0) {
                mDateIv.setImageResource(R.drawable.conf_time_cycle);
            } else {
                mDateIv.setImageResource(R.drawable.conf_time_normal);
            }

            if (mConference != null) {
                mPartWidget.setVisibility(View.VISIBLE);
                mMemberCountTextView.setVisibility(View.VISIBLE);
                mMemberCountTextView.setText(String.format(getString(R.string.contact_total_fellow_count_tv),
                        mConference.partList != null ? mConference.partList.size() : 0));
                boolean userIsHost = mConference.isOwenConf(getRealUserId());
                // Only the host sees the accept and reject totals. Three participants with invite
                // states 1, 2 and 0 give 2 accepted, including the host, and 1 rejected. When
                // nobody has answered, so the sum is 1, the receive/reject messages are marked
                // with state 4 in the background.
                if (userIsHost) {
                    int rejectPartCount = 0;
                    int acceptPartCount = 1;// 算上创建者
                    if (mConference.partList != null) {
                        LogUtil.i(TAG, "partyList: " + mConference.partList);
                        for (ConferencePart part : mConference.partList) {
                            if (part.inviteState == 1) {
                                acceptPartCount++;
                            } else if (part.inviteState == 2) {
                                rejectPartCount++;
                            }
                        }
                    }
                    LogUtil.i(TAG, "acceptNum = " + acceptPartCount + ", " + "rejectNum = " + rejectPartCount);
                    mPartAcceptTextView.setVisibility(View.VISIBLE);
                    mPartAcceptTextView.setText(String.format(getString(R.string.cond_detail_part_accept_count), acceptPartCount));
                    mPartRejectTextView.setVisibility(View.VISIBLE);
                    mPartRejectTextView.setText(String.format(getString(R.string.cond_detail_part_reject_count), rejectPartCount));
                    if (rejectPartCount + acceptPartCount <= 1) {
                        new EventTask(EVENT_UPDATE_DB_RECEIVE_REJECT_COUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                }
                initContent(mConference);

            }
        }
    }

    /**
     * A shared schedule hides chat, summary and the start area; otherwise chat and summary are
     * shown. A GNet conference with gnetState 1 gets a grey, unclickable start button with the
     * ended label.
     */
    private void configureBottomButton() {
        LogUtil.i(TAG, "conf bottom button config, mSharedId = " + mShareId);
        if (mShareId > 0) {
            confMsgChatLy.setVisibility(View.GONE);
            confSummaryMsgLy.setVisibility(View.GONE);
            confStartMeetingLy.setVisibility(View.GONE);
        } else {
            confMsgChatLy.setVisibility(View.VISIBLE);
            confSummaryMsgLy.setVisibility(View.VISIBLE);
        }
        if (mConference.isGnetConf) {
            if (mConference.gnetState == 1) {
                // 会议已结束
                mStartConfButton.setBackgroundResource(R.drawable.reject_bg);
                mStartConfButton.setText(getString(R.string.conf_detail_conf_ended));
                mStartConfButton.setTextColor(getResources().getColor(R.color.base_text_color_dark_grey));
                mStartConfButton.setClickable(false);
            }
        }
    }

    /**
     * For a GNet conference the start area is shown. The host check here uses the signed-in user
     * rather than getRealUserId; a host sees both host and participant passwords, others only the
     * participant password. Cancelled or virtual conferences hide the start area again.
     */
    private void configureConfPwd(Conference mConference) {
        if (mConference != null) {
            if (!mConference.isGnetConf) { //非GNet会议
                confPwdLy.setVisibility(View.GONE);
                confStartMeetingLy.setVisibility(View.GONE);
            } else {
                confStartMeetingLy.setVisibility(View.VISIBLE);
                if (mConference.isOwenConf(MyApplication.getInstance().getAppUserId())) {
                    hostConfPwdLy.setVisibility(View.VISIBLE);
                    confHostPwdTV.setText(mConference.hosterPwd);
                    confPartPwdTV.setText(mConference.confPwd);
                } else {
                    hostConfPwdLy.setVisibility(View.GONE);
                    confPartPwdTV.setText(mConference.confPwd);
                }
            }

            if (mConference.isCanceled(getRealUserId()) || mConference.isVirtual) {
                confStartMeetingLy.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 配置会议消息提醒的总操作
     */
    private void configLastMsgTip() {
        ReturnMessage rm;

        // The host's tip only comes from invite, alert and cancel messages; others also get
        // receive and reject messages, joined into temp. Example: with 3 and 2 type codes, temp
        // holds 5 entries and the second array starts at index 3.
        int userId = getRealUserId();

        int[] temp = new int[Constants.CONFMSG_TYPE_INVITE_ALERT_CANCEL.length + Constants.CONFMSG_TYPE_RECEIVE_REJECT.length];
        System.arraycopy(Constants.CONFMSG_TYPE_INVITE_ALERT_CANCEL, 0, temp, 0, Constants.CONFMSG_TYPE_INVITE_ALERT_CANCEL.length);
        System.arraycopy(Constants.CONFMSG_TYPE_RECEIVE_REJECT, 0, temp, Constants.CONFMSG_TYPE_INVITE_ALERT_CANCEL.length, Constants.CONFMSG_TYPE_RECEIVE_REJECT.length);


        if (userId == mConference.hosterID) {
            rm = AppFactory.getMessageDAO().queryMsg(getChatSessionID(mConference.eventID), Constants.CONFMSG_TYPE_INVITE_ALERT_CANCEL,
                    0, 0, 0, 1);
        } else {
            rm = AppFactory.getMessageDAO().queryMsg(getChatSessionID(mConference.eventID), temp,
                    0, 0, 0, 1);
        }
        // A conference in state 4 shows no tip; otherwise only the first message in the result
        // list is passed on.
        boolean exsistHistoryMsg = true;
		LogUtil.i(TAG, "[configLastMsgTip]:confState = " + mConference.confState);
		if (mConference.confState == 4) {
			exsistHistoryMsg = false;
		}
        if (exsistHistoryMsg && rm.isSuccessFul()) {
            List<Message> msgList = (List<Message>) rm.body;
            if (msgList.size() > 0) {
                LogUtil.i(TAG, "MSGlIST > 0");
                configLastMsgTip(msgList.get(0));
            }
        }
    }

    /**
     * Sets the more-menu rows for the current user. The host gets edit, cancel and copy, or only
     * copy once the conference is cancelled. Others always get copy and see accept or reject by
     * invite state: 1 shows only reject, 2 only accept, anything else both.
     */
    private void updatePopMenuContext() {
        boolean userIsHost = mConference.isOwenConf(getRealUserId());
        if (userIsHost) {
            mPopview.findViewById(R.id.edit_conf_ly).setVisibility(View.VISIBLE);
            mPopview.findViewById(R.id.cancel_conf_ly).setVisibility(View.VISIBLE);
            mPopview.findViewById(R.id.copy_conf_ly).setVisibility(View.VISIBLE);
            mPopview.findViewById(R.id.accept_conf_ly).setVisibility(View.GONE);
            mPopview.findViewById(R.id.reject_conf_ly).setVisibility(View.GONE);
			mPopview.findViewById(R.id.restart_conf_ly).setVisibility(View.GONE);
            if (mConference.isCanceled(getRealUserId())) {
            	 mPopview.findViewById(R.id.edit_conf_ly).setVisibility(View.GONE);
                 mPopview.findViewById(R.id.cancel_conf_ly).setVisibility(View.GONE);
                 mPopview.findViewById(R.id.copy_conf_ly).setVisibility(View.VISIBLE);
				 mPopview.findViewById(R.id.restart_conf_ly).setVisibility(View.GONE);
            }
        } else {
            int inviteState = mConference.getPartInviteState(getRealUserId());
            mPopview.findViewById(R.id.copy_conf_ly).setVisibility(View.VISIBLE);
            if (inviteState == 1) {
                LogUtil.i(TAG, "accept state");
                mPopview.findViewById(R.id.accept_conf_ly).setVisibility(View.GONE);
                mPopview.findViewById(R.id.reject_conf_ly).setVisibility(View.VISIBLE);
            } else if (inviteState == 2) {
                LogUtil.i(TAG, "reject state");
                mPopview.findViewById(R.id.reject_conf_ly).setVisibility(View.GONE);
                mPopview.findViewById(R.id.accept_conf_ly).setVisibility(View.VISIBLE);
            } else {
                LogUtil.i(TAG, "recieve state");
                mPopview.findViewById(R.id.accept_conf_ly).setVisibility(View.VISIBLE);
                mPopview.findViewById(R.id.reject_conf_ly).setVisibility(View.VISIBLE);
            }
            mPopview.findViewById(R.id.edit_conf_ly).setVisibility(View.GONE);
            mPopview.findViewById(R.id.cancel_conf_ly).setVisibility(View.GONE);
            mPopview.findViewById(R.id.restart_conf_ly).setVisibility(View.GONE);
        }
    }

    /**
     * 显示最后一条会议消息提示，仅主持人本人可见
     */
    private void configLastMsgTip(Message confMsg) {
        LogUtil.i(TAG, "configLastMsgTip->msg: %s", confMsg);
        // Besides the host check, the tip needs a message, a loaded conference and a page that is
        // not a shared schedule; otherwise only a log line is written.
        if (confMsg != null && mConference != null && mShareId <= 0 && mConference.isOwenConf(getRealUserId())) {
            LogUtil.i(TAG, "[configLastMsgTip]:msgtip1 " + confMsg.getMsgDesc());
            confMsgTipsLy.setVisibility(View.VISIBLE);
            mConfNewMsgTipTv.setText(confMsg.getMsgDesc());
            mConfNewMsgTipTv.setVisibility(View.VISIBLE);
        } else {
            LogUtil.i(TAG, "[configLastMsgTip]:msgtip2");
        }
    }

    /**
     * A cancelled conference shows the cancelled label, hides the start area, restart button, tip
     * text and conflict row, and stops. Otherwise the conflict row follows exsistConflictDate. The
     * host keeps the tip area only while some participant has rejected; other users see their
     * accepted or rejected label or, with no answer yet, the accept and reject buttons. Any
     * exception, such as from a null partList, is printed and leaves the views as already set.
     */
    private void refreshConfMsg() {
        try {
            if (mConference != null) {
                confStateLayout.setVisibility(View.GONE);
                boolean userIsHost = mConference.isOwenConf(getRealUserId());
                LogUtil.i(TAG, "[refreshConfMsg]:userIsHost = " + userIsHost + ", confState = " + mConference.confState);
                if (mConference.isCanceled(getRealUserId())) {
                    confMsgTipsLy.setVisibility(View.VISIBLE);
                    alreadyStateLayout.setVisibility(View.VISIBLE);
                    alreayStateTextView.setText(R.string.chat_confmsg_canceled_title);
                    confStartMeetingLy.setVisibility(View.GONE);
                    reStartConfBtn.setVisibility(View.GONE);
                    mConfNewMsgTipTv.setVisibility(View.GONE);
                    confConflictMsgLy.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    if (exsistConflictDate) {
                        confConflictMsgLy.setVisibility(View.VISIBLE);
                    } else {
                        confConflictMsgLy.setVisibility(View.INVISIBLE);
                    }
                }

                int inviteState = mConference.getPartInviteState(getRealUserId());
                LogUtil.i(TAG, "[refreshConfMsg]:inviteState = " + inviteState);
                if (userIsHost) {
                    alreadyStateLayout.setVisibility(View.GONE);
                    boolean bExistRefuse = false;
                    LogUtil.i(TAG, "PARTYLIST: " + mConference.partList.toString());
                    for (ConferencePart part : this.mConference.partList) {
                        if (part.inviteState == 2) {
                            Log.i(TAG, "exist reject user");
                            bExistRefuse = true;
                            break;
                        }
                    }
                    if (!bExistRefuse) {
                        confMsgTipsLy.setVisibility(View.GONE);
                        LogUtil.i(TAG, "hide confMsgTipsLy");
                    }

                } else {
                    confMsgTipsLy.setVisibility(View.VISIBLE);
                    if (inviteState == 1) {
                        alreadyStateLayout.setVisibility(View.VISIBLE);
                        alreayStateTextView.setText(R.string.chat_confmsg_accepted_title);
                    } else if (inviteState == 2) {
                        alreadyStateLayout.setVisibility(View.VISIBLE);
                        alreayStateTextView.setText(R.string.chat_confmsg_rejected_title);
                    } else {
                        alreadyStateLayout.setVisibility(View.GONE);
                        confStateLayout.setVisibility(View.VISIBLE);
                        rejectLayout.setVisibility(View.VISIBLE);
                        acceptLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps full-width characters to ASCII: the ideographic space (12288) becomes a space, and
     * 65281 to 65374 move down by 65248, so 'Ａ' (65313) becomes 'A' (65). Other characters are
     * kept, and a null input throws.
     */
    public String ToDBC(String input) {
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if ((c[i] > 65280) && (c[i] < 65375))
                c[i] = (char) (c[i] - 65248);
        }
        return new String(c);
    }

    @Override
    protected void onPause() {
        // Both popups are dismissed and dropped, so they are rebuilt from current data the next
        // time they open.
        super.onPause();
        if (morePopWindow != null && morePopWindow.isShowing()) {
            morePopWindow.dismiss();
            morePopWindow = null;
        }
        if (confPopup != null) {
            confPopup.dismiss();
            confPopup = null;
        }
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // Resetting editConfType lets broadcasts and onNewIntent reload again once the user is
        // back from an edit screen.
        editConfType = -1;
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * One receiver serves several subscriptions: new messages for this conference's chat session,
     * conference changes keyed by the event id, reconnects, split occurrences, shared-schedule
     * splits, trip-reminder changes and the two TudouManager actions. It is registered after
     * processExtras because the keys use eventId, and removed in onDestroy.
     */
    private void registerConfMsgReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.i(TAG, "onReceive -> receive conf broadcast msg.action=%s", action);
                if ("com.sellelor.uc.action.newmsg".equals(action)) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    if (msg != null) {

                        // Chat, summary and upload messages only raise counters. Receive/reject
                        // messages show the tip and reload the conference; invite, alert and
                        // cancel messages only show the tip.
                        boolean sendAckRead = true;
                        final int msgType = msg.getMsgType();
                        if (ArrayUtils.contains(Constants.CONFMSG_TYPE_CHAT, msgType)) {
                            updateChatMsgContent(msg);
                            sendAckRead = false;
                        } else if (ArrayUtils.contains(Constants.CONFMSG_TYPE_CONF_SUMMARY, msgType)) {
                            updateconfSummaryContent(msg);
                            sendAckRead = false;
                        } else if (ArrayUtils.contains(Constants.CONFMSG_TYPE_RECEIVE_REJECT, msgType)) {
                            configLastMsgTip(msg);
                            new EventTask(EVENT_QUERY_CONF_REFRESH_UI).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        } else if (ArrayUtils.contains(Constants.CONFMSG_TYPE_INVITE_ALERT_CANCEL, msgType)) {
                            configLastMsgTip(msg);
                        } else if (msgType == (ConfMessageType.ConfUploadMsg.getValue() << 16 | 1)) {
                            updateconfSummaryContent(msg);
                            sendAckRead = false;
                        }

                        //讨论组、纪要和上传消息不回复已读，其他消息回复已读并置为已读
                        if (sendAckRead) {
                            MessageDeliver.sendAckMessage(msg, AckMessageID.AckRead);
                            AppFactory.getMessageDAO().updateState(msg.getChatSessionID(), null, 4);
                        }
                    }
                } else if("com.sellelor.uc.action.confAccept".equals(intent.getAction())
                        || "com.sellelor.uc.action.confReject".equals(intent.getAction())
                        || "com.sellelor.uc.action.confCancel".equals(intent.getAction())
                        || "com.sellelor.uc.action.confInvite".equals(intent.getAction())
                        || "com.sellelor.uc.action.confUpdate".equals(intent.getAction())
                        || "com.sellelor.uc.action.confForward".equals(intent.getAction()))
                {
                    // Skipped while editConfType is 1, which is set when an edit of a recurring
                    // conference was chosen and its result is still pending.
                    if(editConfType != 1){
                        updateUi(EVENT_QUERY_CONF_REFRESH_UI);
                    }
                } else if("com.sellelor.uc.action.ucasReconnect".equalsIgnoreCase(intent.getAction())){
                    updateUi(EVENT_QUERY_CONF_FROM_SERVER_REFRESH_UI);
                } else if ("com.sellelor.uc.action.recConfExclude".equals(intent.getAction())) {
                    long parentEventId = intent.getLongExtra("extra_parent_event_id", 0);
                    long oriStartTime = intent.getLongExtra("extra_ori_start_time", 0);
                    long newEventId = intent.getLongExtra("extra_event_id", 0);
                    // Moves to the occurrence split off the series shown here, but only when the
                    // parent id and original start time both match. Example: the page at event 100
                    // with start time 1700 and a broadcast of parent 100, start 1700 and new id
                    // 205 give eventId 205 and startTime 0, then a reload.
                    if (parentEventId > 0 && parentEventId == eventId &&
                            oriStartTime > 0 && oriStartTime == startTime &&
                            newEventId > 0) {
                        eventId = newEventId;
                        startTime = 0;
                        updateUi(EVENT_QUERY_CONF_REFRESH_UI);
                    }
                } else if("com.sellelor.uc.action.tripRemindChanged".equals(intent.getAction())) {
                    updateAddressLv();
                } else if ("com.sellelor.uc.action.shareRecConfExclude".equals(intent.getAction())) {
                    // Uses the conference returned by the share popup; when its parent is the
                    // conference shown, the page switches to that conference's event id and
                    // reloads, keeping startTime.
                    if (mShareRecConference != null && mConference != null) {
                        long oriParentId = mConference.eventID;
                        if (oriParentId > 0 && mShareRecConference.parentEventId == oriParentId
                                && mShareRecConference.eventID > 0) {
                            eventId = mShareRecConference.eventID;
                            updateUi(EVENT_QUERY_CONF_REFRESH_UI);
                        }
                    }

                } else if ("com.sellelor.uc.action.updateTudouConfMf".equals(intent.getAction())) {
                    long confId = intent.getLongExtra("extra_conf_id", 0);
                    mMfIsAllow = intent.getBooleanExtra("mf_is_allow", false);
                    mMfIsMember = intent.getBooleanExtra("mf_is_member", false);
                    mMfUid = intent.getStringExtra("mf_uid");
                    boolean isLocal = intent.getBooleanExtra("mf_is_local", false);
                    // Only results for this event change the entry: not allowed hides it, a member
                    // with a uid gets the enter state, a member without one the create state, and
                    // a non-member the not-member label. A local answer is followed by a server
                    // query whatever its event id.
                    if(confId == eventId) {
                        if(!mMfIsAllow){
                            setConfMfStatus(CONF_MF_HIDE);
                        } else if(mMfIsMember) {
                            if(mMfUid != null){
                                setConfMfStatus(CONF_MF_SHOW_ENTER);
                            } else {
                                setConfMfStatus(CONF_MF_SHOW_CREATE);
                            }
                        } else {
                            setConfMfStatus(CONF_MF_SHOW_NOT_MEMBER);
                        }
                    }
                    if(isLocal) {
                        updateTudouMfStatus(false);
                    }
                } else if ("com.sellelor.uc.action.refreshTudouConfMf".equals(intent.getAction())) {
                    if(mConference != null)
                        TudouManager.getInstance().getConfMf(mInstance, eventId, MyApplication.getInstance().getAppUserId(), mConference.hosterID, false);
                }
            }

        };
        long chatSessionID = getChatSessionID(eventId);
        // The chat session id is split into its high and low 32 bits for the URI;
        // 0x0000000500000007 gives a path ending in "/5/7".
        String msgUri = "gnet://com.sellelor.uc/message/" + (int) (chatSessionID >> 32) + "/" + (int) chatSessionID;
        //订阅消息模块发来的通知，用于更新会议消息模块的界面。
        BroadcastUtil.registerNewMsgReceiver(mInstance, mReceiver, "com.sellelor.uc.action.newmsg", msgUri);

        // Conference broadcasts are filtered by the event id written as a decimal string.
        String subConfUri = eventId + "";
        //订阅会议模块发来的通知
        BroadcastUtil.registerConferenceReceiver(mReceiver, subConfUri);
        BroadcastUtil.registerConfCancelReceiver(mReceiver,  subConfUri);
        BroadcastUtil.registerConfRejectReceiver(mReceiver,  subConfUri);
        BroadcastUtil.registerConfAcceptReceiver(mReceiver,  subConfUri);

        BroadcastUtil.registerReceiver(mReceiver, "com.sellelor.uc.action.ucasReconnect");

        BroadcastUtil.registerRecConfExcludeReceiver(mReceiver, subConfUri);

        BroadcastUtil.registerShareRecConfBroadcast(mReceiver);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.tripRemindChanged");
        filter.addAction("com.sellelor.uc.action.updateTudouConfMf");
        filter.addAction("com.sellelor.uc.action.refreshTudouConfMf");
        BroadcastUtil.registerReceiver(mReceiver, filter);
    }

    /**
     * Values other than the four CONF_MF_* constants leave the entry as it is.
     */
    private void setConfMfStatus(int status) {
        switch (status){
            case CONF_MF_HIDE:
                tudouMfLv.setVisibility(View.GONE);
                break;
            case CONF_MF_SHOW_CREATE:
                tudouMfLv.setVisibility(View.VISIBLE);
                tudouMfTitleTV.setText(getString(R.string.conf_mf_create_label));
                tudouMfTitleTV.setTextColor(getResources().getColor(R.color.white));
                tudouMfIconIV.setImageResource(R.drawable.ts_conf_mf_create_icon);
                break;
            case CONF_MF_SHOW_ENTER:
                tudouMfLv.setVisibility(View.VISIBLE);
                tudouMfTitleTV.setText(getString(R.string.conf_mf_show_label));
                tudouMfTitleTV.setTextColor(getResources().getColor(R.color.white));
                tudouMfIconIV.setImageResource(R.drawable.ts_conf_mf_show_icon);
                break;
            case CONF_MF_SHOW_NOT_MEMBER:
                tudouMfLv.setVisibility(View.VISIBLE);
                tudouMfTitleTV.setText(getString(R.string.conf_mf_not_label));
                tudouMfTitleTV.setTextColor(getResources().getColor(R.color.grape_fruit));
                tudouMfIconIV.setImageResource(R.drawable.ts_conf_mf_not_icon);
                break;
        }
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // After unregistering, mConference and mInstance are set to null, and callbacks that check
        // mInstance skip their work. The progress dialog is dismissed before its reference is
        // dropped, and location updates are stopped.
        skipToMap = false;
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
        // 取消广播订阅
        BroadcastUtil.unregisterReceiver(mReceiver);
        mConference = null;
        mInstance = null;
        dismissProgressDilaog();
        mProgressDialog = null;
        if (mChoosedList != null) {
            mChoosedList.clear();
            mChoosedList = null;
        }

        if (gis != null) {
            gis.stop();
            gis.setLocateListener(null);
        }
        System.gc();
    }

    /**
     * 编辑单次周期会议后，按新的会议ID重新加载；否则重新查询当前会议
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int forwardType = intent.getIntExtra("extra_send_forward_type", -1);
        if (forwardType == 1) {
            LogUtil.i(TAG, "onNewIntent: forwardType EDIT_CONF_REC_THIS...");
            editConfType = -1;
            long id = intent.getLongExtra("extra_event_id", 0);
            // The new id and startTime 0 are also written into the current intent, so later reads
            // of getIntent see the edited occurrence.
            if (id > 0) {
                eventId = id;
                //修改了就是新的开始时间
                startTime = 0;
                getIntent().putExtra("extra_event_id", eventId);
                getIntent().putExtra("extra_conference_start_time", startTime);
                LogUtil.i(TAG, "onNewIntent: forwardType EDIT_CONF_REC_THIS... updateUi");
                updateUi(EVENT_QUERY_CONF_REFRESH_UI);
            }
        } else if(editConfType != 1){
            LogUtil.i(TAG, "onNewIntent: start query...");
            updateUi(EVENT_QUERY_CONF_REFRESH_UI);
        }
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        initContent(mConference);
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onLocateStart() {

    }

    @Override
    public void onLocateOK(BDLocation location) {
        // Opens the map only when goToMap asked for it. skipToMap is cleared first, so later fixes
        // only update curLocation. The route runs from the fix to the conference's coordinates.
        curLocation = location;
        if (curLocation != null) {
            if (skipToMap) {
                skipToMap = false;
                if(popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                LatLng startPoint = new LatLng(curLocation.getLatitude(),
                        curLocation.getLongitude());

                LatLng endPoint = new LatLng(mConference.addressInfoEntity.latitude,
                        mConference.addressInfoEntity.longitude);

                GisUtil.launchBaiduMap(mInstance, startPoint, endPoint);
            }
        }
    }

    /**
     * Locating popup shown by goToMap; either location callback closes it.
     */
    private PopupWindow popupWindow;

    @Override
    public void onLocateFail() {
        // Clears the pending map request and closes the locating popup before the failure toast.
        skipToMap = false;
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        PromptUtil.showToastMessage("定位失败", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 26 comes from the room picker, 33 from the edit screen, and 37 from the location
        // picker used for trip reminders.
        switch (requestCode) {
            case 26: {
                // A null room from the picker clears roomCopySelf, so later start, edit and copy
                // actions carry no room.
                if (resultCode == RESULT_OK) {
                    ConferenceRoomInfo updateRoom = (ConferenceRoomInfo) data.getSerializableExtra("extra_conf_room");
                    //如果设备是空的话就隐藏ui界面
                    if (updateRoom == null) {
                        roomCopySelf = null;
                    }
                }
            }
            break;
            case 33:
                if (resultCode == RESULT_OK) { //返回的新的结果
                    // The new id defaults to -1 when missing, and startTime changes only for
                    // values of 0 or more; both are written back into the intent before the
                    // reload. editConfType is reset whatever the result code.
                    eventId = data.getLongExtra("extra_event_id", -1);
                    getIntent().putExtra("extra_event_id", eventId);
                    long newStartTime = data.getLongExtra("extra_conference_start_time", -1);
                    if (newStartTime >= 0) {
                        startTime = newStartTime;
                        getIntent().putExtra("extra_conference_start_time", startTime);
                    }

                    LogUtil.i(TAG, "edit ok: eventId: " + eventId + " startTime: " + startTime);
                    updateUi(EVENT_QUERY_CONF_REFRESH_UI); //更改了本地的信息，需要重新刷新页面
                    ConferenceRoomInfo updateRoom = (ConferenceRoomInfo) data.getSerializableExtra("extra_conf_room");
                    //如果设备是空的话就隐藏ui界面
                    if (updateRoom == null) {
                        roomCopySelf = null;
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    LogUtil.i(TAG, "edit cancel");
                } else {
                    Toast.makeText(this, getString(R.string.conf_detail_edit_fail), Toast.LENGTH_SHORT).show();
                }
                editConfType = -1;
                break;
            case 37:

                if (resultCode == RESULT_OK) {
                    // The reminder runs from the picked address to the conference's address and
                    // coordinates. When the server's answer has a body it becomes the travel
                    // duration, and then the info is cached and the address row redrawn.
                    final ConfAddress confAddress = (ConfAddress) data.getSerializableExtra("extra_conf_address");
                    LogUtil.i(TAG, "address: " + confAddress.toString());

                    final TripRemindInfo info = new TripRemindInfo();
                    info.originDesc = confAddress.name;
                    info.originLat = confAddress.latitude;
                    info.originLng = confAddress.longitude;
                    info.destDesc = mConference.confAddress;
                    info.destLat = mConference.addressInfoEntity.latitude;
                    info.destLng = mConference.addressInfoEntity.longitude;

                    final PopupWindow pop = PromptUtil.showProgressMsg((Activity) mInstance, getString(R.string.common_waiting_msg));

                    new AsyncTask<Object, Void, ReturnMessage>() {
                        private long evId;
                        private TripRemindInfo info;

                        @Override
                        protected ReturnMessage doInBackground(Object... params) {
                            // The task reads its event id and info from params and keeps them for
                            // onPostExecute.
                            evId = (long) params[0];
                            info = (TripRemindInfo) params[1];
                            return UCConfClient.getInstance().createTripRemind(evId, info);
                        }

                        @Override
                        protected void onPostExecute(ReturnMessage rm) {
                            if (pop != null && mInstance != null && pop.isShowing()) {
                                pop.dismiss();
                            }
                            if (rm != null && rm.isSuccessFul()) {
                                if (rm.body != null) {
                                    info.duration = (long) rm.body;
                                }
                                TripRemindMgr.getInstance().pushRemindInfo(evId, info);
                                updateAddressLv();

                            } else {
                                if (rm != null) {
                                    switch (rm.errorCode) {
                                        // 70002 and 70003 get their own toast and return before
                                        // the generic failure toast.
                                        case 70002:
                                        case 70003:
                                            PromptUtil.showToastMessage(mInstance.getString(R.string.uc_conf_error_conf_started), false);
                                            return;
                                        default:
                                            break;

                                    }
                                }

                                PromptUtil.showToastMessage(mInstance.getString(R.string.common_operate_fail),
                                        false);
                            }
                        }
                    }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mConference.eventID, info);
                }
                break;
            default:
                break;
        }
    }

    private void updateUi(int eventType) {
        // Hides the content so stale data is not shown while the task runs; queryComplete shows it
        // again after a successful reload.
        hideAllView();//获取会议对象也进行隐藏
        new EventTask(eventType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }


    private void showAllView() {
        mContentView.setVisibility(View.VISIBLE);
    }

    private void hideAllView() {
        mContentView.setVisibility(View.GONE);
    }

    private void queryComplete() {
        showAllView(); //显示全部主体ui
    }

    private int getNewFeedBackMsgNum(Conference conf) {
        // Counts this conference's receive/reject messages in state 3; a null conference, a failed
        // query or a non-Integer body gives 0.
        int count = 0;
        if (conf == null) {
            return count;
        }
        long chatSessionID = getChatSessionID(conf.eventID);
        int[] msgStateCondition = {3};
        ReturnMessage rm = AppFactory.getMessageDAO().queryMsgCount(chatSessionID, Constants.CONFMSG_TYPE_RECEIVE_REJECT, 0, 0, msgStateCondition);
        if (rm.isSuccessFul() && rm.body instanceof Integer) {
            count = (Integer) rm.body;
        }
        return count;
    }

    @Override
    public void onClick(View view) {
        // Every branch must reach onClickEventExit so the instrumentation enter and exit stay
        // paired; the chat branch calls it itself before its early return.
        NBSActionInstrumentation.onClickEventEnter(view, this);
        switch (view.getId()) {
            case R.id.conf_password_btn: {
                // Labels and their extras are added in the same order so each label shows its
                // password; the trailing cancel item has no extra. The host gets both passwords,
                // others only the participant one.
                List<Integer> copyMenu = new ArrayList<Integer>();
                List<String> menuExtra = new ArrayList<String>();
                if (mConference.isOwenConf(MyApplication.getInstance().getAppUserId())) {
                    copyMenu.add(R.string.conf_msg_host_pwd_label);
                    copyMenu.add(R.string.conf_msg_part_pwd_label);
                    menuExtra.add("\n" + mConference.hosterPwd);
                    menuExtra.add("\n" + mConference.confPwd);
                } else {
                    copyMenu.add(R.string.conf_msg_part_pwd_label);
                    menuExtra.add("\n" + mConference.confPwd);
                }
                copyMenu.add(R.string.msg_cancel_menu_title);

                PromptUtil.showMsgMenu(getString(R.string.conf_msg_copy_tip), copyMenu, menuExtra, this, new confPassCopyListener(), true);
            }
            break;
            case R.id.common_more_btn: {
                showMorePopupWindow(view);
            }
            break;
            case R.id.conf_member_ly:
                Intent intent = new Intent();
                intent.putExtra("extra_conference", mConference);
                boolean userclickIsHost = mConference.isOwenConf(getRealUserId());
                intent.putExtra("extra_is_host_in_conference", userclickIsHost);
                intent.setClass(this, PartStatusActivity.class);
                startActivity(intent);
                //成员布局显示中，未读标签清零
                if (mPartCountUnread.getVisibility() == View.VISIBLE) {
                    // The badge text is parsed as a number; only a count above zero hides it and
                    // marks the receive/reject messages with state 4.
                    int newMsgNum = StringUtil.parseStringToInt(mPartCountUnread.getText().toString());
                    if (newMsgNum > 0) {
                        mPartCountUnread.setVisibility(View.GONE);
                        new EventTask(EVENT_UPDATE_DB_RECEIVE_REJECT_COUNT).executeOnExecutor(
                                ThreadPool.COMMON_THREAD_POOL);
                    }
                }
                break;
            case R.id.common_share_btn: {
                if (mConference.isCanceled(getRealUserId())) {
                    PromptUtil.showToastMessage(getString(R.string.conf_part_cancle_end_noforward), this, false);
                } else {
                    ThirdPartySharePopWindow sharePopWindow = new ThirdPartySharePopWindow(
                            mInstance,
                            mainLayout,
                            bgTransluteView,
                            R.layout.third_patry_share_layout,
                            mConference, mShareId);

                    // The popup reports a recurring conference turned into a single one; it is
                    // kept for the shareRecConfExclude broadcast.
                    sharePopWindow.setFreshListener(new ThirdPartySharePopWindow.UIFreshListener() {
                        @Override
                        public void RecurrentToSingleListener(Conference conference) {
                            mShareRecConference = new Conference();
                            mShareRecConference = conference;

                        }
                    });
                    sharePopWindow.showPopWindow();

                }
                break;
            }
            case R.id.conf_summary_msg_ly: {
                if (mConference != null) {
                    if (mConference.isCanceled(getRealUserId())) {
                        PromptUtil.showToastMessage(getString(R.string.conf_has_cancle), mInstance, true);
                    } else {
                        // The counter and badge are reset and the summary and document messages
                        // marked with state 4 before the list opens.
                        confSumryNewMsgs = 0;
                        new EventTask(EVENT_UPDATE_DB_CONF_SUMMARY).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        newSummaryNumTv.setVisibility(View.GONE);

                        Intent summaryIntent = new Intent(this, ConfSummaryListActivity.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("extra_conference", mConference);
                        extras.putBoolean("extra_is_recurrent", mConference.isRecurrent);
                        extras.putLong("extra_session_id", getChatSessionID(eventId));
                        summaryIntent.putExtras(extras);
                        startActivity(summaryIntent);
                    }
                }
                break;
            }
            case R.id.conf_msg_chat_ly:

                // Without a discussion id above zero the chat cannot open. A cancelled conference
                // still opens its chat, with noSendMsg set to true.
                if (mConference == null || mConference.relateDiscussionID <= 0) {
                    LogUtil.w(TAG, "msgBtnClick->invalid mConference: %s", mConference);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                //会议讨论组条目点击之后重置新消息数量标签为0
                //查询出来的新消息全部置为已读
                confChatNewMsgs = 0;
                new EventTask(EVENT_UPDATE_DB_CONF_MSG).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                newMsgNumTv.setVisibility(View.GONE);
                boolean noSendMsg = false;
                if (mConference.isCanceled(getRealUserId())) {
                    noSendMsg = true;
                }
                new ConfChatTask(mInstance, mConference, noSendMsg).
                        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case R.id.common_back_btn:
                LogUtil.d(TAG, "cancelCurLoadTask");
                // Cancelling the load runs its onCancelled, which restores the layout, before the
                // page goes back.
                if (curLoadTask != null) {
                    curLoadTask.cancel(true);
                }
                onBackPressed();
                break;
            case R.id.conf_msg_reject_ly:
                rejectConfirm();
                break;
            case R.id.conf_msg_accept_ly:
                startAccept();//异步任务执行查询会议业务处理
                break;
            case R.id.conf_msg_start_conf_button: //开始会议
            {
                UserInfo user = MyApplication.getInstance().getUserInfo();
                // The box option shows when the conference allows a box. Otherwise, with known
                // user info, it shows only when the user's config can use a hardware box and an
                // available box device was found; with no user info it stays shown. Example:
                // isAllowBox false, canHardwareBox true and bExistBox false hide it.
                boolean isHideBox = false; //默认显示
                if (mConference.isAllowBox) { //要显示盒子
                    isHideBox = false;
                } else if (user != null) { //自己的有盒子硬件终端+在线
                    boolean isUseBox = user.config != null && user.config.canHardwareBox() && bExistBox ? true : false;
                    if (!isUseBox) {
                        isHideBox = true;
                    } else {
                        isHideBox = false;
                    }
                }
                confPopup = new CloudConfPopupWindow(mInstance, mainLayout, bgTransluteView, R.layout.join_cloud_conf_start, mConference, isHideBox);
                //将房间信息都注入到弹框中
                confPopup.setRoomInfo(roomCopySelf);
                confPopup.showPopupWindow();
            }
            break;

            case R.id.conf_address_ly:
                onClickAddressLayout();
                break;

            case R.id.conf_hardware_layout:
                Intent hardwareGuideIntent = new Intent(this, ConfHardwareVideoGuideActivity.class);
                if (mConference != null) {

                    // The hardware guide always gets the participant password; the box guide below
                    // gives the host the host password.
                    hardwareGuideIntent.putExtra("extra_hardware_box_pass", mConference.confPwd);
                    hardwareGuideIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(hardwareGuideIntent);
                }
                break;

            case R.id.conf_box_layout:
                Intent boxGuideIntent = new Intent(this, ConfBoxGuideActivity.class);
                if (mConference != null) {
                    int userId = MyApplication.getInstance().getAppUserId();
                    if (mConference.hosterID == userId) {
                        boxGuideIntent.putExtra("extra_hardware_box_pass", mConference.hosterPwd);
                    } else {
                        boxGuideIntent.putExtra("extra_hardware_box_pass", mConference.confPwd);
                    }
                    boxGuideIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(boxGuideIntent);

                }
                break;

            case R.id.conf_attende_select_room_btn:
                // Opens the room picker with the own room and the conference's time range; its
                // answer returns as request 26.
                Intent confRoomIntent = new Intent(this, ConferenceRoomDeviceActivity.class);
                confRoomIntent.putExtra("extra_default_conf_rooms", roomCopySelf);
                confRoomIntent.putExtra("extra_conf_startTime", mConference.startTime);
                confRoomIntent.putExtra("extra_conf_endTime", mConference.endTime);
                confRoomIntent.putExtra("extra_event_id", mConference.eventID);
                confRoomIntent.putExtra("extra_share_id", mShareId);
                confRoomIntent.putExtra("extra_conf_host_id", mConference.hosterID);
                confRoomIntent.putExtra("extra_attendee_update_room", true);
                confRoomIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(confRoomIntent, 26);
                break;
            case R.id.conf_mf_layout:
                // Only members act: a null uid creates the group with every participant's user id,
                // a non-empty uid opens it, and an empty string does nothing.
                if(mMfIsMember) {
                    if(mMfUid == null){
                        List<ConferencePart> partList = mConference.partList;
                        long[] partArray = new long[partList.size()];
                        int index = 0;
                        for (ConferencePart part : partList) {
                            partArray[index++] = part.userID;
                        }
                        TudouManager.getInstance().createConfMf(this, eventId, mConference.confName, mConference.hosterID, partArray);
                    } else if(!TextUtils.isEmpty(mMfUid)) {
                        TudouManager.getInstance().showConfMf(this, mMfUid);
                    }
                }
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Picks the route start: the trip reminder's origin if cached, else the last location fix,
     * else it starts locating and leaves the map to onLocateOK. The GisUtil is created and started
     * once, then reused through requestLocation. Nothing happens when the conference cannot be
     * shown on the map.
     */
    private void goToMap() {
        if (mConference.canGotoBaiDuMap()) {
            TripRemindInfo info = TripRemindMgr.getInstance().getRemindInfo(mConference.eventID);
            if (info != null) {
                LatLng startPoint = new LatLng(info.originLat, info.originLng);

                LatLng endPoint = new LatLng(mConference.addressInfoEntity.latitude,
                        mConference.addressInfoEntity.longitude);

                GisUtil.launchBaiduMap(mInstance, startPoint, endPoint);
            } else if (curLocation != null) {
                LatLng startPoint = new LatLng(curLocation.getLatitude(),
                        curLocation.getLongitude());

                LatLng endPoint = new LatLng(mConference.addressInfoEntity.latitude,
                        mConference.addressInfoEntity.longitude);

                GisUtil.launchBaiduMap(mInstance, startPoint, endPoint);
            } else {
                //尚无定位结果：先启动定位,拿到结果之后进入地图
                skipToMap = true;
                if (gis == null) {
                    gis = new GisUtil(this);
                    gis.setLocateListener(this);
                    gis.start();
                } else {
                    gis.requestLocation();
                }

                popupWindow = PromptUtil.showProgressMsg((Activity) mInstance, "正在定位…");
            }
        }
    }

    /**
     * When no map is possible only a log line is written. Shared schedules and recurring or
     * cancelled conferences go straight to the map. Otherwise, when trip reminders are allowed or
     * the user config is missing, a menu offers the map, setting or cancelling a reminder
     * depending on whether one is cached, and cancel.
     */
    private void onClickAddressLayout() {
        if (!mConference.canGotoBaiDuMap()) {
            LogUtil.w(TAG, "can not go to map");

        } else if (mShareId > 0 || mConference.isRecurrent || mConference.isCanceled(getRealUserId())) {
            goToMap();
        } else {
            UserInfo user = MyApplication.getInstance().getUserInfo();


            if (user == null || user.config == null || user.config.canUserTripRemind()) {
                TripRemindInfo info = TripRemindMgr.getInstance().getRemindInfo(mConference.eventID);

                List<Integer> menuIdList = new ArrayList<Integer>();
                menuIdList.add(R.string.uc_conf_go_to_map);
                if (info == null) {
                    menuIdList.add(R.string.uc_conf_set_trip_remind);
                } else {
                    menuIdList.add(R.string.uc_conf_cancel_trip_remind);
                }
                menuIdList.add(R.string.msg_cancel_menu_title);

                PromptUtil.showMsgMenu(null, menuIdList, mInstance,
                        new OnMenuClickListener() {

                            @Override
                            public void onClick(Dialog dialog, int which) {
                                if (which == R.string.uc_conf_set_trip_remind) {
                                    // The picker opens in reminder mode; its address returns as
                                    // request 37.
                                    Intent addressInt = new Intent(mInstance, ConferenceLocationActivity.class);
                                    addressInt.putExtra("conf_location_remind_action", true);
                                    startActivityForResult(addressInt, 37);
                                } else if (which == R.string.uc_conf_cancel_trip_remind) {
                                    PromptUtil.showAlertMessage(mInstance.getString(R.string.uc_conf_cancel_reminbd_title),
                                            mInstance.getString(R.string.uc_conf_cancel_reminbd_alert),
                                            mInstance, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Confirming shows a waiting popup that
                                                    // cancelTripRemindTask closes when the server
                                                    // answers.
                                                    final PopupWindow pop = PromptUtil.showProgressMsg((Activity) mInstance, getString(R.string.common_waiting_msg));
                                                    cancelTripRemindTask(pop);
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }, true);

                                } else if (which == R.string.uc_conf_go_to_map) {
                                    goToMap();
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            }
                        }, false);
            } else {
                goToMap();
            }
        }
    }

    /**
     * Removes the reminder on the server; on success the cached entry is replaced with null, so
     * updateAddressLv falls back to the plain address.
     */
    private void cancelTripRemindTask(final PopupWindow pop) {
        new AsyncTask<Long, Void, ReturnMessage>() {
            private long evId;

            @Override
            protected ReturnMessage doInBackground(Long... params) {
                evId = params[0];
                return UCConfClient.getInstance().removeTripRemind(evId);
            }

            @Override
            protected void onPostExecute(ReturnMessage rm) {
                if (pop != null && mInstance != null && pop.isShowing()) {
                    pop.dismiss();
                }
                if (rm != null && rm.isSuccessFul()) {
                    TripRemindMgr.getInstance().pushRemindInfo(evId, null);

                    updateAddressLv();

                } else {

                    PromptUtil.showToastMessage(getString(R.string.common_operate_fail),
                            false);
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mConference.eventID);
    }

    //确定信息
    private void rejectConfirm() {
        String tipString;
        // Recurring conferences get their own confirmation text; only the positive button starts
        // the reject task.
        if (mConference.isRecurrent) {
            tipString = getString(R.string.msg_recurrent_conf_reject_confirm);
        } else {
            tipString = getString(R.string.msg_conf_reject_confirm);
        }
        PromptUtil.showAlertMessage(getString(R.string.msg_conf_reject_msg), tipString, mInstance,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //会议拒绝功能
                        startReject();
                    }
                },
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }, true);
    }

    /**
     * Inflates a fresh menu view each time and sets row visibility through updatePopMenuContext
     * before wrapping it in a 140 dp popup. The background drawable together with
     * setOutsideTouchable lets a tap outside close it.
     */
    private void showMorePopupWindow(View v) {
        mPopview = (LinearLayout) getLayoutInflater().inflate(R.layout.conf_calender_more_layout, null);
        editConfText = (TextView) mPopview.findViewById(R.id.edit_conference_txt);
        acceptText = (TextView) mPopview.findViewById(R.id.accept_conference_txt);
        rejectText = (TextView) mPopview.findViewById(R.id.reject_conference_txt);
        deleteConfText = (TextView) mPopview.findViewById(R.id.cancel_conference_txt);
        copyConfText = (TextView) mPopview.findViewById(R.id.copy_conference_txt);
        restartConfTv=(TextView) mPopview.findViewById(R.id.restart_conference_txt);
        updatePopMenuContext();
        morePopWindow = new PopupWindow(mPopview, DimenUtil.dp2px(140), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        morePopWindow.setTouchable(true);
        morePopWindow.setOutsideTouchable(true);
        morePopWindow.setBackgroundDrawable(new ColorDrawable());

        editConfText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                morePopWindow.dismiss();
                // A single conference without a parent is edited directly. Otherwise a menu offers
                // this occurrence, not for virtual conferences, or the whole series, and either
                // choice sets editConfType to 1. Editing the series from a split occurrence first
                // loads its parent through queryConferenceTask.
                if (!mConference.isRecurrent && mConference.parentEventId <= 0) {
                    editConf(0);
                } else {
                    List<Integer> menuIdList = new ArrayList<Integer>();
                    if (!mConference.isVirtual) {
                        menuIdList.add(R.string.conf_period_edit_this);
                    }
                    menuIdList.add(R.string.conf_period_edit_all);
                    menuIdList.add(R.string.msg_cancel_menu_title);
                    PromptUtil.showMsgMenu(mInstance.getString(R.string.conf_period_edit_title), menuIdList, mInstance,
                            new OnMenuClickListener() {
                                @Override
                                public void onClick(Dialog dialog, int which) {
                                    if (which == R.string.conf_period_edit_this) {
                                        editConfType = 1;
                                        editConf(1);
                                    } else if (which == R.string.conf_period_edit_all) {
                                        editConfType = 1;
                                        if (mConference.parentEventId > 0 && !mConference.isRecurrent) {
                                            final PopupWindow pop = PromptUtil.showProgressMsg((Activity) mInstance, getString(R.string.common_waiting_msg));
                                            queryConferenceTask(pop);
                                        } else {
                                            editConf(0);
                                        }

                                    }
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                }
                            }, true);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        deleteConfText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                morePopWindow.dismiss();
                // Same split as for edit: a single conference is confirmed and cancelled with type
                // 0; otherwise the menu maps "this" to type 1 and "all" to type 0, and "this" is
                // not offered for a virtual conference.
                if (!mConference.isRecurrent && mConference.parentEventId <= 0) {
                    PromptUtil.showAlertMessage(mInstance.getString(R.string.conf_detail_cancle_meet),
                            mInstance
                                    .getString(R.string.conf_cancel_common_msg),
                            mInstance, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    startCancel(0);
                                }
                            }, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            }, true);
                } else {
                    List<Integer> menuIdList = new ArrayList<Integer>();
                    if (!mConference.isVirtual) {
                        menuIdList.add(R.string.conf_period_cancel_this);
                    }
                    menuIdList.add(R.string.conf_period_cancel_all);
                    menuIdList.add(R.string.msg_cancel_menu_title);
                    PromptUtil.showMsgMenu(mInstance.getString(R.string.conf_period_cancel_title), menuIdList, mInstance,
                            new OnMenuClickListener() {
                                @Override
                                public void onClick(Dialog dialog, int which) {
                                    if (which == R.string.conf_period_cancel_this) {
                                        startCancel(1);
                                    } else if (which == R.string.conf_period_cancel_all) {
                                        startCancel(0);
                                    }
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                }
                            }, true);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        acceptText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                startAccept();
                updatePopMenuContext();
                morePopWindow.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        rejectText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                rejectConfirm();
                morePopWindow.dismiss();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        restartConfTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Intent intent = new Intent();
                intent.putExtra("extra_share_id", mShareId);
				// A cancelled conference opens the restart screen and the page closes; a recurring
				// one is first moved to the series start with its length kept, changing
				// mConference itself. Example: start 1000, end 4600 and repeatStartTime 500 give
				// start 500 and end 4100. Otherwise the conference opens in edit mode with request
				// 33.
				if(mConference.isCanceled(getRealUserId())){
					//被取消的会议的重启功能
					//周期会议以周期开始时间作为重启后的开始时间
					if(mConference.isRecurrent){
						long during = mConference.endTime - mConference.startTime;
						mConference.startTime  = mConference.recurrentprop.repeatStartTime;
						mConference.endTime = mConference.startTime + during;
					}
					intent.putExtra("extra_conference",mConference);
					intent.putExtra("extra_restart_conf",true);
					intent.setClass(ConferenceMsgActivity.this,AddConferenceActivity.class);
					startActivity(intent);
					ConferenceMsgActivity.this.finish();
				}else{
					intent.putExtra("extra_conference",mConference);
					intent.putExtra("is_edit_mode", true);
					intent.setClass(ConferenceMsgActivity.this,AddConferenceActivity.class);
					startActivityForResult(intent, 33);
				}
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        copyConfText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Intent intent = new Intent();
                intent.putExtra("extra_share_id", mShareId);
                // As with restart, a recurring conference is shifted to the series start with its
                // duration kept, on mConference itself. The own room goes along when present, and
                // the page closes once the copy screen opens.
                if (mConference.isRecurrent ) {
                    long during = mConference.endTime - mConference.startTime;
                    mConference.startTime = mConference.recurrentprop.repeatStartTime;
                    mConference.endTime = mConference.startTime + during;
                    intent.putExtra("extra_conference", mConference);
                } else {
                    intent.putExtra("extra_conference", mConference);
                }
                if (roomCopySelf != null) {
                    intent.putExtra("extra_conf_room", roomCopySelf);
                    intent.putExtra("extra_room_from_conf_msg", true);
                }
                intent.putExtra("extra_copy_conf", true);
                intent.setClass(ConferenceMsgActivity.this, AddConferenceActivity.class);
                startActivity(intent);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        morePopWindow.showAsDropDown(v, DimenUtil.dp2px(-85), DimenUtil.dp2px(10));
    }

    /**
     * Loads a split occurrence's parent from the local DAO, else the server's first entry, which
     * is placed into body. On success it is kept in parentCycleConf and the series edit opens; on
     * failure only the popup is closed.
     */
    private void queryConferenceTask(final PopupWindow pop) {
        new AsyncTask<Void, Void, ReturnMessage>() {
            @Override
            protected ReturnMessage doInBackground(Void... params) {
                ReturnMessage rm = AppFactory.getConferenceDAO().queryConference(mConference.parentEventId, 0L);
                if (rm == null || !rm.isSuccessFul() || rm.body == null) {
                    rm = ConfCalendarMgr.getInstance().requestConferenceInfoById(mShareId, 0, 0, mConference.parentEventId);
                    if (rm.isSuccessFul()) {
                        List<Conference> confList = (List<Conference>) rm.body;
                        if (confList != null && confList.size() > 0) {
                            rm.body = confList.get(0);
                        } else {
                            rm.errorCode = -1;
                        }
                    }
                }

                return rm;
            }

            @Override
            protected void onPostExecute(ReturnMessage rm) {
                if (pop != null && mInstance != null && pop.isShowing()) {
                    pop.dismiss();
                }
                if (rm != null && rm.isSuccessFul()) {
                    parentCycleConf = (Conference) rm.body;
                    editConf(0);
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * For type 0 on a conference with a parent, parentCycleConf is sent if loaded, else the
     * conference itself. The own room is attached only when valid and when the conference has no
     * parent or no parent was loaded. parentCycleConf is cleared so the next series edit reloads
     * it. Example: "edit this" on a split occurrence calls editConf(1); as the occurrence is not
     * recurring, it is sent itself with edit_type 0.
     */
    private void editConf(int editType) {

        Intent intent = new Intent();
        intent.putExtra("extra_share_id", mShareId);
        if (mConference.parentEventId > 0 && editType == 0) {
            if (parentCycleConf != null) {
                intent.putExtra("extra_conference", parentCycleConf);
            } else {
                editType = 0;
                intent.putExtra("extra_conference", mConference);
            }

        } else {
            intent.putExtra("extra_conference", mConference);
        }
        if (roomCopySelf != null && !ConferenceRoomInfo.isRoomInValid(roomCopySelf) &&
                (mConference.parentEventId == 0 || parentCycleConf == null)) {
            intent.putExtra("extra_conf_room", roomCopySelf);
            intent.putExtra("extra_room_from_conf_msg", true);
        }
        parentCycleConf = null;
        if (!mConference.isRecurrent) //这里设置的是普通会议的逻辑
        {
            editType = 0;
        }

        intent.putExtra("is_edit_mode", true);
        // 将编辑模式传递过去
        intent.putExtra("edit_type", editType);
        intent.setClass(this, AddConferenceActivity.class);
        startActivityForResult(intent, 33);
    }

    // 长按复制文本框内文字
    @Override
    public boolean onLongClick(View v) {
        // Returns true only when a copy dialog was shown, which consumes the long press; with no
        // conference loaded it returns false.
        NBSActionInstrumentation.onLongClickEventEnter(v, this);
        LogUtil.d(TAG, "onLongClick->v.id = %d", v.getId());
        boolean consumed = false;
        switch (v.getId()) {
            case R.id.conf_address_ly:
                if (mConference == null)
                    break;
                PromptUtil.showCopyDialog(mInstance, getString(R.string.conf_msg_is_copy_address), mConference.confAddress, mConference.confAddress);
                consumed = true;
                break;
            case R.id.conf_msg_host_pwd:
                if (mConference == null)
                    break;
                PromptUtil.showCopyDialog(mInstance, getString(R.string.conf_msg_is_copy_host_pwd), mConference.hosterPwd, mConference.hosterPwd);
                consumed = true;
                break;
            case R.id.conf_msg_part_pwd:
                if (mConference == null)
                    break;
                PromptUtil.showCopyDialog(mInstance, getString(R.string.conf_msg_is_copy_part_pwd), mConference.confPwd, mConference.confPwd);
                consumed = true;
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onLongClickEventExit();
        return consumed;
    }

    /**
     * Copies the chosen password to the clipboard and shows a toast; the cancel item only closes
     * the dialog.
     */
    private class confPassCopyListener implements OnMenuClickListener {

        @Override
        public void onClick(Dialog dialog, int which) {
            if (which == R.string.conf_msg_host_pwd_label) {
                DeviceUtil.copyTextToClipboard(mConference.hosterPwd);
                PromptUtil.showToastMessage(getString(R.string.common_copy_success_msg), appContext, false);
            } else if (which == R.string.conf_msg_part_pwd_label) {
                DeviceUtil.copyTextToClipboard(mConference.confPwd);
                PromptUtil.showToastMessage(getString(R.string.common_copy_success_msg), appContext, false);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }

    public void initContent(Conference conf) {

    }

    /**
     * Start time of the occurrence shown, read from the intent and passed to the local lookup; it
     * is reset to 0 whenever the page moves to a new event id after an edit or split.
     */
    private long startTime;

    /**
     * Only messages not sent by this user raise the counter; a null message is logged and ignored.
     * updateconfSummaryContent below follows the same rule.
     */
    public void updateChatMsgContent(Message lastMsg) {
        if (lastMsg == null) {
            LogUtil.i(TAG, "updateContent->invalid param lastMsg null");
        } else if (!lastMsg.isFromMe()) {
            confChatNewMsgs++;
        }
    }

    public void updateconfSummaryContent(Message lastMsg) {
        if (lastMsg == null) {
            LogUtil.i(TAG, "updateContent->invalid param lastMsg null");
        } else if (!lastMsg.isFromMe()) {
            confSumryNewMsgs++;
        }
    }

    private void hideRejectAcceptView(boolean isAccept) {

        // Both answer buttons are hidden whichever answer succeeded; the reload that follows shows
        // the state label.
        rejectLayout.setVisibility(View.GONE);
        acceptLayout.setVisibility(View.GONE);

    }

    private void showProgressDialog() {
        // Dismisses any showing dialog before calling show again.
        dismissProgressDilaog();
        mProgressDialog.show();
    }

    private void dismissProgressDilaog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void setStatusBarBg(Activity activity) {
        ViewUtil.setStatusBarBg(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 查询讨论组与会议概要的消息数量。
     */
    class DataLoadTask extends AsyncTask<Long, ReturnMessage, ReturnMessage> {

        @Override
        protected ReturnMessage doInBackground(Long... params) {
            ReturnMessage confChatRm;
            if (params != null && params.length > 0) {
                // Both counts cover messages in state 3 of the given chat session: chat types, and
                // summary plus document types. They are published together and applied in
                // onProgressUpdate; without a session id the result is a ReturnMessage built with
                // 101.
                long chatSessionID = params[0];
                ReturnMessage confSummaryRm;

                int[] msgStateCondition = {3};
                confChatRm = SessionMgr.getInstance().getMsgCount(chatSessionID, Constants.CONFMSG_TYPE_CHAT, 0, 0,
                        msgStateCondition);
                confSummaryRm = SessionMgr.getInstance().getMsgCount(chatSessionID,
                        ArrayUtils.addAll(Constants.CONFMSG_TYPE_CONF_SUMMARY, Constants.CONFMSG_DOC), 0, 0,
                        msgStateCondition);
                publishProgress(confChatRm, confSummaryRm);
            } else {
                LogUtil.e(TAG, "doInBackground->invalid param null");
                confChatRm = new ReturnMessage(101);
            }
            return confChatRm;
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {

            // Bodies are cast to Integer; a failed count leaves its counter unchanged.
            if (values[0] != null && values[0].isSuccessFul()) {
                confChatNewMsgs = (Integer) values[0].body;
            }
            if (values[1] != null && values[1].isSuccessFul()) {
                confSumryNewMsgs = (Integer) values[1].body;
            }

            super.onProgressUpdate(values);
        }

    }

}
