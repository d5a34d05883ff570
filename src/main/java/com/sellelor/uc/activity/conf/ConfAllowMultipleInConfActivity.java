/*
 * Presents a main switch (isGnet) with up to three optional join methods under it and hands the
 * chosen flags back to the launching activity. onCreate runs initView, processExtras, initData and
 * initListener in that order. The flags start from Intent extras and are then cut down by the
 * current user's config and by the two show flags. The boolean fields hold the state;
 * onCheckedChanged keeps them in step with the switches. onBackPressed returns the four flags with
 * RESULT_OK.
 */
package com.sellelor.uc.activity.conf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * The activity is its own click and checked-change listener, so one onClick serves the back arrow
 * and one onCheckedChanged serves all four switches, telling them apart by view id.
 */
@NBSInstrumented
public class ConfAllowMultipleInConfActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "ConfAllowMultipleInConf";
    public NBSTraceUnit _nbs_trace;

    /**
     * Holds the three optional rows. It is hidden when the main switch is off or when the user's
     * config makes none of the rows available.
     */
    private LinearLayout moreJoinConfLy;
    private RelativeLayout allowHardwareLy;
    private RelativeLayout allowBoxLy;
    private RelativeLayout allowLyncLy;
    private Switch useCloudSwitch;
    private Switch useHardwareSwitch;
    private Switch useBoxSwitch;
    private Switch useLyncSwitch;

    private ImageView backIv;
    private TextView titleTv;


    /*是否可以使用企业网络*/
    private boolean isGnet;
    /*是否可以硬件入会*/
    private boolean isHardwareVideo;
    /*是否可以硬件盒子入会*/
    private boolean isBox;
    /**
     * isGnet and the three permission flags are the values returned in onBackPressed. Each is
     * forced to false when its row is unavailable or the main switch is off.
     */
    private boolean isLync;
    /**
     * These come only from the caller and gate the hardware-video and isLync rows on top of the
     * user's config; they are never returned.
     */
    private boolean isShowHardware;
    private boolean isShowLync;


    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(bundle);
        setContentView(R.layout.select_in_conf_method_layout);

        // Views must exist before the extras are applied to them. Listeners are attached last, so
        // the setChecked calls made during initData do not reach onCheckedChanged.
        initView();
        processExtras();
        initData();
        initListener();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        moreJoinConfLy = (LinearLayout)findViewById(R.id.select_more_join_conf_layout);
        allowHardwareLy = (RelativeLayout) findViewById(R.id.cloud_conference_allow_hardware_ly);
        allowBoxLy = (RelativeLayout) findViewById(R.id.cloud_conference_box_permission_ly);
        allowLyncLy = (RelativeLayout) findViewById(R.id.cloud_conference_allow_lync_layout);

        useCloudSwitch = (Switch) findViewById(R.id.conf_gnet_cb);
        useHardwareSwitch = (Switch) findViewById(R.id.add_conf_gnet_allow_hardware_switch);
        useBoxSwitch = (Switch) findViewById(R.id.add_conf_is_allow_box_switch);
        useLyncSwitch = (Switch) findViewById(R.id.add_conf_gnet_allow_lync_switch);

        backIv = (ImageView) findViewById(R.id.common_back_btn);
        titleTv = (TextView) findViewById(R.id.common_title_tv);
        backIv.setVisibility(View.VISIBLE);

        titleTv.setText(getString(R.string.conf_join_conf_method_title));
    }

    private void processExtras() {
        Intent intent = getIntent();
        // A missing extra means off for the four result flags but on for the two show flags, so
        // without them the user config alone decides.
        if (intent != null) {
            isGnet = intent.getBooleanExtra("extra_gnet_check_status", false);
            isHardwareVideo = intent.getBooleanExtra("extra_is_allow_hardware_video", false);
            isBox = intent.getBooleanExtra("extra_is_allow_box", false);
            isLync = intent.getBooleanExtra("extra_is_allow_lync", false);
            isShowHardware = intent.getBooleanExtra("extra_show_hardware_video", true);
            isShowLync = intent.getBooleanExtra("extra_show_lync", true);
        }
    }

    private void initData() {
        // When isGnet is true, refreshCloudSwitch already calls refreshSelectionItem, and the next
        // line runs it again. When false, rows may still be made visible, but their parent stays
        // gone and all three flags end up false.
        useCloudSwitch.setChecked(isGnet);
        refreshCloudSwitch();
        refreshSelectionItem();
    }

    /**
     * Shows each optional row the user's config allows and sets its switch from the current flag;
     * hardware video and isLync also need their show flag. An unavailable option has its flag
     * forced to false. With no user or no config nothing changes: rows keep their layout
     * visibility and flags keep their values.
     */
    private void refreshSelectionItem() {
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if(user != null && user.config != null) {
            boolean hardwareFlag = false;
            boolean boxFlag = false;
            boolean lyncFlag = false;

            if(user.config.canHardwareVideo() && isShowHardware) {
                allowHardwareLy.setVisibility(View.VISIBLE);
                useHardwareSwitch.setChecked(isHardwareVideo);
                hardwareFlag = true;
            } else {
                // Example: canHardwareVideo() is true but extra_show_hardware_video is false. The
                // row is not made visible here, and isHardwareVideo becomes false even if the
                // caller passed true.
                isHardwareVideo = false;
            }

            if(user.config.canHardwareBox()) {
                allowBoxLy.setVisibility(View.VISIBLE);
                useBoxSwitch.setChecked(isBox);
                boxFlag = true;
            } else {
                isBox = false;
            }

            if(user.config.canAllowLync() && isShowLync) {
                allowLyncLy.setVisibility(View.VISIBLE);
                useLyncSwitch.setChecked(isLync);
                lyncFlag = true;
            } else {
                isLync = false;
            }

            // If no row qualified, the whole section is hidden even though the main switch is on,
            // and all three results are false.
            if(!hardwareFlag && !boxFlag && !lyncFlag) {
                moreJoinConfLy.setVisibility(View.GONE);
                isHardwareVideo = isBox = isLync = false;
            }
        }

    }

    private void initListener() {
        useCloudSwitch.setOnCheckedChangeListener(this);
        useHardwareSwitch.setOnCheckedChangeListener(this);
        useBoxSwitch.setOnCheckedChangeListener(this);
        useLyncSwitch.setOnCheckedChangeListener(this);
        // Only the back arrow gets a click listener, and onClick reacts to nothing else.
        backIv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        // Routing through onBackPressed makes the arrow return the same result as the system back
        // key.
        if(id == R.id.common_back_btn) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
    *  Cloud Conference Switch操作, 若选择打开 显示其他入会方式; 若选择关闭 其他开关全关并隐藏
    **/
    private void refreshCloudSwitch(){
        if(isGnet) {
            moreJoinConfLy.setVisibility(View.VISIBLE);
            // Switching off clears the three flags but leaves their switches looking checked.
            // Switching on again re-checks each switch from the now-false flags, so off then on
            // resets every option to off.
            refreshSelectionItem();
        }else {
            isHardwareVideo = isBox = isLync = false;
            moreJoinConfLy.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is always RESULT_OK and carries the current flags, so leaving by back is how
        // edits reach the caller; there is no cancel path.
        Intent intent = new Intent();
        intent.putExtra("extra_gnet_check_status", isGnet);
        intent.putExtra("extra_is_allow_hardware_video", isHardwareVideo);
        intent.putExtra("extra_is_allow_box", isBox);
        intent.putExtra("extra_is_allow_lync", isLync);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each option switch only writes its own flag. The main switch also re-runs
        // refreshCloudSwitch to show, hide or reset the options.
        int id = buttonView.getId();
        if(id == R.id.conf_gnet_cb) {
            isGnet = isChecked;
            refreshCloudSwitch();
        }else if(id == R.id.add_conf_gnet_allow_hardware_switch) {
            isHardwareVideo = isChecked;
        }else if(id == R.id.add_conf_is_allow_box_switch) {
            isBox = isChecked;
        }else if(id == R.id.add_conf_gnet_allow_lync_switch) {
            isLync = isChecked;
        }
    }

    /**
     * These overrides only wrap the key and lifecycle callbacks with NBS instrumentation calls and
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
