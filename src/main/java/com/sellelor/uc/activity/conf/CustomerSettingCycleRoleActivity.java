/*
 * Lets the user define a custom repeat rule for a meeting: daily, weekly or monthly, an interval,
 * and for weekly or monthly the chosen weekdays or month days. onCreate builds the views and grid
 * adapters first and wires the listeners. initData then loads any RecurrentConfProperty passed in
 * under "extra_recurrent_conf_property" and calls changeSelectCycle, which highlights the chosen
 * tab, sets the interval range and label, shows the matching grid and seeds a default selection.
 * Clicks, grid taps and picker changes update recurrentType, interval, frequency and the day lists
 * held in fields, and each one refreshes the summary text. Saving writes those fields into the
 * property and returns it as the activity result, and going back first asks whether to save.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ConferenceConstants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.CycleNumberPicker;
import com.sellelor.uc.biz.conf.recurrent.RecurrentConfProperty;
import com.sellelor.uc.biz.conf.recurrent.RecurrentHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 自定义设置重复周期Activity
 */
@NBSInstrumented
public class CustomerSettingCycleRoleActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, CycleNumberPicker.OnCycleNumberChangeListener
{
    public NBSTraceUnit _nbs_trace;
    private String TAG = CustomerSettingCycleRoleActivity.class.getSimpleName();
    private Context context;

    //title
    private ImageView backIV;
    private TextView titleTV;
    private TextView optionTV;

    //重复周期
    private TextView cycleRoleTV;

    //选择重复周期类型
    private TextView selectCycleDailyTV;
    private TextView selectCycleWeeklyTV;
    private TextView selectCycleMonthlyTV;

    //重复周期间隔
    private CycleNumberPicker cycleNumberPicker;

    //每周重复
    private GridView selectWeekGV;
    private String[] weekDisplayValueArray;
    private String[] weekKeyArray;
    private GridWeekAdapter gridWeekAdapter;

    //每月重复日期
    private GridView selectDayOfMonthGV;
    private Integer[] dayOfMonthDisplayValueArray;
    private Integer[] dayOfMonthDisplayKeyArray;
    private GridDayOfMonthAdapter gridDayOfMonthAdapter;

    //每周重复和每月重复的父布局
    private LinearLayout selectWeekLy;
    private LinearLayout selectDayOfMonthLy;

    //会议编辑页面返回的重复周期conf对象
    private RecurrentConfProperty recurrentConfProperty = null;
    //重复类型
    private int recurrentType = 0;
    //重复间隔
    private int interval = -1;
    //重复周期开始时间
    private long repeatStartTime = 0;
    //会议重复频率
    private String frequency;
    /**
     * Selected days of the month as numbers 1 to 31; used for monthly rules and rebuilt from the
     * grid's selected positions.
     */
    private List<Integer> monthDayList;
    /**
     * Selected weekday keys, drawn from ConferenceConstants.WEEK_NO; weekNameList holds the
     * matching display names.
     */
    private List<String> weekDayList;
    private List<String> weekNameList;
    /**
     * True for an English locale, which switches the picker's unit label between singular and
     * plural.
     */
    private boolean isEn;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // initView must run before initData, because initData reaches changeSelectCycle, which
        // uses the picker, the tab views and both grid adapters created there.
        setContentView(R.layout.customer_setting_cycle_role_activity);
        context = this;
        initView();
        initListener();
        initData();

        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView()
    {
        backIV = (ImageView)findViewById(R.id.common_back_btn);
        titleTV = (TextView)findViewById(R.id.common_title_tv);
        optionTV = (TextView)findViewById(R.id.common_option_tv);
        titleTV.setText(context.getString(R.string.conf_customer_cycle_role_title));
        optionTV.setText(context.getString(R.string.conf_customer_cycle_role_save));
        backIV.setVisibility(View.VISIBLE);
        titleTV.setVisibility(View.VISIBLE);
        optionTV.setVisibility(View.VISIBLE);

        //重复周期
        cycleRoleTV = (TextView)findViewById(R.id.cycle_role_tv);
        cycleRoleTV.setMovementMethod(ScrollingMovementMethod.getInstance());

        //选择重复周期类型
        selectCycleDailyTV = (TextView)findViewById(R.id.select_cycle_daily_tv);
        selectCycleWeeklyTV = (TextView)findViewById(R.id.select_cycle_weekly_tv);
        selectCycleMonthlyTV = (TextView)findViewById(R.id.select_cycle_monthly_tv);

        //重复周期间隔
        cycleNumberPicker = (CycleNumberPicker)findViewById(R.id.cycle_number_picker);
        // The initial range and unit match the daily tab; changeSelectCycle replaces them for the
        // tab actually shown.
        cycleNumberPicker.setPickerData(1, 99, getResources().getString(R.string.day));

        //每周重复
        selectWeekGV = (GridView)findViewById(R.id.select_week_gv);

        createWeekData();
        // The adapters receive only the display arrays; grid positions are turned back into
        // weekday keys or month days through RecurrentHelper.
        gridWeekAdapter = new GridWeekAdapter(context, weekDisplayValueArray, true, null);
        selectWeekGV.setAdapter(gridWeekAdapter);

        //每月重复日期
        selectDayOfMonthGV = (GridView)findViewById(R.id.select_day_of_month_gv);

        createDayOfMonthData();
        gridDayOfMonthAdapter = new GridDayOfMonthAdapter(context, dayOfMonthDisplayValueArray, true, null);
        selectDayOfMonthGV.setAdapter(gridDayOfMonthAdapter);

        //每周重复和每月重复的父布局
        selectWeekLy = (LinearLayout)findViewById(R.id.select_week_ly);
        selectDayOfMonthLy = (LinearLayout)findViewById(R.id.select_day_of_month_ly);
    }

