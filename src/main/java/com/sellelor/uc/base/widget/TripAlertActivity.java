/*
 * Dialog-style activity that shows a trip reminder for a conference, built entirely from intent
 * extras read in initView. It shows the event name, the formatted reminder time and the current
 * time. OK closes it. The detail link opens ConferenceMsgActivity for the same event id and then
 * closes this screen. The lifecycle overrides only wrap their super calls with tracing
 * instrumentation.
 */
package com.sellelor.uc.base.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.ConferenceMsgActivity;
import com.sellelor.uc.base.util.DateUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 出行提醒弹出提示框
 */
@NBSInstrumented
public class TripAlertActivity extends Activity {

    /**
     * Public trace field for the instrumentation library; this class never reads it.
     */
    public NBSTraceUnit _nbs_trace;

    private TextView notifyTv;
    private TextView notifyTv2;
    private TextView currTimeTv;
    private TextView okTv;
    /**
     * Same object as this, kept so the anonymous click listeners can use it as a Context.
     */
    private Context instance;
    private TextView detailTv;
    /**
     * Read from extra_event_id, defaulting to 0 when absent, and passed unchanged to the detail
     * screen.
     */
    private long eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and ends after the view is built, so the measured
        // span covers the whole creation.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.trip_alert_dialog);
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        notifyTv = (TextView) findViewById(R.id.notify_text);
        notifyTv2 = (TextView) findViewById(R.id.notify_text2);
        currTimeTv = (TextView) findViewById(R.id.current_time);
        okTv = (TextView) findViewById(R.id.ok);
        detailTv = (TextView) findViewById(R.id.conf_detail);
        eventId = getIntent().getLongExtra("extra_event_id", 0);
        String eventName = getIntent().getStringExtra("extra_eventname");
        // Missing time extras read as 0, which the DateUtil calls then format like any other
        // timestamp.
        long currTime = getIntent().getLongExtra("extra_current_datetime", 0);
        long notifyTime = getIntent().getLongExtra("extra_datetime", 0);
        // The reminder time goes through parseConferenceTime, while the current time below uses
        // getTimeString, so the two can be formatted differently.
        String strTime = DateUtil.parseConferenceTime(notifyTime, false);
        notifyTv.setText(getResources().getString(R.string.uc_conf_trip_remind1_msg, eventName));
        notifyTv2.setText(getResources().getString(R.string.uc_conf_trip_remind2_msg, strTime));
        currTimeTv.setText(DateUtil.getTimeString(currTime, false, instance));

        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        detailTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                Intent detailIntent = new Intent(instance, ConferenceMsgActivity.class);
                // CLEAR_TOP reuses an existing ConferenceMsgActivity in the task by removing the
                // activities above it, instead of stacking another copy.
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                detailIntent.putExtra("extra_event_id", eventId);
                instance.startActivity(detailIntent);
                // Closes the alert after the detail screen is launched, so returning does not show
                // the reminder again.
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key to the instrumentation, then falls back to default handling, so Back
        // still closes the alert.
        NBSActionInstrumentation.onKeyDownAction(keyCode , this.getClass().getName());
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
        // Tells the application state monitor this activity has started, before the framework's
        // own onStart runs.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // Matching stop notification, so the monitor's started and stopped reports stay paired.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
