/*
 * Shows the user's chat sessions in a pull-to-refresh list with swipe menus, and keeps pinned
 * ("top") sessions at its head. The inner DataLoadTask reads pages from local storage and pulls
 * updates or older history from the server. It then hands each result back on the main thread to
 * fill the SessionMsgAdapter. One broadcast receiver keeps single rows current (new messages,
 * counts, titles, pinning, deletions), and swipe-menu actions pin, unpin or delete sessions
 * through background tasks. The static synchronized list from getTopSessions is shared by the
 * loaders, the receiver and the menu handlers, and it has to change in step with the adapter's
 * data.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.sellelor.uc.mq.UCACClient;
import com.sellelor.uc.receiver.ConnectionStateChangedReceiver;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.SessionTopContent;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.SyncMessageId;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Session Msg List.
 */
@NBSInstrumented
public class SessionListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
    SlipLimitedListViewTouchListener.OnSlipLimitedListener, SlipLimitedListViewTouchListener.OnDismissCallback,
    AbsListView.OnScrollListener, SwipeMenuListView.UpdateMenu, OnAsyncTaskFinishListener<ReturnMessage> {

    public NBSTraceUnit _nbs_trace;

    final String TAG = "SessionListFragment";
    /**
     * Each value picks what a DataLoadTask does in doInBackground and how handleResult applies the
     * outcome: local page plus first sync, pull of updates, older history by end time, BBS unread
     * count, or room manager unread count. Any other value yields ReturnMessage(-1).
     */
    final int REFRESH_TYPE_INIT = 0;
    final int REFRESH_TYPE_PULL_UPDATE = 1;
    final int REFRESH_TYPE_PULL_HISTORY = 2;
    final int REFRESH_TYPE_BBS_UNREADCOUNT = 3;
    final int REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT = 4;

    ImageView startChatBtn;
    PullToRefreshListView pullView;
    View promptBar;
    View pcLoginBar;
    LayoutInflater inflater;
    LinearLayout hiddenBar;
    LinearLayout searchBar;

    private RelativeLayout translucentBgView;
    private PopupWindowCreator popCreator;
    private int statusBarHeight;
    ConnectionStateChangedReceiver connReceiver;
    BroadcastReceiver pcStatusChangeReceiver;
    BroadcastReceiver msgReceiver;
    DataLoadTask curLoadTask;

    SessionMsgAdapter msgAdapter;
    View titleBar;
    TextView titleTv;
    ImageView searchCancelBtn;
    EditText searchTV;
    SwipeMenuListView msgListView;
    View connectingView;
    TextView noConnectionTextView;

    //当前选中条目的位置
    private int selectedPosition = -1;

    /**
     * True from moveToPosition until the list next becomes idle. onScrollStateChanged then checks
     * whether the smooth scroll reached selectedPosition and scrolls again if it did not.
     */
    private boolean hasSmoothScroll;

    /**
     * Last unread count fetched for the room manager session; handleResult writes it into that
     * session's newMsgNum.
     */
    private int roomManagerMsgCount;

    private ImageView leftIv;

    private int leftResource;

    private View.OnClickListener leftClickListener;

    private String title;

    private OnRefreshPullDownListener mOnRefreshPullDownListener;

    /**
     * Set by the bbsTaskAddMsg broadcast so that a BBS unread-count result adds a BBS session even
     * when none is listed. Cleared once that session has been added.
     */
    private boolean needAddBBS;

    /**
     * Static, so the pinned list outlives any one fragment instance. Always reach it through
     * getTopSessions, which creates it lazily as a synchronized list; clearTopSessions drops it so
     * the next access starts empty.
     */
    private static List<SessionInfo> topSessions;

    /**
     * Records whether a successful pull has already asked the server for top sessions. It is
     * volatile because background loads read and write it while the reconnect broadcast resets it.
     */
    private volatile boolean hasGetTopSession;

    /**
     * Guards the initial load so it starts once: set when initData starts it for a user already
     * logged in, or when the login-success broadcast starts it later.
     */
    private boolean hasInit;

    /**
     * 刷新会话列表
     */
    public interface OnRefreshPullDownListener {
        /**
         * Called around every PULL_UPDATE load: onStart from onPreExecute, onEnd from handleResult
         * after the result is applied. That includes loads started by the reconnect broadcast, not
         * only user pulls.
         */
        void onStart();

        void onEnd();
    }

    public SessionListFragment() {
        super();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Measured before onCreateView because initPopWindow passes it to the popup creator.
        statusBarHeight = DeviceUtil.getStatusBarHeight(getActivity());
        LogUtil.i(TAG, "onCreate");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
            "com.sellelor.uc.activity.msgmgr.SessionListFragment");
        View view = inflater.inflate(R.layout.msg_session_list, container, false);

        // The order matters. initView binds the views and inflates the search and prompt bars, the
        // popup needs translucentBgView and startChatBtn, and the listeners attach to those views.
        // Only then does initData create the adapter, register receivers and start loading. The
        // listeners read msgAdapter as a field, so it is null when they attach, but it is set
        // before this method returns and so before any user event.
        handleFirstLoginApp();
        initView(view, inflater);
        initPopWindow();
        initListener();
        initData();
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
            "com.sellelor.uc.activity.msgmgr.SessionListFragment");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtil.i(TAG, "onDestroyView");
        // Undoes the three registrations made from initData. connReceiver may already have
        // unregistered itself if a state change arrived after the activity was gone.
        BroadcastUtil.unregisterReceiver(msgReceiver);
        BroadcastUtil.unregisterReceiver(connReceiver);
        BroadcastUtil.unregisterReceiver(pcStatusChangeReceiver);
    }

    private void initView(View view, LayoutInflater inflater) {
        translucentBgView = (RelativeLayout) view.findViewById(R.id.translucent_bg_view);
        startChatBtn = (ImageView) view.findViewById(R.id.common_complete_btn);
        pullView = (PullToRefreshListView) view.findViewById(R.id.msg_session_list_list_view);
        msgListView = (SwipeMenuListView) pullView.getRefreshableView();
        titleBar = view.findViewById(R.id.common_action_bar);
        titleTv = (TextView) view.findViewById(R.id.msg_title);
        searchBar = (LinearLayout) inflater.inflate(R.layout.common_search_bar, null);
        hiddenBar = (LinearLayout) searchBar.findViewById(R.id.hidden_bar);

        promptBar = inflater.inflate(R.layout.common_prompt_bar, null);
        pcLoginBar = searchBar.findViewById(R.id.pc_login_bar);
        connectingView = promptBar.findViewById(R.id.common_prompt_bar_network_connecting);
        noConnectionTextView = (TextView) promptBar.findViewById(R.id.common_prompt_bar_tv);
        searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);
        searchCancelBtn = (ImageView) searchBar.findViewById(R.id.common_search_clear_btn);

        // The search bar becomes the first header, so list positions are offset from adapter
        // positions by getHeaderViewsCount(), and the prompt bar can add a second header later.
        // TYPE_NULL keeps the keyboard closed, because a tap only opens the search screen.
        msgListView.addHeaderView(searchBar);
        searchTV.setInputType(InputType.TYPE_NULL);

        // Any touch clears selectedPosition, so the next jump to an unread session starts from the
        // first visible row instead of skipping past an old target. Returning false leaves the
        // event to the list.
        msgListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                selectedPosition = -1;
                return false;
            }
        });

        leftIv = (ImageView) view.findViewById(R.id.left_iv);
        // Applies values given through setLeftImageResource, setLeftClickListener and setTitle
        // before the view existed. A zero resource leaves the layout's own image.
        if (leftResource > 0) {
            leftIv.setImageResource(leftResource);
        }
        leftIv.setOnClickListener(leftClickListener);
        if (title != null) {
            titleTv.setText(title);
        }
    }

    private void initPopWindow() {
        popCreator = new PopupWindowCreator(getActivity(), R.layout.msg_pop_bg_view, R.layout.msg_pop_content_view, translucentBgView,
            startChatBtn, statusBarHeight, false);
    }

    private void initListener() {
        msgListView.setOnItemClickListener(this);

        // Hiding hiddenBar before opening search also makes onItemClick ignore row taps until
        // onResume shows the bar again.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                int id = view.getId();
                if (id == R.id.common_search_btn || id == R.id.common_search_bar) {
                    hiddenBar.setVisibility(View.GONE);
                    IntentUtil.showSearchUI(getActivity(), new SearchFromSession());
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        };

        searchBar.setOnClickListener(listener);
        searchTV.setOnClickListener(listener);
        startChatBtn.setOnClickListener(this);

        // Pull-down reloads the newest page through the server. Pull-up asks for sessions older
        // than the list's last item.
        pullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                LogUtil.i(TAG, "onPullDownToRefresh->");
                new DataLoadTask(REFRESH_TYPE_PULL_UPDATE).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // endTime stays 0 for an empty list; refreshPullHistory turns that into a failed
                // result and the pull view is reset. When the last item is a top session its
                // message time is not used and the current server time is taken instead. A server
                // time of -1 means it is not known yet, and no task starts.
                long endTime = 0;
                SessionInfo sInfo = msgAdapter.getLastItem();
                LogUtil.i(TAG, "onPullUpToRefresh-> last sInfo = %s", sInfo);
                if (sInfo != null) {
                    if (sInfo.isTopSession()) {
                        long now = MyApplication.getInstance().getServerTimeStamp();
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

        promptBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                DeviceUtil.startNetworkSettings(getActivity());
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        pcLoginBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(intent);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // The menu follows the adapter's view type: type 0 gets the common menu, type 1 only the
        // top item, and any other type gets no items.
        msgListView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu, Object param) {
                switch (menu.getViewType()) {
                    case 0:
                        SwipeMenuUtil.createCommonMenu(getActivity(), menu);
                        break;
                    case 1:
                        SwipeMenuUtil.createOnlyTopMenu(getActivity(), menu);
                        break;
                }
            }
        });

        // set MenuItemClickListener
        msgListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener1() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Menu index 0 toggles pinning and index 1 deletes. Pinning needs the peer user ID
                // from the session's last message; without a last message toUserId stays 0.
                final SessionInfo info = msgAdapter.getItem(position);
                switch (index) {
                    case 0:
                        int toUserId = 0;
                        if (info.lastMsg != null) {
                            toUserId = info.lastMsg.getToUserID();
                        }
                        // Unpinning with a valid peer goes to the server first, and local state
                        // changes only on success. Without a peer, the session is unpinned locally
                        // only and no server call is made.
                        if (info.isTopSession()) {
                            if (toUserId > 0) {
                                SessionUnTopTask task = new SessionUnTopTask(getActivity(), toUserId, Message.getSessionTypeByConvType(info.lastMsg.getConversationType()), info);
                                task.setListener(new OnAsyncTaskFinishListener<ReturnMessage>() {
                                    @Override
                                    public void onFinish(ReturnMessage result, Object param) {
                                        SessionInfo info = (SessionInfo) param;
                                        if (result.isSuccessFul()) {
                                            // After re-sorting, the unpinned session is dropped
                                            // from the adapter only if it ends up as the last
                                            // item; otherwise it stays at its new place.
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
                                            PromptUtil.showToastMessage(getString(R.string.msg_sessionuntop_fail), false);
                                        }
                                    }
                                });
                                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            } else {
                                info.setTopIndex(null);
                                getTopSessions().remove(info);
                                if (msgAdapter != null) {
                                    Collections.sort(msgAdapter.getDataList());
                                    msgAdapter.notifyDataSetChanged();
                                }
                                LogUtil.w(TAG, "err toUserId:" + toUserId);
                            }
                        } else {
                            if (toUserId > 0) {
                                SessionTopTask task = new SessionTopTask(getActivity(), toUserId, Message.getSessionTypeByConvType(info.lastMsg.getConversationType()), info);
                                task.setListener(new OnAsyncTaskFinishListener<ReturnMessage>() {
                                    @Override
                                    public void onFinish(ReturnMessage result, Object param) {
                                        if (result.isSuccessFul()) {
                                            SessionInfo info = (SessionInfo) param;

                                            // A session already in the shared list keeps its index
                                            // and time. A new one gets the first top session's
                                            // index plus one, so "4" becomes "5", or "1" when
                                            // nothing is pinned. An index that does not parse as
                                            // an int gives Integer.MAX_VALUE, and an empty first
                                            // index leaves the new session's index untouched. The
                                            // session is then put at the head of the shared list.
                                            if (!getTopSessions().contains(param)) {
                                                info.sessionTopTime = MyApplication.getInstance().getCurrentTime();
                                                if (getTopSessions().isEmpty()) {
                                                    info.setTopIndex("1");
                                                } else if (!TextUtils.isEmpty(getTopSessions().get(0).getTopIndex())) {
                                                    try {
                                                        info.setTopIndex(String.valueOf((Integer.valueOf(getTopSessions().get(0).getTopIndex()) + 1)));
                                                    } catch (Exception e) {
                                                        info.setTopIndex(String.valueOf(Integer.MAX_VALUE));
                                                    }
                                                }
                                                getTopSessions().add(0, info);
                                            }

                                            if (msgAdapter != null) {
                                                Collections.sort(msgAdapter.getDataList());
                                                msgAdapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            // Error code 13002 has its own message string; every
                                            // other failure shows the generic pin-failure message.
                                            if (result.errorCode == 13002) {
                                                PromptUtil.showToastMessage(getString(R.string.msg_sessionuntop_fail_max), false);
                                            } else {
                                                PromptUtil.showToastMessage(getString(R.string.msg_sessiontop_fail), false);
                                            }
                                        }
                                    }
                                });
                                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            } else {
                                PromptUtil.showToastMessage(getString(R.string.msg_sessiontop_unavailable), false);
                            }
                        }
                        break;
                    case 1:
                        // Deleting a pinned session unpins it on the server first and deletes only
                        // on success, so a failed unpin leaves the session in place. With no last
                        // message, the delete and a local unpin happen at once.
                        if (info.isTopSession()) {
                            if (info.lastMsg != null) {
                                SessionUnTopTask task = new SessionUnTopTask(getActivity(), info.lastMsg.getToUserID(), Message.getSessionTypeByConvType(info.lastMsg.getConversationType()), info);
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
                                            PromptUtil.showToastMessage(getString(R.string.msg_sessionuntop_fail), false);
                                        }
                                    }
                                });
                                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            } else {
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
                            // Sessions that are not pinned are deleted straight away by adapter
                            // position.
                            deleteMsgAtDB(position);
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void initData() {
        // The adapter is attached before the receivers are registered, so broadcasts that arrive
        // at once find msgAdapter set.
        msgAdapter = new SessionMsgAdapter(getActivity(), R.layout.msg_session_item, msgListView);
        msgListView.setUpdateMenu(SessionListFragment.this);
        msgListView.setAdapter(msgAdapter);
        pullView.setOnScrollListener(this);
        registerConnStateReceiver();
        registerPCStatusChangeReceiver();
        registerNewMsgNoticeReceiver();

        // Resetting the first-sync state to 0 makes the next INIT load also pull from the server
        // once; later INIT loads only read local data. If the user is not logged in yet, the load
        // waits for the login-success broadcast.
        SessionMgr.getInstance().setFirstSyncState(0);
        if (MyApplication.getInstance().isLogin()) {
            hasInit = true;
            curLoadTask = new DataLoadTask(REFRESH_TYPE_INIT);
            curLoadTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
            .fragmentSessionStarted(getClass().getName(), "com.sellelor.uc.activity.msgmgr.SessionListFragment");
        super.onStart();
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.sellelor.uc.activity.msgmgr.SessionListFragment");
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
            "com.sellelor.uc.activity.msgmgr.SessionListFragment");
        // Shows the bar that the search click hid, which re-enables row taps. The prompt bars are
        // then rebuilt from the current channel state and the cached PC status.
        hiddenBar.setVisibility(View.VISIBLE);
        if (msgAdapter != null) {
            msgAdapter.updateAppStatus();
        }
        msgAdapter.notifyDataSetChanged();
        int connState = UCACClient.getChannelState();

        showNetworkPromptBar(connState);
        showPCLoginPromptBar();
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
            "com.sellelor.uc.activity.msgmgr.SessionListFragment");
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onStop() {
        LogUtil.i(TAG, "onStop");
        super.onStop();
        if (popCreator != null) {
            popCreator.showPopupWindow(true);
        }
        // The prompt header is removed on stop and re-added in onResume through
        // showNetworkPromptBar, which removes it before adding, so only one copy is ever attached.
        msgListView.removeHeaderView(promptBar);
        promptBar.setVisibility(View.GONE);
    }

    public void moveToNextUnreadPosition() {
        moveToPosition(locateAtNextUnreadPosition());
    }

    /**
     * Returns a list position (adapter index plus header count) of the next session with unread
     * messages, or -1 if there is none. The forward scan starts at the first visible row and skips
     * it when it is the current selectedPosition, so repeated calls move on. Example with one
     * header: first visible position 3 gives adapter index 2, and if selectedPosition is 3 the
     * scan starts at index 3. If a hit is found while getLastVisiblePosition equals count plus
     * headers, the forward scan stops and the wrap-around scan runs instead.
     */
    private int locateAtNextUnreadPosition() {
        int position = -1;
        int headViewCount = msgListView.getHeaderViewsCount();
        int first = msgListView.getFirstVisiblePosition();
        first -= headViewCount;
        if (first < 0) {
            first = 0;
        }

        if (first + headViewCount == selectedPosition) {
            first += 1;
        }

        for (int i = first; i < msgAdapter.getCount(); i++) {
            SessionInfo info = msgAdapter.getItem(i);
            if (null == info) {
                continue;
            }
            if (info.newMsgNum > 0) {
                if (msgListView.getLastVisiblePosition() != msgAdapter.getCount() + headViewCount) {
                    return i + headViewCount;
                } else {
                    //已经滚到最低部了，直接从头开始找
                    break;
                }
            }
        }

        // The wrap-around scan searches from index 0 up to the start index, not including it. Rows
        // from the start onward are not checked again.
        for (int i = 0; i < first; i++) {
            SessionInfo info = msgAdapter.getItem(i);
            if (null == info) {
                continue;
            }
            if (info.newMsgNum > 0) {
                return i + headViewCount;
            }
        }

        return position;
    }

    /**
     * A negative position means nothing unread was found, and the list stays where it is. The
     * target is remembered so onScrollStateChanged can check that the scroll reached it.
     */
    private void moveToPosition(int position) {
        if (position > -1) {
            hasSmoothScroll = true;
            selectedPosition = position;
            msgListView.smoothScrollToPositionFromTop(position, 0);
        }
    }

    /**
     * One receiver handles every session-list broadcast and branches on the action. Most branches
     * look up the row by chat session ID, patch that SessionInfo in place and call
     * notifyDataSetChanged; others start a DataLoadTask. A branch that finds no row does nothing
     * beyond logging.
     */
    private void registerNewMsgNoticeReceiver() {
        msgReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive, action = %s", intent.getAction());
                if ("com.sellelor.uc.action.newSession".equals(intent.getAction())) {
                    SessionInfo sInfo = (SessionInfo) intent.getSerializableExtra("extra_session_info");
                    LogUtil.i(TAG, "sInfo = %s", sInfo.toString());
                    onNewMsgReceive(sInfo);
                } else if ("com.sellelor.uc.action.refreshMsgList".equals(intent.getAction())) {
                    // Only the task held in curLoadTask is cancelled. Every task stores itself
                    // there in onPreExecute, so this is the most recently started one.
                    cancelCurLoadTask();
                    updateTabMsgNum();
                    curLoadTask = new DataLoadTask(REFRESH_TYPE_INIT);
                    curLoadTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                } else if ("com.sellelor.uc.action.delMsg".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0L);
                    // After a message is deleted, one message of the session is read back from the
                    // DAO. If the read returns a message it becomes lastMsg; if it returns none,
                    // or error code 158, the row is removed. Any other error leaves the row
                    // unchanged.
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);

                    if (sInfo != null) {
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
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0L);

                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    // Clearing messages removes the row only for sessions that are not pinned;
                    // pinned rows stay.
                    if (sInfo != null && !sInfo.isTopSession()) {
                        msgAdapter.remove(sInfo);
                    }
                } else if ("com.sellelor.uc.action.updateMsgNum".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0L);
                    int newMsgNum = intent.getIntExtra("extra_newmsg_num", 0);
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        sInfo.newMsgNum = newMsgNum;
                        msgAdapter.notifyDataSetChanged();
                        updateTabMsgNum();
                    } else {
                        LogUtil.i(TAG, "sessioninfo is null : " + chatSessionID);
                    }
                } else if ("com.sellelor.uc.action.updateTudouMfArchived".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0L);
                    boolean isArchived = intent.getBooleanExtra("is_archived", false);
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        sInfo.isArchived = isArchived;
                        msgAdapter.notifyDataSetChanged();
                        updateTabMsgNum();
                    }
                } else if ("com.sellelor.uc.action.updateTudouMfDeleted".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0L);
                    boolean isDeleted = intent.getBooleanExtra("is_deleted", false);
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        sInfo.isDeleted = isDeleted;
                        msgAdapter.notifyDataSetChanged();
                        updateTabMsgNum();
                    }
                } else if ("com.sellelor.uc.action.updateAtFlag".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0L);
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
                    // The contacter ID from the data URI is used only in the warning. A broadcast
                    // with a contacter just triggers a redraw.
                    int contacterId = (int) ContentUris.parseId(dataUri);
                    Contacter contacter = intent.getParcelableExtra("extra_contacter");
                    if (contacter == null) {
                        LogUtil.w(TAG, "onRecevie->invalid param contacter null: %d", contacterId);
                        return;
                    }
                    msgAdapter.notifyDataSetChanged();
                } else if ("com.sellelor.uc.action.titleUpdate".equals(intent.getAction())) {
                    long chatSessionID = intent.getLongExtra("extra_session_id", 0L);
                    String sessionTitle = intent.getStringExtra("extra_session_title");
                    String avatar = intent.getStringExtra("extra_session_avatar");
                    SessionInfo sInfo = msgAdapter.getItem(chatSessionID);
                    if (sInfo != null) {
                        // An empty title or avatar extra keeps the current value, so a broadcast
                        // can update either one alone.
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
                    long sessionId = intent.getLongExtra("extra_session_id", 0L);
                    int conversation = intent.getIntExtra("extra_conversation", 0);
                    SessionInfo sInfo = msgAdapter.getItem(sessionId);
                    if (sInfo != null) {
                        // Updated without notifyDataSetChanged, so the change shows on the next
                        // redraw.
                        sInfo.setConversation(conversation);
                    }
                } else if ("com.sellelor.uc.action.ucasReconnect".equalsIgnoreCase(intent.getAction())) {
                    cancelCurLoadTask();
                    // Clearing hasGetTopSession makes the next pull ask the server for top
                    // sessions again.
                    hasGetTopSession = false;
                    curLoadTask = new DataLoadTask(REFRESH_TYPE_PULL_UPDATE);
                    curLoadTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    UserStatusManager.getInstance().clearCache();
                } else if ("com.sellelor.uc.action.cloudAuthRefresh".equalsIgnoreCase(intent.getAction())) {
                    LogUtil.i(TAG, "onReceive->cloud auth refresh");
                    initPopWindow();
                } else if ("com.sellelor.uc.action.app.change.event".equals(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    msgAdapter.syncAppInfo(msg);
                    msgAdapter.notifyDataSetChanged();
                } else if ("com.sellelor.uc.action.nodisturb".equals(intent.getAction())) {
                    if (msgAdapter.getDataList() != null) {
                        // Keeps the adapter's list of discussion IDs with do-not-disturb set.
                        // remove(Integer.valueOf(...)) removes by value, whereas passing an int
                        // would remove by index. When no list exists yet, only enabling creates
                        // one, since disabling has nothing to remove.
                        int discusionId = intent.getIntExtra("extra_group_id", 0);
                        boolean nodisturb = intent.getBooleanExtra("extra_no_disturb", false);
                        if (msgAdapter.getNodisturbList() != null) {
                            if (nodisturb) {
                                if (!msgAdapter.getNodisturbList().contains(discusionId)) {
                                    msgAdapter.getNodisturbList().add(discusionId);
                                }
                            } else {
                                msgAdapter.getNodisturbList().remove(Integer.valueOf(discusionId));
                            }
                            msgAdapter.notifyDataSetChanged();
                        } else {
                            if (nodisturb) {
                                List<Integer> nodisturbList = new ArrayList<Integer>(1);
                                nodisturbList.add(discusionId);
                                msgAdapter.setNodisturbList(nodisturbList);
                                msgAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if ("com.sellelor.uc.action.topsession".equals(intent.getAction())) {
                    SyncMessageId id = (SyncMessageId) intent.getSerializableExtra("id");
                    SessionTopContent content = (SessionTopContent) intent.getSerializableExtra("content");

                    // Handles a pin change synced from elsewhere. The first row whose last message
                    // has the same peer user ID and session type is updated, re-sorted and saved
                    // with updateTopValue, and then the loop stops. Rows without a last message
                    // are skipped with a warning.
                    boolean hasFound = false;
                    if (msgAdapter.getDataList() != null) {
                        for (SessionInfo info : msgAdapter.getDataList()) {
                            if (info.lastMsg != null) {
                                if (info.lastMsg.getToUserID() == content.getTo().userID && info.lastMsg.isSameSessionType(SessionType.findByValue(content.sessionType))) {
                                    switch (id) {
                                        case SessionTopSet:
                                            info.setTopIndex(String.valueOf(content.topindex));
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
                                    // Unpinning drops the row only if it sorts to the last place,
                                    // as the swipe-menu unpin does.
                                    if (id == SyncMessageId.SessionTopUnset && lastItem != null && lastItem.equals(info)) {
                                        msgAdapter.remove(lastItem);
                                    }
                                    msgAdapter.notifyDataSetChanged();
                                    hasFound = true;
                                    AppFactory.getSessionInfoDAO().updateTopValue(info.getChatSessionID(), info.getTopIndex());
                                    break;
                                }
                            } else {
                                LogUtil.w(TAG, "the last msg is null :" + info.getChatSessionID());
                            }
                        }
                    }
                    // A pin for a session that is not listed fetches its last message. This
                    // fragment's onFinish receives that result with the top index string as param.
                    if (!hasFound && id == SyncMessageId.SessionTopSet) {
                        int type = Message.getTypeBySessionType(SessionType.findByValue(content.sessionType));
                        if (type != -1) {
                            GetLastMsgTask task = new GetLastMsgTask(MyApplication.getInstance().getAppUserId(), content.to.userID, type, String.valueOf(content.topindex));
                            task.id = id;
                            task.content = content;
                            task.setListener(SessionListFragment.this);
                            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        } else {
                            LogUtil.w(TAG, "has not found type :" + content.sessionType);
                        }

                    }

                } else if ("com.sellelor.uc.action.bbsDelMsg".equalsIgnoreCase(intent.getAction())) {
                    Message msg = (Message) intent.getSerializableExtra("extra_message");
                    // BBS actions reload the unread count only when the BBS session is listed. For
                    // deletions they also require that the deleted message's feed ID, or board ID,
                    // match that of the session's last message.
                    SessionInfo sInfo = msgAdapter.getItem(BBSUtil.getBBSChatSessionID());
                    if (sInfo != null) {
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
                    // The flag makes a BBS unread-count result add the BBS session when none is
                    // listed.
                    needAddBBS = true;
                } else if ("com.sellelor.uc.action.querycontacter".equals(intent.getAction())) {
                    msgAdapter.notifyDataSetChanged();
                } else if ("com.sellelor.uc.action.tudouAuthRefresh".equals(intent.getAction())) {
                    if (TudouManager.getInstance().isAuthrized()) {
                        TudouManager.getInstance().processSessionList(null, msgAdapter.getDataList());
                    }
                } else if ("com.sellelor.uc.action.groupSync".equals(intent.getAction())) {
                    // The do-not-disturb list is fetched here only if none has been loaded yet.
                    if (msgAdapter != null && msgAdapter.getNodisturbList() == null) {
                        queryNodisturbList();
                    }
                } else if ("com.sellelor.uc.action.roommanager.msg".equals(intent.getAction())) {
                    new DataLoadTask(REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                } else if ("com.sellelor.uc.action.sdk.login.success".equals(intent.getAction())) {
                    // Runs the initial load once, for the case where initData found the user not
                    // logged in.
                    if (!hasInit) {
                        hasInit = true;
                        cancelCurLoadTask();
                        updateTabMsgNum();
                        curLoadTask = new DataLoadTask(REFRESH_TYPE_INIT);
                        curLoadTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                }
            }

        };

        // The actions in this filter use the plain registration. clearMsg, cardUpdate, titleUpdate
        // and the bbs actions are registered through BroadcastUtil helpers that take a gnet URI
        // prefix. refreshConversation is added late, but before registerReceiver, so it is still
        // included.
        IntentFilter filter = new IntentFilter();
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
        BroadcastUtil.registerCardUpdateReceiver(getActivity(), msgReceiver, "gnet://com.sellelor.uc/contacter/");
        BroadcastUtil.registerNewMsgReceiver(getActivity(), msgReceiver, "com.sellelor.uc.action.titleUpdate",
            "gnet://com.sellelor.uc/message/");

        BroadcastUtil.registerNewMsgReceiver(getActivity(), msgReceiver, "com.sellelor.uc.action.bbsDelMsg", "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(getActivity(), msgReceiver, "com.sellelor.uc.action.bbsAckMsg", "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(getActivity(), msgReceiver, "com.sellelor.uc.action.bbsBoardDelMsg",
                "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(getActivity(), msgReceiver, "com.sellelor.uc.action.bbsBatchAckRead",
                "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(getActivity(), msgReceiver, "com.sellelor.uc.action.bbsTaskAddMsg",
                "gnet://com.sellelor.uc/message/");
        BroadcastUtil.registerNewMsgReceiver(getActivity(), msgReceiver, "com.sellelor.uc.action.bbsDestroyMsg",
                "gnet://com.sellelor.uc/message/");
        filter.addAction("com.sellelor.uc.action.refreshConversation");
        BroadcastUtil.registerReceiver(msgReceiver, filter);
        BroadcastUtil.registerClearMsgReceiver(getActivity(), msgReceiver, "gnet://com.sellelor.uc/message/");
    }

    @Override
    public void onFinish(ReturnMessage result, Object param) {
        if (result.isSuccessFul()) {
            if (this.getActivity() != null) {
                List<Message> msgList = null;
                if (result.body instanceof List) {
                    msgList = (List<Message>) result.body;

                }

                if (msgList != null && !msgList.isEmpty()) {
                    ReturnMessage rm = AppFactory.getSessionInfoDAO().querySessionInfo(msgList.get(0).getChatSessionID());
                    SessionInfo info = null;
                    if (rm.isSuccessFul()) {
                        info = (SessionInfo) rm.body;
                        info.lastMsg = msgList.get(0);
                        LogUtil.d(TAG, "query SessionInfo success :" + info.getChatSessionID());
                    } else {
                        info = new SessionInfo(msgList.get(0));
                        LogUtil.w(TAG, "query SessionInfo fail :" + info.getChatSessionID());
                    }
                    info.setTopIndex((String) param);

                    if (info.getChatSessionID() > 0) {
                        if (!getTopSessions().contains(info)) {
                            info.sessionTopTime = MyApplication.getInstance().getCurrentTime();
                            getTopSessions().add(0, info);
                        }
                        if (msgAdapter != null) {
                            msgAdapter.addOrReplace(info);
                        }
                        AppFactory.getSessionInfoDAO().updateTopValue(info.getChatSessionID(), info.getTopIndex());
                    } else {
                        LogUtil.e(TAG, "the session's id is err :" + String.valueOf(msgList.get(0)));
                    }
                } else if (param != null && param instanceof SessionInfo) {
                    SessionInfo info = (SessionInfo) param;
                    if (!getTopSessions().contains(info)) {
                        info.sessionTopTime = MyApplication.getInstance().getCurrentTime();
                        if (getTopSessions().isEmpty()) {
                            if (TextUtils.isEmpty(info.getTopIndex())) {
                                info.setTopIndex("1");
                            }
                        } else if (!TextUtils.isEmpty(getTopSessions().get(0).getTopIndex()) && TextUtils.isEmpty(info.getTopIndex())) {
                            try {
                                info.setTopIndex(String.valueOf((Integer.valueOf(getTopSessions().get(0).getTopIndex()) + 1)));
                            } catch (Exception e) {
                                info.setTopIndex(String.valueOf(Integer.MAX_VALUE));
                            }
                        }
                        getTopSessions().add(0, info);
                    }
                    if (msgAdapter != null && info.getChatSessionID() > 0) {
                        msgAdapter.addOrReplace(info);
                        LogUtil.i(TAG, "add top session :" + info.getChatSessionID());
                    }
                } else if (msgList == null || msgList.isEmpty()) {
                    LogUtil.w(TAG, "get last msg from API contentbyid fail");
                }
            } else {
                LogUtil.w(TAG, "getActivity() is null");
            }
        } else {
            LogUtil.w(TAG, "can not load the last msg:" + result.toString());
        }

    }

    /**
     * Both actions only re-check the cached PC status flags; the intent's extras are not read.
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

    private void registerConnStateReceiver() {
        IntentFilter connStateFilter = new IntentFilter("com.sellelor.uc.action.connState");
        connReceiver = new ConnectionStateChangedReceiver();
        connReceiver.setOnStateChangeListener(new ConnectionStateChangedReceiver.OnConnectionStateChangeListener() {
            @Override
            public void onStateChange(int connectionState) {
                LogUtil.d(TAG, "onStateChange->connectionState = %d", connectionState);

                // A state change after the activity is gone detaches the listener and unregisters
                // the receiver, so later changes no longer update the prompt bar.
                if (getActivity() == null) {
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
        BroadcastUtil.registerReceiver(connReceiver, connStateFilter);
    }

    public void onNewMsgReceive(SessionInfo sInfo) {
        // Finds the session in the pinned list through SessionInfo.equals. If the incoming copy is
        // not marked as pinned, it takes over the stored top index and time. The stored entry is
        // then overwritten from it with copyValue, so the shared list and the adapter both see the
        // new message and the same pin state.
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

    /**
     * Static and fire-and-forget: execute() runs the count query on AsyncTask's default executor,
     * and no result is handled here.
     */
    public static void updateTabMsgNum() {
        QueryNewMsgNumTask updateTaskCMD = new QueryNewMsgNumTask();
        updateTaskCMD.execute();
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        // The add button calls showPopupWindow on the popup built in initPopWindow with false;
        // onStop calls it with true.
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
        // Sets the first menu item of each row before it shows. Pinned rows get the unpin icon and
        // other rows the pin icon, except that a row whose last message has seq equal to 1 gets
        // the item hidden. System top sessions keep the menu as it was created.
        SessionInfo info = msgAdapter.getItem(position);
        if (!info.isSystemTopSession()) {
            if (info.isTopSession()) {
                view.getChildAt(0).setVisibility(View.VISIBLE);
                ((ImageView) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.session_swipe_cancle_top);
            } else if ((info.lastMsg != null && info.lastMsg.seq != 1) || info.lastMsg == null) {
                ((ViewGroup) view.getChildAt(0)).setVisibility(View.VISIBLE);
                ((ImageView) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).setImageResource(R.drawable.session_swipe_top);
            } else {
                ((ViewGroup) view.getChildAt(0)).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, index, this);
        // Row taps are ignored while hiddenBar is gone, that is from a search tap until the next
        // onResume. The list index includes headers and is turned into an adapter index first.
        if (hiddenBar.getVisibility() == View.GONE) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }
        int position = index - msgListView.getHeaderViewsCount();
        SessionInfo sInfo = msgAdapter.getItem(position);
        if (sInfo == null) {
            LogUtil.e(TAG, "onItemClick->sInfo not found at position %d", position);
        } else {
            ChatSessionHelper.showSessionRoom(getActivity(), sInfo);
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
    }

    @Override
    public void onDismiss(int position) {
        // position is a list position; subtracting the headers gives the adapter index that
        // deleteMsgAtDB expects.
        deleteMsgAtDB(position - msgListView.getHeaderViewsCount());
    }

    public void deleteMsgAtDB(final int position) {
        final SessionInfo sInfo = msgAdapter.getItem(position);
        deleteMsgAtDB(sInfo);
    }

    public void deleteMsgAtDB(final SessionInfo sInfo) {
        // The row leaves the adapter at once on the calling thread. The stored messages are then
        // deleted in the background, after which the tab count is refreshed. A null session does
        // nothing.
        if (sInfo != null) {
            msgAdapter.remove(sInfo);
            ThreadPool.executeAsyncTask(new UCTask<SessionInfo>(new SessionInfo[]{sInfo}) {
                @Override
                public void run(SessionInfo... sInfos) {
                    if (sInfos != null && sInfos.length > 0) {
                        SessionMgr.getInstance().delSessionMsg(sInfos[0]);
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

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loading is paused during flings and turned back on for touch scrolls. When the
        // list settles and images are still off, loading starts for the visible range and then
        // images are turned back on.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if (!msgAdapter.isCanShowImage()) {
                    int[] visibleItems = getVisibleItems(view);
                    msgAdapter.startSessionLoad(visibleItems[0], visibleItems[1]);
                    msgAdapter.setCanShowImage(true);
                }

                // Runs only after a jump from moveToPosition. The new target is capped at
                // selectedPosition, so a retry never moves past the row it was aiming for.
                if (hasSmoothScroll) {
                    hasSmoothScroll = false;
                    View child = getChildAtPosition(view, selectedPosition);
                    // keep going only while the target item is not yet at the top and the list can still move
                    if (child == null || (child.getTop() != 0 && !(child.getTop() > 0 && !view.canScrollVertically(1)))) {
                        int p = locateAtNextUnreadPosition();
                        if (p > selectedPosition) {
                            p = selectedPosition;
                        }
                        moveToPosition(p);
                    }
                }
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                msgAdapter.setCanShowImage(true);
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                msgAdapter.setCanShowImage(false);
                break;
            default:
                break;
        }
    }

    private int[] getVisibleItems(AbsListView view) {
        // Converts the visible range to adapter indices. Example with one header: first visible
        // position 5 gives start 4; 8 children give last 12; with getCount 10 (headers included)
        // last is cut to 9. A negative start is raised to 0.
        int startIndex = view.getFirstVisiblePosition() - ((ListView) view).getHeaderViewsCount();
        int lastIndex = startIndex + view.getChildCount();
        int totalCount = view.getCount();
        if (lastIndex >= totalCount) {
            lastIndex = totalCount - 1;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        int[] result = new int[] { startIndex, lastIndex };
        return result;
    }

    /**
     * Returns the child view shown for the given adapter position.
     *
     * @param view     adapter view
     * @param position position in view
     * @return the child view at that position, or null if it is not visible
     */
    public static View getChildAtPosition(AdapterView view, int position) {
        // Maps an adapter position to a child index by subtracting the first visible position.
        // Position 7 with first visible 4 gives child 3; a position outside the visible children
        // gives null.
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {
            return view.getChildAt(index);
        } else {
            return null;
        }
    }

    /**
     * data load task for thread
     */
    class DataLoadTask extends AsyncTask<Long, ReturnMessage, ReturnMessage> {
        /**
         * The refresh type fixes the whole path: doInBackground picks the loader, and
         * onProgressUpdate and onPostExecute both pass results to handleResult for that same type.
         */
        private int refreshType;
        private Dialog dialog;

        public DataLoadTask(int refreshType) {
            this.refreshType = refreshType;
        }

        @Override
        protected ReturnMessage doInBackground(Long... params) {
            LogUtil.i(TAG, "dataLoad->refreshType = %d", refreshType);
            // The Long params are read only by the history loader; the other types ignore them.
            return refreshType == REFRESH_TYPE_INIT ? refreshInit() :
                refreshType == REFRESH_TYPE_PULL_UPDATE ? refreshPullUpdate() :
                refreshType == REFRESH_TYPE_PULL_HISTORY ? refreshPullHistory(params) :
                refreshType == REFRESH_TYPE_BBS_UNREADCOUNT ? BBSManager.getInstance().getTotalUnreadCount() :
                refreshType == REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT ? UCConfClient.getInstance().getRecordUnReadCount() :
                new ReturnMessage(-1);
        }

        private ReturnMessage refreshInit() {
            ReturnMessage rm = SessionMgr.getInstance().getSessionListFromLocal(0, Long.MAX_VALUE, 20);
            // On the first sync after initData, the local page is shown at once through
            // publishProgress, handled as an INIT result. refreshPullUpdate then fetches from the
            // server, and its result is the final one, applied again in onPostExecute. Later INIT
            // loads skip the server and only tidy the local page.
            if (SessionMgr.getInstance().getFirstSyncState() == 0) {
                LogUtil.i(TAG, " refreshInit-> FirstSyncState  is  Constants.DATA_UPDATE_NOT");
                SessionMgr.getInstance().setFirstSyncState(1);
                if (rm.isSuccessFul()) {
                    ReturnMessage returnMessage = SessionMgr.getInstance().getTopSessionListFromLocal();
                    // Uses the same class lock as refreshPullUpdate, so two loads never rebuild
                    // the shared top list at once. The inner lock on the synchronized list keeps
                    // clear and addAll together for readers that lock it.
                    synchronized (DataLoadTask.class) {
                        List<SessionInfo> tops = getTopSessions();
                        synchronized (tops) {
                            tops.clear();
                            if (returnMessage.isSuccessFul()) {
                                tops.addAll((List<SessionInfo>) returnMessage.body);
                            }
                        }
                        // remove duplicate sessions
                        List<SessionInfo> sessionList = (List<SessionInfo>) rm.body;
                        // Pinned sessions are removed from the page because the result handler
                        // puts them back at the head; without this they would show twice.
                        removeDuplicateSessions(getTopSessions(), sessionList);
                    }
                    publishProgress(rm);
                }

                //保证只有在第一次进入消息界面才去拉取更新数据
                rm = refreshPullUpdate();
                // Conference titles are filled in only for the server result; the local page shown
                // earlier keeps its stored titles.
                if (rm.isSuccessFul()) {
                    updateConfInfoFromMsgList((List<SessionInfo>) rm.body);
                }
            } else {
                if (rm.isSuccessFul()) {
                    removeDuplicateSessions(getTopSessions(), (List<SessionInfo>) rm.body);
                    updateConfInfoFromMsgList((List<SessionInfo>) rm.body);
                }
                queryNodisturbList();
                LogUtil.i(TAG, " refreshInit-> FirstSyncState  is not Constants.DATA_UPDATE_NOT");
            }
            return rm;
        }

        private ReturnMessage refreshPullUpdate() {
            synchronized (DataLoadTask.class) {
                // 1 asks the server to sync top sessions too. It is sent until one pull succeeds,
                // and again after a reconnect clears hasGetTopSession.
                int isTopSyncType = hasGetTopSession ? 0 : 1;
                ReturnMessage rm = SessionMgr.getInstance().pullUpdateSessionList(isTopSyncType);
                // Queried on every pull, whether or not it succeeds.
                queryNodisturbList();
                if (rm.isSuccessFul()) {
                    if (isTopSyncType == 1) {
                        hasGetTopSession = true;
                    }
                    // The top list is rebuilt from local storage, then the first 20 sessions are
                    // read. The returned rm is that local page without the pinned ones, or the
                    // failed pull result.
                    ReturnMessage returnMessage = SessionMgr.getInstance().getTopSessionListFromLocal();
                    getTopSessions().clear();
                    if (returnMessage.isSuccessFul()) {
                        getTopSessions().addAll((List<SessionInfo>) returnMessage.body);
                    }

                    // get untop sessions
                    rm = SessionMgr.getInstance().getSessionListFromLocal(0, Long.MAX_VALUE, 20);
                    if (rm.isSuccessFul()) {
                        List<SessionInfo> tempList = (List<SessionInfo>) rm.body;
                        // remove duplicate sessions
                        removeDuplicateSessions(getTopSessions(), tempList);
                        List<SessionInfo> sessions = new ArrayList<SessionInfo>();
                        sessions.addAll(tempList);
                        // The copy lets the pinned sessions join the conference update without
                        // being added to tempList, which is the returned rm.body.
                        if (isTopSyncType == 1) {
                            sessions.addAll(getTopSessions());
                        }
                        // update conference info
                        updateConfInfoFromMsgList(sessions);
                    }
                }
                return rm;
            }
        }

        private void removeDuplicateSessions(List<SessionInfo> data) {
            if (data == null || data.isEmpty()) {
                return;
            }
            // Compares every pair with the same chat session ID where both have a last message,
            // and marks the one with the lower seq; equal seqs mark neither. Example: seqs 5 and 7
            // for one ID mark the 5. An iterator pass then removes the marked entries by position.
            int[] removIndex = new int[data.size()];
            for (int i = 0; i < data.size(); i++) {
                for (int j = 0; j < data.size(); j++) {
                    if (i != j) {
                        SessionInfo s1 = data.get(i);
                        SessionInfo s2 = data.get(j);
                        if (s1.getChatSessionID() == s2.getChatSessionID() && s1.lastMsg != null && s2.lastMsg != null) {
                            if (s2.lastMsg.seq < s1.lastMsg.seq) {
                                removIndex[j] = 1;
                            } else if (s2.lastMsg.seq > s1.lastMsg.seq) {
                                removIndex[i] = 1;
                            }
                        }
                    }
                }
            }
            Iterator<SessionInfo> iterator = data.iterator();
            int count = 0;
            while (iterator.hasNext()) {
                iterator.next();
                int nextCount = count + 1;
                if (removIndex[count] == 1) {
                    iterator.remove();
                }
                count = nextCount;
            }

        }

        private void removeDuplicateSessions(List<SessionInfo> top, List<SessionInfo> untop) {
            if (top == null || top.isEmpty() || untop == null) {
                return;
            }
            // Iterating a synchronizedList needs its lock held. indexOf uses SessionInfo.equals,
            // and only the first match is removed for each pinned session.
            synchronized (top) {
                for (SessionInfo info : top) {
                    int index = untop.indexOf(info);
                    if (index != -1) {
                        untop.remove(index);
                    }
                }
            }
        }

        private ReturnMessage refreshPullHistory(Long... params) {
            // endTime is the last item's message time, or the server time when that item is
            // pinned. A value of 0 or less gives ReturnMessage(-1).
            long endTime = 0;
            if (params != null && params.length >= 1) {
                endTime = params[0];
            }
            ReturnMessage rm = null;
            if (endTime <= 0) {
                rm = new ReturnMessage(-1);
            } else {
                int pageSize = 20;

                //第一条session的最早的消息时间戳
                long firstSessionMinTime = AppFactory.getTimestampDAO().query('s', 0L, 0L, endTime + 1,
                    (byte) 1, 1);
                LogUtil.i(TAG, "refreshPullHistory->endTime = %d, firstSessionMinTime = %d", endTime, firstSessionMinTime);
                int localSize = 0;
                int oldLocalSize = 0;
                // The local range starts at the value the timestamp table returns for the range
                // ending at endTime + 1. If that value is not below endTime, no local page is
                // read. If filtering out pinned sessions leaves the page empty, the start moves to
                // the last read item's time, so the server pull continues below what was skipped.
                if (firstSessionMinTime < endTime) {
                    rm = SessionMgr.getInstance().getSessionListFromLocal(firstSessionMinTime, endTime, pageSize);
                    if (rm.isSuccessFul()) {
                        List<SessionInfo> local = (List<SessionInfo>) rm.body;
                        long lastSeq = firstSessionMinTime;
                        if (local.size() > 0) {
                            lastSeq = local.get(local.size() - 1).getLastMsgTime();
                        }
                        oldLocalSize = local.size();
                        //filter top sessions
                        removeDuplicateSessions(getTopSessions(), local);
                        localSize = local.size();
                        if (localSize == 0) {
                            firstSessionMinTime = lastSeq;
                        }
                    }
                }
                // A start of 0 or less falls back to endTime when nothing is left. Otherwise it
                // falls back to the last remaining item's time, unless that item is pinned, in
                // which case endTime is used.
                if (firstSessionMinTime <= 0) {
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
                LogUtil.i(TAG, "refreshPullHistory \u2014> firstSessionMinTime :" + firstSessionMinTime);
                // The server is asked for history only when the page is short, the unfiltered
                // local page was not full (or nothing is left), and the start is positive. Example
                // with pageSize 20: reading 20 and keeping 18 skips the pull; reading 12 and
                // keeping 12 pulls, then reads up to 8 more locally.
                if (localSize < pageSize && ((oldLocalSize != pageSize && localSize > 0) || localSize == 0) && firstSessionMinTime > 0) {
                    ReturnMessage restRm = SessionMgr.getInstance().pullHistorySessionList(firstSessionMinTime);
                    if (restRm.isSuccessFul()) {

                        // The timestamp table is queried again after the pull. Up to pageSize -
                        // localSize sessions between the new boundary and the start are then read
                        // locally.
                        long newFirstHistoryTime = AppFactory.getTimestampDAO().query('s', 0L, 0L, firstSessionMinTime,
                            (byte) 1, 1);
                        ReturnMessage tempRm = SessionMgr.getInstance().getSessionListFromLocal(newFirstHistoryTime, firstSessionMinTime,
                            pageSize - localSize);
                        if (tempRm.isSuccessFul()) {
                            List<SessionInfo> sessionList = (List<SessionInfo>) tempRm.body;
                            if (sessionList.size() > 0) {
                                long seq = sessionList.get(sessionList.size() - 1).getLastMsgTime();
                                //filter top sessions
                                removeDuplicateSessions(getTopSessions(), sessionList);
                                // If every fetched session was pinned, a full page ending at the
                                // last one's time is read instead. That re-read is not filtered
                                // here; handleRefreshHistoryResult drops pinned sessions before
                                // adding.
                                if (sessionList.size() == 0) {
                                    if (seq > 0) {
                                        tempRm = SessionMgr.getInstance().getSessionListFromLocal(newFirstHistoryTime, seq, pageSize);
                                    } else {
                                        LogUtil.w(TAG, "refreshPullHistory \u2014> last msg time is :" + seq);
                                    }

                                }

                            } else {
                                LogUtil.w(TAG, "refreshPullHistory \u2014> sessionlist size is 0 :" + newFirstHistoryTime + "  " + firstSessionMinTime);
                            }
                        }

                        if (localSize <= 0) {
                            // With no local page, the fetched one becomes the result. Error code
                            // 158 turns into an empty success when the new boundary is positive,
                            // so the pull completes without the empty-load toast.
                            if (tempRm.errorCode == 158) {
                                if (newFirstHistoryTime > 0) {
                                    tempRm.errorCode = 0;
                                    tempRm.body = new ArrayList<SessionInfo>(0);
                                }
                            }
                            rm = tempRm;
                        } else {
                            // With a local page, the fetched sessions are appended to it.
                            if (tempRm.isSuccessFul()) {
                                ((List<SessionInfo>) rm.body).addAll((List<SessionInfo>) tempRm.body);
                            }
                        }
                    } else {
                        // A failed server pull replaces the result only if nothing local was kept.
                        if (localSize <= 0) {
                            rm = restRm;
                        }
                    }
                }

                // rm is still null only if neither the local read nor the server pull ran. Code
                // 158 then takes the empty-load branch in handleRefreshHistoryResult.
                if (rm == null) {
                    rm = new ReturnMessage(158);
                }
                if (rm.isSuccessFul()) {
                    List<SessionInfo> sessionList = (List<SessionInfo>) rm.body;
                    updateConfInfoFromMsgList(sessionList);
                }
            }
            return rm;
        }

        /**
         * 从sessionlist中分离出会议session，获取会议标题等信息
         *
         * @param sessionList
         */
        public void updateConfInfoFromMsgList(List<SessionInfo> sessionList) {
            List<Long> eventIdList = new ArrayList<>();
            Map<Long, SessionInfo> infoMap = new HashMap<>();
            // filter conference session
            for (SessionInfo info : sessionList) {
                int conversationType = info.getConversationType();
                // Only conference sessions are considered. The event ID is the session's identify
                // value when it has no last message; otherwise it is the upper 32 bits of the
                // message's conference ID, so 0x0000000500000007 gives 5. IDs of 0 or less are
                // skipped.
                if (conversationType == Constants.SESSION_TYPE_CONFERENCE) {
                    long eventId;
                    if (info.lastMsg == null) {
                        eventId = info.getIdentify();
                    } else {
                        eventId = MessageHelper.getConfIdFromMsg(info.lastMsg) >> 32;
                    }

                    if (eventId <= 0) {
                        continue;
                    }
                    // query conference from db
                    ReturnMessage rm = AppFactory.getConferenceDAO().queryConference(eventId, 0L);
                    // A stored conference updated at or after the last online time counts as
                    // current and is used without a request.
                    if (rm.isSuccessFul() && rm.body != null) {
                        Conference conf = (Conference) rm.body;
                        if (conf.localUpdateTime >= UCACClient.getLastOnlineTimestamp()) {
                            // conference already exist in db, title is the conf name and no need from getConfInfo
                            info.sessionTitle = conf.confName;
                            // set avatar resource
                            info.avatarUri = AvatarUtil.buildConfMsgAvatar(conf);
                            continue;
                        }
                    }
                    // The rest are fetched in one batch, and infoMap routes each returned
                    // conference back to its session. If an event ID repeats, only the last
                    // session with it stays in the map.
                    eventIdList.add(eventId);
                    infoMap.put(eventId, info);
                }
            }
            // request conf info
            if (!eventIdList.isEmpty()) {
                // Runs on the loader thread and edits the SessionInfo objects in place, so the
                // same lists carry the new title and avatar to the UI.
                ReturnMessage rm = ConfCalendarMgr.getInstance().requestConferenceInfoByIds(0, 0L, 0L, eventIdList);

                if ((rm != null) && rm.isSuccessFul() && (rm.body != null)) {
                    List<Conference> conferenceList = (List<Conference>) rm.body;
                    for (Conference conf : conferenceList) {
                        Long id = conf.eventID;
                        SessionInfo info = infoMap.get(id);
                        if (info != null) {
                            // update conf title
                            info.sessionTitle = conf.confName;
                            // set avatar resource
                            info.avatarUri = AvatarUtil.buildConfMsgAvatar(conf);
                        }
                    }
                } else {
                    LogUtil.i(TAG, "requestConferenceInfoByIds-> no conf return");
                }
            }
        }

        /**
         * handle result operate
         * @param rm return message
         */
        private void handleResult(ReturnMessage rm) {
            // Runs on the main thread from both onProgressUpdate and onPostExecute, so on the
            // first sync an INIT result is applied twice.
            switch (refreshType) {
                case REFRESH_TYPE_INIT:
                    handleRefreshInitResult(rm);
                    if (msgAdapter != null) {
                        msgAdapter.updateAppStatus();
                    }
                    break;
                case REFRESH_TYPE_PULL_UPDATE:
                    handleRefreshUpdateResult(rm);
                    if (mOnRefreshPullDownListener != null) {
                        mOnRefreshPullDownListener.onEnd();
                    }
                    break;
                case REFRESH_TYPE_PULL_HISTORY:
                    handleRefreshHistoryResult(rm);
                    break;
                case REFRESH_TYPE_BBS_UNREADCOUNT:
                    handleBBSUnreadCountResult(rm);
                    break;
                case REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT:
                    // The room manager count is written only when that session is listed and the
                    // result has a body. The list redraws only if the count changed.
                    SessionInfo info = msgAdapter.getRoomManagerSession();

                    if (info != null && rm.isSuccessFul() && rm.body != null) {
                        roomManagerMsgCount = (Integer) rm.body;
                        int old = info.newMsgNum;
                        info.newMsgNum = roomManagerMsgCount;
                        if (old != roomManagerMsgCount) {
                            msgAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }

        private void handleRefreshInitResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                if (rm.body instanceof List) {
                    if (msgAdapter != null) {
                        List<SessionInfo> sessionList = (List<SessionInfo>) rm.body;
                        // Gives SessionMgr the last item's message time, or 0 for an empty page,
                        // before the data set is replaced. The pinned sessions are then put back
                        // at the head.
                        if (sessionList.size() == 0) {
                            SessionMgr.getInstance().setLastItemUpdateTimetamp(0L);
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
            } else {
                // Only error code 158 clears the list; other failures keep what is shown.
                if (rm.errorCode == 158) {
                    LogUtil.w(TAG, " handleRefreshInitResult-> rm.errorCode = %d", rm.errorCode);
                    //request fail, or clear data
                    msgAdapter.clear();
                }
            }
        }

        private void handleRefreshUpdateResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                // The success toast appears only while the pull view is refreshing.
                if (pullView.isRefreshing()) {
                    PromptUtil.showToastMessage(getString(R.string.pull_to_refresh_success), getActivity(), false);
                }
                if (rm.body instanceof List) {
                    List<SessionInfo> sessionList = (List<SessionInfo>) rm.body;
                    if (sessionList.size() == 0) {
                        SessionMgr.getInstance().setLastItemUpdateTimetamp(0L);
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

                if (pullView != null) {
                    pullView.onRefreshComplete(getString(R.string.pulltorefresh_last_update_time, DateUtil.getPullUpdateTimeStr()));
                }
            } else {
                LogUtil.i(TAG, "handleResult->invalid rm.errorCode = %d", rm.errorCode);
                restorePullUI();
                ErrorHandler.handleErrorCode(getActivity(), rm.errorCode, null);
            }
        }

        private void handleRefreshHistoryResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                List<SessionInfo> sessionList = (List<SessionInfo>) rm.body;
                if (!VerifyUtil.isNullOrEmpty(sessionList)) {
                    SessionMgr.getInstance().setLastItemUpdateTimetamp(sessionList.get(sessionList.size() - 1).getLastMsgTime());
                }
                // remove the top session in down refresh
                if (!getTopSessions().isEmpty()) {
                    // removeAll uses SessionInfo.equals and drops pinned sessions that are already
                    // shown at the head.
                    sessionList.removeAll(getTopSessions());
                }

                if (msgAdapter != null) {
                    msgAdapter.addAll(sessionList);
                    TudouManager.getInstance().processSessionList(null, sessionList);
                }

                PromptUtil.showToastMessage(getString(R.string.pull_to_refresh_pull_up_success), getActivity(), false);
                if (pullView != null) {
                    pullView.onRefreshComplete(getString(R.string.pulltorefresh_last_update_time, DateUtil.getPullUpdateTimeStr()));
                }
            } else if (rm.errorCode == 158) {
                restorePullUI();
                // Error code 158 shows the empty-load toast; other failures only reset the pull
                // view.
                PromptUtil.showToastMessage(getString(R.string.common_load_empty_msg), getActivity(), false);
            } else {
                LogUtil.i(TAG, "handleResult->invalid rm.errorCode = %d", rm.errorCode);
                restorePullUI();
            }
        }

        private void handleBBSUnreadCountResult(ReturnMessage rm) {
            if (rm.isSuccessFul()) {
                BBSLastMsgInfo lastInfo = (BBSLastMsgInfo) rm.body;
                // The BBS row is looked up by app ID, and an existing row is updated from the new
                // info. Otherwise a row is added with time 0 when needAddBBS is set, or when the
                // BBS creation time is newer than the last item's message time.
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
            // Every task claims curLoadTask here, the count loads included, so cancelCurLoadTask
            // reaches only the newest one.
            curLoadTask = this;
            switch (refreshType) {
                case REFRESH_TYPE_PULL_UPDATE:
                    if (mOnRefreshPullDownListener != null) {
                        mOnRefreshPullDownListener.onStart();
                    }
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {
            LogUtil.i(TAG, "onProgressUpdate->refreshType = %d", refreshType);
            if (values != null && values.length > 0) {
                handleResult(values[0]);
            }

        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            // INIT and PULL_UPDATE results start the BBS and room manager count loads. Every type
            // ends by refreshing the tab count and clearing curLoadTask.
            super.onPostExecute(rm);
            LogUtil.i(TAG, "onPostExecute->rm = %s", rm);
            hiddenPDialog();
            handleResult(rm);
            switch (refreshType) {
                case REFRESH_TYPE_INIT:
                case REFRESH_TYPE_PULL_UPDATE:
                    new DataLoadTask(REFRESH_TYPE_BBS_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    new DataLoadTask(REFRESH_TYPE_ROOM_MANAGER_UNREADCOUNT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    break;
            }
            updateTabMsgNum();
            curLoadTask = null;
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so the pull view is reset here and the
            // result is never applied.
            hiddenPDialog();
            restorePullUI();
            curLoadTask = null;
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

    private void cancelCurLoadTask() {
        LogUtil.i(TAG, "cancelCurLoadTask");
        if (curLoadTask != null) {
            curLoadTask.cancel(true);
        }
    }

    private void handleFirstLoginApp() {
        // Records that the app has been opened; the flag is written only the first time.
        boolean isFirstLoginApp = !PreferenceMgr.getUserInstance().getBooleanConfigValue("not_first_login");
        if (isFirstLoginApp) {
            PreferenceMgr.getUserInstance().setBooleanConfigValue("not_first_login", true);
        }
    }

    private void showNetworkPromptBar(int connectionState) {
        // show the connecting bar or network error bar depending the current connection state
        if (connectionState == 0) {
            promptBar.setVisibility(View.VISIBLE);
            noConnectionTextView.setVisibility(View.VISIBLE);
            connectingView.setVisibility(View.GONE);
            // Removing before adding keeps a single prompt header, and the adapter is set again
            // after the header is added.
            msgListView.removeHeaderView(promptBar);
            msgListView.addHeaderView(promptBar);
            msgListView.setAdapter(msgAdapter);
        } else if (connectionState == 1) {
            promptBar.setVisibility(View.VISIBLE);
            noConnectionTextView.setVisibility(View.GONE);
            connectingView.setVisibility(View.VISIBLE);
            msgListView.removeHeaderView(promptBar);
            msgListView.addHeaderView(promptBar);
            msgListView.setAdapter(msgAdapter);
        } else if (connectionState == 2) {
            // State 2 removes the bar; any other state leaves it as it is.
            msgListView.removeHeaderView(promptBar);
            promptBar.setVisibility(View.GONE);
        }
    }

    /**
     * 显示PC 同时在线提示条
     */
    private void showPCLoginPromptBar() {
        boolean show = false;
        Object pcStatusObj = MyApplication.getInstance().pullFromCache("pc_status");
        Object macStatusObj = MyApplication.getInstance().pullFromCache("mac_status");
        Object dnPushPCObj = MyApplication.getInstance().pullFromCache("dnpush_pconline");

        // The bar shows only when all three cached values exist, the push flag is 1, and either
        // the PC or the Mac flag is 1.
        if (pcStatusObj != null && macStatusObj != null && dnPushPCObj != null) {
            if ((((int) dnPushPCObj == 1) && ((int) pcStatusObj == 1)) ||
                ((((int) dnPushPCObj) == 1) && ((int) macStatusObj == 1))) {
                show = true;
            }
        }

        if (show) {
            pcLoginBar.setVisibility(View.VISIBLE);
        } else {
            pcLoginBar.setVisibility(View.GONE);
        }
    }

    /**
     * Lazy creation is the only place the list is made. Do not keep the reference across
     * clearTopSessions, because the next call after it returns a new list.
     */
    public static List<SessionInfo> getTopSessions() {
        if (topSessions == null) {
            topSessions = Collections.synchronizedList(new ArrayList<SessionInfo>());
        }
        return topSessions;
    }

    public static void clearTopSessions() {
        topSessions = null;
    }

    private void queryNodisturbList() {
        // Reads the DAO in the background and updates the adapter on the main thread; a null
        // result keeps the previous list.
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
     * Stored so initView can apply it if the view does not exist yet; applied at once otherwise.
     */
    public void setLeftImageResource(int res) {
        this.leftResource = res;
        if (leftIv != null) {
            leftIv.setImageResource(res);
        }
    }

    public void setLeftClickListener(View.OnClickListener l) {
        this.leftClickListener = l;
        if (leftIv != null) {
            leftIv.setOnClickListener(l);
        }
    }

    public ImageView getLeftIv() {
        return leftIv;
    }

    /**
     * Read only in initView, so it shows only if set before the view is created.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnRefreshPullDownListener(OnRefreshPullDownListener listener) {
        mOnRefreshPullDownListener = listener;
    }

}
