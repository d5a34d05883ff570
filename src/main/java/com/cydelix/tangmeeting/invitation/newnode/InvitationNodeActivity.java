/*
 * Hosts an InvitationNodeFragment for the node named by the extras node_id and node_name, binds it
 * to an InvitationNodePresenter, and reacts to meeting events posted on EventBus. onCreate reads
 * the extras in initData, then setViewsValue reuses a fragment already in content_frame or adds a
 * new one, so a recreated activity does not stack a second copy. The activity registers with
 * EventBus in onCreate and unregisters in onDestroy. In between, an EndMeetingEvent shows a dialog
 * with the event's message and a FinishMeetingEvent closes the screen, both handled on the main
 * thread.
 */
package com.cydelix.tangmeeting.invitation.newnode;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.core.base.IPresenter;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.EndMeetingDialog;
import com.cydelix.tangmeeting.rxbus.event.EndMeetingEvent;
import com.cydelix.tangmeeting.rxbus.event.FinishMeetingEvent;
import com.cydelix.tangmeeting.util.ActivityUtils;

@NBSInstrumented
public class InvitationNodeActivity extends BaseToolbarActivity {
    public NBSTraceUnit _nbs_trace;
    /**
     * Defaults kept when the intent lacks the node extras: id 0 and an empty name.
     */
    private int mNodeId = 0;
    private String mNodeName = "";

    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        // initData must run before setViewsValue, which passes mNodeId and mNodeName to the
        // fragment and the presenter.
        initData();
        setViewsValue();
        // Paired with unregister in onDestroy; without it EventBus would keep holding this
        // activity after it is destroyed.
        EventBus.getDefault().register(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_invitation;
    }

    @Override
    protected void initViewsAndEvents() {
    }

    @Override
    protected int getMode() {
        return 1;
    }

    @Override
    protected IPresenter getPresenter() {
        // Returns null; the presenter created in setViewsValue is not handed to the base class.
        return null;
    }

    protected void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("node_name")) {
                mNodeName = intent.getStringExtra("node_name");
            }

            if (intent.hasExtra("node_id")) {
                // A default of 0 matches the field's initial value, so a bad extra leaves the id
                // as if it were absent.
                mNodeId = intent.getIntExtra("node_id", 0);
            }
        }
    }

    protected void setViewsValue() {
        Fragment mInvitationFragment = getFragmentManager().findFragmentById(R.id.content_frame);
        // isChecked defaults to false and is only used when a new fragment has to be created.
        boolean isCheck = getIntent().getBooleanExtra("isChecked",false);
        // A new fragment is added when content_frame holds none or holds a fragment of another
        // type; instanceof already rejects null.
        if (mInvitationFragment == null || !(mInvitationFragment instanceof InvitationNodeFragment)) {
            mInvitationFragment = InvitationNodeFragment.newInstance(mNodeId, mNodeName, isCheck);
            ActivityUtils.addFragmentToActivity(getFragmentManager(), mInvitationFragment,R.id.content_frame);
        }
        // A presenter is created on every call, even for a reused fragment, and this class keeps
        // no reference to it.
        new InvitationNodePresenter(this, (InvitationNodeFragment) mInvitationFragment, mNodeId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void endMeeting(EndMeetingEvent event) {
        if (event != null) {
            // The dialog shows the event's message; a null event is ignored.
            EndMeetingDialog.getInstance().showDialog(this, event.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finishMeeting(FinishMeetingEvent event) {
        if (event != null) {
            // Any non-null FinishMeetingEvent closes this screen; its contents are not read.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters after super.onDestroy, ending event delivery to this instance.
        EventBus.getDefault().unregister(this);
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
