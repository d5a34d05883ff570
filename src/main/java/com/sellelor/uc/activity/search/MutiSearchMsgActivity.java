/*
 * Shows, page by page, the messages in one conversation that match a search keyword. onCreate
 * looks up the views, then initData reads the SessionInfo and SearchFrom extras, sets the title
 * and match-count header, builds a SearchAdapter and requests the first page. Each queryData call
 * advances the shared page counter, asks the server on a pool thread and appends the returned
 * records to the adapter. The scroll callbacks set isLastRow, and together with the loading flag
 * it decides when the next page is fetched. Tapping a row opens the chat history for that message
 * with the keyword.
 */
package com.sellelor.uc.activity.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.chat.ChatHistoryActivity;
import com.sellelor.uc.activity.contact.ContacterTask;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 搜索群消息更多
 * 
 */
@NBSInstrumented
public class MutiSearchMsgActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener
{
    public NBSTraceUnit _nbs_trace;
    
    private final String TAG = "MutiSearchMsgActivity";
    
    private ListView listview;
    private SearchAdapter adapter;
    /**
     * Last page number requested. It starts at 0, so the first queryData asks for page 1. It is
     * stepped back when a page fails or comes back empty, so the next scroll asks for the same
     * page again.
     */
    private int page;
    private ImageView backIV;
    private TextView titleTV;
    private TextView contentTV;
    /**
     * Conversation being searched. Its lastMsg picks the group type and recipient ID sent to the
     * server, and its sessionTitle is copied onto each tapped result.
     */
    private SessionInfo info;
    private SearchFrom searchFrom;
    /**
     * True while a page request is in flight, so idle scroll events do not start a second one.
     */
    private boolean loading;
    /**
     * Set on every scroll callback: true when the visible window reaches the end of the list,
     * loading footer included.
     */
    protected boolean isLastRow;
    /**
     * Footer row with a progress bar, visible only during a request. It sits after the data rows,
     * so list positions past the data size point at it.
     */
    protected View bottomLoadingBarView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Tracing starts before super.onCreate and ends after initData, so the measured span
        // covers inflation, view lookup and launching the first request.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_muti_msg);
        findViews();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    /**
     * 查找控件
     */
    private void findViews()
    {
        backIV = (ImageView)findViewById(R.id.common_back_btn);
        backIV.setOnClickListener(this);
        titleTV = (TextView)findViewById(R.id.common_chat_title_tv);
        contentTV = (TextView)findViewById(R.id.content);
        listview = (ListView)findViewById(R.id.list_view);
        // Inflated without a parent and hidden until a request starts. It is added as a footer
        // here, before initData sets the adapter.
        bottomLoadingBarView = getLayoutInflater().inflate(R.layout.common_loading_progress, null, false);
        bottomLoadingBarView.setVisibility(View.GONE);
        listview.addFooterView(bottomLoadingBarView);
        listview.setOnScrollListener(this);
    }
    
