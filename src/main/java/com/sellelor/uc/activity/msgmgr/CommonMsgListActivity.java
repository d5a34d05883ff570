/*
 * Shows the messages of one session, whose ID arrives in the launching intent, in a list. On start
 * it loads a page of 12 from local storage, and it loads more when the user scrolls to the top and
 * stops. Loading runs in DataLoadTask on a shared thread pool; the background step publishes its
 * result so the list is changed on the UI thread in onProgressUpdate, while onPostExecute only
 * hides the loading header. A broadcast receiver appends incoming messages and acknowledges them,
 * or reloads the first page on refresh actions. The order in onCreate matters: onNewIntent runs
 * inside initView and sets chatSessionID and conversationType before the receiver's URI is built
 * from them.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.common.WebViewUi;
import com.sellelor.uc.adapter.CommonMsgAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.mq.msgsender.MessageDeliver;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.AckMessageID;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * @ClassName: CommonMsgListActivity
 * @Description: The activity for displaying common messages
 */
@NBSInstrumented
public class CommonMsgListActivity extends BaseActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
    AbsListView.OnScrollListener
{
    public NBSTraceUnit _nbs_trace;

    final String TAG = CommonMsgListActivity.class.getSimpleName();

    /**
     * Holds this activity as a Context; it is set to null in onDestroy, and onPostExecute treats
     * null as a sign the activity is gone.
     */
    Context instance;

    ListView msgListView;
    TextView titleTV;
    CommonMsgAdapter adapter;
    MsgPopupMenu pMenu;
    BroadcastReceiver receiver;
    /**
     * Page number passed to the local message query in loadInit; it starts at 1 and the refresh
     * broadcasts reset it to 1.
     */
    int curPage = 1;
    /**
     * True from the start of a pull-down task until processProgressUpdate inserts its results;
     * onScrollStateChanged starts no new history load while it is set.
     */
    boolean historyLoading = false;
    int curPosition;
    /**
     * isFirstRow records whether the loading header at list position 0 is visible. isFirstSyncMsgs
     * is set by each initial load. noDataCanLoad, once set by a 158 error, stops further pull-down
     * loads.
     */
    boolean isFirstRow, isFirstSyncMsgs, noDataCanLoad, hasDataUpdated;
    /**
     * chatSessionID carries the session type in its upper 32 bits.
     */
    long startTime, endTime, chatSessionID;
    int conversation;
    String sessionTitle;
    ImageView backBtn;
    private ImageView moreIV;

    /**
     * Upper 32 bits of chatSessionID; picks the clear-confirmation text and the form of the
     * receiver's URI.
     */
    int conversationType;

    /**
     * Header view at list position 0, so every list position is one more than its adapter index.
     */
    View loadingBarView;
    ProgressBar pBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.msg_system_list);
        instance = this;
        // initView must run first: it calls onNewIntent, which fills chatSessionID and
        // conversationType that registerNewMsgReceiver and initData depend on.
        initView();
        initListener();
        registerNewMsgReceiver();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Initialize instance of views.
     */
    private void initView()
    {
        msgListView = (ListView)findViewById(R.id.msg_system_list_list_view);
        backBtn = (ImageView)findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        titleTV = (TextView)findViewById(R.id.common_title_tv);
        moreIV = (ImageView) findViewById(R.id.common_more_btn);
        moreIV.setVisibility(View.VISIBLE);
        // The header is added before setAdapter, because on older platform versions ListView
        // rejects header views added after an adapter is set.
        addLoadingPBar();
        adapter = new CommonMsgAdapter(instance);
        msgListView.setAdapter(adapter);
        // Reads the session extras from the launching intent; this needs titleTV, so it follows
        // the findViewById calls.
        onNewIntent(getIntent());
    }

    /**
     * Replaces the base activity's status bar handling with a no-op.
     */
    @Override
    protected void setStatusBarBg(Activity activity)
    {
    }

    /**
     *initialize Listeners.
     */
    private void initListener()
    {
        msgListView.setOnItemClickListener(this);
        msgListView.setOnItemLongClickListener(this);
        msgListView.setOnScrollListener(this);
        backBtn.setOnClickListener(this);
        moreIV.setOnClickListener(this);
    }

    /**
     * @Title: initData
     * @Description: load data from local database
     */
    private void initData()
    {
        // Initial load from local storage; its list replaces the adapter contents and the view
        // then scrolls to the last message.
        new DataLoadTask(DataLoadTask.DATALOAD_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL,
            new Long[] {startTime, endTime});
    }

    /**
     * @Title: addLoadingPBar
     * @Description: add a progress bar for loading history messages while pull down the listview.
     */
    private void addLoadingPBar()
    {
        LayoutInflater inflater = (LayoutInflater)instance.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        loadingBarView = inflater.inflate(R.layout.common_loading_progress, null);
        pBar = (ProgressBar)loadingBarView.findViewById(R.id.common_loading_pbar);
        // The container and the bar both start hidden; onScrollStateChanged and onPreExecute show
        // them, and the history path hides them again.
        loadingBarView.setVisibility(View.GONE);
        pBar.setVisibility(View.GONE);
        msgListView.addHeaderView(loadingBarView);
        msgListView.setHeaderDividersEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        conversation = intent.getIntExtra("extra_conversation", 0);
        chatSessionID = intent.getLongExtra("extra_session_id", 0);
        // The session type lives in the upper 32 bits of the ID: for an ID of (3L << 32) | 7 this
        // yields 3.
        conversationType = (int)(chatSessionID >> 32);
        sessionTitle = intent.getStringExtra("extra_session_title");
        titleTV.setText(String.valueOf(sessionTitle));
        startTime = 0;
        SessionMgr.getInstance().clearNewMsgNum(chatSessionID);// clear user count of
                                                               // new message.
        LogUtil.d(TAG, "chatSessionID = %d", chatSessionID);
    }

    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        // Marks this session as the one on screen while started; onStop resets it with the same
        // ID.
        SessionMgr.getInstance().setCurChatSessionID(chatSessionID);
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        LogUtil.d(TAG, "onStop");
        SessionMgr.getInstance().resetCurChatSessionID(chatSessionID);
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        LogUtil.d(TAG, "onBackPressed");
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        // Unregistered first so that no broadcast reaches onNewMsgReceive after the adapter is
        // nulled below.
        BroadcastUtil.unregisterReceiver(receiver);

        /*
         * clear up the current list of message.
         */
        if (adapter != null)
        {
            adapter.clear();
            adapter = null;
        }
        msgListView = null;
        receiver = null;
        // Nulling these fields lets a still-running DataLoadTask detect, through its null checks,
        // that the activity is gone.
        instance = null;
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id)
    {
        // List positions include the loading header, so the header count is subtracted to get the
        // adapter index: with one header, position 3 is adapter item 2.
        int headerViewCounts = msgListView.getHeaderViewsCount();
        LogUtil.d(TAG, "onItemLongClick-> position = %d, headerViewCounts = %d", position, headerViewCounts);

        final Message msg = adapter.getItem(position - headerViewCounts);
        // Menu item 0 deletes the message; item 1 only closes the dialog.
        PromptUtil.showMsgMenu(sessionTitle, new String[] {getString(R.string.msg_del_menu_title),getString(R.string.msg_cancel_menu_title)}, instance, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case 0:
                        delMessage(msg);
                        break;
                    case 1:
                        dialog.cancel();
                        break;
                    default:
                        break;
                }
            }
        });

        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        int headerViewsCount = msgListView.getHeaderViewsCount();
        LogUtil.d(TAG, "onItemClick-> position = %d, headerViewCounts = %d", position, headerViewsCount);

        Message msg = adapter.getItem(position - headerViewsCount);

        // Only messages whose own type is the apply type open anything; their content is cast to
        // APITextContent and its detail fields are handed to WebViewUi.
        if (msg.getConversationType() == Constants.SESSION_TYPE_APPLY)
        {
            APITextContent content = (APITextContent)msg.content;
            if (content == null || TextUtils.isEmpty(content.detailContent))
            {
                LogUtil.e(TAG, "onItemClick-> detail content of app msg is empty");
                // The instrumentation exit is also called on this early return, so each enter call
                // is matched.
                NBSActionInstrumentation.onItemClickExit();
                return;
            }

            Intent intent = new Intent(CommonMsgListActivity.this, WebViewUi.class);
            intent.putExtra("extra_start_from", true);
            intent.putExtra("extra_detail_type", content.detailType);
            intent.putExtra("extra_detail_content", content.detailContent);
            intent.putExtra("extra_detail_auth", content.detailAuth);
            startActivity(intent);
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The options-menu callback shows the custom popup instead of filling the platform menu.
        showOptionsMenu();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        switch (v.getId()) {
            // The popup's clear item: the popup is closed first, then a confirmation is shown with
            // text chosen by conversationType; if none of the listed types matches, the message
            // text is null.
            case R.id.common_menu_btn1:
                if (pMenu != null)
                {
                    pMenu.dismiss();
                    pMenu = null;
                }

                String dialogMsg = null;
                if (conversationType == Constants.SESSION_TYPE_SYSTEM)
                {
                    dialogMsg = getString(R.string.msg_clear_system_msg);
                }
                else if (conversationType == Constants.SESSION_TYPE_ORGANIZE)
                {
                    dialogMsg = getString(R.string.msg_clear_organize_msg);
                }
                else if (conversationType == Constants.SESSION_TYPE_APPLY)
                {
                    dialogMsg = getString(R.string.msg_clear_apply_msg);
                }
                else if (conversationType == Constants.SESSION_TYPE_CONFERENCE)
                {
                    dialogMsg = getString(R.string.msg_clear_conf_msg);
                }
                else if (conversationType == Constants.SESSION_TYPE_CONF_SHARE)
                {
                    dialogMsg = getString(R.string.msg_clear_confshare_msg);
                }

                PromptUtil.showAlertMessage(getString(R.string.msg_clear_dialog_title), dialogMsg,
                    instance, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // On confirm, the session's stored messages are cleared through
                            // SessionMgr and the visible list is emptied; the negative button just
                            // closes the dialog.
                            SessionMgr.getInstance().clearSessionMsg(chatSessionID);
                            adapter.clear();
                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // do nothing
                        }
                    }, false);
                break;

            case R.id.common_back_btn:
                onBackPressed();
                break;
            case R.id.common_more_btn:
                // Acts as a toggle: a showing popup is closed, otherwise a new one is built.
                if (pMenu != null && pMenu.isShowing())
                {
                    pMenu.dismiss();
                    pMenu = null;
                }
                else
                {
                    showOptionsMenu();
                }
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public void onNewMsgReceive(Message message)
    {
        // A null message, such as from a broadcast without the extra, is ignored.
        if (message != null)
        {
            // The message is appended to the list, acknowledged as read, and then the message
            // DAO's updateState is called for its session.
            adapter.add(message);
            MessageDeliver.sendAckMessage(message, AckMessageID.AckRead);
            AppFactory.getMessageDAO().updateState(message.getChatSessionID(), null, 4);
        }
    }

    private void showOptionsMenu()
    {
        // A fresh popup is built on each call and replaces the earlier one in pMenu; its first
        // item routes to onClick as common_menu_btn1.
        pMenu = new MsgPopupMenu(this);
        pMenu.setCancelMenuVisibility(true);
        pMenu.setMenu1(getString(R.string.msg_clear_menu_title), this);
        pMenu.show();
    }

    public void delMessage(Message msg)
    {
        if (msg != null)
        {
            // delete this message.
            ReturnMessage rm = SessionMgr.getInstance().delMsg(msg);
            if (!rm.isSuccessFul())
            {
                LogUtil.w(TAG, "delMessage->msg: %s", msg);
                PromptUtil.showToastMessage(getString(R.string.msg_delete_failure_msg), instance, false);
                return;
            }

            adapter.remove(msg);
        }
    }

    private void registerNewMsgReceiver()
    {
        // One receiver handles both the new-message action and the two refresh actions. A refresh
        // resets curPage to 1 and reruns the initial load, which clears and refills the list.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                LogUtil.d(TAG, "onReceive, action = %s", intent.getAction());
                if ("com.sellelor.uc.action.newmsg".equals(intent.getAction()))
                {
                    Message msg = (Message)intent.getSerializableExtra("extra_message");
                    onNewMsgReceive(msg);
                    scrollListViewToBottom();
                }
                else if ("com.sellelor.uc.action.refreshMsgList".equals(intent.getAction())
                         || "com.sellelor.uc.action.refreshChatRoom".equals(intent.getAction()))
                {
                    curPage = 1;
                    new DataLoadTask(DataLoadTask.DATALOAD_INIT).executeOnExecutor(
                        ThreadPool.COMMON_THREAD_POOL, new Long[] {startTime, endTime});
                }
            }
        };

        // For apply sessions the URI carries both halves of the session ID, and for others only
        // the type. With ID (3L << 32) | 7, an apply session gives .../message/3/7 and any other
        // gives .../message/3.
        String msgUri =
            new StringBuilder().append("gnet://com.sellelor.uc/message/")
                .append(
                    conversationType == Constants.SESSION_TYPE_APPLY ? (int)(chatSessionID >> 32) + "/"
                        + (int)chatSessionID : (int)(chatSessionID >> 32)).toString();

        // Registered twice: once for new messages scoped to that URI, once with a plain filter for
        // the refresh actions.
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.newmsg", msgUri);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.refreshChatRoom");
        filter.addAction("com.sellelor.uc.action.refreshMsgList");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Position 0 is the loading header, so this records whether the list is scrolled to its
        // very top.
        if (firstVisibleItem == 0)
        {
            isFirstRow = true;
        }
        else
        {
            isFirstRow = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // if user has not pulled down the list view, this process will be
        // ignored.
        if (!isFirstRow || noDataCanLoad)
        {
            return;
        }

        // The header is shown on any scroll-state change while at the top, not only when the list
        // comes to rest.
        loadingBarView.setVisibility(View.VISIBLE);
        pBar.setVisibility(View.VISIBLE);

        // History is fetched only once scrolling stops, and not while an earlier history task is
        // pending.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            if (historyLoading)
            {
                return;
            }

            // The first shown message's timestamp becomes the end bound of the history query; if
            // the adapter yields no first message, no load starts.
            Message msg = adapter.getItem(0);
            LogUtil.d(TAG, "onScrollStateChanged-> first msg = %s", msg);
            if (msg != null)
            {
                new DataLoadTask(DataLoadTask.DATALOAD_HISTORY_PULLDOWN)
                    .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Long[] {msg.timestamp});
                historyLoading = true;
            }
        }
    }

    /**
     * Measures how far from the list top the current first message sits, so that message can be
     * pinned there after messages are inserted above it. When position 0 (the header) is visible,
     * child 0 is the header, so child 1 is used. The item's top is moved down by its time label's
     * height plus vertical margins when that label is visible and the timestamps differ by less
     * than 300000. For example, top -10, label 40 and margins 6 and 6 give 42.
     */
    private int getOffsetY(int firstVisiblePos, Message showingItem, Message preItem)
    {
        View firstVisibleItem;
        // position 0 is the loading header, so skip it
        if (firstVisiblePos == 0)
        {
            firstVisibleItem = msgListView.getChildAt(1);
        }
        else
        {
            firstVisibleItem = msgListView.getChildAt(0);
        }

        int y = firstVisibleItem.getTop();
        View timeView = firstVisibleItem.findViewById(R.id.common_msg_time_tv);
        if (timeView != null && timeView.getVisibility() == View.VISIBLE && showingItem != null && preItem != null
            && (Math.abs(showingItem.timestamp - preItem.timestamp) < 300000L))
        {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)timeView.getLayoutParams();
            y += timeView.getHeight() + param.topMargin + param.bottomMargin;
        }

        return y;
    }

    /**
     * One load per instance, chosen by loadType. Results travel through publishProgress to
     * onProgressUpdate, which updates the list, while the return value only reaches onPostExecute.
     */
    class DataLoadTask extends AsyncTask<Long, ReturnMessage, ReturnMessage>
    {
        public static final int DATALOAD_INIT = 1;
        public static final int DATALOAD_HISTORY_PULLDOWN = 2;

        private Dialog dialog;
        private int loadType;

        public DataLoadTask(int type)
        {
            loadType = type;
        }

        @Override
        protected ReturnMessage doInBackground(Long... params)
        {
            ReturnMessage rm = null;
            switch (loadType) {
                case DATALOAD_INIT:
                    // Marks the coming result as the first sync, so the first 158 error after this
                    // load does not stop later pull-downs.
                    isFirstSyncMsgs = true;
                    rm = loadInit(params);
                    break;
                case DATALOAD_HISTORY_PULLDOWN:
                    rm = loadHistory(params);
                    break;
                default:
                    break;
            }
            // A null result, from an unknown load type, becomes a ReturnMessage with error code
            // 173, so onPostExecute never receives null.
            return rm == null ? new ReturnMessage(173) : rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm)
        {
            super.onPostExecute(rm);
            LogUtil.d(TAG, "onPostExecute, rm.errorCode = %d", rm.errorCode);
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }

            // The list has already been updated in onProgressUpdate; this only hides the loading
            // header, and does nothing once onDestroy has nulled the fields.
            if (instance == null || adapter == null)
            {
                LogUtil.w(TAG, "onPostExecute->instance already been destoryed");
                return;
            }

            if (loadType == DATALOAD_HISTORY_PULLDOWN)
            {
                loadingBarView.setVisibility(View.GONE);
                pBar.setVisibility(View.GONE);
            }

        }

        @Override
        protected void onProgressUpdate(ReturnMessage... rmArray)
        {
            LogUtil.d(TAG, "DataLoadTask->onProgressUpdate");
            ReturnMessage rm = rmArray[0];
            List<Message> msgList = null;
            if (rm.isSuccessFul())
            {
                // A successful body that is not a List yields null, which processProgressUpdate
                // treats as no messages.
                msgList = rm.body instanceof List ? (List<Message>)rm.body : null;
            }
            else if (rm.errorCode == 158)
            {
                // The first 158 error after an initial load only clears isFirstSyncMsgs; any later
                // one sets noDataCanLoad, which ends pull-down loading.
                if (isFirstSyncMsgs)
                {
                    noDataCanLoad = false;
                    isFirstSyncMsgs = false;
                }
                else
                {
                    noDataCanLoad = true;
                }
            }
            // A failed result still arrives here with a null list, so a failed initial load leaves
            // the list empty.
            processProgressUpdate(msgList);
            super.onProgressUpdate(rmArray);
        }

        private void processProgressUpdate(List<Message> msgList)
        {
            if (adapter == null || msgListView == null)
            {
                LogUtil.w(TAG, "DataLoadTask->processProgressUpdate->activity has been destroyed");
                return;
            }
            switch (loadType) {
                case DATALOAD_INIT:
                    // The initial load replaces the whole list, then scrolls to the last item.
                    adapter.clear();
                    if (!VerifyUtil.isNullOrEmpty(msgList))
                    {
                        adapter.addAll(msgList);
                    }
                    scrollListViewToBottom();
                    break;
                case DATALOAD_HISTORY_PULLDOWN:
                    // The offset is measured before the insert, while the list still shows the old
                    // first message. That message is then selected at its new index so it stays at
                    // the same screen position. With 12 inserted messages and 1 header, it moves
                    // to position 13.
                    Message showingItem = adapter.getFirstMessage();
                    Message preItem = null;
                    int size = msgList != null ? msgList.size() : 0;
                    if (size > 0)
                    {
                        preItem = msgList.get(0);
                    }

                    int headerCount = msgListView.getHeaderViewsCount();
                    int firstVisiblePos = msgListView.getFirstVisiblePosition();
                    int offsetY = getOffsetY(firstVisiblePos, showingItem, preItem);

                    adapter.insert(msgList, 0);

                    loadingBarView.setVisibility(View.GONE);
                    // Clearing the flag here, on the UI thread, lets the next idle scroll at the
                    // top start another load.
                    historyLoading = false;
                    msgListView.setSelectionFromTop(size + headerCount, offsetY);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the calling thread before the background step, so historyLoading is already
            // true when executeOnExecutor returns.
            if (loadType == DATALOAD_HISTORY_PULLDOWN)
            {
                loadingBarView.setVisibility(View.VISIBLE);
                pBar.setVisibility(View.VISIBLE);
                historyLoading = true;
            }

            super.onPreExecute();
        }

        private ReturnMessage loadInit(Long... params)
        {
            // Reads page curPage of the session from local storage, 12 per page, and publishes the
            // result so onProgressUpdate applies it.
            ReturnMessage rm = SessionMgr.getInstance().getMsgListFromLocal(chatSessionID, null, 0,0, curPage, 12);
            publishProgress(rm);
            return rm;
        }

        private ReturnMessage loadHistory(Long... params)
        {
            // The only parameter is the timestamp of the first shown message, used as the end
            // bound.
            long endTime = params[0];
            int[] msgIDs = new int[] {conversation};
            UserInfo userinfo = MyApplication.getInstance().getUserInfo();
            // History is first pulled through SessionMgr for up to 12 messages before endTime;
            // only on success is the local store read with the same bound.
            ReturnMessage restRm = SessionMgr.getInstance().pullHistoryMsg(chatSessionID, userinfo.userID, userinfo.deptID,
                2, 0L, endTime, 1, 12);

            ReturnMessage rm = new ReturnMessage();
            // Either failure is passed on unchanged; on success only the body is copied into a new
            // ReturnMessage.
            if (restRm.isSuccessFul())
            {
                ReturnMessage tempRm = SessionMgr.getInstance().getMsgListFromLocal(chatSessionID, null, 0, endTime,1, 12);
                if (tempRm.isSuccessFul())
                {
                    rm.body = (List<Message>)tempRm.body;
                }
                else
                {
                    rm = tempRm;
                }
            }
            else
            {
                rm = restRm;
            }

            // Published as well as returned, because the list is updated in onProgressUpdate, not
            // in onPostExecute.
            publishProgress(rm);
            return rm;
        }
    }

    private void scrollListViewToBottom()
    {
        // Posted so the selection applies after the list has laid out its new count. With 12 items
        // and 1 header it selects position 12.
        msgListView.post(new Runnable()
        {
            @Override
            public void run()
            {
                msgListView.setSelection(adapter.getCount() - 1 + msgListView.getHeaderViewsCount());
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only records the key for instrumentation; handling stays with the base class.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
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
}
