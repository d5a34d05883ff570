/*
 * Shows a member's task statistics: completed tasks, gold earned, gold left after exchanges, the
 * on-time rate and a gold record list. onCreate binds the views, attaches a GoldRecordAdapter,
 * requests the stats for the member id passed in the intent, and registers this activity for user
 * events. The reply arrives asynchronously in onTaskStatQuery, which fills the counters, the rate,
 * the list and the exchange button state. The exchange area is shown only when the viewed member
 * is the cached current user. The listener registered in onCreate is removed in onDestroy, and the
 * remaining lifecycle overrides wrap the superclass calls with tracing calls.
 */
package com.sellelor.tasksdk.ui.user;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.TaskStatData;
import com.sellelor.tasksdk.core.event.UserEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.view.ListViewForScrollView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.text.DecimalFormat;

/**
 * 任务达成度页面
 * 
 */
@NBSInstrumented
public class AchieveActivity extends BaseActivity implements View.OnClickListener, UserEvent.IStatEvent {

    public NBSTraceUnit _nbs_trace;
    /**
     * Holds this activity from onCreate until onDestroy clears it; the adapter and the timeout
     * toast take it.
     */
    private Context context;
    private TextView tvTasksCount;
    private TextView tvGoldCount;
    private TextView tvAccuracy;
    private TextView tvLeftCount;
    private Button btnExchange;
    private TextView tvExchangedCount;
    private ListViewForScrollView listView;
    /**
     * Created in initListView and refilled from each successful stats reply.
     */
    private GoldRecordAdapter adapter;
    /**
     * Hidden by the layout unless initData finds the viewed member is the current user.
     */
    private LinearLayout llExchange;

    private TextView tvTitle;
    private Toolbar toolbar;
    private TextView tvTitleRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_achieve);
        LogUtil.i(TAG, "onCreate");
        context = this;
        // Views and the adapter are set up before the stats request is sent, because
        // onTaskStatQuery writes straight into them.
        initToolBar();
        initView();
        initListView();
        initData();
        registerEvent();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        tvTitle = (TextView) findViewById(R.id.ts_common_title_tv);
        tvTitle.setText(R.string.ts_achieve_title);
        setSupportActionBar(toolbar);
        // The toolbar's navigation icon simply closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initView() {
        tvTitleRight = (TextView) findViewById(R.id.tv_title_right);
        tvTasksCount = (TextView) findViewById(R.id.tv_tasks_count);
        tvGoldCount = (TextView) findViewById(R.id.tv_gold_count);
        tvAccuracy = (TextView) findViewById(R.id.tv_accuracy);
        listView = (ListViewForScrollView) findViewById(R.id.ts_common_list_view);
        llExchange = (LinearLayout) findViewById(R.id.ll_exchange);
        tvLeftCount = (TextView) findViewById(R.id.tv_left_count);
        tvExchangedCount = (TextView) findViewById(R.id.tv_exchanged_count);
        btnExchange = (Button) findViewById(R.id.btn_exchange);
        btnExchange.setOnClickListener(this);
    }

    private void initListView() {
        adapter = new GoldRecordAdapter(context);
        listView.setAdapter(adapter);
    }

    private void initData() {
        // -1 is the fallback when the extra is absent; the check below also rejects -1, so a
        // missing id never matches the current user. For example, extra 42 with cached user id 42
        // shows the exchange area, while a missing extra keeps it hidden.
        long memberId = getIntent().getLongExtra("extra_member_id", -1);
        long userId = CacheManager.instance().getUserId();
        if (memberId == userId && memberId != -1) {
            llExchange.setVisibility(View.VISIBLE);
        }
        // Only sends the request, even when the id is -1; the answer comes back through
        // onTaskStatQuery once registerEvent has added this listener.
        ServiceFactory.instance().getUserService().queryTaskStat(memberId);
    }

    /**
     * Pairs with unregisterEvent in onDestroy so the user listener does not keep calling a
     * destroyed activity.
     */
    private void registerEvent() {
        ServiceFactory.instance().getUserListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getUserListener().unregisterEvent(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        if (viewId == R.id.btn_exchange) {

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onTaskStatQuery(int callId, ReturnData<TaskStatData> rs) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, rs);
        // On failure only a timeout toast is shown; the views keep whatever the layout gave them.
        if (!rs.isOK()) {
            LogUtil.i(TAG, "failed callId = %d, result = %s", callId, rs);
            ErrHandler.toastTimeout(context);
        } else {
            TaskStatData data = rs.getData();
            // The right-hand title becomes visible only after a successful reply and shows the
            // donatable gold count formatted into the string resource.
            tvTitleRight.setVisibility(View.VISIBLE);
            tvTitleRight.setText(getString(R.string.ts_achieve_can_give_golds, data.toDonateGoldCount));
            tvTasksCount.setText(data.cmplTaskCount + "");
            tvGoldCount.setText(data.acquiredGoldCount + "");
            tvExchangedCount.setText(getString(R.string.ts_achieve_have_exchanged_gold, data.exchangedGoldCount));
            // Remaining gold is earned minus exchanged, e.g. 120 acquired and 20 exchanged leaves
            // 100.
            int leftGoldCount = data.acquiredGoldCount - data.exchangedGoldCount;
            tvLeftCount.setText(leftGoldCount + "");
            // 计算准点率
            if (data.cmplTaskCount == 0) {
                tvAccuracy.setText("0%");
            } else {
                // The zero branch above avoids dividing by zero; here float math gives the
                // percentage and one decimal is kept, e.g. 2 on-time of 3 completed gives 66.666…,
                // shown as "66.7%".
                float num = data.cmplOnTimeTaskCount * 100f / data.cmplTaskCount;
                DecimalFormat df = new DecimalFormat("0.0");
                String percent = df.format(num);
                tvAccuracy.setText(percent + "%");
            }
            // goldRecordList must be non-null because isEmpty is called on it; the list view is
            // made visible only when it has entries, so an empty list leaves it at its layout
            // state.
            adapter.setDataSet(data.goldRecordList);
            if (!data.goldRecordList.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
            }
            // 设置兑换可用状态
            btnExchange.setAlpha(leftGoldCount == 0 ? 0.5f : 1f);
            // The button is dimmed and disabled only when remaining gold is exactly zero; any
            // other value, including a negative one, enables it.
            btnExchange.setEnabled(leftGoldCount == 0 ? false : true);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Unregistering before super.onDestroy stops later stat replies from reaching this
        // activity; context is then cleared.
        unregisterEvent();
        context = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This and the restart, resume, start and stop overrides only add tracing calls around the
        // superclass behaviour.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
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
