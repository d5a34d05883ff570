/*
 * Shows the messages of one board as a list: the latest page is loaded on open and scrolled to the
 * bottom, and older pages are prepended when the user stops scrolling with the top row showing.
 * Each server call runs as a DataLoadTask on a shared thread pool; doInBackground picks a
 * BBSManager call by task type, and handleResult applies the result to the adapter on the UI
 * thread. One receiver, registered in onCreate and unregistered in onDestroy, reloads, re-marks,
 * renames or appends items when a broadcast names this board's id. The flags isFirstRow,
 * historyLoading and noDataCanLoad, with the loading header, decide when a history request may
 * start. Tapping an image in a row opens a full-screen viewer that a tap closes again.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.common.FSBitmapDownloader;
import com.sellelor.external.common.FSDownloader;
import com.sellelor.external.touchgallery.TouchView.UrlTouchImageView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.adapter.BBSMsgListAdapter;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSInfo;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own listener for clicks, list scrolling, image taps and row long-presses, so
 * all of these callbacks share the fields below.
 */
@NBSInstrumented
public class BBSMsgListActivity extends BaseActivity
        implements View.OnClickListener, ImageClickListener, AbsListView.OnScrollListener,
        BBSMsgListAdapter.OnLongClickListener {
    private static final String TAG = "BBSMsgListActivity";
    public NBSTraceUnit _nbs_trace;
    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvNum;
    private RelativeLayout rlMyTask;
    private ListView dataListView;
    private LinearLayout bottomMenu;
    private TextView bbsTV;
    private TextView taskTV;
    private BBSMsgListAdapter adapter;
    private FSDownloader downloader;
    private UrlTouchImageView imageView;
    /**
     * Holds this activity as a Context and is set in onCreate before initView, because
     * addLoadingPBar already inflates with it.
     */
    private Context instance;
    /**
     * True while list position 0, the loading header, is the first visible position. onScroll
     * updates it on every scroll callback and onScrollStateChanged reads it.
     */
    private boolean isFirstRow;
    /**
     * Guards against a second history request while one is pending. showPullUI and
     * onScrollStateChanged set it, and restorePullUI clears it.
     */
    private boolean historyLoading;
    private View loadingBarView;
    /**
     * Assigned only in handleHistoryResult and never reset in this class, so after one empty
     * history page, scrolling to the top no longer shows the bar or requests data.
     */
    private boolean noDataCanLoad; //标志是否拉取到最后的数据没有需要继续拉取的数据
    private BroadcastReceiver receiver;
    /**
     * Comes from the "extra_bbs_board_id" extra and defaults to 0 when it is absent. Every request
     * and every broadcast check compares against it.
     */
    private int bbsBoardId;
    private String bbsBoardName;
    private String bbsCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_msg_list);
        this.instance = this;
        initView();
        initListener();
        registReceiver();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();

    }

    /**
     * Looks up the views, adds the loading header and may hide the bottom menu from the user's
     * config. It must run before initListener, which dereferences these fields.
     */
    private void initView() {
        dataListView = (ListView) this.findViewById(R.id.bbs_msg_listview);
        imageView = (UrlTouchImageView) this.findViewById(R.id.imageViewer);
        // The viewer starts hidden on a black background. onImageClick shows it and its own click
        // listener hides it again.
        imageView.setBackgroundColor(getResources().getColor(R.color.black));
        imageView.setVisibility(View.GONE);
        ivBack = (ImageView) this.findViewById(R.id.iv_back);
        tvTitle = (TextView) this.findViewById(R.id.tv_title);
        tvNum = (TextView) this.findViewById(R.id.tv_num);
        rlMyTask = (RelativeLayout) this.findViewById(R.id.rl_my_task);

        bbsTV = (TextView) this.findViewById(R.id.bbs_msg_list_bbs_tv);
        taskTV = (TextView) this.findViewById(R.id.bbs_msg_list_task_tv);
        bottomMenu = (LinearLayout) this.findViewById(R.id.bottom_menu);
        bbsTV.setOnClickListener(this);
        taskTV.setOnClickListener(this);

        // The header is added here, before initListener calls setAdapter, because on older Android
        // versions a header could only be added before the adapter was set.
        addLoadingPBar();

        UserInfo user = MyApplication.getInstance().getUserInfo();
        // The menu is hidden only when a user and a config both exist and the config refuses task
        // posts. If either is null the menu stays visible, unless initData hides it.
        if (user != null && user.config != null && !user.config.canReceiveTaskBBS()) {
            bottomMenu.setVisibility(View.GONE);
        }
    }

    private void initListener() {
        ivBack.setOnClickListener(this);
        rlMyTask.setOnClickListener(this);
        // Starts with no data; handleInitResult later fills it through setDataSet.
        adapter = new BBSMsgListAdapter(instance, null);
        dataListView.setAdapter(adapter);
        dataListView.setOnScrollListener(this);//该方法在onStart方法前面执行
        adapter.setOnLongClickListener(this);
        // Reverses onImageClick by hiding the viewer and leaving full-screen mode.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                imageView.setVisibility(View.GONE);
                cancelFullScreen();
                NBSActionInstrumentation.onClickEventExit();

            }
        });
    }

    /**
     * Registers the same receiver for seven actions with one filter URL. onDestroy unregisters it,
     * so broadcasts stop once the screen is gone.
     */
    private void registReceiver() {
        receiver = new BBSBroadCastReceiver();
        String filterUrl = "gnet://com.sellelor.uc/message/" + Constants.SESSION_TYPE_APPLY + "/10488557";
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.newmsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.bbsAckMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.bbsBoardEditMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.bbsDelMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.bbsTaskAddMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.bbsTaskReplyUpdateMsg", filterUrl);
        BroadcastUtil.registerNewMsgReceiver(instance, receiver, "com.sellelor.uc.action.bbsDestroyMsg", filterUrl);
    }

    /**
     * Reads the board id, name and feed category from the launching intent, sets the title and
     * starts the first page load.
     */
    private void initData() {

        Intent intent = getIntent();
        bbsBoardId = intent.getIntExtra("extra_bbs_board_id", 0);
        bbsBoardName = intent.getStringExtra("extra_bbs_board_name");
        bbsCategory = intent.getStringExtra("extra_bbs_feed_type");
        tvTitle.setText(bbsBoardName);
        // Both branches hide the bottom menu, so it stays visible only when the category is
        // neither "bbs" nor "task", for example null when the extra is missing.
        if ("bbs".equals(bbsCategory)) {
            bottomMenu.setVisibility(View.GONE);
        } else if ("task".equals(bbsCategory)) {
            bottomMenu.setVisibility(View.GONE);
        }
        // Its success path also chains a batch read-ack for the whole board.
        executeTask(DataLoadTask.TASK_TYPE_INIT);
    }

    /**
     * Called from the board-edit broadcast; it keeps the field and the title text in step.
     */
    private void updateBoardName(String boardName) {
        bbsBoardName = boardName;
        tvTitle.setText(bbsBoardName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
        // Only the receiver is released here; tasks already queued still call handleResult when
        // they finish.
        BroadcastUtil.unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.rl_my_task) {
            Intent intent = new Intent(this, BBSMyTaskListActivity.class);
            intent.putExtra("extra_bbs_board_id", bbsBoardId);
            intent.putExtra("extra_bbs_board_name", getString(R.string.uc_bbs_task_my_task));
            intent.putExtra("extra_bbs_feed_type", "task");
            startActivity(intent);
        } else if (id == R.id.bbs_msg_list_bbs_tv) {
            Intent intent = new Intent(this, FeedListActivity.class);
            intent.putExtra("extra_bbs_board_id", bbsBoardId);
            intent.putExtra("extra_bbs_board_name", getString(R.string.uc_bbs_title));
            intent.putExtra("extra_bbs_feed_type", "bbs");
            startActivity(intent);
        } else if (id == R.id.bbs_msg_list_task_tv) {
            Intent intent = new Intent(this, FeedListActivity.class);
            intent.putExtra("extra_bbs_board_id", bbsBoardId);
            intent.putExtra("extra_bbs_board_name", getString(R.string.uc_bbs_task_title));
            intent.putExtra("extra_bbs_feed_type", "task");
            startActivity(intent);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    //业务相关
    private void addLoadingPBar() {
        // Inflated without a parent and kept GONE until a pull at the top or a history task shows
        // it.
        loadingBarView = LayoutInflater.from(instance).inflate(R.layout.common_loading_progress, null);
        loadingBarView.setVisibility(View.GONE);
        dataListView.addHeaderView(loadingBarView);
        dataListView.setHeaderDividersEnabled(false);
    }

    //业务相关
    @Override
    public void onLongClick(int bbsId) {
        List<Integer> menuIdList = new ArrayList<Integer>(1);
        menuIdList.add(Integer.valueOf(R.string.msg_del_menu_title));
        PromptUtil.showMsgMenu(null, menuIdList, instance, new MenuClickListener(bbsId), false);
    }

    //业务相关
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Position 0 is the header, so this is true whenever the header is at least partly on
        // screen.
        if (firstVisibleItem == 0) {
            isFirstRow = true;
        } else {
            isFirstRow = false;
        }
    }

    //业务相关
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int oldScrollState = adapter.scrollState;
        adapter.scrollState = scrollState;
        if (adapter.useCache && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            int start = dataListView.getFirstVisiblePosition();
            int end = dataListView.getLastVisiblePosition();
            // List positions count the header while adapter indexes do not, so the first visible
            // position is moved back by one. Example: list position 3 becomes adapter index 2, and
            // position 0, the header, becomes -1 and is clamped to 0.
            --start;
            if (start < 0) {
                start = 0;
            }
            // The end index is only clamped. Example: with 10 items and last visible list position
            // 10, end becomes 9.
            if (end >= adapter.getCount()) {
                end = adapter.getCount() - 1;
            }
            for (int i = start; i <= end; i++) {
                adapter.getView(i, adapter.link[i], null);
            }
        }
        if (isFirstRow && !noDataCanLoad) {
            loadingBarView.setVisibility(View.VISIBLE);
            // The request goes out only when the list is idle and no history task is pending, so a
            // fling through the top starts at most one load.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !historyLoading) {
                Message msg = adapter.getFirstItem();
                long feedId = BBSUtil.getFeedIDByMsg(msg);
                LogUtil.d(TAG, "onScrollStateChanged-> first msg = %s", msg);
                // Without a positive feed id on the first item there is no end id to page from.
                // Nothing is requested, the bar is hidden, and the next idle scroll at the top
                // tries again.
                if (feedId > 0) {
                    executeTask(DataLoadTask.TASK_TYPE_HISTORY, feedId);
                    historyLoading = true;
                } else {
                    LogUtil.w(TAG, "onScrollStateChanged->not found bbsId by msg: %s", feedId);
                    loadingBarView.setVisibility(View.GONE);

                }
            }
        }

    }

    @Override
    public void onImageClick(String url) {
        // The downloader is created once, on the first image tap, with its size limit from
        // DeviceUtil.getMemorySizeOfApp given a 0.1 factor, and is reused for later taps.
        if (downloader == null) {
            downloader = new FSBitmapDownloader();
            downloader.updateMaxFileSize(DeviceUtil.getMemorySizeOfApp(instance, 0.1f));
        }
        if (downloader != null) {
            imageView.setDownloader(downloader);
        }
        imageView.setUrl(url, 1);
        imageView.setVisibility(View.VISIBLE);
        setFullScreen();
    }

    //长按菜单点击处理
    private class MenuClickListener implements OnMenuClickListener {
        int bbsId;

        public MenuClickListener(int bbsId) {
            this.bbsId = bbsId;
        }

        @Override
        public void onClick(Dialog dialog, int menuId) {
            if (menuId == R.string.msg_del_menu_title) {
                executeTask(DataLoadTask.TASK_TYPE_DELETE_MSG, bbsId);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    //异步任务相关
    private class DataLoadTask extends AsyncTask<Object, Integer, ReturnMessage> {
        public static final int TASK_TYPE_INIT = 1;
        public static final int TASK_TYPE_HISTORY = 2;
        public static final int TASK_TYPE_BATCH_ACKREAD = 3;
        public static final int TASK_TYPE_TODO_COUNT = 4;
        public static final int TASK_TYPE_DELETE_MSG = 5;
        private int taskType;

        /**
         * @param taskType
         * @see #TASK_TYPE_INIT, #TASK_TYPE_HISTORY
         */
        public DataLoadTask(int taskType) {
            this.taskType = taskType;
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm;
            int bbsId;
            switch (taskType) {
                case TASK_TYPE_INIT:
                    // The first page asks for 12 messages with both ids 0. A history page passes
                    // the first shown item's feed id as the end id, with the same page size.
                    rm = BBSManager.getInstance().getBBSMsgList(bbsBoardId, 0L, 0L, 12);
                    break;
                case TASK_TYPE_HISTORY:
                    long endId = (Long) params[0];
                    rm = BBSManager.getInstance().getBBSMsgList(bbsBoardId, 0L, endId, 12);
                    break;
                case TASK_TYPE_BATCH_ACKREAD:
                    rm = BBSManager.getInstance().batchAckRead(bbsBoardId);
                    break;
                case TASK_TYPE_TODO_COUNT:
                    rm = BBSManager.getInstance().getTaskTodoCount(bbsBoardId);
                    break;
                case TASK_TYPE_DELETE_MSG:
                    bbsId = (Integer) params[0];
                    rm = BBSManager.getInstance().deleteBBSMsg(bbsId, true);
                    break;
                default:
                    LogUtil.e(TAG, "DataLoadTask->doInBackground->unknown taskType: %d", taskType);
                    // An unrecognised type is not sent to the server; it returns a ReturnMessage
                    // built with -1.
                    rm = new ReturnMessage(-1);
                    break;
            }

            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            removeTask(this);
            handleResult(rm);
            super.onPostExecute(rm);
        }

        @Override
        protected void onPreExecute() {
            addTask(this);
            showPullUI();
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            removeTask(this);
            restorePullUI(false);

            super.onCancelled();
        }

        /**
         * Success is dispatched by task type. Any failure logs the code, passes it to ErrorHandler
         * with a null third argument, and hides the bar, so a history load can be retried.
         */
        private void handleResult(ReturnMessage rm) {
            if (adapter == null) {
                LogUtil.w(TAG, "handleResult->invalid adapter null, maybe activity has beem destroyed");
                return;
            }
            if (rm.isSuccessFul()) {
                List<Message> dataList;
                switch (taskType) {
                    case TASK_TYPE_INIT://初始数据加载
                        dataList = (List<Message>) rm.body;
                        handleInitResult(dataList);
                        executeTask(DataLoadTask.TASK_TYPE_BATCH_ACKREAD);
                        break;
                    case TASK_TYPE_HISTORY:
                        dataList = (List<Message>) rm.body;
                        handleHistoryResult(dataList);
                        break;
                    case TASK_TYPE_BATCH_ACKREAD://批量已读操作
                        LogUtil.i(TAG, "hanldeResult->batch ack read success, boardId = %d", bbsBoardId);
                        break;
                    case TASK_TYPE_TODO_COUNT:
                        int unreadCount = (Integer) rm.body;
                        handleTaskTodoCount(unreadCount);
                        break;
                    case TASK_TYPE_DELETE_MSG:
                        // The id of the row to remove comes from the response body, not from the
                        // task's params, and is looked up in the adapter before removal.
                        int bbsId = (Integer) rm.body;
                        Message msg = adapter.getItemByBBSId(bbsId);
                        adapter.remove(msg);
                        break;
                    default:
                        restorePullUI(false);
                }
            } else {
                LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rm.errorCode);
                ErrorHandler.handleBBSMsgErrorCode(instance, rm.errorCode, null);
                restorePullUI(false);
            }
        }

        /**
         * Sets the to-do badge. A count of 0 or less makes it INVISIBLE, which keeps its layout
         * space. A count from 1 to 99 shows the number at size 11, and a larger count such as 150
         * shows "99+" at size 9.
         */
        private void handleTaskTodoCount(int unreadCount) {
            if (unreadCount <= 0) {
                tvNum.setVisibility(View.INVISIBLE);
            } else {
                tvNum.setVisibility(View.VISIBLE);
                if (unreadCount > 99) {
                    tvNum.setText("99+");
                    tvNum.setTextSize(9);
                } else {
                    tvNum.setText(String.valueOf(unreadCount));
                    tvNum.setTextSize(11);
                }

            }
        }

        //处理初始获取数据业务层返回结果
        private void handleInitResult(List<Message> dataList) {
            if (dataList != null && !dataList.isEmpty()) {
                adapter.setDataSet(dataList);
                restorePullUI(false);
                // 滚动到该页面的最底部
                int lastPosition = 0;
                int commonCount = adapter.getCount();
                if (commonCount > 0) {
                    lastPosition = commonCount - 1;
                }

                // Example: 12 messages and 1 header give lastPosition 11 and select list position
                // 12. With a single message lastPosition is 0 and no scroll is posted. The same
                // selection is posted again at 500, 1000 and 1500 ms.
                if (lastPosition > 0) {
                    final int selectPosition = lastPosition + dataListView.getHeaderViewsCount();
                    for (int i = 1; i <= 3; i++) {
                        dataListView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                dataListView.setSelection(selectPosition);
                            }
                        }, i * 500);
                    }
                }
            } else {
                PromptUtil.showToastMessage(getResources().getString(R.string.uc_no_more_bbs_msg), false);
            }
        }

        //处理下拉获取更多数据业务层返回结果
        private void handleHistoryResult(List<Message> msgList) {
            Message showingItem = adapter.getFirstItem();
            Message preItem = null;
            int showingPosition = msgList.size();
            if (showingPosition > 0) {
                preItem = msgList.get(0);

            }
            int headerCount = dataListView.getHeaderViewsCount();
            int firstVisiblePos = dataListView.getFirstVisiblePosition();

            int offsetY = getOffsetY(firstVisiblePos, showingItem, preItem);
            // The offset is measured before the insert, because after it the child views show
            // different rows.
            restorePullUI(false);
            // 插入数据到adapter
            adapter.insert(msgList, 0);
            // 使ListView显示到原来屏幕上指定的位置
            showItem(showingPosition + headerCount, offsetY);
            // 标识为已经到尽头了，不需要继续拉取数据
            if (msgList.isEmpty()) {
                noDataCanLoad = true;
            }
        }

        /**
         * Returns the pixel top of the first visible message row, taking child 1 when the header
         * is child 0. When that row's time separator is visible and the old first item and the
         * first fetched item fall on the same day, it adds the separator's height and margins.
         * Example: top -20, height 30 and margins 5 and 5 give 20. The separator's layout params
         * must be MarginLayoutParams for the cast to succeed.
         */
        private int getOffsetY(int firstVisiblePos, Message showingItem, Message preItem) {
            int offsetY = 0;
            View firstVisibleItem;
            if (firstVisiblePos == 0) {
                firstVisibleItem = dataListView.getChildAt(1);
            } else {
                firstVisibleItem = dataListView.getChildAt(0);
            }
            if (firstVisibleItem != null) {
                offsetY = firstVisibleItem.getTop();
                View timeView = firstVisibleItem.findViewById(R.id.common_time_line_view);
                if (timeView != null && timeView.getVisibility() == View.VISIBLE) {
                    if (showingItem != null && preItem != null
                            && DateUtil.isSameDayOfMillis(showingItem.timestamp, preItem.timestamp)) {
                        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) timeView.getLayoutParams();
                        offsetY += timeView.getHeight() + param.topMargin + param.bottomMargin;
                    }
                }
            }

            return offsetY;
        }

        //显示滑动获取数据UI
        private void showPullUI() {
            if (taskType == TASK_TYPE_HISTORY) {
                loadingBarView.setVisibility(View.VISIBLE);
                historyLoading = true;
            }
        }

        //隐藏滑动获取数据UI
        private void restorePullUI(boolean refreshSuccess) {
            loadingBarView.setVisibility(View.GONE);
            historyLoading = false;
        }
    }

    //定位到指定的位置
    private void showItem(int whichItem, int whichHeight) {
        if (dataListView != null) {
            dataListView.setSelectionFromTop(whichItem, whichHeight);
            LogUtil.i(TAG, "showItem->position = %d, offsetY = %d", whichItem, whichHeight);
        }
    }

    //业务相关
    @NBSInstrumented
    private class BBSBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.i(TAG, "onReceive->action = %s", intent.getAction());
            // 接收到新消息，重新刷新消息列表
            if ("com.sellelor.uc.action.newmsg".equalsIgnoreCase(intent.getAction())) {
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
                // A new OA message for this board reloads the first page, replacing the whole
                // list, and the reload also acks the board as read.
                if (boardId == bbsBoardId && msg.protocolid == APIMessageId.OA.getValue() && msg.content instanceof APIOAContent) {
                    executeTask(DataLoadTask.TASK_TYPE_INIT);
                    LogUtil.i(TAG, "onReceive->add new msg to bbs ui: %s", msg);
                }
            } else if ("com.sellelor.uc.action.bbsAckMsg".equalsIgnoreCase(intent.getAction())) {
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
                if (boardId == bbsBoardId && msg.protocolid == APIMessageId.Customized.getValue()) {
                    long bbsId = BBSUtil.getFeedIDByMsg(msg);
                    // Only a row already loaded in the adapter can be updated. The state is
                    // changed in place and notifyDataSetChanged redraws it.
                    Message bbsMsg = adapter.getItemByFeedId(bbsId);
                    if (bbsMsg != null) {
                        // 已读状态
                        bbsMsg.state = 4;
                        adapter.notifyDataSetChanged();
                        LogUtil.i(TAG, "onReceive->update msg state read: %s", bbsMsg);
                    } else {
                        LogUtil.i(TAG, "onReceive->not found msg by bbsID = %d", bbsId);
                    }
                }
            } else if ("com.sellelor.uc.action.bbsTaskReplyUpdateMsg".equalsIgnoreCase(intent.getAction())) {
                // 此列表不处理回复更新
            } else if ("com.sellelor.uc.action.bbsBoardEditMsg".equalsIgnoreCase(intent.getAction())) {
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
                // The title changes only when the message carries a non-empty "board_name"
                // property.
                if (boardId == bbsBoardId && msg.protocolid == APIMessageId.Customized.getValue()) {
                    // update board name
                    String boardName = BBSUtil.getPropertyByMsg(msg, "board_name");
                    if (!TextUtils.isEmpty(boardName)) {
                        updateBoardName(boardName);
                        LogUtil.i(TAG, "onReceive->update boardname: %s", boardName);
                    } else {
                        LogUtil.w(TAG, "onReceive->Invalid boardname empty");
                    }


                }


            } else if ("com.sellelor.uc.action.bbsDestroyMsg".equalsIgnoreCase(intent.getAction())) {

                Message msg = (Message) intent.getSerializableExtra("extra_message");
                int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
                // Unlike the other branches, no protocol or content type is checked here; a
                // matching board id alone triggers a full reload.
                if (boardId == bbsBoardId) {
                    executeTask(DataLoadTask.TASK_TYPE_INIT);
                }
            } else if ("com.sellelor.uc.action.bbsDelMsg".equalsIgnoreCase(intent.getAction())) {
                // 此列表不处理删除广播
            } else if ("com.sellelor.uc.action.bbsTaskAddMsg".equalsIgnoreCase(intent.getAction())) {
                Message msg = (Message) intent.getSerializableExtra("extra_message");
                int boardId = BBSUtil.getBBSBoardIDByMsg(msg);
                // Builds one row from the JSON in data3. feed_id also fills id, the row is
                // appended and shown at the bottom, and the board is acked as read. Any exception,
                // including a JSON parse failure, is logged and the row is dropped.
                if (boardId == bbsBoardId && msg.content instanceof APICustomizedContent) {
                    APICustomizedContent content = (APICustomizedContent) msg.content;
                    if (!TextUtils.isEmpty(content.data3)) {
                        try {
                            JSONObject item = NBSJSONObjectInstrumentation.init(content.data3);
                            BBSInfo info = new BBSInfo();
                            info.board_id = item.optInt("board_id");
                            info.bbs_id = item.optInt("bbs_id");
                            info.feed_id = item.optInt("feed_id");
                            info.id = info.feed_id;
                            info.feed_type = item.optString("feed_type");
                            info.elements = item.optString("elements");

                            // 英文环境下将中文状态转换为英文
                            if (!TextUtils.isEmpty(info.elements)) {
                                String lang = DeviceUtil.getLanguage(BBSMsgListActivity.this);
                                if ("en".equals(lang)) {
                                    String[] state = MyApplication.getInstance().getResources().getStringArray(R.array.bbs_state_zh);
                                    String[] stateEn = MyApplication.getInstance().getResources().getStringArray(R.array.bbs_state_en);
                                    if (state != null && stateEn != null) {
                                        for (int i = 0; i < state.length; i++) {
                                            // Each Chinese state wrapped in the comment markers is
                                            // replaced with the English entry at the same index,
                                            // so the two string arrays must stay in the same
                                            // order.
                                            if (info.elements.contains("<!--{{-->" + state[i] + "<!--}}-->")) {
                                                info.elements = info.elements.replace("<!--{{-->" + state[i] + "<!--}}-->", "<!--{{-->" + stateEn[i] + "<!--}}-->");
                                            }
                                        }
                                    }
                                }
                                // This wrapping applies in every language, not only after the
                                // English swap, whenever elements is non-empty.
                                info.elements = "<html><body style='margin:0;'>" + info.elements + "</body></html>";
                            }

                            info.detailAuth = item.optInt("detailAuth");
                            info.detailURL = item.optString("detailURL");
                            info.customizedData = item.optString("customizedData");
                            BBSUtil.buildCommentEnableValue(info);
                            Message m = BBSUtil.buildBBSMessage(info);
                            adapter.add(m);
                            dataListView.setSelection(adapter.getCount() - 1);
                            executeTask(DataLoadTask.TASK_TYPE_BATCH_ACKREAD);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "onReceive->handle task add msg failure: %s", e);
                        }


                    }
                }

            }
        }
    }

    /**
     * Creates a new task on every call and runs it on the shared pool rather than the serial
     * default, so several tasks can run at once. args become doInBackground's params.
     */
    private void executeTask(int taskType, Object... args) {
        new DataLoadTask(taskType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, args);
    }

    /**
     * This override and the lifecycle overrides below it add no behaviour of their own; they only
     * wrap the super calls with instrumentation hooks.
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

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());

        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();

    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());

        super.onStop();
    }
}
