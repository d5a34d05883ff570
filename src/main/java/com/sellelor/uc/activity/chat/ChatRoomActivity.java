/*
 * Runs one chat conversation screen. initView looks up the views, initRoomSession wraps the
 * launching intent in a ChatRoomSession, and initListener builds ChatRoomAdapter, ChatTransceiver
 * and ChatOperation around that session. onCreate must call them in that order, because each step
 * reads fields set by the one before. Messages reach the list two ways: DataLoadTask, which reads
 * local storage, pulls from the server when needed and hands pages back through onProgressUpdate,
 * and ChatReceiver, which reacts to app broadcasts for new messages, acks, recalls and group or
 * conference changes. Shared flags such as historyLoading, isFirstRow, isSmoothScroll, newMsgCount
 * and receiveMsgCount tie the scroll callbacks to the loaders.
 */
package com.sellelor.uc.activity.chat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.IOnKeyDownListener;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.call.CallService;
import com.sellelor.uc.activity.call.TangCallUtil;
import com.sellelor.uc.activity.chat.task.GetConfDiscussionInfoTask;
import com.sellelor.uc.activity.chat.task.QueryNewMsgNumTask;
import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.activity.conf.UploadFileTask;
import com.sellelor.uc.activity.contact.ContacterAvatarTask;
import com.sellelor.uc.activity.contact.ContacterTask;
import com.sellelor.uc.activity.msgmgr.CloudChatOptionsActivity;
import com.sellelor.uc.activity.msgmgr.DisGrpChatOptionsActivity;
import com.sellelor.uc.activity.msgmgr.DocListActivity;
import com.sellelor.uc.activity.msgmgr.ForwardDocumentTask;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.activity.msgmgr.MultiChatOptionsActivity;
import com.sellelor.uc.activity.msgmgr.SingleChatOptionsActivity;
import com.sellelor.uc.adapter.ChatRoomAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.util.VideoUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.base.util.WaterMarkTextUtil;
import com.sellelor.uc.base.widget.ChatMorePopWindow;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.VoiceModeBar;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.AtMessage;
import com.sellelor.uc.biz.msgmgr.AtMessageMgr;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageStringUtil;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.rest.contacter.UCContacterClient;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.DiscussionClose;
import com.sellelor.uc.thrift.GroupMemberAddContent;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMemberInfo;
import com.sellelor.uc.thrift.GroupMemberKickContent;
import com.sellelor.uc.thrift.GroupPropertiesContent;
import com.sellelor.uc.thrift.GroupWatermarkNotifyContent;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.PresenceType;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.entity.CallState;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 * 聊天室接口
 * 
 */
