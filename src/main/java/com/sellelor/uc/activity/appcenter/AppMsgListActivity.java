/*
 * Shows one session's message list and keeps it in step with local storage and with broadcasts.
 * Stored messages go into an AppMsgListAdapter, older history is paged in when the user scrolls to
 * the top, and new messages, acknowledgements, refresh requests and workflow (OA) status changes
 * arrive through a BroadcastReceiver. DataLoadTask and OAStatusTask do their database and network
 * work on background threads and hand results back to the adapter on the main thread. OA status
 * changes are applied to the message content, written to the database and reported through
 * UCClient, while a Handler loop redraws the progress of any action still running. The bottom chat
 * bar is shown only when the session's app info grants full permission and allows sending.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.external.common.FSBitmapDownloader;
import com.sellelor.external.common.FSDownloader;
import com.sellelor.external.touchgallery.TouchView.UrlTouchImageView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.ChatActionBar;
import com.sellelor.uc.activity.chat.ChatMediaPanel;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.ClearLastDraftListener;
import com.sellelor.uc.activity.chat.SmileyPanel;
import com.sellelor.uc.activity.chat.task.QueryNewMsgNumTask;
import com.sellelor.uc.activity.contact.AppLogoTask;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.adapter.AppMsgListAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.ChoiceWindow;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.EditTextWindow;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.msgmgr.ComplexViewEngine;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.OaActionHelper;
import com.sellelor.uc.biz.msgmgr.OaActionHelper.ActionState;
import com.sellelor.uc.biz.msgmgr.OaActionHelper.IOaActionListener;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.APIControlMessageId;
import com.sellelor.uc.thrift.APIFileDetailType;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.APIMessageType;
import com.sellelor.uc.thrift.APIOAContent;
import com.sellelor.uc.thrift.APIOAStatusChangeContent;
import com.sellelor.uc.thrift.AckMessageID;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is built with this activity as its image-click and OA-action listener, so image
 * taps, OA state changes and extra-action requests from list rows all come back into the methods
 * below.
 */
@NBSInstrumented
public class AppMsgListActivity extends BaseActivity implements View.OnClickListener, OnScrollListener, ImageClickListener, OaActionHelper.IOaActionListener {
    private static final String TAG = AppMsgListActivity.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;

    Context instance;
    ListView appMsgLV;
    AppMsgTransceiver chatTran;
    AppMsgOperation msgOperation;
    /**
     * Page number passed to the initial local load; a refresh broadcast sets it back to 1 before
     * reloading.
     */
    int curPage = 1;

    AppMsgListAdapter adapter;

    /**
     * Packs two values: onNewIntent takes the high 32 bits as the conversation type, and the
     * receiver URI may also use the low 32 bits.
     */
    long chatSessionID;
    int conversation;
    /**
     * Chooses the text of the clear-messages dialog and the shape of the receiver URI built in
     * registerNewMsgReceiver.
     */
    int conversationType;
    int curPosition;

    ImageView backBtn;
    TextView titleTV;

    CommonDateLineText dateLineBar;
    /**
     * True while list position 0 is on screen; that position is the loading header, so this means
     * the user has reached the top.
     */
    boolean isFirstRow;

    /**
     * Delay in milliseconds between two redraws of an OA action's progress in updateOaLoading; it
     * shares the value 100 with UPDATE_OA_LOADING, but the two are unrelated.
     */
    private final static int loading_interval = 100;
    View loadingBarView;
    ProgressBar pBar;

    boolean needRefresh; //ListView数据需要刷新

    MsgPopupMenu pMenu;
    ChatActionBar chatBar;
    SmileyPanel smileyPanel;
    ChatMediaPanel mediaPanel;
    FrameLayout bottomLayout;
    View chatBottomArea;

    ChatRoomSession chatSession;

    String sessionTitle;

    /**
     * Set while a pull-down history load is pending, so that further idle scroll events at the top
     * do not start a second load; the task clears it when it publishes and again when it finishes.
     */
    boolean historyLoading = false;

    BroadcastReceiver receiver;

    UrlTouchImageView imageViewer;

    private FSDownloader downloader;

    long startTime;
    long endTime;

    /**
     * Set at the start of each initial load so that the first error code 158 after it is treated
     * differently from later ones (see DataLoadTask.onProgressUpdate).
     */
    boolean isFirstSyncMsgs;
    /**
     * Once true, reaching the top of the list no longer shows the loading header or starts a
     * history load.
     */
    boolean noDataCanLoad;

    /**
     * The android.os.Message "what" code for the repeating OA progress redraw.
     */
    private final static int UPDATE_OA_LOADING = 100;

