/*
 * Hosts the dialing screen. It inflates a layout with a content frame, puts a DialingFragment into
 * that frame (reusing one that is already there) and builds a DialingPresenter around that
 * fragment. The screen stays on while the activity is alive. The fragment's visibility flag
 * follows onResume and onPause. The activity's own DialingContract.View callbacks have empty
 * bodies, and its lifecycle and key methods are wrapped in tracing calls placed around the
 * superclass call.
 */
package com.sellelor.sdk.control.main.audio.dialing;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfRoomInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CConfUserInfo;
import com.FenteFen.QSShareDefinition.ShareRemoteController.CUserLoginJSON;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.core.base.BaseActivity;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.util.ActivityUtils;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

/**
 * @desc : 拨号
 *
 */
@NBSInstrumented
public class DialingActivity extends BaseActivity implements DialingContract.View {
    public NBSTraceUnit _nbs_trace;

    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle bundle) {
        // Tracing opens before super.onCreate and is closed by activityCreateEndIns after the
        // window flag is set, so the trace covers the whole creation path.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(bundle);
        // keep the screen on while dialing
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void initData() {

    }


    @Override
    protected View getSnackbarOfParentView() {
        return null;
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        // The fragment is assigned in setViewsValue, so the null check covers a resume that comes
        // before the views are set up.
        if (null != fragment) {
            fragment.setVisible(true);
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: the fragment is marked invisible whenever the activity leaves the
        // foreground.
        if (null != fragment) {
            fragment.setVisible(false);
        }
    }

    @Override
    protected void getViews() {
        setContentView(R.layout.gsdk_control_activity_dialing);
    }

    @Override
    protected void setViewsValue() {
        // After the activity is recreated, the fragment manager has already restored the fragment
        // in content_frame. Reusing it avoids stacking a second DialingFragment. A fresh one is
        // created and added only when the frame is empty or holds another type. The cast to
        // DialingFragment when building the presenter relies on this branch. The presenter is
        // constructed with the fragment and not kept in any field here.
        fragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.content_frame);
        if (null == fragment || !(fragment instanceof DialingFragment)) {
            fragment = DialingFragment.newInstance();
            ActivityUtils.addFragmentToActivity(getFragmentManager(), fragment,
                    R.id.content_frame);
        }

        //控制层的绑定操作
        new DialingPresenter((DialingFragment) fragment);
    }

    @Override
    protected void setListeners() {

    }

    /**
     * The activity holds no presenter, which is why getPresenter returns null. This method and the
     * conference callbacks below deliberately do nothing at the activity level.
     */
    @Override
    public void setPresenter(DialingContract.Presenter presenter) {

    }

    @Override
    public void shareTips(long shareType) {

    }

    @Override
    public void enterConference(ArrayList<CConfUserInfo> clConfUsersList) {

    }

    @Override
    public void quitConference(String userNickName, long usrID, boolean isUserRoleCommon) {

    }

    @Override
    public void disconnected(long reasonID) {

    }

    @Override
    public void reConnected() {

    }

    @Override
    public void entryBigConfMode(boolean flag, boolean bVideo) {

    }

    @Override
    public void switchBigConfMode(int userCount) {

    }

    @Override
    public void tipsSelfMute() {

    }

    @Override
    public void cameraDeviceChange(boolean plug) {

    }

    @Override
    public void audioDeviceChange(boolean plug) {

    }

    @Override
    public void boxQuitConference(CUserLoginJSON mUserInfo) {

    }

    @Override
    public void controlKickout() {

    }

    @Override
    public void tipsAllMute() {

    }

    @Override
    protected int getMode() {
        // Returns the same mode value as DialingFragment.getMode.
        return 2;
    }

    @Override
    protected IPresenter getPresenter() {
        return null;
    }

    @Override
    public void showQsDialog() {

    }

    @Override
    public void cancelQsDialog() {

    }

    @Override
    public void audioOverrunSixteenMix() {

    }

    @Override
    public void monitorByMaster() {

    }

    @Override
    public void confMonitorTips(CConfRoomInfo parmRoomInfo) {

    }

    @Override
    public void confSyncTips(CConfRoomInfo parmRoomInfo) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key code is recorded for tracing before default key handling runs, so back and other
        // keys behave as in the base class.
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
    protected void onStart() {
        // The start and stop of this activity are reported to the application state monitor before
        // the superclass handles them.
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
