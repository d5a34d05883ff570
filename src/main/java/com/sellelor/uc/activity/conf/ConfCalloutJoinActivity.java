/*
 * Runs a call-out join to a conference through ConfCalloutTask while a wave animation plays.
 * onCreate registers the broadcast receivers first, then reads the Conference extra and starts the
 * join task. On success the returned ConfCallOutResultInfo is stored; it is the key for matching
 * call-state broadcasts and for hangup. The screen closes on a failed join, a matching state
 * change, an incoming-phone broadcast, the timeout, or cancel through hangup. clickCanceled is
 * shared by the cancel button, the join result and the state receiver, and onDestroy unregisters
 * every receiver.
 */
package com.sellelor.uc.activity.conf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.CalloutAvatarAnimation;
import com.sellelor.uc.base.widget.WaveImageView;
import com.sellelor.uc.biz.conf.ConfCallOutResultInfo;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.receiver.PhoneStateReceiver;
import com.sellelor.uc.thrift.CallStateContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * Implements no listener interfaces. The cancel button, wave callback and receivers are anonymous
 * classes that read and write this activity's fields.
 */
@NBSInstrumented
public class ConfCalloutJoinActivity extends BaseActivity {

    public NBSTraceUnit _nbs_trace;
    private WaveImageView waveImageView;
    private ImageView centerAvatar;
    private Button cancelCalloutBtn;
    private String TAG = ConfCalloutJoinActivity.class.getSimpleName();
    /**
     * Null until the join task succeeds. While it is null, hangup only closes the screen and every
     * state broadcast is ignored.
     */
    private ConfCallOutResultInfo mCallOutResultInfo;
    private BroadcastReceiver mCallOutStateReceiver;
    private Conference conference;
    private BroadcastReceiver inComingPhoneReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private Context mContext;
    /**
     * Set when the cancel button is pressed and never cleared. A later successful join then hangs
     * up at once, and a 2-to-0 state change shows no failure toast.
     */
    private boolean clickCanceled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conf_call_out_join);
        mContext = this;
        initView();
        // Receivers exist before processExtraData starts the task. Broadcasts that arrive before
        // mCallOutResultInfo is stored are still dropped by the partyId check.
        registerCallOutReceiver();
        registerPhoneStateReceiver();
        processExtraData();
        startAnimation();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void startAnimation() {
        waveImageView.start();
    }

    private void initView() {
        waveImageView = (WaveImageView) findViewById(R.id.call_out_wave_view);
        centerAvatar = (ImageView) findViewById(R.id.call_out_center_avatar);
        cancelCalloutBtn = (Button) findViewById(R.id.cancel_call_out_btn);

        // The avatar rotation runs from the wave's start callback, so it begins only after
        // waveImageView.start() in startAnimation.
        waveImageView.setOnWaveIncreaseListener(new WaveImageView.OnWaveStartAnimationListener() {
            @Override
            public void onWaveStartAnimation() {
                CalloutAvatarAnimation.rotateCallHeadImageView(centerAvatar);
            }
        });

        cancelCalloutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The flag is set before hangup so that a join still in flight sees the cancel in
                // its onFinish and hangs up there.
                clickCanceled = true;
                hangup();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void processExtraData() {
        Intent intent = getIntent();
        conference = (Conference) intent.getSerializableExtra("extra_conference");

        // finish() only marks the activity to close, so onCreate still goes on to startAnimation
        // afterwards.
        if (conference == null) {
            finish();
        } else {
            joinConfCallout();
        }
    }

    /**
     * 挂断外呼
     */
    private void hangup() {
        // Without a stored join result there is no call to end yet, so the screen just closes; a
        // join that completes later is hung up when its result arrives.
        if (mCallOutResultInfo == null) {
            finish();
        } else {
            // The hang-up task also receives the stored join result, which the join task does not
            // get, and runs on ThreadPool.COMMON_THREAD_POOL.
            ConfCalloutTask mTask = new ConfCalloutTask(2002,
                    conference, mCallOutResultInfo, new OnTaskFinishListener<ReturnMessage>() {
                @Override
                public void onFinish(ReturnMessage result) {
                    // In this branch mCallOutResultInfo is non-null, so a null or unsuccessful
                    // result shows conf_hang_up_fail. The screen closes either way.
                    if ((mCallOutResultInfo != null && result == null) || !result.isSuccessFul()) {
                        PromptUtil.showToastMessage(mContext.getString(R.string.conf_hang_up_fail), mContext, true);
                    }
                    finish();
                }
            });
            mTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    private void joinConfCallout() {
        // The join task takes only the conference and is started with execute(). Its onFinish
        // reads result directly, so it relies on a non-null ReturnMessage.
        ConfCalloutTask mTask = new ConfCalloutTask(2001, conference, new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result) {
                if (result.isSuccessFul()) {
                    // The stored result is matched against later broadcasts by partyId and is
                    // needed by hangup. After it is stored, unless the user has cancelled, a
                    // 40000 ms (40 s) timer closes the screen.
                    mCallOutResultInfo = (ConfCallOutResultInfo) result.body;
                    if (clickCanceled) {
                        // The user cancelled while the request was pending, so end the call now.
                        hangup();
                        return;
                    }
                    // finish if no call state message arrives in time
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil.i(TAG, "run->wait msg timeout.finish.");
                            finish();
                        }
                    }, 40000);
                } else {
                    int errorCode = result.errorCode;
                    // Known error codes map to specific messages and anything else maps to
                    // conf_call_out_fail. For example, 50710 shows conf_join_endedconf_msg and
                    // 12345 falls to the default. Every failure path then closes the screen.
                    switch (errorCode) {
                        case 1201:
                            PromptUtil.showToastMessage(mContext.getString(R.string.conference_product_no_support), mContext, true);
                            break;
                        case 6056:
                            PromptUtil.showToastMessage(mContext.getString(R.string.call_out_conf_not_allowed), mContext, true);
                            break;
                        case 50726:
                            PromptUtil.showToastMessage(mContext.getString(R.string.call_out_conf_not_exist), mContext, true);
                            break;
                        case -100:
                            PromptUtil.showToastMessage(mContext.getString(R.string.call_out_conf_phone_empty), mContext, true);
                            break;
                        case 50802:
                            PromptUtil.showToastMessage(mContext.getString(R.string.conf_join_conf_out_of_date), mContext, true);
                            break;
                        case 50707:
                            PromptUtil.showToastMessage(mContext.getString(R.string.conf_join_failure_msg), mContext, true);
                            break;
                        case 50714:
                            PromptUtil.showToastMessage(mContext.getString(R.string.conf_join_already_locked_msg), mContext, true);
                            break;
                        case 50710:
                            PromptUtil.showToastMessage(mContext.getString(R.string.conf_join_endedconf_msg), mContext, true);
                            break;
                        case 50711:
                            PromptUtil.showToastMessage(mContext.getString(R.string.conf_join_before_45_fail), mContext, true);
                            break;
                        default:
                            PromptUtil.showToastMessage(mContext.getString(R.string.conf_call_out_fail), mContext, true);
                            break;
                    }
                    finish();
                }
            }
        });
        mTask.execute();
    }

    private void registerPhoneStateReceiver() {
        phoneStateReceiver = new PhoneStateReceiver();
        // Registered through BroadcastUtil without a context argument, unlike the call-state
        // receiver. It is kept in a field only so onDestroy can unregister it.
        BroadcastUtil.registerPhoneStateBroadcast(phoneStateReceiver);

        inComingPhoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                LogUtil.i(TAG, "onReceive->action=%s", action);
                // Any incoming-phone broadcast closes the screen without calling hangup. The
                // action is compared with equals, so it must be non-null.
                if (action.equals("com.sellelor.uc.action.phonestate.incoming")) {
                    LogUtil.i(TAG, "onReceive->in coming phone.finish");
                    finish();
                }
            }
        };
        BroadcastUtil.registerIncomingPhoneBroadcast(inComingPhoneReceiver);
    }

    private void registerCallOutReceiver() {
        mCallOutStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The extra is read before the action is checked. For the call-state action, the
                // broadcast must carry this Message, because msg.content is read directly.
                Message msg = (Message) intent.getSerializableExtra("extra_conference_call_out_state_msg");
                if ("com.sellelor.uc.action.calloutstate".equals(action)) {
                    CallStateContent content = (CallStateContent) msg.content;
                    // Only changes for the party in the stored join result count. Example: a
                    // broadcast with another partyId, or any broadcast before the join result is
                    // stored, is ignored.
                    if (content != null && mCallOutResultInfo != null && content.partyId.equals(mCallOutResultInfo.partyId)) {
                        // A change from state 2 to 0 shows conf_call_out_fail and closes unless
                        // the user cancelled; after a cancel, hangup's onFinish closes the screen
                        // instead. A change from 2 to 3 shows cloud_join_success_tip and closes
                        // even after a cancel. Other transitions do nothing.
                        if(!clickCanceled && content.oldCallState == 2 && content.newCallState == 0){
                            PromptUtil.showToastMessage(getResources().getString(R.string.conf_call_out_fail), context, false);
                            finish();
                        }else if(content.oldCallState == 2 && content.newCallState == 3){
                            PromptUtil.showToastMessage(getResources().getString(R.string.cloud_join_success_tip), context, false);
                            finish();
                        }
                    }
                }
            }
        };
        BroadcastUtil.registerConfCallOutStateReceiver(mContext, mCallOutStateReceiver);
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered through BroadcastUtil and its field cleared. The delayed
        // finish posted after a successful join is not removed here.
        super.onDestroy();
        if (mCallOutStateReceiver != null)
            BroadcastUtil.unregisterReceiver(mCallOutStateReceiver);
        mCallOutStateReceiver = null;

        if (inComingPhoneReceiver != null)
            BroadcastUtil.unregisterReceiver(inComingPhoneReceiver);
        inComingPhoneReceiver = null;

        if (phoneStateReceiver != null)
            BroadcastUtil.unregisterReceiver(phoneStateReceiver);
        phoneStateReceiver = null;
    }

    /**
     * The remaining overrides wrap the key and lifecycle callbacks with NBS instrumentation and
     * otherwise defer to BaseActivity.
     */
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