    /**
     * Built with the looper of the thread that constructs the activity, which is the main thread,
     * so updateOaLoading may safely touch the views.
     */
    Handler mainHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPDATE_OA_LOADING:
                    updateOaLoading(msg.getData());
                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };

    /**
     * Rebuilt on each showMoreActionMenu call and kept in a field so that the item click listeners
     * can dismiss it.
     */
    private MsgPopupMenu oaMenu;

    TextView newMsgNumberTV;
    /**
     * Set only when a saved draft was put back into the input box, so the draft is cleared from
     * the session record once at most.
     */
    boolean lastDraftFlag = false; //草稿变化标识
    boolean hasDataUpdated;

    View filterLay;
    ImageView filterBtn;
    TextView filterTv;

    private ChoiceWindow choiceWindow;

    /**
     * Filter labels in ChoiceWindow position order; the same position picks the adapter
     * FilterType.
     */
    private String[] filterName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_msg_list);

        instance = this;

        // initView ends by calling onNewIntent, so chatSessionID, conversationType and the title
        // are already filled in when initRoomSesssion and registerNewMsgReceiver read them.
        initView();
        initRoomSesssion(getIntent());
        // Must run before initData: it creates the chatSession that DataLoadTask is given, and the
        // transceiver that the chat bar sends through.
        initListener();
        registerNewMsgReceiver();

        // Starts the local load; when it finishes, its onPostExecute chains the INIT_LAST_MSGS
        // load.
        initData();
        // Sets the chat bar from the cached app info right away, then again when fresh info
        // arrives.
        getAppInfo();
        updateTotalNewMsgNum();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        appMsgLV = (ListView) findViewById(R.id.app_msg_list_view);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);

        newMsgNumberTV = (TextView) this.findViewById(R.id.msg_num_tv);

        filterLay = findViewById(R.id.filter_lay);
        // The filter bar starts hidden; filterLay is still used as the anchor view for the popup
        // windows.
        filterLay.setVisibility(View.GONE);
        filterLay.setOnClickListener(this);
        filterBtn = (ImageView) findViewById(R.id.filter_btn);
        filterTv = (TextView) findViewById(R.id.filter_tv);

        titleTV = (TextView) findViewById(R.id.common_title_tv);
        chatBottomArea = findViewById(R.id.common_bottom_bar);

        bottomLayout = (FrameLayout) findViewById(R.id.chat_bottom_panel);
        smileyPanel = (SmileyPanel) findViewById(R.id.chat_smiley_panel);
        smileyPanel.setVisibility(View.GONE);
        mediaPanel = (ChatMediaPanel) findViewById(R.id.chat_media_panel);
        mediaPanel.setCanVideo(false); //禁用视频通话功能
        mediaPanel.setLoadVideo(false); //禁用视频通话加载
        chatBar = (ChatActionBar) findViewById(R.id.chat_action_bar);

        bottomLayout.setVisibility(View.VISIBLE);
        // The chat bar is given the bottom panel and the media panel so that its buttons can show
        // and hide them.
        chatBar.setBottomLayout(bottomLayout);
        chatBar.setMediaPanel(mediaPanel);
        chatBar.attachKeyBoardSwitchworkAround();

        // The header has to exist before setAdapter below, because older Android versions only
        // accept ListView headers added before an adapter is set.
        addLoadingPBar();

        adapter = new AppMsgListAdapter(instance, this, this);
        appMsgLV.setAdapter(adapter);

        dateLineBar = (CommonDateLineText) findViewById(R.id.common_time_line_view);

        // Full-screen image overlay that stays hidden until onImageClick fills and shows it.
        imageViewer = (UrlTouchImageView) findViewById(R.id.imageViewer);
        imageViewer.setBackgroundColor(getResources().getColor(R.color.black));
        imageViewer.setVisibility(View.GONE);

        // Tapping the overlay hides it and leaves full screen, just like the back key does in
        // onBackPressed.
        imageViewer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                imageViewer.setVisibility(View.GONE);
                cancelFullScreen();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        chatBar.showSmileyBtn(false);
        chatBar.showVoiceBtn(false);

        // Reads the session ID and title from the launch intent; titleTV has to be found before
        // this call because onNewIntent writes to it.
        onNewIntent(getIntent());

        initFilterName();
    }

    private void initListener() {
        appMsgLV.setOnScrollListener(this);
        backBtn.setOnClickListener(this);
        // Builds the session object that the transceiver, the message operation handler and every
        // later data load and draft call use.
        chatSession = new ChatRoomSession(instance, getIntent());
        chatTran = new AppMsgTransceiver(chatSession, appMsgLV, adapter);

        msgOperation = new AppMsgOperation(this, chatSession, chatTran, adapter);
        // sessionTitle is already set by onNewIntent, which ran inside initView.
        msgOperation.setSessionTitle(sessionTitle);

        adapter.setMessageClickListener(msgOperation);

        chatBar.initListener(chatTran);

        // Any touch on the list closes the bottom panels and the soft keyboard; returning false
        // lets the ListView still scroll and handle clicks.
        appMsgLV.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideBottomLayout();
                chatBar.resetDefaultIcon();
                hideInputMethodPanel();
                v.performClick();
                return false;
            }
        });

        appMsgLV.setOnScrollListener(this);

        //在清理上次会话草稿时所做的回调
        chatBar.setClearLastDraftListener(new ClearLastDraftListener() {
            @Override
            public void clearLastDraft() {
                // Only acts when a draft was restored; the session record's draft is cleared on a
                // pool thread and the flag is reset so this happens once.
                if (lastDraftFlag) {
                    new AsyncTask<Object, Void, ReturnMessage>() {
                        @Override
                        protected ReturnMessage doInBackground(Object... params) {
                            long sessionID = (Long) params[0];
                            return SessionMgr.getInstance().clearLastDraft(sessionID);
                        }
                    }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, chatSession.chatSessionID);
                    lastDraftFlag = false;
                }
            }
        });
    }

    private void initRoomSesssion(Intent intent) {
        // Hands this session to the media panel and the chat bar; initListener then builds the
        // session the rest of the screen uses.
        chatSession = new ChatRoomSession(instance, intent);
        mediaPanel.setChatSession(chatSession);
        chatBar.setChatSession(chatSession);
    }

    private void initData() {
        // The Long[] array is passed along as the task parameters; the initial load reads its page
        // from curPage.
        new DataLoadTask(DataLoadTask.DATALOAD_INIT, chatSession).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL,
                new Long[]{startTime, endTime});
    }

    public void updateTotalNewMsgNum() {
        // Counts unread messages on a pool thread; the total comes back through the newmsgnumber
        // broadcast handled in the receiver.
        new QueryNewMsgNumTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    private void addLoadingPBar() {
        LayoutInflater inflater = (LayoutInflater) instance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because it becomes a ListView header, which lays it out
        // itself.
        loadingBarView = inflater.inflate(R.layout.common_loading_progress, null);
        pBar = (ProgressBar) loadingBarView.findViewById(R.id.common_loading_pbar);

        loadingBarView.setVisibility(View.GONE);
        pBar.setVisibility(View.GONE);
        // Header position 0 means every "last row" index elsewhere adds getHeaderViewsCount().
        appMsgLV.addHeaderView(loadingBarView);
        // Turns off the divider under the header so that the hidden loading row draws no line.
        appMsgLV.setHeaderDividersEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        conversation = intent.getIntExtra("extra_conversation", 0);
        chatSessionID = intent.getLongExtra("extra_session_id", 0);
        // The arithmetic shift keeps the upper half: for chatSessionID = (5L << 32) | 7 the type
        // is 5 and the low half is 7.
        conversationType = (int) (chatSessionID >> 32);
        sessionTitle = intent.getStringExtra("extra_session_title");
        // String.valueOf prints "null" for a missing title extra instead of throwing.
        titleTV.setText(String.valueOf(sessionTitle));

        // msgOperation is still null on the first call from initView, so it only gets the title on
        // later intents.
        if (msgOperation != null) {
            msgOperation.setSessionTitle(sessionTitle);
        }

        startTime = 0L;

        // Each intent delivered to this screen resets the unread count of its session.
        SessionMgr.getInstance().clearNewMsgNum(chatSessionID);
        LogUtil.d(TAG, "chatSessionID = %d", chatSessionID);
    }

    @Override
    protected void onStart() {

        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();

        // Marks this session as current while the screen is visible; onStop undoes it.
        SessionMgr.getInstance().setCurChatSessionID(chatSessionID);
        // Applies a refresh that was put off while the screen was stopped.
        if (needRefresh) {

            adapter.notifyDataSetChanged();
            needRefresh = false;
        }
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onRestart() {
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
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        // Captured on the main thread before the background task starts, so the task never reads
        // the view.
        final String lastDraft = chatBar.getChatMsgEt().getText().toString().trim();
        new AsyncTask<Object, Void, ReturnMessage>() {
            @Override
            protected ReturnMessage doInBackground(Object... params) {
                String draft = (String) params[0];
                long sessionID = (Long) params[1];
                // Saves the trimmed text as the session's last draft; an empty box is saved as an
                // empty string.
                return SessionMgr.getInstance().updateLastDraft(sessionID, draft, "");
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, lastDraft, chatSession.chatSessionID);
        SessionMgr.getInstance().resetCurChatSessionID(chatSessionID);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the full-screen image if it is open; only otherwise does it leave the
        // screen.
        if (imageViewer.getVisibility() == View.VISIBLE) {
            imageViewer.setVisibility(View.GONE);
            cancelFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // The receiver is unregistered before the fields are cleared; running DataLoadTasks check
        // for the nulled adapter, list and instance and skip their UI work.
        BroadcastUtil.unregisterReceiver(receiver);
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        appMsgLV = null;
        receiver = null;
        instance = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the popup menu once without showing it; the options button shows it later.
        showOptionsMenu(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_option_btn) {
            // The options button toggles: a second tap dismisses the open menu and drops it.
            if ((pMenu != null) && pMenu.isShowing()) {
                pMenu.dismiss();
                pMenu = null;
            } else {
                showOptionsMenu(true);
            }
        } else if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_menu_btn1) {

            // Closes the options menu that held this item before the confirm dialog opens.
            if (pMenu != null) {
                pMenu.dismiss();
                pMenu = null;
            }
            // For any conversation type not listed below, dialogMsg stays null and the dialog is
            // shown with only its title.
            String dialogMsg = null;
            if (conversationType == Constants.SESSION_TYPE_SYSTEM) {
                dialogMsg = getString(R.string.msg_clear_system_msg);
            } else if (conversationType == Constants.SESSION_TYPE_ORGANIZE) {
                dialogMsg = getString(R.string.msg_clear_organize_msg);
            } else if (conversationType == Constants.SESSION_TYPE_APPLY) {
                dialogMsg = getString(R.string.msg_clear_apply_msg);
            } else if (conversationType == Constants.SESSION_TYPE_CONFERENCE) {
                dialogMsg = getString(R.string.msg_clear_conf_msg);
            }
            else if (conversationType == Constants.SESSION_TYPE_CONF_SHARE) {
                dialogMsg = getString(R.string.msg_clear_confshare_msg);
            }

            PromptUtil.showAlertMessage(getString(R.string.msg_clear_dialog_title), dialogMsg, instance,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // On confirm, the stored messages go first and then the list rows; the
                            // negative button does nothing.
                            SessionMgr.getInstance().clearSessionMsg(chatSessionID);
                            adapter.clear();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, false);
        }
        else if (id == R.id.filter_lay) {
            // Opens the filter popup; filterLay only takes clicks once it is made visible, since
            // initView hides it.
            showFilter();
        }
        NBSActionInstrumentation.onClickEventExit();
    }


    /**
     * Copies a status-change message onto the OA message it targets and returns false only when
     * the target already holds that status. The target's content is then updated, given the
     * change's external data and saved to the database.
     */
    private boolean syncOaStatus(Message src, Message tar) {
        Object tContent = tar.content;
        if (tContent instanceof APIOAContent) {
            Object sContent = src.content;
            if (sContent instanceof APIOAStatusChangeContent) {
                // Status unchanged means no database write and no list refresh by the caller.
                if (((APIOAContent) tContent).status == ((APIOAStatusChangeContent) sContent).newStatus) {
                    return false;
                }
                ((APIOAContent) tContent).status = ((APIOAStatusChangeContent) sContent).newStatus;
                updateOAExternalData(((APIOAContent) tContent),
                        ((APIOAStatusChangeContent) sContent).externalData);
                // The database write runs in an OAStatusTask on a background thread.
                updateOaStaDb(tar);
            }
        }
        return true;
    }

    /**
     * 更新OA数据中的extranalData
     *
     * @param externalData
     */
    private void updateOAExternalData(APIOAContent content, String externalData) {
        // Parses the existing element list, appends one wrapper object of type oa_external_data
        // holding the parsed externalData, and writes the array back as a string. Each call
        // appends another entry and keeps the earlier ones.
        try {
            JSONArray array = NBSJSONArrayInstrumentation.init(content.elements);
                JSONObject obj = NBSJSONObjectInstrumentation.init(externalData);
                JSONObject mainJson = new JSONObject();
                mainJson.put("type", "oa_external_data");
                mainJson.put("oa_external_data", obj);
                array.put(mainJson);
            // If either string fails to parse, the JSONException is caught before this assignment,
            // so elements keeps its old value.
            content.elements = !(array instanceof JSONArray) ? array.toString() : NBSJSONArrayInstrumentation.toString(array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Adds an incoming message to the list, then sends a read acknowledgement for it and updates
     * the stored state of the session's messages through the message DAO.
     */
    public void onNewMsgReceive(Message msg) {
        if (msg != null) {
            adapter.add(msg);
            if(!adapter.needUpdateCnt(msg)){
            }
            MessageDeliver.sendAckMessage(msg, AckMessageID.AckRead);
            AppFactory.getMessageDAO().updateState(msg.getChatSessionID(), null, 4);

        }
    }

    private void showOptionsMenu(boolean show) {
        // A new menu object is built on each call; the Clear item sends its clicks back to onClick
        // as common_menu_btn1.
        pMenu = new MsgPopupMenu(this);

        pMenu.setCancelMenuVisibility(true);
        pMenu.setMenu1(getString(R.string.msg_clear_menu_title), this);

        if (show) {
            pMenu.show();
        }
    }

    public void delMessage(Message msg) {
        if (msg != null) {
            // Deletes the message through SessionMgr first; the list row goes only when that call
            // succeeds.
            ReturnMessage rm = SessionMgr.getInstance().delMsg(msg);
            if (rm.isSuccessFul()) {
                // The row is found by message ID together with the sender's user ID, not by object
                // identity.
                adapter.remove(adapter.getMsg(msg.id, msg.from.userID));
            } else {
                LogUtil.w(TAG, "delMessage->msg: %s", msg);
                PromptUtil.showToastMessage(getString(R.string.msg_delete_failure_msg), instance, false);
            }
        }
    }

    private void registerNewMsgReceiver() {
        // Sends each broadcast action to its handler: new messages are appended and scrolled into
        // view, refresh actions reload from page 1, OA state messages update the matching row,
        // acknowledgements go to the transceiver, app changes re-check the chat bar and the unread
        // total updates the badge.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.d(TAG, "onReceive, action = %s", intent.getAction());
                if ("com.sellelor.uc.action.newmsg".equals(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    onNewMsgReceive(msg);
                    scrollListViewToBottom();
                } else if ("com.sellelor.uc.action.refreshMsgList".equals(intent.getAction()) || "com.sellelor.uc.action.refreshChatRoom".equals(intent.getAction())) {
                    // A refresh starts over from page 1 with a new initial load, which clears and
                    // refills the adapter.
                    curPage = 1;
                    new DataLoadTask(DataLoadTask.DATALOAD_INIT, chatSession).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL,
                            new Long[]{startTime, endTime});
                } else if ("com.sellelor.uc.action.oastate.newmsg".equals(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    onNewOaStateMsg(msg);
                } else if ("com.sellelor.uc.action.ack".equals(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    chatTran.onAckMsgReceive(msg);
                } else if ("com.sellelor.uc.action.app.change.event".equals(intent.getAction())) {
                    onAppChangeMsg();
                } else if ("com.sellelor.uc.action.newmsgnumber".equals(intent.getAction())) {
                    MsgHolder.setContentForNewNumTV(newMsgNumberTV, intent.getIntExtra("extra_newmsg_num", 0), true);
                }
            }
        };

        // Scopes the new-message and ack receivers to this session. For a session ID of (5L << 32)
        // | 7, an apply session adds the path segments "5/7" and any other type adds only "5".
        String msgUri = "gnet://com.sellelor.uc/message/";
        msgUri += conversationType == Constants.SESSION_TYPE_APPLY ? (int) (chatSessionID >> 32) + "/" + (int) chatSessionID
                : (int) (chatSessionID >> 32) + "";
        // 接收新消息广播
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.newmsg", msgUri);
        // 接收ACK包广播
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.ack", msgUri);
        // 接收聊天列表刷新广播
        IntentFilter filter = new IntentFilter();
        // These five actions are registered with no URI scope, so the handler gets them for every
        // session.
        filter.addAction("com.sellelor.uc.action.refreshChatRoom");
        filter.addAction("com.sellelor.uc.action.refreshMsgList");
        filter.addAction("com.sellelor.uc.action.oastate.newmsg");
        filter.addAction("com.sellelor.uc.action.app.change.event");
        filter.addAction("com.sellelor.uc.action.newmsgnumber");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem counts the header, so 0 means the loading header row is on screen.
        if (firstVisibleItem == 0) {
            isFirstRow = true;
        } else {
            isFirstRow = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scollState) {
        // The header is shown as soon as the top is reached, but a load only starts once scrolling
        // has come to rest.
        if (isFirstRow && !noDataCanLoad) {
            loadingBarView.setVisibility(View.VISIBLE);
            pBar.setVisibility(View.VISIBLE);

            if (scollState == OnScrollListener.SCROLL_STATE_IDLE) {
                if (!historyLoading) {
                    // Row 0 of the adapter is the oldest message loaded; its timestamp is the
                    // upper bound for the next older page.
                    final Message firstMsg = (Message) adapter.getListItem(0);
                    long endTime = firstMsg == null ? 0l : firstMsg.timestamp;// 结束时间为当前显示的第一条的时间
                    LogUtil.d(TAG, "onScrollStateChanged-> first msg = %s", firstMsg);
                    if (firstMsg != null) {
                        // startTime 0 and endTime = the oldest loaded timestamp become params[0]
                        // and params[1] in loadHistory.
                        new DataLoadTask(DataLoadTask.DATALOAD_HISTORY_PULLDOWN, chatSession).executeOnExecutor(
                                ThreadPool.COMMON_THREAD_POOL, new Long[]{0l, endTime});
                        // Set here as well as in onPreExecute, so that a second idle event
                        // arriving before the task starts cannot queue another load.
                        historyLoading = true;
                    }
                }
            }
        }
    }

    /**
     * Measures how far, in pixels, the row that is first on screen sits from the list top, so that
     * after older messages are put in above it the same message can be restored to the same place.
     */
    private int getOffsetY(int firstVisiblePos, Message showingItem, Message preItem) {
        int y = 0;
        View firstVisibleItem;
        // At position 0 child 0 is the loading header, so the first message row is child 1.
        if (firstVisiblePos == 0) {
            firstVisibleItem = appMsgLV.getChildAt(1);
        } else {
            firstVisibleItem = appMsgLV.getChildAt(0);
        }
        if (firstVisibleItem != null) {
            y = firstVisibleItem.getTop();// 得到item加上外间距的高度（有可能是负数）
            View timeView = firstVisibleItem.findViewById(R.id.common_msg_time_tv);
            if (timeView != null && timeView.getVisibility() == View.VISIBLE) {// 如果存在时间显示则要得到时间的margin和本身的高度
                // Only when the two messages are less than 300000 ms (5 minutes) apart is the time
                // label's height plus its top and bottom margins added to the offset; for example,
                // a top of -20 with a 30 px label and 8 px margins gives 26.
                if (showingItem != null && preItem != null
                        && Math.abs(showingItem.timestamp - preItem.timestamp) < 300000L) {
                    // 两条消息相距的时间小于5分钟的话，需要保存item上方的ui偏移（ItemData列表过长滚动容易出现该问题）
                    if (timeView instanceof LinearLayout) {
                        // The margins are read through the LayoutParams class of the label's own
                        // view type; a label of any other type adds nothing.
                        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) timeView
                                .getLayoutParams();
                        y = y + timeView.getHeight() + param.topMargin + param.bottomMargin;
                    } else if (timeView instanceof RelativeLayout) {
                        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) timeView
                                .getLayoutParams();
                        y = y + timeView.getHeight() + param.topMargin + param.bottomMargin;
                    }
                }
            }
        }
        return y;
    }

    private void scrollListViewToBottom() {
        // Posted so that the selection happens after the list has laid out a newly added row.
        appMsgLV.post(new Runnable() {
            @Override
            public void run() {
                // The last message sits at count - 1 plus the header count: with 20 messages and
                // one header it is position 20.
                appMsgLV.setSelection(adapter.getCount() - 1 + appMsgLV.getHeaderViewsCount());
            }
        });
    }

    /**
     * 隐藏bottom_layout面板
     */
    private void hideBottomLayout() {
        // Besides hiding the frame, the panels inside it are hidden too, so they do not come back
        // open the next time the frame is shown.
        bottomLayout.setVisibility(View.GONE);
        mediaPanel.setVisibility(View.GONE);
        smileyPanel.hidden();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d(TAG, "onActivityResult->requestCode = %d, resultCode = %d", requestCode, resultCode);
        APIImageContent content = null;
        String[] datas = null;
        String thumbData = null;
        // Both request codes carry an array of picked image paths and take the same steps; any
        // other code is ignored.
        switch (requestCode) {
            case 100: {// 相册返回
                LogUtil.d(TAG, "image from image browser, resultCode = %d", resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    datas = data.getStringArrayExtra("picture_picken_data");
                    // Each path becomes its own image message; a path whose thumbnail cannot be
                    // made is skipped with a toast while the rest are still sent.
                    for (String val : datas) {
                        content = new APIImageContent();
                        content.mediaId = val;
                        content.detailType = (byte) APIFileDetailType.FSType.getValue();
                        thumbData = ImageUtil.convertThumbToBase64Data(ImageUtil.generateImgThumb(val));
                        if (thumbData != null) {
                            content.mediaThumb = thumbData;
                            chatTran.sendApiImageMsg(content);
                        } else {
                            Toast.makeText(instance, instance.getString(R.string.common_fail_get_thumb), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            }
                break;
            case 101: {// 相机返回
                LogUtil.d(TAG, "image from camera, resultCode = %d", resultCode);
                if (resultCode == Activity.RESULT_OK) {
                    datas = data.getStringArrayExtra("picture_picken_data");
                    for (String val : datas) {
                        content = new APIImageContent();
                        content.mediaId = val;
                        content.detailType = (byte) APIFileDetailType.FSType.getValue();
                        thumbData = ImageUtil.convertThumbToBase64Data(ImageUtil.generateImgThumb(val));
                        if (thumbData != null) {
                            content.mediaThumb = thumbData;
                            chatTran.sendApiImageMsg(content);
                        } else {
                            Toast.makeText(instance, instance.getString(R.string.common_fail_get_thumb), Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }
            }

            break;

            default:
                break;
        }

    }

    @Override
    public void onImageClick(String url) {
        // The downloader is created on the first image tap and reused; its maximum file size comes
        // from DeviceUtil, computed from the app's memory with the factor 0.1.
        if (downloader == null) {
            downloader = new FSBitmapDownloader();
            downloader.updateMaxFileSize(DeviceUtil.getMemorySizeOfApp(instance, 0.1F));
        }

        if (downloader != null) {
            imageViewer.setDownloader(downloader);
        }
        // The overlay loads the URL through the downloader set just above, then is shown full
        // screen until it is tapped or back is pressed.
        imageViewer.setUrl(url, 1);

        imageViewer.setVisibility(View.VISIBLE);
        setFullScreen();
    }

    @Override
    public void onStateChanged(long localKey, int pos) {

        // Refreshes the rows and starts the progress loop for the action at index pos of the
        // message with this local key; updateOaLoading reads only the bundle.
        Bundle bundle = new Bundle();
        bundle.putLong("localKey", localKey);
        bundle.putInt("index", pos);
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        android.os.Message msg = mainHandler.obtainMessage(UPDATE_OA_LOADING);
        msg.setData(bundle);
        msg.arg1 = pos;
        msg.obj = localKey;

        // The first redraw runs at once; updateOaLoading then posts itself again every
        // loading_interval ms while the action is still running.
        mainHandler.sendMessage(msg);
    }

    @Override
    public void onStateChangedWithStatus(long localKey, int pos, int status, String changeEelts) {
        if (adapter != null) {
            // The message is looked up by its local key; only OA content gets its status, external
            // data and database row updated.
            Message msg = adapter.getMessageByLocalKey(localKey);
            //update content
            if(msg.content instanceof APIOAContent){
                final APIOAContent content = (APIOAContent)msg.content;
                // Called before content.status is overwritten, so it still sees the old status.
                noticeStateChange(msg,status);
                content.status = (short) status;
                updateOAExternalData(content,changeEelts);
                updateOaStaDb(msg);
            }
            //update state
            try {
                JSONObject obj = new JSONObject();
                // app_id names the other party: the recipient when the current user sent the
                // message, otherwise the sender.
                if (msg.from.userID ==MyApplication.getInstance().getAppUserId()) {
                    obj.put("app_id", msg.to.userID);
                }
                else{
                    obj.put("app_id", msg.from.userID);
                }
                obj.put("seq", msg.seq);
                obj.put("status", status);
                JSONArray array = new JSONArray();
                array.put(obj);
                // Reports the single {app_id, seq, status} entry to the server through UCClient.
                updateOaStas(array);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Refreshes the list and starts the progress loop for this action.
            onStateChanged(localKey, pos);
        }
    }

    @Override
    public void onCommand(String command, Object onject) {

    }

    @Override
    public void onMoreAction(JSONArray array, long localkey, int pos, IOaActionListener listener) {
        // The JSON array is the action list from the OA message; entries 2 and 3 become menu
        // items.
        showMoreActionMenu(array, localkey, pos, listener);
    }

    /**
     * Redraws one OA action's progress and posts itself again every loading_interval ms while
     * OaActionHelper reports the action as DOING. Once it is no longer DOING, the stored loading
     * view is dropped and the loop ends.
     */
    private void updateOaLoading(Bundle bundle) {
        long localKey = bundle.getLong("localKey");
        int index = bundle.getInt("index");

        if (OaActionHelper.getInstance().getActionState(localKey, index).equals(ActionState.DOING)) {
            ImageView img = OaActionHelper.getInstance().getActionLoading(localKey, index);
            if (img != null) {
                // The helper's progress value is used as the drawable level, so the loading image
                // shows how far the action has got.
                img.getDrawable().setLevel(OaActionHelper.getInstance().getActionProgress(localKey, index));
            }
            android.os.Message msg = mainHandler.obtainMessage(UPDATE_OA_LOADING);
            msg.setData(bundle);
            mainHandler.sendMessageDelayed(msg, loading_interval);
        } else {
            // Passing null drops the helper's reference to the row's loading image.
            OaActionHelper.getInstance().setActionLoading(localKey, index, null);
        }
    }

    private void reqOaStas(JSONArray array) {
        // Asks the server for the current status of each pending OA message;
        // OAStatusTask.onPostExecute applies the answers.
        new OAStatusTask(MyApplication.getInstance().getAppUserId(), MyApplication.getInstance().getLoginSessionID(), array)
                .execute(OAStatusTask.GET_STA);
    }

    private void updateOaStas(JSONArray array) {
        // These OA tasks use execute(), which runs on AsyncTask's default executor and not on
        // ThreadPool.COMMON_THREAD_POOL.
        new OAStatusTask(MyApplication.getInstance().getAppUserId(), MyApplication.getInstance().getLoginSessionID(), array)
                .execute(OAStatusTask.UPDATE_STA);
    }

    private void updateOaStaDb(Message msg) {
        // Saves the whole message, keyed by its seq, with its updated OA content.
        new OAStatusTask(msg).execute(OAStatusTask.UPDATE_DB);
    }

    /**
     * Runs one of three OA status jobs on a background thread: fetch statuses from the server,
     * push a status change to the server, or save one message to the database. The first
     * constructor serves the two server jobs and the second serves the database job.
     */
    class OAStatusTask extends AsyncTask<Integer, Void, ReturnMessage> {

        public static final int GET_STA = 0;
        public static final int UPDATE_STA = 1;
        public static final int UPDATE_DB = 2;

        int action;
        int userId;
        String sessionId;
        JSONArray jsonData;
        Message msg;

        public OAStatusTask(int userId, String sessionId, JSONArray jsonData) {
            this.userId = userId;
            this.sessionId = sessionId;
            this.jsonData = jsonData;
        }

        public OAStatusTask(Message msg) {
            this.msg = msg;
        }

        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            ReturnMessage rm = new ReturnMessage();

            // An empty parameter list counts as GET_STA (0).
            Integer param = params.length > 0 ? params[0] : null;
            if (param == null) {
                action = 0;
            } else {
                action = param;
            }

            if (action == GET_STA) {
                rm = UCClient.getInstance().requestOaMsgStatus(sessionId, userId, jsonData);
            } else if (action == UPDATE_STA) {
                rm = UCClient.getInstance().updateOaMsgStatus(sessionId, userId, jsonData);
            } else if (action == UPDATE_DB) {
                // Needs the message constructor; with the other constructor msg is null here.
                rm = AppFactory.getMessageDAO().updateMsg(msg.seq, msg);

            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            super.onPostExecute(result);

            // Only the fetch job has follow-up work, and it is skipped once onDestroy has nulled
            // the adapter.
            if (action == GET_STA && adapter != null) {
                boolean needUpdateUi = false;
                if (result.isSuccessFul() && result.body != null) {
                    JSONArray array = (JSONArray) result.body;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        if (obj != null) {
                            long seq = obj.optLong("seq");
                            // Entries with a missing status, a negative status or a seq that
                            // matches no row are skipped.
                            Integer status = JSONUtil.getInteger(obj, "status");
                            if (status != null) {
                                //update ui
                                Message msg = adapter.getMsgBySeq(seq);
                                int sta = status;
                                if (sta >= 0 && msg != null) {
                                    APIOAContent content = (APIOAContent) msg.content;
                                    // The status is compared after the cast to short, and the row
                                    // is only changed when it differs.
                                    if (content.status != (short) sta) {
                                        content.status = (short) sta;
                                        updateOaStaDb(msg);
                                        needUpdateUi = true;
                                        // The answered message is taken off the adapter's list of
                                        // pending status requests.
                                        adapter.removeOaStaReqByKey(msg.getLocalKey());
                                    }
                                }
                            }
                        }
                    }
                }
                // notifyDataSetChanged runs once for the whole batch, and only when some row
                // changed.
                if (needUpdateUi) {
                    adapter.notifyDataSetChanged();
                }
            }

        }


    }

    private void showMoreActionMenu(JSONArray array, final long key, final int index, final IOaActionListener listener) {
        // The menu takes its items from entries 2 and 3 of the action array; entries 0 and 1 are
        // not read here, and with three or fewer entries some items are left out.
        oaMenu = new MsgPopupMenu(AppMsgListActivity.this);
        oaMenu.setTitle(getString(R.string.msg_applytype_title));
        if (array.length() > 2) {
            JSONObject data = array.optJSONObject(2);
            if (data != null) {
                final String url = data.optString("url");
                // urlauth is narrowed to a byte and later passed with the URL to
                // ComplexViewEngine.addAuth when the item is clicked.
                final byte urlauth = (byte)data.optInt("urlauth");
                final Integer needSuggestion = JSONUtil.getInteger(data, "needSuggestion");
                final Integer noEmptySuggestion = JSONUtil.getInteger(data, "noEmptySuggestion");
                final String suggestionName = data.optString("suggestionName");
                final String signatureName = data.optString("signatureName");
                final Integer needSignature = JSONUtil.getInteger(data, "needSignature");
                oaMenu.setMenu1(data.optString("title"), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        // Each flag counts as set only when it equals 1; when neither suggestion
                        // nor signature is set, the action runs at once with a null suggestion.
                        final String surl = ComplexViewEngine.addAuth(urlauth, url);

                        //无显示且不是必须填写，直接调用
                        if ((needSuggestion == null || needSuggestion != 1) && (needSignature == null || needSignature != 1))
                        {
                            OaActionHelper.getInstance().doAction(AppMsgListActivity.this, key, index, surl, listener,
                                    suggestionName,null);
                        }
                        else {

                            // isRequired is set only by noEmptySuggestion == 1 and is handed to
                            // the input window together with the two show flags.
                            boolean isRequired = false;
                            //显示签名
                            boolean isNeedSignature = false;
                            boolean isNeedSuggestion = false;
                            if(needSuggestion!=null && needSuggestion.intValue()==1)
                                isNeedSuggestion = true;
                            if(noEmptySuggestion!=null && noEmptySuggestion.intValue() == 1)
                                isRequired = true;

                            if(needSignature!=null && needSignature.intValue()==1)
                                isNeedSignature = true;

                            // The input window is anchored at filterLay and offset by the status
                            // bar height; the one-argument result runs the action with a
                            // suggestion, the two-argument result adds the signature, and cancel
                            // or failure runs nothing.
                            new EditTextWindow(
                                    AppMsgListActivity.this,
                                    filterLay,
                                    DeviceUtil.getStatusBarHeight(AppMsgListActivity.this),
                                    isNeedSuggestion,
                                    isRequired,
                                    isNeedSignature, new EditTextWindow.EditTextListener() {
                                @Override
                                public void onResult(String suggestion) {
                                    OaActionHelper.getInstance().doAction(AppMsgListActivity.this, key, index, surl, listener, suggestionName,suggestion);
                                }

                                @Override
                                public void onResult(String suggestion, String sign) {
                                    OaActionHelper.getInstance().doAction(AppMsgListActivity.this, key, index,surl, listener,
                                            suggestionName,suggestion,signatureName,sign);
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onFail() {
                                }
                            }
                            ).showPopupWindow(true);

                        }

                        // The menu is closed right after a click in either case, even while the
                        // input window is still open.
                        oaMenu.dismiss();
                        NBSActionInstrumentation.onClickEventExit();
                    }
                }, false);
            }
        }
        if (array.length() > 3) {
            JSONObject data = array.optJSONObject(3);
            if (data != null) {
                // Same fields and the same flow as the entry-2 item above, bound to the second
                // menu item.
                final String url = data.optString("url");
                final byte urlauth = (byte)data.optInt("urlauth");
                final Integer needSuggestion = JSONUtil.getInteger(data, "needSuggestion");
                final Integer noEmptySuggestion = JSONUtil.getInteger(data, "noEmptySuggestion");
                final String suggestionName = data.optString("suggestionName");
                final String signatureName = data.optString("signatureName");
                final Integer needSignature = JSONUtil.getInteger(data, "needSignature");

                oaMenu.setMenu2(data.optString("title"), new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        final String surl = ComplexViewEngine.addAuth(urlauth, url);
                        // Each flag counts as set only when it equals 1; when neither suggestion
                        // nor signature is set, the action runs at once with a null suggestion.
                        if ((needSuggestion == null || needSuggestion != 1) && (needSignature == null || needSignature != 1))
                        {
                            OaActionHelper.getInstance().doAction(AppMsgListActivity.this, key, index, surl, listener,
                                    suggestionName,null);
                        }
                        else
                        {
                            boolean isRequired = false;
                            //显示签名
                            boolean isNeedSignature = false;
                            boolean isNeedSuggestion = false;
                            if(needSuggestion!=null && needSuggestion.intValue()==1)
                                isNeedSuggestion = true;
                            if(noEmptySuggestion!=null && noEmptySuggestion.intValue() == 1)
                                isRequired = true;

                            if(needSignature!=null && needSignature.intValue()==1)
                                isNeedSignature = true;
                            new EditTextWindow(
                                    AppMsgListActivity.this,
                                    filterLay,
                                    DeviceUtil.getStatusBarHeight(AppMsgListActivity.this),
                                    isNeedSuggestion,
                                    isRequired,
                                    isNeedSignature, new EditTextWindow.EditTextListener() {
                                @Override
                                public void onResult(String suggestion) {
                                    OaActionHelper.getInstance().doAction(AppMsgListActivity.this, key, index, surl, listener, suggestionName,suggestion);
                                }

                                @Override
                                public void onResult(String suggestion, String sign) {
                                    OaActionHelper.getInstance().doAction(AppMsgListActivity.this, key, index, surl, listener,
                                            suggestionName,suggestion,signatureName,sign);
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onFail() {
                                }
                            }
                            ).showPopupWindow(true);
                        }

                        oaMenu.dismiss();
                        NBSActionInstrumentation.onClickEventExit();
                    }
                }, false);
            }
        }
        // Shown even when neither item was filled in, in which case it holds only the title.
        oaMenu.show();
    }

    private void onNewOaStateMsg(Message msg) {
        // Only app-control messages whose protocol ID is OAStatusChange are handled; any other
        // message is ignored.
        if (msg.protocoltype == APIMessageType.AppControl.getValue()) {
            if (msg.protocolid == APIControlMessageId.OAStatusChange.getValue()) {

                //find oa message
                Message oaMsg = adapter.getMsgBySeq((((APIOAStatusChangeContent) msg.content).seq));
                int status = (((APIOAStatusChangeContent) msg.content).newStatus);
                // Called with the matched message, or null when no loaded row has that seq, in
                // which case it returns at once.
                noticeStateChange(oaMsg, status);
                if (oaMsg != null) {
                    // A status change whose row is not in the adapter is dropped; the list is
                    // redrawn only when syncOaStatus returns true.
                    if (syncOaStatus(msg, oaMsg)) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Shows the timestamp of the message at the given adapter position in the floating date line,
     * unless the loading header is visible, then lets the adapter decide whether the next row
     * keeps its own time label.
     */
    private void updateFirstItemTime(int firstVisible) {
        Message item = adapter.getItem(firstVisible);
        if (item == null) {
            LogUtil.i(TAG, "updateFirstItemTime->not found item at %d", firstVisible);
            return;
        }

        this.dateLineBar.setText(DateUtil.formatChatMsgTime(instance, item.timestamp));
        if (loadingBarView.getVisibility() != View.VISIBLE) {
            dateLineBar.setVisibility(View.VISIBLE);
            LogUtil.v(TAG, "updateFirstItemTime->set dateline visible");
        }

        // The next row's holder is found by its local key; rows whose holder or time label is
        // missing are left alone.
        int nextVisiblePosition = firstVisible + 1;// view+1即可获取第二个可视项的位置
        Message nextItem = adapter.getItem(nextVisiblePosition);
        if (nextItem != null) {
            MsgHolder.ChatViewHolder nextHolder = adapter.getViewHolder(nextItem.getLocalKey());
            if (nextHolder != null) {
                if (nextHolder.msgTimeTV == null) {
                    LogUtil.w(TAG, "updateFirstItemTime-> nextHolder.msgTimeTV is null.nextHolder = %s", nextHolder.getClass().getName());
                } else {
                    adapter.setItemTimeVisible(nextHolder, nextItem, item);
                }
            }
        }
    }

    private void setChatAreaVisible(boolean visible) {
        if (chatBottomArea != null) {
            // Rows in the shown code switch between VISIBLE and GONE, so a hidden chat bar takes
            // up no space.
            int i = visible ? View.VISIBLE : View.GONE;
            chatBottomArea.setVisibility(i);
        }
    }

    private void getAppInfo() {
        final AppInfo myAppInfo = AppInfoMgr.getInstance().getAppInfo(chatSession.toJID.userID);
        // Full permission and enableSendMessage are both needed; with no cached info the chat bar
        // is hidden.
        if(myAppInfo !=null && myAppInfo.getPermission().equals(AppInfo.PermissionType.ALL) && myAppInfo.enableSendMessage){
            setChatAreaVisible(true);
        }
        else {
            setChatAreaVisible(false);
        }
        // Fetches fresh app info on a background task; a null result leaves both the chat bar and
        // the cache as they are.
        new AppLogoTask(chatSession.toJID.userID, new OnTaskFinishListener<AppInfo>() {
            @Override
            public void onFinish(AppInfo result) {
                if (result != null) {
                    // Visibility changes when there is no cached info or the fresh info differs
                    // from the cached info.
                    if(myAppInfo==null || (!result.getPermission().equals(myAppInfo.getPermission())) || (result.enableSendMessage!=myAppInfo.enableSendMessage)){
                        if(result.getPermission().equals(AppInfo.PermissionType.ALL) && result.enableSendMessage){
                            setChatAreaVisible(true);
                        }
                        else {
                            setChatAreaVisible(false);
                        }
                    }
                    // Keeps the fresh info cached, which is what onAppChangeMsg reads later.
                    AppInfoMgr.getInstance().putAppInfo(result.appId,result);
                }
            }
        }).execute();
    }

    private void noticeStateChange(Message msg, int status) {
        if (msg == null)
            return;

        int oldSta = ((APIOAContent) msg.content).status;
        if (adapter.isVisible(appMsgLV.getFirstVisiblePosition(), appMsgLV.getLastVisiblePosition(), msg)
                && (oldSta == 0 || oldSta >= 11 && oldSta <= 20) && status >= 1 && status <= 10
                && adapter.getFilterType().equals(AppMsgListAdapter.FilterType.UNPROCESS)) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    private void initFilterName() {
        // The order must match the FilterType positions given to buildAction in showFilter: all,
        // done, undone, other.
        filterName =new String[4];
        filterName[0] = instance.getString(R.string.app_filter_all_msg);
        filterName[1] = instance.getString(R.string.app_filter_done_msg);
        filterName[2] = instance.getString(R.string.app_filter_undo_msg);
        filterName[3] = instance.getString(R.string.app_filter_other_msg);
        filterTv.setText(filterName[0]);
    }

    private void showFilter() {
        // The window is given the current filter value, the labels and the adapter's new-message
        // count, and marks the current choice.
        choiceWindow = new ChoiceWindow(this, filterLay,
                DeviceUtil.getStatusBarHeight(this), adapter.getFilterType().getValue(), filterName,adapter.getNewMsgCount(), new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // The position picked in the window becomes the adapter's FilterType and the label
                // text, then the list jumps to its last row.
                adapter.setFilterType(AppMsgListAdapter.FilterType.buildAction(position));
                appMsgLV.setSelection(adapter.getCount() - 1 + appMsgLV.getHeaderViewsCount());
                filterTv.setText(filterName[position]);
                choiceWindow.showPopupWindow(false);
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        choiceWindow.showPopupWindow(true);
    }

    private void onAppChangeMsg() {
        // Reads only the cached app info, so it shows what the last putAppInfo stored.
        AppInfo myAppInfo = AppInfoMgr.getInstance().getAppInfo(chatSession.toJID.userID);
        if(myAppInfo!=null && AppInfo.PermissionType.ALL.equals(myAppInfo.getPermission()) && myAppInfo.enableSendMessage){
            setChatAreaVisible(true);
        }
        else {
            setChatAreaVisible(false);
        }
    }

    /**
     * Loads messages for one ChatRoomSession in one of three modes. INIT reads a local page and
     * restores the draft, then on finishing starts INIT_LAST_MSGS, which adds the first batch from
     * getHistoryMsgList. HISTORY_PULLDOWN puts older messages in above the current ones. INIT and
     * HISTORY_PULLDOWN hand their list to the UI through publishProgress; INIT_LAST_MSGS hands it
     * over in onPostExecute.
     */
    class DataLoadTask extends
            AsyncTask<Long, ReturnMessage, ReturnMessage> {

        private ChatRoomSession chS;
        public final static int DATALOAD_INIT = 1;
        public final static int DATALOAD_HISTORY_PULLDOWN = 2;
        public final static int DATALOAD_INIT_LAST_MSGS = 3;

        /**
         * A type other than the three constants leaves the result null, so doInBackground returns
         * ReturnMessage(173).
         */
        private int loadType = 0;

        public DataLoadTask(int type, ChatRoomSession info) {
            loadType = type;
            chS = info;
        }

        private Dialog dialog;
        /**
         * Filled on the background thread by loadLastDraft and read in onPostExecute; nulled at
         * the end so the task keeps no text.
         */
        private String lastDraft = "";

        @Override
        protected void onPreExecute() {
            // Only a pull-down load shows the header spinner; the other two load with no visible
            // indicator.
            if (loadType == DATALOAD_HISTORY_PULLDOWN) {
                loadingBarView.setVisibility(View.VISIBLE);
                pBar.setVisibility(View.VISIBLE);
                historyLoading = true;
            }
            super.onPreExecute();
        }

        @Override
        protected ReturnMessage doInBackground(Long... params) {
            ReturnMessage rm = null;
            switch (loadType) {
                case DATALOAD_INIT:
                    // Written from the background thread; onProgressUpdate reads it on the main
                    // thread to tell the first error code 158 after a fresh load from later ones.
                    isFirstSyncMsgs = true;
                    loadLastDraft();
                    rm = loadInit(params);
                    break;
                case DATALOAD_HISTORY_PULLDOWN:
                    rm = loadHistory(params);
                    break;
                case DATALOAD_INIT_LAST_MSGS:
                    rm = loadLastInitMsgs();
                    break;
                default:
                    break;
            }
            // A null result is swapped for an error object, so onPostExecute always gets a
            // non-null ReturnMessage.
            if (rm == null) {
                rm = new ReturnMessage(173);
            }
            return rm;

        }

        /**
         * Reads the session record's lastDraft when this is the first sync; an empty or missing
         * draft leaves lastDraft empty and no draft is restored.
         */
        private void loadLastDraft() {
            if (isFirstSyncMsgs) {
                ReturnMessage tempRM = AppFactory.getSessionInfoDAO().querySessionInfo(chS.chatSessionID);
                if (tempRM.isSuccessFul() && tempRM.body != null) {
                    SessionInfo sessionInfo = (SessionInfo) tempRM.body;
                    if (sessionInfo != null && !VerifyUtil.isNull(sessionInfo.lastDraft)) {
                        lastDraft = sessionInfo.lastDraft;
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {
            LogUtil.d(TAG, "DataLoadTask->onProgressUpdate");
            ReturnMessage rm = values[0];
            // A failed call or a body that is not a List gives a null list; processProgressUpdate
            // passes it on to the adapter as it is.
            @SuppressWarnings("unchecked")
            List<Message> msgList = rm.isSuccessFul() ? (rm.body instanceof List ? (List<Message>) rm.body : null) : null;

            // Error code 158 clears isFirstSyncMsgs and keeps paging enabled the first time after
            // an initial load; any later 158 sets noDataCanLoad and stops history loads from the
            // top.
            if (rm.errorCode == 158) {
                if (isFirstSyncMsgs) {
                    noDataCanLoad = false;
                    isFirstSyncMsgs = false;
                } else {
                    noDataCanLoad = true;
                }
            }
            processProgressUpdate(msgList);
            super.onProgressUpdate(values);
        }

        private void processProgressUpdate(List<Message> msgList) {
            if (adapter != null && appMsgLV != null) {
                switch (loadType) {
                    case DATALOAD_INIT:
                        // An initial load replaces the rows, asks the server for the status of
                        // every pending OA message and jumps to the last row.
                        adapter.clear();
                        adapter.addAll(msgList);
                        reqOaStas(adapter.getOaStaReqList());

                        appMsgLV.setSelection(adapter.getCount() - 1 + appMsgLV.getHeaderViewsCount());
                        break;
                    case DATALOAD_HISTORY_PULLDOWN:
                        // The current first message and the first of the new batch are captured
                        // before the insert, because getOffsetY compares their timestamps to
                        // decide whether the time label counts.
                        Message showingItem = adapter.getFirstMessage();
                        Message preItem = null;
                        // Only new messages that pass the current filter get rows, so only they
                        // move the old first row down.
                        int validFilterDataNumber = msgList != null ? adapter.validFilterDataNumber(msgList) : 0;
                        if (validFilterDataNumber > 0) {
                            preItem = msgList.get(0);
                        }
                        int headerCount = appMsgLV.getHeaderViewsCount();
                        int firstVisiblePos = appMsgLV.getFirstVisiblePosition();
                        // The offset must be measured before the insert changes which rows are on
                        // screen.
                        int offsetY = getOffsetY(firstVisiblePos, showingItem, preItem);
                        adapter.insert(msgList, 0);
                        loadingBarView.setVisibility(View.GONE);
                        historyLoading = false;
                        // Restores the old first message to where it was: with 10 visible new
                        // messages and one header it becomes position 11, placed offsetY pixels
                        // from the top.
                        appMsgLV.setSelectionFromTop(validFilterDataNumber + headerCount, offsetY);
                        if(adapter.hasValidFilterData(msgList)){
                        }
                        break;
                    default:
                        break;
                }
            } else {
                LogUtil.w(TAG, "DataLoadTask->processProgressUpdate->activity has been destroyed");
            }
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            super.onPostExecute(rm);
            LogUtil.d(TAG, "onPostExecute, rm.errorCode = %d", rm.errorCode);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            // Stops here if the screen was destroyed; any dialog is still dismissed above.
            if (instance == null || adapter == null) {
                LogUtil.w(TAG, "onPostExecute->instance already been destoryed");
                return;
            }
            if (loadType == DATALOAD_HISTORY_PULLDOWN) {
                loadingBarView.setVisibility(View.GONE);
                pBar.setVisibility(View.GONE);
            } else if (loadType == DATALOAD_INIT) {
                // A restored draft sets lastDraftFlag so the chat bar's clear callback later
                // removes it from the session record.
                if (!VerifyUtil.isNull(lastDraft)) {
                    chatBar.getChatMsgEt().setText(lastDraft);
                    lastDraftFlag = true;
                }
                // 首次同步所有数据，无论是否有草稿
                new DataLoadTask(DataLoadTask.DATALOAD_INIT_LAST_MSGS, chatSession).executeOnExecutor(
                        ThreadPool.COMMON_THREAD_POOL);
            } else if (loadType == DATALOAD_INIT_LAST_MSGS) {
                // The INIT_LAST_MSGS batch is appended after the local rows, then OA statuses are
                // requested again and the list jumps to the last row.
                if (rm != null && rm.isSuccessFul()) {
                    adapter.addAll((List<Message>) rm.body);
                    reqOaStas(adapter.getOaStaReqList());
                    appMsgLV.setSelection(adapter.getCount() - 1 + appMsgLV.getHeaderViewsCount());
                }
            }
            // Clearing historyLoading here also covers a pull-down load that published no rows.
            chS = null;
            historyLoading = false;
            lastDraft = null;
        }

        ;

        private ReturnMessage loadInit(Long... params) {

            // Reads page curPage of at most 12 stored messages for the session with zero time
            // bounds and no type condition; the params passed in are not read.
            ReturnMessage rm = SessionMgr.getInstance().getMsgListFromLocal(
                    chatSessionID, null, 0, 0, curPage, 12);
            publishProgress(rm);
            return rm;
        }

        //消息初次加载
        private ReturnMessage loadLastInitMsgs() {

            int userId = MyApplication.getInstance().getAppUserId();

            // Makes a single getHistoryMsgList call for the session's peer with the fixed
            // arguments shown; the result is used only in onPostExecute.
            ReturnMessage restRm = SessionMgr.getInstance().getHistoryMsgList(
                    userId,
                    chS.getToId(), 3, 0, 0, 1,
                    12
            );

            return restRm;
        }

        /**
         * Returns up to pageSize messages older than endTime. It first reads what is stored
         * locally between the last server-synced timestamp and endTime, then, if that gives fewer
         * than pageSize, pulls more from the server through pullHistoryMsg and fills the rest of
         * the page from storage.
         */
        private ReturnMessage loadHistory(Long... params) {
            long startTime = params[0];
            long endTime = params[1];
            ReturnMessage rm = null;
            long serverEndTime;
            long queryEndTime;
            if (endTime > 0) {
                // The bound given to the timestamp DAO is one past endTime; an endTime of 0 or
                // less passes 0.
                queryEndTime = endTime + 1;
            } else {
                queryEndTime = 0L;
            }
            // The timestamp DAO returns the recorded sync time that is used as the boundary for
            // the local read; 0 or less counts as no usable record.
            serverEndTime = AppFactory.getTimestampDAO().query('t', chS.chatSessionID, 0, queryEndTime, (byte) 1,
                    1);
            LogUtil.i(TAG, "loadHistory->serverEndTime = %d, endTime = %d,startTime = %d",
                    serverEndTime, endTime, startTime);
            int pageSize = 12;
            int localSize = 0;
            // Example: endTime 1000 and serverEndTime 600 first read the stored messages with
            // bounds 600 and 1000, at most 12.
            if (endTime > serverEndTime) {//已下拉到服务器最早的消息(记录)之后,特殊处理
                rm = SessionMgr.getInstance()
                        .getMsgListFromLocal(chS.chatSessionID,chS.getMsgTypeCondition(), serverEndTime, endTime, 1, pageSize);
                if (rm.isSuccessFul()) {
                    localSize = ((List<Message>) rm.body).size();
                    // With no sync record, the timestamp of the last stored message read becomes
                    // the boundary for the server pull.
                    if (serverEndTime <= 0) {
                        serverEndTime = ((Message) ((List<Message>) rm.body).get(localSize - 1)).timestamp; // 取当前返回list的最后一条记录
                    }
                } else {
                    // If the local read failed and there is no sync record, the pull boundary
                    // falls back to endTime.
                    if (serverEndTime <= 0) {
                        serverEndTime = endTime;
                    }
                }
            }

            // Continuing the example: 5 local messages leave 7 to fill, so the server is asked for
            // history up to serverEndTime.
            if (localSize < pageSize && serverEndTime > 0) {
                long serverStartTime = AppFactory.getTimestampDAO()
                        .query('t', chS.chatSessionID, 0, serverEndTime, (byte) 0, 1);
                int userId = MyApplication.getInstance().getAppUserId();
                ReturnMessage restRm = SessionMgr.getInstance().pullHistoryMsg(
                        chS.chatSessionID,
                        userId,
                        chS.getToId(), 3, serverStartTime, serverEndTime, 1,
                        12);

                if (restRm.isSuccessFul()) {
                    // After a successful pull, the sync boundary is read again and up to pageSize
                    // - localSize more stored messages are read, 7 in the example.
                    long newFirstHistoryTime = AppFactory.getTimestampDAO().query('t', chS.chatSessionID, 0, serverEndTime,
                            (byte) 1, 1);
                    ReturnMessage tempRm = SessionMgr.getInstance()
                            .getMsgListFromLocal(chS.chatSessionID, chS.getMsgTypeCondition(), newFirstHistoryTime, serverEndTime, 1,
                                    pageSize - localSize);
                    // With no local messages, the new read becomes the whole result; otherwise its
                    // messages are appended after the local ones.
                    if (localSize <= 0) {
                        rm = tempRm;
                    } else {
                        if (tempRm.isSuccessFul()) {
                            ((List<Message>) rm.body).addAll((List<Message>) tempRm.body);
                        }
                    }
                } else {
                    // A failed pull with nothing local returns the pull's error; with local
                    // messages the local result is kept.
                    if (localSize <= 0) {
                        rm = restRm;
                    }
                }
            }

            // Published on the main thread through onProgressUpdate, which puts the rows in and
            // resets historyLoading.
            publishProgress(rm);
            return rm;
        }

    }
}
