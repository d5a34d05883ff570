/*
 * Shows the user's group-sent message history in a pull-to-refresh list, lets them play, view or
 * open entries, delete one or all, and start a new group send. DataLoadTask fetches pages in the
 * background from UCMessageClient. With end_time at 0 it replaces the adapter's data; otherwise it
 * appends the page fetched with the last row's seq as end_time. Long-press and the title-bar more
 * button both open a menu whose choice comes back through onClick(Dialog, int), which after a
 * confirmation runs DeleteGroupMsgTask. The paging fields and longClickPosition are shared between
 * the UI callbacks and these tasks, and are only assigned on the UI thread.
 */
package com.sellelor.uc.activity.groupsend;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.chat.ViewImageActivity;
import com.sellelor.uc.activity.chat.VoicePlayer;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromGroupSendMsg;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.rest.message.UCMessageClient;
import com.sellelor.uc.thrift.CloudFileContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Activity for the group-send history. The annotation belongs to the tracing instrumentation whose
 * calls also wrap onCreate, onKeyDown and the lifecycle callbacks near the end of the class.
 */
@NBSInstrumented
public class GroupMsgListActivity extends BaseActivity implements View.OnClickListener, OnMenuClickListener
{
    public NBSTraceUnit _nbs_trace;
    private TextView titleTV;
    private ImageView backBtn, moreIV;
    /**
     * titleLoading takes titleTV's place in the title bar while a page loads, and emptyView takes
     * the list's place when there are no messages.
     */
    private View emptyView, titleLoading;
    private PullToRefreshListView pullToRefreshListView;
    private Button sendBtn;

    /**
     * The tasks add to, remove from and clear adapter.getData() directly and then call
     * notifyDataSetChanged.
     */
    private GroupMsgListAdapter adapter;
    /**
     * Holds the last player created by playVoice; it stays null until a voice row is first tapped.
     */
    private VoicePlayer vPlayer;

    // 分页信息
    private long start_time = 0;
    /**
     * An end_time of 0 asks for the newest page and makes DataLoadTask replace the rows; a
     * positive value is the seq of the last loaded row and makes it append. start_time is only
     * ever assigned 0 in this class.
     */
    private long end_time = 0;

