/*
 * Shows the messages of one board as a scrolling list. It loads the newest page when the screen
 * opens and fetches older pages when the user settles the list at its top. Every load goes through
 * executeTask, which starts a DataLoadTask: the request runs off the UI thread, and onPostExecute
 * hands the result to a handler that updates the adapter and the loading header. The scroll
 * callbacks and the task handlers share the historyLoading, noDataCanLoad and isFirstRow flags and
 * the adapter's clickedFeedId and scrollState. A broadcast receiver reacts to new messages, read
 * receipts, board removal and task additions, either by editing loaded rows or by starting another
 * load. The "task" feed type adds a search bar, hides item times and refreshes the last clicked
 * feed on resume.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.BBSMsgListAdapter;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSInfo;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.rest.appcenter.UCAppcenterClient;
import com.sellelor.uc.thrift.APICustomizedContent;
import com.sellelor.uc.thrift.APIMessageId;
import com.sellelor.uc.thrift.APIOAContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own click listener and scroll listener, so onClick, onScroll and
 * onScrollStateChanged are wired to views in initListener.
 */
@NBSInstrumented
public class FeedListActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {
    private static final String TAG = "FeedListActivity";
    public NBSTraceUnit _nbs_trace;

    private ListView dataListView;
    private View backBtn; // 返回
    private View rightBtn; // 设置
    private TextView titleTV; // 标题

    private BBSMsgListAdapter adapter;
    private BroadcastReceiver receiver;

    /**
     * Set when a history load starts and cleared only by restorePullUI, so it blocks a second
     * history request while one is in flight.
     */
    private boolean historyLoading; // 是否正在拉历史数据
    /**
     * Header row of the list, so it takes list position 0 and every message sits one position
     * lower than its adapter index.
     */
    private View loadingBarView; // Loading开始

    /**
     * True when list position 0, the loading header, is the first visible row.
     */
    private boolean isFirstRow; // 首行
    int visibleItemCount; // 屏幕选项
    /**
     * Set once a history page comes back empty and never cleared here, so top-of-list loading
     * stops for the rest of this screen's life.
     */
    private boolean noDataCanLoad;

    private String bbsBoardName; // 话题名称
    private EditText searchTV;
    private ViewGroup searchBar;

