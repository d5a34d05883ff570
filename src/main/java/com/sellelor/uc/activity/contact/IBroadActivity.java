/*
 * Shows a list of BBS boards grouped by first letter, with pull-to-refresh and a letter side bar
 * for jumping through the list. onCreate wires the views, then the listeners and adapter, then
 * starts a DataLoadTask on a shared thread pool. The first load and each pull refresh fetch the
 * same full board list. The task sets each board's firstPinyin to a single letter or "#", sorts
 * with PinyinComparator and hands the list to IBroadAdapter. Tapping a board opens a task list or
 * a message list for it, and touching the side bar scrolls to the first board under that letter.
 */
package com.sellelor.uc.activity.contact;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.external.pulltorefresh.library.PullToRefreshBase;
import com.sellelor.external.pulltorefresh.library.PullToRefreshListView;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.appcenter.BBSMsgListActivity;
import com.sellelor.uc.activity.appcenter.BBSMyTaskListActivity;
import com.sellelor.uc.adapter.IBroadAdapter;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@NBSInstrumented
public class IBroadActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        PullToRefreshBase.OnRefreshListener, OnTouchingLetterChangedListener {
    private static final String TAG = IBroadActivity.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;

    private Context instance;

    private View backBtn;

    private PullToRefreshListView pullView;

    private ListView dataListView;

    private TextView titleTV;

    private IBroadAdapter adapter;

    private SideBar sideBar;

