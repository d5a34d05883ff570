/*
 * Shows the call-record list in a pull-to-refresh list with swipe menus and a search header. All
 * loading goes through RecordAsyncTask on a shared thread pool. First load and pull-down fetch the
 * whole list through CallManager, pull-up appends records older than the last row shown, and
 * deletion removes the row before deleting the stored records. A receiver registered in onCreate
 * inserts new records, reloads or redraws the list, and onDestroy unregisters it, cancels pending
 * tasks and recycles the adapter. The hidden bar's visibility also serves as a flag: it is GONE
 * while search is open, which blocks item clicks until onResume shows it again.
 */
package com.sellelor.uc.activity.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.external.swipe.listview.SwipeMenu;
import com.sellelor.external.swipe.listview.SwipeMenuListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.search.SearchFromPhoneCall;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.ListViewSwipeMenuCreate;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.call.CallManager;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.PhoneBookMgr;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * Description: 通话记录列表
 *
 */
@NBSInstrumented
public class PhoneCallRecordActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2,
        SwipeMenuListView.OnMenuItemClickListener1, CallRecordAdapter.OnDetailClickListener {
    private static final String TAG = "PhoneCallRecordActivity";

    /**
     * These codes pick the branch in both doInBackground and onPostExecute. INIT and REFRESH run
     * the same query; REFRESH also ends the pull animation and shows a toast.
     */
    private static final int TASK_TYPE_INIT = 0;   // 首次加载
    private static final int TASK_TYPE_REFRESH = 1;    // 下拉刷新
    private static final int TASK_TYPE_HISTORY = 2;    // 分页查询历史数据
    /**
     * Expects an Integer in params[0] and, on success, opens a UserCallMenu for the returned
     * Contacter.
     */
    private static final int TASK_TYPE_CALLMENU = 3;
    /**
     * Expects the CallRecord to delete in params[0].
     */
    private static final int TASK_TYPE_DELETEITEM = 4;

    public NBSTraceUnit _nbs_trace;

    /**
     * Cleared in onDestroy; the error handling in onPostExecute passes it as the Context.
     */
    private Context instance;
    private View titleBar;
    private TextView titleTV;
    private ImageView backBtn;
    private ImageView dialerBtn;
    private PullToRefreshListView pullView;
    private SwipeMenuListView recordListView;
    /**
     * Besides being part of the search header, its visibility gates onItemClick: GONE means clicks
     * are ignored.
     */
    private View hiddenBar;

    private EditText searchTV;
    private ViewGroup searchBar;
    private CallRecordAdapter adapter;

    /**
     * Created in registerReceiver and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        LogUtil.i(TAG, "onCreate->");
        // The layout must be set before initView, because every findViewById call depends on it.
        setContentView(R.layout.call_record_list);

        instance = this;
        // The order matters: initData needs recordListView from initView, and the receiver is
        // registered last so its handler never sees a null adapter.
        initView();
        initListener();
        initData();
        registerReceiver();

        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        titleBar = findViewById(R.id.common_action_bar);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        dialerBtn = (ImageView) findViewById(R.id.common_option_btn);
        dialerBtn.setImageResource(R.drawable.phone_record_diapad);
        pullView = (PullToRefreshListView) findViewById(R.id.phone_record_listview);
        // The pull view wraps an inner list, cast here to SwipeMenuListView; the header, adapter
        // and listeners all go on this inner list.
        recordListView = (SwipeMenuListView) pullView.getRefreshableView();
        setDialerBtnVisible();

        // Inflated without a parent and added as a list header, so list positions in onItemClick
        // are shifted by the header count.
        searchBar = (ViewGroup) LayoutInflater.from(instance).inflate(R.layout.common_search_bar, null);
        hiddenBar = searchBar.findViewById(R.id.hidden_bar);
        searchTV = (EditText) searchBar.findViewById(R.id.common_search_btn);
        // TYPE_NULL keeps the soft keyboard from opening; the field only acts as a button that
        // opens the search UI.
        searchTV.setInputType(InputType.TYPE_NULL);
        // The header is added here, before initData sets the adapter.
        recordListView.addHeaderView(searchBar);
        titleTV.setText(R.string.phone_call_record_title);
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        titleBar.setOnClickListener(this);
        dialerBtn.setOnClickListener(this);
        searchBar.setOnClickListener(this);
        searchTV.setOnClickListener(this);
        recordListView.setOnItemClickListener(this);

        pullView.setOnRefreshListener(this);
        // Builds the swipe menu for each row; onMenuItemClick handles only index 0, as delete.
        recordListView.setMenuCreator(new ListViewSwipeMenuCreate(instance));
        recordListView.setOnMenuItemClickListener(this);
    }

    /**
     * Always sets INVISIBLE. It is called from initView and again on the pbxStateRefresh
     * broadcast.
     */
    private void setDialerBtnVisible() {
        dialerBtn.setVisibility(View.INVISIBLE);
    }

    private void initData() {
        adapter = new CallRecordAdapter(instance, this);
        recordListView.setAdapter(adapter);
        // The first load runs in the background; the phone-contact sync is started right after,
        // without waiting for it.
        executeTask(TASK_TYPE_INIT);
        PhoneBookMgr.getInstance().syncPhoneContacterList();
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "registerReceiver->action = %s", intent.getAction());
                // Actions are compared case-insensitively. A new record goes in at index 0, the
                // top of the list, while updateCallRecord reloads everything from storage.
                if ("com.sellelor.uc.action.newCallRecord".equalsIgnoreCase(intent.getAction())) {
                    CallRecord record = (CallRecord) intent.getSerializableExtra("extra_data");
                    adapter.insert(record, 0);
                } else if ("com.sellelor.uc.action.pbxStateRefresh".equalsIgnoreCase(intent.getAction())) {
                    setDialerBtnVisible();
                } else if ("com.sellelor.uc.action.updateCallRecord".equalsIgnoreCase(intent.getAction())) {
                    executeTask(TASK_TYPE_REFRESH);
                } else if ("com.sellelor.uc.action.dateChanged".equalsIgnoreCase(intent.getAction())) {
                    // dateChanged only redraws the existing rows and does not reload data.
                    adapter.notifyDataSetChanged();
                } else {
                    LogUtil.i(TAG, "registerReceiver->unknown action: %s", intent.getAction());
                }
            }
        };

        // One receiver is registered for four actions; each one needs a matching branch in
        // onReceive, or it only gets logged.
        BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.newCallRecord");
        BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.pbxStateRefresh");
        BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.updateCallRecord");
        BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.dateChanged");
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        LogUtil.d(TAG, "onStart");
        super.onStart();

        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        LogUtil.d(TAG, "onResume");
        // Shows the header again after returning from the search UI, which also re-enables item
        // clicks.
        hiddenBar.setVisibility(View.VISIBLE);
        super.onResume();

        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        LogUtil.d(TAG, "onStop");
        super.onStop();
    }

    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // The receiver is unregistered and tasks are cancelled before the adapter is recycled and
        // nulled, so neither a broadcast nor onPostExecute reaches a null adapter afterwards.
        BroadcastUtil.unregisterReceiver(receiver);
        cancelAllTasks();

        if (adapter != null) {
            adapter.recycle();
            adapter = null;
        }

        // restorePullUI checks pullView for null, because it is cleared here.
        pullView = null;
        instance = null;

        super.onDestroy();
    }

    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        LogUtil.d(TAG, "onClick->v.id = %d", id);
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.common_option_btn) {
            startActivity(new Intent(instance, PhoneCallDialActivity.class));
        } else if (id == R.id.common_search_bar
                || id == R.id.common_search_btn) {
            // The bar is hidden before search opens; onResume makes it visible again when the user
            // comes back.
            hiddenBar.setVisibility(View.GONE);
            IntentUtil.showSearchUI(instance, new SearchFromPhoneCall());
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // While search is open, taps are dropped. The early return still calls onItemClickExit so
        // the instrumentation enter and exit calls stay paired.
        if (hiddenBar.getVisibility() == View.GONE) {
            NBSActionInstrumentation.onItemClickExit();
            return;
        }

        // With the single search header, list position 3 maps to adapter item 2.
        int realClickPos = position - recordListView.getHeaderViewsCount();
        CallRecord clickItem = adapter.getItem(realClickPos);
        LogUtil.i(TAG, "onItemClick->position = %d, realClickPos = %d, clickItem = %s",
                position, realClickPos, clickItem);
        // Dials the record's last number through ContacterCallTask on the shared pool instead of
        // the UI thread.
        new ContacterCallTask(ContacterCallTask.TASKTYPE_CALL_LASTNUMBER, true, this, clickItem).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);

        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        LogUtil.i(TAG, "onMenuItemClick->position: %d, index: %d", position, index);
        // The swipe menu position goes straight to adapter.getItem; only index 0 (delete) does
        // anything.
        CallRecord item = adapter.getItem(position);
        switch (index) {
            case 0:
                deleteRecordItem(item);
                break;
            default:
                LogUtil.w(TAG, "onMenuItemClick->invalid index: %d", index);
                break;
        }
        return false;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        LogUtil.i(TAG, "onPullDownToRefresh->");
        executeTask(TASK_TYPE_REFRESH);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        // If the list is empty, the timestamp stays 0. If the last row has timestamp 5000, the
        // history task asks for records up to 5000.
        CallRecord lastItem = adapter.getLastItem();
        long lastItemTimestamp = 0;

        if (lastItem != null) {
            lastItemTimestamp = lastItem.timestamp;
        }
        LogUtil.i(TAG, "onPullUpToRefresh->lastItemTimestamp = %d", lastItemTimestamp);
        executeTask(TASK_TYPE_HISTORY, lastItemTimestamp);
    }

    @Override
    public void onDetailClick(View view, int position) {
        LogUtil.i(TAG, "onDetailClick->position = %d", position);
        // A null item is only logged, so no detail screen opens.
        final CallRecord item = adapter.getItem(position);
        if (item != null) {
            Intent intent = new Intent(instance, PhoneCallUserRecordActivity.class);
            intent.putExtra("extra_data", item);
            startActivity(intent);
        } else {
            LogUtil.e(TAG, "onDetailClick->invalid item null at pos: %d", position);
        }
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    //删除某个记录
    private void deleteRecordItem(CallRecord item) {
        // The row leaves the list at once and the stored records are deleted in the background
        // afterwards. If that fails, onPostExecute reports the error and reloads the list.
        adapter.remove(item);
        executeTask(TASK_TYPE_DELETEITEM, item);
    }

    private void executeTask(int taskType, Object... params) {
        // A new task is made for each call, because an AsyncTask runs only once. The varargs are
        // passed to doInBackground, so executeTask(TASK_TYPE_INIT) passes an empty array.
        new RecordAsyncTask(taskType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
    }

    @Override
    public void onBackPressed() {
        // When embedded in a parent activity, back is handed to the parent so the parent handles
        // it instead of this child.
        if (this.getParent() != null) {
            this.getParent().onBackPressed();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return false;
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

    private class RecordAsyncTask extends AsyncTask<Object, Integer, ReturnMessage> {
        /**
         * Fixed when the task is built; it picks the branch in doInBackground and onPostExecute.
         */
        private int taskType;

        private RecordAsyncTask(int type) {
            this.taskType = type;
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm;
            switch (taskType) {
                case TASK_TYPE_INIT:
                case TASK_TYPE_REFRESH:
                    // 刷新
                    rm = CallManager.getInstance().getCallRecords(0L, 0L, 0, 0);
                    break;
                case TASK_TYPE_HISTORY:
                    // 加载历史数据
                    if (params == null || params.length <= 0 || !(params[0] instanceof Long)) {
                        rm = new ReturnMessage(101);
                    } else {
                        long endTime = (Long) params[0];
                        // endTime is the last shown row's timestamp, so each pull-up gets the next
                        // older page, with 1 and 15 as fixed arguments.
                        rm = CallManager.getInstance().getCallRecords(0L, endTime, 1, 15);
                    }
                    break;
                case TASK_TYPE_CALLMENU:
                    // params[0] is cast to Integer without a check; any other type throws
                    // ClassCastException on the background thread.
                    rm = ContacterMgr.getInstance().getContacterCard((Integer) params[0]);
                    break;
                case TASK_TYPE_DELETEITEM:
                    CallRecord deleteItem = (CallRecord) params[0];
                    if (deleteItem == null) {
                        LogUtil.w(TAG, "deleteRecordItem->invalid deleteItem null");
                        rm = new ReturnMessage(101);
                    } else {
                        // Deletes by userId and contactType, not by a single record, so all stored
                        // records matching that pair are targeted.
                        rm = AppFactory.getCallRecordDAO().deleteRecord(deleteItem.userId, deleteItem.contactType);
                    }
                    break;
                default:
                    LogUtil.i(TAG, "dataload->unknown taskType: %d", taskType);
                    // An unknown task type is turned into an error result instead of throwing.
                    rm = new ReturnMessage(-1);
                    break;
            }
            return rm;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(ReturnMessage result) {
            // The task removes itself from the tracked set first, so cancelAllTasks no longer sees
            // a task that has finished.
            removeTask(this);
            switch (taskType) {
                case TASK_TYPE_INIT:
                    if (result.isSuccessFul()) {
                        // Replaces the entire data set instead of merging.
                        adapter.setDataSet((List<CallRecord>) result.body);
                    } else {
                        ErrorHandler.handleErrorCode(instance, result.errorCode, null);
                    }
                    break;
                case TASK_TYPE_REFRESH:
                    if (result.isSuccessFul()) {
                        adapter.setDataSet((List<CallRecord>) result.body);
                        // Ends the pull animation with a label showing the update time, then
                        // confirms with a toast.
                        pullView.onRefreshComplete(getString(R.string.pulltorefresh_last_update_time,
                                DateUtil.getPullUpdateTimeStr()));
                        PromptUtil.showToastMessage(getString(R.string.pull_to_refresh_success), instance, false);
                    } else {
                        ErrorHandler.handleErrorCode(instance, result.errorCode, null);
                    }
                    break;
                case TASK_TYPE_HISTORY:
                    if (result.isSuccessFul()) {
                        // Appends the older page after the rows already shown.
                        adapter.addAll((List<CallRecord>) result.body);
                    } else {
                        ErrorHandler.handleErrorCode(instance, result.errorCode, null);
                    }
                    break;
                case TASK_TYPE_CALLMENU:
                    // 执行拨打电话
                    if (result.isSuccessFul()) {
                        try {
                            // A NullPointerException from building or showing the menu is shown to
                            // the user as an empty-number toast.
                            new UserCallMenu(PhoneCallRecordActivity.this, (Contacter) result.body).show();
                        } catch (NullPointerException ex) {
                            LogUtil.e(TAG, "onDialClick->exception %s", ex.getMessage());
                            PromptUtil.showToastMessage(instance.getString(R.string.phone_call_number_empty), false);
                        }
                    } else {
                        PromptUtil.showToastMessage(instance.getString(R.string.phone_call_menu_user_null), true);
                    }
                    break;
                case TASK_TYPE_DELETEITEM:
                    if (!result.isSuccessFul()) {
                        ErrorHandler.handleErrorCode(instance, result.errorCode, null);
                        executeTask(TASK_TYPE_INIT);
                    }
                    break;
                default:
                    //do nothing
                    break;
            }
            // Runs after every task type, so the pull spinner stops even on failure or after a
            // pull-up history load.
            restorePullUI();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Registered on the UI thread before the background work starts, so cancelAllTasks in
            // onDestroy can reach it.
            addTask(this);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after a cancel, so this method removes the task and
            // resets the pull UI itself.
            removeTask(this);
            restorePullUI();
            super.onCancelled();
        }

        private void restorePullUI() {
            // The null check covers tasks that finish after onDestroy has cleared pullView;
            // onRefreshComplete is called only while a refresh is showing.
            if (pullView != null && pullView.isRefreshing()) {
                pullView.onRefreshComplete();
            }
        }
    }
}
