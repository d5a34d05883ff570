/*
 * Searches members by keyword and shows the hits in a list that loads more pages as the user
 * scrolls. Each text change resets the page to 1, clears the adapter and requests the first page
 * of 20. Scrolling to the end while the list is idle requests the current page again. Results
 * arrive asynchronously through onSearchMemberLoad, registered with the task list listener. That
 * callback uses the stored call id to drop stale responses, and canLoad to gate the next request.
 */
package com.sellelor.tasksdk.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.event.TaskListEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.contact.TaskMemListActivity;
import com.sellelor.tasksdk.ui.view.GlobalSearchBar;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

@NBSInstrumented
public class MemSearchActivity extends BaseActivity implements TaskListEvent.ISearchEvent {
    /**
     * Trace unit field used by the NBS instrumentation.
     */
    public NBSTraceUnit _nbs_trace;

    private Context context;//上下文

    private GlobalSearchBar searchBar; //搜索框
    private String keyword; //关键字

    private ListView listView; //ListView
    private View loadingView; //底部

    private MemSearchAdapter adapter; //列表适配器
    /**
     * Id returned by the latest searchMember call; a response is applied only when its callId
     * matches.
     */
    private int searchMemCallId;

    /**
     * Next page to request; it starts at 1 and advances only after a non-empty page arrives.
     */
    private int page;

    /**
     * True when the last adapter row, counting the footer, is on screen.
     */
    private boolean isLastItem;
    /**
     * Starts false and becomes true only after a response to the latest request, so no page
     * request is sent while one is in flight.
     */
    private boolean canLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_search_task);

        LogUtil.i(TAG, "onCreate");

        context = this;

        // This call must come first, because initListView calls initData, which reads the keyword
        // set here and needs the adapter and footer created there.
        initSearchBar();
        initListView();
        registerEvent();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 初始化搜索栏
     */
    private void initSearchBar() {
        searchBar = (GlobalSearchBar) findViewById(R.id.search_bar);

        // The launching intent must carry extras; a missing keyword becomes "".
        keyword = getIntent().getExtras().getString("extra_keyword", "");

        searchBar.setSearchText(keyword);
        searchBar.setSearchTip(getString(R.string.ts_common_search_members));
        searchBar.setBackIconVisible(true);

        ViewUtil.showSoftInputPanel(context, searchBar.getEditText());
        searchBar.setOnDismissListener(new GlobalSearchBar.onDismissListener() {
            @Override
            public void onDismissListener() {
                MemSearchActivity.this.onBackPressed();
            }
        });

        searchBar.setOnTextChangedListener(new GlobalSearchBar.onTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                initData(s);
            }
        });
    }

    /**
     * 初始化加载数据
     */
    private void initData(CharSequence s) {
        // Every new keyword restarts paging and drops earlier rows, so results for different
        // keywords never mix.
        page = 1;
        adapter.clear();
        keyword = s.toString();
        adapter.setKeyword(keyword);

        // An empty keyword sends no request and only hides the footer.
        if (TextUtils.isEmpty(keyword)) {
            loadingView.setVisibility(View.GONE);
        } else {
            searchBar.setIvClearVisible(true);
            // Requests 20 members per page; the stored id makes responses to earlier keywords
            // ignorable.
            searchMemCallId = ServiceFactory.instance().getTaskListService().searchMember(s.toString(), page, 20);
        }
    }

    /**
     * 初始化ListView
     */
    private void initListView() {
        listView = (ListView) findViewById(R.id.ts_common_list_view);

        loadingView = View.inflate(context, R.layout.ts_list_bottom_loading, null);
        listView.addFooterView(loadingView, null, false);
        loadingView.setVisibility(View.GONE);//默认不可见

        adapter = new MemSearchAdapter(context);
        listView.setAdapter(adapter);

        initData(keyword);
        //滚动监听
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The footer appears on any scroll-state change at the end, but a request is only
                // sent once scrolling settles to idle.
                if (isLastItem && canLoad) {
                    loadingView.setVisibility(View.VISIBLE);
                    if (scrollState == SCROLL_STATE_IDLE) {
                        //加载下一页
                        canLoad = false;
                        if (!TextUtils.isEmpty(keyword)) {
                            searchMemCallId = ServiceFactory.instance().getTaskListService().searchMember(keyword, page, 20);
                        } else {
                            loadingView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // totalItemCount includes the footer, so with first 5, visible 10 and total 15 the
                // end is reached.
                isLastItem = (firstVisibleItem + visibleItemCount == totalItemCount);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // Converts a list position to an adapter index; header views occupy the leading
                // positions.
                position = position - listView.getHeaderViewsCount();
                Member member = adapter.getItem(position);

                if (member == null) {
                    LogUtil.w(TAG, "not found member at realPosition: %d", position);
                } else {
                    //成员点击事件
                    Intent intent = new Intent(context, TaskMemListActivity.class);
                    intent.putExtra("extra_member", member);
                    startActivity(intent);
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    private void registerEvent() {
        ServiceFactory.instance().getTaskListListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getTaskListListener().unregisterEvent(this);
    }

    /**
     * Task search results are not used by this screen.
     */
    @Override
    public void onSearchTaskLoad(int callId, ReturnData<List<Task>> result) {

    }

    @Override
    public void onSearchMemberLoad(int callId, ReturnData<List<Member>> result) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);
        // Responses to earlier requests are ignored.
        if (callId != searchMemCallId) {
            return;
        }
        // A successful result is appended even if its list is empty.
        if (result.isOK() && callId == searchMemCallId) {
            //搜索加载出来的成员
            adapter.addDataSet(result.getData());
            //判断是否要加页数
            if (result.getData() != null && !result.getData().isEmpty()) {
                // Example: page 1 returns 20 members and page becomes 2. An empty page leaves page
                // unchanged, so the next idle scroll asks for the same page again.
                page++;
            }
        } else {
            //请求失败，提示超时
            LogUtil.i(TAG,"failed callId = %d, result = %s", callId, result);
            ErrHandler.toastTimeout(context);
        }
        // Re-enabled for every response to the latest request so scrolling can retry after a failure.
        canLoad = true;
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Stops search callbacks from reaching this activity after it is destroyed.
        unregisterEvent();
        context = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key press to the NBS instrumentation before the normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // The NBS begin and end calls bracket the superclass restart so the agent can time it.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        // The NBS begin and end calls bracket the superclass resume so the agent can time it.
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        // Tells the NBS state monitor the activity started before the superclass start runs.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // Tells the NBS state monitor the activity stopped before the superclass stop runs.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
