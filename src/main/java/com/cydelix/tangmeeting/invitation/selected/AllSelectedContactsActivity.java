/*
 * Screen listing every contact in the shared ContactCollection selection, with the count of joined
 * participants, the count of added contacts, and an invite button. onCreate runs initData,
 * getViews, setViewsValue and setListeners in that order, because the later steps use the views
 * found in getViews. renderCount recomputes the displayed total and the remaining PSTN capacity,
 * both at setup and whenever an InvitationCountEvent arrives. Pressing invite returns RESULT_OK
 * with an action extra only while capacity is not exceeded. The EventBus registration made in
 * initData is released in onDestroy.
 */
package com.cydelix.tangmeeting.invitation.selected;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.core.base.IPresenter;
import com.cydelix.net.utils.LogUtil;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;
import com.cydelix.tangmeeting.invitation.InvitationFragment;
import com.cydelix.tangmeeting.invitation.adapter.AllSelectedContactsAdapter;
import com.cydelix.tangmeeting.rxbus.event.InvitationCountEvent;
import com.cydelix.tangmeeting.state.LimitCountContext;
import com.cydelix.tangmeeting.state.LoginContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看我邀请的全部联系人界面
 */
@NBSInstrumented
public class AllSelectedContactsActivity extends BaseToolbarActivity {

    public NBSTraceUnit _nbs_trace;

    /**
     * Remaining capacity: PSTN scale minus (selected + joined). Zero means exactly full and still
     * allowed; a negative value blocks inviting.
     */
    private   int limitCount ;

    private TextView joinedCountTv;
    private TextView addedCountTv;
    private ListView allContactLv;

    private TextView btnInvitation;
    private TextView showCountTv;

    private AllSelectedContactsAdapter adapter;
    /**
     * Replaced in initData by the collection's contact list, which the adapter then displays.
     */
    private List<BeanCollection> list = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        initData();
        getViews();
        setViewsValue();
        setListeners();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_all_selected_contacts;
    }

    @Override
    protected void initViewsAndEvents() {

    }

    protected void initData() {
        list = ContactCollection.getInstance().getContacts();
        EventBus.getDefault().register(this);
    }

    protected void getViews() {

        joinedCountTv = (TextView) findViewById(R.id.id_all_selected_joined_con_count_tv);
        addedCountTv = (TextView) findViewById(R.id.id_all_selected_added_count_tv);
        allContactLv = (ListView) findViewById(R.id.id_all_selected_contact_lv);

        btnInvitation = (TextView) findViewById(R.id.id_invitation_count_choose_tv);
        showCountTv = (TextView) findViewById(R.id.id_invitation_count_show_tv);

    }

    protected void setViewsValue() {

        // The joined count is read from the static InvitationFragment.joinUserCount, so it
        // reflects whatever that screen last stored.
        String joinedCount = getString(R.string.gnet_recent_call_record_joined_con_count, InvitationFragment.joinUserCount);
        // The added count is the size of getInvitationContractSet, not of `list`.
        int size = ContactCollection.getInstance().getInvitationContractSet().size();
        final String addedCount = getString(R.string.gnet_recent_call_record_added_count, size);

        joinedCountTv.setText(joinedCount);
        addedCountTv.setText(addedCount);

        // Logs every selected name when the screen is built.
        for (BeanCollection bean : list) {
            LogUtil.i("setViewsValue", bean.getName() + "  ");
        }

        adapter = new AllSelectedContactsAdapter(this, list);
        allContactLv.setAdapter(adapter);

        // Sets the button state, the count text and limitCount before any click can read
        // limitCount.
        renderCount();

    }

    protected void setListeners() {

        // The title bar's right text closes the screen without setting a result.
        findViewById(R.id.id_title_bar_right_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            finish();
            NBSActionInstrumentation.onClickEventExit();
            }
        });

        btnInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Over capacity shows the limit dialog and keeps the screen open. The
                // instrumentation exit call before return keeps the enter/exit calls paired.
                if(limitCount < 0){
                    LimitCountContext.getInstance().showMaxInvitePSTNDialog(AllSelectedContactsActivity.this);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Intent tempIntent = new Intent();
                // The "action" extra tells the caller which screen produced the result.
                tempIntent.putExtra("action", "all_selected_contacts");
                setResult(RESULT_OK, tempIntent);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * 通知刷新
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateInvitationCount(InvitationCountEvent event) {
        // Any non-null event triggers a full recount. The event carries no data.
        if (event != null) {
            renderCount();
        }
    }

    private void renderCount() {
        int size = ContactCollection.getInstance().getInvitationContractSet().size();
        addedCountTv.setText(getString(R.string.gnet_recent_call_record_added_count, size));
        // The invite button is disabled while nothing is selected.
        btnInvitation.setEnabled(size > 0);
        int invitaCount = size + InvitationFragment.joinUserCount;
        // For example, 3 selected and 2 joined with a scale of 10 shows "5/10" and leaves
        // limitCount at 5. With 9 selected it shows "11/10" and limitCount becomes -1.
        showCountTv.setText(String.valueOf(invitaCount + "/" + LoginContext.getInstance().getConfscalePSTN()));
        limitCount = LoginContext.getInstance().getConfscalePSTN() - invitaCount;

    }

    @Override
    protected int getMode() {
        return 0;
    }

    @Override
    protected IPresenter getPresenter() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initData, so no event reaches this destroyed screen.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The lifecycle overrides below only wrap the super call with tracing instrumentation
        // around it.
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
