/*
 * Screen for choosing one of three visibility values for an item type passed in the launching
 * intent, and saving that choice through the user service. onCreate sets up the toolbar, the three
 * option rows and the event registration before initData reads the intent, so the title and
 * checkmark can be set on views that already exist. A row click sets mfValue and sends an update
 * for the "smart_mf_visible" setting. The checkmark changes and the screen closes only when
 * onUpdateSettingReturn reports success for the same type. The NBS calls only wrap the lifecycle
 * and click methods with tracing.
 */
package com.sellelor.tasksdk.ui.user;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.UserSetting;
import com.sellelor.tasksdk.core.event.UserEvent;
import com.sellelor.tasksdk.ui.base.BaseActivity;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class SmartMFSettingActivity extends BaseActivity implements View.OnClickListener, UserEvent.IUpdateSettingEvent {
    private static final String TAG = SmartMFSettingActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    private Toolbar toolbar;
    private TextView tvTitle;

    private RelativeLayout rlVisible;
    private ImageView ivVisible;
    private RelativeLayout rlAuto;
    private ImageView ivAuto;
    private RelativeLayout rlInvisible;
    private ImageView ivInvisible;

    /**
     * mfType is the item type read from the intent, and setToolbarTitle gives titles only for 2 to
     * 5. mfValue uses the row codes 1 for rl_visible, 0 for rl_auto and 2 for rl_invisible. Both
     * are -1 when the intent lacks the extra.
     */
    private int mfType;
    private int mfValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ts_setting_smart_mf);

        LogUtil.i(TAG, "onCreate");
        initToolBar();
        initView();
        // Registration happens before any click can send an update, so the reply reaches
        // onUpdateSettingReturn. onDestroy undoes it.
        registerEvent();
        // This must come after initToolBar and initView, because it writes into tvTitle and the
        // three image views they look up.
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        rlVisible = (RelativeLayout) findViewById(R.id.rl_visible);
        ivVisible = (ImageView) findViewById(R.id.iv_visible);
        rlAuto = (RelativeLayout) findViewById(R.id.rl_auto);
        ivAuto = (ImageView) findViewById(R.id.iv_auto);
        rlInvisible = (RelativeLayout) findViewById(R.id.rl_invisible);
        ivInvisible = (ImageView) findViewById(R.id.iv_invisible);

        rlVisible.setOnClickListener(this);
        rlAuto.setOnClickListener(this);
        rlInvisible.setOnClickListener(this);
    }

    private void initToolBar() {
        toolbar = (Toolbar) this.findViewById(R.id.ts_common_tool_bar);
        tvTitle = (TextView) findViewById(R.id.ts_common_title_tv);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initData() {
        // A missing extra yields -1. setVisibility has no case for -1, so all three marks keep the
        // state the layout gave them.
        mfType = this.getIntent().getIntExtra("extra_mf_type", -1);
        mfValue = this.getIntent().getIntExtra("extra_mf_visible_value", -1);
        setToolbarTitle(mfType);
        setVisibility(mfValue);
    }

    private void registerEvent() {
        ServiceFactory.instance().getUserListener().registerEvent(this);
    }

    private void unregisterEvent() {
        ServiceFactory.instance().getUserListener().unregisterEvent(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        // The row codes here are the same codes setVisibility reads. A click from any other view
        // leaves mfValue as it was but still sends the update below.
        if (id == R.id.rl_visible) {
            this.mfValue = 1;

        } else if (id == R.id.rl_auto) {
            this.mfValue = 0;

        } else if (id == R.id.rl_invisible) {
            this.mfValue = 2;

        }

        // Both values are sent as strings. For example, tapping rl_invisible with mfType 4 sends
        // ("smart_mf_visible", "4", "2"). The marks are not changed here, so until a successful
        // reply arrives the screen still shows the previous choice.
        ServiceFactory.instance().getUserService()
                .updateSetting("smart_mf_visible", mfType + "", mfValue + "");
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * 更新设置项返回
     * @param callId 请求id
     * @param result 更新数据结果
     */
    @Override
    public void onUpdateSettingReturn(int callId, ReturnData<UserSetting> result) {
        LogUtil.i(TAG, "callId = %d, result = %s", callId, result);

        if (result.isOK()) {
            UserSetting userSetting = result.getData();
            // keyName carries the type as a decimal string and is parsed with Integer.valueOf,
            // which throws on non-numeric text. A reply for a different type is ignored. For
            // example, keyName "4" with mfType 4 passes, keyValue "2" sets mfValue to 2, and the
            // invisible mark shows just before the screen closes.
            if (userSetting != null && Integer.valueOf(userSetting.keyName) == mfType) {
                mfValue = Integer.valueOf(userSetting.keyValue);
                this.setVisibility(mfValue);
                finish();
            }
        } else {
            // On failure the error is only logged and the screen stays open with its old mark.
            LogUtil.e(TAG, "failed, callId = %d, errorCode: %d", callId, result.getCode());
        }
    }


    /**
     * 根据mf类型设置toolbar标题
     * @param mfType
     */
    private void setToolbarTitle(int mfType) {
        // Only types 3, 4, 5 and 2 map to a title string.
        int strId = 0;
        switch (mfType) {
            case 3: {
                strId = R.string.ts_mf_star_name;
                break;
            }
            case 4: {
                strId = R.string.ts_mf_today_name;
                break;
            }
            case 5: {
                strId = R.string.ts_mf_week_name;
                break;
            }
            case 2: {
                strId = R.string.ts_mf_assign_me_name;
                break;
            }
        }
        tvTitle.setText(strId);
    }

    /**
     * 根据可见性设置当前界面radio状态
     * @param visibility
     */
    private void setVisibility(int visibility) {
        // Each known value shows exactly one mark and hides the other two. Any other value changes
        // nothing.
        switch (visibility) {
            case 0: {
                ivVisible.setVisibility(View.GONE);
                ivAuto.setVisibility(View.VISIBLE);
                ivInvisible.setVisibility(View.GONE);
                break;
            }
            case 1: {
                ivVisible.setVisibility(View.VISIBLE);
                ivAuto.setVisibility(View.GONE);
                ivInvisible.setVisibility(View.GONE);
                break;
            }
            case 2: {
                ivVisible.setVisibility(View.GONE);
                ivAuto.setVisibility(View.GONE);
                ivInvisible.setVisibility(View.VISIBLE);
                break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Unregistering before super.onDestroy stops the user listener from calling back into this
        // finished activity.
        unregisterEvent();
        super.onDestroy();
    }

    /**
     * This override and those below only bracket the superclass call with NBS tracing calls and
     * add no behaviour.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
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
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
