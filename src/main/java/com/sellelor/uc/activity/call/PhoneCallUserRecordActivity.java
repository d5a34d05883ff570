/*
 * Shows one caller's call history: a header with their name, avatar and dial rows sits above a
 * pull-to-refresh list of their call records. The launching intent carries a CallRecord under
 * "extra_data". Once the window is attached, initData uses that record's type to choose a contact
 * lookup and starts loading the first page of records. All background work runs through
 * UserRecordAsyncTask, whose taskType picks both the query in doInBackground and the main-thread
 * handler in onPostExecute. Older pages load on pull-up, keyed by timestamp, and a broadcast
 * receiver puts matching new records on top of the list.
 */
package com.sellelor.uc.activity.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.CircleImageView;
import com.sellelor.uc.biz.call.CallManager;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.call.LocalAddrCheckTask;
import com.sellelor.uc.biz.call.PBXCallUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * Acts as its own click handler, per-record button handler and pull-to-refresh handler, so every
 * header row, title-bar button and list gesture is routed to methods of this class.
 */
@NBSInstrumented
public class PhoneCallUserRecordActivity extends BaseActivity
        implements View.OnClickListener, UserCallRecordAdapter.OnRecordBtnClickListener,
        PullToRefreshBase.OnRefreshListener2 {
    private static final String TAG = "PhoneCallUserRecordActivity";

    /**
     * Task type codes; each value needs a case in doInBackground, which chooses the query, and in
     * onPostExecute, which chooses the result handler, or it falls to the default and its result
     * is ignored.
     */
    private static final int TASK_TYPE_RECORDS_INIT = 0;
    private static final int TASK_TYPE_RECORDS_HISTORY = 1;
    private static final int TASK_TYPE_LOAD_CONTACTER = 2;
    private static final int TASK_TYPE_LOAD_PHONECONTACTER_BYNUM = 3;
    private static final int TASK_TYPE_LOAD_PHONECONTACTER_BYRECORD = 4;

    /**
     * Passed to AddPhoneAddrMenu; onActivityResult matches the same value to recheck the number in
     * the phone book.
     */
    private static final int REQUESTCODE_ADD_LOCALCONTACTER = 2;

    public NBSTraceUnit _nbs_trace;

    private CircleImageView userAvatarIV;
    private TextView avatarColorTV;

    private TextView userNameTV;

    private View callTangArea;

    private View callMobileArea;
    private TextView callMobileTV;

    private View callPBXArea;

    private View callWorkArea;
    private TextView callWorkTV;
    private TextView callPBXTV;

    private ImageView backBtn;
    private TextView titleTV;

    private Button phoneAddBtn;

    private ListView userRecordsLV;
    private PullToRefreshListView pullView;
    private View headerBar;
    private UserCallRecordAdapter adapter;
    private TextView callMobileLabel;
    private TextView callWorkLabel;
    private TextView callPBXLabel;

    /**
     * Set in onCreate and cleared in onDestroy; async callbacks test it for null so they skip all
     * UI work once the activity is gone.
     */
    private Context instance;
    /**
     * The record from the intent; its userId and contactType key every records query and the
     * broadcast filter, and its phoneNumber feeds the add menu and the number recheck.
     */
    private CallRecord extraRecord;
    /**
     * Filled only by onContacterLoad after a successful TASK_TYPE_LOAD_CONTACTER; the Tang call
     * button passes it on.
     */
    private Contacter contacter;
    private BroadcastReceiver receiver;

    /**
     * Set by either phone-book result handler when the lookup finds an entry.
     */
    private PhoneContacter phoneContacter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        LogUtil.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since every widget lookup below depends on it.
        setContentView(R.layout.call_user_records);

        // init data
        this.instance = this;

        // initView must run before initListener, which attaches listeners to the fields it fills;
        // data loading waits until onAttachedToWindow.
        initView();
        initListener();
        initReceiver();
   		NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        // initialize widgets
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        phoneAddBtn = (Button) findViewById(R.id.common_complete_btn);
        pullView = (PullToRefreshListView) findViewById(R.id.call_user_record_listview);
        // The adapter and header go on the inner ListView; pullView itself only drives the refresh
        // gestures and spinner.
        userRecordsLV = pullView.getRefreshableView();
        // Inflated with no parent and then added as a list header, so the contact info scrolls
        // together with the records.
        headerBar = LayoutInflater.from(this).inflate(R.layout.call_user_records_header, null);

        userAvatarIV = (CircleImageView) headerBar.findViewById(R.id.call_user_info_avatar_iv);
        avatarColorTV = (TextView) headerBar.findViewById(R.id.call_user_info_avatarname_tv);

        userNameTV = (TextView) headerBar.findViewById(R.id.call_user_info_name_tv);

        callTangArea = headerBar.findViewById(R.id.call_user_tang_area);

        callPBXArea = headerBar.findViewById(R.id.call_user_pbx_area);
        callMobileArea = headerBar.findViewById(R.id.call_user_mobile_area);
        callWorkArea = headerBar.findViewById(R.id.call_user_workphone_area);

        callWorkTV = (TextView) headerBar.findViewById(R.id.call_user_work_number_tv);
        callPBXTV = (TextView) headerBar.findViewById(R.id.call_user_pbx_number_tv);
        callMobileTV = (TextView) headerBar.findViewById(R.id.call_user_mobile_number_tv);

        callWorkLabel = (TextView) headerBar.findViewById(R.id.call_user_work_number_label);
        callMobileLabel = (TextView) headerBar.findViewById(R.id.call_user_mobile_number_label);
        callPBXLabel = (TextView) headerBar.findViewById(R.id.call_user_pbx_number_label);

        // The header is added here, before initData sets the adapter on the same ListView.
        userRecordsLV.addHeaderView(headerBar);

        // set visibility
        callTangArea.setVisibility(View.GONE);

        callPBXArea.setVisibility(View.GONE);

        callWorkArea.setVisibility(View.GONE);
        backBtn.setVisibility(View.VISIBLE);
        titleTV.setText(R.string.phone_call_user_records_title);
        // The title text is set but the view is kept invisible.
        titleTV.setVisibility(View.INVISIBLE);

        phoneAddBtn.setText(R.string.common_add_btn_title);
    }

    private void initListener() {
        backBtn.setOnClickListener(this);

        userAvatarIV.setOnClickListener(this);
        callTangArea.setOnClickListener(this);

        callMobileArea.setOnClickListener(this);
        callPBXArea.setOnClickListener(this);

        phoneAddBtn.setOnClickListener(this);

        // Both pull directions report here, but only pull-up loads anything.
        pullView.setOnRefreshListener(this);

        callWorkArea.setOnClickListener(this);
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "initReceiver->action: %s", intent.getAction());
                // A new call record broadcast for this user is put at the top of the list.
                if ("com.sellelor.uc.action.newCallRecord".equalsIgnoreCase(intent.getAction())) {
                    CallRecord record = (CallRecord) intent
                            .getSerializableExtra("extra_data");
                    // A record is inserted only if both userId and contactType equal those of
                    // extraRecord, so records for another person, or for the same id under another
                    // contact type, are ignored.
                    if (null != record && null != extraRecord && record.userId == extraRecord.userId
                            && record.contactType == extraRecord.contactType) {
                        // Index 0 keeps the newest record first, matching the list order that
                        // pull-up relies on when it reads the last item as the oldest.
                        adapter.insert(record, 0);
                    }
                }
            }
        };
        // Registered once per activity instance and unregistered in onDestroy.
        BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.newCallRecord");
    }

    private void initData() {
        // The adapter is created here rather than in onCreate, so list updates only happen after
        // the window is attached.
        adapter = new UserCallRecordAdapter(instance, this);
        userRecordsLV.setAdapter(adapter);

        final Intent intent = getIntent();
        extraRecord = (CallRecord) intent.getSerializableExtra("extra_data");
        // Without a record there is nothing to key queries on, so the screen closes without
        // starting any task.
        if (null == extraRecord) {
            LogUtil.e(TAG, "initData->invalid param of record null");
            finish();
        } else {
            userNameTV.setText(extraRecord.userName);

            // Chooses the lookup from the record type: an unknown number shows the raw number and
            // searches by number; a UC record may show the Tang row and loads a contact card by
            // userId; any other record shows the number and searches the phone book from the
            // record.
            if (extraRecord.isUnknownNumberRecord()) {
                this.callMobileTV.setText(extraRecord.phoneNumber);
                executeTask(TASK_TYPE_LOAD_PHONECONTACTER_BYNUM, extraRecord);
            } else if (extraRecord.isUCAddrRecord()) {
                if (PBXCallUtil.canUseTangCall()) {
                    callTangArea.setVisibility(View.VISIBLE);
                }
                executeTask(TASK_TYPE_LOAD_CONTACTER, extraRecord.userId);
            } else {
                this.callMobileTV.setText(extraRecord.phoneNumber);
                executeTask(TASK_TYPE_LOAD_PHONECONTACTER_BYRECORD, extraRecord);
            }
            // The first page loads for every record type, alongside the contact lookup; the two
            // results update different views, so they may arrive in either order.
            executeTask(TASK_TYPE_RECORDS_INIT, extraRecord.userId, extraRecord.contactType);
        }
    }

    @Override
    protected void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        LogUtil.i(TAG, "onStart");
        super.onStart();
   		NBSAppInstrumentation.activityStartEndIns();
    }

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Data loading starts here, after the window is attached, not in onCreate.
		initData();
	}

    @Override
    protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        LogUtil.i(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        BroadcastUtil.unregisterReceiver(receiver);
        // Cancels the tasks that UserRecordAsyncTask registered through addTask; their onCancelled
        // callbacks then run instead of onPostExecute.
        cancelAllTasks();

        if (adapter != null) {
            adapter.recycle();
            adapter = null;
        }

        pullView = null;
        userRecordsLV = null;
        // Clearing instance makes any onPostExecute or number-check callback that is already in
        // flight skip its handler.
        instance = null;
        super.onDestroy();
    }

	@Override
    public void onClick(View v) {
    	NBSActionInstrumentation.onClickEventEnter(v, this);
        final int id = v.getId();
        LogUtil.i(TAG, "onClick->v.id = %d", id);
        // The avatar opens a contact card only for UC records with a positive userId; taps on
        // other avatars do nothing.
        if (id == R.id.call_user_info_avatar_iv) {
            if (extraRecord.userId > 0 && extraRecord.isUCAddrRecord()) {
                IntentUtil.showContacterCard(instance,
                        extraRecord.userId,
                        0L);
            }
        } else if (id == R.id.call_user_mobile_area) {
            // Dials whatever the mobile row currently shows: the record's phoneNumber, or the
            // contact's mobile tag once onContacterLoad has replaced it.
            String phoneNumber = this.callMobileTV.getText().toString();
            DeviceUtil.dialNumber(this, phoneNumber);

        } else if (id == R.id.call_user_pbx_area) {
        } else if (id == R.id.call_user_tang_area) {
            TangCallUtil.startTangSingleCall(this, contacter);
        } else if (id == R.id.call_user_workphone_area) {
        } else if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_complete_btn) {
            // Opens the add menu with the record's number and REQUESTCODE_ADD_LOCALCONTACTER, so
            // its outcome returns through onActivityResult.
            new AddPhoneAddrMenu(this, extraRecord.phoneNumber, null, true, REQUESTCODE_ADD_LOCALCONTACTER).show();
        }
    	NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onRecordBtnClick(View v, int position) {
        LogUtil.i(TAG, "onRecordBtnClick->position = %d", position);
        // The position comes from the adapter's button callback; a null item is logged and nothing
        // opens.
        CallRecord item = adapter.getItem(position);
        if (null == item) {
            LogUtil.e(TAG, "onRecordBtnClick->invalid item null at pos: %d", position);
        } else {
            // go to sound records activity
            Intent intent = new Intent(instance, CallSoundRecordsActivity.class);
            intent.putExtra("extra_data", item);
            startActivity(intent);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // The timestamp stays 0 when the list is empty; otherwise, if the last shown record has
        // timestamp T, the next query asks for up to 15 records keyed from T.
        long lastItemTimestamp = 0;
        CallRecord lastItem = adapter.getLastItem();
        if (null != lastItem) {
            lastItemTimestamp = lastItem.timestamp;
        }
        LogUtil.i(TAG, "onPullUpToRefresh->lastItemTimestamp = %d", lastItemTimestamp);

        // The parameter order userId, contactType, timestamp must match param[0], param[1] and
        // param[2] as read in doInBackground.
        executeTask(TASK_TYPE_RECORDS_HISTORY, extraRecord.userId, extraRecord.contactType, lastItemTimestamp);
    }

    public void onContacterLoad(Contacter contacter) {
        // A null contact is ignored, leaving the header as initData set it.
        if (null != contacter) {
            this.contacter = contacter;
            // init call button and phone
            CustomTag mobileTag = contacter.detail.getCustomTag("tag_u_mobile");
            // The mobile row shows only for a non-empty tag value; a missing tag or an empty value
            // such as "" hides it.
            if (null != mobileTag && !TextUtils.isEmpty(mobileTag.tagValue)) {
                LogUtil.i(TAG, "mobileTag: " + mobileTag.tagValue);
                callMobileArea.setVisibility(View.VISIBLE);
                callMobileTV.setText(mobileTag.tagValue);
            } else {
                callMobileArea.setVisibility(View.GONE);
            }

            // set contacter avatar
            AvatarUtil.setContacterAvatar(userAvatarIV, null,
                    contacter.avatarUrl);

            CustomTag pbxTag = null;
            if (null != pbxTag && !TextUtils.isEmpty(pbxTag.tagValue)) {
                LogUtil.i(TAG, "pbxTag: " + pbxTag.tagValue);
                callPBXArea.setVisibility(View.VISIBLE);
                callPBXLabel.setText(pbxTag.tagName);
                callPBXTV.setText(pbxTag.tagValue);
            } else {
                callPBXArea.setVisibility(View.GONE);
            }

            // Unlike the mobile row, the work row also takes its label from the tag's tagName.
            CustomTag uWorkTag = contacter.detail.getCustomTag("tag_u_phone");
            if (null != uWorkTag && !TextUtils.isEmpty(uWorkTag.tagValue)) {
                LogUtil.i(TAG, "workTag: " + uWorkTag.tagValue);
                callWorkArea.setVisibility(View.VISIBLE);
                callWorkLabel.setText(uWorkTag.tagName);
                callWorkTV.setText(uWorkTag.tagValue);
            } else {
                callWorkArea.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check phone-mapping for unknown-record
        if (requestCode == REQUESTCODE_ADD_LOCALCONTACTER) {
            LogUtil.i(TAG, "onActivityResult->start check phoneNumber = %s", extraRecord.phoneNumber);
            executeNumberCheckTask(extraRecord.phoneNumber);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void executeNumberCheckTask(String phoneNumber) {
        // This task is not registered through addTask, so cancelAllTasks does not stop it; the
        // instance check below keeps it away from a destroyed activity.
        new LocalAddrCheckTask(new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage rm) {
                if (null != instance) {
                    if (rm.isSuccessFul()) {
                        // A hit reuses the by-number handler, which renames the header from the
                        // phone book and hides the add button.
                        handlePhoneContacterByNumResult(rm);
                    } else {
                        LogUtil.i(TAG, "executeNumberCheckTask->invalid reuslt: %d", rm.errorCode);
                    }
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, phoneNumber);
    }

    private void executeTask(int taskType, Object... params) {
        // Every task shares ThreadPool.COMMON_THREAD_POOL; the varargs are boxed, so the casts in
        // doInBackground depend on the caller's argument types.
        new UserRecordAsyncTask(taskType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
    }

    private void handleInitResult(ReturnMessage rm) {
        // A first page replaces the whole data set, while error code 158 is only logged, as the
        // log text says, without surfacing an error.
        if (rm.isSuccessFul()) {
            adapter.setDataSet((List<CallRecord>) rm.body);
        } else if (rm.errorCode == 158) {
            LogUtil.i(TAG, "handleInitResult->no data can load");
        } else {
            ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
        }
    }

    /**
     * History pages are appended after the current items; here every failure, 158 included, goes
     * to ErrorHandler.
     */
    private void handleHistoryResult(ReturnMessage rm) {
        if (rm.isSuccessFul()) {
            adapter.addAll((List<CallRecord>) rm.body);
        } else {
            ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
        }
    }

    private void handleContacterResult(ReturnMessage rm) {
        if (rm.isSuccessFul()) {
            onContacterLoad((Contacter) rm.body);
        } else {
            // A failed card load is only logged; the header keeps the record's name and the mobile
            // row keeps its initial state.
            LogUtil.w(TAG, "handleContacterResult->failure, errorCode = %d", rm.errorCode);
        }
    }

    /**
     * handle phoneContacter found by number
     */
    private void handlePhoneContacterByNumResult(ReturnMessage rm) {
        // Found by number: the header name switches to the phone-book display name, the avatar is
        // set, and the add button is hidden; a miss leaves all of these unchanged.
        if (rm.isSuccessFul()) {
            phoneContacter = (PhoneContacter) rm.body;
            userNameTV.setText(phoneContacter.getDisplayName());
            AvatarUtil.setPhoneContacterAvatar(userAvatarIV, avatarColorTV, phoneContacter);
            phoneAddBtn.setVisibility(View.GONE);
        }
    }

    /**
     * handle phoneContacter found by record
     */
    private void handlePhoneContacterByRecordResult(ReturnMessage rm) {
        // Found by record: only the avatar changes, and the name stays the record's userName.
        if (rm.isSuccessFul()) {
            phoneContacter = (PhoneContacter) rm.body;
            AvatarUtil.setPhoneContacterAvatar(userAvatarIV, avatarColorTV, phoneContacter);
        } else {
            LogUtil.w(TAG, "handlePhoneContacterByRecordResult->errorCode = %d", rm.errorCode);
        }
    }

    /**
     * One task type per instance; the same class serves record pages, contact cards and phone-book
     * lookups.
     */
    class UserRecordAsyncTask extends AsyncTask<Object, Integer, ReturnMessage> {
        private int taskType;

        public UserRecordAsyncTask(int taskType) {
            super();
            this.taskType = taskType;
        }

        @Override
        protected void onPreExecute() {
            // addTask lets cancelAllTasks stop this task in onDestroy; removeTask runs in both
            // onPostExecute and onCancelled to undo it.
            addTask(this);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            // Removal happens before the instance check, so a task that finishes after destroy is
            // still untracked.
            removeTask(this);
            if (null != instance) {
                switch (taskType) {
                    case TASK_TYPE_RECORDS_INIT:
                        handleInitResult(rm);
                        break;

                    case TASK_TYPE_RECORDS_HISTORY:
                        handleHistoryResult(rm);
                        break;

                    case TASK_TYPE_LOAD_CONTACTER:
                        handleContacterResult(rm);
                        break;

                    case TASK_TYPE_LOAD_PHONECONTACTER_BYNUM:
                        handlePhoneContacterByNumResult(rm);
                        break;
                    case TASK_TYPE_LOAD_PHONECONTACTER_BYRECORD:
                        handlePhoneContacterByRecordResult(rm);
                        break;
                }

                // This runs after every task type, so any finished task, not only a history load,
                // ends a refresh spinner that is still showing.
                restorePullUI();
                super.onPostExecute(rm);
            }
        }

        @Override
        protected void onCancelled() {
            removeTask(this);
            // A cancelled task must still end the spinner; restorePullUI checks pullView for null
            // because onDestroy clears it.
            restorePullUI();
            super.onCancelled();
        }

        @Override
        protected ReturnMessage doInBackground(Object... param) {
            ReturnMessage rm = null;
            switch (this.taskType) {
                case TASK_TYPE_RECORDS_INIT:
                    if (null != param && param.length >= 2) {
                        // The first page starts at offset 0 with size 15; casting Object to int
                        // requires boxed Integer values, so passing a Long here would throw
                        // ClassCastException.
                        rm = CallManager.getInstance().getCallRecordsByUserName((int) param[0], (int) param[1],
                                0, 15);
                    } else {
                        LogUtil.e(TAG, "recordTask->invalid params empty");
                        // Missing parameters produce a message with error code 101, which then
                        // reaches the same handler as a real result.
                        rm = new ReturnMessage(101);
                    }
                    break;
                case TASK_TYPE_RECORDS_HISTORY:
                    if (null != param && param.length >= 3) {
                        // param[2] must be a boxed Long; onPullUpToRefresh ensures this by passing
                        // a long variable.
                        rm = CallManager.getInstance().getCallRecordsByUserName((int) param[0], (int) param[1],
                                (long) param[2], 15);
                    } else {
                        LogUtil.e(TAG, "recordTask->invalid params empty");
                        rm = new ReturnMessage(101);
                    }
                    break;
                case TASK_TYPE_LOAD_CONTACTER:
                    if (null != param && param.length >= 1) {
                        // The card is first requested with true; on failure it is requested again
                        // with false, and that second result is returned whether it succeeds or
                        // not.
                        rm = ContacterMgr.getInstance().getContacterCard((int) param[0], true);
                        if (!rm.isSuccessFul()) {
                            rm = ContacterMgr.getInstance().getContacterCard((int) param[0], false);
                        }
                    } else {
                        LogUtil.e(TAG, "recordTask->invalid params empty");
                        rm = new ReturnMessage(101);
                    }
                    break;
                // get phone contacter info
                case TASK_TYPE_LOAD_PHONECONTACTER_BYNUM:
                // Both phone-book task types share this lookup and differ only in their result
                // handlers.
                case TASK_TYPE_LOAD_PHONECONTACTER_BYRECORD:
                    if (null != param && param.length >= 1) {
                        PhoneContacter phoneContacter = null;
                        CallRecord record = (CallRecord) param[0];
                        // Local-address records look up the phone-book entry by raw id, taken from
                        // userId; other records look up by phoneNumber.
                        if (record.isLocalAddrRecord()) {
                            phoneContacter = PhoneBookMgr.getInstance().getPhoneDataByRawId(instance, String.valueOf(record.userId));
                        } else {
                            phoneContacter = PhoneBookMgr.getInstance().getDataByPhoneNum(record.phoneNumber);
                        }
                        if (null != phoneContacter) {
                            // A found entry is returned as the message body with code 0; a miss
                            // yields code -1, which the handlers treat as a failure.
                            rm = new ReturnMessage(0, null, phoneContacter);
                        } else {
                            rm = new ReturnMessage(-1);
                        }
                    } else {
                        LogUtil.e(TAG, "recordTask->invalid params empty");
                        rm = new ReturnMessage(101);
                    }
                    break;
                default:
                    // An unmatched type returns code -1 and no handler case runs for it in
                    // onPostExecute.
                    LogUtil.w(TAG, "recordTask->unknown task type: %d", taskType);
                    rm = new ReturnMessage(-1);
                    break;
            }

            return rm;
        }

        private void restorePullUI() {
            if (null != pullView && pullView.isRefreshing()) {
                pullView.onRefreshComplete();
            }
        }
    }

	/**
	 * The key, restart and resume overrides only wrap the super calls with NBS instrumentation
	 * hooks and add no behavior of their own.
	 */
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
    protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
   		NBSAppInstrumentation.activityResumeEndIns();
    }
}