    /**
     * Read from the intent with a default of 0; broadcasts are matched against it and every
     * request sends it.
     */
    private int bbsBoardId;
    /**
     * The value "task" turns on the search bar and resume refresh, and switches new-message
     * handling to a full reload.
     */
    private String feed_type;
    /**
     * A value above 0 replaces the board name in the title with a fixed string.
     */
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_feed_list);

        findViews();
        initListener();
        registReceiver();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findViews() {
        dataListView = (ListView) findViewById(R.id.bbs_msg_listview);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = findViewById(R.id.common_back_btn);
        rightBtn = findViewById(R.id.common_option_btn);
        backBtn.setVisibility(View.VISIBLE);
        rightBtn.setVisibility(View.INVISIBLE);
        searchBar = (ViewGroup) findViewById(R.id.common_search_bar);
        searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);
        searchTV.setHint(R.string.uc_bbs_search_tasks_hint);
        // With no input type, no text can be typed here; a tap is handled by the search bar's
        // click listener instead.
        searchTV.setInputType(InputType.TYPE_NULL);
        addLoadingPBar();
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        // Starts with a null data set; the first successful init load fills it through setDataSet.
        adapter = new BBSMsgListAdapter(this, null);
        dataListView.setAdapter(adapter);
        dataListView.setOnScrollListener(this);
        searchBar.setOnClickListener(this);
    }

    /**
     * One receiver is registered under all six actions, each with the same filter string;
     * onReceive tells them apart by action.
     */
    private void registReceiver() {
        receiver = new BBSBroadCastReceiver();

        String filterUrl = "gnet://com.sellelor.uc/message/" + Constants.SESSION_TYPE_APPLY + "/10488557";
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.newmsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsAckMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsBoardEditMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsDelMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsTaskAddMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.bbsDestroyMsg", filterUrl);
    }

    /**
     * Reads the screen's parameters from the launching intent, then starts the first load last
     * because that request needs these ids.
     */
    private void initData() {
        bbsBoardId = getIntent().getIntExtra("extra_bbs_board_id", 0);
        bbsBoardName = getIntent().getStringExtra("extra_bbs_board_name");
        feed_type = getIntent().getStringExtra("extra_bbs_feed_type");
        groupId = getIntent().getIntExtra("group_id", 0);
        if (groupId > 0) {
            titleTV.setText(getString(R.string.uc_chat_bbs_bbs_title));
        } else {
            titleTV.setText(bbsBoardName); // Title
        }
        if("task".equals(feed_type)){
            searchBar.setVisibility(View.VISIBLE);
            adapter.setShowTime(false);
        }
        executeTask(DataLoadTask.TASK_TYPE_INIT); // 1. 首次进入初始化
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
        // After this, broadcasts no longer start tasks here, but tasks already running still
        // finish and call handleResult.
        BroadcastUtil.unregisterReceiver(receiver);
    }

    /**
     * Tapping the search bar hides it and opens the search screen with this board's ids; onResume
     * shows it again for task feeds.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int vid = v.getId();
        if (vid == R.id.common_back_btn) {
            onBackPressed();
        } else if (vid == R.id.common_search_bar) {
            searchBar.setVisibility(View.GONE);
            Intent intent = new Intent(this, BBSSearchActivity.class);
            intent.putExtra("extra_group_id", groupId);
            intent.putExtra("extra_bbs_feed_type", feed_type);
            intent.putExtra("extra_bbs_board_id", bbsBoardId);
            startActivity(intent);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * The header is inflated with no parent and starts hidden; onScrollStateChanged shows it at
     * the top and restorePullUI hides it again.
     */
    private void addLoadingPBar(){
        loadingBarView = LayoutInflater.from(this).inflate(R.layout.common_loading_progress, null);
        loadingBarView.setVisibility(View.GONE);
        dataListView.addHeaderView(loadingBarView);
        dataListView.setHeaderDividersEnabled(false);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        if("task".equals(feed_type)) {
            if(adapter.clickedFeedId != -1){
                executeTask(DataLoadTask.TASK_TYPE_REFRESH_SPECIFIED);
            }
            searchBar.setVisibility(View.VISIBLE);
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        this.visibleItemCount = visibleItemCount;

        if (firstVisibleItem == 0) {
            isFirstRow = true;
        } else {
            isFirstRow = false;
        }
    }

    /**
     * Keeps the adapter's scroll state current so the adapter knows when a fling is in progress.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int oldState = adapter.scrollState;
        adapter.scrollState = scrollState;
        // When a cached adapter stops flinging, the visible rows are bound again using
        // adapter.link. The range starts one row above the first visible one and is clamped to the
        // adapter: for first 3, last 9 and count 8 it covers positions 2 to 7.
        if (adapter.useCache && oldState == ListView.OnScrollListener.SCROLL_STATE_FLING
                && scrollState != ListView.OnScrollListener.SCROLL_STATE_FLING) { // 不在滑动
            int startPosition = dataListView.getFirstVisiblePosition();
            int endPosition = dataListView.getLastVisiblePosition();
            --startPosition;
            startPosition = startPosition < 0 ? 0 : startPosition;
            endPosition = endPosition >= adapter.getCount() ? adapter.getCount() - 1 : endPosition;
            for (int pos = startPosition; pos <= endPosition; pos++) {
                adapter.getView(pos, adapter.link[pos], null);
            }
        }

        // At the top with more history possible, the loading header is shown at once, but a
        // request only starts once scrolling is idle and no history load is running.
        if (isFirstRow && !noDataCanLoad) { // 首行操作
            loadingBarView.setVisibility(View.VISIBLE);
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE // 滚动状态结束
                    && !historyLoading) { // 未在加载历史消息
                Message firstMsg = adapter.getFirstItem();
                // The first loaded message's feed id is the point older messages are fetched from;
                // a value of 0 or less cannot be used, so the header is hidden again and nothing
                // is requested.
                long bbsId = BBSUtil.getFeedIDByMsg(firstMsg);
                LogUtil.d(TAG, "onScrollStateChanged-> first msg = %s", firstMsg);
                if (bbsId > 0) {
                    // The id goes in as a long, which DataLoadTask unboxes with a Long cast.
                    executeTask(DataLoadTask.TASK_TYPE_HISTORY, bbsId);
                    historyLoading = true;
                } else { //  info whose msgId is 0, not allow to load more
                    LogUtil.w(TAG, "onScrollStateChanged->not found bbsId by msg: %s", bbsId);
                    loadingBarView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds a new task on each call because an AsyncTask instance can be executed only once;
     * params reach doInBackground unchanged.
     */
    private void executeTask(int taskType, Object... params) {
        new DataLoadTask(taskType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
    }

    /**
     * Places the given list position with its top the given number of pixels below the top of the
     * list.
     */
    private void showItem(int position, int paddingTop) {
        if (dataListView != null) {
            dataListView.setSelectionFromTop(position, paddingTop);
            LogUtil.i(TAG, "showItem->position = %d, offsetY = %d", position, paddingTop);
        }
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
     * 新消息广播接收器
     */
    @NBSInstrumented
    private class BBSBroadCastReceiver extends BroadcastReceiver {
        /**
         * Each handled action first compares the board id carried by the message with this
         * screen's bbsBoardId, so broadcasts for other boards are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(TAG, "onReceive->action = %s", intent.getAction());
            if ("com.sellelor.uc.action.newmsg".equalsIgnoreCase(intent.getAction())) { // 新消息通知
                Message newMsg = (Message) intent.getSerializableExtra("extra_message");
                int bbsBoardId = BBSUtil.getBBSBoardIDByMsg(newMsg);
                // Only OA messages with APIOAContent are shown. Task feeds reload the first page,
                // while other feeds append the message locally and then mark the board read.
                if (bbsBoardId == FeedListActivity.this.bbsBoardId && newMsg.protocolid == APIMessageId.OA.getValue() && newMsg.content instanceof APIOAContent) {
                    if("task".equals(feed_type)){
                        executeTask(DataLoadTask.TASK_TYPE_INIT); // 首次进入初始化
                    }else {
                        BBSUtil.buildCommentEnableValue((APIOAContent) newMsg.content);
                        adapter.add(newMsg);
                        executeTask(DataLoadTask.TASK_TYPE_BATCH_ACKREAD);
                    }
                    LogUtil.i(TAG, "onReceive->add new msg to bbs ui: %s", newMsg);
                }
            } else if ("com.sellelor.uc.action.bbsAckMsg".equalsIgnoreCase(intent.getAction())) { // 已读回执通知
                Message newMsg = (Message) intent.getSerializableExtra("extra_message");
                int bbsBoardId = BBSUtil.getBBSBoardIDByMsg(newMsg);
                // A read receipt arrives as a Customized message. The loaded row with the same
                // feed id gets state 4 and the list redraws; a feed that isn't loaded is only
                // logged.
                if (bbsBoardId == FeedListActivity.this.bbsBoardId && newMsg.protocolid == APIMessageId.Customized.getValue()) {
                    long feedId = BBSUtil.getFeedIDByMsg(newMsg);
                    Message dataMsg = adapter.getItemByFeedId(feedId);
                    if (dataMsg != null) {
                        dataMsg.state = 4; // 已读
                        adapter.notifyDataSetChanged();
                        LogUtil.i(TAG, "onReceive->update msg state read: %s", dataMsg);
                    } else {
                        LogUtil.i(TAG, "onReceive->not found msg by bbsID = %d", feedId);
                    }
                }
            } else if ("com.sellelor.uc.action.bbsDestroyMsg".equalsIgnoreCase(intent.getAction())) { // 话题删除
                Message newMsg = (Message) intent.getSerializableExtra("extra_message");
                int bbsBoardId = BBSUtil.getBBSBoardIDByMsg(newMsg);
                // A removal on this board reloads the first page from the server.
                if (bbsBoardId == FeedListActivity.this.bbsBoardId) {
                    executeTask(DataLoadTask.TASK_TYPE_INIT); // 首次进入初始化
                }
            } else if ("com.sellelor.uc.action.bbsBoardEditMsg".equalsIgnoreCase(intent.getAction())) { // 话题编辑:已暂不用

            } else if ("com.sellelor.uc.action.bbsDelMsg".equalsIgnoreCase(intent.getAction())) { // 往话题里的成员删除成员:已暂不用
            } else if ("com.sellelor.uc.action.bbsTaskAddMsg".equalsIgnoreCase(intent.getAction())) { // 添加话题中成员收到的消息
                Message newMsg = (Message) intent.getSerializableExtra("extra_message");
                int bbsBoardId = BBSUtil.getBBSBoardIDByMsg(newMsg);
                // The feed id comes from the JSON in data3 through optInt, which gives 0 when the
                // key is absent. A JSON parse error is caught and dropped, so no fetch happens.
                if (bbsBoardId == FeedListActivity.this.bbsBoardId && newMsg.content instanceof APICustomizedContent) {
                    APICustomizedContent customizedContent = (APICustomizedContent) newMsg.content;
                    if (!TextUtils.isEmpty(customizedContent.data3)) {
                        try {
                            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(customizedContent.data3);
                            BBSInfo bbsInfo = new BBSInfo();
                            bbsInfo.board_id = jsonObject.optInt("board_id");
                            bbsInfo.bbs_id = jsonObject.optInt("bbs_id");
                            bbsInfo.feed_id = jsonObject.optInt("feed_id");
                            bbsInfo.id = bbsInfo.feed_id;
                            bbsInfo.feed_type = jsonObject.optString("feed_type");
                            // Passed as an Integer, matching the Integer cast in the
                            // TASK_TYPE_ADD_SPECIFIED branch.
                            executeTask(DataLoadTask.TASK_TYPE_ADD_SPECIFIED, bbsInfo.feed_id);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Each instance carries one task type. doInBackground chooses the request for it, and
     * handleResult chooses how the list is updated once the result is back on the UI thread.
     */
    private class DataLoadTask extends AsyncTask<Object, Integer, ReturnMessage> {
        public static final int TASK_TYPE_INIT = 1;
        public static final int TASK_TYPE_HISTORY = 2;
        public static final int TASK_TYPE_BATCH_ACKREAD = 3;
        public static final int TASK_TYPE_REFRESH_SPECIFIED = 4;
        public static final int TASK_TYPE_ADD_SPECIFIED = 5;
        private int taskType;

        public DataLoadTask(int taskType) {
            this.taskType = taskType;
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage resultRm = null;
            switch (taskType) {
                case TASK_TYPE_INIT:
                    // Same call as the history load, with 0 where history passes the first loaded
                    // feed id, and a page size of 8.
                    resultRm = UCAppcenterClient.getInstance().requestFeedList(bbsBoardId, groupId, feed_type, 0, 0, 8);
                    break;
                case TASK_TYPE_HISTORY:
                    // params[0] must be a boxed Long, as onScrollStateChanged supplies; an Integer
                    // here would throw ClassCastException.
                    long endId = (Long) params[0];
                    resultRm = UCAppcenterClient.getInstance().requestFeedList(bbsBoardId, groupId, feed_type, 0, endId, 8);
                    break;
                case TASK_TYPE_BATCH_ACKREAD:
                    resultRm = BBSManager.getInstance().batchAckRead(bbsBoardId);
                    break;
                case TASK_TYPE_REFRESH_SPECIFIED:
                    // Checked again because the id may be reset between onResume and this
                    // background run; in that case ReturnMessage(-1) is returned and nothing is
                    // requested.
                    if(adapter.clickedFeedId != -1){
                        resultRm = UCAppcenterClient.getInstance().requestFeed(bbsBoardId, groupId, feed_type, (int)adapter.clickedFeedId);
                    } else {
                        resultRm = new ReturnMessage(-1);
                    }
                    break;
                case TASK_TYPE_ADD_SPECIFIED:
                    // params[0] must be a boxed Integer, as the receiver supplies from feed_id.
                    int feef_id = (Integer)params[0];
                    resultRm = UCAppcenterClient.getInstance().requestFeed(bbsBoardId, groupId, feed_type, feef_id);
                    break;
                default:
                    LogUtil.e(TAG, "DataLoadTask->doInBackground->unknown taskType: %d", taskType);
                    resultRm = new ReturnMessage(-1);
                    break;
            }
            return resultRm;
        }

        @Override
        protected void onPostExecute(ReturnMessage returnMessage) {
            handleResult(returnMessage);
            super.onPostExecute(returnMessage);
        }

        @Override
        protected void onPreExecute() {
            showPullUI();
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            restorePullUI(false);
            super.onCancelled();
        }

        /**
         * The body is cast to a list of messages for every task type. After a successful init load
         * a batch read-ack is chained, so the board is marked read once the page is shown.
         */
        private void handleResult(ReturnMessage returnMessage) {
            if (adapter == null) { // 防空控制
                LogUtil.w(TAG, "handleResult->invalid adapter null, maybe activity has beem destroyed");
                return;
            }
            if (returnMessage.isSuccessFul()) {
                List<Message> dataList = (List<Message>) returnMessage.body;
                switch (taskType) {
                    case TASK_TYPE_INIT:
                        handleInitResult(dataList);
                        executeTask(TASK_TYPE_BATCH_ACKREAD);
                        break;
                    case TASK_TYPE_HISTORY:
                        handleHistoryResult(dataList);
                        break;
                    case TASK_TYPE_BATCH_ACKREAD:
                        LogUtil.i(TAG, "hanldeResult->batch ack read success, boardId = %d", bbsBoardId);
                        break;
                    case TASK_TYPE_REFRESH_SPECIFIED:
                        handleSpecifiedResult(dataList);
                        break;
                    case TASK_TYPE_ADD_SPECIFIED:
                        handleAddResult(dataList);
                        break;
                    default:
                        restorePullUI(false);
                        break;
                }
            } else {
                // Any failure hides the header and clears historyLoading, so a later idle scroll
                // at the top can retry. A failed refresh leaves clickedFeedId set, so the next
                // onResume tries again.
                LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", returnMessage.errorCode);
                ErrorHandler.handleErrorCode(FeedListActivity.this, returnMessage.errorCode, null);
                restorePullUI(false);
            }
        }

        /**
         * Swaps the clicked row for the fresh copy only when the returned feed id matches
         * clickedFeedId and that row is still loaded; indexOf gives -1 otherwise, and the list is
         * left as it was.
         */
        private void handleSpecifiedResult(List<Message> dataList) {
            if (dataList != null && !dataList.isEmpty()) {
                Message resultData = dataList.get(0);
                LogUtil.i(TAG, "handleSpecifiedResult-> msg = "+resultData.toString());
                long resultBBSId = BBSUtil.getFeedIDByMsg(resultData);
                if (adapter.clickedFeedId == resultBBSId) {
                    int position = adapter.getDataList().indexOf(adapter.getItemByFeedId(adapter.clickedFeedId));
                    if(position >= 0) {
                        adapter.replace(position, resultData);
                    }
                } else {
                    LogUtil.i(TAG, "handleSpecifiedResult->not the same bbsId");
                }
            } else {
                LogUtil.i(TAG, "handleSpecifiedResult->dataList isEmpty or null");
            }
            // Cleared on every path, whatever came back, so the same click doesn't trigger another
            // refresh.
            adapter.clickedFeedId = -1;
        }

        /**
         * Adds the first returned message and marks the board read; an empty or null list changes
         * nothing.
         */
        private void handleAddResult(List<Message> dataList){
            if (dataList != null && !dataList.isEmpty()) {
                Message msg = dataList.get(0);
                adapter.add(msg);
                executeTask(TASK_TYPE_BATCH_ACKREAD);
            }
        }

        /**
         * Replaces the whole data set and, after an 800 ms delay, selects list position count
         * minus 1: with 8 messages that is position 7, while a single message gives 0 and no
         * scroll. An empty result only shows a toast.
         */
        private void handleInitResult(List<Message> dataList) {
            if (dataList != null && !dataList.isEmpty()) {
                adapter.setDataSet(dataList);
                restorePullUI(false);
                int selection = adapter.getCount();
                selection = selection > 0 ? (selection - 1) : 0;
                if (selection > 0) {
                    final int finalSelection = selection;
                    dataListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dataListView.setSelection(finalSelection);
                        }
                    }, 800);
                }
            } else {
                PromptUtil.showToastMessage(getResources().getString(R.string.uc_no_more_bbs_msg), false);
            }
        }

        /**
         * Keeps the row the user was looking at in place. Its offset is measured before the
         * insert, older messages go in at the front, and then the same row is selected at its new
         * position with that offset.
         */
        private void handleHistoryResult(List<Message> msgList) {
            Message showingItem = adapter.getFirstItem();
            Message preItem = null;
            final int insertPosition = msgList.size();
            if (insertPosition > 0) {
                preItem = msgList.get(0);
            }

            int headerCount = dataListView.getHeaderViewsCount();
            int firstVisiblePos = dataListView.getFirstVisiblePosition();
            final int paddingTop = getOffsetY(firstVisiblePos, showingItem, preItem);
            restorePullUI(false);
            adapter.insert(msgList, 0); // 更新数据集
            // The old first message now sits after the inserted ones and the header: 8 fetched
            // messages plus 1 header gives list position 9.
            final int showPosition = insertPosition + headerCount;
            showItem(showPosition, paddingTop); // 显示指定Item

            if (msgList.isEmpty()) {
                noDataCanLoad = true;
            }
        }

        /**
         * When position 0 is visible, child 0 is the loading header, so child 1, the first message
         * row, is measured instead; its top edge is the base offset.
         */
        private int getOffsetY(int firstVisiblePos, Message showingItem, Message preItem) {
            int offsetY = 0;
            View visibleItem = null;
            if (firstVisiblePos == 0) {
                visibleItem = dataListView.getChildAt(1);
            } else {
                visibleItem = dataListView.getChildAt(0);
            }
            if (visibleItem != null) {
                int top = visibleItem.getTop();
                offsetY = top;
                View timeLine = visibleItem.findViewById(R.id.common_time_line_view);
                // If that row shows its time line and the first fetched message falls on the same
                // day as the current first message, the time line's height and its top and bottom
                // margins are added to the offset.
                if (timeLine != null && timeLine.getVisibility() == View.VISIBLE && showingItem != null && preItem != null && DateUtil.isSameDayOfMillis(showingItem.timestamp, preItem.timestamp)) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) timeLine.getLayoutParams();
                    offsetY += (timeLine.getHeight() + params.topMargin + params.bottomMargin);
                }
            }
            return offsetY;
        }

        /**
         * Only history loads show the header and set historyLoading; all other task types leave
         * the UI as it is while they run.
         */
        private void showPullUI() {
            if (taskType == TASK_TYPE_HISTORY) {
                loadingBarView.setVisibility(View.VISIBLE);
                historyLoading = true;
            }
        }

        /**
         * Hides the header and clears historyLoading whatever the task type, so any finished or
         * cancelled task ends the loading state.
         */
        private void restorePullUI(boolean isRefresh) {
            loadingBarView.setVisibility(View.GONE);
            historyLoading = false;
        }
    }

}