    private void setMonthDayList(int dayno)
    {
        // Replaces the selected month days with the single day given, so 1 becomes [1].
        List<Integer> daynoList = new ArrayList<Integer>();
        daynoList.add(dayno);
        setDaynoList(daynoList);
    }

    private void setDaynoList(List<Integer> monthDayList)
    {
        // A null or empty list is ignored and the previous selection is kept; otherwise the
        // field's list is emptied and refilled. When that list came straight from
        // recurrentConfProperty in initData, it is the same object, so refilling it also changes
        // the property's list.
        if (!VerifyUtil.isNullOrEmpty(monthDayList)) {
            if (this.monthDayList == null) {
                this.monthDayList = new ArrayList<Integer>();
            }
            this.monthDayList.clear();
            this.monthDayList.addAll(monthDayList);
        }
    }

    private void setWeekDayList(List<String> weekDayList)
    {
        // Same rule as setDaynoList: empty input leaves the current weekday keys untouched.
        if (!VerifyUtil.isNullOrEmpty(weekDayList)) {
            if (this.weekDayList == null) {
                this.weekDayList = new ArrayList<String>();
            }
            this.weekDayList.clear();
            this.weekDayList.addAll(weekDayList);
        }
    }

    private void setWeeknoList(String weekNo)
    {
        List<String> weeknoList = new ArrayList<String>();
        weeknoList.add(weekNo);
        setWeekDayList(weeknoList);
    }

    private void setWeekNameList(String weekName)
    {
        // Unlike the two list setters, this always replaces the names with exactly one entry.
        if (weekNameList == null) {
            weekNameList = new ArrayList<String>();
        }
        weekNameList.clear();
        weekNameList.add(weekName);
    }

    private void initData()
    {
        isEn = DeviceUtil.isEn(this);
        // saveCustomerSetting writes the result under this same key, so the edited property goes
        // back to the caller under the name it came in with.
        recurrentConfProperty = (RecurrentConfProperty) getIntent().getSerializableExtra("extra_recurrent_conf_property");
        repeatStartTime = getIntent().getLongExtra("extra_repeat_start_time", 0);
        // With no property, the rule defaults to daily, every 1 day.
        if (recurrentConfProperty == null) {
            //如果会议编辑页面时间是不重复点击过来的，默认选择“每天”
            recurrentType = 0;
            interval = 1;
            frequency = "daily";
            changeSelectCycle(recurrentType);
        } else {
            LogUtil.i(TAG, "recurrentConfProperty = %s", recurrentConfProperty.toString());
            recurrentType = recurrentConfProperty.recurrentType;
            interval = recurrentConfProperty.interval;
            // Daily and monthly rules take the stored month-day list; a weekly rule takes the
            // weekday keys and derives their display names. Any other type leaves both lists as
            // they were.
            if (recurrentType == 0) {
                monthDayList = recurrentConfProperty.monthDayList;
            } else if (recurrentType == 1) {
                weekDayList = recurrentConfProperty.weekDayList;
                weekNameList = RecurrentHelper.getWeekNameListByWeekno(weekDayList);
            } else if (recurrentType == 2) {
                monthDayList = recurrentConfProperty.monthDayList;
            }
            changeSelectCycle(recurrentType);
        }
    }

