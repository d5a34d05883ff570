/*
 * Shows the chat session list: a pull-to-refresh list with swipe menus, a search header, network
 * and PC-login prompt bars and a popup menu. DataLoadTask runs on a thread pool to read local
 * pages, pull updates or history from the server, and fetch unread counts, then hands each result
 * back on the UI thread to fill SessionMsgAdapter. Many broadcasts patch single rows, pin or unpin
 * sessions, or start new loads. Pinned sessions live in a static, process-wide list that each full
 * load rebuilds and merges at the head of the adapter. The host must forward onStart, onResume,
 * onStop and onDestroy.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuCreator;
import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.external.swipe.listview.SwipeMenuView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.chat.task.GetLastMsgTask;
import com.sellelor.uc.activity.chat.task.QueryNewMsgNumTask;
import com.sellelor.uc.activity.chat.task.SessionTopTask;
import com.sellelor.uc.activity.chat.task.SessionUnTopTask;
import com.sellelor.uc.activity.search.SearchFromSession;
import com.sellelor.uc.activity.settings.SettingsActivity;
import com.sellelor.uc.adapter.SessionMsgAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.SwipeMenuUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UCTask;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.PopupWindowCreator;
import com.sellelor.uc.base.widget.SlipLimitedListViewTouchListener;
import com.sellelor.uc.biz.appcenter.BBSLastMsgInfo;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.conf.ConfCalendarMgr;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.receiver.ConnectionStateChangedReceiver;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.service.NotifyService;
import com.sellelor.uc.thrift.SessionTopContent;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.SyncMessageId;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 会话列表界面
 */
