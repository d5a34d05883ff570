/*
 * Lets the user pick a reminder time on a 24-hour picker and one weekday from a list. The caller
 * passes the current time in seconds as "remindtime" and the selected weekday id as "extra_voice".
 * processExtraData splits the seconds into hour and minute, builds the weekday rows from two
 * parallel resource arrays, and records the starting selection. Picker changes update mHour and
 * mMinutes, and a row tap updates checedIndex. Leaving the screen by back button, back key or
 * slide gesture goes through onBackPressed. There, if the time or the weekday changed, the mapped
 * rule and the computed next alert time are returned with RESULT_OK.
 */
package com.sellelor.uc.activity.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.widget.SildingFinishLayout;
import com.sellelor.uc.base.widget.TimePicker;
import com.sellelor.uc.thrift.AlertRuleType;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class SetReminderTimeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        TimePicker.OnTimeChangedListener
{
    public final static String TAG = "SetReminderTimeActivity";
    public final static String PREFERENCES = "AlarmClock";
    public NBSTraceUnit _nbs_trace;
    private ImageView backBtn;
    private TextView titleTV;
    private TimePicker timePicker;
    private ListView weekLV;
    /**
     * Hour and minute currently shown on the picker. onBackPressed reads them to decide whether
     * anything changed.
     */
    private int mHour;
    private int mMinutes;
    public Context instance;
    private int[] weekIds;
    private WeekAdapter adapter;
    /**
     * Weekday id of the selected row, taken from R.array.alert_rule_id. getView compares it with
     * each row to place the checkmark.
     */
    private int checedIndex;
    /**
     * Time in seconds as passed in. It is the baseline for detecting a time change.
     */
    private int remimdtime;
    /**
     * Weekday id selected on entry, compared with checedIndex on exit. onBackPressed shadows it
     * with a local of the same name.
     */
    private int rule;

    /**
     * One list row: the weekday id from alert_rule_id paired with its label from week_arrs.
     */
    public class Week implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public int weekId;
        public String weekName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_up_group_notice_time);
        instance = this;
        initView();
        initData();
        processExtraData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    public void initView()
    {
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        weekLV = (ListView) findViewById(R.id.week_list);
        timePicker = (TimePicker) findViewById(R.id.reminder_time_picker);
        timePicker.setIs24HourView(true); // 设置24时制

        backBtn.setVisibility(View.VISIBLE);
        titleTV.setText(R.string.project_team_set_reminder_time);
        backBtn.setOnClickListener(this);
        weekLV.setOnItemClickListener(this);
    }

    public void initData()
    {

    }

    public void processExtraData()
    {
        remimdtime = getIntent().getIntExtra("remindtime", 0);
        // Splits seconds into hour and minute. For example, 30600 gives 30600/3600 = 8 hours and
        // 30600/60 - 8*60 = 510 - 480 = 30 minutes, so 08:30.
        mHour = remimdtime / 3600;
        mMinutes = (remimdtime / 60 - mHour * 60);
        timePicker.setCurrentTime(mHour, mMinutes);
        // The listener is attached after setCurrentTime, so setting the initial time does not go
        // through onTimeChanged.
        timePicker.setOnTimeChangedListener(this);
        String[] weekStr = instance.getResources().getStringArray(R.array.week_arrs);
        weekIds = instance.getResources().getIntArray(R.array.alert_rule_id);
        List<Week> weeks = new ArrayList<Week>();
        int size = weekStr.length;
        // Row i pairs label i with id i. weekIds must be at least as long as week_arrs, or this
        // loop throws.
        for (int i = 0; i < size; i++)
        {
            Week week = new Week();
            week.weekId = weekIds[i];
            week.weekName = weekStr[i];
            weeks.add(week);
        }

        // With no "extra_voice" extra, the first id in alert_rule_id is preselected. An id that
        // matches no row leaves every checkmark hidden.
        checedIndex = getIntent().getIntExtra("extra_voice", weekIds[0]);
        rule = checedIndex;
        if (weeks != null)
        {
            adapter = new WeekAdapter(weeks);
            weekLV.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.common_back_btn)
        {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
    {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // Row positions match weekIds indexes because the adapter list was built in that order. A
        // full refresh redraws the checkmark on the new row.
        checedIndex = weekIds[position];
        this.adapter.notifyDataSetChanged();
        NBSActionInstrumentation.onItemClickExit();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute, String am_pm)
    {
        mHour = hourOfDay;
        mMinutes = minute;
    }

    @Override
    public boolean isEnableSildingFinishLayout()
    {
        return true;
    }

    /**
     * Every exit path ends here, so the result is set before the activity finishes. If neither the
     * time nor the weekday changed, no result is set.
     */
    @Override
    public void onBackPressed()
    {
        boolean hasChanged = false;
        // The selected weekday id is mapped to its rule value before computing the next alert
        // time.
        int rule = getRule(checedIndex);
        int remindTime = DateUtil.parseNextAlertTime(mHour, mMinutes, rule);
        // Rebuilds the picked time in the same seconds form as remimdtime. For 08:30 that is
        // 8*3600 + 30*60 = 30600, which equals the input, so the time counts as unchanged.
        int mini = (mHour * 3600) + (mMinutes * 60);
        if (mini != remimdtime)
        {
            hasChanged = true;

        }
        if (this.rule != checedIndex)
        {
            hasChanged = true;

        }
        if (hasChanged)
        {
            Intent intent = new Intent();
            // The extra named "rule" carries the mapped rule value, not the raw weekday id.
            intent.putExtra("rule", rule);
            intent.putExtra("remindtime", remindTime);
            setResult(Activity.RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isEnableSildingFinishLayout())
        {
            // Sends the slide-to-finish gesture through onBackPressed, so it returns the same
            // result as the back button.
            getSildingFinishLayout().setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener()
            {
                @Override
                public void onSildingFinish()
                {
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Maps the selected weekday id (1, 2, 4, 8, 16, 32 or 64) to its AlertRuleType value, Monday
     * through Sunday. For example, 8 gives Thursday. Any other id gives 0. It switches on the
     * field checedIndex and does not read its parameter.
     */
    private int getRule(int index)
    {
        int rule = 0;
        switch (checedIndex)
        {
            case 1:
                rule = AlertRuleType.Monday.getValue();
                break;
            case 2:
                rule = AlertRuleType.Tuesday.getValue();
                break;
            case 4:
                rule = AlertRuleType.Wednesday.getValue();
                break;
            case 8:
                rule = AlertRuleType.Thursday.getValue();
                break;
            case 16:
                rule = AlertRuleType.Friday.getValue();
                break;
            case 32:
                rule = AlertRuleType.Saturday.getValue();
                break;
            case 64:
                rule = AlertRuleType.Sunday.getValue();
                break;
            default:
                break;
        }
        return rule;
    }

    @Override
    protected void setStatusBarBg(Activity activity)
    {
    }

    public class WeekAdapter extends BaseAdapter
    {
        private List<Week> list;
        /**
         * When true, every checkmark is hidden whatever the selection. Nothing in this class sets
         * it to true.
         */
        private boolean checkBtnHidden = false;

        public WeekAdapter(List<Week> list)
        {
            this.list = list;
            this.checkBtnHidden = false;
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        public void setCheckBtnHidden(boolean checkBtnHidden)
        {
            this.checkBtnHidden = checkBtnHidden;
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public Object getItem(int position)
        {
            return list.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
        }

        /**
         * Reuses the recycled row and its cached holder when one is given, and inflates a new row
         * otherwise. The checkmark is reset on every bind, so a reused row never keeps a previous
         * row's check.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LogUtil.d(TAG, "getView->position = %d", position);
            LinearLayout itemView = (LinearLayout) convertView;
            WeekItem viewHolder;

            if (itemView == null)
            {
                viewHolder = new WeekItem();
                itemView = (LinearLayout) getLayoutInflater().inflate(R.layout.setting_notice_message_prompt, null);
                viewHolder.weekNameTV = (TextView) itemView.findViewById(R.id.settings_sound_name_tv);
                viewHolder.checkBtn = (ImageView) itemView.findViewById(R.id.settings_sound_check_btn);
                itemView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (WeekItem) itemView.getTag();
            }

            final Week week = list.get(position);
            viewHolder.weekNameTV.setText(week.weekName);
            if (checkBtnHidden)
            {
                viewHolder.checkBtn.setVisibility(View.GONE);
            }
            else
            {
                if (checedIndex == week.weekId)
                {
                    viewHolder.checkBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    viewHolder.checkBtn.setVisibility(View.GONE);
                }
            }
            return itemView;
        }

        /**
         * Holder kept in the row's tag so that findViewById runs only when a row is inflated.
         */
        public class WeekItem
        {
            TextView weekNameTV;
            ImageView checkBtn;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Reports the key to the monitoring agent, then leaves handling to the base class.
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart(){
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume(){
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart(){
        // The start and stop hooks tell the agent's state monitor which activity is in the
        // foreground.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop(){
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
