/*
 * Shows a task's calendar events in two lists: events not yet started, folded to five rows with an
 * open/fold footer, and history events loaded ten at a time behind a load-more footer. onCreate
 * finds the views, registers this activity as a calendar-query listener, reads the task from the
 * intent and starts two asynchronous queries. Each result comes back through onCalendarQueryEvent
 * and is routed by comparing its call id with the ids kept when the queries were sent. Returning
 * from an event's detail screen reloads both lists, and a confirmed event add reloads only the
 * not-started list; the listener is removed in onDestroy.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.EventBean;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.event.CalendarEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.view.LoadMoreBar;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Its onClick acts only on the add button's id, and its item-click callback serves the not-started
 * list only, because the history list gets its own listener.
 */
@NBSInstrumented
public class TaskCalendarListActivity extends BaseActivity implements View.OnClickListener, SlideAndDragListView.OnListItemClickListener,
        CalendarEvent.ICalendarQueryEvent {

    /**
     * 日志标签
     */
    private static final String TAG = TaskCalendarListActivity.class.getSimpleName();
    /**
     * Stays null until the runnable posted in initData runs, which is why onCalendarQueryEvent
     * checks for null before dismissing it.
     */
    private PopupWindow popupWindow;

    private SlideAndDragListView calListView;
    private CalendarEventAdapter mAdapter;
    /**
     * Holds the whole latest not-started result, while mAdapter may show only its first five
     * items.
     */
    private List<EventBean> dataList = new ArrayList<EventBean>(0);
    private LoadMoreBar moreNotStartBtn;
    private TextView notStartLabel;
    /**
     * True while the not-started list is expanded; each new query result resets it to false and
     * folds the list.
     */
    private boolean isStartListOpening;

    private RelativeLayout emptyAreaRL;
    private FloatingActionButton globalAddBtn;
    private ScrollView rootScrollView;

    private Task task;
    /**
     * Only a result whose id equals the latest value here is treated as not-started data, so a
     * reply to an earlier, replaced query is not processed as one.
     */
    private int queryCallId;

    private CalendarEventAdapter historyAdapter;
    private SlideAndDragListView historyListView;
    private LoadMoreBar moreEndedBtn;
    private TextView historyLabel;

    private static final int EXTRA_REQUEST_CODE = 0x10;

    private boolean readOnlyMode;

    private int notStartTotalCount;
    private int historyPage;
    private int historyPageCount;
    /**
     * Only 0 and 2 are assigned, in loadData and loadMoreHistoryEvent respectively.
     */
    private int historyLoadType; //历史事件加载类型：0: 首次加载，2：加载更多
    private int historyCallId;
    private int historyTotalCount;
    /**
     * Set just before the detail screen opens, so that the next onResume reloads both lists and
     * clears it.
     */
    private boolean isShowingDetail;
    private long[] attenMemberIdArr;

    /**
     * loadData sets this to 0, and the not-started total count and label are refreshed only when
     * it is 0.
     */
    private int loadType;
    /**
     * Current time in seconds taken at each loadData and passed to both first queries and to every
     * later history page query, so all pages share one boundary.
     */
    private long firstPageTime;
    private View historyLoadingView;

    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_task_calendar_list);
        // initView must come first because initData uses the views it looks up; registering before
        // initData means the listener is in place before any query is sent.
        initView();
        regsiterEvent();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        TextView titleTV = (TextView) findViewById(R.id.ts_common_title_tv);
        titleTV.setText(R.string.ts_task_cal_list_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initView() {
        initToolBar();
        rootScrollView = (ScrollView) findViewById(R.id.ts_task_detail_scrollView);
        calListView = (SlideAndDragListView) findViewById(R.id.ts_common_list_view);
        emptyAreaRL = (RelativeLayout) findViewById(R.id.ts_common_empty_list_area);
        historyListView = (SlideAndDragListView) findViewById(R.id.ts_calendar_history_list);
        notStartLabel = (TextView) findViewById(R.id.ts_calendar_notstart_label);
        historyLabel = (TextView) findViewById(R.id.ts_calendar_ended_label);
        globalAddBtn = (FloatingActionButton) findViewById(R.id.ts_common_global_add_btn);

        historyListView.setCanWrapContent(true);
        calListView.setCanWrapContent(true);
        // A single Menu instance is shared by both lists.
        final Menu menu = new Menu(true, false, 0);
        calListView.setMenu(menu);
        historyListView.setMenu(menu);
        // Must follow the findViewById calls, since it adds footers to both list views.
        initMoreBtn();
        calListView.setOnListItemClickListener(this);
        globalAddBtn.setOnClickListener(this);
        historyLabel.setOnClickListener(this);

        setItemListenerForHistoryView();
    }

    private void initMoreBtn() {
        // Footer that toggles the not-started list between folded and open; it starts hidden and
        // foldNotStartList shows it only when there are more than five events.
        moreNotStartBtn = new LoadMoreBar(this);
        moreNotStartBtn.setTitle(this.getString(R.string.ts_task_cal_open_btn_title));
        moreNotStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                switchNotStartList();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        moreNotStartBtn.setVisibility(View.GONE);
        calListView.addFooterView(moreNotStartBtn);

        // Footer for paging history; processHistoryQueryResult shows it only after a full page
        // arrives.
        moreEndedBtn = new LoadMoreBar(this);
        moreEndedBtn.setTitle(this.getString(R.string.ts_common_load_more_label));
        moreEndedBtn.setTitleColor(Color.GRAY);
        moreEndedBtn.setTitleSize(this.getResources().getDimension(R.dimen.SmallTextSize));
        moreEndedBtn.setBackgroundColor(this.getResources().getColor(R.color.transparent));
        moreEndedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                loadMoreEndList();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        moreEndedBtn.setVisibility(View.GONE);
        historyListView.addFooterView(moreEndedBtn);
    }

    private void switchNotStartList() {
        if (isStartListOpening) {
            isStartListOpening = false;
            foldNotStartList();
        } else {
            isStartListOpening = true;
            openNotStartList();
        }
    }

    private void setItemListenerForHistoryView() {
        historyListView.setOnListItemClickListener(new SlideAndDragListView.OnListItemClickListener() {
            @Override
            public void onListItemClick(View v, int position) {
                // The click position counts header rows, so they are subtracted to get the adapter
                // index; a null item is logged and the click ignored.
                EventBean item = historyAdapter.getItem(position - historyListView.getHeaderViewsCount());
                if (item == null) {
                    LogUtil.w(TAG, "not found event item at position: %d, headerCount: %d", position, historyListView.getHeaderViewsCount());
                    return;
                }
                showEventDetail(item);
            }
        });
    }

    private void regsiterEvent() {
        ServiceFactory.instance().getCalendarListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getCalendarListener().unregisterEvent(this);
    }

    private void initData() {
        // The task must be present, because loadData and onActivityResult read task.uid.
        task = getIntent().getParcelableExtra("extra_task");
        attenMemberIdArr = getIntent().getLongArrayExtra("extra_member_ids");
        readOnlyMode = getIntent().getBooleanExtra("extra_read_only", false);
        updateReadOnlyState(readOnlyMode);
        // History page size: a page that returns this many items is taken as a sign that more may
        // exist.
        historyPageCount = 10;
        mAdapter = new CalendarEventAdapter(this, R.layout.ts_cal_event_item);
        historyAdapter = new CalendarEventAdapter(this, R.layout.ts_cal_event_item);
        calListView.setAdapter(mAdapter);
        historyListView.setAdapter(historyAdapter);
        loadData();
        // Posted to the scroll view so the progress popup anchored to calListView is shown on a
        // later pass of the message queue rather than during onCreate.
        rootScrollView.post(new Runnable() {
            @Override
            public void run() {
                popupWindow = DialogUtil.showProgressMsg(TaskCalendarListActivity.this, calListView, getString(R.string.ts_common_loading));
            }
        });
    }

    private void loadData() {
        // Resetting both load types makes the next results replace the list contents and refresh
        // both count labels instead of appending.
        historyLoadType = 0;
        loadType = 0;
        firstPageTime = DateUtil.getCurrentTimeSeconds();
        // The two queries run independently and can return in either order; their ids are kept for
        // routing in onCalendarQueryEvent.
        queryCallId = ServiceFactory.instance().getCalService().queryEventList(task.uid, firstPageTime,
                0, 200, 0, true, false, 0, false);
        historyCallId = ServiceFactory.instance().getCalService().queryEventList(task.uid, 0, firstPageTime,
                historyPageCount, 0, false, true, firstPageTime, true);
    }

    private void updateReadOnlyState(boolean readOnly) {
        globalAddBtn.setVisibility(readOnly ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        if (view.getId() == R.id.ts_common_global_add_btn) {
            // A second tap within 1000 ms is ignored, and the exit call is still made before
            // returning.
            if (ViewUtil.isFastClick(1000)) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The outcome returns through onActivityResult with EXTRA_REQUEST_CODE.
            UCExtAPI.instance().addCalendarEvent(this, task, attenMemberIdArr, EXTRA_REQUEST_CODE);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onListItemClick(View v, int position) {
        EventBean item = mAdapter.getItem(position - calListView.getHeaderViewsCount());
        if (item == null) {
            LogUtil.w(TAG, "not found event item at position: %d, headerCount: %d", position, calListView.getHeaderViewsCount());
            return;
        }
        showEventDetail(item);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        // Only a resume after showEventDetail reloads; any other resume leaves the lists as they
        // are.
        if(isShowingDetail) {
            loadData();
            isShowingDetail = false;
        }
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unregisterEvent();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EXTRA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Requests only the not-started list again, using a fresh current time;
                // firstPageTime and the history list are left unchanged.
                queryCallId = ServiceFactory.instance().getCalService().queryEventList(task.uid, DateUtil.getCurrentTimeSeconds(),
                        0, 200, 0, true, false, 0, false);
            } else {
                LogUtil.i(TAG, "user cancel the calendar add opertion, resultCode: %d", resultCode);
            }
        }
    }

    @Override
    public void onCalendarQueryEvent(int callId, ReturnData result) {
        // The progress popup is closed on any result, including failures and unknown call ids.
        if (null != popupWindow && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (callId == queryCallId) {
            processEventQueryResult(result);
        } else if (callId == historyCallId) {
            processHistoryQueryResult(result);
        } else {
            LogUtil.w(TAG, "unknown calendar query callId: %d", callId);
        }
    }

    private void processEventQueryResult(ReturnData result) {
        // On failure the earlier list contents and labels stay as they were.
        if (!result.isOK()) {
            LogUtil.e(TAG, "query calendar event failed, callId: %d, code: %d", queryCallId, result.getCode());
            return;
        }

        dataList.clear();
        dataList.addAll((List<EventBean>) result.getData());
        if(loadType == 0) {
            // The second data slot holds the total count, which is appended to the label, e.g. a
            // total of 12 gives the label text followed by " (12)".
            notStartTotalCount = (int) result.getData(1);
            notStartLabel.setText(getString(R.string.ts_task_cal_notstart_label)+" ("+notStartTotalCount+")");
        }
        isStartListOpening = false;
        foldNotStartList();
        checkListEmpty();
        LogUtil.i(TAG, "load not start item count: %d", dataList.size());
    }

    private void openNotStartList() {
        // Shows every loaded item and switches the footer title to its fold text.
        mAdapter.update(dataList);
        moreNotStartBtn.setTitle(getString(R.string.ts_task_cal_fold_btn_title));
        LogUtil.i(TAG, "show all no-start event list.count: %d", dataList.size());
    }

    private void foldNotStartList() {
        List<EventBean> notStartEventList;
        // For example, with 3 events all three show and the footer is removed; with 8 events the
        // first 5 show through a subList view of dataList and the footer offers to open the rest.
        if (dataList.size() <= 5) {
            notStartEventList = dataList;
            calListView.removeFooterView(moreNotStartBtn);
        } else {
            notStartEventList = dataList.subList(0, 5);
            moreNotStartBtn.setVisibility(View.VISIBLE);
            moreNotStartBtn.setTitle(getString(R.string.ts_task_cal_open_btn_title));
            // Adds the footer back if an earlier small result had removed it; the count check
            // keeps it from being added twice.
            if (calListView.getFooterViewsCount() <= 0) {
                calListView.addFooterView(moreNotStartBtn);
            }
        }
        mAdapter.update(notStartEventList);
    }

    private void loadMoreEndList() {
        // The footer stays disabled until a result with a full page enables it again.
        moreEndedBtn.setClickable(false);
        moreEndedBtn.setTitle(getString(R.string.ts_common_loading));
        // The last history item acts as the cursor: its start time and event id are passed to the
        // next page query.
        loadMoreHistoryEvent(historyAdapter.getCount() - 1);
    }

    private void processHistoryQueryResult(ReturnData result) {
        if (!result.isOK()) {
            LogUtil.e(TAG, "query history event failed, callId: %d, code: %d", historyCallId, result.getCode());
            return;
        }

        List<EventBean> pageList = (List<EventBean>) result.getData();
        // The first page replaces the adapter contents and sets the total; later pages are
        // filtered and appended.
        if (historyLoadType == 0) {
            historyPage = 1;
            historyAdapter.update(pageList);
            historyTotalCount = (int) result.getData(1);
            historyLabel.setText(getString(R.string.ts_task_cal_history_label)+" ("+historyTotalCount+")");
        } else {
            historyPage++;
            // Filtering runs on a copy, so removing items never touches the list held inside the
            // result.
            List<EventBean> validList = filterHistoryList(new ArrayList<EventBean>(pageList));
            historyAdapter.addAll(validList);
        }
        // With the page size of 10, a 10-item page shows the footer again and a 7-item page hides
        // it; after the second page the bottom margin is 20 dp.
        if (pageList.size() >= historyPageCount) {
            moreEndedBtn.setVisibility(View.VISIBLE);
            moreEndedBtn.setClickable(true);
            moreEndedBtn.setTitle(getString(R.string.ts_common_load_more_label));
            moreEndedBtn.setMargin(0, 0, 0, DimenUtil.dip2px(this, historyPage*10));
        } else {
            moreEndedBtn.setMargin(0, 0, 0, 0);
            moreEndedBtn.setVisibility(View.GONE);
        }
        checkListEmpty();
        LogUtil.i(TAG, "load history event item count: %d, historyLoadType: %d", pageList.size(), historyLoadType);
    }

    private void checkListEmpty() {
        // Uses the adapter counts, so a folded not-started list still counts as non-empty.
        if (mAdapter.getCount() == 0 && historyAdapter.getCount() == 0) {
            emptyAreaRL.setVisibility(View.VISIBLE);
            rootScrollView.setVisibility(View.GONE);
        } else {
            emptyAreaRL.setVisibility(View.GONE);
            rootScrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes items that either adapter already reports a position for; when the not-started list
     * is folded, mAdapter holds only the five shown items.
     */
    private List<EventBean> filterHistoryList(List<EventBean> pageList) {
        if (!TxtUtil.isEmpty(pageList)) {
            Iterator<EventBean> iterator = pageList.iterator();
            while (iterator.hasNext()) {
                EventBean item = iterator.next();
                if (mAdapter.getPosition(item) >= 0) {
                    iterator.remove();
                } else if (historyAdapter.getPosition(item) >= 0) {
                    iterator.remove();
                }
            }
        }
        return pageList;
    }

    private void loadMoreHistoryEvent(int lastPosition) {
        // A null item is logged and no query is sent.
        EventBean item = historyAdapter.getItem(lastPosition);
        if (item == null) {
            LogUtil.w(TAG, "not found history events at position: %d", lastPosition);
            return;
        }
        // Marks the next history result as a page to append rather than a first load.
        historyLoadType = 2;
        historyCallId = ServiceFactory.instance().getCalService().queryEventList(task.uid, 0, item.startTime,
                historyPageCount, item.eventId, false, false, firstPageTime, false);
    }

    private void showNotAttendeeDialog() {
        DialogUtil.showAlertMessage(null, this.getString(R.string.ts_task_cal_not_attendee_msg),
                this.getString(R.string.ts_common_got_it), null, R.color.ts_color_accent, 0, this, null, null, false);
    }

    private void showEventDetail(EventBean item) {
        // Users who are not attendees of the event get an information dialog instead of the detail
        // screen.
        if (!item.isAttendee(CacheManager.instance().getUserId())) {
            showNotAttendeeDialog();
            LogUtil.i(TAG, "user not attendee for event: %s", item);
            return;
        }
        isShowingDetail = true;
        UCExtAPI.instance().showCalendarDetail(this, item.eventId, item.startTime);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key press for tracing, then keeps the default key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode,event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onStart() {
        // The start and stop hooks report activity visibility to the tracing library around the
        // normal lifecycle calls.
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