@NBSInstrumented
public class ChatRoomActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener,
        EarphoneModeController, SensorEventListener, UserStatusManager.OnUserStatusChangeListener,
        ChatTransceiver.OnMsgSendListener, ChatOperation.OnAvatarLongClickListener,
        OnAsyncTaskFinishListener<ReturnMessage> {
    public static final String TAG = "ChatRoomActivity";
    public NBSTraceUnit _nbs_trace;
    /**
     * Upper bound for a single jump into history. The unread-count tip caps its request at this
     * value minus the loaded messages, and an @-mention jump passes it as the page size.
     */
    private final long QUERY_HISTORY_MSG_COUNT = 100;
    /**
     * @-mentions of the current user in this session, filled by a DATA_LOAD_AT_USER_LIST task. It
     * stays null until that task succeeds. Entries are removed as the user taps a tip or another
     * screen reports a mention as read.
     */
    private List<AtMessage> atMessageList;
    /**
     * Holds the list's message data set. chatTran and chatOperation get this same instance, so
     * sends, receives, recalls and loads all edit one list.
     */
    ChatRoomAdapter adapter;
    /**
     * Built from the launching intent in initRoomSession. Every helper and loader reads its type
     * and ids, so it must exist before initListener and registerReceiver run.
     */
    ChatRoomSession chatSession;
    View chatBottomArea;
    ListView chatMsgLV;
    TextView chatTitleTV;
    TextView titleStatusTV;
    private VoiceModeBar earphoneBar;
    private View earphoneIV;
    private View noDisturbIV;
    FrameLayout bottomLayout;
    ChatMediaPanel mediaPanel;
    SmileyPanel smileyPanel;
    ChatActionBar chatBar;
    ChatRecordPanel chatRecordPanel;
    /**
     * Sends and receives messages for the session and writes them into the shared adapter. It also
     * gets the unread-member count set by initRoomData and updateMemberCount.
     */
    ChatTransceiver chatTran;
    ChatOperation chatOperation;
    /**
     * Created only for CLUCHAT sessions in initRoomSession. onDestroy unregisters it only when it
     * is non-null.
     */
    BBSReceiver bbsReceiver;
    // 布尔标记，标记当前是否第一行
    boolean isFirstRow;
    // 布尔标记，标记当前是否最后一行
    boolean isLastRow;
    // 布尔标记，标记是否正在加载历史聊天记录
    boolean historyLoading = false;
    // 标记从网络同步消息的类型 0、本次未联网同步消息 1、首次联网同步消息 2、已同步消息
    int refreshType = 0;
    // 控制是否刷新最后一次的草稿文本
    boolean lastDraftFlag = false;
    // 控制是否由本类发送回到MainActivity的intent
    private boolean bNeedReturn = false;
    // 联系人加载框
    private PopupWindow pop;
    // 顶部时间先
    private CommonDateLineText dateLineBar;
    // 加载历史框
    private View loadingBarView;
    // 标记是否为最新消息（不存在未读历史消息）
    boolean isFirstSyncMsgs;
    // 标记本地和服务器是否无更多数据可加载
    boolean noDataCanLoad;
    // toolTIP
    private ChatRightTips atMessageListTips;
    /**
     * Tip that offers to load the unread backlog. PROGRESS_LOAD_NEW_MSG_COUNT shows it, and it is
     * hidden by scrolling, by tapping it or by a mention load that covers newMsgCount messages.
     */
    private ChatNewMsgCountTip newMsgCountTip;
    // 传感器管理对象
    private SensorManager _sensorManager = null;
    // 近距离传感器
    private Sensor mProximiny = null;
    // 会议讨论组聊天室 相关信息
    private TextView confInfoText;
    /**
     * True after smoothScrollToPosition starts a scroll from code. While true,
     * onScrollStateChanged does not start a pull-down history load when the list stops at the top.
     * A touch or a new DataLoadTask resets it.
     */
    private boolean isSmoothScroll;

    // 会议状态变更为已取消时发送给handler的消息类型
    private int HANDER_MSG_CONF_CANCELED = 1;

    /**
     * RecordStateHandler, created in initListener on the main thread. Record callbacks and the
     * conference state change post messages to it.
     */
    private Handler handler;

    /**
     * Pinned state from the intent. It is passed to the options screens and replaced by their
     * result under request 102.
     */
    private boolean isTopSession;

    /**
     * Presence for which a status alert was last shown after sending. onSend compares the peer's
     * status with it, so the same status alerts only once in a row.
     */
    private PresenceType alertPresenceType;

    private ChatMorePopWindow chatMorePopWindow;
    /**
     * totalCount, bbsCount, taskCount and formCount are parsed from the
     * DATALOAD_BBS_DISCUSS_TOTAL_COUNT result. totalCount picks the more-button icon and bbsCount
     * is passed to the popup.
     */
    private int totalCount;
    private int bbsCount;
    private int taskCount;
    private int formCount;

    private View actionBar;

    private View bgView;

    BroadcastReceiver receiver;
    /**
     * Unread count handed in by the intent when the room opened. It is compared with the list size
     * to decide whether the unread tip shows and how many older messages a tip tap requests.
     */
    private int newMsgCount;
    /**
     * Number of messages that arrived by broadcast since the room opened. The tip arithmetic adds
     * it back because these messages lengthen the list without belonging to the unread backlog.
     */
    private int receiveMsgCount;

    private TextView memberCountTV;
    private ImageView backBtn;
    private ImageView headCallBtn;
    private ImageView showDocBtn;
    private ImageView moreBtn;
    ImageButton showSettingBtn;
    private View newMsgRemindView;
    private TextView newMsgNumberTV;
    /**
     * Most recently started DataLoadTask. It is set in onPreExecute, nulled in clear() and
     * cancelled in onDestroy, so only the latest task is tracked.
     */
    private DataLoadTask dataTask;

    /**
     * Discussion set by onChatToLoad for group sessions. It drives the watermark, no-disturb and
     * member-limit views and stays null for other session types.
     */
    private Discussion discussion;
    private View reachCountLimit_ll;

    // 多选转发
    private View multiChooseMenu;
    private View multiForward;
    private View multiCancle;

    /**
     * Reconnect receiver, created only for single chats in initUserStatus.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Optional hook that sees key presses before the activity does; see onKeyDown.
     */
    private IOnKeyDownListener onKeyDownListener;
    /** 当拦截到前大后小才到1 */
    private boolean isSet5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(this.getClass().getName());
	super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_room);
        LogUtil.i(TAG, "onCreate");
        // 获取组件实例
        initView();
        // 初始化聊天室会话
        initRoomSession(getIntent());
        // 初始化监听器
        initListener();
        // 注册广播接收器
        registerReceiver();
        // 初始化聊天室数据
        initRoomData();
        // 初始化成员状态
        initUserStatus();
        // 更新总未读消息数
        updateTotalNewMsgNum();
        // 申请相机、麦克风权限
        reqPermissions();

        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Looks up views and links the input widgets to each other without reading any session data.
     * initRoomSession then writes into chatTitleTV and the header buttons, so this must run first.
     */
    private void initView() {

        bgView = findViewById(R.id.rl_parent);
        actionBar = findViewById(R.id.common_top_bar);
        // 标题栏
        chatTitleTV = (TextView) findViewById(R.id.common_chat_title_tv);
        memberCountTV = (TextView) findViewById(R.id.common_chat_count_tv);
        newMsgNumberTV = (TextView) findViewById(R.id.msg_num_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        loadingBarView = findViewById(R.id.loading_bar);
        showDocBtn = (ImageView) findViewById(R.id.show_doc_btn);
        showSettingBtn = (ImageButton) findViewById(R.id.show_setting_btn);
        // 消息列表
        chatMsgLV = (ListView) findViewById(R.id.chat_room_list_view);
        newMsgRemindView = findViewById(R.id.chat_new_msg_remind);
        // 聊天底部布局
        chatBottomArea = findViewById(R.id.common_bottom_bar);
        bottomLayout = (FrameLayout) findViewById(R.id.chat_bottom_panel);
        smileyPanel = (SmileyPanel) findViewById(R.id.chat_smiley_panel);
        mediaPanel = (ChatMediaPanel) findViewById(R.id.chat_media_panel);
        chatBar = (ChatActionBar) findViewById(R.id.chat_action_bar);
        earphoneBar = (VoiceModeBar) findViewById(R.id.common_earphone_bar);
        earphoneIV = findViewById(R.id.common_earphone_iv);
        noDisturbIV = findViewById(R.id.nodisturb_iv);
        // 初始化顶部悬浮框
        dateLineBar = (CommonDateLineText) findViewById(R.id.common_time_line_view);
        titleStatusTV = (TextView) findViewById(R.id.common_status_tv);
        headCallBtn = (ImageView) findViewById(R.id.head_call_btn);
        moreBtn = (ImageView) findViewById(R.id.head_more_btn);


        // 初始化底部视图
        bottomLayout.setVisibility(View.GONE);
        confInfoText = (TextView) findViewById(R.id.conf_detail_info_text);
        // 初始化语音条和波形
        chatRecordPanel = (ChatRecordPanel) findViewById(R.id.chat_record_panel);
        recordWaveView = (RecordWaveView) findViewById(R.id.chat_record_wave_view);
        // The record panel draws its level into the wave view, so it is given the view before the
        // action bar is linked to the panel.
        chatRecordPanel.setRecordWaveView(recordWaveView);
        // 初始化聊天功能栏
        mediaPanel.setSmileyPanel(smileyPanel);
        chatBar.setSmileyPanel(smileyPanel);
        chatBar.setBottomLayout(bottomLayout);
        chatBar.setMediaPanel(mediaPanel);
        chatBar.setChatRecordPanel(chatRecordPanel);
        chatBar.attachKeyBoardSwitchworkAround();
        //
        atMessageListTips = (ChatRightTips) findViewById(R.id.chat_at_message_tips);
        newMsgCountTip = (ChatNewMsgCountTip) findViewById(R.id.chat_msg_count_tip);
        // Tapping this tip is handled by the chat_msg_count_tip branch of onClick, which loads the
        // unread backlog.
        newMsgCountTip.setOnClickListener(this);
        // 达到聊天人数上限
        reachCountLimit_ll = findViewById(R.id.reachcount_ll);
        // The set_tv link in the member-limit banner opens the group options screen. The onClick
        // branch acts only for CLUCHAT sessions.
        View set_tv = reachCountLimit_ll.findViewById(R.id.set_tv);
        set_tv.setOnClickListener(this);

        // The multi-select menu replaces chatBar while choose mode is on. Both its forward and
        // cancel buttons go through onClick.
        multiChooseMenu = findViewById(R.id.chat_bottom_muitchoose_menu);
        multiForward = multiChooseMenu.findViewById(R.id.multi_forward);
        multiForward.setOnClickListener(this);
        multiCancle = multiChooseMenu.findViewById(R.id.multi_cancle);
        multiCancle.setOnClickListener(this);
    }

    private void initListener() {
        // 初始化消息收发
        adapter = new ChatRoomAdapter(this, chatSession);
        // The adapter is created first because ChatTransceiver and ChatOperation both take it,
        // along with the session, in their constructors.
        chatMsgLV.setAdapter(adapter);
        chatTran = new ChatTransceiver(chatSession, chatMsgLV, adapter);
        chatTran.setOnMsgSendListener(this);
        chatOperation = new ChatOperation(this, chatSession, chatTran, adapter, this);
        // Revocation results come back to this activity's onFinish, which either shows an error
        // dialog or removes the message from the list.
        chatOperation.setRevocationFinishListener(this);
        chatOperation.setParent(chatMsgLV);
        adapter.setMessageClickListener(chatOperation);
        chatOperation.setAvatarLongClickListener(this);
        chatRecordPanel.setChatSession(chatSession);
        chatRecordPanel.setChatActionBar(chatBar);
        chatBar.setChatSession(chatSession);
        // 设置监听器
        chatBar.initListener(chatTran);
        smileyPanel.initListener(chatTran);
        // 列表视图触摸监听
        chatMsgLV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list keep its normal scroll and click handling. Only an
                // active recording consumes the touch, so the list cannot scroll during a
                // recording.
                boolean consumed = false;
                // Any finger contact ends the scroll-from-code state, so the next idle stop at the
                // top may load history again.
                isSmoothScroll = false;

                if (chatRecordPanel.recording) {
                    consumed = true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideBottomLayout();
                    chatBar.resetDefaultIcon();
                    // avatarLongClick is set in onAvatarLongClick. While it is set, the keyboard
                    // stays open so the inserted @ name can be edited.
                    if (!chatBar.avatarLongClick) {
                        hideInputMethodPanel();
                    }
                    // Calling performClick keeps accessibility click handling consistent with the
                    // custom touch listener.
                    v.performClick();
                }
                return consumed;
            }
        });
        backBtn.setOnClickListener(this);
        showDocBtn.setOnClickListener(this);
        chatMsgLV.setOnScrollListener(this);
        headCallBtn.setOnClickListener(this);
        memberCountTV.setOnClickListener(this);
        showSettingBtn.setOnClickListener(this);
        chatTitleTV.setOnClickListener(this);
        confInfoText.setOnClickListener(this);

        moreBtn.setOnClickListener(this);
        newMsgRemindView.setOnClickListener(this);

        // 录音监听
        chatRecordPanel.setOnChatRecordListener(recordListener);
        // 初始化清除草稿监听器
        chatBar.setClearLastDraftListener(new ClearLastDraftListener() {
            @Override
            public void clearLastDraft() {
                // Runs at most once per set flag, because the flag is cleared as soon as the
                // clearing task is started. The session id is passed as an executor argument and
                // unboxed in the worker.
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

        // Created here on the main thread, so record list updates and other messages posted to it
        // run on the main thread.
        handler = new RecordStateHandler();

        // 初始化近距离传感器
        _sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor is looked up once. The listener is registered in onResume and
        // removed in onPause and onDestroy.
        mProximiny = _sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        atMessageListTips.setClickTipsListener(new ChatRightTips.ClickTipsListener() {
            @Override
            public void clickTips(AtMessage atMessage) {
                // The tapped mention is dropped from the list before jumping, whether the jump
                // succeeds or not.
                atMessageList.remove(atMessage);
                // 先从本地找
                // 本地最早一条消息是否不晚于这条@消息
                Message msg = adapter.getItem(0);
                // Uses the oldest loaded message's timestamp as the boundary. An empty list gives
                // 0, which forces the history-load path below.
                long endTime = msg == null ? 0 : msg.timestamp;
                // The mention can be found locally only if the oldest loaded timestamp is at or
                // below its msgSeq. Example: oldest loaded 1000 and mention seq 1200 means the
                // adapter is searched for seq 1200, and the list scrolls to its index.
                if (endTime != 0 && endTime <= atMessage.msgSeq) {
                    List<Message> data = adapter.getDataSet();
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).seq == atMessage.msgSeq) {
                            smoothScrollToPosition(i);
                            return;
                        }
                    }
                    // When no loaded message carries that seq, the tap ends with a log entry and
                    // no scroll.
                    LogUtil.w(TAG, "not found same msg " + atMessage.msgSeq + "/" + endTime);
                } else {
                    // Loads up to QUERY_HISTORY_MSG_COUNT messages starting at the mention's seq
                    // and ending at the oldest loaded time. processProgressUpdate then checks that
                    // the first result has that seq, and otherwise opens the mention list screen.
                    new DataLoadTask(DataLoadTask.DATALOAD_HISTORY_AT_MSG, chatSession, atMessage)
                            .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, atMessage.msgSeq, endTime,
                                    QUERY_HISTORY_MSG_COUNT);
                }
            }

            @Override
            public void deleteAll() {
                // Deletes every listed mention through one DelAtMessageTask, then hides the tip
                // and empties the local list.
                removeAllAtMessages(chatSession.chatSessionID, atMessageList);
                atMessageListTips.setVisibility(View.GONE);
                atMessageList.clear();
            }
        });

        // Acts only in choose mode, which it detects by a visible checkbox in the tapped row. It
        // toggles that row's message and enables forward while at least one message is chosen.
        chatMsgLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                View checkBox = view.findViewById(R.id.common_checkbox_ll);
                if (checkBox != null && checkBox.getVisibility() != View.GONE) {
                    // List positions count header views, so the header count is subtracted to get
                    // the adapter index. Example: with one header, tapped position 4 maps to
                    // adapter item 3.
                    Message msg = adapter.getItem(position - chatMsgLV.getHeaderViewsCount());
                    if (adapter.isChoosed(msg)) {
                        adapter.removeChoosed(msg);
                    } else {
                        adapter.setChoosed(msg);
                    }
                    adapter.notifyDataSetChanged();
                    multiForward.setEnabled(adapter.hasChoosed());
                }
                NBSActionInstrumentation.onItemClickExit();
            }

        });

        // Consumes every touch on the multi-select bar so it never reaches the list behind it.
        multiChooseMenu.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void initRoomSession(Intent intent) {
        chatSession = new ChatRoomSession(this, intent);
        // extra_chat_need_back_return marks a caller that handles the return itself;
        // backToPrevActivity then skips opening the main screen.
        isTopSession = intent.getBooleanExtra("extra_session_top", false);
        bNeedReturn = intent.getBooleanExtra("extra_chat_need_back_return", false);
        // 设置聊天标题
        chatTitleTV.setText(String.valueOf(chatSession.sessionTitle));
        // 设置上次聊天部分
        newMsgCount = intent.getIntExtra("extra_chat_new_msg_count", 0);

        // Calls and cloud features default to allowed when no user or config is loaded yet.
        boolean canUseCall = true;
        boolean canUseCloud = true;
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (null != user && null != user.config) {
            canUseCall = user.config.canUseCall();
            canUseCloud = user.config.canUseCloud();
        }

        if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
            showDocBtn.setImageResource(R.drawable.chat_project_doc);
            // canUsePBX is fixed to false here, so the single-chat call button depends on
            // canUseCall alone.
            boolean canUsePBX = false;
            headCallBtn.setVisibility(!canUseCall && !canUsePBX ? View.GONE : View.VISIBLE);
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {
            showDocBtn.setImageResource(R.drawable.chat_project_doc);
            headCallBtn.setVisibility(!canUseCall ? View.GONE : View.VISIBLE);
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {
            showDocBtn.setVisibility(View.GONE);
            headCallBtn.setVisibility(View.GONE);
            moreBtn.setVisibility(View.VISIBLE);
            getMenuCount();
            registerBBSReceiver();
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {
            if (canUseCloud) {
                showDocBtn.setImageResource(R.drawable.cloud_library_icon);
            } else {
                showDocBtn.setVisibility(View.GONE);
            }
            showSettingBtn.setVisibility(View.VISIBLE);
            headCallBtn.setVisibility(View.GONE);
        } else if (chatSession.conversationType == Constants.SESSION_TYPE_CONFERENCE) {
            showSettingBtn.setVisibility(View.GONE);
            showDocBtn.setVisibility(View.GONE);
            confInfoText.setVisibility(View.VISIBLE);
            headCallBtn.setVisibility(View.GONE);
        } else {
            // Any other conversation type hides settings. The doc button is made INVISIBLE rather
            // than GONE, so it keeps its space in the header.
            showSettingBtn.setVisibility(View.GONE);
            showDocBtn.setVisibility(View.INVISIBLE);
        }
        // refreshType becomes 2 when SessionMgr already marked this session as synced in this
        // process, and 0 otherwise. The value 1 is not assigned here.
        refreshType = SessionMgr.getInstance().getSyncFlag(chatSession.chatSessionID) ? 2 : 0;
        // 初始化媒体面板会话对象
        mediaPanel.setChatSession(chatSession);
        // When the media panel reports itself unavailable, the bar's left button is removed.
        if (!mediaPanel.isAvailable()) {
            chatBar.setLeftButton(View.GONE);
        }
    }

    /**
     * Draws the user's real name as a watermark behind the chat only when a discussion is loaded,
     * its watermark is 1 and the name is non-empty. Every other case clears the background, so it
     * is safe to call after any watermark change.
     */
    private void showWatermarkBg() {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && !TextUtils.isEmpty(user.realName) && discussion != null && discussion.watermark == 1) {
            WaterMarkTextUtil.waterBitmap(ChatRoomActivity.this, bgView, user.realName);
        } else {
            bgView.setBackgroundDrawable(null);
        }
    }

    /**
     * Switches multi-select on or off. The adapter shows or hides checkboxes and the bottom menu
     * takes the action bar's place. Turning the mode on also closes the keyboard and any open
     * panel.
     */
    public void showChooseMode(boolean show) {
        adapter.showChooseMode(show);
        multiChooseMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        chatBar.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            hideInputMethodPanel();
            hideBottomLayout();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        chatBar.setActivityLoadFlag(true);
    }

    /**
     * Decides whether the input area shows. Conference sessions flagged noSendMsg hide it with a
     * toast; group sessions depend on the discussion's ended and joined state; all other sessions
     * show it. onChatToLoad calls this after every chat-to reload.
     */
    private void checkMsgSendPermission() {
        if (chatSession.noSendMsg) {// 不能发消息(会议相关)
            setChatAreaVisible(false);
            PromptUtil.showToastMessage(getString(R.string.conf_chat_cancel_msg), this, true);
        } else if (chatSession.isGroupChat()) {// 讨论组聊天
            Discussion discussion = chatSession.getChatToDiscussion();
            if (discussion == null) {
                LogUtil.e(TAG, "checkMsgSendPermission->discussion not exist");
            } else {
                if (null != chatBar) {
                    // Hidden groups and cloud-file groups are never passed to the action bar as
                    // big groups, whatever isBigGroup reports.
                    if (!(discussion.isHiddenGroup() || discussion.isCloudFileGroup())) {
                        chatBar.setIsBigGroupChat(discussion.isBigGroup());
                    } else {
                        chatBar.setIsBigGroupChat(false);
                    }
                }

                // Big groups never show the call button, even when the discussion is still open.
                if(discussion.isBigGroup()){
                    headCallBtn.setVisibility(View.GONE);
                }
                // Ended is checked before joined: an ended discussion hides input even if
                // joinState is still true.
                if (discussion.isEnd()) {
                    setChatAreaVisible(false);
                    headCallBtn.setVisibility(View.GONE);
                    PromptUtil.showToastMessage(
                            MessageStringUtil.getChatEndToastMsg(ChatRoomActivity.this, chatSession.conversationType),
                            true);

                } else if (discussion.joinState) {
                    setChatAreaVisible(true);
                } else {
                    setChatAreaVisible(false);
                    headCallBtn.setVisibility(View.GONE);
                    PromptUtil.showToastMessage(MessageStringUtil.getChatQuitToastMsg(ChatRoomActivity.this,
                            chatSession.conversationType), true);
                }
            }
        } else {
            setChatAreaVisible(true);
        }
    }

    /**
     * 设置底部视图隐藏或者显示
     *
     * @param visible
     *            true表示显示，false表示隐藏
     */
    private void setChatAreaVisible(boolean visible) {
        if (null != chatBottomArea) {
            chatBottomArea.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 加载@消息列表
     */
    private void loadAtMessageList() {
        // The two zero times only meet DataLoadTask's two-parameter minimum; the at-list branch
        // ignores them.
        new DataLoadTask(DataLoadTask.DATA_LOAD_AT_USER_LIST, chatSession).executeOnExecutor(
                ThreadPool.COMMON_THREAD_POOL, 0L, 0L);
    }

    /**
     * --------------------------------------------------
     * 函 数 名: initRoomData
     * 功能描述: 加载聊天室数据
     * --------------------------------------------------
     */
    private void initRoomData() {
        // Sessions that are neither group nor conference get one unread member and no @-tip,
        // because mentions are only loaded for group-type peers.
        if (null != chatSession) {
            if (null != chatTran) {
                if (!chatSession.isGroupChat() && !chatSession.isConfChat()) {
                    chatTran.setUnReadMembers(1);
                    atMessageListTips.setVisibility(View.GONE);
                }
            }
        }
        // 加载数据
        new DataLoadTask(DataLoadTask.DATALOAD_INIT, chatSession).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, 0L,
                0L);

        // Custom and dynamic emoji are turned on only for the five listed conversation types; the
        // organize type and others keep the default panel.
        if (null != chatSession
                && (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT
                        || chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT
                        || chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT
                        || chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT || chatSession.conversationType == Constants.SESSION_TYPE_CONFERENCE)) {
            // 讨论组、单聊支持自定义表情
            smileyPanel.setEnableCustomEmoji(true);
            smileyPanel.setEnableDynamicEmoji(true);
        }
    }

    /**
     * 聊天室广播接收器
     */
    class ChatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives every action registered in registerReceiver, on the main thread. Each
            // branch updates the list, the header or the input area.
            String action = intent.getAction();
            LogUtil.i(TAG, "onReceive-> action = " + action);
            if ("com.sellelor.uc.action.newmsg".equals(action)) {// 有新消息到达
                // Counted before the message is shown, so the tip arithmetic in onScroll and
                // onClick already includes it.
                receiveMsgCount++;
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                // 底部有新消息时显示提醒
                if (!msg.isFromMe()) {
                    // The bottom reminder shows for incoming messages only when the list holds
                    // more rows than fit on screen and either the user is away from the last row
                    // or the last visible row is the current last adapter item.
                    if (chatMsgLV.getLastVisiblePosition() - chatMsgLV.getFirstVisiblePosition() != adapter.getCount() - 1
                            && (!isLastRow || chatMsgLV.getLastVisiblePosition() == adapter.getCount() - 1)) {
                        showNewMsgRemind();
                    }
                }
                // 将新消息显示到页面
                chatTran.onNewMsgReceive(msg);

                // removeAtMessage starts deleting this message's mention record if it mentions the
                // current user, because the user is viewing the room as it arrives.
                removeAtMessage(chatSession.chatSessionID, msg, false);

                Object content = msg.getChatContent();
                if (content instanceof TextContent) {
                    TextContent con = (TextContent) content;
                    // OA text messages change the menu counts, so the counts are fetched again.
                    // getMenuCount only does this for CLUCHAT sessions.
                    if (con.getType() == TextContentType.OAText.getValue()) {
                        getMenuCount();
                        LogUtil.i(TAG, "onReceive-> oa msg, getMenuCount() executed.");
                    }
                }
            } else if ("com.sellelor.uc.action.refreshChatRoomUnreadCount".equals(action)) {
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                // 刷新单个消息未读信息
                if (null != adapter) {
                    adapter.updateMsgUnreadCount(msg);
                }
                removeAtMessage(chatSession.chatSessionID, msg, false);
            } else if ("com.sellelor.uc.action.refreshMsgList".equals(action)) {
                onRefreshActionReceive();
            } else if ("com.sellelor.uc.action.refreshChatRoom".equals(action)) {// 刷新读满
                onRefreshActionReceive();
            } else if ("com.sellelor.uc.action.clearMsg".equals(action)) {
                // The adapter is emptied first so the refresh load starts from an empty list.
                adapter.clear();
                onRefreshActionReceive();
            } else if ("com.sellelor.uc.action.ack".equals(action)) {// 消息确认
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                chatTran.onAckMsgReceive(msg);
            } else if ("com.sellelor.uc.action.fileStateMsg".equals(action)) {// 文件状态变更
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                chatTran.onFTStateMsgReceive(msg);
            } else if ("com.sellelor.uc.action.confStateChange".equals(action)
                    || "com.sellelor.uc.action.confForward".equals(action) || "com.sellelor.uc.action.confUpdate".equals(action)
                    || "com.sellelor.uc.action.confInvite".equals(action)) {// 会议广播
                processConfBroadcast(context, intent, action);
            } else if ("com.sellelor.uc.action.titleUpdate".equals(action)) {// 会话标题变更
                // Title updates for other sessions are ignored, and an empty title keeps the
                // current one.
                long chatSessionId = intent.getLongExtra("extra_session_id", 0);
                if (chatSessionId == chatSession.chatSessionID) {
                    String sessionTitle = intent.getStringExtra("extra_session_title");
                    if (!TextUtils.isEmpty(sessionTitle)) {
                        chatSession.sessionTitle = sessionTitle;
                        chatTitleTV.setText(sessionTitle);
                    }
                }
            } else if ("com.sellelor.uc.action.refreshConversation".equals(action)) {// 刷新会话变更
                // Only the matching session takes the new conversation value. The default 0
                // applies when the extra is absent.
                long sessionId = intent.getLongExtra("extra_session_id", 0);
                if (null != chatSession && chatSession.chatSessionID == sessionId) {
                    chatSession.conversation = intent.getIntExtra("extra_conversation", 0);
                }
            } else if ("com.sellelor.uc.action.cardUpdate".equals(action)) {// 联系人变更
                processCardUpdate(context, intent);
            } else if ("com.sellelor.uc.action.groupUpdate".equals(action)) {// 讨论组新增或减少成员
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                processGroupMemberQuitOrAdd(msg);
            } else if ("com.sellelor.uc.action.ucasReconnect".equals(action)) {// Ucas重连成功
                onRefreshActionReceive();
            } else if ("com.sellelor.uc.action.revocation".equals(action)) {// 消息撤回
                long chatSessionId = intent.getLongExtra("extra_session_id", 0);
                long seq = intent.getLongExtra("seq", 0);
                revocationMsg(chatSessionId, seq);
            } else if ("com.sellelor.uc.action.newmsgnumber".equals(action)) {// 更新总未读消息数
                // Updates the back-badge count of unread messages across all sessions.
                MsgHolder.setContentForNewNumTV(newMsgNumberTV, intent.getIntExtra("extra_newmsg_num", 0),
                        true);
            } else if ("com.sellelor.uc.action.atMsgReaded".equals(action)) {
                // 已读的@消息
                long seq = intent.getLongExtra("extra_at_message", 0);
                // Removes the read mention by seq and hides or refreshes the tip to match.
                refreshChatAtMsgTips(seq);
            } else if ("com.sellelor.uc.action.nodisturb".equals(action)) {
                // No-disturb broadcasts carry a group id, and only the session with that peer id
                // updates its icon.
                int discusionId = intent.getIntExtra("extra_group_id", 0);
                if (null != chatSession && chatSession.getToId() == discusionId) {
                    boolean nodistueb = intent.getBooleanExtra("extra_no_disturb", false);
                    noDisturbIV.setVisibility(nodistueb ? View.VISIBLE : View.GONE);
                }
            } else if ("com.sellelor.uc.action.querycontacter".equals(action)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.sellelor.uc.action.groupproperties_notify".equals(action)) {// 群组属性变更
                GroupPropertiesContent content = (GroupPropertiesContent) intent
                        .getSerializableExtra("extra_data");
                // The member-limit banner and invite rule change only when the event is for this
                // discussion and the current user is its owner.
                if (discussion != null && discussion.ID == content.getGroupid()
                        && discussion.ownerId == MyApplication.getInstance().getAppUserId()) {
                    reachCountLimit_ll.setVisibility(content.reachCountLimit == 1 ? View.VISIBLE : View.GONE);
                    discussion.inviteStatus = content.onlyAdmininvite;
                }
            } else if ("com.sellelor.uc.action.forward".equals(action)) {// 多选转发
                // A finished forward leaves choose mode, which restores the action bar and hides
                // the checkboxes.
                showChooseMode(false);
            } else if ("com.sellelor.uc.action.group_watermark_notify".equals(action)) {// 设置讨论组水印
                GroupWatermarkNotifyContent content = (GroupWatermarkNotifyContent) intent
                        .getSerializableExtra("extra_data");
                // Applies the new watermark flag to the loaded discussion and redraws the
                // background at once.
                if (discussion != null && discussion.ID == content.getGroupid()) {
                    discussion.watermark = content.watermark;
                    showWatermarkBg();
                }
            }
        }

        private void refreshChatAtMsgTips(long seq) {
            if (!VerifyUtil.isNullOrEmpty(atMessageList)) {
                AtMessage at = new AtMessage();
                at.msgSeq = seq;
                // indexOf matches the probe through AtMessage.equals, so the probe needs only
                // msgSeq. When the last entry is removed, the tip is hidden.
                int index = atMessageList.indexOf(at);
                if (index >= 0) {
                    atMessageList.remove(index);
                    if (VerifyUtil.isNullOrEmpty(atMessageList)) {
                        atMessageListTips.setVisibility(View.GONE);
                    } else {
                        atMessageListTips.setVisibility(View.VISIBLE);
                        atMessageListTips.setAtMessageList(atMessageList);
                    }
                }
            }
        }

        /**
         * --------------------------------------------------
         * 函 数 名: processCardUpdate
         * 功能描述: 联系人信息变更后刷新页面
         * 返 回 值: void
         * --------------------------------------------------
         */
        private void processCardUpdate(Context context, Intent intent) {
            // The contact id is taken from the last path segment of the intent's data URI.
            // ContentUris.parseId throws if that segment is not numeric.
            int userid = (int) ContentUris.parseId(intent.getData());
            int identifyId = chatSession.getIdentifyFromChatSessionID();
            // Single chats redraw only when the updated contact is the peer. Group chats check
            // membership in the background first.
            if (chatSession.isSingleChat()) {
                if (userid == identifyId) {
                    adapter.notifyDataSetChanged();
                }
            } else if (chatSession.isGroupChat()) {

                // Runs isMemberExistInGroup with params (contact id, group identify). The list is
                // redrawn only when the DAO reports success.
                new AsyncTask<Integer, Void, ReturnMessage>() {

                    @Override
                    protected ReturnMessage doInBackground(Integer... params) {
                        ReturnMessage rm = AppFactory.getDiscussionDAO().isMemberExistInGroup(params[0], params[1]);
                        return rm;
                    }

                    @Override
                    protected void onPostExecute(ReturnMessage result) {
                        if (result.isSuccessFul()) {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            } else {
                                LogUtil.w(TAG, "cardUpdateNotify->adapter is null");
                            }
                        }
                        super.onPostExecute(result);
                    }

                }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, userid, identifyId);
            }
        }

        // 处理讨论组成员退出和新增将指定的操作是否生效
        private void processGroupMemberQuitOrAdd(Message msg) {
            // A null message is logged and ignored.
            if (null == msg) {
                LogUtil.e(TAG, "processGroupMemberQuit->msg is null", msg);
                return;
            }

            int userId = MyApplication.getInstance().getAppUserId();

            // Every membership change reloads the chat-to object, so the member count, unread
            // members and send permission refresh through onChatToLoad.
            if (msg.content instanceof GroupMemberDelContent) {
                new DataLoadTask(DataLoadTask.DATALOAD_GROUP_MEMBER_SIZE, chatSession).executeOnExecutor(
                        ThreadPool.COMMON_THREAD_POOL, 0L, 0L);
                GroupMemberDelContent content = (GroupMemberDelContent) msg.content;
                int quitId = content.memberId;
                if (quitId == userId) {// 当前用户退出了讨论组
                    LogUtil.i(TAG, "current login user quit the group[%d]", content.groupid);
                    setChatAreaVisible(false);
                    PromptUtil.showToastMessage(
                            MessageStringUtil.getChatQuitToastMsg(ChatRoomActivity.this, chatSession.conversationType),
                            ChatRoomActivity.this, true);

                }
            } else if (msg.content instanceof GroupMemberAddContent) {
                new DataLoadTask(DataLoadTask.DATALOAD_GROUP_MEMBER_SIZE, chatSession).executeOnExecutor(
                        ThreadPool.COMMON_THREAD_POOL, 0L, 0L);
                GroupMemberAddContent content = (GroupMemberAddContent) msg.content;
                List<GroupMemberInfo> inviteList = content.memberList;
                // Returns at the first invitee whose id matches the current user, since no other
                // invitee needs a UI change.
                for (GroupMemberInfo member : inviteList) {
                    if (member.memberId == userId) {
                        LogUtil.i(TAG, "current login user was invited in the group[%d]", content.groupid);
                        setChatAreaVisible(true);
                        return;
                    }
                }
            } else if (msg.content instanceof DiscussionClose) {// 讨论组被结束
                new DataLoadTask(DataLoadTask.DATALOAD_GROUP_MEMBER_SIZE, chatSession).executeOnExecutor(
                        ThreadPool.COMMON_THREAD_POOL, 0L, 0L);
                LogUtil.i(TAG, "processGroupClose->group end: %d", msg.to.userID);
                setChatAreaVisible(false);
            } else if (msg.content instanceof GroupMemberKickContent) {// 当前讨论组成员被踢出
                new DataLoadTask(DataLoadTask.DATALOAD_GROUP_MEMBER_SIZE, chatSession).executeOnExecutor(
                        ThreadPool.COMMON_THREAD_POOL, 0L, 0L);
                LogUtil.i(TAG, "processMemberKick->%s", msg.content);
                GroupMemberKickContent content = (GroupMemberKickContent) msg.content;
                // A missing content or member list is only logged; otherwise input hides only when
                // the kicked list contains the current user.
                if (content == null || content.memberList == null) {
                    LogUtil.i(TAG, "processMemberKick->invalid param of content: %s", content);
                } else if (content.memberList.contains(userId)) {
                    LogUtil.i(TAG, "processMemberKick->current user has been kicked from group");
                    setChatAreaVisible(false);
                }
            }
        }

        /**
         * 处理会议相关广播
         */
        private void processConfBroadcast(Context context, Intent intent, String action) {
            // A null action is ignored. Forward and update only need the conference object and
            // member count reloaded.
            if (!VerifyUtil.isNull(action)) {
                if (action.equals("com.sellelor.uc.action.confStateChange")) {// 会议状态改变
                    processConfStatusChange(context, intent);

                } else if (action.equals("com.sellelor.uc.action.confInvite")) {// 当前用户被邀请添加到会议
                    processConfInvite(context, intent);// 处理会议被邀请

                } else if (action.equals("com.sellelor.uc.action.confForward")
                        || action.equals("com.sellelor.uc.action.confUpdate")) {// 租户转发会议，刷新UI
                    new DataLoadTask(DataLoadTask.DATALOAD_GROUP_MEMBER_SIZE, chatSession).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, 0L, 0L);
                }
            }
        }

        /**
         * 处理当前会议被邀请的通知
         */
        private void processConfInvite(Context context, Intent intent) {
            // An invitation re-enables sending for the session and shows the input area without
            // reloading anything.
            chatSession.noSendMsg = false;
            setChatAreaVisible(true);
        }

        /**
         * 处理会议状态改变通知
         */
        private void processConfStatusChange(Context context, Intent intent) {
            // Only state value 5 is acted on. The first time, noSendMsg becomes true and a message
            // is posted to the handler. Later repeats only hide the input area again.
            int confState = intent.getIntExtra("extra_conf_state", 0);
            if (5 == confState) {
                if (!chatSession.noSendMsg) {
                    chatSession.noSendMsg = true;
                    android.os.Message msg = new android.os.Message();
                    msg.what = HANDER_MSG_CONF_CANCELED;
                    handler.sendMessage(msg);
                }
                setChatAreaVisible(false);
            }
        }
    }

    private void registerReceiver() {
        receiver = new ChatReceiver();
        // Session-scoped actions are registered through BroadcastUtil with a URI made of
        // conversation type and peer identify, so one ChatReceiver gets only this conversation's
        // events. Global actions use the plain IntentFilter at the end. finish and onDestroy both
        // unregister the receiver.
        String msgUri = "gnet://com.sellelor.uc/message/" + chatSession.conversationType + "/"
                + chatSession.getIdentifyFromChatSessionID();
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.atMsgReaded", msgUri);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.refreshChatRoomUnreadCount", msgUri);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.newmsg", msgUri);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.clearMsg", msgUri);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.fileStateMsg", msgUri);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.titleUpdate", msgUri);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.ack", msgUri);
        // Group sessions also listen for group update events keyed by their own group identify.
        if (chatSession.isGroupChat()) {
            // 注册一个群组更新广播
            String uri = "gnet://com.sellelor.uc/group/update/" + chatSession.getIdentifyFromChatSessionID();
            BroadcastUtil.registerGroupUpdReceiver(this, receiver, uri);
        }
        // 注册联系人卡片变更广播
        if (chatSession.isSingleChat()) {
            String uri = "gnet://com.sellelor.uc/contacter/" + chatSession.getIdentifyFromChatSessionID();
            BroadcastUtil.registerCardUpdateReceiver(this, receiver, uri);
        } else if (chatSession.isGroupChat()) {
            // Group chats watch the contacter URI with no id appended, and processCardUpdate
            // filters by membership afterwards.
            String uri = "gnet://com.sellelor.uc/contacter/";
            BroadcastUtil.registerCardUpdateReceiver(this, receiver, uri);
        } else if (chatSession.isConfChat()) {
            registerConfReceiver();
        }
        // 注册普通广播
        IntentFilter filter = new IntentFilter();
        // Actions in this filter are not scoped to the session, so handlers that need it compare
        // session or group ids themselves.
        filter.addAction("com.sellelor.uc.action.refreshMsgList");
        filter.addAction("com.sellelor.uc.action.refreshChatRoom");
        filter.addAction("com.sellelor.uc.action.refreshConversation");
        filter.addAction("com.sellelor.uc.action.querycontacter");
        filter.addAction("com.sellelor.uc.action.ucasReconnect");
        filter.addAction("com.sellelor.uc.action.newmsgnumber");
        filter.addAction("com.sellelor.uc.action.groupproperties_notify");
        filter.addAction("com.sellelor.uc.action.group_watermark_notify");
        filter.addAction("com.sellelor.uc.action.revocation");
        filter.addAction("com.sellelor.uc.action.nodisturb");
        filter.addAction("com.sellelor.uc.action.forward");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    private void registerConfReceiver() {
        // Conference receivers are keyed by the conference identify alone, converted to a string.
        String subConfUri = "" + chatSession.getIdentifyFromChatSessionID();
        BroadcastUtil.registerConferenceReceiver(receiver, subConfUri);
    }

    private void registerBBSReceiver() {
        bbsReceiver = new BBSReceiver();
        // The filter URI combines the apply session type with a fixed id. BBSReceiver then matches
        // the discussion id carried inside each message.
        String filterUrl = "gnet://com.sellelor.uc/message/" + Constants.SESSION_TYPE_APPLY + "/10488557";

        BroadcastUtil.registerNewMsgReceiver(this, bbsReceiver, "com.sellelor.uc.action.bbsAckMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(this, bbsReceiver, "com.sellelor.uc.action.bbsDelMsg", filterUrl);
    }

    private class BBSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
            case "com.sellelor.uc.action.bbsAckMsg":
            case "com.sellelor.uc.action.bbsDelMsg": {
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                LogUtil.i(TAG, "BBSReceiver->onReceive->" + action);

                // The discuss_id property is parsed to int and compared with the session's peer
                // id. A match fetches the menu counts again.
                String discussId = BBSUtil.getPropertyByMsg(msg, "discuss_id");

                if (null != chatSession && chatSession.getToId() == StringUtil.parseStringToInt(discussId)) {
                    getMenuCount();
                    LogUtil.i(TAG, "BBSReceiver->onReceive->getMenuCount executed.");
                }

                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Turns off swipe-to-finish for this screen; isLeftOnlySildingFinishLayout below also returns
     * false.
     */
    @Override
    public boolean isEnableSildingFinishLayout() {
        return false;
    }

    /**
     * 重载处理返回键，检测是否需要退出聊天界面
     */
    @Override
    public void onBackPressed() {
        // The keyboard is always hidden. A back press first closes an open bottom panel, and only
        // when none is open does it leave the room.
        hideInputMethodPanel();
        if (bottomLayout.getVisibility() == View.VISIBLE) {
            hideBottomLayout();
        } else {
            backToPrevActivity();
        }
    }

    /**
     *
     * --------------------------------------------------
     * 函 数 名: backToPrevActivity
     * 功能描述: 返回上一级页面
     * --------------------------------------------------
     *
     */
    private void backToPrevActivity() {
        // After the normal back handling, the main screen's message tab opens, unless a call is in
        // progress, the session is a conference, or the caller set bNeedReturn.
        super.onBackPressed();
        CallState callState = TangSDKInstance.getInstance().getCallState();
        // The call state comes from the call SDK singleton. CallState_Calling keeps the user on
        // whatever screen is under this one.
        if (callState != CallState.CallState_Calling && !chatSession.isConfChat()) {
            if (!bNeedReturn) {
                IntentUtil.showMainUI(this, R.id.home_message_radiobtn, false, null);
            }
        }
    }

    /**
     * 重载点击事件处理
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // All clicks are ignored while recording, so no tap can interrupt the recording.
        if (chatRecordPanel.recording) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            backToPrevActivity();
        } else if (id == R.id.head_call_btn) {// 启动通话
            hideInputMethodPanel();
            if (chatSession.isSingleChat()) {
                // When the peer's details have not been synced, they are fetched before the call
                // starts, behind a progress popup. The call starts on both success and failure,
                // with whatever contact the session holds.
                if (chatSession.hasSyncContacterInfo) {
                    TangCallUtil.startSingleCall(ChatRoomActivity.this, chatSession.getChatToContactor());
                } else {
                    pop = PromptUtil.showProgressMsg(ChatRoomActivity.this, chatMsgLV,
                            getString(R.string.contact_start_loading_data));
                    ContacterTask task = new ContacterTask<Contacter>(null, chatSession.getIdentifyFromChatSessionID(),
                            new OnAsyncTaskFinishListener<Contacter>() {
                                @Override
                                public void onFinish(Contacter result, Object param) {
                                    if (pop != null && pop.isShowing()) {
                                        pop.dismiss();
                                    }
                                    chatSession.hasSyncContacterInfo = true;
                                    chatSession.setChatToObj(result);
                                    TangCallUtil.startSingleCall(ChatRoomActivity.this, chatSession.getChatToContactor());
                                }
                            });
                    // The local cache is skipped so the call uses freshly fetched contact data.
                    task.setQueryLocalFirst(false);
                    task.setErrListener(new ContacterTask.OnFailureListener() {
                        @Override
                        public void onErr() {
                            if (pop != null && pop.isShowing()) {
                                pop.dismiss();
                            }
                            TangCallUtil.startSingleCall(ChatRoomActivity.this, chatSession.getChatToContactor());
                        }
                    });
                    task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }
            } else {
                CallService.startUpCall(ChatRoomActivity.this, chatSession);
            }
        }else if (id == R.id.head_more_btn){
            // The popup is created on first use and reused. Each show passes the latest bbsCount.
            if (null == chatMorePopWindow) {
                chatMorePopWindow = new ChatMorePopWindow(this,chatSession);
            }
            chatMorePopWindow.showBBSIcon(bbsCount);
            chatMorePopWindow.show(actionBar);
        } else if (id == R.id.show_doc_btn) {
            hideInputMethodPanel();
            if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT
                    || chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {
                Intent intent = new Intent(ChatRoomActivity.this, DocListActivity.class);
                intent.putExtra("extra_group_id", chatSession.getToId());
                startActivity(intent);
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {
                // For cloud chats a missing discussion is read from local storage and stored in
                // the session. If none is found, a toast shows instead of the library.
                Discussion discussion = chatSession.getChatToDiscussion();
                if (discussion == null) {
                    LogUtil.w(TAG, "onClick->can't found discussion in chatSession, retry load groupId = %d",
                            chatSession.getToId());
                    discussion = DiscussionMgr.getInstance().getDiscussionFromLocal(chatSession.getToId());
                    chatSession.setChatToObj(discussion);
                }

                if (discussion != null) {
                    CloudFileUtil.showLibrary(this, discussion);
                } else {
                    PromptUtil.showToastMessage(getString(R.string.chat_yunku_show_library_error), true);
                    LogUtil.w(TAG, "onClick->can't found discussion of groupId = %d", chatSession.getToId());
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
                Intent intent = new Intent(ChatRoomActivity.this, DocListActivity.class);
                intent.putExtra("extra_user_id", chatSession.getToId());
                startActivity(intent);
            }
        } else if (id == R.id.common_chat_count_tv
                || id == R.id.show_setting_btn
                || id == R.id.common_chat_title_tv) {// 会话设置
            // The title, the member count and the settings button all open the options screen for
            // the session type with request code 102. Unknown types only log.
            Intent showOptionIt = null;
            if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
                showOptionIt = new Intent(this, SingleChatOptionsActivity.class);
                showOptionIt.putExtra("extra_contacter_id", chatSession.getToId());
                // An empty adapter marks the single-chat options as an empty conversation.
                if (null != adapter && adapter.getCount() <= 0) {// 空会话
                    showOptionIt.putExtra("extra_uc_message", true);
                }
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_GRPCHAT) {// 讨论组
                showOptionIt = new Intent(this, DisGrpChatOptionsActivity.class);
                showOptionIt.putExtra("extra_group_id", chatSession.getToId());
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {// 群聊
                showOptionIt = new Intent(this, MultiChatOptionsActivity.class);
                showOptionIt.putExtra("extra_group_id", chatSession.getToId());
            } else if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {// 云库群
                showOptionIt = new Intent(this, CloudChatOptionsActivity.class);
                showOptionIt.putExtra("extra_group_id", chatSession.getToId());

            } else {
                LogUtil.w(TAG, "onClick->Unknown convtype %d", chatSession.conversationType);
            }

            if (null != showOptionIt) {
                showOptionIt.putExtra("extra_session_top", isTopSession);
                startActivityForResult(showOptionIt, 102);
            }
            overridePendingTransition(R.anim.push_bottom_in, 0);
        }
        else if (id == R.id.conf_detail_info_text) {
            // Opens the conference detail screen for this event id with CLEAR_TOP, then closes the
            // room.
            Intent intent = new Intent(this, ConferenceMsgActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extra_event_id", (long) chatSession.getIdentifyFromChatSessionID());
            startActivity(intent);
            finish();
        } else if (id == R.id.set_tv) {
            if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {
                Intent showOptionIt = new Intent(this, MultiChatOptionsActivity.class);
                showOptionIt.putExtra("extra_group_id", chatSession.getToId());
                startActivity(showOptionIt);
            }
        } else if (id == R.id.chat_msg_count_tip) {
            // The unread tip loads older messages up to the oldest loaded timestamp, or up to 0
            // when the list is empty.
            Message msg = adapter.getItem(0);
            long endTime = msg == null ? 0 : msg.timestamp;
            // Requests the unread count, capped at QUERY_HISTORY_MSG_COUNT, minus what is loaded,
            // plus messages that arrived live. Example: newMsgCount 30, 12 loaded, 2 received
            // gives 20. With newMsgCount 150, the cap gives 100 - 12 + 2 = 90.
            long requestCount = newMsgCount < QUERY_HISTORY_MSG_COUNT ? newMsgCount - adapter.getCount() + receiveMsgCount
                    : QUERY_HISTORY_MSG_COUNT - adapter.getCount() + receiveMsgCount;
            if (requestCount > 0) {
                new DataLoadTask(DataLoadTask.DATALOAD_HISTORY_NEW_MSG, chatSession).executeOnExecutor(
                        ThreadPool.COMMON_THREAD_POOL, 0L, endTime, requestCount);
            } else {
                LogUtil.w(TAG, "requestCount is " + requestCount);
            }
            // The tip is hidden whether or not a load was started.
            v.setVisibility(View.GONE);
        } else if (id == R.id.chat_new_msg_remind) {
            v.setVisibility(View.GONE);
            // Scrolling to the item count reaches the bottom, where the new message was appended.
            smoothScrollToPosition(adapter.getCount());
        } else if (id == R.id.multi_cancle) {
            showChooseMode(false);
        } else if (id == R.id.multi_forward) {
            // The whole selection is refused with a toast if any chosen message is itself a
            // forwarded message.
            List<Message> list = adapter.getChoosed();
            for (Message msg2 : list) {
                if (msg2.isMessageForwardMsg()) {
                    PromptUtil.showToastMessage(getString(R.string.chat_msg_multi_forward_invalid), false);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
            }
            ForwardMsgHelper.sendMultiMsg(this, chatSession, adapter.getChoosed());
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Dispatches by request code. 2 and 3 come from camera capture, 4 and 5 from the preview
        // screens, 7 from @-contact picking, 102 from options, 255 from emoji management and 1014
        // from cloud file selection. The base implementation always runs afterwards.
        switch (requestCode) {
        case 2: {// 拍到相片
            if (resultCode == RESULT_OK) {
                String curShootFileName = mediaPanel.getCurShootFileName();
                if (!TextUtils.isEmpty(curShootFileName) && FileUtil.fileExists(curShootFileName)) {
                    Intent videoPreIntent = new Intent(ChatRoomActivity.this, ShootImagePreviewActivity.class);
                    videoPreIntent.putExtra("extra_file_path", curShootFileName);
                    startActivityForResult(videoPreIntent, 5);
                }
            }
            // The shoot file name is cleared whatever the result, so a later capture starts
            // without a stale path.
            mediaPanel.setCurShootFileName(null);
        }

            break;
        case 3: {// 拍到视频
            if (resultCode == RESULT_OK) {
                // When the camera returns no URI, the newest video in the media store is used. If
                // there is none, the result is dropped.
                Uri uri = data.getData();
                if (uri == null) {
                    uri = getLastVideo(getApplicationContext());
                }
                if (uri == null) {
                    break;
                }
                String path = "";
                String[] filePathColumn = { MediaStore.MediaColumns.DATA };
                // The file path is resolved through the DATA column. When the query gives no row,
                // the URI's own path is used as is.
                Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                if (cursor != null &&cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    path = cursor.getString(columnIndex);
                } else {
                    path = uri.getPath();
                }
                if (cursor != null) {
                    cursor.close();
                }
                Intent videoPreIntent = new Intent(ChatRoomActivity.this, VideoPreviewActivity.class);
                videoPreIntent.putExtra("extra_video_preview_type", 2);
                videoPreIntent.putExtra("extra_file_path", path);
                startActivityForResult(videoPreIntent, 4);
            }
            break;
        }
        case 4: {// 视频预览
            if (resultCode == RESULT_OK) {// 同意发送
                final MediaContent content = (MediaContent) data
                        .getSerializableExtra("extra_media_content");
                if (null != content) {
                    // The media message is sent 300 ms later through TimerUtil. Result code 1
                    // retakes the capture and 2 shows the camera permission alert.
                    TimerUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            chatTran.sendMediaMsg(content);
                        }
                    }, 300);
                } else {
                    LogUtil.e(TAG, "onActivityResult->preview video: content is null");
                }
            } else if (resultCode == 1) {// 重新拍摄
                LogUtil.i(TAG, "onActviityResult->preview video: retake");
                mediaPanel.captureVideoIntent();
            } else if (resultCode == RESULT_CANCELED) {// 取消
                LogUtil.i(TAG, "onActviityResult->preview video: canceled");
            } else if (resultCode == 2) {// 无相机权限
                PromptUtil.showAlertMessage(getString(R.string.uc_camera_shoot_start_failed),
                        getString(R.string.no_camera_open_permission_operation_tip), ChatRoomActivity.this);
            }
            break;
        }
        case 5: {// 图片预览
            if (resultCode == RESULT_OK) {
                final MediaContent content = (MediaContent) data
                        .getSerializableExtra("extra_media_content");
                if (null != content) {
                    TimerUtil.execute(new Runnable() {
                        @Override
                        public void run() {
                            chatTran.sendMediaMsg(content);

                        }
                    }, 300);
                } else {
                    LogUtil.e(TAG, "onActivityResult->preview image: content is null");
                }
            } else if (resultCode == 1) {// 重新拍摄
                LogUtil.i(TAG, "onActviityResult->preview image: retake");
                mediaPanel.shootImage();
            } else if (resultCode == RESULT_CANCELED) {
                LogUtil.i(TAG, "onActviityResult->preview image: canceled");
            }
            break;
        }
        case 7: {// 选择@的联系人
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                // Only the first selected contact is used; see refreshAtUserList.
                @SuppressWarnings("unchecked")
                ArrayList<Contacter> selectContacter = (ArrayList<Contacter>) extras
                        .getSerializable("extra_contacter_list");
                refreshAtUserList(selectContacter);
            }
            break;
        }
        case 102: {// 会话设置
            if (resultCode == Activity.RESULT_OK) {
                boolean top = data.getBooleanExtra("extra_is_top", false);
                // Only the pin state is read back from the options screen.
                if (top != isTopSession) {
                    isTopSession = top;
                }
            }
            break;
        }
        case 255: {// 自定义表情管理
            if (resultCode == Activity.RESULT_OK) {
                smileyPanel.reloadCustomEmoji(false);
            }
            break;
        }
        case 1014: {// 转发云盘文件
            if (resultCode == Activity.RESULT_OK) {
                String fileJsonString = data.getStringExtra("file_data_jsonstring");
                // Single and group chats forward the file as a document. Conferences upload it to
                // the event with type code 3. Nothing happens when the conference is not loaded.
                CloudFileContent fileContent = CloudFileUtil.getCloudFileContentByFileJson(fileJsonString);
                if (chatSession.isSingleChat()) {
                    new ForwardDocumentTask(this, fileContent, chatSession.getChatToContactor()).execute();
                } else if(chatSession.isGroupChat()){
                    new ForwardDocumentTask(this, fileContent, chatSession.getChatToDiscussion(),0).execute();
                } else if (chatSession.isConfChat()) {
                    Conference conf = chatSession.getChatToConference();

                    if (conf != null) {
                        new UploadFileTask(ChatRoomActivity.this, conf.eventID,
                                3, fileContent).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                }
            } else {
                LogUtil.i(TAG, "onActivityResult->selectfile invalid resultCode: %d", resultCode);
            }
            break;
        }
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adds only the first picked contact to the input, with an empty prefix. A null or empty list
     * does nothing.
     */
    private void refreshAtUserList(ArrayList<Contacter> atContacterList) {
        if (!VerifyUtil.isNullOrEmpty(atContacterList)) {
            Contacter atContacter = atContacterList.get(0);
            if (null != atContacter) {
                chatBar.addAtUserList(atContacter, "");
            }
        }
    }

    // 获取系统相册中最近添加的一个视频文件
    Uri getLastVideo(Context mContext) {
        // Queries external-storage videos sorted by DATE_ADDED, newest first, and turns the first
        // row's file path into a file URI. Returns null when the query fails or there are no
        // videos.
        Uri uri = null;
        String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.Video.VideoColumns.DATE_ADDED };
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                MediaStore.Video.VideoColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            // getColumnIndexOrThrow throws if the provider lacks the DATA column.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            if (cursor.moveToFirst()) {
                String path = cursor.getString(column_index);
                uri = Uri.fromFile(new File(path));
            }
            cursor.close();
        }
        return uri;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // For the same session, the new intent's content is handed to chatTran to send. For a
        // different session, this room finishes and a fresh one starts with the intent.
        long chatSessionID = intent.getLongExtra("extra_session_id", 0);
        if (chatSessionID == chatSession.chatSessionID) {
            chatTran.handleMessageToSend(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        // Marks this session as current in SessionMgr and clears its unread count each time the
        // room becomes visible. onStop releases the mark.
        SessionMgr.getInstance().setCurChatSessionID(chatSession.chatSessionID);
        // 更新标题
        if (!TextUtils.isEmpty(chatSession.sessionTitle)) {
            chatTitleTV.setText(chatSession.sessionTitle);
        }
        SessionMgr.getInstance().clearNewMsgNum(chatSession.chatSessionID);
        // 隐藏底部面板
        hideBottomLayout();
        // 更新标题栏听筒图标
        updateTitleBarEarphone(false);
        // Mentions are reloaded on every start, so tips read elsewhere disappear on return.
        loadAtMessageList();
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        // 开启近距离传感器监听器
        _sensorManager.registerListener(this, mProximiny, SensorManager.SENSOR_DELAY_NORMAL);
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops voice playback and the proximity listener, so output mode is
        // not switched in the background.
        super.onPause();
        // 停止播放当前语音
        chatOperation.releaseVPlayer();
        // 销毁近距离传感器监听器
        _sensorManager.unregisterListener(this);
    }

    @Override
    protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        // The draft is saved on every stop. Text made only of whitespace is saved as empty, so "
        // " clears the draft. The current @-user string goes with it.
        final String lastDraft;
        String editContent = chatBar.getChatMsgEt().getText().toString();
        if (editContent.trim().length() == 0) {
            lastDraft = "";
        } else {
            lastDraft = editContent;
        }
        final String draftAtUserList = chatBar.getCurrentAtUserString();
        new AsyncTask<Object, Void, ReturnMessage>() {
            @Override
            protected ReturnMessage doInBackground(Object... params) {
                String draft = (String) params[0];
                long sessionID = (Long) params[1];
                String atUserString = (String) params[2];
                return SessionMgr.getInstance().updateLastDraft(sessionID, draft, atUserString);
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, lastDraft, chatSession.chatSessionID, draftAtUserList);

        // Releases the current-session mark after the draft save task has started.
        SessionMgr.getInstance().resetCurChatSessionID(chatSession.chatSessionID);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Unregisters the three receivers, the user status listener and the sensor. It then
        // cancels the latest DataLoadTask and clears the helpers.
        BroadcastUtil.unregisterReceiver(receiver);
        if (null != broadcastReceiver) {
            BroadcastUtil.unregisterReceiver(broadcastReceiver);
        }
        if (bbsReceiver != null) {
            BroadcastUtil.unregisterReceiver(bbsReceiver);
        }

        UserStatusManager.getInstance().unRegisterUserStatusChangedListener(this);
        _sensorManager.unregisterListener(this);
        if (null != dataTask) {
            dataTask.cancel(true);
        }
        if (chatOperation != null) {
            chatOperation.clear();
        }
        if (chatTran != null) {
            chatTran.clear();
        }
        if (chatBar != null) {
            chatBar.clear();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Stops broadcasts as soon as the room starts finishing, before onDestroy runs.
        BroadcastUtil.unregisterReceiver(receiver);
        super.finish();
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    /**
     * Timestamp behind the floating date bar. It changes only when the top item falls on a
     * different day, so the bar text is rewritten once per day boundary.
     */
    private long topDateTime;

    /**
     * --------------------------------------------------
     * 函 数 名: updateTopDate
     * 功能描述: 更新页面顶部时间线
     * --------------------------------------------------
     *
     */
    private void updateTopDate(int firstVisiblePosition) {
        // Looks up the adapter item at the first visible list position. A missing item is logged
        // and leaves the bar unchanged.
        Message item = (Message) adapter.getItem(firstVisiblePosition);
        if (null == item) {
            LogUtil.w(TAG, "updateFirstItemTime->not found item at %d", firstVisiblePosition);
            return;
        }
        if (!DateUtil.isSameDay(topDateTime, item.timestamp)) {
            topDateTime = item.timestamp;
            dateLineBar.setText(DateUtil.formatChatMsgTime(ChatRoomActivity.this, item.timestamp));
        }
    }

    /**
     * 重载滚动消息处理
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Scroll state is kept in fields so onScrollStateChanged and ChatReceiver can read it.
        isFirstRow = firstVisibleItem == 0;// 获取首位标记
        // isLastRow is false whenever the first row is visible, even when the whole list fits.
        // Example: first 20, visible 10, total 30 means last row.
        isLastRow = !isFirstRow && ((firstVisibleItem + visibleItemCount) == totalItemCount);// 获取末尾标记
        // 更新时间线
        updateTopDate(firstVisibleItem);
        // 最后一个消息可见时，新消息提示提示消失
        if (isLastRow) {
            newMsgRemindView.setVisibility(View.GONE);
        } else if (totalItemCount - firstVisibleItem - receiveMsgCount == newMsgCount) {
            // The unread tip hides when rows from the first visible one down, minus live arrivals,
            // equal newMsgCount. Example: total 40, first visible 8, received 2 gives 30; with
            // newMsgCount 30 the tip goes.
            newMsgCountTip.setVisibility(View.GONE);
        }

        // Completes the jump set up in smoothScrollToPosition: once row 5 is at the top, a smooth
        // scroll finishes the trip to 0.
        if (isSet5 && firstVisibleItem == 5) {
            isSet5 = false;
            chatMsgLV.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 发生滚动时，输入框失去焦点
        if(scrollState != SCROLL_STATE_IDLE) {
            chatBar.getChatMsgEt().clearFocus();
        }
        // Loads older history when scrolling stops at the top, no load is running and the scroll
        // did not come from code.
        if (isFirstRow && scrollState == SCROLL_STATE_IDLE && !historyLoading && !isSmoothScroll) {
            Message msg = adapter.getItem(0);
            // The oldest loaded timestamp is the upper bound of the next page; an empty list
            // passes 0.
            long lastTimestamp = msg == null ? 0L : msg.timestamp;
            new DataLoadTask(DataLoadTask.DATALOAD_HISTORY_PULLDOWN, chatSession).executeOnExecutor(
                    ThreadPool.COMMON_THREAD_POOL, 0L, lastTimestamp);
            // Set here as well as in onPreExecute, so a second idle event before the task runs
            // cannot start another load.
            historyLoading = true;
        }
    }

    /**
     * --------------------------------------------------
     * 函 数 名: showLoadingBar
     * 功能描述: 显示加载
     * --------------------------------------------------
     */
    private void showLoadingBar() {
        loadingBarView.setVisibility(View.VISIBLE);
        dateLineBar.setVisibility(View.GONE);
    }

    /**
     * --------------------------------------------------
     * 函 数 名: hideLoadingBar
     * 功能描述: 隐藏加载
     * --------------------------------------------------
     */
    private void hideLoadingBar() {
        // The date bar comes back only if the list has messages, since updateTopDate needs an
        // item.
        loadingBarView.setVisibility(View.GONE);
        // 存在消息才显示浮动日期，否则隐藏
        if (adapter.getCount() > 0) {
            dateLineBar.setVisibility(View.VISIBLE);
        }
    }

    public void onRefreshActionReceive() {
        // Reloads the newest page and the mention list. Conferences then refresh their discussion
        // info, and groups refresh their watermark.
        new DataLoadTask(DataLoadTask.DATALOAD_REFRESH, chatSession).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL,
                0L, 0L);
        // 加载@信息
        loadAtMessageList();
        if (chatSession.isConfChat()) {
            int identify = chatSession.getIdentifyFromChatSessionID();
            new GetConfDiscussionInfoTask(identify, null).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else if (chatSession.isGroupChat()) {
            getWaterMarkStatus();
        }
    }

    private void getWaterMarkStatus() {
        // Does nothing until onChatToLoad has set discussion. It fetches the discussion from the
        // server in a worker, copies the watermark into the shared object and the local DAO, then
        // redraws through publishProgress on the main thread.
        if (discussion != null) {
            new AsyncTask<Void, Void, ReturnMessage>() {

                @Override
                protected ReturnMessage doInBackground(Void... params) {
                    ReturnMessage rm = DiscussionMgr.getInstance()
                            .getDiscussionFromServer(discussion.ID, 0);
                    if (rm.isSuccessFul()) {
                        Discussion dis = (Discussion) rm.body;
                        if (dis != null) {
                            discussion.watermark = dis.watermark;
                            AppFactory.getDiscussionDAO().updateWatermark(dis.ID, dis.watermark);
                            publishProgress();
                        }
                    }
                    return rm;
                }

                @Override
                protected void onProgressUpdate(Void... values) {
                    showWatermarkBg();
                }
            }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    /**
     * 不能滑动
     */
    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return false;
    }

    public void setOnKeyDownListener(IOnKeyDownListener listener) {
        onKeyDownListener = listener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        // The listener sees each key first. The base handling runs when there is no listener or
        // when the listener returns false.
        return onKeyDownListener != null ? onKeyDownListener.onKeyDown(keyCode, event)
                || super.onKeyDown(keyCode, event) : super.onKeyDown(keyCode, event);
    }

    /**
     * Performs every load for the room on ThreadPool.COMMON_THREAD_POOL, with loadType choosing
     * the work. Params are Longs, at least two (start and end time), plus an optional page size
     * for history loads. Results reach the UI as (progress type, ReturnMessage[, start]) through
     * onProgressUpdate and through onPostExecute.
     */
    class DataLoadTask extends AsyncTask<Long, Object, ReturnMessage> {
        public static final int DATALOAD_HISTORY_PULLDOWN = 2;// 加载更多
        public static final int DATALOAD_INIT = 3;// 初始化加载
        public static final int DATALOAD_REFRESH = 4;// 刷新加载
        public static final int DATALOAD_GROUP_MEMBER_SIZE = 5;// 加载讨论组成员个数
        /**
         * PROGRESS_* values are tags passed to publishProgress, not load types, even though they
         * share the number range.
         */
        public static final int PROGRESS_LOAD_CHATTO = 6;// 加载chatto对象
        public static final int PROGRESS_LOAD_DRAFT = 7;// 加载草稿
        public static final int PROGRESS_LOAD_MSG = 8;// 加载消息
        public static final int DATALOAD_HISTORY_NEW_MSG = 12;
        public static final int PROGRESS_LOAD_NEW_MSG_COUNT = 11;
        public static final int DATA_LOAD_AT_USER_LIST = 9;// 加载所有发过的@消息的列表
        public static final int DATALOAD_BBS_DISCUSS_TOTAL_COUNT = 10;// 首页open接口下的讨论组

        /**
         * History jump to a tapped mention. It also needs the AtMessage, passed through the
         * three-argument constructor.
         */
        public static final int DATALOAD_HISTORY_AT_MSG = 13;

        private int loadType;
        private ChatRoomSession chS;

        private AtMessage at;

        public DataLoadTask(int loadType, ChatRoomSession chatSession) {
            this.loadType = loadType;
            this.chS = chatSession;
            // Each new task clears isSmoothScroll, so a scroll started from code does not keep
            // blocking pull-down loads.
            ChatRoomActivity.this.isSmoothScroll = false;
        }

        public DataLoadTask(int loadType, ChatRoomSession chatSession, AtMessage at) {
            this(loadType, chatSession);
            this.at = at;
        }

        @Override
        protected void onPreExecute() {
            // Only history loads set historyLoading and show the loading bar. clear() resets the
            // flag when any task ends.
            switch (loadType) {
            case DataLoadTask.DATALOAD_HISTORY_PULLDOWN:
            case DataLoadTask.DATALOAD_HISTORY_NEW_MSG:
            case DataLoadTask.DATALOAD_HISTORY_AT_MSG:
                // 设置正在加载
                historyLoading = true;
                // 显示顶部加载框
                showLoadingBar();
                break;
            default:
                break;
            }
            // Records this task in the activity so onDestroy can cancel it. A later task
            // overwrites the pointer.
            ChatRoomActivity.this.dataTask = this;
        }

        @Override
        protected ReturnMessage doInBackground(Long... params) {

            // Fewer than two params returns error code 101 without loading anything.
            if (params == null || params.length < 2) {
                LogUtil.w(TAG, "dataLoad->invalid params: %s", params.toString());
                return new ReturnMessage(101);
            }
            ReturnMessage rm = null;
            switch (loadType) {
            case DATALOAD_HISTORY_PULLDOWN:
            case DATALOAD_HISTORY_NEW_MSG:
            case DATALOAD_HISTORY_AT_MSG:
                rm = loadHistory(params);
                break;
            case DATALOAD_INIT:
                // Lets the first 158 result after init leave noDataCanLoad false; see
                // PROGRESS_LOAD_MSG.
                isFirstSyncMsgs = true;
                rm = loadChatToObj();
                publishProgress(PROGRESS_LOAD_CHATTO, rm);
                rm = loadLastDraft();
                publishProgress(PROGRESS_LOAD_DRAFT, rm);
            // There is no break above, so init falls through to load messages after the chat-to
            // object and the draft.
            case DATALOAD_REFRESH:
                synchronized (this) {
                    rm = loadInit(params);
                }
                break;
            case DATALOAD_GROUP_MEMBER_SIZE:
                rm = loadChatToObj();
                publishProgress(PROGRESS_LOAD_CHATTO, rm);
                break;
            case DATA_LOAD_AT_USER_LIST:
                rm = loadAtUserList();
                break;
            case DATALOAD_BBS_DISCUSS_TOTAL_COUNT:
                // The BBS count request is keyed by the session's peer id.
                rm = BBSManager.getInstance().getDiscussTotalCount(chatSession.getToId());
                break;
            default:
                rm = new ReturnMessage(-1);
                break;
            }
            return rm;
        }

        private ReturnMessage loadAtUserList() {
            return AtMessageMgr.getInstance().requestMyAtMsgList(chatSession.chatSessionID,
                    chatSession.getToId());
        }

        /**
         * --------------------------------------------------
         * 函 数 名: loadChatToObj
         * 功能描述: 加载聊天会话对象
         * 返 回 值: ReturnMessage
         * --------------------------------------------------
         *
         */
        private ReturnMessage loadChatToObj() {
            // Single chat: the local contact, or else a server request for that one id, which
            // marks the contact synced on success. Group: the local discussion. Conference: the
            // local conference, plus a server fetch of its related discussion. Returns code 0 with
            // the object as body, or -1.
            Object chatTo = null;
            int identify = chatSession.getIdentifyFromChatSessionID();
            if (chatSession.isSingleChat()) {// 获取单人对象
                Contacter contacter = ContacterMgr.getInstance().getContacter(identify);
                if (contacter == null) {
                    // 如果不存在则进行服务器查询
                    ReturnMessage rm = UCContacterClient.getInstance().requestContacterInfo(
                            new int[] { identify }, 1);
                    if (rm.isSuccessFul()) {
                        List<Contacter> contacterList = (List<Contacter>) rm.body;
                        if (!contacterList.isEmpty()) {
                            contacter = contacterList.get(0);

                            chatSession.hasSyncContacterInfo = true;
                        }
                    }
                }
                if (null != contacter) {
                    chatTo = contacter;
                } else {
                    LogUtil.e(TAG, "loadChatToObj->contacter is null:" + identify);
                }

            } else if (chatSession.isGroupChat()) {
                // 加载讨论组对象
                chatTo = DiscussionMgr.getInstance().getDiscussionFromLocal(identify);
            } else if (chatSession.isConfChat()) {// 加载会议
                chatTo = ConferenceMgrImpl.getInstance().getConferenceFromLocal(identify, 0L);
                if (chatTo != null) {
                    DiscussionMgr.getInstance().getDiscussionFromServer(
                            ((Conference) chatTo).relateDiscussionID, 0);
                }
            }
            // onChatToLoad expects the object in body; the -1 result is only logged by
            // onProgressUpdate.
            return chatTo != null ? new ReturnMessage(0, null, chatTo) : new ReturnMessage(-1);
        }

        /**
         * --------------------------------------------------
         * 函 数 名: loadLastDraft
         * 功能描述: 加载最后一次存在草稿的会话
         * 返 回 值: ReturnMessage
         * --------------------------------------------------
         *
         */
        private ReturnMessage loadLastDraft() {
            ReturnMessage message = AppFactory.getSessionInfoDAO().querySessionInfo(chS.chatSessionID);
            // Returns the DAO result unchanged when it is null, failed or carries a body. A
            // success without a body becomes -1, so onDraftLoad is skipped.
            if (message == null || message.isSuccessFul() == false || message.body != null) {
                return message;
            } else {
                return new ReturnMessage(-1);
            }
        }

        /**
         * --------------------------------------------------
         * 函 数 名: loadInit
         * 功能描述: 初始化消息
         * --------------------------------------------------
         *
         */
        private ReturnMessage loadInit(Long... params) {

            // Publishes the local page first so the list fills at once. If the session has not
            // synced in this process and can send, it pulls updates since the stored timestamp.
            // When the pull reports more than zero new messages, it reads and publishes the local
            // page again.
            long startTime = params[0];
            long endTime = params[1];
            ReturnMessage rm = getMsgListFromLocal(startTime, endTime);// 同步本地
            publishProgress(PROGRESS_LOAD_MSG, rm);
            if (!SessionMgr.getInstance().getSyncFlag(chS.chatSessionID) && !chS.cannotSendMsg(false)) {// 未联网同步
                // The stored update time for this session is the lower bound of the update pull.
                long lastUpdateTime = AppFactory.getTimestampDAO().query('t',
                        chS.chatSessionID, 0L, 0L, (byte) 0, 1);
                int userId = MyApplication.getInstance().getAppUserId();
                rm = SessionMgr.getInstance().pullUpdateMsgById(userId, chS.getToId(),
                        getRequestTypeValue(chS.conversationType), lastUpdateTime, 0L, 1, 12);
                if (rm.isSuccessFul()) {
                    SessionMgr.getInstance().putSyncFlag(chS.chatSessionID, true);
                    // A successful pull carries the count of new messages in body as an Integer.
                    if ((Integer) rm.body > 0) {// 大于0则重新获取，否则沿用之前端rm
                        rm = getMsgListFromLocal(startTime, endTime);// 同步本地
                        publishProgress(PROGRESS_LOAD_MSG, rm);
                    }
                } else {
                    LogUtil.w(TAG, "loadInit->pull update msg failure, invalid errorCode = %d", rm.errorCode);
                }
            }
            // The 0 is not a ReturnMessage, so onProgressUpdate wraps it as -1; only the type tag
            // matters for the unread tip.
            publishProgress(PROGRESS_LOAD_NEW_MSG_COUNT, 0);
            SessionMgr.getInstance().clearNewMsgNum(chS.chatSessionID);
            return rm;
        }

        /**
         * --------------------------------------------------
         * 函 数 名: loadHistory
         * 功能描述: 加载更多历史记录
         * 参数说明: params[0] 开始时间, params[1] 结束时间, params[2] 可选的页大小
         * 返 回 值: ReturnMessage
         * --------------------------------------------------
         *
         */
        private ReturnMessage loadHistory(Long... params) {
            // Builds one page from local storage and the server. Local data covers times newer
            // than the stored boundary, and the server fills older times when the local page is
            // short.
            long startCreateTime = params[0];
            long _endCreateTime = params[1];
            // The local query end is the oldest loaded timestamp plus one; 0 stays 0 for an empty
            // list. Example: 5000 becomes 5001.
            long endCreateTime = _endCreateTime > 0 ? _endCreateTime + 1 : 0;
            int pageSize = 12;
            if (params.length > 2) {
                pageSize = params[2].intValue();
            }

            // serverEndTime is the stored boundary timestamp for this session at or below the
            // adjusted end.
            long serverEndTime =
                    AppFactory.getTimestampDAO().query('t', chS.chatSessionID, 0L,
                            endCreateTime, (byte) 1, 1);
            LogUtil.i(TAG, "loadHistory->serverEndTime = %d, endTime = %d,startTime = %d,pagesize = %d", serverEndTime,
                    _endCreateTime, startCreateTime, pageSize);
            ReturnMessage rm = null;
            int localSize = 0;

            // Local reads happen only when the requested end is newer than the boundary. If the
            // start is newer too, the whole range is local and the page returns immediately.
            if (_endCreateTime > serverEndTime) {
                if (startCreateTime > serverEndTime) {
                    rm = SessionMgr.getInstance().getMsgListFromLocal(chS.chatSessionID, chS.getMsgTypeCondition(),
                            startCreateTime, _endCreateTime, 1, pageSize);
                    publishProgress(PROGRESS_LOAD_MSG, rm, startCreateTime);
                    return rm;
                }
                else {
                    // Reads local messages between the boundary and the requested end and counts
                    // them in localSize.
                    rm = SessionMgr.getInstance().getMsgListFromLocal(chS.chatSessionID, chS.getMsgTypeCondition(),
                            serverEndTime, _endCreateTime, 1, pageSize);
                    // 本地获取到数据
                    if (rm.isSuccessFul()) {
                        localSize = ((List<Message>) rm.body).size();
                        // With no stored boundary, the timestamp of the last message in the local
                        // page becomes the boundary for the server pull.
                        if (serverEndTime <= 0) {
                            // 获取到本地的最后时间
                            serverEndTime = ((List<Message>) rm.body).get(localSize - 1).timestamp;
                        }
                    } else {
                        // 本地失败时，需要选择最小endtime的方式
                        if (serverEndTime <= 0) {
                            // When the local read fails and there is no boundary, the requested
                            // end is used instead.
                            serverEndTime = _endCreateTime;
                        }
                    }
                }
            }
            // The server is asked only when the local page is short and a boundary exists.
            // Example: pageSize 12 with 5 local messages pulls from the server, reads the rest
            // locally with a limit of 7, and appends those to the 5.
            if (localSize < pageSize && serverEndTime > 0) {
                // 获取最早一条数据的时间
                long serverStartTime =
                        AppFactory.getTimestampDAO().query('t', chS.chatSessionID, 0L,
                                serverEndTime, (byte) 0, 1);

                int userId = MyApplication.getInstance().getAppUserId();
                // The pull starts at the later of the requested start and the stored earliest
                // time, and ends at the boundary.
                ReturnMessage restRm =
                        SessionMgr.getInstance().pullHistoryMsg(chS.chatSessionID, userId, chS.getToId(),
                                getRequestTypeValue(chS.conversationType),
                                startCreateTime > serverStartTime ? startCreateTime : serverStartTime, serverEndTime, 1,
                                pageSize);

                // After a successful pull the boundary is read again, and the missing part of the
                // page comes from local storage, which the pull has just filled.
                if (restRm.isSuccessFul()) {
                    // 从网络拉取成功后，服务器第一条的时间应该发生变化，校正本地时间
                    long newFirstHistoryTime =
                            AppFactory.getTimestampDAO().query('t', chS.chatSessionID, 0L,
                                    serverEndTime, (byte) 1, 1);
                    // 重新从本地拉取一次数据
                    ReturnMessage tempRm =
                            SessionMgr.getInstance().getMsgListFromLocal(chS.chatSessionID, chS.getMsgTypeCondition(),
                                    newFirstHistoryTime, serverEndTime, 1, pageSize - localSize);

                    // With no local messages the reread result is used alone; otherwise a
                    // successful reread is appended to the local list.
                    if (localSize <= 0) {
                        // 本地无数据时沿用网络拉取的
                        rm = tempRm;
                    } else {
                        if (tempRm.isSuccessFul()) {
                            // 将数据合并
                            ((List<Message>) rm.body).addAll((List<Message>) tempRm.body);
                        }
                    }
                } else {
                    // 本地有数据时忽略这次网络拉取失败
                    if (localSize <= 0) {
                        // A failed pull replaces the result only when nothing came from local
                        // storage.
                        rm = restRm;
                    }
                }
            }
            // startCreateTime is sent as a third value; the mention branch compares it with the
            // first message's seq.
            publishProgress(PROGRESS_LOAD_MSG, rm, startCreateTime);
            return rm;
        }

        /**
         * --------------------------------------------------
         * 函 数 名: getMsgListFromLocal
         * 功能描述: 从本地加载消息
         * 参数说明: @param startTime
         * 参数说明: @param endTime
         * 返 回 值: ReturnMessage
         * --------------------------------------------------
         */
        private ReturnMessage getMsgListFromLocal(long startTime, long endTime) {
            // Initial and refresh loads always read a 12-message page.
            return SessionMgr.getInstance().getMsgListFromLocal(chS.chatSessionID, chS.getMsgTypeCondition(),
                    startTime, endTime, 1, 12);
        }

        /**
         * --------------------------------------------------
         * 函 数 名: processProgressUpdate
         * 功能描述: 实现过程更新
         * @param msgList
         * --------------------------------------------------
         */
        private void processProgressUpdate(List<Message> msgList, Object... values) {
            // Applies a loaded page to the list according to loadType. It runs on the main thread
            // from onProgressUpdate.
            isSmoothScroll = false;
            switch (loadType) {
            case DATALOAD_HISTORY_PULLDOWN:
            case DATALOAD_HISTORY_NEW_MSG: {
                historyLoading = false;
                hideLoadingBar();
                if (null != msgList && msgList.size() > 0) {
                    // 将消息填充到首位，然后连接处做外部填充
                    adapter.insert(msgList,0);
                    // Unread-backlog loads scroll to the top; pull-down loads keep the view where
                    // it was.
                    if (loadType == DATALOAD_HISTORY_NEW_MSG) {
                        smoothScrollToPosition(0);
                    } else {
                        // The previously first message now sits at index msgList.size(), and the
                        // header count is added. Example: 12 inserted with 1 header puts position
                        // 13 at the top, so the visible rows do not move.
                        int showingPosition = msgList.size() - 0;// 当前显示的位置
                        chatMsgLV.setSelectionFromTop(chatMsgLV.getHeaderViewsCount() + showingPosition, 0);
                    }
                } else {
                    PromptUtil.showToastMessage(getString(R.string.chat_no_more_msg), false);
                }
                break;
            }
            case DATALOAD_INIT: {
                // Init replaces the whole data set, even with a null or empty page, then jumps to
                // the bottom.
                adapter.clear();
                adapter.setDataSet(msgList);
                // 存在元素的话，则更新日期
                if (!VerifyUtil.isNullOrEmpty(msgList)) {
                    dateLineBar.setVisibility(View.VISIBLE);
                    // 更新顶部时间线
                    updateTopDate(0);
                }
                // 滚动到底部
                showLatestItem();
                break;
            }
            case DATALOAD_REFRESH:
                // Refresh replaces the data only when the page is non-empty, so an empty or failed
                // refresh keeps the current messages.
                if (null != msgList && msgList.size() > 0) {
                    adapter.setDataSet(msgList);
                    // 滚动到底部
                    showLatestItem();
                }
                break;
            case DATALOAD_HISTORY_AT_MSG: {
                historyLoading = false;
                hideLoadingBar();
                // Needs the third progress value, the requested seq. Without it the mention list
                // screen opens instead.
                if (values == null || values.length <= 2) {
                    LogUtil.w(TAG, "values length is less than 2");
                    goToChatAtMessage(at);
                    break;
                }

                if (null != msgList && msgList.size() > 0) {
                    // Sorts by Message's natural order, then requires the first message's seq to
                    // equal the requested seq. Any mismatch or empty page opens
                    // ChatAtMessageActivity instead.
                    Collections.sort(msgList);
                    if (msgList.get(0).seq == (Long) values[2]) {
                        // 将消息填充到首位，然后连接处做外部填充
                        adapter.insert(msgList, 0);

                        smoothScrollToPosition(0);

                        // The unread tip hides once the list holds at least newMsgCount messages.
                        if (adapter.getCount() >= newMsgCount) {
                            newMsgCountTip.setVisibility(View.GONE);
                        }
                    } else {
                        goToChatAtMessage(at);
                    }
                } else {
                    LogUtil.w(TAG, "query at msglist is null");
                    goToChatAtMessage(at);
                }
                break;
            }
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Expects at least (Integer progress type, result). A missing or non-Integer type
            // becomes 0, which matches no case.
            if (null != values && values.length >= 2) {
                int progressType = 0;
                if (values[0] instanceof Integer) {
                    progressType = (Integer) values[0];
                }
                ReturnMessage rm = null;
                if (values[1] instanceof ReturnMessage) {
                    rm = (ReturnMessage) values[1];
                } else {
                    // A second value that is not a ReturnMessage, such as the 0 sent for
                    // PROGRESS_LOAD_NEW_MSG_COUNT, becomes a -1 result.
                    rm = new ReturnMessage(-1);
                }
                switch (progressType) {
                case PROGRESS_LOAD_CHATTO: {
                    if (rm.isSuccessFul()) {
                        onChatToLoad(rm.body);
                    } else {
                        LogUtil.e(TAG, "onProgressUpdate->load chatto information failure, errorCode = %d",
                                rm.errorCode);
                    }
                    break;
                }
                case PROGRESS_LOAD_DRAFT: {
                    if (rm.isSuccessFul()) {
                        onDraftLoad((SessionInfo) rm.body);
                    } else {
                        LogUtil.w(TAG, "onProgressUpdate->load draft failure,errorCode = %d", rm.errorCode);
                    }
                    break;
                }
                case PROGRESS_LOAD_MSG: {
                    List<Message> msgList = null;
                    if (rm.isSuccessFul()) {
                        if (rm.body instanceof List<?>) {
                            msgList = (List<Message>) rm.body;
                        }
                    } else if (rm.errorCode == 158) {
                        if (isFirstSyncMsgs) {
                            noDataCanLoad = false;
                            isFirstSyncMsgs = false;
                        } else {
                            noDataCanLoad = true;
                        }
                    }
                    processProgressUpdate(msgList, values);
                    break;
                }
                case PROGRESS_LOAD_NEW_MSG_COUNT:

                    // The tip shows only when the unread count exceeds the loaded messages and
                    // more than 6 are loaded. Example: newMsgCount 30 with 12 loaded shows 30.
                    if (newMsgCount > adapter.getCount() && adapter.getCount() > 6) {
                        newMsgCountTip.setMsgCount(newMsgCount);
                    }
                    break;
                default:
                    break;
                }
            } else {
                LogUtil.e(TAG, "onProgressUpdate->unknown values: %s", values);
            }
        }

        /**
         * --------------------------------------------------
         * 函 数 名: onPostExecute
         * 功能描述: 完成加载的回调
         * --------------------------------------------------
         *
         */
        @Override
        protected void onPostExecute(ReturnMessage rm) {
        	
            // Init ends by sending any message the launching intent carried. Mention loads store
            // the list and mark mentions in the adapter; a null or failed result returns before
            // clear() runs. Count loads update the more menu.
            if (loadType == DATALOAD_INIT) {
                if (chatTran != null) {
                	
                    chatTran.handleMessageToSend(getIntent());
                } else {
                    LogUtil.w(TAG, "onPostExecute->invalid chatTran null, Maybe activity already destroyed");
                }
            } else if (loadType == DATA_LOAD_AT_USER_LIST) {
                if (rm == null || !rm.isSuccessFul())
                    return;
                atMessageList = (List<AtMessage>) rm.body;
                if (VerifyUtil.isNullOrEmpty(atMessageList)) {
                    atMessageListTips.setVisibility(View.GONE);
                } else {
                    atMessageListTips.setAtMessageList(atMessageList);

                    adapter.setAtList(atMessageList);
                    adapter.notifyDataSetChanged();

                }
            } else if (loadType == DATALOAD_BBS_DISCUSS_TOTAL_COUNT) {
            	
                if (rm.isSuccessFul() && rm.body instanceof JSONObject) {
                    JSONObject obj = (JSONObject) rm.body;
                    totalCount = obj.optInt("total");
                    bbsCount = obj.optInt("bbs");
                    taskCount = obj.optInt("task");
                    formCount = obj.optInt("form");

                    // An open popup is dismissed and shown again so its BBS icon uses the new
                    // bbsCount.
                    if (null != chatMorePopWindow) {
                        PopupWindow popWindow = chatMorePopWindow.getPopWindow();
                        if (null != popWindow && popWindow.isShowing()) {
                            popWindow.dismiss();
                            chatMorePopWindow.showBBSIcon(bbsCount);
                            chatMorePopWindow.show(actionBar);
                        }
                    }
                    if (totalCount > 0) {
                        moreBtn.setImageResource(R.drawable.more_new);
                    } else {
                        moreBtn.setImageResource(R.drawable.more);
                    }
                }
            }
            // Resets historyLoading and the activity's task pointer on every other path.
            clear();
            super.onPostExecute(rm);
        }

        private void updateMemberCount(int memberCount) {
            // Unread members are all members except the sender. Only group-style sessions show the
            // count text. Example: 8 members gives 7 unread members and a count string built with
            // 8. Zero or fewer hides the text.
            if (memberCount > 0) {
                if (chS.isSingleChat()) {
                    memberCountTV.setVisibility(View.GONE);
                } else if (chS.isCloudChat()) {
                    chatTran.setUnReadMembers(memberCount - 1);
                    memberCountTV.setVisibility(View.GONE);
                } else if (chS.isConfChat()) {
                    chatTran.setUnReadMembers(memberCount - 1);
                    memberCountTV.setVisibility(View.GONE);
                } else {
                    chatTran.setUnReadMembers(memberCount - 1);
                    memberCountTV.setText(getString(R.string.contact_count_2, memberCount));
                    memberCountTV.setVisibility(View.VISIBLE);
                }
            } else {
                memberCountTV.setVisibility(View.GONE);
            }
        }

        /**
         * --------------------------------------------------
         * 函 数 名: onChatToLoad
         * 功能描述: 聊天会话对象加载回调方法
         * 参数说明: @param chatToObj
         * 返 回 值: void
         * --------------------------------------------------
         */
        private void onChatToLoad(Object chatToObj) {
            // A null object is logged and changes nothing, so the session keeps its previous
            // chat-to object.
            if (null == chatToObj) {
                LogUtil.e(TAG, "onChatToLoad->invalid chatToObj null");
                return;
            }
            // Stored in the session first, because getChatMemberCount and checkMsgSendPermission
            // read it from there.
            chS.setChatToObj(chatToObj);
            if (chS.isGroupChat() && chatToObj instanceof Discussion) {
                discussion = (Discussion) chatToObj;
                // The discussion name is used as the title only when the session arrived without
                // one.
                if (TextUtils.isEmpty(chatSession.sessionTitle) && !TextUtils.isEmpty(discussion.name)) {
                    chatSession.sessionTitle = discussion.name;
                    chatTitleTV.setText(chatSession.sessionTitle);
                }
                if (discussion.msgNotDisturb == 1) {
                    noDisturbIV.setVisibility(View.VISIBLE);
                } else {
                    noDisturbIV.setVisibility(View.GONE);
                }
                // The member-limit banner shows only to the discussion owner.
                if (discussion.reachCountLimit == 1 && discussion.ownerId == MyApplication.getInstance().getAppUserId()) {
                    reachCountLimit_ll.setVisibility(View.VISIBLE);
                } else {
                    reachCountLimit_ll.setVisibility(View.GONE);
                }

                showWatermarkBg();
            }
            int memberCount = chS.getChatMemberCount();
            updateMemberCount(memberCount);
            checkMsgSendPermission();
        }

        /**
         * --------------------------------------------------
         * 函 数 名: onDraftLoad
         * 功能描述: 加载草稿加载
         * 返 回 值: void
         * --------------------------------------------------
         *
         */
        private void onDraftLoad(SessionInfo lastDraftSession) {
            // A null session info shows nothing, so the input stays empty.
            if (lastDraftSession != null) {
                // 发现草稿，先显示出来
                chatBar.setChatMsgTVText(lastDraftSession.lastDraft, lastDraftSession.draftAtUserList());
            }
        }

        @Override
        protected void onCancelled() {
            clear();
            super.onCancelled();
        }

        private void clear() {
            // Releases the session reference and resets historyLoading and the activity's dataTask
            // pointer. Runs on completion and on cancel.
            chS = null;
            historyLoading = false;
            dataTask = null;
        }
    }// end of DataLoadTask

    private void showLatestItem() {
        // Selecting the item count, one past the last index, jumps the list to the bottom.
        chatMsgLV.setSelection(chatMsgLV.getCount());
    }

    private void smoothScrollToPosition(int positon) {
    	// When the target is the top and more than 5 rows are above, the list jumps to row 5 and
    	// isSet5 lets onScroll finish with a smooth scroll to 0. Other targets scroll smoothly
    	// directly.
    	isSet5 = false;
        if (positon == 0) {
        	if (chatMsgLV.getFirstVisiblePosition() > 5) {
        		// 已经滚动到位移大于5的地方，重设adapter后先跳到5
        		chatMsgLV.setAdapter(chatMsgLV.getAdapter());
        		// 在onScroll中到达5时再平滑滚动到顶部
        		chatMsgLV.setSelection(5);
        		isSet5 = true;
        	} else {
        		chatMsgLV.smoothScrollToPosition(positon);
        	}
		} else {
			chatMsgLV.smoothScrollToPosition(positon);
		}
        // Set last, so the idle state at the end of this scroll does not start a pull-down history
        // load.
        isSmoothScroll = true;
    }

    /**
     * 录音时间监听，用于监听录音事件
     */
    private OnChatRecordListener recordListener = new OnChatRecordListener() {
        @Override
        public void onFinishedRecord(Message recordMsg, String audioPath) {
            // Turns record panel callbacks into list changes. Adds and removes go through handler
            // messages 12 and 11.
            if (null != recordMsg) {
                // When no media info can be built from the recorded file, the placeholder is
                // removed. A disk-full toast is added when the root path has no free space.
                MediaContent content = VoiceUtil.getMediaInfoOfVoice(audioPath);
                if (content != null) {
                    recordMsg.setChatContent(content);
                    // 发送媒体消息
                    chatTran.sendMsg(recordMsg);
                } else {
                    if (!DeviceUtil.isPathHasSpace(Configuration.getRootPath())) {
                        int i = R.string.common_disk_full_msg;
                        if (DeviceUtil.hasSDCard()) {
                            i = R.string.common_disk_full_msg;
                        }
                        PromptUtil.showToastMessage(getString(i), ChatRoomActivity.this, false);
                    }
                    removeRecordMsg(recordMsg);
                }
            }
        }

        @Override
        public void onCanceledRecord(Message recordMsg) {
            if (null != recordMsg) {
                removeRecordMsg(recordMsg);
            }
        }

        @Override
        public void noVolumeRecord(Message recordMsg) {
            // A recording with no volume shows the permission alert and drops the placeholder.
            if (null != recordMsg) {
                PromptUtil.showAlertMessage(getString(R.string.chat_media_no_record_permission_title),
                        getString(R.string.chat_media_no_record_permission_msg), ChatRoomActivity.this);
                removeRecordMsg(recordMsg);
            }
        }

        @Override
        public void onStartRecord(Message recordMsg) {
            // Adds the recording placeholder to the list as soon as recording starts.
            if (null != recordMsg) {
                updateRecordMsg(recordMsg);
            }
        }

        /**
         * --------------------------------------------------
         * 函 数 名: updateRecordMsg
         * 功能描述: 更新消息
         * 参数说明: @param recordMsg
         * 返 回 值: void
         * --------------------------------------------------
         *
         */
        private void updateRecordMsg(Message recordMsg) {
            if (null != recordMsg) {
                android.os.Message msg = new android.os.Message();
                // what 12 adds the placeholder; RecordStateHandler handles it.
                msg.what = 12;
                msg.obj = recordMsg;
                handler.sendMessage(msg);
            }
        }

        /**
         * --------------------------------------------------
         * 函 数 名: removeRecordMsg
         * 功能描述: 移除消息
         * 参数说明: @param recordMsg
         * 返 回 值: void
         * --------------------------------------------------
         *
         */
        private void removeRecordMsg(Message recordMsg) {
            if (null != recordMsg) {
                android.os.Message msg = new android.os.Message();
                // what 11 removes the placeholder only if the adapter still holds it.
                msg.what = 11;
                msg.obj = recordMsg;
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Handler 语音消息处理
     */
    class RecordStateHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Handles the record placeholders. Case 11 removes the message when the adapter
            // contains it, and case 12 appends it. Other what values have no case.
            if (null != msg) {
                super.handleMessage(msg);
                int what = msg.what;
                Message recordMsg = (Message) msg.obj;
                switch (what) {
                case 11:// 移除录音消息
                    if (null != adapter && adapter.contains(recordMsg)) {
                        adapter.remove(recordMsg);
                    }
                    break;
                case 12:// 添加录音消息
                    if (null != adapter) {
                        adapter.add(recordMsg);
                    }
                    break;
                }
            }
        }
    }

    /**
     * 统一切换麦克风及听筒
     *
     * @param messageChanged
     */
    @Override
    public void updateTitleBarEarphone(boolean messageChanged) {
        // Shows the earpiece icon while the global earphone switch is on. With messageChanged true
        // it also toasts the new output mode.
        if (Constants.CHATVOICE_EARPHONE_SWITCH) {
            earphoneIV.setVisibility(View.VISIBLE);
            if (messageChanged) {
                PromptUtil.showToastMessage(getString(R.string.chat_voice_switch_earphone_msg), this, false);
            }
        } else {
            earphoneIV.setVisibility(View.GONE);
            if (messageChanged) {
                PromptUtil.showToastMessage(getString(R.string.chat_voice_switch_speaker_msg), this, false);
            }
        }
    }

    /**
     * @return 返回标题栏的音频助手角标
     */
    @Override
    public VoiceModeBar getEarphoneBar() {
        return earphoneBar;
    }

    /**
     * --------------------------------------------------
     * 函 数 名: hideBottomLayout
     * 功能描述: 隐藏底部布局及菜单
     * 返 回 值: void
     * --------------------------------------------------
     */
    private void hideBottomLayout() {
        // 隐藏底部扩展面板
        bottomLayout.setVisibility(View.GONE);
        // 隐藏媒体面板
        mediaPanel.setVisibility(View.GONE);
        // 隐藏表情面板
        smileyPanel.hidden();
        // 隐藏录音区域
        chatRecordPanel.hidden();
    }

    /**
     * 是否单聊
     *
     * @return true表示是单聊，否则为false
     */
    private boolean isSingleChat() {
        // Returns false while chatSession is null.
        return (null != chatSession && chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT);
    }

    /**
     * 初始化及变更状态
     *
     * @param status
     */
    private void updateUserStatus(PresenceType status) {
        // A non-null status is recorded as oldType so onReceive and onSend can compare with it. A
        // null status is logged and leaves the title unchanged.
        if (null != status) {
            oldType = status;
            titleStatusTV.setText(AvatarUtil.getStatusStr(this, status));
            titleStatusTV.setVisibility(View.VISIBLE);
        } else {
            LogUtil.w(TAG, "updateUserStatus -> PresenceType is null");
        }
    }

    // 记录上一次状态
    private PresenceType oldType;

    @Override
    public void onReceive(boolean isBatch, List<UserStatusManager.UserStatus> datas) {
        // Only the first entry of each batch is checked, and only when it belongs to this chat's
        // peer. An unchanged status causes no redraw.
        if (null != datas && !datas.isEmpty()) {
            UserStatusManager.UserStatus status = datas.get(0);
            if (null != status && null != chatSession && status.userID == chatSession.getToId()) {
                if (oldType != status.status) {
                    updateUserStatus(status.status);
                }
            } else {
                LogUtil.e(TAG, "onReceive ->err chatSession = " + chatSession);
            }
        }
    }

    @Override
    public void onSend(Message msg) {
        // After each sent message, alerts about the peer's status unless that exact status was
        // already alerted.
        if (oldType != null) {
            if (oldType != alertPresenceType) {
                alertMessage(oldType);
            }
        }
    }

    /**
     *
     * --------------------------------------------------
     * 函 数 名: alertMessage
     * 功能描述: 发送消息状态提示
     * 参数说明: @param status
     * 返 回 值: void
     * --------------------------------------------------
     *
     */
    private void alertMessage(PresenceType status) {
        int id = 0;
        // Cleared first, so a status without alert text re-arms the alert for the next busy, away,
        // meeting, offline or call status.
        alertPresenceType = null;
        switch (status) {
        case Busy:
            id = R.string.user_status_busy;
            break;
        case Away:
            id = R.string.user_status_away;
            break;
        case Meeting:
            id = R.string.user_status_conf;
            break;
        case Offline:
            id = R.string.user_status_offline;
            break;
        case Call:
            id = R.string.user_status_call;
            break;
        default:
            break;
        }
        if (0 != id) {
            alertPresenceType = status;
            PromptUtil.alertMessage(actionBar, getResources().getString(id), R.drawable.top_tips_icon);
        }
    }

    /**
     * 初始化用户状态
     */
    private void initUserStatus() {
        // Single chats only. Registers for status changes, shows a cached status at once and
        // subscribes to the peer. On reconnect it clears the status cache and subscribes again.
        if (isSingleChat()) {
            // 注册状态监听
            UserStatusManager.getInstance().registerUserStatusChangedListener(this);
            int userId = chatSession.getToId();
            PresenceType type = UserStatusManager.getInstance().getCachedStatus(userId);
            if (null != type) {
                updateUserStatus(type);
            }
            UserStatusManager.getInstance().subscribeUserStatus(new int[] { userId });

            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.sellelor.uc.action.ucasReconnect".equalsIgnoreCase(intent.getAction())) {
                        UserStatusManager.getInstance().clearCache();
                        UserStatusManager.getInstance().subscribeUserStatus(new int[] { userId });
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.sellelor.uc.action.ucasReconnect");
            BroadcastUtil.registerReceiver(broadcastReceiver, filter);
        }
    }

    /**
     *
     * --------------------------------------------------
     * 函 数 名: updateTotalNewMsgNum
     * 功能描述: 更新未读消息数
     * void
     * --------------------------------------------------
     *
     */
    public void updateTotalNewMsgNum() {

        new QueryNewMsgNumTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    private void reqPermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
            .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO)
            .subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                }
            });
    }

    /**
     * 页面跳转到AT列表信息页面
     *
     * @param atMessage 点击的@消息
     */
    private void goToChatAtMessage(AtMessage atMessage) {
        // Opens the mention list with the current mentions, the session and the target mention.
        // The cast requires atMessageList to be an ArrayList.
        Intent intent = new Intent(ChatRoomActivity.this, ChatAtMessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("extra_at_message_list", (ArrayList<AtMessage>) atMessageList);
        bundle.putSerializable("extra_chat_session", chatSession);
        bundle.putSerializable("extra_at_message", atMessage);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Returns the seq it asked to delete, or -1 when the message has no group @ users or
     * atMe(removeAtId) is false. The deletion runs on the common pool without a callback.
     */
    public static long removeAtMessage(long chatSessionId, Message msg, boolean removeAtId) {
        long removedSeq = -1;
        if (!VerifyUtil.isNullOrEmpty(msg.groupAtUsers)) {
            if (msg.atMe(removeAtId)) {
                List<Long> seqList = new ArrayList<Long>();
                seqList.add(msg.seq);
                new DelAtMessageTask(msg.to.userID, chatSessionId, 1, null).executeOnExecutor(
                        ThreadPool.COMMON_THREAD_POOL, seqList);
                removedSeq = msg.seq;
            }
        }
        return removedSeq;
    }

    /**
     * Collects every seq and deletes them in one task, using the first entry's toId for all.
     * Failures are only logged. Null or empty lists do nothing.
     */
    public static void removeAllAtMessages(long chatSessionId, List<AtMessage> list) {
        if (null != list && !list.isEmpty()) {
            List<Long> seqList = new ArrayList<Long>(list.size());
            for (AtMessage at : list) {
                seqList.add(at.msgSeq);
            }
            new DelAtMessageTask(list.get(0).toId, chatSessionId, 1,
                    new OnTaskFinishListener<ReturnMessage>() {
                        @Override
                        public void onFinish(ReturnMessage result) {
                            if (null != result && !result.isSuccessFul()) {
                                LogUtil.e(TAG, "remove at msg fail");
                            }
                        }
                    }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, seqList);
        }
    }

    /**
     *
     * --------------------------------------------------
     * 函 数 名: showNewMsgRemind
     * 功能描述: 显示未读消息
     * void
     * --------------------------------------------------
     *
     */
    private void showNewMsgRemind() {
        newMsgRemindView.setVisibility(View.VISIBLE);
    }

    /**
     * Only CLUCHAT sessions fetch the menu counts; other types return at once.
     */
    private void getMenuCount() {
        if (chatSession.conversationType == Constants.SESSION_TYPE_CLUCHAT) {
            new DataLoadTask(DataLoadTask.DATALOAD_BBS_DISCUSS_TOTAL_COUNT, chatSession).executeOnExecutor(
                    ThreadPool.COMMON_THREAD_POOL, 0L, 0L);
        }
    }

    /**
     * Ignores recalls for other sessions. Otherwise it removes the first matching seq, scanning
     * from the newest end, from the data set and the view map, then deletes the local media file
     * for audio, image or video content.
     */
    private void revocationMsg(long chatSessionId, long seq) {
        if (chatSessionId == chatSession.chatSessionID) {
            List<Message> data = adapter.getDataSet();
            if (data != null) {
                for (int i = data.size() - 1; i >= 0; i--) {
                    Message msg = data.get(i);
                    if (msg.seq == seq) {
                        data.remove(i);
                        adapter.removeMsgViewMap(msg);
                        adapter.notifyDataSetChanged();
                        LogUtil.i(TAG, "remove msg seq: " + seq);

                        if (msg.getChatContent() instanceof MediaContent) {
                            MediaContent content = (MediaContent) msg.getChatContent();
                            if (content.media_type.getValue() == ChatMediaType.MediaTypeAudio.getValue()) {
                                VoiceUtil.delVoiceFile(content.media_down_url);
                            } else if (content.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) {
                                ImageUtil.delImgFile(content.media_down_url);
                            } else if (content.media_type.getValue() == ChatMediaType.MediaTypeVideo.getValue()) {
                                VideoUtil.delVideoFile(content.media_down_url);
                            }
                        }
                        break;
                    }
                }
            }else {
                LogUtil.i(TAG, "data is null");
            }

        } else {
            LogUtil.i(TAG, "remove msg fail " + chatSessionId + " / " + chatSession.chatSessionID);
        }
    }

    @Override
    protected void setStatusBarBg(Activity act) {
        // 保持默认（非状态栏）模式
    }

    /**
     * Maps a conversation type to a request type for SessionMgr: single chat gives 0; group,
     * CLUCHAT, cloud and conference give 1; organize gives 2; unknown types give 0.
     */
    private int getRequestTypeValue(int convtype) {
        int type;
        if (convtype == Constants.SESSION_TYPE_SINGLECHAT) {
            type = 0;
        } else if (convtype == Constants.SESSION_TYPE_GRPCHAT) {
            type = 1;
        } else if (convtype == Constants.SESSION_TYPE_CLUCHAT) {
            type = 1;
        } else if (convtype == Constants.SESSION_TYPE_CLOUDCHAT) {
            type = 1;
        } else if (convtype == Constants.SESSION_TYPE_ORGANIZE) {
            type = 2;
        } else if (convtype == Constants.SESSION_TYPE_CONFERENCE) {
            type = 1;
        } else {
            type = 0;
        }
        return type;
    }

    /**
     * Sets avatarLongClick so the list touch listener keeps the keyboard open. In group and
     * conference chats, another user's avatar adds that user as an @ mention once the contact
     * loads. Long-pressing one's own avatar only sets the flag.
     */
    @Override
    public void onAvatarLongClick(final int userId) {
        chatBar.avatarLongClick = true;
        if (userId != MyApplication.getInstance().getAppUserId()) {
			if (chatSession.isGroupChat() || chatSession.isConfChat()) {
				new ContacterAvatarTask(null, userId, new OnTaskFinishListener<Contacter>() {
					@Override
					public void onFinish(Contacter result) {
						if (null != result) {
							chatBar.addAtUserList(result, "@");
						}
					}
				}).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
			}
        }
    }

    private RecordWaveView recordWaveView;

    /**
     * Handles revocation results. Codes 13500 and 13501 pick their own messages, and any other
     * failure uses the general one. On success, param must be the revoked Message for it to be
     * removed locally.
     */
    @Override
    public void onFinish(ReturnMessage result, Object param) {
        LogUtil.i(TAG, "onFinish");
        if (!result.isSuccessFul()) {
            String msg;
            if (result.errorCode == 13500) {
                msg = getString(R.string.msg_revocation_2mins_fail);
            } else if (result.errorCode == 13501) {
                msg = getString(R.string.msg_revocation_readed_fail);
            } else {
                msg = getString(R.string.msg_revocation_fail);
            }

            PromptUtil.showCustomAlertMessage(null, msg, getString(R.string.meeting_record_known), null, this,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, false);

        } else {
            if (param instanceof Message) {
                Message msg = (Message) param;
                revocationMsg(msg.getChatSessionID(), msg.seq);
            }
        }
    }

    /**
     * Switches voice output by proximity only while a voice message is playing and the earphone
     * switch is off.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        /**
         * 音频助手
         */
        // 若果设置 耳机模式
        if (Constants.CHATVOICE_EARPHONE_SWITCH) {
            return;
        }
        // 如果播放器不存在，则无需处理
        if (chatOperation.getVoicePlayer() == null) {
            return;
        }

        VoicePlayer voicePlayer = chatOperation.getVoicePlayer();
        // 如果当前没有在播放，则无需处理
        if (!voicePlayer.isPlaying()) {
            return;
        }
        if (voicePlayer.getAudioManager() == null) {
            return;
        }

        AudioManager audioManager = voicePlayer.getAudioManager();
        // A reading at the sensor's maximum range means nothing is near, so speaker mode is used.
        // Any closer reading switches to in-call mode and the earpiece badge.
        float distance = event.values[0];
        // 接近传感器最大范围，听筒切换为扬声器
        if (distance >= mProximiny.getMaximumRange()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            earphoneBar.switchEarphoneMode(false);
            // 接近传感器的最小范围，扬声器切换听筒
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            earphoneBar.switchEarphoneMode(true);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