    private void initListener()
    {
        selectCycleDailyTV.setOnClickListener(this);
        selectCycleWeeklyTV.setOnClickListener(this);
        selectCycleMonthlyTV.setOnClickListener(this);
        selectDayOfMonthGV.setOnItemClickListener(this);
        selectWeekGV.setOnItemClickListener(this);
        cycleNumberPicker.setOnCycleNumberChangeListener(this);
        backIV.setOnClickListener(this);
        optionTV.setOnClickListener(this);
    }

    private void createDayOfMonthData()
    {
        // Builds 31 entries holding 1 to 31, so grid position p means day p + 1; the key array
        // holds the same numbers.
        int dayOfMonthLength = 31;
        dayOfMonthDisplayValueArray = new Integer[dayOfMonthLength];
        dayOfMonthDisplayKeyArray = new Integer[dayOfMonthLength];
        for (int i = 0; i <= dayOfMonthLength-1; i++) {
            dayOfMonthDisplayValueArray[i] = i+1;
            dayOfMonthDisplayKeyArray[i] = i+1;
        }
    }

    private void createWeekData()
    {
        // Display names come from resources and keys from ConferenceConstants.WEEK_NO;
        // changeSelectCycle pairs index 0 of both as the default weekday, so the two arrays are
        // read by the same index.
        weekDisplayValueArray = getResources().getStringArray(R.array.week);
        weekKeyArray = ConferenceConstants.WEEK_NO;
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // Tab ids map to recurrent types 0 daily, 1 weekly and 2 monthly, the codes
        // saveCustomerSetting stores.
        int id = v.getId();
        if (id == R.id.common_option_tv) {
            //保存自定义的重复周期
            saveCustomerSetting();

        } else if (id == R.id.common_back_btn) {
            //退出自定义重复周期页面
            backToPreView();

        } else if (id == R.id.select_cycle_daily_tv) {
            //选择“每天”
            changeSelectCycle(0);

        } else if (id == R.id.select_cycle_weekly_tv) {
            //选择“每周”
            changeSelectCycle(1);

        } else if (id == R.id.select_cycle_monthly_tv) {
            //选择“每个月”
            changeSelectCycle(2);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void saveCustomerSetting()
    {
        // frequency, type and interval are copied from the fields, and the day list that does not
        // belong to the frequency is set to null, so the result carries only one kind of day list.
        if (recurrentConfProperty == null) {
            recurrentConfProperty = new RecurrentConfProperty();
        }
        recurrentConfProperty.frequency = frequency;
        recurrentConfProperty.recurrentType = recurrentType;
        recurrentConfProperty.interval = interval;
        if (frequency.equals("daily")) {
            //设置"每天"会议,周期，月日为null
            recurrentConfProperty.weekDayList = null;
            recurrentConfProperty.monthDayList = null;

        } else if (frequency.equals("weekly")) {
            //重置"每周"会议，月日为null
            recurrentConfProperty.weekDayList = weekDayList;
            recurrentConfProperty.monthDayList = null;

        } else if (frequency.equals("monthly")) {
            //重置"每个月"会议，周期为null
            recurrentConfProperty.monthDayList = monthDayList;
            recurrentConfProperty.weekDayList = null;
        }
        Intent intent = new Intent();
        intent.putExtra("extra_recurrent_conf_property", recurrentConfProperty);
        // Returns RESULT_OK with the property under the same extra key that initData read.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void backToPreView()
    {
        // The positive button saves and returns the rule. The negative one finishes without
        // calling setResult, so the caller receives Android's default RESULT_CANCELED and no
        // property.
        PromptUtil.showCustomAlertMessage(
                context.getString(R.string.common_prompt_dialog_title),
                context.getString(R.string.conf_customer_cycle_role_back_press_msg),
                context.getString(R.string.conf_customer_cycle_role_save),
                context.getString(R.string.common_continue_back_btn_title),
                context, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveCustomerSetting();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       finish();
                    }
                }, false);
    }

    @Override
    public void onBackPressed() {
        // The back key shows the save prompt instead of closing the screen directly.
        backToPreView();
    }

    /**
     * 选择重复周期"每天","每周","每月"类型
     * @param selectRecurrentType----重复类型
     */
    private void changeSelectCycle(int selectRecurrentType)
    {
        // A type other than 0, 1 or 2 only updates recurrentType and leaves the tabs and picker
        // unchanged.
        recurrentType = selectRecurrentType;
        if (selectRecurrentType == 0) {
            changeSelectCycle(true, false, false);
        } else if (selectRecurrentType == 1) {
            changeSelectCycle(false, true, false);
        } else if (selectRecurrentType == 2) {
            changeSelectCycle(false, false, true);
        }
    }

    /**
     * 选择重复周期"每天","每周","每月"类型
     * @param isselectCycleDaily---是否选择按每天重复
     * @param isselectCycleWeekly---是否选择按每周重复
     * @param isselectCyclemMonthly---是否选择按每月重复
     */
    private void changeSelectCycle(boolean isselectCycleDaily, boolean isselectCycleWeekly, boolean isselectCyclemMonthly)
    {
        //初始化“每天，每周，每月”类型的状态
        selectCycleDailyTV.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
        selectCycleWeeklyTV.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
        selectCycleMonthlyTV.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
        selectCycleDailyTV.setTextColor(getResources().getColor(R.color.base_bg_dark_blue));
        selectCycleWeeklyTV.setTextColor(getResources().getColor(R.color.base_bg_dark_blue));
        selectCycleMonthlyTV.setTextColor(getResources().getColor(R.color.base_bg_dark_blue));

        // The interval restarts from the saved property, not from the picker, so an unsaved picker
        // change is lost when switching tabs. It falls back to 1 when the property has no positive
        // interval, when that interval exceeds this tab's maximum (99 days, 52 weeks, 12 months),
        // or when the property fails this tab's frequency check. Example: a saved property passing
        // isWeekly with interval 3 shows 3 on the weekly tab and 1 on the monthly tab, unless
        // isByMonthly also holds.
        if (recurrentConfProperty != null && recurrentConfProperty.interval > 0) {
            interval = recurrentConfProperty.interval;
            if (isselectCycleDaily && (interval > 99 || !recurrentConfProperty.isDaily())) {
                //当选择每天重复，已定义的间隔不满足条件，默认间隔设置为1
                interval = 1;
            } else if (isselectCycleWeekly && (interval > 52 || !recurrentConfProperty.isWeekly())) {
                //当选择每周重复，已定义的间隔不满足条件，默认间隔设置为1
                interval = 1;
            } else if (isselectCyclemMonthly && (interval > 12 || !recurrentConfProperty.isByMonthly())) {
                //当选择每月重复，已定义的间隔不满足条件，默认间隔设置为1
                interval = 1;
            }
        } else {
            interval = 1;
        }

        if (isselectCycleDaily) {
            selectCycleDailyTV.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_blue));
            selectCycleDailyTV.setTextColor(getResources().getColor(R.color.base_bg_white));
            // For English, an interval above 1 appends "s" to the unit label, so 2 gets the plural
            // form and 1 the singular; OnCycleNumberChange applies the same rule as the value
            // moves.
            cycleNumberPicker.setPickerData(1, 99, getString(R.string.day) + ((isEn && interval > 1) ? "s" : ""));
            selectDayOfMonthLy.setVisibility(View.GONE);
            selectWeekLy.setVisibility(View.GONE);
            // saveCustomerSetting chooses which day list to keep from this frequency string.
            frequency = "daily";
            cycleNumberPicker.setValue(interval);

        } else if (isselectCycleWeekly) {
            selectCycleWeeklyTV.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_blue));
            selectCycleWeeklyTV.setTextColor(getResources().getColor(R.color.base_bg_white));
            cycleNumberPicker.setPickerData(1, 52, getString(R.string.week_desc) + ((isEn && interval > 1) ? "s" : ""));
            selectDayOfMonthLy.setVisibility(View.GONE);
            selectWeekLy.setVisibility(View.VISIBLE);
            frequency = "weekly";
            cycleNumberPicker.setValue(interval);
            // With no weekday chosen yet, the first grid position is selected, and its key and
            // name are stored as the default.
            if (VerifyUtil.isNullOrEmpty(weekDayList)) {
                setWeeknoList(weekKeyArray[0]);
                setWeekNameList(weekDisplayValueArray[0]);
                List<Integer> selectedPosition = new ArrayList<>();
                selectedPosition.add(0);
                gridWeekAdapter.setSelectedPosition(selectedPosition);
            } else {
                gridWeekAdapter.setSelectedPosition(RecurrentHelper.getWeekPositionListByWeekDay(weekDayList));
            }

        } else if (isselectCyclemMonthly) {
            selectCycleMonthlyTV.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_blue));
            selectCycleMonthlyTV.setTextColor(getResources().getColor(R.color.base_bg_white));
            cycleNumberPicker.setPickerData(1, 12, getString(R.string.month) + ((isEn && interval > 1) ? "s" : ""));
            selectDayOfMonthLy.setVisibility(View.VISIBLE);
            selectWeekLy.setVisibility(View.GONE);
            frequency = "monthly";
            cycleNumberPicker.setValue(interval);
            // With no month day chosen yet, day 1 becomes the default; the grid then marks the
            // positions derived from monthDayList.
            if (VerifyUtil.isNullOrEmpty(monthDayList)) {
                setMonthDayList(1);
            }
            gridDayOfMonthAdapter.setSelectedPosition(RecurrentHelper.getPositionListByMonthDay(monthDayList));
        }
        updateCycleRoleShowText();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Both grids share this listener, so the adapter type tells them apart; after
        // refreshPosition, the day lists are rebuilt from the adapter's selected positions.
        if (parent.getAdapter() instanceof GridDayOfMonthAdapter) {
            gridDayOfMonthAdapter.refreshPosition(position);
            monthDayList = RecurrentHelper.getByMonthDayListByPosition(gridDayOfMonthAdapter.getSelectedPosition());

        } else if (parent.getAdapter() instanceof GridWeekAdapter) {
            gridWeekAdapter.refreshPosition(position);
            // Weekday keys and names are rebuilt from the same positions, so they stay in step.
            weekDayList = RecurrentHelper.getWeekDayListByPosition(gridWeekAdapter.getSelectedPosition());
            weekNameList = RecurrentHelper.getWeekNameListByPosition(gridWeekAdapter.getSelectedPosition());
        }
        updateCycleRoleShowText();
        NBSActionInstrumentation.onItemClickExit();
    }


    @Override
    public void OnCycleNumberChange(NumberPicker picker, int oldVal, int newVal)
    {
        // Only English changes the unit label, re-applying the range for the current type; other
        // locales update just the interval and the summary.
        interval = newVal;
        if (isEn)
        {
            if (interval > 1)
            {
                if (recurrentType == 0)
                {
                    cycleNumberPicker.setPickerData(1, 99, getString(R.string.day) + "s");
                } else if (recurrentType == 1)
                {
                    cycleNumberPicker.setPickerData(1, 52, getString(R.string.week_desc) + "s");
                } else if (recurrentType == 2)
                {
                    cycleNumberPicker.setPickerData(1, 12, getString(R.string.month) + "s");
                }
            } else
            {
                if (recurrentType == 0)
                {
                    cycleNumberPicker.setPickerData(1, 99, getString(R.string.day));
                } else if (recurrentType == 1)
                {
                    cycleNumberPicker.setPickerData(1, 52, getString(R.string.week_desc));
                } else if (recurrentType == 2)
                {
                    cycleNumberPicker.setPickerData(1, 12, getString(R.string.month));
                }
            }
        }
        updateCycleRoleShowText();
    }

    /**
     * 更改根据间隔时间变化竖直滚动筒后，更新重复周期显示的文本
     */
    private void updateCycleRoleShowText()
    {
        cycleRoleTV.setText(RecurrentHelper
                .getRecurrentDescSpannableString(context,recurrentType,
                interval, monthDayList, weekDayList, 0, 0, isEn));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Records the key for instrumentation, then leaves all handling, including back, to the
        // base class.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
    {
        // These lifecycle overrides only bracket the base-class calls with the instrumentation's
        // begin and end hooks and add no behaviour of their own.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

}
