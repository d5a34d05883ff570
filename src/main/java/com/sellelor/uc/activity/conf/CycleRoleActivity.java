/*
 * Presents a list of repeat rules (no repeat, daily, weekly, monthly, yearly, custom) for a
 * recurring item and hands the chosen rule back to the calling screen. The current rule and the
 * repeat start time arrive as intent extras. refreshView marks one row from them. Tapping a preset
 * row builds a new rule from the start time and finishes at once with RESULT_OK. Tapping custom
 * opens a sub-screen, whose returned rule is shown here until the user leaves. Leaving by either
 * back route returns the current rule, where null means no repeat.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfProperty;
import com.sellelor.uc.biz.conf.recurrent.RecurrentHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.Calendar;

@NBSInstrumented
public class CycleRoleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Public trace handle used by the tracing instrumentation that wraps the lifecycle methods
     * below.
     */
    public NBSTraceUnit _nbs_trace;

    // 不重复
    private RelativeLayout notRepeatLy;
    private ImageView notRepeatIV;

    // 每周
    private RelativeLayout weeklyLy;
    private ImageView weeklyIV;

    // 每日
    private RelativeLayout dailyLy;
    private ImageView dailyIV;

    // 每月
    private RelativeLayout monthlyLy;
    private ImageView monthlyIV;

    // 每年
    private RelativeLayout yearlyLy;
    private ImageView yearlyIV;

    // 自定义设置
    private RelativeLayout customerSettingsLy;
    private ImageView customerSettingsIV;

    // 返回按钮
    private ImageView backIV;
    // 标题
    private TextView titleTV;

    private Context context;

    // 自定义设置描述
    private TextView customerSettingDescTV;

    /**
     * The rule being edited; null stands for "not repeating" both when read from the extras and
     * when returned to the caller.
     */
    private RecurrentConfProperty recurrentConfProperty = null;

    /**
     * Set only by onActivityResult so the next refreshView marks the custom row even when the
     * returned rule would also pass a preset check; refreshView clears it again.
     */
    private boolean fromCustomerSetting = false;

    /**
     * Start point for every preset rule; processExtraData replaces this default with the caller's
     * value.
     */
    private Calendar repeatStartTime = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must be found before listeners are attached, and the extras
        // must be read before refreshView inspects them.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycle_role_activity);

        context = this;

        initView();

        initListener();

        processExtraData();

        refreshView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    // 初始化控件监听器
    private void initListener() {
        notRepeatLy.setOnClickListener(this);
        weeklyLy.setOnClickListener(this);
        dailyLy.setOnClickListener(this);
        monthlyLy.setOnClickListener(this);
        yearlyLy.setOnClickListener(this);
        customerSettingsLy.setOnClickListener(this);
        backIV.setOnClickListener(this);
    }

    private void initView() {
        // The back arrow and title come from a shared header layout, so both are made visible
        // here.
        backIV = (ImageView) findViewById(R.id.common_back_btn);

        titleTV = (TextView) findViewById(R.id.common_title_tv);

        titleTV.setText(context.getString(R.string.conf_cycle_role_title));
        backIV.setVisibility(View.VISIBLE);
        titleTV.setVisibility(View.VISIBLE);

        notRepeatLy = (RelativeLayout) findViewById(R.id.not_repeate_ly);
        weeklyLy = (RelativeLayout) findViewById(R.id.weekly_ly);
        dailyLy = (RelativeLayout) findViewById(R.id.daily_ly);
        monthlyLy = (RelativeLayout) findViewById(R.id.monthly_ly);
        yearlyLy = (RelativeLayout) findViewById(R.id.yearly_ly);
        customerSettingsLy = (RelativeLayout) findViewById(R.id.customer_settings_ly);

        notRepeatIV = (ImageView) findViewById(R.id.not_repeate_checked_iv);
        weeklyIV = (ImageView) findViewById(R.id.weekly_checked_iv);
        dailyIV = (ImageView) findViewById(R.id.daily_checked_iv);
        monthlyIV = (ImageView) findViewById(R.id.monthly_checked_iv);
        yearlyIV = (ImageView) findViewById(R.id.yearly_checked_iv);
        customerSettingsIV = (ImageView) findViewById(R.id.customer_settings_checked_iv);

        customerSettingDescTV = (TextView) findViewById(R.id.customer_settings_desc);
    }

    private void processExtraData() {
        // Both keys are also written by customerSetting and read back in onActivityResult, so the
        // sub-screen and this screen share one extra name.
        recurrentConfProperty = (RecurrentConfProperty) getIntent().getSerializableExtra("extra_recurrent_conf_property");
        repeatStartTime = (Calendar) getIntent().getSerializableExtra("extra_repeat_start_time");
    }

    private void refreshView() {
        // Only the custom branches show the description; every other path leaves it hidden.
        customerSettingDescTV.setVisibility(View.GONE);
        if (recurrentConfProperty == null) {
            setChooseImage(notRepeatIV);
        } else if (fromCustomerSetting) {
            setChooseImage(customerSettingsIV);
            customerSettingDescTV.setVisibility(View.VISIBLE);
            customerSettingDescTV.setText(RecurrentHelper.getRecurrentDescSpannableString(context, recurrentConfProperty, DeviceUtil.isEn(this)));
            fromCustomerSetting = false;
        } else {
            customerSettingDescTV.setVisibility(View.GONE);
            customerSettingDescTV.setText("");
            // Checks run in order daily, weekly, monthly, so a rule passing more than one check is
            // shown under the first. Any rule passing none of them is shown under custom with its
            // text description; the yearly row is never chosen here.
            if (recurrentConfProperty.isDefaultDaily()) {
                setChooseImage(dailyIV);
            } else if (recurrentConfProperty.isDefaultWeekly(repeatStartTime)) {
                setChooseImage(weeklyIV);
            } else if (recurrentConfProperty.isDefaultMonthly(repeatStartTime)) {
                setChooseImage(monthlyIV);
            } else {
                setChooseImage(customerSettingsIV);
                customerSettingDescTV.setVisibility(View.VISIBLE);
                customerSettingDescTV.setText(RecurrentHelper.getRecurrentDescSpannableString(context, recurrentConfProperty, DeviceUtil.isEn(this)));
            }
        }
    }

    // 选择项
    private void setChooseImage(ImageView chooseIV) {
        // Hiding all six marks first keeps exactly one check visible after each call.
        notRepeatIV.setVisibility(View.GONE);
        weeklyIV.setVisibility(View.GONE);
        dailyIV.setVisibility(View.GONE);
        monthlyIV.setVisibility(View.GONE);
        yearlyIV.setVisibility(View.GONE);
        customerSettingsIV.setVisibility(View.GONE);

        chooseIV.setImageResource(R.drawable.check_item_selected);
        chooseIV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.common_back_btn) { // 返回键
            onBackPressed();
        } else if (id == R.id.not_repeate_ly) { // 不重复
            // The second argument is the type code handed to RecurrentConfProperty.create; -1 is
            // handled locally and means clear the rule.
            changeCycleRoleSelect(notRepeatIV, -1);
        } else if (id == R.id.weekly_ly) { // 每周
            changeCycleRoleSelect(weeklyIV, 1);
        } else if (id == R.id.daily_ly) { // 每天
            changeCycleRoleSelect(dailyIV, 0);
        } else if (id == R.id.monthly_ly) { // 每月
            changeCycleRoleSelect(monthlyIV, 2);
        } else if (id == R.id.yearly_ly) { // 每年
            changeCycleRoleSelect(yearlyIV, 4);
        } else if (id == R.id.customer_settings_ly) { // 自定义设置
            customerSetting();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    // 改变循环周期选项
    private void changeCycleRoleSelect(ImageView chooseIV, int type) {
        setChooseImage(chooseIV);
        if (type < 0) {
            recurrentConfProperty = null;
        } else {
            // The start time is passed in whole seconds, e.g. 90,500 ms becomes 90 after integer
            // division.
            recurrentConfProperty = RecurrentConfProperty.create(type, repeatStartTime.getTimeInMillis() / 1000);
        }

        customerSettingDescTV.setVisibility(View.GONE);
        customerSettingDescTV.setText("");
        // A preset choice ends the screen immediately instead of waiting for back.
        goToPreView();
    }

    // 自定义设置
    private void customerSetting() {
        Intent intent = new Intent();
        intent.putExtra("extra_recurrent_conf_property", recurrentConfProperty);
        intent.putExtra("extra_repeat_start_time", repeatStartTime);
        intent.setClass(context, CustomerSettingCycleRoleActivity.class);
        // Request code 0 is not checked when the result comes back; only the result code decides.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, leaves the current rule and marks unchanged. The
        // screen stays open after a custom result, so the rule reaches the caller only when the
        // user later goes back.
        if (resultCode == RESULT_OK) {
            recurrentConfProperty = (RecurrentConfProperty) data.getSerializableExtra("extra_recurrent_conf_property");
            fromCustomerSetting = true;
            refreshView();
        }
    }

    /**
     * 返回上层页面<br>
     * 1.重新设置上一个页面之前需要传递的数据<br>
     * 2.返回上一个页面
     */
    private void goToPreView() {
        // Sends RESULT_OK even when the rule is null, so the caller can tell "not repeating" apart
        // from no answer.
        Intent intent = new Intent();
        intent.putExtra("extra_recurrent_conf_property", recurrentConfProperty);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour, so the system back key also returns the current
        // rule rather than cancelling.
        goToPreView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each lifecycle override below only brackets the superclass call with tracing begin and end
     * hooks.
     */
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
