/*
 * Shows the details of the meeting passed in the intent extra "meetingInfo": title, host, time
 * range and passcodes. Any row whose data is missing, or whose passcode is hidden by command-line
 * flags, is removed from the layout. A copy button assembles a multi-line text summary and puts it
 * on the clipboard. EventBus handlers react to meeting-ended and meeting-finished events by
 * showing a dialog or closing the screen. The screen is kept on while visible, and the activity
 * leaves the ActivityManager list when it finishes.
 */
package com.cydelix.tangmeeting.meeting.info;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.cydelix.TangSdkApp;
import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.net.http.resp.bean.MeetingInfoResp;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.AppBar;
import com.cydelix.tangmeeting.components.EndMeetingDialog;
import com.cydelix.tangmeeting.dialog.AlertManager;
import com.cydelix.tangmeeting.rxbus.event.EndMeetingEvent;
import com.cydelix.tangmeeting.rxbus.event.FinishMeetingEvent;
import com.cydelix.tangmeeting.util.ActivityManager;
import com.cydelix.tangmeeting.util.SystemUtils;
import com.cydelix.tangmeeting.util.Util;

/**
 * 会议信息界面
 */
@NBSInstrumented
public class ConferenceInfoActivity extends BaseToolbarActivity {

    public NBSTraceUnit _nbs_trace;
    private TextView mTitle;
    private TextView mConfHost;
    private TextView mConfTime;
    private TextView mHostPwd;
    private TextView mAttendeePwd;
    private View copyInfoBtn;
    private AppBar appBar;
    private LinearLayout timeLayout;
    /**
     * Null when the intent carries no "meetingInfo" extra; every row then keeps its layout
     * defaults, and the copy button does nothing.
     */
    private MeetingInfoResp meetingInfoData;


    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_layout_confer_info;
    }

    @Override
    protected void initViewsAndEvents() {
        initView();
        initEvents();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extra must be read before initViewsAndEvents is called on the next line, because
        // initView fills the rows from meetingInfoData.
        meetingInfoData = (MeetingInfoResp) getIntent().getSerializableExtra("meetingInfo");
        initViewsAndEvents();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        appBar = (AppBar) findViewById(R.id.gnet_confer_info_toolbar);
        appBar.setAppBarActionListener(new AppBar.AppBarActionListener() {
            @Override
            public void onUpButtonClicked() {
                finish();
            }
        });

        LinearLayout conferTitle = (LinearLayout)findViewById(R.id.conference_info_title);
        LinearLayout confHost = (LinearLayout)findViewById(R.id.conference_info_host_name);
        timeLayout = (LinearLayout)findViewById(R.id.conference_info_time);
        LinearLayout hostPwd = (LinearLayout)findViewById(R.id.conference_info_host_pwd);
        LinearLayout attPwd = (LinearLayout)findViewById(R.id.conference_info_attendee_pwd);
        // Each value is found by child position rather than id: child 0 in the title row and child
        // 1 in the others. Reordering the children in the layout breaks these casts.
        mTitle = (TextView)conferTitle.getChildAt(0);
        mConfHost = (TextView)confHost.getChildAt(1);
        mConfTime = (TextView)timeLayout.getChildAt(1);
        mHostPwd = (TextView)hostPwd.getChildAt(1);
        mAttendeePwd = (TextView)attPwd.getChildAt(1);
        copyInfoBtn = findViewById(R.id.gnet_btn_copy_meeting_info);

        if (meetingInfoData != null) {
            if (TextUtils.isEmpty(meetingInfoData.getConferenceTitle())) {
                conferTitle.setVisibility(View.GONE);
            } else {
                mTitle.setText(meetingInfoData.getConferenceTitle());
            }

            if (TextUtils.isEmpty(meetingInfoData.getConfHostName())) {
                confHost.setVisibility(View.GONE);
            } else {
                mConfHost.setText(getString(R.string.gnet_meeting_conf_info_host, meetingInfoData.getConfHostName()));
            }

            // The host passcode (pcode1) appears only when passcodes are not hidden, isMyConf is
            // true, and pcode1 is non-empty. The attendee passcode below skips the isMyConf check.
            if (TangSdkApp.getmCmdLine().isHidePCode() || !TangSdkApp.getmCmdLine().isMyConf() || TextUtils.isEmpty(meetingInfoData.getPcode1())) {
                hostPwd.setVisibility(View.GONE);
            } else {
                mHostPwd.setText(getString(R.string.gnet_meeting_conf_info_host_pwd, meetingInfoData.getPcode1()));
            }

            if (TangSdkApp.getmCmdLine().isHidePCode() || TextUtils.isEmpty(meetingInfoData.getPcode2())) {
                attPwd.setVisibility(View.GONE);
            } else {
                mAttendeePwd.setText(getString(R.string.gnet_meeting_conf_info_attendee, meetingInfoData.getPcode2()));
            }

            // Both timestamps must be positive for the time row to show; if either is zero or
            // less, the row is hidden.
            if (meetingInfoData.getMeetingStartTimeUnix() > 0 && meetingInfoData.getMeetingEndTimeUnix() > 0) {
                String meetingTime = Util.getMeetingTimeString(this, meetingInfoData.getMeetingStartTimeUnix(), meetingInfoData.getMeetingEndTimeUnix());
                mConfTime.setText(getString(R.string.gnet_meeting_conf_info_time, meetingTime));
            } else {
                timeLayout.setVisibility(View.GONE);
            }

        }
        // The copied text has up to four parts: the title, the time (only when its row is
        // visible), the attendee passcode unless hidden, and the join URL. The host passcode is
        // never copied. Every part after the title is preceded by a newline. So with only a title
        // "Weekly" and a URL, the result is the theme label plus "Weekly", a newline, then the URL
        // label plus the URL. With no title, the text starts with a newline.
        copyInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                if (meetingInfoData == null) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                StringBuffer buffer = new StringBuffer();
                if (!TextUtils.isEmpty(meetingInfoData.getConferenceTitle())) {
                    buffer.append(getString(R.string.gnet_meeting_conf_info_theme) + meetingInfoData.getConferenceTitle());
                }
                // The row's visibility is used as the check, so the time is copied only when both
                // timestamps passed the positive test in initView.
                if (timeLayout.getVisibility() == View.VISIBLE) {
                    buffer.append("\n");
                    String meetingTime = Util.getMeetingTimeString(ConferenceInfoActivity.this, meetingInfoData.getMeetingStartTimeUnix(), meetingInfoData.getMeetingEndTimeUnix());
                    buffer.append(getString(R.string.gnet_meeting_conf_info_copy_time, meetingTime));
                }
                if(!TangSdkApp.getmCmdLine().isHidePCode()) {
                    if (!TextUtils.isEmpty(meetingInfoData.getPcode2())) {
                        buffer.append("\n");
                        buffer.append(getString(R.string.gnet_meeting_conf_info_copy_pwd, meetingInfoData.getPcode2()));
                    }
                }
                if(!TextUtils.isEmpty(meetingInfoData.getConferenceJoinUrl())) {
                    buffer.append("\n");
                    buffer.append(getString(R.string.gnet_meeting_conf_info_join_url)).append(meetingInfoData.getConferenceJoinUrl());
                }
                SystemUtils.copyText(ConferenceInfoActivity.this, buffer.toString());
                AlertManager.getInstance().showToast(getString(R.string.gnet_meeting_conf_info_copied));
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initEvents() {

    }

    /**
     * Runs on the main thread and shows the shared end-meeting dialog with the event's message; a
     * null event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void endMeeting(EndMeetingEvent message) {
        if (message != null) {
            EndMeetingDialog.getInstance().showDialog(this, message.getMessage());
        }
    }

    /**
     * A finish event closes this screen whenever it arrives, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void finishMeeting(FinishMeetingEvent event) {
        if (event != null) {
            finish();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The @Subscribe handlers only receive events while this activity is registered with the
        // default EventBus; unregistering here stops delivery once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The activity is removed from ActivityManager only when it is really finishing, so a
        // pause such as going to the background keeps it in the list.
        if (isFinishing()) {
            ActivityManager.getInstance().removeActivity(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly instead of calling the superclass handler.
        finish();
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