    //长按的位置
    private int longClickPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Tracing starts before super.onCreate and ends after initData, so view binding and the
        // first load request fall inside the measured span.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uc_group_send_list);
        findViews();
        // findViews must run first, because the task's onPreExecute runs at once on this thread
        // and touches titleLoading and titleTV.
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // 重新查询列表，刷新数据
        start_time = end_time = 0;
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * 绑定views
     */
    private void findViews()
    {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(getString(R.string.uc_group_msg_send_title));

        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        titleLoading = findViewById(R.id.common_loading_area);
        moreIV = (ImageView) findViewById(R.id.common_more_btn);
        moreIV.setOnClickListener(this);
        emptyView = findViewById(R.id.empty);
        sendBtn = (Button) findViewById(R.id.uc_group_send_btn);
        pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listview);
        adapter = new GroupMsgListAdapter(this);
        pullToRefreshListView.setAdapter(adapter);
        // 设置上拉更多，下拉刷新监听器
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pull-down always reloads from the top, so the list is replaced rather than
                // extended.
                start_time = end_time = 0;
                new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Pull-up pages from the bottom. With rows whose seqs are 900, 850 and 800, count
                // is 3 and lastIndex is 2, so end_time becomes 800 and the task appends whatever
                // the client returns for it.
                int count = adapter.getCount();
                int lastIndex = count - 1;
                if (lastIndex >= 0)
                {
                    end_time = adapter.getItem(lastIndex).seq;
                    new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }
                else
                {
                    // With no rows loaded there is no seq to page from, so the refresh indicator
                    // is just stopped.
                    pullToRefreshListView.onRefreshComplete();
                }
            }
        });

        backBtn.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        pullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // The ListView inside the pull-to-refresh widget may carry header rows, so the
                // adapter index is the click position minus the header count; the long-click
                // handler makes the same adjustment.
                int index = position - ((ListView)pullToRefreshListView.getRefreshableView()).getHeaderViewsCount();
                // Only view types 3, 4, 5 and 6 react to a tap; any other type falls through with
                // no action.
                int msgType = adapter.getItemViewType(index);
                Message message = adapter.getItem(index);
                // 语音消息
                if (msgType == 4)
                {
                    // While a clip is playing, the tapped message goes to that player's
                    // playOrPauseMessage instead of a second player being created.
                    if (vPlayer != null && vPlayer.isPlaying())
                    {
                        vPlayer.playOrPauseMessage(message);
                    }
                    else
                    {
                        playVoice(view, message);
                    }
                }
                // 图片消息
                else if (msgType == 3)
                {
                    showImageView(message, 0);
                }
                // 云文件消息
                else if(msgType == 5)
                {
                    // The cast assumes that type 5 rows carry a CloudFileContent as their chat
                    // content.
                    CloudFileUtil.previewCloudFileByMsgContent(GroupMsgListActivity.this,(CloudFileContent)message.getChatContent());
                }
                // 普通文件消息
                else if(msgType == 6)
                {
                    IntentUtil.showFileReceiveUI(GroupMsgListActivity.this,message);
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });

        pullToRefreshListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                int index = position - ((ListView)pullToRefreshListView.getRefreshableView()).getHeaderViewsCount();
                // Stored for onClick(Dialog, int), which only receives the menu id and needs this
                // to know which row to delete.
                longClickPosition = index;
                List<Integer> menuIdList = new ArrayList<Integer>(2);
                menuIdList.add(R.string.msg_del_menu_title);
                menuIdList.add(R.string.msg_cancel_menu_title);

                // This activity is passed as the menu listener, so the chosen entry arrives in
                // onClick(Dialog, int).
                PromptUtil.showMsgMenu(null, menuIdList, GroupMsgListActivity.this, GroupMsgListActivity.this, false);
                // Returning true consumes the long press, so the list does not also deliver it as
                // a normal item click.
                return true;
            }
        });
    }

    /**
     * 初始化，获取数据
     */
    private void initData()
    {
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    @Override
    public void onClick(View view)
    {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();

        if (id == R.id.common_back_btn)
        {
            onBackPressed();
        }
        else if (id == R.id.uc_group_send_btn)
        {
            Intent intent = new Intent(this, SelectContacterActivity.class);
            SelectFromGroupSendMsg con = new SelectFromGroupSendMsg();
            intent.putExtra("extra_select_from", con);
            // Integer.MAX_VALUE is passed as the member count limit, so no practical cap on
            // recipients is requested.
            intent.putExtra("extra_member_count_limit", Integer.MAX_VALUE);
            startActivity(intent);
        }
        else if(id == R.id.common_more_btn)
        {
            // The more button offers only clear-all and cancel. As with the long-press menu, the
            // result comes back through onClick(Dialog, int).
            List<Integer> menuIdList = new ArrayList<Integer>(2);
            menuIdList.add(R.string.uc_group_msg_clear_all);
            menuIdList.add(R.string.msg_cancel_menu_title);

            PromptUtil.showMsgMenu(null, menuIdList, this, this, false);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Handles entries from both menus. Each deleting choice first asks for confirmation, and the
     * cancel entry matches neither branch, so it only dismisses the menu.
     */
    @Override
    public void onClick(Dialog menuDlg, int menuId)
    {
        if(menuId == R.string.uc_group_msg_clear_all)
        {
            PromptUtil.showCustomAlertMessage(null, getString(R.string.uc_group_msg_clear_all_confirm), getString(R.string.common_confirm_btn_title), null, R.color.base_bg_red,
                    R.color.dialog_cancel_btn_color, this,
                    new DialogInterface.OnClickListener()
                    {
                        // A negative position makes DeleteGroupMsgTask leave seqList null, which
                        // it handles as deleting every message.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            //删除所有消息
                            new DeleteGroupMsgTask(-1).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    }, true);
        }
        else if(menuId == R.string.msg_del_menu_title)
        {
            //删除消息
            PromptUtil.showCustomAlertMessage(null, getString(R.string.uc_group_msg_clear_specified_confirm), getString(R.string.common_confirm_btn_title), null, R.color.base_bg_red,
                    R.color.dialog_cancel_btn_color, this,
                    new DialogInterface.OnClickListener()
                    {
                        // longClickPosition is read when the confirmation is accepted, and the
                        // task's constructor captures that row's seq right away on the UI thread.
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            //删除消息
                            new DeleteGroupMsgTask(longClickPosition).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);

                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    }, true);
        }
        // The menu is dismissed for every choice, including cancel, while any confirmation dialog
        // shown above stays open on its own.
        if(menuDlg != null && menuDlg.isShowing())
        {
            menuDlg.dismiss();
        }
    }

    /**
     * 展示图片
     *
     * @param message 消息对象
     */
    private void showImageView(Message message, int position)
    {
        Intent intent = new Intent(this, ViewImageActivity.class);
        intent.putExtra("extra_message", message);
        intent.putExtra("extra_clip_Msg_Flag", false);
        // The adapter's whole list goes into the application cache under extra_view_medialist
        // before ViewImageActivity starts; only the tapped message travels in the intent.
        MyApplication.getInstance().pushToCache("extra_view_medialist", adapter.getData());
        startActivity(intent);
    }

    /**
     * 播放语音消息
     */
    private void playVoice(View view, Message chatMsg)
    {
        // The new player is bound to the record view inside the tapped row and replaces any
        // earlier, non-playing player held in vPlayer.
        vPlayer = new VoicePlayer(this, null, chatMsg, view.findViewById(R.id.chat_record_msg_view));
        vPlayer.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only a player that is still playing is released here.
        if (vPlayer != null && vPlayer.isPlaying())
        {
            vPlayer.release(null);
        }
    }

    /**
     * Loads one page of group messages. Whether the result replaces or appends is decided by
     * end_time when onPostExecute runs, not when the task started.
     */
    class DataLoadTask extends AsyncTask<Void, Void, ReturnMessage>
    {
        @Override
        protected void onPreExecute()
        {
            titleLoading.setVisibility(View.VISIBLE);
            titleTV.setVisibility(View.GONE);
        }

        @Override
        protected ReturnMessage doInBackground(Void... params)
        {
            // start_time and end_time are read on the background thread at the moment the request
            // is made.
            return UCMessageClient.getInstance().queryGroupMsgList(12, start_time, end_time);
        }

        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            // The list, the more button and the title are restored first. The empty-first-page
            // branch below then hides the list and the button again.
            titleLoading.setVisibility(View.GONE);
            titleTV.setVisibility(View.VISIBLE);
            pullToRefreshListView.onRefreshComplete();
            pullToRefreshListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            moreIV.setVisibility(View.VISIBLE);
            if (result.isSuccessFul())
            {
                // A positive end_time means a pull-up: results are appended, and an empty page
                // only shows a no-more-messages toast while the current rows stay.
                if(end_time > 0)
                {
                    Collection<Message> messageList = (Collection<Message>)result.body;
                    if (messageList != null && !messageList.isEmpty())
                    {
                        adapter.getData().addAll(messageList);
                    }
                    else
                    {
                        PromptUtil.showToastMessage(getString(R.string.chat_no_more_msg), false);
                    }
                }
                else
                {
                    // First page: a non-empty result replaces the data, while an empty one swaps
                    // the list for emptyView and hides the more menu.
                    List<Message> messageList = (List<Message>)result.body;
                    if(messageList != null && !messageList.isEmpty())
                    {
                        adapter.setData(messageList);
                    }
                    else
                    {
                        pullToRefreshListView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        moreIV.setVisibility(View.GONE);
                    }
                }
                adapter.notifyDataSetChanged();
            }
            else
            {
                PromptUtil.showToastMessage(getString(R.string.common_query_fail), false);
            }
        }
    }

    /**
     * Deletes one message by seq, or all messages when built with a negative position, while a
     * progress dialog is shown.
     */
    class DeleteGroupMsgTask extends AsyncTask<Void,Void,ReturnMessage>
    {
        private Dialog dialog;

        private long[] seqList;

        private int position;

        /**
         * The seq is taken from the adapter now, so the later check in onPostExecute can tell
         * whether the row at position is still the same message.
         */
        public DeleteGroupMsgTask(int delPosition)
        {
            position = delPosition;
            if(delPosition >= 0)
            {
                Message message = adapter.getItem(delPosition);
                seqList = new long[1];
                seqList[0] = message.seq;
            }
        }

        @Override
        protected void onPreExecute()
        {
            dialog = PromptUtil.showProgressMessage(getString(R.string.common_deleting_msg),GroupMsgListActivity.this,null);
        }

        @Override
        protected ReturnMessage doInBackground(Void... params)
        {
            // seqList is a one-element array for a single delete and null for delete-all.
            return UCMessageClient.getInstance().deleteGroupMsg(seqList);
        }

        @Override
        protected void onPostExecute(ReturnMessage returnMessage)
        {
            if(dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            if(returnMessage.isSuccessFul())
            {
                // Delete-all succeeded: local rows are cleared and the empty view replaces the
                // list.
                if(seqList == null)
                {
                    adapter.getData().clear();
                    adapter.notifyDataSetChanged();
                    pullToRefreshListView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    moreIV.setVisibility(View.GONE);
                }
                else
                {
                    Message message = adapter.getItem(position);
                    // Example: deleting seq 850 at position 1. If a refresh meanwhile put seq 870
                    // at position 1, the seqs differ and no row is removed locally.
                    if(seqList[0] == message.seq)
                    {
                        adapter.getData().remove(position);
                        adapter.notifyDataSetChanged();
                        // Removing the last row switches to the same empty state that delete-all
                        // shows.
                        if(adapter.getCount() <= 0)
                        {
                            pullToRefreshListView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            moreIV.setVisibility(View.GONE);
                        }
                    }
                }
            }
            else
            {
                PromptUtil.showToastMessage(getString(R.string.meeting_record_delete_failure), false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Reports the key press to the tracing library, then keeps the default handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onRestart()
    {
        // Each remaining lifecycle callback wraps its super call in begin and end tracing calls
        // without changing the default behaviour.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