@NBSInstrumented
public class SessionListView extends FrameLayout implements AdapterView.OnItemClickListener, View.OnClickListener,
        SlipLimitedListViewTouchListener.OnSlipLimitedListener, SlipLimitedListViewTouchListener.OnDismissCallback,
        AbsListView.OnScrollListener, SwipeMenuListView.UpdateMenu, OnAsyncTaskFinishListener<ReturnMessage> {
    final static String TAG="SessionListView";
    /*** 自定义管理control*/
    private PopupWindowCreator popCreator;
    /*** 自定义标题栏*/
    View titleBar;
    /*** 点击更多按钮*/
    ImageView startChatBtn;
    /*** 容器view*/
    private RelativeLayout translucentBgView;
    LayoutInflater inflater;
    LinearLayout searchBar;
    LinearLayout hiddenBar;
    android.widget.EditText searchTV;
    ImageView searchCancelBtn;
    TextView noConnectionTextView;
    View connectingView;
    View promptBar;
    View pcLoginBar;
    /*** 显示相应的会话信息 */
    PullToRefreshListView pullView;
    SwipeMenuListView msgListView;
    /*** msgListView的adapter*/
    SessionMsgAdapter msgAdapter;
    /*** 上下文跳转*/
    Context instance;
    ConnectionStateChangedReceiver connReceiver;
    BroadcastReceiver msgReceiver;
    BroadcastReceiver pcStatusChangeReceiver;
    /**
     * Set in onPreExecute by every DataLoadTask, the BBS and room-manager count tasks included,
     * and cleared to null when a task finishes or is cancelled. cancelCurLoadTask can therefore
     * only cancel the task that most recently started.
     */
    DataLoadTask curLoadTask;
    /**
     * Static, so every instance in the process shares it. getTopSessions creates it lazily as a
     * synchronized list, and clearTopSessions drops it so the next call starts empty. Index 0
     * holds the most recently pinned session, because every pin path inserts at the head.
     */
    private static List<SessionInfo> topSessions;
    /**
     * Last unread record count read in the room-manager branch of handleResult; it is copied into
     * that session's newMsgNum.
     */
    private int roomManagerMsgCount;
    /**
     * Set by moveToPosition and cleared at the next idle scroll state, which then decides whether
     * the smooth scroll must go on toward selectedPosition.
     */
    private boolean hasSmoothScroll;
    /**
     * Read and written by refreshPullUpdate on a pool thread and reset on the UI thread by the
     * ucasReconnect broadcast, hence volatile. False makes the next pull update pass 1 to
     * pullUpdateSessionList; after a successful call it stays true and later calls pass 0.
     */
    private volatile boolean hasGetTopSession;
    /**
     * Set by the bbsTaskAddMsg broadcast so the next BBS count result adds a BBS row even when the
     * list has none; that handler clears it.
     */
    private boolean needAddBBS;
    /**
     * True once an INIT load has been started, either at creation while logged in or by the
     * login-success broadcast, so that broadcast does not start a second one unless the list is
     * empty.
     */
    private boolean hasInit;
    /**
     * Read once in onCreate and passed to the popup so it can place itself below the status bar.
     */
    private int statusBarHeight;

    /**
     * The refresh types choose both the doInBackground branch and the handleResult branch; any
     * other value makes doInBackground return ReturnMessage(-1).
     */
    final int REFRESH_TYPE_INIT = 0;
    final int REFRESH_TYPE_PULL_UPDATE = 1;
    final int REFRESH_TYPE_PULL_HISTORY = 2;
    final int REFRESH_TYPE_BBS_UNREADCOUNT = 3;
    final int REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT = 4;

    /**
     * List position, header rows included, that the last unread jump scrolled to; -1 means none.
     * Any touch on the list resets it, so the next jump starts again from the first visible row.
     */
    private int selectedPosition = -1;

    public SessionListView(@NonNull Context context) {
        super(context);

        onCreate(context);
    }

    public SessionListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        onCreate(context);
    }

    public SessionListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        onCreate(context);
    }

    /**
     * Order matters: the layout must be inflated before initView looks up views, initPopWindow
     * needs the background view and button that initView found, and initData needs the list and
     * adapter views in place before it registers receivers and starts the first load.
     */
    protected void onCreate(Context context) {
        inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and
        // findViewById on this view can reach them.
        inflater.inflate(R.layout.msg_session_list, this, true);
        instance = context;
        // The context is cast to Activity here with no check, so this view must be created with an
        // Activity context.
        statusBarHeight = DeviceUtil.getStatusBarHeight((Activity)instance);

        handleFirstLoginApp();

        // 初始化view
        initView();
        // 初始化popupwindow
        initPopWindow();
        // 初始化控件监听
        initListener();
        // 初始化数据
        initData();

        if(instance instanceof Activity) {
            UCPermission.initPermission((Activity)instance);
        }

        LogUtil.i(TAG, "onCreate");
    }

    /**
     * 初始化view
     */
    private void initView() {
        translucentBgView = (RelativeLayout) findViewById(R.id.translucent_bg_view);
        startChatBtn = (ImageView) findViewById(R.id.common_complete_btn);
        pullView = (PullToRefreshListView) findViewById(R.id.msg_session_list_list_view);
        msgListView = (SwipeMenuListView) pullView.getRefreshableView();
        titleBar = (View) findViewById(R.id.common_action_bar);
        // The search bar and prompt bar are inflated without a parent because they are used as
        // list header views, not as children of this layout. Only the search bar is added as a
        // header here; showNetworkPromptBar adds and removes the prompt bar.
        searchBar = (LinearLayout) inflater.inflate(R.layout.common_search_bar, null);
        hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);
        promptBar = (View) inflater.inflate(R.layout.common_prompt_bar, null);
        pcLoginBar = (View) searchBar.findViewById(R.id.pc_login_bar);
        connectingView = (View) promptBar.findViewById(R.id.common_prompt_bar_network_connecting);
        noConnectionTextView = (TextView) promptBar.findViewById(R.id.common_prompt_bar_tv);
        searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);
        searchCancelBtn = (ImageView) searchBar.findViewById(R.id.common_search_clear_btn);
        msgListView.addHeaderView(searchBar);
        // TYPE_NULL keeps the soft keyboard from opening; tapping the field goes to the click
        // listener, which opens the separate search screen.
        searchTV.setInputType(InputType.TYPE_NULL);
        // Any touch clears selectedPosition so the next unread jump is measured from what the user
        // now sees. Returning false leaves the touch to the list's own scrolling and swipe
        // handling.
        msgListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selectedPosition = -1;
                return false;
            }
        });
    }

    /**
     * 初始化
     */
    private void initPopWindow() {
        // Rebuilt on the cloudAuthRefresh broadcast as well, so the menu content is recreated
        // after an auth change.
        popCreator = new PopupWindowCreator(instance, R.layout.msg_pop_bg_view, R.layout.msg_pop_content_view,
                translucentBgView, startChatBtn, statusBarHeight, false);
    }

    /**
     * 初始化监听器
     */
    private void initListener() {
        msgListView.setOnItemClickListener(this);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click handler here wraps its body between the instrumentation enter and
                // exit calls; an early return inside must still reach the exit call.
                NBSActionInstrumentation.onClickEventEnter(v, this);
                int id = v.getId();
                if (id == R.id.common_search_btn || id == R.id.common_search_bar) {
                    // Hiding hiddenBar also blocks list item clicks in onItemClick until onResume
                    // makes it visible again.
                    hiddenBar.setVisibility(View.GONE);
                    IntentUtil.showSearchUI(instance, new SearchFromSession());
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        };

        searchBar.setOnClickListener(listener);
        searchTV.setOnClickListener(listener);

        startChatBtn.setOnClickListener(this);

        pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                LogUtil.i(TAG, "onPullDownToRefresh->");
                // A pull down always loads the newest page through REFRESH_TYPE_PULL_UPDATE;
                // handleRefreshUpdateResult replaces the whole adapter data with the result.
                new DataLoadTask(REFRESH_TYPE_PULL_UPDATE).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // The history page is requested as everything older than the last row. An empty
                // list leaves endTime at 0, which makes refreshPullHistory return code -1, and the
                // handler then only restores the pull UI.
                SessionInfo sInfo = msgAdapter.getLastItem();
                LogUtil.i(TAG, "onPullUpToRefresh-> last sInfo = %s", sInfo);
                long endTime = 0;
                if (sInfo != null) {
                    // A pinned last row carries no usable boundary of its own, so the current
                    // server time is the end point, and every unpinned session older than now is a
                    // candidate. Example: last row pinned with server time 1,000,000 gives endTime
                    // 1,000,000; an unpinned last row with last message time 950,000 gives
                    // 950,000.
                    if (sInfo.isTopSession()) {
                        long now = MyApplication.getInstance().getServerTimeStamp();
                        // A server time of -1 means none is known yet; the pull returns here
                        // without starting a task.
                        if (now == -1) {
                            LogUtil.w(TAG, "onPullUpToRefresh ->have not got server time yet");
                            return;
                        }
                        endTime = now;
                    } else {
                        endTime = sInfo.getLastMsgTime();
                    }
                }
                new DataLoadTask(REFRESH_TYPE_PULL_HISTORY).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, endTime);
            }
        });

        promptBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                DeviceUtil.startNetworkSettings(instance);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        pcLoginBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Intent intent = new Intent(instance, SettingsActivity.class);
                instance.startActivity(intent);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu, Object param) {
                // View type 0 gets the full menu and type 1 gets only the pin button; any other
                // type gets no menu items from this creator.
                switch (menu.getViewType()) {
                    case 0:
                        SwipeMenuUtil.createCommonMenu(instance, menu);
                        break;
                    case 1:
                        SwipeMenuUtil.createOnlyTopMenu(instance, menu);
                        break;
                }
            }
        };
        // set creator
        msgListView.setMenuCreator(creator);

        // step 2. listener item click event
        msgListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener1() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                SessionInfo info = msgAdapter.getItem(position);
                switch (index) {
                    case 0:
                        // toUserId stays 0 when the session has no last message, and the server
                        // pin and unpin tasks run only when it is above 0.
                        int toUserId = 0;
                        if (info.lastMsg != null) {
                            toUserId = info.lastMsg.getToUserID();
                        }
                        if (info.isTopSession()) {
                            if(toUserId>0) {
                                SessionUnTopTask task = new SessionUnTopTask(instance, toUserId,
                                        Message.getSessionTypeByConvType(info.lastMsg.getConversationType()), info);
                                task.setListener(new OnAsyncTaskFinishListener<ReturnMessage>() {
                                    @Override
                                    public void onFinish(ReturnMessage result, Object param) {
                                        SessionInfo info = (SessionInfo) param;
                                        // On success the session loses its pin index and leaves
                                        // the shared pinned list, and the adapter is re-sorted so
                                        // the row drops among unpinned rows. If it sorts to the
                                        // very end it is removed from the list, and a later
                                        // history pull can bring it back.
                                        if (result.isSuccessFul()) {
                                            info.clearTopIndex();
                                            getTopSessions().remove(param);
                                            if (msgAdapter != null) {
                                                Collections.sort(msgAdapter.getDataList());
                                                SessionInfo lastItem = msgAdapter.getLastItem();
                                                if (lastItem != null && lastItem.equals(info)) {
                                                    msgAdapter.remove(lastItem);
                                                }
                                                msgAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            PromptUtil.showToastMessage(instance.getString(R.string.msg_sessionuntop_fail), false);
                                        }
                                    }
                                });
                                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            }else{
                                // With no usable target user the pin is dropped locally only;
                                // nothing is sent to the server.
                                info.setTopIndex(null);
                                getTopSessions().remove(info);
                                if (msgAdapter != null) {
                                    Collections.sort(msgAdapter.getDataList());
                                    msgAdapter.notifyDataSetChanged();
                                }
                                LogUtil.w(TAG,"err toUserId:"+toUserId);
                            }
                        } else {
                            if(toUserId>0) {
                                SessionTopTask task = new SessionTopTask(instance, toUserId,
                                        Message.getSessionTypeByConvType(info.lastMsg.getConversationType()), info);
                                task.setListener(new OnAsyncTaskFinishListener<ReturnMessage>() {
                                    @Override
                                    public void onFinish(ReturnMessage result, Object param) {
                                        if (result.isSuccessFul()) {
                                            SessionInfo info = (SessionInfo) param;
                                            // The new pin index is one above the current head's
                                            // index. Example: head index "5" gives "6"; an empty
                                            // pinned list gives "1"; a head index that fails to
                                            // parse, such as "x", gives Integer.MAX_VALUE as text.
                                            // A head with an empty index leaves this session's
                                            // index as it was.
                                            if (!getTopSessions().contains(param)) {
                                                info.sessionTopTime = MyApplication.getInstance().getCurrentTime();
                                                if (getTopSessions().isEmpty()) {
                                                    info.setTopIndex("1");
                                                } else {
                                                    if (!TextUtils.isEmpty(getTopSessions().get(0).getTopIndex())) {
                                                        try {
                                                            info.setTopIndex(""+(Integer.valueOf(getTopSessions().get(0).getTopIndex()) + 1));
                                                        } catch (Exception e) {
                                                            info.setTopIndex("" + Integer.MAX_VALUE);
                                                        }
                                                    }
                                                }
                                                getTopSessions().add(0, info);
                                            }
                                            if (msgAdapter != null) {
                                                Collections.sort(msgAdapter.getDataList());
                                                msgAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            // Error code 13002 shows the msg_sessionuntop_fail_max
                                            // text; any other failure shows the generic pin
                                            // failure text.
                                            if (result.errorCode == 13002) {
                                                PromptUtil.showToastMessage(instance.getString(R.string.msg_sessionuntop_fail_max), false);
                                            } else {
                                                PromptUtil.showToastMessage(instance.getString(R.string.msg_sessiontop_fail), false);
                                            }
                                        }
                                    }
                                });
                                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            }else{
                                // A session with no target user can't be pinned on the server, so
                                // the user is only told it is unavailable.
                                PromptUtil.showToastMessage(instance.getString(R.string.msg_sessiontop_unavailable), false);
                            }
                        }
                        break;
                    case 1:
                        // Deleting a pinned session first unpins it on the server, and the rows
                        // and stored messages are deleted only in the success callback; if
                        // unpinning fails the session stays, and a toast is shown.
                        if (info.isTopSession()) {
                            if (info.lastMsg != null) {
                                SessionUnTopTask task = new SessionUnTopTask(instance, info.lastMsg.getToUserID(),
                                        Message.getSessionTypeByConvType(info.lastMsg.getConversationType()), info);
                                task.setListener(new OnAsyncTaskFinishListener<ReturnMessage>() {
                                    @Override
                                    public void onFinish(ReturnMessage result, Object param) {
                                        SessionInfo info = (SessionInfo) param;
                                        if (result.isSuccessFul()) {
                                            info.clearTopIndex();
                                            getTopSessions().remove(param);
                                            if (msgAdapter != null) {
                                                Collections.sort(msgAdapter.getDataList());
                                                SessionInfo lastItem = msgAdapter.getLastItem();
                                                if (lastItem != null && lastItem.equals(info)) {
                                                    msgAdapter.remove(lastItem);
                                                }
                                                msgAdapter.notifyDataSetChanged();
                                            }
                                            deleteMsgAtDB(info);
                                        } else {
                                            PromptUtil.showToastMessage(instance.getString(R.string.msg_sessionuntop_fail), false);
                                        }
                                    }
                                });
                                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            } else {
                                // Without a last message there is no server target, so the session
                                // is deleted and unpinned locally at once.
                                deleteMsgAtDB(info);
                                info.setTopIndex(null);
                                getTopSessions().remove(info);
                                if (msgAdapter != null) {
                                    Collections.sort(msgAdapter.getDataList());
                                    msgAdapter.notifyDataSetChanged();
                                }
                                LogUtil.e(TAG, "sessionInfo has no last msg:" + info.getChatSessionID());
                            }
                        } else {
                            // Unpinned sessions are deleted by adapter position; the row goes away
                            // at once and the stored messages are deleted in the background.
                            deleteMsgAtDB(position);
                        }
                        break;
                }

                return false;
            }
        });
    }


    private void initData() {
        // The adapter is given the list so it can reach its rows, and the list calls back into
        // updateMenu so each row's swipe menu fits its pin state.
        msgAdapter = new SessionMsgAdapter(instance, R.layout.msg_session_item, msgListView);
        msgListView.setUpdateMenu(this);
        msgListView.setAdapter(msgAdapter);
        pullView.setOnScrollListener(this);

        // 注册网络连接状态广播
        registerConnStateReceiver();

        registerPCStatusChangeReceiver();

        registerNewMsgNoticeReceiver();

        // 初始化消息列表
        SessionMgr.getInstance().setFirstSyncState(0);
        // When nobody is logged in yet no load starts here; the sdk.login.success broadcast starts
        // it later.
        if (MyApplication.getInstance().isLogin()) {
            hasInit = true;
            LogUtil.i(TAG, "init");
            new DataLoadTask(REFRESH_TYPE_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    /**
     * 会话列表页面刷新
     */
    public void onStart() {
        ((Activity) instance).getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    public void onResume() {
        // Making hiddenBar visible again turns item clicks back on after the search screen closes.
        hiddenBar.setVisibility(View.VISIBLE);
        if (msgAdapter != null) {
            msgAdapter.updateAppStatus();
        }
        msgAdapter.notifyDataSetChanged();
        // 显示网络连接导航条
        int connState = UCACClient.getChannelState();
        // The prompt bar header is rebuilt from the current channel state because onStop removed
        // it.
        showNetworkPromptBar(connState);
        showPCLoginPromptBar();

        // In state 0, the disconnected state, the notify service is asked to reconnect the
        // channel, but only when a user is logged in.
        if (connState == 0) {
            //ucac channel not connect, try to connect it
            UserInfo info = MyApplication.getInstance().getCurLoginUser();
            if (info != null) {
                LogUtil.i(TAG, "onResume->ucac not connect, try to connect");
                NotifyService.startUCAC(MyApplication.getInstance());
            }
        }
    }

    public void onStop() {
        LogUtil.i(TAG, "onStop");
        if (popCreator != null) {
            // The popup is told to close or update its state before the view stops; onStop also
            // removes the prompt bar, which onResume adds back.
            popCreator.showPopupWindow(true);
        }
        msgListView.removeHeaderView(promptBar);
        promptBar.setVisibility(GONE);
    }

    public void moveToNextUnreadPosition() {
        // A result of -1 means no unread session was found, and moveToPosition then does nothing.
        moveToPosition(locateAtNextUnreadPosition());
    }

    //return -1 means not moveable
    private int locateAtNextUnreadPosition() {
        // Works in adapter indexes but returns list positions, adding the header count back.
        // Example: one header, first visible position 3 gives adapter index 2; if the last jump
        // ended at position 3, the search starts at index 3; an unread row at index 5 returns 6.
        int headViewsCount = msgListView.getHeaderViewsCount();
        int position = msgListView.getFirstVisiblePosition();
        position -= headViewsCount;
        if(position<0){
            position=0;
        }
        // Skipping the row the last jump landed on stops a repeat press from picking the same
        // session again.
        if(position+headViewsCount==selectedPosition){
            position++;
        }
        SessionInfo info;
        //find next unread
        for (int i = position; i < msgAdapter.getCount(); i++) {
            info = msgAdapter.getItem(i);
            if (info == null) {
                continue;
            }
            if (info.newMsgNum > 0) {
                // An unread row ahead is returned only while the last visible position differs
                // from the adapter count plus headers; otherwise the forward search stops and the
                // search below starts again from the top.
                if(msgListView.getLastVisiblePosition()!=msgAdapter.getCount()+headViewsCount){
                    return i + headViewsCount;
                }
                break;
            }
        }
        //find from top
        for (int i = 0; i < position; i++) {
            // Wraps around: rows above the starting point are searched from index 0, so the jump
            // cycles through every unread session.
            info = msgAdapter.getItem(i);
            if (info == null) {
                continue;
            }
            if (info.newMsgNum > 0) {
                return i + headViewsCount;
            }
        }
        return -1;
    }

    //@param position real position
    private void moveToPosition(int position) {
        if (position > -1) {
            // hasSmoothScroll tells onScrollStateChanged that this scroll was started here, so
            // when scrolling stops it can check whether the target row reached the top.
            hasSmoothScroll = true;
            msgListView.smoothScrollToPositionFromTop(selectedPosition = position,0);
        }
    }

    /**
     * 注册收到新消息的广播
     */
    private void registerNewMsgNoticeReceiver() {
        msgReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive, action = %s", intent.getAction());

                // Every branch compares the intent action and changes only the rows it names; most
                // look up the row by chat session id, and an unknown id is ignored or logged.
                if ("com.sellelor.uc.action.newSession".equals(intent.getAction())) {
                    SessionInfo sInfo = (SessionInfo) intent.getSerializableExtra("extra_session_info");
                    LogUtil.i(TAG, "sInfo = %s", sInfo.toString());
                    onNewMsgReceive(sInfo);
                } else if ("com.sellelor.uc.action.refreshMsgList".equals(intent.getAction())) {
                    // The running load is cancelled before a new INIT load starts, so an older
                    // result can't overwrite the newer one.
                    cancelCurLoadTask();
                    updateTabMsgNum();
                    new DataLoadTask(REFRESH_TYPE_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                } else if ("com.sellelor.uc.action.delMsg".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0);
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        // The session's newest stored message is read again. If one comes back it
                        // becomes the row's last message; an empty list or error code 158 removes
                        // the row, and any other failure leaves the row as it is.
                        ReturnMessage rm = AppFactory.getMessageDAO().queryMsg(chatSessionID, null, 0, 0, 1, 1);
                        if (rm.isSuccessFul()) {
                            List<Message> msgList = (List<Message>) rm.body;
                            if (msgList != null && msgList.size() > 0) {
                                sInfo.lastMsg = msgList.get(0);
                                msgAdapter.addOrReplace(sInfo);
                            } else {
                                msgAdapter.remove(sInfo);
                            }
                        } else if (rm.errorCode == 158) {
                            msgAdapter.remove(sInfo);
                        } else {
                            LogUtil.w(TAG, "onReceive->update lastMsg of session_id = %d failure", chatSessionID);
                        }
                    }
                } else if ("com.sellelor.uc.action.clearMsg".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0);
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    // Clearing messages removes only unpinned rows; a pinned session stays listed.
                    if(sInfo != null && !sInfo.isTopSession()){
                        msgAdapter.remove(sInfo);
                    }
                } else if ("com.sellelor.uc.action.updateMsgNum".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0);
                    int newMsgNum = intent.getIntExtra("extra_newmsg_num", 0);
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        // The row takes the new count as sent, 0 when the extra is missing, and
                        // the tab badge is counted again in the background.
                        sInfo.newMsgNum = newMsgNum;
                        msgAdapter.notifyDataSetChanged();
                        updateTabMsgNum();
                    } else {
                        LogUtil.i(TAG, "sessioninfo is null : " + chatSessionID);
                    }
                } else if ("com.sellelor.uc.action.updateTudouMfArchived".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0);
                    boolean isArchived = intent.getBooleanExtra("is_archived", false);
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        sInfo.isArchived = isArchived;
                        msgAdapter.notifyDataSetChanged();
                        updateTabMsgNum();
                    }
                } else if ("com.sellelor.uc.action.updateTudouMfDeleted".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0);
                    boolean isDeleted = intent.getBooleanExtra("is_deleted", false);
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        sInfo.isDeleted = isDeleted;
                        msgAdapter.notifyDataSetChanged();
                        updateTabMsgNum();
                    }
                } else if ("com.sellelor.uc.action.updateAtFlag".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0);
                    boolean atFlag = intent.getBooleanExtra("extra_at_flag", false);
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        sInfo.atFlag = atFlag;
                        msgAdapter.notifyDataSetChanged();
                    } else {
                        LogUtil.i(TAG, "not found session info by chatSessionID: %d", chatSessionID);
                    }
                } else if ("com.sellelor.uc.action.cardUpdate".equals(intent.getAction())) {
                    Uri dataUri = intent.getData();
                    // The contact id is read from the intent's data Uri; only a non-null contact
                    // in the extras causes a redraw.
                    int contacterId = (int) ContentUris.parseId(dataUri);
                    Contacter contacter = intent.getParcelableExtra("extra_contacter");
                    if (contacter == null) {
                        LogUtil.w(TAG, "onRecevie->invalid param contacter null: %d", contacterId);
                        return;
                    } else {
                        msgAdapter.notifyDataSetChanged();
                    }
                } else if ("com.sellelor.uc.action.titleUpdate".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0);
                    String sessionTitle = intent.getStringExtra("extra_session_title");
                    String avatar = intent.getStringExtra("extra_session_avatar");
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        // Empty or missing title and avatar extras are ignored, so only the fields
                        // actually sent replace the row's values.
                        if (!TextUtils.isEmpty(sessionTitle)) {
                            LogUtil.i(TAG, "onReceive-> new sessionTitle:%s", sessionTitle);
                            sInfo.sessionTitle = sessionTitle;
                        }
                        if (!TextUtils.isEmpty(avatar)) {
                            LogUtil.i(TAG, "onReceive-> new avatar:%s", avatar);
                            sInfo.avatarUri = avatar;
                        }
                        msgAdapter.notifyDataSetChanged();
                    }
                } else if ("com.sellelor.uc.action.refreshConversation".equals(intent.getAction())) {
                    long sessionId = intent.getLongExtra("extra_session_id", 0);
                    int conversation = intent.getIntExtra("extra_conversation", 0);
                    SessionInfo sInfo = msgAdapter.getItem(sessionId);
                    if (sInfo != null) {
                        // Only the model is updated; no redraw is requested here.
                        sInfo.setConversation(conversation);
                    }
                } else if ("com.sellelor.uc.action.ucasReconnect".equalsIgnoreCase(intent.getAction())) {
                    cancelCurLoadTask();
                    // After a reconnect the pinned sessions must be fetched again, so the flag is
                    // reset before a fresh pull update, and the cached user status is cleared.
                    hasGetTopSession = false;
                    new DataLoadTask(REFRESH_TYPE_PULL_UPDATE).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    UserStatusManager.getInstance().clearCache();
                } else if ("com.sellelor.uc.action.cloudAuthRefresh".equalsIgnoreCase(intent.getAction())) {
                    LogUtil.i(TAG, "onReceive->cloud auth refresh");
                    initPopWindow();
                } else if ("com.sellelor.uc.action.app.change.event".equals(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    msgAdapter.syncAppInfo(msg);
                    msgAdapter.notifyDataSetChanged();
                } else if ("com.sellelor.uc.action.nodisturb".equals(intent.getAction())) {
                    // The no-disturb list holds discussion ids. A set adds the id once and an
                    // unset removes it by value; the Integer cast picks remove(Object) rather than
                    // remove by index. With no list yet, only a set creates one.
                    if (msgAdapter.getDataList() != null) {
                        int discusionId = intent.getIntExtra("extra_group_id", 0);
                        boolean nodisturb = intent.getBooleanExtra("extra_no_disturb", false);
                        if (msgAdapter.getNodisturbList() != null) {
                            if (nodisturb) {
                                if (!msgAdapter.getNodisturbList().contains(discusionId)) {
                                    msgAdapter.getNodisturbList().add(discusionId);
                                }
                            } else {
                                msgAdapter.getNodisturbList().remove((Integer) discusionId);
                            }
                            msgAdapter.notifyDataSetChanged();
                        } else {
                            if (nodisturb) {
                                List<Integer> nodisturbList = new ArrayList<>(1);
                                nodisturbList.add(discusionId);
                                msgAdapter.setNodisturbList(nodisturbList);
                                msgAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if ("com.sellelor.uc.action.topsession".equals(intent.getAction())) {
                    // Pin changes made elsewhere are applied to the first row whose last message
                    // matches the target user and session type. A set gives the row the synced
                    // index and adds it to the head of the pinned list if missing; an unset clears
                    // the index and removes it. The new index is then saved through the session
                    // DAO.
                    SyncMessageId id = (SyncMessageId) intent.getSerializableExtra("id");
                    SessionTopContent content = (SessionTopContent) intent.getSerializableExtra("content");
                    boolean hasFound=false;
                    if (msgAdapter.getDataList() != null) {
                        for (SessionInfo info : msgAdapter.getDataList()) {
                            if(info.lastMsg!=null) {
                                // Rows with no last message can't be matched and are only logged.
                                if (info.lastMsg.getToUserID() == content.getTo().userID && info.lastMsg.isSameSessionType(SessionType.findByValue(content.sessionType))) {
                                    switch (id) {
                                        case SessionTopSet:
                                            info.setTopIndex("" + content.topindex);
                                            if (!getTopSessions().contains(info)) {
                                                info.sessionTopTime = MyApplication.getInstance().getCurrentTime();
                                                getTopSessions().add(0, info);
                                            }
                                            break;
                                        case SessionTopUnset:
                                            info.clearTopIndex();
                                            getTopSessions().remove(info);
                                            break;
                                    }
                                    Collections.sort(msgAdapter.getDataList());
                                    SessionInfo lastItem = msgAdapter.getLastItem();
                                    // As with a local unpin, a row that sorts to the very end
                                    // after an unset is removed from the list.
                                    if (id == SyncMessageId.SessionTopUnset && lastItem != null && lastItem.equals(info)) {
                                        msgAdapter.remove(lastItem);
                                    }
                                    msgAdapter.notifyDataSetChanged();

                                    hasFound=true;
                                    AppFactory.getSessionInfoDAO().updateTopValue(info.getChatSessionID(), info.getTopIndex());
                                    break;
                                }
                            }else{
                                LogUtil.w(TAG,"the last msg is null :"+info.getChatSessionID());
                            }
                        }
                    }
                    // A pin set for a session not in the list fetches that session's last message;
                    // onFinish on this view then adds it as a pinned row. A session type with no
                    // matching message type (-1) is only logged.
                    if(!hasFound){
                        if(id==SyncMessageId.SessionTopSet){
                            int type = Message.getTypeBySessionType(SessionType.findByValue(content.sessionType));
                            if (type != -1) {
                                GetLastMsgTask task = new GetLastMsgTask(MyApplication.getInstance().getAppUserId(), content.to.userID,
                                        type, content.topindex + "");
                                task.id = id;
                                task.content = content;
                                task.setListener(SessionListView.this);
                                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            }else{
                                LogUtil.w(TAG, "has not found type :" + (int) content.sessionType);
                            }
                        }
                    }
                } else if ("com.sellelor.uc.action.bbsDelMsg".equalsIgnoreCase(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    SessionInfo sInfo = msgAdapter.getItem(BBSUtil.getBBSChatSessionID());
                    if (sInfo != null) {
                        // The BBS counts are reloaded only when the deleted message has the same
                        // feed id as the BBS row's last message.
                        if (BBSUtil.getFeedIDByMsg(msg) == BBSUtil.getFeedIDByMsg(sInfo.lastMsg)) {
                            new DataLoadTask(REFRESH_TYPE_BBS_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    }
                } else if ("com.sellelor.uc.action.bbsAckMsg".equalsIgnoreCase(intent.getAction())) {
                    SessionInfo sInfo = msgAdapter.getItem(BBSUtil.getBBSChatSessionID());
                    if (sInfo != null) {
                        new DataLoadTask(REFRESH_TYPE_BBS_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                } else if ("com.sellelor.uc.action.bbsBoardDelMsg".equalsIgnoreCase(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    SessionInfo sInfo = msgAdapter.getItem(BBSUtil.getBBSChatSessionID());
                    if (sInfo != null) {
                        if (BBSUtil.getBBSBoardIDByMsg(msg) == BBSUtil.getBBSBoardIDByMsg(sInfo.lastMsg)) {
                            new DataLoadTask(REFRESH_TYPE_BBS_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    }
                } else if ("com.sellelor.uc.action.bbsBatchAckRead".equalsIgnoreCase(intent.getAction())) {
                    SessionInfo sInfo = msgAdapter.getItem(BBSUtil.getBBSChatSessionID());
                    if (sInfo != null) {
                        new DataLoadTask(REFRESH_TYPE_BBS_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                } else if ("com.sellelor.uc.action.bbsDestroyMsg".equalsIgnoreCase(intent.getAction())) {
                    SessionInfo sInfo = msgAdapter.getItem(BBSUtil.getBBSChatSessionID());
                    if (sInfo != null) {
                        new DataLoadTask(REFRESH_TYPE_BBS_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                } else if ("com.sellelor.uc.action.bbsTaskAddMsg".equalsIgnoreCase(intent.getAction())) {
                    new DataLoadTask(REFRESH_TYPE_BBS_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    // The count task starts before the flag is set, but its result is handled
                    // later on the UI thread, after this handler returns, so the flag is already
                    // set when the result arrives.
                    needAddBBS = true;
                } else if ("com.sellelor.uc.action.querycontacter".equals(intent.getAction())) {
                    msgAdapter.notifyDataSetChanged();
                }else if ("com.sellelor.uc.action.tudouAuthRefresh".equals(intent.getAction())) {
                    if(TudouManager.getInstance().isAuthrized()) {
                        // The adapter's rows go through TudouManager only while it reports itself
                        // authorized.
                        TudouManager.getInstance().processSessionList(null, msgAdapter.getDataList());
                    }
                } else if ("com.sellelor.uc.action.groupSync".equals(intent.getAction())) {
                    // The no-disturb list is queried here only when the adapter has none yet.
                    if (msgAdapter != null && msgAdapter.getNodisturbList() == null) {
                        queryNodisturbList();
                    }
                }else if ("com.sellelor.uc.action.roommanager.msg".equals(intent.getAction())) { //新增会话录制，获取管理员未阅读会议记录
                    new DataLoadTask(REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                } else if ("com.sellelor.uc.action.sdk.login.success".equals(intent.getAction())) {
                    // A login success starts the first load if none has run, or reloads if the
                    // list is still empty.
                    if(!hasInit || (msgAdapter != null && msgAdapter.getCount() == 0)) {
                        hasInit = true;
                        cancelCurLoadTask();
                        updateTabMsgNum();
                        new DataLoadTask(REFRESH_TYPE_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                }
            }

        };

        // Actions with no data go on this plain filter. The BBS and title actions are registered
        // through BroadcastUtil with a data path, since a filter without data does not match
        // intents that carry data.
        IntentFilter filter = new IntentFilter();
        // for 消息页面的广播
        filter.addAction("com.sellelor.uc.action.refreshMsgList");
        filter.addAction("com.sellelor.uc.action.newSession");
        filter.addAction("com.sellelor.uc.action.delMsg");
        filter.addAction("com.sellelor.uc.action.ucasReconnect");
        filter.addAction("com.sellelor.uc.action.updateMsgNum");
        filter.addAction("com.sellelor.uc.action.updateTudouMfArchived");
        filter.addAction("com.sellelor.uc.action.updateTudouMfDeleted");
        filter.addAction("com.sellelor.uc.action.cardUpdate");
        filter.addAction("com.sellelor.uc.action.cloudAuthRefresh");
        filter.addAction("com.sellelor.uc.action.app.change.event");
        filter.addAction("com.sellelor.uc.action.topsession");
        filter.addAction("com.sellelor.uc.action.nodisturb");
        filter.addAction("com.sellelor.uc.action.querycontacter");
        filter.addAction("com.sellelor.uc.action.tudouAuthRefresh");
        filter.addAction("com.sellelor.uc.action.groupSync");
        filter.addAction("com.sellelor.uc.action.roommanager.msg");
        filter.addAction("com.sellelor.uc.action.sdk.login.success");
        BroadcastUtil.registerCardUpdateReceiver(instance, msgReceiver, "gnet://com.sellelor.uc/contacter/");
        BroadcastUtil.registerNewMsgReceiver(instance, msgReceiver, "com.sellelor.uc.action.titleUpdate", "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(instance, msgReceiver, "com.sellelor.uc.action.bbsDelMsg", "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(instance, msgReceiver, "com.sellelor.uc.action.bbsAckMsg", "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(instance, msgReceiver, "com.sellelor.uc.action.bbsBoardDelMsg", "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(instance, msgReceiver, "com.sellelor.uc.action.bbsBatchAckRead", "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(instance, msgReceiver, "com.sellelor.uc.action.bbsTaskAddMsg", "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(instance, msgReceiver, "com.sellelor.uc.action.bbsDestroyMsg", "gnet://com.sellelor.uc/message/");

        filter.addAction("com.sellelor.uc.action.refreshConversation");
        // One receiver object serves both registrations, and onDestroy unregisters it once.
        BroadcastUtil.registerReceiver(msgReceiver, filter);

        //清空会话
        BroadcastUtil.registerClearMsgReceiver(instance, msgReceiver, "gnet://com.sellelor.uc/message/");
    }

    @Override
    public void onFinish(ReturnMessage result, Object param) {
        if (result.isSuccessFul()) {
            if (instance != null) {
                List<Message> msgList = null;
                if (result.body instanceof List) {
                    msgList = (List<Message>) result.body;
                }
                if (msgList != null && !msgList.isEmpty()) {
                    ReturnMessage rm = AppFactory.getSessionInfoDAO().querySessionInfo(msgList.get(0).getChatSessionID());
                    SessionInfo info;
                    // When the stored session can't be read, a new SessionInfo is built from the
                    // message alone, so title and other stored fields may be missing.
                    if (rm.isSuccessFul()) {
                        info = (SessionInfo) rm.body;
                        info.lastMsg = msgList.get(0);
                        LogUtil.d(TAG, "query SessionInfo success :" + info.getChatSessionID());
                    } else {
                        info = new SessionInfo(msgList.get(0));
                        LogUtil.w(TAG, "query SessionInfo fail :" + info.getChatSessionID());
                    }
                    info.setTopIndex((String) param);
                    // A chat session id of 0 or below is only logged; the row isn't added and
                    // nothing is saved.
                    if(info.getChatSessionID()>0) {
                        if (!getTopSessions().contains(info)) {
                            info.sessionTopTime = MyApplication.getInstance().getCurrentTime();
                            getTopSessions().add(0, info);
                        }
                        if (msgAdapter != null) {
                            msgAdapter.addOrReplace(info);
                        }
                        AppFactory.getSessionInfoDAO().updateTopValue(info.getChatSessionID(), info.getTopIndex());
                    } else {
                        LogUtil.e(TAG, "the session's id is err :" + msgList.get(0));
                    }
                } else {
                    if(param!=null && param instanceof SessionInfo){
                        SessionInfo info = (SessionInfo) param;
                        if (!getTopSessions().contains(info)) {
                            info.sessionTopTime = MyApplication.getInstance().getCurrentTime();
                            // Same index rule as a local pin: "1" when nothing is pinned, the
                            // head's index plus one otherwise, Integer.MAX_VALUE when that doesn't
                            // parse. An index the session already has is kept.
                            if (getTopSessions().isEmpty()) {
                                if(TextUtils.isEmpty(info.getTopIndex())){
                                    info.setTopIndex("1");
                                }
                            } else {
                                if (!TextUtils.isEmpty(getTopSessions().get(0).getTopIndex()) && TextUtils.isEmpty(info.getTopIndex())) {
                                    try {
                                        info.setTopIndex("" + (Integer.valueOf(getTopSessions().get(0).getTopIndex()) + 1));
                                    } catch (Exception e) {
                                        info.setTopIndex("" + Integer.MAX_VALUE);
                                    }
                                }
                            }
                            getTopSessions().add(0, info);
                        }
                        if (msgAdapter != null &&  info.getChatSessionID()>0) {
                            msgAdapter.addOrReplace(info);
                            LogUtil.i(TAG,"add top session :"+info.getChatSessionID());
                        }
                    }else{
                        if (msgList == null || msgList.isEmpty()) {
                            LogUtil.w(TAG, "get last msg from API contentbyid fail");
                        }
                    }
                }
            } else {
                LogUtil.w(TAG, "instance is null");
            }
        } else {
            LogUtil.w(TAG, "can not load the last msg:" + result.toString());
        }
    }

    /**
     * 注册PC登陆状态监听广播
     */
    private void registerPCStatusChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.pc_status_notify");
        filter.addAction("com.sellelor.uc.action.dn_push_pc_online_notify");
        pcStatusChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive ->action = " + intent.getAction());
                showPCLoginPromptBar();
            }

        };
        BroadcastUtil.registerReceiver(pcStatusChangeReceiver, filter);
    }

    /**
     * 注册网络状态广播
     */
    private void registerConnStateReceiver() {
        IntentFilter filter = new IntentFilter("com.sellelor.uc.action.connState");
        connReceiver = new ConnectionStateChangedReceiver();
        connReceiver.setOnStateChangeListener(new ConnectionStateChangedReceiver.OnConnectionStateChangeListener() {
            @Override
            public void onStateChange(int connectionState) {
                LogUtil.d(TAG, "onStateChange->connectionState = %d", connectionState);
                // Reached only when instance is null; the listener is detached and the receiver
                // unregistered so no later state change reaches this view.
                if (instance == null) {
                    LogUtil.w(TAG, "onConnectStateChange->activity already been destroyed");
                    if (connReceiver != null) {
                        connReceiver.setOnStateChangeListener(null);
                        BroadcastUtil.unregisterReceiver(connReceiver);
                    }
                } else {
                    showNetworkPromptBar(connectionState);
                }
            }
        });
        BroadcastUtil.registerReceiver(connReceiver, filter);
    }

    /**
     * 新消息到来时，更新首页会话内容
     *
     * @param sInfo 显示用的会话信息
     */
    public void onNewMsgReceive(SessionInfo sInfo) {
        // A pinned copy of the same session is kept current: when the incoming info carries no
        // pin, it takes the stored pin index and time, then the stored object copies the incoming
        // values, and the adapter adds or replaces the row.
        int index = getTopSessions().indexOf(sInfo);
        if (index != -1) {
            SessionInfo temp = getTopSessions().get(index);
            if (!sInfo.isTopSession()) {
                sInfo.setTopIndex(temp.getTopIndex());
                sInfo.sessionTopTime = temp.sessionTopTime;
            }
            temp.copyValue(sInfo);
        }
        msgAdapter.addOrReplace(sInfo);
        updateTabMsgNum();
    }

    public void updateTabMsgNum() {
        // Runs on AsyncTask's default serial executor, unlike the loads here, which use the shared
        // thread pool.
        new QueryNewMsgNumTask().execute();
    }

    /**
     * 功能描述：点击事件监控 输入参数：view
     */
    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        // The button with id common_complete_btn opens the popup menu.
        if (id == R.id.common_complete_btn) {
            if (popCreator != null) {
                popCreator.showPopupWindow(false);
            }
        } else if (id == R.id.common_search_clear_btn) {
            searchTV.setText("");
            searchCancelBtn.setVisibility(View.GONE);
        } else if (id == R.id.common_call_btn) {
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void updateMenu(SwipeMenuView view, int position) {
        // The first child of the swipe menu view is the pin button; its icon switches between pin
        // and unpin. System-pinned sessions are left as created, and an unpinned session whose
        // last message has seq 1 gets no pin button.
        SessionInfo info = msgAdapter.getItem(position);
        if (!info.isSystemTopSession()) {
            if (info.isTopSession()) {
                view.getChildAt(0).setVisibility(VISIBLE);
                ((ImageView)((ViewGroup)view.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.session_swipe_cancle_top);
            } else {
                if (info.lastMsg != null && info.lastMsg.seq == 1) {
                    ((ViewGroup) view.getChildAt(0)).setVisibility(GONE);
                } else {
                    ((ViewGroup) view.getChildAt(0)).setVisibility(VISIBLE);
                    ((ImageView) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.session_swipe_top);
                }
            }
        }
    }

    /**
     * 点击消息时，打开相应的聊天
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, index, this);
        // Clicks are ignored while hiddenBar is hidden, which happens between opening search and
        // the next onResume.
        if (hiddenBar.getVisibility() == View.GONE) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        //after add header view
        int position = index - msgListView.getHeaderViewsCount();
        // The list index includes header rows, so the header count is taken off first. Example:
        // with the search bar and prompt bar as headers, index 5 is adapter position 3.
        SessionInfo sInfo = msgAdapter.getItem(position);

        if (sInfo == null) {
            LogUtil.e(TAG, "onItemClick->sInfo not found at position %d", position);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        ChatSessionHelper.showSessionRoom(instance, sInfo);
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
        // The list form of the dismiss callback does nothing; only the single-position form
        // deletes.
        return;
    }

    @Override
    public void onDismiss(int position) {
        // The swipe-dismiss position counts header rows, so the header count is taken off before
        // the delete.
        deleteMsgAtDB(position - msgListView.getHeaderViewsCount());
    }

    /**
     * 删除消息功能 会话item被打滑监控
     *
     * @param position
     */
    public void deleteMsgAtDB(int position) {
        // A position with no item gives null, and deleteMsgAtDB then does nothing.
        deleteMsgAtDB(msgAdapter.getItem(position));
    }

    public void deleteMsgAtDB(final SessionInfo sInfo) {
        if(sInfo != null) {
            // The row is removed from the adapter on the calling thread first; the stored messages
            // are deleted later in the background, and the tab badge is counted again after that.
            msgAdapter.remove(sInfo);

            ThreadPool.executeAsyncTask(new UCTask<SessionInfo>(sInfo) {
                @Override
                public void run(SessionInfo... sInfos) {
                    if (sInfos != null && sInfos.length > 0) {
                        // 删除数据库中消息
                        SessionMgr.getInstance().delSessionMsg(sInfos[0]);
                        // 更新首页上tab显示的新消息数
                        updateTabMsgNum();
                    } else {
                        LogUtil.w(TAG, "UCTask->Invalid params of sInfos null");
                    }
                }
            });
        }
    }

    @Override
    public void onSlipLimited(AdapterView<?> parent, View view, int position, long id, boolean show) {
        LogUtil.d(TAG, "onSlipLimited-> pos = %d, id = %d, show = %b", position, id, show);
    }


    /**
     * 销毁窗口，并注销相应的监听器
     */
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Each receiver registered during construction is unregistered here; after this the view
        // gets no more broadcasts.
        BroadcastUtil.unregisterReceiver(msgReceiver);
        BroadcastUtil.unregisterReceiver(connReceiver);
        BroadcastUtil.unregisterReceiver(pcStatusChangeReceiver);
    }

    /**
     * 下拉列表刷新 加载滚动监听
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * 核心方法：加载时滚动监听，判断从什么地方开始显示图片
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: // 空闲状态
                // Images are turned off while flinging and on again when the user drags. On idle,
                // if they were off, loading starts for the visible adapter range.
                if (!msgAdapter.isCanShowImage()) {
                    int[] visibleIndexes = getVisibleItems(view);
                    msgAdapter.startSessionLoad(visibleIndexes[0], visibleIndexes[1]);
                    msgAdapter.setCanShowImage(true);
                }
                if (hasSmoothScroll) {
                    hasSmoothScroll = false;
                    // After a jump, if the target row is not yet flush with the top and the list
                    // can still scroll down, the next unread row is found again, capped at the
                    // target, and scrolled to. Example: target 12 stopped with its top at 80
                    // pixels; a next unread at 15 is capped to 12, and the scroll runs again.
                    View child = getChildAtPosition(view, selectedPosition);
                    // keep scrolling until the selected item has reached the top
                    if(child==null || !(child.getTop() == 0|| (child.getTop()>0 && !view.canScrollVertically(1)))) {
                        int p = locateAtNextUnreadPosition();
                        if (p > selectedPosition) {
                            p = selectedPosition;
                        }
                        moveToPosition(p);
                    }
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: // 触摸滚动
                msgAdapter.setCanShowImage(true);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING: // 滑翔，飞翔的状态
                msgAdapter.setCanShowImage(false);
                break;
        }
    }

    /**
     * 获取第一和最后显示的元素
     *
     * @param view
     * @return
     */
    private int[] getVisibleItems(AbsListView view) {
        // Turns the visible range into adapter indexes. Example: first visible 4, one header, 6
        // children, total count 8 gives start 3 and last 9, which is clamped to 7. A negative
        // start, seen while headers are visible, becomes 0.
        int startIndex = view.getFirstVisiblePosition() - ((ListView) (view)).getHeaderViewsCount();
        int lastIndex = startIndex + view.getChildCount();
        int totalCount = view.getCount();
        if (lastIndex >= totalCount) {
            lastIndex = totalCount - 1;
        }

        if (startIndex < 0)
            startIndex = 0;
        int[] result = {startIndex, lastIndex};
        return result;
    }

    public static View getChildAtPosition(AdapterView view, int position) {
        // Maps a list position to a child view; positions outside the visible children give null.
        // Example: position 10 with first visible 7 gives child 3 if at least 4 children exist.
        final int index = position - view.getFirstVisiblePosition();
        return (index >= 0 && index < view.getChildCount()) ? view.getChildAt(index) : null;
    }

    /**
     * DataLoadTask：异步数据刷新
     */
    class DataLoadTask extends AsyncTask<Long, ReturnMessage, ReturnMessage> {
        private int refreshType = REFRESH_TYPE_INIT;

        private Dialog dialog;

        public DataLoadTask(int refreshType) {
            this.refreshType = refreshType;
        }

        @Override
        protected ReturnMessage doInBackground(Long... params) {
            LogUtil.i(TAG, "dataLoad->refreshType = %d", refreshType);
            // Nested choice by refreshType: the list loads go to the refresh methods below, the
            // two count types call the BBS and conference clients, and anything else gets code -1.
            return refreshType == REFRESH_TYPE_INIT ? refreshInit()
                    : (refreshType == REFRESH_TYPE_PULL_UPDATE ? refreshPullUpdate()
                    : (refreshType == REFRESH_TYPE_PULL_HISTORY ? refreshPullHistory(params)
                    : (refreshType == REFRESH_TYPE_BBS_UNREADCOUNT ? BBSManager.getInstance().getTotalUnreadCount()
                    : (refreshType == REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT ? UCConfClient.getInstance().getRecordUnReadCount() :new ReturnMessage(-1)))));
        }

        private ReturnMessage refreshInit() {
            // The first local page holds at most 20 sessions of any time, from 0 up to
            // Long.MAX_VALUE.
            ReturnMessage rm = SessionMgr.getInstance().getSessionListFromLocal(0, Long.MAX_VALUE, 20);
            // While the first-sync state is 0 it is set to 1 at once, so only this first INIT
            // takes the full path; later INIT loads just reload the local page.
            if (SessionMgr.getInstance().getFirstSyncState() == 0) {
                LogUtil.i(TAG, " refreshInit-> FirstSyncState  is  Constants.DATA_UPDATE_NOT");
                SessionMgr.getInstance().setFirstSyncState(1);
                if (rm.isSuccessFul()) {
                    ReturnMessage returnMessage  = SessionMgr.getInstance().getTopSessionListFromLocal();
                    // Locking on the DataLoadTask class keeps this rebuild of the pinned list from
                    // interleaving with refreshPullUpdate in another task. The inner lock on the
                    // list covers the clear and addAll as one step.
                    synchronized (SessionListView.DataLoadTask.class) {
                        List<SessionInfo> tops = getTopSessions();
                        synchronized (tops) {
                            tops.clear();
                            if (returnMessage.isSuccessFul()) {
                                tops.addAll((List<SessionInfo>) returnMessage.body);
                            }
                        }
                        List<SessionInfo> sessionList = (List<SessionInfo>) rm.body;
                        removeDuplicateSessions(getTopSessions(), sessionList);
                    }
                    // The local page is shown at once through onProgressUpdate, which runs the
                    // INIT handler; the server result returned below is then handled again as INIT
                    // in onPostExecute.
                    publishProgress(rm);
                }
                // The returned result replaces the local one, so a failed server pull returns its
                // error, and the INIT handler acts only on code 158, by clearing the list.
                rm = refreshPullUpdate();
                if (rm.isSuccessFul()) {
                    updateConfInfoFromMsgList((List<SessionInfo>) rm.body);
                }
            } else {
                if (rm.isSuccessFul()) {
                    removeDuplicateSessions(getTopSessions(), (List<SessionInfo>) rm.body);
                    updateConfInfoFromMsgList((List<SessionInfo>) rm.body);
                }
                // Only this later-load path queries the no-disturb list directly; the first path
                // gets it through refreshPullUpdate.
                queryNodisturbList();
                LogUtil.i(TAG, " refreshInit-> FirstSyncState  is not Constants.DATA_UPDATE_NOT");
            }
            return rm;
        }

        private ReturnMessage refreshPullUpdate() {
            // The whole update runs under the same class lock as refreshInit's pinned-list
            // rebuild, so only one pull update or rebuild changes the pinned list at a time.
            synchronized (SessionListView.DataLoadTask.class) {
                int i;
                if(hasGetTopSession){
                    i = 0;
                }else{
                    i = 1;
                }
                // Passing 1 also fetches the pinned sessions; it's used only until one call has
                // succeeded. After the server call, the pinned list and the first 20 sessions are
                // read again from local storage.
                ReturnMessage rm = SessionMgr.getInstance().pullUpdateSessionList(i);
                queryNodisturbList();
                if (rm.isSuccessFul()) {
                    if (i == 1) {
                        hasGetTopSession=true;
                    }
                    ReturnMessage returnMessage = SessionMgr.getInstance().getTopSessionListFromLocal();
                    getTopSessions().clear();
                    if (returnMessage.isSuccessFul()) {
                        getTopSessions().addAll((List<SessionInfo>) returnMessage.body);
                    }
                    rm = SessionMgr.getInstance().getSessionListFromLocal(0, Long.MAX_VALUE, 20);
                    if (rm.isSuccessFul()) {
                        // Pinned sessions are taken out of the page, since the handlers add them
                        // back at the head.
                        removeDuplicateSessions(getTopSessions(), (List<SessionInfo>) rm.body);
                        List<SessionInfo> sessions = new ArrayList<>();
                        sessions.addAll((List<SessionInfo>) rm.body);
                        // Conference titles are filled in for the pinned sessions too, but only on
                        // the pull that fetched them.
                        if (i == 1) {
                            sessions.addAll(getTopSessions());
                        }
                        updateConfInfoFromMsgList(sessions);
                    }
                }
                return rm;
            }
        }

        private void removeDuplicateSessions(List<SessionInfo> data){
            if (data == null || data.isEmpty()) {
                return;
            }
            int[] removIndex = new int[data.size()];
            for (int i = 0; i < data.size(); i++) {
                for (int j = 0; j < data.size(); j++) {
                    if (i != j) {
                        SessionInfo s1 = data.get(i);
                        SessionInfo s2 = data.get(j);
                        if (s1.getChatSessionID() == s2.getChatSessionID() &&  s1.lastMsg != null && s2.lastMsg != null) {
                            if (s2.lastMsg.seq < s1.lastMsg.seq) {
                                removIndex[j] = 1;
                            } else if (s2.lastMsg.seq > s1.lastMsg.seq) {
                                removIndex[i] = 1;
                            }
                        }
                    }
                }
            }
            Iterator iterator = data.iterator();
            int count = 0;
            while (iterator.hasNext()) {
                iterator.next();
                if (removIndex[count++] == 1) {
                    iterator.remove();
                }
            }
        }

        /**
         * Removes from the unpinned page every session that is also pinned, by equals. The pinned
         * list is iterated under its own lock, since a synchronized list does not lock iteration
         * itself. A null or empty pinned list or a null page leaves the page unchanged.
         */
        private void removeDuplicateSessions(List<SessionInfo> top,List<SessionInfo> untop){
            if (top == null || top.isEmpty()) {
                return;
            }
            if(untop==null)
                return ;
            int index;
            synchronized (top) {
                for(SessionInfo info:top) {
                    index = untop.indexOf(info);
                    if(index!=-1)
                        untop.remove(index);
                }
            }
        }

        private ReturnMessage refreshPullHistory(Long... params) {
            ReturnMessage rm;
            long endTime = 0;
            if (params != null && params.length >= 1) {
                endTime = params[0];
            }
            // A missing or non-positive end time gives code -1 without reading anything.
            if (endTime <= 0) {
                rm = new ReturnMessage(-1);
            } else {
                int pageSize = 20;
                // firstSessionMinTime is read from the timestamp DAO as the lower bound for the
                // local range ending at endTime; only a bound below endTime lets the local page be
                // read.
                long firstSessionMinTime = AppFactory.getTimestampDAO().query('s', 0, 0, endTime + 1,
                        (byte) 1, 1);
                LogUtil.i(TAG, "refreshPullHistory->endTime = %d, firstSessionMinTime = %d", endTime, firstSessionMinTime);
                int localSize = 0,oldLocalSize=0;
                rm = null;
                if (firstSessionMinTime < endTime) {
                    rm = SessionMgr.getInstance().getSessionListFromLocal(firstSessionMinTime, endTime, pageSize);
                    if (rm.isSuccessFul()) {
                        List<SessionInfo> local = (List<SessionInfo>) rm.body;
                        //update next startpoint
                        long lastSeq = firstSessionMinTime;
                        if (local.size() > 0) {
                            lastSeq = local.get(local.size() - 1).getLastMsgTime();
                        }
                        oldLocalSize = local.size();
                        removeDuplicateSessions(getTopSessions(), local);
                        localSize = local.size();
                        if (localSize == 0) {
                            firstSessionMinTime = lastSeq;
                        }
                    }
                }
                // A bound of 0 or below falls back: to endTime when no rows are left, otherwise to
                // the last row's time, or endTime if that row is pinned.
                if (firstSessionMinTime <= 0) {
                    // use sessioninfo's last sync time
                    if (localSize == 0) {
                        firstSessionMinTime = endTime;
                    } else {
                        SessionInfo info = ((List<SessionInfo>) rm.body).get(localSize - 1);
                        if (getTopSessions().contains(info)) {
                            firstSessionMinTime = endTime;
                            LogUtil.i(TAG, "refreshPullHistory -> firstSessionMinTime need change to endTime");
                        } else {
                            firstSessionMinTime = info.getLastMsgTime();
                        }
                    }
                }
                //pull from server
                LogUtil.i(TAG, "refreshPullHistory —> firstSessionMinTime :" + firstSessionMinTime);
                // The server is asked for older sessions only when fewer than 20 rows are left,
                // and either none are left or the local read itself returned fewer than 20.
                // Example: 20 read with 2 pinned leaves 18 and no pull; 7 read leaves 7, and the
                // pull then asks local storage for 13 more.
                if (localSize < pageSize) {
                    if ((oldLocalSize != pageSize && localSize > 0) || localSize == 0) {
                        if (firstSessionMinTime > 0) {
                            ReturnMessage restRm = SessionMgr.getInstance().pullHistorySessionList(firstSessionMinTime);
                            if (restRm.isSuccessFul()) {
                                // After the pull, a new lower bound is read and the missing count
                                // is loaded from local storage below the old bound.
                                long newFirstHistoryTime = AppFactory.getTimestampDAO().query('s', 0, 0,
                                        firstSessionMinTime, (byte) 1, 1);
                                ReturnMessage tempRm = SessionMgr.getInstance().getSessionListFromLocal(newFirstHistoryTime, firstSessionMinTime,
                                        pageSize - localSize);
                                if (tempRm.isSuccessFul()) {
                                    List<SessionInfo> sessionList = (List<SessionInfo>) tempRm.body;
                                    if (sessionList.size() > 0) {
                                        //update next startpoint
                                        long seq = sessionList.get(sessionList.size() - 1).getLastMsgTime();

                                        removeDuplicateSessions(getTopSessions(), sessionList);

                                        // When every fetched row was pinned and removed, the page
                                        // is read again up to the last removed row's time, asking
                                        // for a full page.
                                        if (sessionList.size() == 0) {
                                            if (seq > 0) {
                                                tempRm = SessionMgr.getInstance().getSessionListFromLocal(newFirstHistoryTime, seq, pageSize);
                                            } else {
                                                LogUtil.w(TAG, "refreshPullHistory —> last msg time is :" + seq);
                                            }
                                        }
                                    } else {
                                        LogUtil.w(TAG, "refreshPullHistory —> sessionlist size is 0 :" + newFirstHistoryTime + "  " + firstSessionMinTime);
                                    }
                                }
                                // results
                                if (localSize > 0) {
                                    if (tempRm.isSuccessFul()) {
                                        ((List<SessionInfo>) rm.body).addAll((List<SessionInfo>) tempRm.body);
                                    }
                                } else {
                                    // With no local rows, code 158 from the extra read is turned
                                    // into success with an empty list when the new bound is
                                    // positive, so the handler shows the success toast with
                                    // nothing to add.
                                    if (tempRm.errorCode == 158 && newFirstHistoryTime > 0) {
                                        tempRm.errorCode = 0;
                                        tempRm.body = new ArrayList<>(0);
                                    }
                                    rm = tempRm;
                                }
                            } else if(localSize <= 0){
                                rm = restRm;
                            }
                        }
                    }
                }
                if (rm == null) {
                    // No local read and no server pull leaves rm null, which becomes code 158, and
                    // the handler shows the empty-list toast.
                    rm = new ReturnMessage(158);
                }
                if (rm.isSuccessFul()) {
                    updateConfInfoFromMsgList((List<SessionInfo>) rm.body);
                }
            }
            return rm;
        }


        /**
         * Fills conference session titles and avatars. A conference row takes its event id from
         * its identify value or the upper 32 bits of its last message's conference id; a stored
         * conference updated at or after the last online time is used at once, and the other ids
         * are fetched in one batch and matched back by event id.
         */
        public void updateConfInfoFromMsgList(List<SessionInfo> sessionList) {
            List<Long> idList = new ArrayList<>();

            Map<Long, SessionInfo> infoMap = new HashMap<>();
            for (SessionInfo info : sessionList) {
                int conversationType = info.getConversationType();
                if (conversationType == Constants.SESSION_TYPE_CONFERENCE) {
                    long eventId;
                    if (info.lastMsg == null) {
                        eventId = info.getIdentify();
                    } else {
                        // Shifting right by 32 keeps the high half. Example: conference id
                        // 0x0000000500000007 gives event id 5.
                        eventId = MessageHelper.getConfIdFromMsg(info.lastMsg) >> 32;
                    }
                    if (eventId > 0) {
                        ReturnMessage rm = AppFactory.getConferenceDAO().queryConference(eventId, 0);
                        if (rm.isSuccessFul() && rm.body != null) {
                            Conference conf = (Conference) rm.body;
                            if (conf.localUpdateTime >= UCACClient.getLastOnlineTimestamp()) {
                                info.sessionTitle = conf.confName;
                                info.avatarUri = AvatarUtil.buildConfMsgAvatar(conf);
                                continue;
                            }
                        }
                        // An event id that appears in two rows keeps only the last row in the map,
                        // so only that row is updated from the batch.
                        idList.add(eventId);
                        infoMap.put(eventId, info);
                    }
                }
            }

            if (!idList.isEmpty()) {
                ReturnMessage rm = ConfCalendarMgr.getInstance().requestConferenceInfoByIds(0, 0, 0, idList);
                if (rm != null && rm.isSuccessFul() && rm.body != null) {
                    List<Conference> conferenceList = (List<Conference>) rm.body;
                    for (Conference conf : conferenceList) {
                        Long id = conf.eventID;
                        SessionInfo info = infoMap.get(id);
                        if (info != null) {
                            info.sessionTitle = conf.confName;
                            info.avatarUri = AvatarUtil.buildConfMsgAvatar(conf);
                        }
                    }
                } else {
                    LogUtil.i(TAG, "requestConferenceInfoByIds-> no conf return");
                }
            }
        }

        private void handleResult(ReturnMessage rm) {
            // Runs on the UI thread for progress and final results and sends each result to the
            // handler for this task's type.
            switch (refreshType) {
                case REFRESH_TYPE_INIT:
                    handleRefreshInitResult(rm);
                    if (msgAdapter != null) {
                        msgAdapter.updateAppStatus();//初始化APP状态
                    }
                    break;
                case REFRESH_TYPE_PULL_UPDATE:
                    handleRefreshUpdateResult(rm);
                    break;
                case REFRESH_TYPE_PULL_HISTORY:
                    handleRefreshHistoryResult(rm);
                    break;
                case REFRESH_TYPE_BBS_UNREADCOUNT:
                    handleBBSUnreadCountResult(rm);
                    break;
                case REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT: //会议记录未读数
                    SessionInfo info = msgAdapter.getRoomManagerSession();
                    if (info != null && rm.isSuccessFul() && rm.body != null) {
                        roomManagerMsgCount = (int) rm.body;
                        int old = info.newMsgNum;
                        info.newMsgNum = roomManagerMsgCount;
                        // The list is redrawn whenever the count changes.
                        if (old != roomManagerMsgCount) {
                            msgAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        private void handleRefreshInitResult(ReturnMessage rm) {
            // A successful list result replaces the adapter data, puts the pinned sessions at the
            // head, and passes the rows to TudouManager. The last row's message time becomes
            // SessionMgr's last item time, or 0 for an empty page.
            if (rm.isSuccessFul()) {
                if (rm.body instanceof List) {
                    if (msgAdapter != null) {
                        List<SessionInfo> sessionList = (List<SessionInfo>) rm.body;
                        if (sessionList.size() == 0) {
                            SessionMgr.getInstance().setLastItemUpdateTimetamp(0);
                        } else {
                            SessionMgr.getInstance().setLastItemUpdateTimetamp(sessionList.get(sessionList.size() - 1).getLastMsgTime());
                        }
                        msgAdapter.setDataSet(sessionList);
                        if (!getTopSessions().isEmpty()) {
                            msgAdapter.addAtHead(getTopSessions());
                        }
                        TudouManager.getInstance().processSessionList(null, msgAdapter.getDataList());
                    } else {
                        LogUtil.w(TAG, " handleRefreshInitResult-> msgAdapter is null");
                    }
                } else {
                    LogUtil.w(TAG, " handleRefreshInitResult-> rm.body is not List");
                }

            } else if (rm.errorCode == 158) {
                LogUtil.w(TAG, " handleRefreshInitResult-> rm.errorCode = %d", rm.errorCode);
                // Code 158 clears the list; other failures leave it as it is.
                msgAdapter.clear();
            }
        }

        private void handleRefreshUpdateResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                // The success toast shows only for a pull the user started; reconnect and
                // INIT-driven updates stay silent.
                if (pullView.isRefreshing()) {
                    PromptUtil.showToastMessage(instance.getString(R.string.pull_to_refresh_success), instance, false);
                }
                if (rm.body instanceof List) {
                    List<SessionInfo> sessionList = (List<SessionInfo>) rm.body;
                    if (sessionList.size() == 0) {
                        SessionMgr.getInstance().setLastItemUpdateTimetamp(0);
                    } else {
                        SessionMgr.getInstance().setLastItemUpdateTimetamp(sessionList.get(sessionList.size() - 1).getLastMsgTime());
                    }
                    if (msgAdapter != null) {
                        msgAdapter.setDataSet(sessionList);
                        if (!getTopSessions().isEmpty()) {
                            msgAdapter.addAtHead(getTopSessions());
                        }
                        TudouManager.getInstance().processSessionList(null, msgAdapter.getDataList());
                    } else {
                        LogUtil.w(TAG, " handleRefreshUpdateResult-> msgAdapter is null");
                    }
                } else {
                    LogUtil.w(TAG, " handleRefreshUpdateResult-> rm.body is not List");
                }

                if (pullView != null)
                    pullView.onRefreshComplete(instance.getString(R.string.pulltorefresh_last_update_time, DateUtil.getPullUpdateTimeStr()));
            } else {
                LogUtil.i(TAG, "handleResult->invalid rm.errorCode = %d", rm.errorCode);
                restorePullUI();
                ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
            }
        }

        private void handleRefreshHistoryResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                // History rows are appended, not replacing anything, and pinned sessions are
                // removed first by equals so they don't appear twice.
                List<SessionInfo> sessionList = (List<SessionInfo>) rm.body;
                if (!VerifyUtil.isNullOrEmpty(sessionList)) {
                    SessionMgr.getInstance().setLastItemUpdateTimetamp(sessionList.get(sessionList.size() - 1).getLastMsgTime());
                }
                if (!getTopSessions().isEmpty()) {
                    sessionList.removeAll(getTopSessions());
                }
                if (msgAdapter != null) {
                    msgAdapter.addAll(sessionList);
                    TudouManager.getInstance().processSessionList(null, sessionList);
                }
                PromptUtil.showToastMessage(instance.getString(R.string.pull_to_refresh_pull_up_success), instance, false);
                if (pullView != null)
                    pullView.onRefreshComplete(instance.getString(R.string.pulltorefresh_last_update_time, DateUtil.getPullUpdateTimeStr()));
            } else if (rm.errorCode == 158) {
                restorePullUI();
                PromptUtil.showToastMessage(instance.getString(R.string.common_load_empty_msg), instance, false);
            } else {
                LogUtil.i(TAG, "handleResult->invalid rm.errorCode = %d", rm.errorCode);
                restorePullUI();
            }
        }

        private void handleBBSUnreadCountResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                BBSLastMsgInfo lastInfo = (BBSLastMsgInfo) rm.body;
                // The BBS row is found by its fixed app id. A found row is updated from the
                // result. Otherwise a row is added either when needAddBBS is set, with time 0, or
                // when the BBS create time is newer than the last loaded row's time; an empty list
                // adds nothing.
                SessionInfo sInfo = msgAdapter.getAppItemByAppid(10488557);
                if (sInfo != null) {
                    BBSUtil.updateSessionInfoByLastInfo(sInfo, (BBSLastMsgInfo) rm.body);
                    msgAdapter.addOrReplace(sInfo);
                    LogUtil.i(TAG, "handleBBSUnreadCountResult->update bbs lastInfo: %s", lastInfo);
                } else {
                    if (needAddBBS) {
                        SessionInfo info = BBSUtil.buildBBSSessionInfo((BBSLastMsgInfo) rm.body, 0);
                        msgAdapter.addOrReplace(info);
                        needAddBBS = false;
                    } else {
                        SessionInfo info = msgAdapter.getLastItem();
                        if (info != null && lastInfo.bbsCreateTime > info.getLastMsgTime()) {
                            msgAdapter.addOrReplace(BBSUtil.buildBBSSessionInfo((BBSLastMsgInfo) rm.body, lastInfo.bbsCreateTime));
                        }
                    }
                    LogUtil.i(TAG, "handleBBSUnreadCountResult->not found sInfo about bbs");
                }
            } else {
                LogUtil.e(TAG, "handleBBSUnreadCountResult->result failure, errorCode = %d", rm.errorCode);
            }
        }


        @Override
        protected void onPreExecute() {
            // Registers this task as the current one before doInBackground starts; the count tasks
            // do this as well.
            curLoadTask = SessionListView.DataLoadTask.this;
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {
            LogUtil.i(TAG, "onProgressUpdate->refreshType = %d", refreshType);

            // Progress carries the local page that refreshInit published before its server pull.
            if (values != null && values.length > 0) {
                handleResult(values[0]);
            }
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            // Not called after cancel; onCancelled runs instead and only resets the pull UI.
            super.onPostExecute(rm);
            LogUtil.i(TAG, "onPostExecute->rm = %s", rm);
            // 隐藏进度条
            hiddenPDialog();

            handleResult(rm);

            // Full list loads chain the BBS and room-manager count loads, which then replace
            // curLoadTask in their own onPreExecute.
            switch (refreshType) {
                case REFRESH_TYPE_INIT:
                case REFRESH_TYPE_PULL_UPDATE:
                    new DataLoadTask(REFRESH_TYPE_BBS_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    new DataLoadTask(REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    break;
            }

            // The tab badge is counted again after every finished load, whatever its type or
            // result.
            updateTabMsgNum();
            curLoadTask=null;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task closes the pull header and clears curLoadTask; no result is
            // applied.
            hiddenPDialog();
            restorePullUI();
            curLoadTask=null;
            super.onCancelled();
        }

        private void hiddenPDialog() {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        private void restorePullUI() {
            if (pullView != null) {
                pullView.onRefreshComplete();
            }
        }
    }

    public static List<SessionInfo> getTopSessions() {
        // Lazy creation is not locked, so the first call should come from a single thread; the
        // synchronized wrapper covers single operations, and iteration must lock the list itself.
        if (topSessions == null) {
            topSessions = Collections.synchronizedList(new ArrayList<SessionInfo>());
        }
        return topSessions;
    }

    public  static void clearTopSessions(){
        // Dropping the static list makes the next getTopSessions start with an empty one;
        // instances already holding the old list keep it.
        topSessions=null;
    }

    private void cancelCurLoadTask() {
        LogUtil.i(TAG, "cancelCurLoadTask");
        if (curLoadTask != null) {
            // cancel(true) may interrupt the background thread; the server call inside may still
            // finish, but its result is dropped.
            curLoadTask.cancel(true);
        }
    }

    /**
     * 处理首个激活该app事件
     */
    private void handleFirstLoginApp(){
        // On first run the not_first_login flag is stored as true; nothing else happens here.
        boolean isFirstLogin = !PreferenceMgr.getUserInstance().getBooleanConfigValue("not_first_login");
        if(isFirstLogin) {
            PreferenceMgr.getUserInstance().setBooleanConfigValue("not_first_login", true);
        }
    }

    private void showNetworkPromptBar(int connectionState){
        // States 0 and 1 show the bar, with the no-connection text or the connecting view. The
        // header is removed before it is added so the list never holds it twice, and the adapter
        // is set again so the list rebuilds with the new header. State 2 removes the bar; other
        // states change nothing.
        if (connectionState == 0) {//断网
            promptBar.setVisibility(VISIBLE);
            noConnectionTextView.setVisibility(View.VISIBLE);
            connectingView.setVisibility(View.GONE);

            msgListView.removeHeaderView(promptBar);
            msgListView.addHeaderView(promptBar);
            msgListView.setAdapter(msgAdapter);
        } else if (connectionState == 1) {//连接中
            promptBar.setVisibility(VISIBLE);
            noConnectionTextView.setVisibility(View.GONE);
            connectingView.setVisibility(View.VISIBLE);

            msgListView.removeHeaderView(promptBar);
            msgListView.addHeaderView(promptBar);
            msgListView.setAdapter(msgAdapter);
        } else if (connectionState == 2) {
            msgListView.removeHeaderView(promptBar);
            promptBar.setVisibility(GONE);
        }
    }

    private void showPCLoginPromptBar(){
        // The bar shows only when all three cached values exist, dnpush_pconline is 1, and either
        // the PC or the Mac status is 1. Example: dnpush 1, PC 0, Mac 1 shows it; dnpush 0 hides
        // it.
        boolean show = false;
        Object pcStatusObj = MyApplication.getInstance().pullFromCache("pc_status");
        Object macStatusObj = MyApplication.getInstance().pullFromCache("mac_status");
        Object dnPushPCObj = MyApplication.getInstance().pullFromCache("dnpush_pconline");
        if (pcStatusObj != null && macStatusObj != null && dnPushPCObj != null) {
            show = ((int) dnPushPCObj == 1 && (int) pcStatusObj == 1) ||
                    ((int) dnPushPCObj == 1 && (int) macStatusObj == 1);
        }
        if(show){
            pcLoginBar.setVisibility(VISIBLE);
        }else{
            pcLoginBar.setVisibility(GONE);
        }
    }

    private void queryNodisturbList() {
        // The no-disturb discussion ids are read from the DAO on the thread pool and set on the
        // adapter on the UI thread; a null result changes nothing.
        new AsyncTask<Void, Void, List<Integer>>() {

            @Override
            protected List<Integer> doInBackground(Void... voids) {
                return AppFactory.getDiscussionDAO().getDiscussionIdsNotDisturb();
            }

            @Override
            protected void onPostExecute(List<Integer> integers) {
                if (integers != null && msgAdapter != null) {
                    msgAdapter.setNodisturbList(integers);
                    msgAdapter.notifyDataSetChanged();
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Measures this view at exactly its current width and height, then lays it out at its current
     * bounds.
     */
    private final Runnable measureAndLayout = new Runnable() {

        @Override
        public void run() {
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());

        }
    };

    @Override
    public void requestLayout() {
        // Each layout request also posts measureAndLayout, so a measure and layout at the current
        // size run on the next pass of the message queue.
        super.requestLayout();
        post(measureAndLayout);
    }



}