    /**
     * 初始化数据
     */
    private void initData()
    {
        Intent intent = getIntent();
        // Both extras are required. If either is missing, no adapter is set, nothing is loaded and
        // only a warning is logged.
        info = (SessionInfo)intent.getSerializableExtra("extra_message");
        searchFrom = (SearchFrom)intent.getSerializableExtra("extra_search_from");
        if (null != searchFrom)
        {
            // Set before the adapter is built, because the adapter reads isShowPerson when it
            // creates each session row holder.
            searchFrom.setShowPerson(true);
        }
        if (null != info && null != searchFrom)
        {
            // The title comes from the session title when there is one. Otherwise, for a
            // one-to-one chat, the contact is looked up off the main thread and its real name is
            // set when the task finishes. Any other untitled chat keeps the layout's default title
            // text.
            if (!TextUtils.isEmpty(info.sessionTitle))
            {
                titleTV.setText(info.sessionTitle);
            }
            else if (info.lastMsg != null && info.lastMsg.isSingleChatMsg())
            {
                new ContacterTask<>(null, info.lastMsg.getIdentify(), new OnAsyncTaskFinishListener<Contacter>()
                {
                    @Override
                    public void onFinish(Contacter result, Object param)
                    {
                        titleTV.setText(result.realName);
                    }
                }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
            
            int size = info.matchCount;
            // The header formats the match count reported for the session and the keyword into a
            // string resource.
            contentTV.setText(String.format(getString(R.string.msg_muti_search), size, searchFrom.getKeyWord()));
            adapter = new SearchAdapter(this, searchFrom);
            adapter.setKeyWord(searchFrom.getKeyWord());
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
                {
                    NBSActionInstrumentation.onItemClickEnter(view, position, this);
                    // Positions at or past the data size belong to the loading footer and are
                    // ignored.
                    if (position >= MutiSearchMsgActivity.this.adapter.getData().size())
                    {
                        NBSActionInstrumentation.onItemClickExit();
                        return;
                    }
                    SessionInfo info = (SessionInfo)MutiSearchMsgActivity.this.adapter.getData().get(position);
                    // The conversation's title is copied onto the tapped record before history
                    // opens. The second argument is 0 for a single chat and 1 otherwise.
                    info.sessionTitle = MutiSearchMsgActivity.this.info.sessionTitle;
                    ChatHistoryActivity.startSelf(MutiSearchMsgActivity.this, info, info.lastMsg.isSingleChatMsg()
                        ? 0 : 1, MutiSearchMsgActivity.this.searchFrom.getKeyWord());
                    NBSActionInstrumentation.onItemClickExit();
                }
            });
            // The first page is requested only after the adapter is set, since onPostExecute
            // appends to it.
            queryData();
        }
        else
        {
            LogUtil.w(TAG, "info or searchFrom is null");
        }
    }
    
    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Only the back button is registered with this listener.
        switch (v.getId())
        {
            case R.id.common_back_btn:
                onBackPressed();
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    /**
     * 查询服务器数据
     */
    private void queryData()
    {
        // Without lastMsg there is nothing to identify the conversation, so no request is made and
        // loading is cleared.
        if (info.lastMsg != null)
        {
            // Group type sent with the request: 1 for a project team, 2 for a multi-chat, 3 for a
            // cloud chat, 0 for a conference, and -1 when none of these checks match.
            int group_type = -1;
            if (info.lastMsg.isProjectTeamMsg())
            {
                group_type = 1;
            }
            else if (info.lastMsg.isMultiChatMsg())
            {
                group_type = 2;
            }
            else if (info.lastMsg.isCloudChatMsg())
            {
                group_type = 3;
            }
            else if (info.lastMsg.isConfChatMsg())
            {
                group_type = 0;
            }
            
            // The page is incremented before the task starts, and doInBackground reads the field
            // when it runs. loading is raised before launch, so scroll events during the request
            // are ignored.
            page++;
            final int type = group_type;
            loading = true;
            new AsyncTask<Void, Void, ReturnMessage>()
            {
                @Override
                protected void onPreExecute()
                {
                    bottomLoadingBarView.setVisibility(View.VISIBLE);
                }
                
                @Override
                protected ReturnMessage doInBackground(Void... params)
                {
                    
                    // Searches within the specified-message scope, aimed at the conversation's
                    // recipient ID, with the group type computed above.
                    return UCClient.getInstance().requestSearch(searchFrom.getKeyWord(),
                        new SearchScope(SearchScopeType.SEARCH_SCOPE_SPECIFIED_MESSAGE), page,
                        searchFrom.getPageSize(), info.lastMsg.getToUserID(), type);
                }
                
                @SuppressWarnings("unchecked")
                @Override
                protected void onPostExecute(ReturnMessage rm)
                {
                    // The footer and the loading flag are reset first on every outcome, so a later
                    // scroll can request again.
                    bottomLoadingBarView.setVisibility(View.GONE);
                    loading = false;
                    if (rm.isSuccessFul())
                    {
                        // Only the return_p2p_group_msg entry of the body is read. Other keys are
                        // ignored.
                        Map<String, Object> resultMap = (Map<String, Object>)rm.body;
                        List<Object> result = new ArrayList<Object>();
                        
                        if (resultMap == null)
                        {
                            LogUtil.w(TAG, "queryData-> resultMap is null");
                            // Every branch that appends nothing steps the page back. For example,
                            // if page 3 returns empty, page goes back to 2 and the next scroll to
                            // the bottom asks for 3 again.
                            page = page - 1;
                        }
                        else
                        {
                            if (resultMap.containsKey("return_p2p_group_msg"))
                            {
                                result.addAll((Collection<? extends Object>)resultMap.get("return_p2p_group_msg"));//单聊
                            }
                            if (!result.isEmpty())
                            {
                                // setData appends, so rows from earlier pages stay in the list.
                                adapter.setData(result);
                            }
                            else
                            {
                                PromptUtil.showToastMessage(getString(R.string.common_load_empty_msg), false);
                                page = page - 1;
                            }
                        }
                    }
                    else
                    {
                        page = page - 1;
                        PromptUtil.showToastMessage(getString(R.string.common_loading_failure_msg), false);
                    }
                }
            }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
        else
        {
            loading = false;
            LogUtil.w(TAG, "queryData-> info.lastMag is null");
        }
        
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView, int)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // A new page is fetched only when scrolling stops while the last row is visible and no
        // request is pending.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loading)
        {
            if (isLastRow)
            {
                queryData();
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView, int, int, int)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // totalItemCount includes the footer. For example, first 10 + visible 8 = total 18 means
        // the footer is on screen.
        isLastRow = ((firstVisibleItem + visibleItemCount) == totalItemCount);
    }
    
    /**
     * These key and lifecycle overrides only wrap the superclass calls with tracing hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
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
    
    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    
    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
