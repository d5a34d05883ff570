/*
 * Lets the user send written feedback together with a contact phone number and the app's logs. Two
 * text watchers keep the submit button enabled only while both fields hold text, and the phone
 * field is prefilled from the login state. On submit, doUpload builds a LogSubmitReq from the
 * user's identity and attaches a MeetingData snapshot built from the stored meeting info, the SDK
 * command line and device details. It then uploads through TangInterface. Success shows a dialog
 * that closes the screen, and failure shows a toast with the server's error message. The lifecycle
 * overrides wrap each super call in instrumentation begin and end hooks.
 */
package com.cydelix.tangmeeting.meeting.feedback;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.cydelix.TangSdkApp;
import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.core.immersion.ImmersionBar;
import com.cydelix.http.biz.req.LogSubmitReq;
import com.cydelix.net.http.resp.bean.MeetingInfoResp;
import com.cydelix.sdk.BaseResp;
import com.cydelix.sdk.MeetingData;
import com.cydelix.sdk.TangCallback;
import com.cydelix.sdk.TangInterface;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.QsAlertDialog;
import com.cydelix.tangmeeting.components.QsToast;
import com.cydelix.tangmeeting.state.LoginContext;
import com.cydelix.tangmeeting.util.NetworkUtil;
import com.cydelix.tangmeeting.util.SharedUtil.SpfUtil;
import com.cydelix.tangmeeting.util.SystemUtils;

/**
 * 意见反馈上传界面
 */
@NBSInstrumented
public class FeedbackActivity extends BaseToolbarActivity {

    public NBSTraceUnit _nbs_trace;
    private EditText contentEt;
    private EditText phoneEt;
    private ImageView delIv;
    private TextView feedbackTv;

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_meeting_feedback;
    }

    @Override
    protected void initViewsAndEvents() {
        contentEt = (EditText) findViewById(R.id.id_feedback_content_et);
        phoneEt = (EditText) findViewById(R.id.id_meeting_phone_et);
        delIv = (ImageView) findViewById(R.id.id_meeting_feed_back_img_del);
        feedbackTv = (TextView) findViewById(R.id.id_feedback_tv);
        // The button is the only entry point to doUpload; whether it can be tapped is decided
        // entirely by the two text watchers below.
        feedbackTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                doUpload();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        contentEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // onTextChanged only receives this field's new text, so the other field is read
            // directly; both must be non-empty. For example, content "abc" with an empty phone
            // leaves the button disabled.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(phoneEt.getText().toString()) && !TextUtils.isEmpty(s)) {
                    feedbackTv.setEnabled(true);
                } else {
                    feedbackTv.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // This mirrors the content watcher's check. It also shows the clear icon only while
            // the phone field has text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(contentEt.getText().toString()) && !TextUtils.isEmpty(s)) {
                    feedbackTv.setEnabled(true);
                } else {
                    feedbackTv.setEnabled(false);
                }
                delIv.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        delIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Clearing the text fires the phone watcher above, which disables the submit
                // button and hides this clear icon again.
                phoneEt.setText("");
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // The watchers are registered before this prefill, so setting the text runs the phone
        // watcher. The clear icon then appears when a mobile number is known, while the button
        // stays disabled until content is typed.
        String phone = LoginContext.getInstance().getMobile();
        phoneEt.setText((TextUtils.isEmpty(phone) ? "" : phone));
        ImmersionBar.with(this)
                .keyboardEnable(true)
                .init();
    }

    /**
     * Empty content returns silently with no dialog. The phone field is not rechecked here and is
     * sent as whatever text it holds.
     */
    private void doUpload() {
        String content = contentEt.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            showDialog();
            // The meeting user id is turned into a string by concatenation; the name and email
            // come straight from LoginContext.
            LogSubmitReq req = new LogSubmitReq(LoginContext.getInstance().getMeetingUserId() + "", LoginContext.getInstance().getSelfName(), LoginContext.getInstance().getEmail(), phoneEt.getText().toString());

            // Meeting codes and the title come from the meeting info cached in shared preferences,
            // while the conference ids and host id come from the SDK command line.
            MeetingInfoResp meetingInfoResp = SpfUtil.getInstance(TangSdkApp.getAppContext()).getMeetingInfoData();
            MeetingData meetingData = new MeetingData();

            meetingData.setMeetStatus(2);
            meetingData.setConferenceId(TangSdkApp.getmCmdLine().getCid());
            meetingData.setTempConferenceId(TangSdkApp.getmCmdLine().getConfId());
            meetingData.setPcode1(meetingInfoResp.getPcode1());
            meetingData.setPcode2(meetingInfoResp.getPcode2());
            // A missing conference title is sent as an empty string rather than null.
            meetingData.setConfTitle(meetingInfoResp.getConferenceTitle() != null ? meetingInfoResp.getConferenceTitle() : "");
            meetingData.setHostUserId(TangSdkApp.getmCmdLine().getHuid());
            meetingData.setOsVersion(SystemUtils.getPhoneInfo());
            meetingData.setOsLanguage(SystemUtils.getLanguage(this));
            meetingData.setFormSDK(1);
            meetingData.setPlatFromVersion(SystemUtils.getGNetTangVersion());
            // The connection type is sent as "2" when on Wi-Fi and "3" for any other connection.
            meetingData.setNetWorkConnetType(NetworkUtil.isWifi(this) ? "2" : "3");
            req.setData(meetingData);
            TangInterface.uploadLogs(req, content, new TangCallback<String>() {
                @Override
                public void onCallback(BaseResp<String> baseResp) {
                    // The progress dialog opened by showDialog is closed first, so it goes away on
                    // both success and failure.
                    cancelDialog();
                    if (baseResp.getResult()) {
                        showAlertDialog(getResources().getString(R.string.gnet_submit_success));
                    } else {
                        QsToast.show(FeedbackActivity.this, baseResp.getErrorMessage());
                    }

                }
            });
        }
    }

    /**
     * Shows an untitled dialog; its OK button dismisses it and finishes the activity, so a
     * successful submit leaves the feedback screen.
     */
    private void showAlertDialog(String message) {
        QsAlertDialog.Builder builder = new QsAlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(message);
        builder.setPositiveButton(R.string.gnet_dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate, and the end marker follows it, so the trace covers
        // the base class's setup of the screen.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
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
