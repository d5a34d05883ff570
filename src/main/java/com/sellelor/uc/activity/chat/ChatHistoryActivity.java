/*
 * Shows a paged chat history between the app user and one peer, loaded from the server through
 * UCClient and displayed in a ListView. onCreate runs findViews, which builds the views, the
 * adapter and a ChatRoomSession from the launching intent, and then initData, which reads the peer
 * id, message type, time range and keyword and starts the first load. Each load runs as a
 * MsgLoadTask on a shared thread pool. When scrolling stops at the top, older messages are
 * inserted at the head while the visible row keeps its place; when it stops at the bottom, newer
 * ones are appended. The historyLoading flag is shared between the scroll listener and the task so
 * that a scroll does not start a second load while one is pending.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.ChatRoomAdapter;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Collections;
import java.util.List;

@NBSInstrumented
public class ChatHistoryActivity extends BaseActivity implements View.OnClickListener, MsgEventListener,
        AbsListView.OnScrollListener {
    protected static final String TAG = "ChatHistoryActivity";
    public NBSTraceUnit _nbs_trace;

    /**
     * Id of the signed-in app user, set in findViews and sent as the first id of every history
     * request.
     */
    protected int userId;
    /**
     * Peer id taken from chatSession in initData; searchMsg refuses to load when it is 0 or less.
     */
    protected int to_user_id;

    /**
     * Message type from the "type" intent extra, or -1 when the extra is absent, in which case
     * searchMsg refuses to load.
     */
    protected int type;

    protected ListView msgListView;
    protected ChatRoomAdapter adapter;
    protected Context historyInstance;

    protected TextView chatTitleTV;
    protected CommonDateLineText dateLineBar;
    protected TextView memberCountTV;

    protected View headLoadingBarView;
    protected View bottomLoadingBarView;

    /**
     * Set on every onScroll call and read in onScrollStateChanged to decide whether a stop at rest
     * should load older or newer messages.
     */
    protected boolean isFirstRow;
    protected boolean isLastRow;
    /**
     * True from searchMsg until onPostExecute of the started task, blocking further
     * scroll-triggered loads meanwhile.
     */
    protected boolean historyLoading;

    /**
     * Timestamp of the day currently shown in dateLineBar; the bar text changes only when the
     * first visible row falls on another day.
     */
    private long topDateTime;
    private String keyWord;

    protected ChatRoomSession chatSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        // findViews must run before initData, because initData reads chatSession and calls
        // adapter.setSearchKeyWord.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_history_room);

        historyInstance = this;

        findViews();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    protected void findViews() {
        this.userId = MyApplication.getInstance().getAppUserId();

        msgListView = (ListView) findViewById(R.id.chat_room_list_view);

        chatSession = new ChatRoomSession(this, getIntent());

        chatTitleTV = (TextView) findViewById(R.id.common_chat_title_tv);
        chatTitleTV.setText(getString(R.string.setting_chat_record));

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        headLoadingBarView = findViewById(R.id.progress);
        // Inflated with no parent and kept hidden; it becomes the list footer that shows while
        // newer messages load.
        bottomLoadingBarView = inflater.inflate(R.layout.common_loading_progress, null, false);

        dateLineBar = (CommonDateLineText) findViewById(R.id.common_time_line_view);

        memberCountTV = (TextView) findViewById(R.id.common_chat_count_tv);
        View backBtn = findViewById(R.id.common_back_btn);
        backBtn.setOnClickListener(this);

        // The footer is added before setAdapter, which older ListView versions require.
        msgListView.addFooterView(bottomLoadingBarView);
        headLoadingBarView.setVisibility(View.GONE);
        bottomLoadingBarView.setVisibility(View.GONE);

        // Starts with no data; the first successful load fills it through addAll or setDataSet.
        adapter = new ChatRoomAdapter(this, null);
        adapter.setMessageClickListener(this);

        msgListView.setAdapter(adapter);
        msgListView.setOnScrollListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Acts only when the list comes to rest, an adapter exists and no load is pending.
        if (adapter == null || scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE || historyLoading) {
            return;
        }

        // At the top, older messages are requested with end time set to the oldest shown timestamp
        // and start time 0; with an empty adapter the end time is 0.
        if (this.isFirstRow) {
            Message msg = adapter.getItem(0);
            long time = msg == null ? 0 : msg.timestamp;
            searchMsg(MsgLoadTask.TYPE_HISTORY_PULLDOWN, to_user_id, type, 0, time);
        } else if (this.isLastRow) {
            Message msg = adapter.getLastMessage();
            long time = msg == null ? 0 : msg.timestamp;
            // At the bottom, the range starts one millisecond after the newest shown timestamp, so
            // a newest message at 1000 gives a start of 1001 and an end of 0.
            searchMsg(MsgLoadTask.TYPE_HISTORY_PULLUP, to_user_id, type, time + 1, 0);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer, so with firstVisibleItem 5, 7 visible rows and 12 in
        // total, isLastRow is true.
        this.isFirstRow = (firstVisibleItem == 0);
        this.isLastRow = (firstVisibleItem + visibleItemCount == totalItemCount);
        updateTopDate(firstVisibleItem);
    }

    /**
     * 更新首条显示的时间
     */
    private void updateTopDate(int firstVisiblePosition) {
        // Positions with no message make getItem return null; that case is only logged and leaves
        // the date bar unchanged.
        Message item = adapter.getItem(firstVisiblePosition);
        if (item == null) {
            LogUtil.w(TAG, "updateFirstItemTime->not found item at %d", firstVisiblePosition);
            return;
        } else if (!DateUtil.isSameDay(topDateTime, item.timestamp)) {
            topDateTime = item.timestamp;
            dateLineBar.setText(DateUtil.formatChatMsgTime(ChatHistoryActivity.this, item.timestamp));
        }
    }

    protected void initData() {
        Intent intent = getIntent();

        to_user_id = chatSession.toJID.userID;
        type = intent.getIntExtra("type", -1);
        long start_time = intent.getLongExtra("start_time", 0);
        long end_time = intent.getLongExtra("end_time", 0);
        // The "reverse" extra is read but its value is discarded.
        intent.getIntExtra("reverse", 1);

        keyWord = intent.getStringExtra("extra_keyword");
        adapter.setSearchKeyWord(keyWord);

        // The first page goes through the append path, so its results are added to the end of the
        // adapter.
        searchMsg(MsgLoadTask.TYPE_HISTORY_PULLUP, to_user_id, type, start_time, end_time);
    }

    protected void searchMsg(int loadType, int to_user_id, int type, long start_time, long end_time) {
        if (to_user_id > 0 && type != -1) {
            historyLoading = true;
            // The array order (peer id, type, start time, end time) must match the index reads in
            // doInBackground, and the two ints are widened to Long to fit the task's parameter
            // type.
            new MsgLoadTask(loadType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Long[] { (Long.valueOf(to_user_id)), (Long.valueOf(type)), start_time, end_time });
        } else {
            LogUtil.w(TAG, "err param ,to_user_id = %d ,type = %d", to_user_id, type);
            // Clearing the flag here keeps a rejected request from blocking later scroll loads.
            historyLoading = false;
        }
    }

    protected void showHeadLoadingBar() {
        headLoadingBarView.setVisibility(View.VISIBLE);
        // The date bar is hidden while the top progress view shows; hideHeadLoadingBar brings it
        // back only when the adapter has rows.
        dateLineBar.setVisibility(View.GONE);
    }

    protected void hideHeadLoadingBar() {
        headLoadingBarView.setVisibility(View.GONE);
        if (adapter.getCount() > 0) {
            dateLineBar.setVisibility(View.VISIBLE);
        }

    }

    protected void showBottomLoadingBar() {
        bottomLoadingBarView.setVisibility(View.VISIBLE);
    }

    protected void hideBottomLoadingBar() {
        bottomLoadingBarView.setVisibility(View.GONE);
    }

    /**
     * Returns the pixel top of the row used as anchor, measured before new rows are inserted, so
     * onPostExecute can put that row back at the same place.
     */
    protected int getOffsetY(int firstVisiblePos, Message showingItem, Message preItem) {
        int offsetY = 0;
        //第一条显示的item
        View firstVisibleItem = null;
        // At position 0 the second child is measured, and the restore position in onPostExecute is
        // shifted by one to match.
        if (firstVisiblePos == 0) {
            firstVisibleItem = msgListView.getChildAt(1);
        } else {
            firstVisibleItem = msgListView.getChildAt(0);
        }

        if (firstVisibleItem != null) {
            offsetY = firstVisibleItem.getTop();
            View timeView = firstVisibleItem.findViewById(R.id.common_time_line_view);
            //如果当前的item显示时间且和前一条的时间在同一天
            if (timeView != null && timeView.getVisibility() == View.VISIBLE && showingItem != null && preItem != null
                    && DateUtil.isSameDayOfMillis(preItem.timestamp, showingItem.timestamp)) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
                offsetY = offsetY + timeView.getHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
            }
        }
        return offsetY;
    }

    /**
     * Fills the extras that ChatRoomSession and initData read. The range starts at the session's
     * last message timestamp with end time 0, and info.lastMsg must be non-null because its
     * recipient and timestamp are read. When info is null it only logs.
     */
    public static void startSelf(Context context, SessionInfo info, int msgType, String keyword) {
        if (info != null) {
            Intent intent = new Intent(context, ChatHistoryActivity.class);
            intent.putExtra("extra_session_id", info.getChatSessionID());
            intent.putExtra("extra_session_title", info.sessionTitle);
            intent.putExtra("extra_chat_tojid", info.getChatJID());
            intent.putExtra("to_user_id", info.lastMsg.to.userID);
            intent.putExtra("type", msgType);
            intent.putExtra("start_time", info.lastMsg.timestamp);
            intent.putExtra("end_time", 0L);
            intent.putExtra("reverse", 1);
            intent.putExtra("extra_keyword", keyword);

            context.startActivity(intent);
        } else {
            LogUtil.w(TAG, "startSelf -> info is null");
        }
    }

    /**
     * Loads one page per instance; its mode picks the loading bar, the request argument and how
     * the result is merged into the adapter.
     */
    class MsgLoadTask extends AsyncTask<Long, Object, ReturnMessage> {

        /**
         * 初始化加载消息
         */
        public static final int TYPE_HISTORY_INIT = 0;
        /**
         * 上拉加载更多消息
         */
        public static final int TYPE_HISTORY_PULLUP = 1;
        /**
         * 下拉加载更多消息
         */
        public static final int TYPE_HISTORY_PULLDOWN = 2;

        /**
         * Load mode, one of the TYPE_HISTORY constants; it shadows the activity's message type,
         * which reaches this task only through the parameters.
         */
        private int type;

        public MsgLoadTask(int type) {
            this.type = type;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, showing the footer bar for appends and the
            // top bar for inserts at the head.
            switch (type) {
                case TYPE_HISTORY_PULLUP:
                case TYPE_HISTORY_INIT:
                    showBottomLoadingBar();
                    break; //获取最近消息，放到adapter集合结尾
                case TYPE_HISTORY_PULLDOWN:
                    showHeadLoadingBar(); //重新获取消息，放到adapter集合头部
                    break;
                default:
                    break;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected ReturnMessage doInBackground(Long... params) {
            // Too few parameters yield a ReturnMessage with code 101 instead of a request; an
            // unknown mode returns null, which onPostExecute's default case never reads.
            ReturnMessage returnMsg = null;
            if (params == null || params.length < 4) {
                LogUtil.w(TAG, "MsgLoadTask -> invalid params");
                returnMsg = new ReturnMessage(101);
                return returnMsg;
            }

            int to_userID = params[0].intValue();
            // This local is the message type from searchMsg, not the load mode held in this.type.
            int type = params[1].intValue();
            long start_time = params[2];
            long end_time = params[3];
            switch (this.type) {
                case TYPE_HISTORY_INIT:
                case TYPE_HISTORY_PULLUP:
                    // Append loads pass 1 as the final argument; the pulldown branch passes
                    // this.type, which is 2, with all other arguments the same.
                    returnMsg = UCClient.getInstance().requestMsgListById(userId, to_userID, type, start_time, end_time, 1, 12, 1);
                    break;
                case TYPE_HISTORY_PULLDOWN:
                    returnMsg = UCClient.getInstance().requestMsgListById(userId, to_userID, type, start_time, end_time, 1, 12, this.type);
                    break;
                default:
                    break;
            }
            return returnMsg;
        }

        /**
         * {@inheritDoc}
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(ReturnMessage result) {
            // Cleared before any result checks, so a failed or empty load still allows the next
            // scroll to load.
            historyLoading = false;
            switch (this.type) {
                case TYPE_HISTORY_INIT:
                    hideBottomLoadingBar();
                    // A failed result only hides the bar; nothing is shown to the user.
                    if (result.isSuccessFul()) {
                        List<Message> msgList = null;
                        if (result.body instanceof List) {
                            msgList = (List<Message>) result.body;
                        }

                        if (msgList != null && !msgList.isEmpty()) {
                            // Each page is sorted by Message's natural ordering before it reaches
                            // the adapter.
                            Collections.sort(msgList);
                            // The initial mode replaces the whole data set, and updateTopDate(0)
                            // then sets the date bar from the first row.
                            adapter.setDataSet(msgList);
                            dateLineBar.setVisibility(View.VISIBLE);
                            updateTopDate(0);
                        } else {
                            PromptUtil.showToastMessage(getString(R.string.common_load_empty_msg), false);
                        }
                    }
                    break;
                case TYPE_HISTORY_PULLUP:
                    hideBottomLoadingBar();
                    if (result.isSuccessFul()) {
                        List<Message> msgList = null;
                        if (result.body instanceof List) {
                            msgList = (List<Message>) result.body;
                        }

                        if (msgList != null && !msgList.isEmpty()) {
                            Collections.sort(msgList);
                            // Appends after the existing rows; an empty page shows the empty-load
                            // toast instead.
                            adapter.addAll(msgList);
                            dateLineBar.setVisibility(View.VISIBLE);
                            updateTopDate(0);
                        } else {
                            PromptUtil.showToastMessage(getString(R.string.common_load_empty_msg), false);
                        }
                    }
                    break;
                case TYPE_HISTORY_PULLDOWN:
                    hideHeadLoadingBar();
                    if (result.isSuccessFul()) {
                        List<Message> msgList = null;
                        if (result.body instanceof List) {
                            msgList = (List<Message>) result.body;
                        }

                        // An empty page still passes this check, so it is inserted (adding
                        // nothing) and shows the no-more-messages toast.
                        if (msgList != null) {
                            Message showingItem = adapter.getFirstMessage();
                            Message preItem = null;
                            int pageCount = msgList != null ? msgList.size() : 0;
                            if (pageCount > 0)
                                preItem = msgList.get(0);

                            int headerCount = msgListView.getHeaderViewsCount();
                            int firstVisiblePos = msgListView.getFirstVisiblePosition();
                            // The anchor offset must be measured before insert, since inserting
                            // rows changes which views are the list's children.
                            int offsetY = getOffsetY(firstVisiblePos, showingItem, preItem);

                            adapter.insert(msgList, 0);
                            if (msgList == null || msgList.size() <= 0) {
                                PromptUtil.showToastMessage(historyInstance.getString(R.string.chat_no_more_msg), false);
                            }

                            // Position pageCount + headerCount is the row that was first before
                            // the insert, plus one when the offset was measured from the second
                            // row. For example, 12 new messages and no headers select position 12
                            // at the saved offset. Nothing is repositioned when offsetY is 0 or
                            // less.
                            if (offsetY > 0)
                                msgListView.setSelectionFromTop(pageCount + headerCount + (firstVisiblePos == 0 ? 1 : 0), offsetY);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }//end class

    @Override
    public void onAvatarClick(int userID) {
    }

    @Override
    public void onAvatarLongClick(int userID) {
    }

    /**
     * Hybrid text only caches the whole data set under "extra_view_medialist"; an image message
     * opens the viewer, and any other content does nothing.
     */
    @Override
    public void onMsgClick(View view, Message msg) {
        if (msg.getChatContent() instanceof TextContent) {
            TextContent text = (TextContent) msg.getChatContent();
            if (text.type == TextContentType.HybridText.getValue()) {
                MyApplication.getInstance().pushToCache("extra_view_medialist", adapter.getDataSet());
            }
        } else if (msg.getChatContent() instanceof MediaContent) {
            MediaContent content = (MediaContent) msg.getChatContent();
            if (content.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) { //若是单张图片，打开预览界面
                showImageView(msg, 0, false);
            }

        }

    }

    /**
     * The data set is cached before startActivity, so the viewer finds the list under
     * "extra_view_medialist" when it starts.
     */
    private void showImageView(Message message, int customIndex, boolean clipMsgFlag) {
        Intent intent = new Intent(this, ViewImageActivity.class);
        intent.putExtra("extra_message", message);
        intent.putExtra("extra_custom_index", customIndex);
        intent.putExtra("extra_clip_Msg_Flag", clipMsgFlag);

        MyApplication.getInstance().pushToCache("extra_view_medialist", adapter.getDataSet());
        startActivity(intent);
    }

    @Override
    public void onMsgLongClick(Message msg) {
    }

    @Override
    public void onResendClick(Message msg) {
    }

    @Override
    public void onCancelSendClick(Message msg) {
    }

    @Override
    public void onUnreadClick(Message msg) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each lifecycle override here wraps the superclass call with the instrumentation agent's
     * begin and end hooks.
     */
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
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
