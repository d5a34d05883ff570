package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.ConfSummaryListActivity;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

/**
 * 会议纪要控件类
 */
@NBSInstrumented
public class ConfSummaryWidget extends LinearLayout implements View.OnClickListener {

    public static final String TAG = "ConfSummaryWidget";

    private TextView newMsgTV;
    private TextView lastMsgContentTV;
    private TextView msgTimeTV;

    private Conference conf;
    private SessionInfo sInfo;

    /**
     * 构造函数
     * @param context 上下文
     */
    public ConfSummaryWidget(Context context) {
        this(context, null);
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param attrs 属性集
     */
    public ConfSummaryWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LogUtil.i(TAG, "ConfSummaryWidget structure");
        // attachToRoot is true, so the layout's views become children of this LinearLayout and
        // initView can find them.
        LayoutInflater.from(context).inflate(R.layout.conf_detail_conf_summary, this, true);
        initView();
    }

    /**
     * 构造函数
     * @param context 上下文
     * @param attrs 属性集
     * @param defStyle 样式
     */
    public ConfSummaryWidget(Context context, AttributeSet attrs, int defStyle) {
        // Unlike the other constructors, this one neither inflates the layout nor calls initView.
        super(context, attrs, defStyle);
    }

    /**
     * 初始化视图组件
     */
    private void initView() {
        newMsgTV = (TextView) findViewById(R.id.conf_msg_summary_unread);
        lastMsgContentTV = (TextView) findViewById(R.id.conf_msg_summary_content);
        msgTimeTV = (TextView) findViewById(R.id.conf_msg_summary_time);
        // The whole widget acts as one click target.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Clicks before initContent(Conference) sets conf do nothing. This early return must still
        // call onClickEventExit to balance onClickEventEnter.
        if (conf == null) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }

        // Resetting the cached count makes later updateContent calls count unread messages from
        // zero.
        sInfo.newMsgNum = 0;
        // 将纪要消息标记为已读
        AppFactory.getMessageDAO().updateState(sInfo.getChatSessionID(), Constants.CONFMSG_TYPE_CONF_SUMMARY,
                4);
        Intent i = new Intent(v.getContext(), ConfSummaryListActivity.class);
        i.putExtra("extra_conference", conf);
        v.getContext().startActivity(i);
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 初始化内容
     * @param item
     */
    public void initContent(Conference item) {
        if (item != null) {
            this.conf = item;
            // eventID is cast to int, so only its low 32 bits enter the session id.
            long chatSessionID = Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int) item.eventID);
            // Loading runs off the main thread. Results reach the views through onProgressUpdate.
            new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, chatSessionID);
        }
    }

    /**
     * 初始化内容
     * @param lastMsg
     * @param newMsgNum
     */
    private void initContent(Message lastMsg, int newMsgNum) {
        if (lastMsg != null) {
            // sInfo is reused so updateContent can read the running unread count.
            if (this.sInfo == null) {
                this.sInfo = new SessionInfo(lastMsg);
            } else {
                this.sInfo.lastMsg = lastMsg;
            }
            this.sInfo.newMsgNum = newMsgNum;

            lastMsgContentTV.setText(sInfo.getLastMsgDesc());
            MsgHolder.setContentForNewNumTV(newMsgTV, newMsgNum, true);
            msgTimeTV.setText(DateUtil.formatMsgTime(getContext(), lastMsg.timestamp));
            this.setVisibility(View.VISIBLE);
        } else {
            // With no summary message the whole widget is hidden.
            this.setVisibility(View.GONE);
            LogUtil.w(TAG, "initContent->lastMsg is null");
        }
    }

    /**
     * 更新内容
     * @param lastMsg
     */
    public void updateContent(Message lastMsg) {
        if (lastMsg == null) {
            LogUtil.i(TAG, "updateContent->invalid param lastMsg null");
        } else {
            int newMsgNum = 0;
            if (sInfo != null) {
                newMsgNum = sInfo.newMsgNum;
            }
            // Only messages from others raise the badge. For example, 2 unread plus one incoming
            // gives 3, while one of the user's own messages keeps it at 2.
            if (!lastMsg.isFromMe()) {
                newMsgNum++;
            }
            initContent(lastMsg, newMsgNum);
        }
    }

    class DataLoadTask extends AsyncTask<Long, ReturnMessage, ReturnMessage> {

        @Override
        protected ReturnMessage doInBackground(Long... params) {
            ReturnMessage rm;
            if (params != null && params.length > 0) {
                long chatSessionID = params[0];
                rm = SessionMgr.getInstance().getMsgListFromLocal(chatSessionID, Constants.CONFMSG_TYPE_CONF_SUMMARY, 0,
                        0, 0, 1);
                // 统计未读消息数
                int[] msgStateCondition = {3};
                ReturnMessage countRm = SessionMgr.getInstance().getMsgCount(chatSessionID,
                        Constants.CONFMSG_TYPE_CONF_SUMMARY, 0, 0, msgStateCondition);
                // Both results are published so initContent runs on the main thread. The returned
                // value is not used, because onPostExecute is not overridden.
                publishProgress(rm, countRm);
            } else {
                LogUtil.e(TAG, "doInBackground->invalid param null");
                rm = new ReturnMessage(101);
            }
            return rm;
        }

        @Override
        protected void onProgressUpdate(ReturnMessage... values) {
            Message lastMsg = null;
            int newMsgNum = 0;
            // A failed message query hides the widget. A failed count alone just shows 0 unread.
            if (values != null && values.length >= 2) {
                if (values[0].isSuccessFul()) {
                    @SuppressWarnings("unchecked")
                    List<Message> msgList = (List<Message>) values[0].body;
                    if (msgList.size() > 0) {
                        lastMsg = msgList.get(0);
                    }
                }
                if (values[1].isSuccessFul() && values[1].body instanceof Integer) {
                    newMsgNum = ((Integer) values[1].body).intValue();
                }
            }
            initContent(lastMsg, newMsgNum);
            super.onProgressUpdate(values);
        }

    }
}
