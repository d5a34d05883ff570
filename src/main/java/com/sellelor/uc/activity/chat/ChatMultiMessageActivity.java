/*
 * Shows the message records carried by a merged-forward message in a read-only chat list. onCreate
 * runs findViews, then initData, and initData depends on the fields findViews sets. findViews
 * reads the session and message from the intent extras and wires up the list, the adapter and a
 * ChatOperation in history mode. initData derives the sequence number, peer id and session-type
 * code from the message and starts a DataLoadTask on the shared thread pool. That task shows the
 * head loading bar while the request runs, then fills the adapter or shows a failure toast, and
 * scrolling keeps the date line on the day of the top visible message.
 */
package com.sellelor.uc.activity.chat;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.ChatRoomAdapter;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.VoiceModeBar;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.MessageForwardContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * 合并转发类型消息附带的消息记录查看
 */
@NBSInstrumented
public class ChatMultiMessageActivity extends BaseActivity implements View.OnClickListener,
        AbsListView.OnScrollListener, EarphoneModeController {
    protected static final String TAG = "ChatMultiMessageActivity";
    public NBSTraceUnit _nbs_trace;
    protected ListView msgListView;
    protected ChatRoomAdapter adapter;
    protected TextView memberCountTV;
    protected TextView chatTitleTV;
    protected View headLoadingBarView;
    protected View bottomLoadingBarView;
    protected CommonDateLineText dateLineBar;
    /**
     * Read from the intent extra extra_data in findViews and handed to ChatOperation; nothing else
     * in this class uses it.
     */
    protected ChatRoomSession chatSession;
    protected ChatOperation chatOperation;
    /**
     * The forwarded message from extra_msg_content; when it is null, initData starts no load and
     * the list stays empty.
     */
    private Message msg;
    private VoiceModeBar earphoneBar;
    private View earphoneIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and its end call comes after the views and data
        // load are set up, so the traced span covers both.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_multi_message);
        findViews();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    protected void findViews() {
        msgListView = (ListView) findViewById(R.id.chat_room_list_view);
        chatSession = (ChatRoomSession) getIntent().getSerializableExtra("extra_data");
        msg = (Message) getIntent().getSerializableExtra("extra_msg_content");

        chatTitleTV = (TextView) findViewById(R.id.common_chat_title_tv);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        headLoadingBarView = findViewById(R.id.progress);
        // Inflated with a null parent, so the layout's root params are not applied; it is attached
        // below only as a list footer and starts hidden.
        bottomLoadingBarView = layoutInflater.inflate(R.layout.common_loading_progress, null, false);

        dateLineBar = (CommonDateLineText) findViewById(R.id.common_time_line_view);
        memberCountTV = (TextView) findViewById(R.id.common_chat_count_tv);

        View backBtn = findViewById(R.id.common_back_btn);
        backBtn.setOnClickListener(this);

        // The footer is added before setAdapter, which older Android versions require for header
        // and footer views.
        msgListView.addFooterView(bottomLoadingBarView);
        headLoadingBarView.setVisibility(View.GONE);
        bottomLoadingBarView.setVisibility(View.GONE);

        // Starts with no data set; DataLoadTask supplies the messages once the request returns.
        adapter = new ChatRoomAdapter(this, null);
        msgListView.setAdapter(adapter);
        msgListView.setOnScrollListener(this);

        // Message clicks in the adapter are routed to this ChatOperation, which is put in history
        // mode and given the list as its parent.
        chatOperation = new ChatOperation(this, chatSession, null, adapter, this);
        chatOperation.setChatHistoryMode(true);
        chatOperation.setParent(msgListView);
        adapter.setMessageClickListener(chatOperation);

        earphoneBar = (VoiceModeBar) findViewById(R.id.common_earphone_bar);
        earphoneIV = findViewById(R.id.common_earphone_iv);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        // Only the back button is given this listener in findViews, and it behaves like the system
        // back key.
        if (id == R.id.common_back_btn) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateTopDate(firstVisibleItem);
    }

    /**
     * Timestamp of the message whose day the date line currently shows; it starts at 0 and is
     * replaced whenever the top message falls on another day.
     */
    private long topDateTime;

    // 注意该方法在onScroll方法中调用,更新滚动时的时间显示区域
    private void updateTopDate(int firstVisiblePosition) {
        Message message = adapter.getItem(firstVisiblePosition);
        // The adapter has no message at this position, so the date line is left unchanged.
        if (message == null) {
            LogUtil.w(TAG, "updateFirstItemTime->not found item at %d", firstVisiblePosition);
            return;
        }

        // The label is reformatted only when the day changes, so scrolling within one day does no
        // text work; e.g. if the top moves from a 09:00 message to a 17:00 one on the same day,
        // nothing changes, but a message on the next day updates both the label and topDateTime.
        if (!DateUtil.isSameDay(topDateTime, message.timestamp)) {
            topDateTime = message.timestamp;
            dateLineBar.setText(DateUtil.formatChatMsgTime(this, message.timestamp));
        }
    }

    protected void initData() {
        if (msg != null) {
            // The message content is cast to MessageForwardContent, and its title becomes the page
            // title.
            chatTitleTV.setText(((MessageForwardContent) msg.getChatContent()).getTitle());
            long seq = msg.seq;
            // Despite its name, this holds the session-type code sent as the third request
            // argument; a message that matches none of the checks keeps 0.
            long fromUserId = 0L;

            // 会话类型：0 单聊，1 群聊/会议，2 组织
            if (msg.isSingleChatMsg()) {
                fromUserId = 0L;
            } else if (msg.isGroupMsg() || msg.isConfChatMsg()) {
                fromUserId = 1L;
            } else if (msg.isOrgMsg()) {
                fromUserId = 2L;
            }
            // For a single chat the peer is whichever side is not the current user; e.g. a message
            // from 5 to 9 viewed by user 9 loads with peer 5, while viewed by user 5 it keeps peer
            // 9.
            long peerId = msg.to.userID;
            if (msg.isSingleChatMsg() && peerId == MyApplication.getInstance().getAppUserId()) {
                peerId = msg.from.userID;
            }

            // Arguments go in the order seq, peer id, session code, matching params[0], params[1]
            // and params[2] in doInBackground.
            new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, seq, peerId, fromUserId);
        }
    }

    /**
     * The head loading bar and the date line take turns: when one is shown the other is hidden.
     */
    protected void showHeadLoadingBar() {
        headLoadingBarView.setVisibility(View.VISIBLE);
        dateLineBar.setVisibility(View.GONE);
    }

    protected void hideHeadLoadingBar() {
        headLoadingBarView.setVisibility(View.GONE);
        dateLineBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateTitleBarEarphone(boolean showToast) {
        // Visibility follows the global earphone switch, showing the icon in earphone mode and
        // hiding it otherwise; the toast naming the now-active mode appears only when showToast is
        // true.
        if (Constants.CHATVOICE_EARPHONE_SWITCH) {
            earphoneIV.setVisibility(View.VISIBLE);
            if (showToast) {
                PromptUtil.showToastMessage(getString(R.string.chat_voice_switch_earphone_msg), this, false);
            }
        } else {
            earphoneIV.setVisibility(View.GONE);
            if (showToast) {
                PromptUtil.showToastMessage(getString(R.string.chat_voice_switch_speaker_msg), this, false);
            }
        }
    }

    @Override
    public VoiceModeBar getEarphoneBar() {
        return this.earphoneBar;
    }

    /**
     * As an inner class it uses the activity's views and adapter directly; onPreExecute and
     * onPostExecute run on the main thread, and doInBackground runs on the pool.
     */
    class DataLoadTask extends AsyncTask<Long, Void, ReturnMessage> {
        @Override
        protected void onPreExecute() {
            showHeadLoadingBar();
        }

        @Override
        protected ReturnMessage doInBackground(Long... params) {
            // Blocking request made off the main thread; its ReturnMessage goes unchanged to
            // onPostExecute.
            return UCClient.getInstance().requestMessagesBySeq(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            hideHeadLoadingBar();
            // The loading bar is hidden in both cases; on success the body is taken as the message
            // list and replaces the adapter's data.
            if (result.isSuccessFul()) {
                adapter.setDataSet((List<Message>) result.body);
            } else {
                PromptUtil.showToastMessage(getString(R.string.common_query_fail), false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each lifecycle override wraps its super call in trace calls, with the begin call before
     * super and the end call after it.
     */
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
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
