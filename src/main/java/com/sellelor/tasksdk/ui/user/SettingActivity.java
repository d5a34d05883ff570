/*
 * Settings screen that lists the user's inbox rules and opens the rule editor to create or edit
 * one. On create it registers with the user, inbox-rule and sync listeners, then requests the rule
 * list. The call ID of that request is saved so only the newest response fills the list. Any
 * successful rule create, update or delete, and any successful sync down, triggers a fresh
 * request. Deleting asks for confirmation first, and the reload that follows comes through the
 * delete callback. Results for user settings map keys 2 to 5 onto four stored values and their
 * labels.
 */
package com.sellelor.tasksdk.ui.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.InboxRule;
import com.sellelor.tasksdk.core.entity.UserSetting;
import com.sellelor.tasksdk.core.event.InboxRuleEvent;
import com.sellelor.tasksdk.core.event.SyncEvent;
import com.sellelor.tasksdk.core.event.UserEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.sellelor.tasksdk.ui.view.UserConfirmDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * Setting page for inbox and etc.
 */
@NBSInstrumented
public class SettingActivity extends BaseActivity implements View.OnClickListener,
        UserEvent.IGetSettingsEvent, UserEvent.IUpdateSettingEvent, InboxRuleEvent.IInboxRuleEvent, SyncEvent.ISyncDownEvent, InboxRuleListAdapter.OnItemClickListener {

    /**
     * Trace handle for the tracing instrumentation; nothing in this class's own code reads it.
     */
    public NBSTraceUnit _nbs_trace;

    /** activity context */
    private Context context;

    /** tool bar */
    private Toolbar toolbar;

    /** title view */
    private TextView tvTitle;

    /**
     * List of inbox rules, filled by the adapter whenever a matching rule-list response arrives.
     */
    private ListView inboxRuleLV;

    /**
     * Reports entry taps and delete taps back to this activity through OnItemClickListener.
     */
    private InboxRuleListAdapter inboxRuleListAdapter;

    /** create area */
    private RelativeLayout createRL;

    /** me */
    private RelativeLayout rlMe;

    /** value of me */
    private int valueMe = 0;

    /** me */
    private TextView tvMe;

    /** star */
    private RelativeLayout rlStar;

    /** star */
    private TextView tvStar;

    /** value of star */
    private int valueStar = 0;

    /** today */
    private RelativeLayout rlToday;

    /** value of today */
    private int valueToday = 0;

    /** today */
    private TextView tvToday;

    /** week */
    private RelativeLayout rlWeek;

    /** value of week */
    private int valueWeek = 0;

    /** week */
    private TextView tvWeek;

    /** get inbox rule callId */
    private int getInboxRuleCallId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Here registerEvent runs before initData, so the rule-list listener is in place before
        // the first request is made. initView must run before initData because the adapter is
        // created there.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_setting);
        LogUtil.i(TAG, "onCreate");
        context = this;
        initToolBar();
        initView();
        registerEvent();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        // Routed to this activity's onClick, which opens the editor without checking which view
        // was clicked.
        createRL = (RelativeLayout)findViewById(R.id.ts_setting_inbox_create_area);
        createRL.setOnClickListener(this);

        inboxRuleLV = (ListView)findViewById(R.id.ts_common_list_view);
        inboxRuleListAdapter  = new InboxRuleListAdapter(context, R.layout.ts_inbox_rule_item);
        inboxRuleLV.setAdapter(inboxRuleListAdapter);
        inboxRuleListAdapter.setOnItemClickListener(this);
    }

    private void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.ts_common_tool_bar);
        // The title view is looked up on the whole activity layout, not inside the toolbar.
        tvTitle = (TextView) findViewById(R.id.ts_common_title_tv);
        tvTitle.setText(R.string.ts_app_name);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The navigation button finishes directly instead of going through onBackPressed.
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * The first request's call ID is saved so that onInboxRuleGet accepts only its response.
     */
    private void initData() {
        // 清单规则
        getInboxRuleCallId = ServiceFactory.instance().getInboxRuleService().getInboxRuleList();

    }

    /**
     * Each call overwrites getInboxRuleCallId. A response to an earlier request therefore no
     * longer matches and is ignored, which leaves only the newest list on screen.
     */
    private void refreshData(){
        getInboxRuleCallId = ServiceFactory.instance().getInboxRuleService().getInboxRuleList();
    }

    /**
     * Each of these three registrations is undone by unregisterEvent in onDestroy.
     */
    private void registerEvent() {
        ServiceFactory.instance().getUserListener().registerEvent(this);
        ServiceFactory.instance().getInboxRuleListener().registerEvent(this);
        ServiceFactory.instance().getSyncListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getUserListener().unregisterEvent(this);
        ServiceFactory.instance().getInboxRuleListener().unregisterEvent(this);
        ServiceFactory.instance().getSyncListener().unregisterEvent(this);
    }

    @Override
    public void onClick(View v) {
        // Starts the rule editor with no "extra_inbox_rule" extra, unlike onItemEntryClick, which
        // passes the tapped rule.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // 创建清单规则
        Intent intent = new Intent(context, InboxRuleSettingActivity.class);
        startActivity(intent);
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onItemDeleteClick(final InboxRule inboxRule) {
        if (inboxRule != null){
            UserConfirmDialog dialog = new UserConfirmDialog(context, getString(R.string.ts_inbox_rule_delete_confirm), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    ServiceFactory.instance().getInboxRuleService().deleteInboxRule(inboxRule.getLocalID());
                    NBSActionInstrumentation.onClickEventExit();
                }
            }, new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onItemEntryClick(InboxRule inboxRule) {
        if (inboxRule != null){
            // 进入规则详情
            Intent intent = new Intent(context, InboxRuleSettingActivity.class);
            intent.putExtra("extra_inbox_rule", inboxRule);
            startActivity(intent);
        }
    }

    @Override
    public void onInboxRuleGet(int callId, ReturnData<List<InboxRule>> rs) {
        if (rs.isOK()) {
            if (callId == getInboxRuleCallId) {
                inboxRuleListAdapter.setDataSet(rs.getData());
            }
        }
    }

    @Override
    public void onInboxRuleCreate(int callId, ReturnData<InboxRule> rs) {
        if (rs.isOK()){
            // 刷新清单规则
            refreshData();
        }
    }

    @Override
    public void onInboxRuleDelete(int callId, ReturnData<String> rs) {
        if (rs.isOK()){
            // 刷新清单规则
            refreshData();
        }
    }

    @Override
    public void onInboxRuleUpdate(int callId, ReturnData<InboxRule> rs) {
        if (rs.isOK()){
            // 刷新清单规则
            refreshData();
        }
    }

    @Override
    public void onSyncDown(int callId, ReturnData<Integer> result) {
        // 增量同步后回调此接口

        if (result.isOK()){
            // 刷新清单规则
            refreshData();
        }
    }

    @Override
    public void onGetSettingsReturn(int callId, ReturnData<List<UserSetting>> result) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);

        if (!result.isOK()) {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
            ErrHandler.toastTimeout(context);
        } else {
            List<UserSetting> list = result.getData();
            if (list != null) {
                for (UserSetting userSetting : list) {
                    int keyName = Integer.valueOf(userSetting.keyName);
                    int keyValue = Integer.valueOf(userSetting.keyValue);

                    // keys: 2 me, 3 star, 4 today, 5 week
                    switch (keyName) {
                        case 2:
                            valueMe = keyValue;
                            setMe();
                            break;
                        case 3:
                            valueStar = keyValue;
                            setStar();
                            break;
                        case 4:
                            valueToday = keyValue;
                            setToday();
                            break;
                        case 5:
                            valueWeek = keyValue;
                            setWeek();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateSettingReturn(int callId, ReturnData<UserSetting> result) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);

        if (result.isOK()) {
            UserSetting userSetting = result.getData();
            if (userSetting != null) {
                int keyName = Integer.valueOf(userSetting.keyName);
                int keyValue = Integer.valueOf(userSetting.keyValue);
                // keys: 2 me, 3 star, 4 today, 5 week
                switch (keyName) {
                    case 2:
                        valueMe = keyValue;
                        setMe();
                        break;
                    case 3:
                        valueStar = keyValue;
                        setStar();
                        break;
                    case 4:
                        valueToday = keyValue;
                        setToday();
                        break;
                    case 5:
                        valueWeek = keyValue;
                        setWeek();
                        break;
                }
            }
        } else {
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        }
    }

    // values: 0 auto, 1 visible, 2 invisible
    private void setMe() {
        // resId stays 0 for any value other than 0, 1 or 2. The text is only set while tvMe is
        // non-null.
        int resId = 0;
        switch (valueMe) {
            case 0:
                resId = R.string.ts_common_state_auto;
                break;
            case 1:
                resId = R.string.ts_common_state_visible;
                break;
            case 2:
                resId = R.string.ts_common_state_invisible;
                break;
        }
        if (tvMe != null) {
            tvMe.setText(resId);
        }
    }

    private void setStar() {
        // Same value-to-label mapping as setMe, applied to valueStar and tvStar.
        int resId = 0;
        switch (valueStar) {
            case 0:
                resId = R.string.ts_common_state_auto;
                break;
            case 1:
                resId = R.string.ts_common_state_visible;
                break;
            case 2:
                resId = R.string.ts_common_state_invisible;
                break;
        }
        if (tvStar != null) {
            tvStar.setText(resId);
        }
    }

    private void setToday() {
        // Same mapping again, applied to valueToday and tvToday.
        int resId = 0;
        switch (valueToday) {
            case 0:
                resId = R.string.ts_common_state_auto;
                break;
            case 1:
                resId = R.string.ts_common_state_visible;
                break;
            case 2:
                resId = R.string.ts_common_state_invisible;
                break;
        }
        if (tvToday != null) {
            tvToday.setText(resId);
        }
    }

    private void setWeek() {
        // Same mapping, applied to valueWeek and tvWeek.
        int resId = 0;
        switch (valueWeek) {
            case 0:
                resId = R.string.ts_common_state_auto;
                break;
            case 1:
                resId = R.string.ts_common_state_visible;
                break;
            case 2:
                resId = R.string.ts_common_state_invisible;
                break;
        }
        if (tvWeek != null) {
            tvWeek.setText(resId);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unregisterEvent();
        // Cleared only after the listeners are unregistered, because the callbacks above pass
        // context to ErrHandler, dialogs and intents.
        context = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This and the following lifecycle overrides only report to the tracing instrumentation,
        // then defer to the superclass.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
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
        // The start is reported to the state monitor before super.onStart, and the end mark is
        // recorded after it.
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