    private TextView tvLetter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName()); //Instrument code
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bbs_boardlist);
        instance = this;

        // The order matters: initListener needs the views from initView, and it creates the
        // adapter that handleResult reads when the task started by initData finishes.
        initView();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        (findViewById(R.id.common_option_btn)).setVisibility(View.INVISIBLE);

        pullView = (PullToRefreshListView) findViewById(R.id.bbs_board_listview);
        // Only pulling down from the top triggers onRefresh; there is no pull-up loading.
        pullView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        dataListView = pullView.getRefreshableView();

        backBtn = (View) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        titleTV = (TextView) findViewById(R.id.common_title_tv);

        tvLetter = (TextView) findViewById(R.id.tv_letter);
        sideBar = (SideBar) findViewById(R.id.sideBar);
        // The side bar uses tvLetter to show the letter currently touched.
        sideBar.setTextView(tvLetter);
    }

    private void initListener() {
        pullView.setOnRefreshListener(this);
        dataListView.setOnItemClickListener(this);
        backBtn.setOnClickListener(this);

        adapter = new IBroadAdapter(instance);
        dataListView.setAdapter(adapter);
        dataListView.setDivider(null);
        sideBar.setOnTouchingLetterChangedListener(this);
    }

    private void initData() {
        titleTV.setText(R.string.uc_session_bbs_title);

        executeTask(DataLoadTask.TASK_TYPE_INIT);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        LogUtil.d(TAG, "onItemClick->position = %d, id = %d", position, id);
        // ListView positions count header views, so subtracting the header count gives the adapter
        // index; with 1 header, a tap at position 3 reads item 2.
        int realPosition = position - dataListView.getHeaderViewsCount();
        final BBSBoardMsg item = adapter.getItem(realPosition);
        showBBSMsg(item);
        NBSActionInstrumentation.onItemClickExit();
    }

    private void showBBSMsg(BBSBoardMsg board) {
        Intent i;
        // A category of exactly "task" opens the task list and any other value, including null,
        // opens the message list; both receive the same three extras.
        if ("task".equals(board.category)) {
            i = new Intent(instance, BBSMyTaskListActivity.class);
        } else {
            i = new Intent(instance, BBSMsgListActivity.class);
        }
        i.putExtra("extra_bbs_board_id", board.boardId);
        i.putExtra("extra_bbs_board_name", board.boardName);
        i.putExtra("extra_bbs_feed_type", board.category);
        startActivity(i);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        // Only the back button is handled; clicks from other views fall through with no action.
        switch (id) {
            case R.id.common_back_btn: {
                onBackPressed();
            }
            break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Loads the board list off the main thread and applies it on the main thread; taskType only
     * decides the log text and branch, since both known types do the same work.
     */
    class DataLoadTask extends AsyncTask<Object, Integer, ReturnMessage> {
        public static final int TASK_TYPE_INIT = 0;

        public static final int TASK_TYPE_REFRESH = 1;

        private int taskType;

        public DataLoadTask(int taskType) {
            this.taskType = taskType;
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm;
            switch (taskType) {
                case TASK_TYPE_INIT:
                case TASK_TYPE_REFRESH:
                    // The init and refresh types share one request with fixed arguments, so a
                    // refresh always reloads the whole list rather than a page.
                    rm = BBSManager.getInstance().getBBSBoardMsgList(0L, 0L, Integer.MAX_VALUE);
                    break;
                default:
                    LogUtil.e(TAG, "DataLoadTask->doInBackground->unknown taskType: %d", taskType);
                    // An unknown type yields a failed ReturnMessage with code -1, which
                    // handleResult reports through ErrorHandler.
                    rm = new ReturnMessage(-1);
                    break;
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            // The task is unregistered before the result is applied, matching the addTask in
            // onPreExecute.
            removeTask(this);
            handleResult(rm);
            super.onPostExecute(rm);
        }

        @Override
        protected void onPreExecute() {
            addTask(this);
            super.onPreExecute();
        }

        @Override
        protected void onCancelled() {
            removeTask(this);
            // A cancelled task still ends any running pull animation, but without an update-time
            // label.
            restorePullUI(false);
            super.onCancelled();
        }

        @SuppressWarnings("unchecked")
        private void handleResult(ReturnMessage rm) {
            // A null adapter means the result arrives with no list to fill, so the result is
            // dropped.
            if (adapter == null) {
                LogUtil.w(TAG, "handleResult->invalid adapter null, maybe activity has beem destroyed");
            } else if (!rm.isSuccessFul()) {
                LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rm.errorCode);
                ErrorHandler.handleErrorCode(instance, rm.errorCode, null);
                restorePullUI(false);
            } else {
                switch (taskType) {
                    case TASK_TYPE_INIT:
                    case TASK_TYPE_REFRESH: {
                        List<BBSBoardMsg> dataList = (List<BBSBoardMsg>) rm.body;
                        // 把拿到的数据进行排序
                        if (null != dataList) {
                            for (BBSBoardMsg item : dataList) {
                                // Only a single uppercase A–Z keeps its value; empty, lowercase,
                                // multi-letter or other text becomes "#", e.g. "Q" stays "Q", "b"
                                // and "" become "#".
                                if (TextUtils.isEmpty(item.firstPinyin)) {
                                    item.firstPinyin = "#";
                                } else if (item.firstPinyin.matches("[A-Z]")) {
                                    item.firstPinyin = item.firstPinyin.toUpperCase();
                                } else {
                                    item.firstPinyin = "#";
                                }
                            }
                            Collections.sort(dataList, new PinyinComparator());
                        }
                        // A null body still reaches setDataSet, so the list is replaced even when
                        // the server sent no data.
                        adapter.setDataSet(dataList);
                        // The side bar is hidden when the list is empty, since there is no letter
                        // to jump to.
                        sideBar.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);

                        restorePullUI(true);
                    }
                    break;
                }
            }
        }

        private void restorePullUI(boolean refreshSuccess) {
            // The first load is not started by a pull, so nothing is reset then; only an active
            // pull gets completed.
            if (pullView.isRefreshing()) {
                if (refreshSuccess) {
                    // A successful refresh shows the last update time under the pull header;
                    // failures complete without a label.
                    String label = getString(R.string.pulltorefresh_last_update_time, DateUtil.getPullUpdateTimeStr());
                    pullView.onRefreshComplete(label);
                } else {
                    pullView.onRefreshComplete();
                }
            }
        }
    }

    private void executeTask(int taskType, Object... params) {
        // Tasks run on ThreadPool.COMMON_THREAD_POOL rather than AsyncTask's default serial
        // executor, so a refresh can overlap an earlier load; params reach doInBackground but are
        // not read there.
        new DataLoadTask(taskType).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, params);
    }

    // called when pulltorefresh
    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        LogUtil.i(TAG, "onRefresh");
        executeTask(DataLoadTask.TASK_TYPE_REFRESH);
    }

    @Override
    public void onTouchingLetterChanged(String s) {
        // An empty letter scrolls to the top; otherwise the first character asks the adapter for
        // its section, and -1 leaves the list where it is.
        if (s.length() > 0) {
            int position = adapter.getPositionForSection(s.charAt(0));
            if (position != -1) {
                // The header count is added back because setSelection takes ListView positions,
                // which include the pull-to-refresh header.
                dataListView.setSelection(position + dataListView.getHeaderViewsCount());
            }
        } else {
            dataListView.setSelection(0);
        }
    }

    /**
     * Orders boards by firstPinyin with "#" after all letters; handleResult must normalize
     * firstPinyin first, since a null value would throw here, e.g. Q, #, B sorts to B, Q, #.
     */
    public static class PinyinComparator implements Comparator<BBSBoardMsg> {

        @Override
        public int compare(BBSBoardMsg o1, BBSBoardMsg o2) {
            if (o1.firstPinyin.equals("#") && o2.firstPinyin.equals("#")) {
                return 0;
            } else if (o2.firstPinyin.equals("#")) {
                return -1;
            } else if (o1.firstPinyin.equals("#")) {
                return 1;
            } else {
                // Both values are single uppercase letters by this point, so compareTo gives
                // alphabetical order.
                return o1.firstPinyin.compareTo(o2.firstPinyin);
            }
        }

    }

    /**
     * These lifecycle and key overrides only wrap the super calls with tracing hooks and do not
     * change behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());//Instrument code
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());//Instrument code
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());//Instrument code
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());//Instrument code
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());//Instrument code
        super.onStop();
    }
}
