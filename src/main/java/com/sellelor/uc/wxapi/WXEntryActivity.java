/*
 * Receives callbacks from the WeChat Open SDK and closes right after a response arrives. onCreate
 * builds the IWXAPI client and passes the launching intent to handleIntent with this activity as
 * the handler, so the SDK calls onReq or onResp. onResp sends the app's share broadcast and then
 * finishes. Every lifecycle override calls NBS instrumentation hooks around its superclass call.
 */
package com.sellelor.uc.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@NBSInstrumented
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    public NBSTraceUnit _nbs_trace;

    private static final String TAG = "WXEntryActivity";

    /**
     * Created in onCreate; the SDK reaches onReq and onResp only through the handleIntent call
     * made with it.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // IWXAPI 是第三方app和微信通信的openapi接口
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        // The api must exist before this call, which reads the intent and calls back onReq or
        // onResp on this activity.
        api.handleIntent(getIntent(), this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public void onReq(BaseReq req) {
        LogUtil.i(TAG, "onReq........");
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.i(TAG, "onResp errCode = " + resp.errCode);
        // This is sent before the errCode switch, so every response triggers it, whether it
        // succeeded or failed.
        BroadcastUtil.sendShareRecConfBroadcast("com.sellelor.uc.action.shareRecConfExclude");
        // Only a default branch exists, so every errCode, success included, ends by closing the
        // activity.
        switch (resp.errCode) {
            default:
                finish();
                break;
        }

    }

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Records the key press with the agent before normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        // The state monitor is told before the superclass start, and the start-end hook runs after
        // it.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // Stop is reported before the superclass call, and nothing is recorded after it.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
