/*
 * Screen showing the contacts of one invitation record, passed in as the serializable extra
 * "RecordList" and converted to BeanContactInvitation rows for the adapter. Tapping a row toggles
 * that contact in the shared ContactCollection selection. It then posts InvitationCountEvent and
 * DelInvitationRecordEvent, so this screen and any other subscriber recount and redraw. Tapping
 * the count text opens AllSelectedContactsActivity when the collection's contact list is
 * non-empty. The invite button returns RESULT_OK with action "selected_contacts", using the same
 * capacity rule as the all-contacts screen. Lifecycle order matches that screen: register with
 * EventBus in initData, find views, bind the adapter and render counts, attach listeners, and
 * unregister in onDestroy.
 */
package com.cydelix.tangmeeting.invitation.selected;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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
import com.cydelix.db.bean.BeanContactInvitation;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.AppBar;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;
import com.cydelix.tangmeeting.invitation.InvitationFragment;
import com.cydelix.tangmeeting.invitation.adapter.InvitationRecordSelectedAdapter;
import com.cydelix.tangmeeting.rxbus.event.DelInvitationRecordEvent;
import com.cydelix.tangmeeting.rxbus.event.InvitationCountEvent;
import com.cydelix.tangmeeting.state.LimitCountContext;
import com.cydelix.tangmeeting.state.LoginContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看我邀请的本次对应的联系人界面
 */
@NBSInstrumented
public class SelectedContactsActivity extends BaseToolbarActivity {

    public NBSTraceUnit _nbs_trace;

  /**
   * Remaining PSTN capacity; a negative value blocks the invite button.
   */
  private   int limitCount ;
    private AppBar mAppbar;
    private ListView selectLv;

    private TextView btnInvitation;
    private TextView showCountTv;

    private InvitationRecordSelectedAdapter adapter;

    /**
     * Rows shown by the adapter, built once from the record extra.
     */
    private List<BeanContactInvitation> dataList;
    /**
     * Holds the record contacts exactly as received in the intent.
     */
    private List<BeanCollection> contactList;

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
        return R.layout.gnet_activity_selected_contacts;
    }

    @Override
    protected void initViewsAndEvents() {

    }

    protected void initData() {
        EventBus.getDefault().register(this);
        dataList = new ArrayList<>();
        // When "RecordList" is absent, dataList stays empty.
        contactList = (List<BeanCollection>) getIntent().getSerializableExtra("RecordList");
        if (contactList != null) {
            for (BeanCollection bean: contactList) {
                // Only email, name, phone and avatar are carried into each row.
                BeanContactInvitation beanInvitation = new BeanContactInvitation();
                beanInvitation.setEmail(bean.getEmail());
                beanInvitation.setName(bean.getName());
                beanInvitation.setPhone(bean.getPhone());
                beanInvitation.setAvatar(bean.getAvatar());
                dataList.add(beanInvitation);
            }
            // limitCount starts at the full PSTN scale here. renderCount then sets it to the
            // capacity left after joined and selected contacts, and the invite click compares
            // against that value.
            limitCount = LoginContext.getInstance().getConfscalePSTN();
        }
    }

    protected void getViews() {
        mAppbar = (AppBar) findViewById(R.id.id_selected_appbar);
        selectLv = (ListView) findViewById(R.id.id_selected_contact_lv);

        btnInvitation = (TextView) findViewById(R.id.id_invitation_count_choose_tv);
        showCountTv = (TextView) findViewById(R.id.id_invitation_count_show_tv);
    }

    protected void setViewsValue() {
        mAppbar.setTitle(getString(R.string.gnet_recent_call_all_details));
        adapter = new InvitationRecordSelectedAdapter(this, dataList);
        selectLv.setAdapter(adapter);

        // Must run after getViews, since it writes to btnInvitation and showCountTv.
        renderCount();

    }

    protected void setListeners() {
        selectLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // Positions map directly onto dataList through the adapter.
                BeanContactInvitation bean = (BeanContactInvitation) adapter.getItem(position);
                // The probe carries only name and phone, with the other three constructor
                // arguments empty. This same object is what haveContact, removeContact and
                // addContact receive.
                BeanCollection beanCollection = new BeanCollection("", bean.getName(), bean.getPhone(), "", "");
                if (ContactCollection.getInstance().haveContact(beanCollection)) {
                    ContactCollection.getInstance().removeContact(beanCollection);
                } else {
                    // setFrom(1) is applied only when the contact is added, not when it is
                    // removed.
                    beanCollection.setFrom(1);
                    ContactCollection.getInstance().addContact(beanCollection);
                }

                // Redraws rows so their selection state reflects the toggle.
                adapter.notifyDataSetChanged();
                // InvitationCountEvent makes this screen run renderCount. DelInvitationRecordEvent
                // calls updateRecord, which refreshes this adapter again, and reaches any other
                // registered subscriber.
                EventBus.getDefault().post(new InvitationCountEvent());
                EventBus.getDefault().post(new DelInvitationRecordEvent());
                NBSActionInstrumentation.onItemClickExit();
            }
        });

        showCountTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // This test uses getContacts, whereas renderCount counts getInvitationContractSet.
                int size = ContactCollection.getInstance().getContacts().size();
                if(size>0) {
                    Intent intent = new Intent(SelectedContactsActivity.this, AllSelectedContactsActivity.class);
                    startActivity(intent);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        btnInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Same rule as the all-contacts screen. With a scale of 8, 3 joined and 6
                // selected, limitCount is -1 and only the dialog appears.
                if(limitCount < 0){
                    LimitCountContext.getInstance().showMaxInvitePSTNDialog(SelectedContactsActivity.this);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                Intent tempIntent = new Intent();
                // The action value lets the caller tell this result apart from the all-contacts
                // screen's result.
                tempIntent.putExtra("action", "selected_contacts");
                setResult(RESULT_OK, tempIntent);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

    }

    /**
     * Unlike the all-contacts screen, there is no added-count label to update here. Only the
     * button, limitCount and the total text change.
     */
    private void renderCount() {
        int size = ContactCollection.getInstance().getInvitationContractSet().size();
        btnInvitation.setEnabled(size > 0);
        int invitaCount = size + InvitationFragment.joinUserCount;
        // Computed from the same total that is displayed. For example, 4 selected, 1 joined and a
        // scale of 5 gives "5/5" and limitCount 0, so inviting is still allowed.
        limitCount = LoginContext.getInstance().getConfscalePSTN() - invitaCount;
        showCountTv.setText(String.valueOf(invitaCount + "/" + LoginContext.getInstance().getConfscalePSTN()));
    }

    /**
     * 通知刷新
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateInvitationCount(InvitationCountEvent event) {
        if (event != null) {
            renderCount();
        }
    }

    /**
     * 通知刷新
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateRecord(DelInvitationRecordEvent event) {
        if (event != null) {
            // Registration happens in initData before the adapter exists, so an event arriving in
            // that window would otherwise hit a null adapter.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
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
        // Releases the registration made in initData.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The remaining overrides only add tracing instrumentation around the super calls.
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
