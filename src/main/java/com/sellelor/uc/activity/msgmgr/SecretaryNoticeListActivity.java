/*
 * Shows a list of group chats, one row per group ID passed in the launching intent, each row with
 * the group's last message, name and avatar. onCreate looks up the views and reads the intent
 * extras, which also clears the unread count of the notice session. It then attaches a
 * SessionMsgAdapter and starts DataLoadTask on the shared thread pool. The task builds SessionInfo
 * entries in the background and hands them to the adapter on the UI thread. Tapping a row opens
 * that group's chat, and the back button cancels a running load before leaving.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.SessionMsgAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

/**
 * 群秘书通知列表Activity
 */
@NBSInstrumented
public class SecretaryNoticeListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * 日志标识.
     */
    public static final String TAG = "SecretaryNoticeListActivity";

    /**
     * 上下文实例
     */
    private Context instance;

    /**
     * 页面标题textview
     */
    private TextView titleTV;

    /**
     * 返回按钮
     */
    private ImageView backBtn;

    /**
     * 群秘书通知列表
     */
    private ListView notifyLV;

    /**
     * 群秘书通知列表适配器
     */
    private SessionMsgAdapter notifyAdapter;

    /**
     * 当前正在执行的任务
     */
    private DataLoadTask curLoadTask;

    /**
     * 通知对应的会话ID
     */
    private long chatSessionID;

    /**
     * 群ID列表
     */
    private List<Integer> grpIdList;

    /**
     * session info列表
     */
    private List<SessionInfo> sessionInfos;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_secretary_notice_list);
        instance = this;

        // The order matters: initView must run first because initData attaches the adapter to
        // notifyLV, and processExtraData must fill grpIdList before initData starts the task that
        // iterates it.
        initView();
        processExtraData();
        initData();
    }

    public void initView() {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        notifyLV = (ListView) findViewById(R.id.msg_secretary_notice_list_list_view);

        titleTV.setText(R.string.project_team_secretary_notice);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
    }

    /**
     * 处理界面数据
     */
    private void processExtraData() {
        // A missing extra gives 0, and that value is still passed to clearNewMsgNum.
        chatSessionID = getIntent().getLongExtra("extra_session_id", 0);
        SessionMgr.getInstance().clearNewMsgNum(chatSessionID);

        // The intent must carry the extra_group_id list, because its size is read on the next line
        // and the background task iterates it.
        grpIdList = getIntent().getIntegerArrayListExtra("extra_group_id");
        // The capacity is only a sizing hint, since the task adds an entry only for groups whose
        // info query succeeds.
        sessionInfos = new ArrayList<SessionInfo>(grpIdList.size());
    }

    private void initData() {
        notifyAdapter = new SessionMsgAdapter(instance, R.layout.msg_session_item, notifyLV);
        notifyLV.setAdapter(notifyAdapter);
        notifyLV.setOnItemClickListener(this);

        // The task reference is not kept here; onPreExecute stores it in curLoadTask so that the
        // back button can cancel it.
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();

        // The adapter is cleared and set to null so that a load finishing after destruction finds
        // it null in onPostExecute and adds nothing.
        if(notifyAdapter != null) {
            notifyAdapter.clear();
            notifyAdapter = null;
        }
        notifyLV = null;
        instance = null;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        if (viewId == R.id.common_back_btn) {
            // Under AsyncTask rules, a cancelled task gets onCancelled instead of onPostExecute,
            // so no rows are added after leaving.
            if (curLoadTask != null) {
                curLoadTask.cancel(true);
            }
            super.onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void notifyAdapterToRefresh() {
        notifyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        LogUtil.d(TAG, "onItemClick->session item clicked, position = %d, id = %d", position, id);

        // This subtracts any header rows so that position indexes the adapter's data; with one
        // header view, a tap at list position 3 reads adapter item 2.
        position = position - notifyLV.getHeaderViewsCount();
        SessionInfo sInfo = notifyAdapter.getItem(position);
        if (sInfo == null) {
            LogUtil.d(TAG, "onItemClick->not found sessioninfo at position %d", position);
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // Opens the group chat using the session ID computed in the task, with the group name as
        // its title.
        ChatSessionHelper
                .startChat(instance, sInfo.getChatSessionID(), sInfo.getConversation(), sInfo.sessionTitle, sInfo.getChatJID(), null, false);
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Builds one SessionInfo per group ID off the UI thread and delivers the list to the adapter
     * on the UI thread.
     */
    class DataLoadTask extends AsyncTask<Void, Void, List<SessionInfo>> {
        Dialog pDialog;

        @Override
        protected List<SessionInfo> doInBackground(Void... params) {
            for(int id : grpIdList) {
                SessionInfo s = new SessionInfo();
                // The group chat session ID is derived from the group-chat session type and the
                // group ID; a failed last-message query only leaves lastMsg unset.
                long sessionId = Message.getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, id);
                ReturnMessage msgRm = AppFactory.getMessageDAO().queryLastMsg(sessionId);
                if (msgRm.isSuccessFul()) {
                    s.lastMsg = (Message)msgRm.body;
                }
                ReturnMessage grpRm = AppFactory.getDiscussionDAO().queryDisgrpInfo(id);
                // Only groups whose info query succeeds are added, so a group that has messages
                // but no stored group info gets no row.
                if (grpRm.isSuccessFul()) {
                    Discussion d = (Discussion) grpRm.body;
                    s.avatarUri = d.avatarUrl;
                    s.sessionTitle = d.name;
                    s.setChatSessionID(sessionId);
                    sessionInfos.add(s);
                }
            }
            // Returns the activity's own sessionInfos field, which was filled in place by the loop
            // above.
            return sessionInfos;
        }

        // this method is executed in UI thread
        @Override
        protected void onPostExecute(List<SessionInfo> result) {
            super.onPostExecute(result);
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }

            // 页面已销毁时适配器为空
            if (notifyAdapter != null) {
                // Appends the loaded sessions to the adapter only while the page is still alive.
                notifyAdapter.addAll(result);
            }
        }

        // this method is executed in UI thread
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Records the running task so that onClick can cancel it.
            curLoadTask = this;
        }
    }
}
