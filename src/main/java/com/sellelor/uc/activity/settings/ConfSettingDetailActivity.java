/*
 * Lets the user pick one of two or three options for a single conference setting, chosen by the
 * "extra_conf_setting_type" extra, and save the choice to the server. The starting option comes in
 * the intent; initView labels the rows for that type, and row clicks move selectedIndex and redraw
 * the arrow marker through setChecked. On save, commit either closes at once when nothing changed,
 * or runs UpdateSettingTask, which hands the type and new value back to the caller as the result
 * or shows a toast on failure. For "email_lang" the value passed in and out is one higher than the
 * zero-based row, so it is shifted down on entry and up on save.
 */
package com.sellelor.uc.activity.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 修改会议设置界面
 */
@NBSInstrumented
public class ConfSettingDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ConfSettingDetailActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;
    private ImageView backBtn;
    private TextView titleTV, tvStr;
    private TextView tvFirst, tvSecond, tvThird;
    private RelativeLayout itemFirst, itemSecond, itemThird;
    private ImageView arrowFirst, arrowSecond, arrowThird;
    private Button commitBtn;
    private Context instance;
    /**
     * Option in effect when the screen opened, zero-based after initView; commit compares the
     * selection against it to decide whether a request is needed.
     */
    private int index;
    /**
     * Row currently marked; it starts equal to index and changes only on row clicks.
     */
    private int selectedIndex;
    private String type;
    /**
     * hostPass and attendPass are used only to fill the tip text when "pass_type" shows its first
     * option.
     */
    private long hostPass;
    private long attendPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and the create-end marker follows view setup, so
        // the traced span covers the whole setup.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_conf_detail);
        LogUtil.i(TAG, "onCreate");
        // Kept so the async task can tell, by finding null, that the activity has been destroyed.
        this.instance = this;

        // initExtra must run before initView, because the switch on type and the index shift both
        // read the extras.
        initExtra();
        initView();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initExtra() {
        // Defaults to -1 when the extra is missing; setChecked then matches none of its branches
        // and changes no arrow.
        index = getIntent().getIntExtra("extra_conf_setting_value", -1);
        type = getIntent().getStringExtra("extra_conf_setting_type");
        hostPass = getIntent().getLongExtra("host_pass", 0L);
        attendPass = getIntent().getLongExtra("attend_pass", 0L);
    }

    private void initView() {
        itemFirst = (RelativeLayout) findViewById(R.id.rl_first);
        itemSecond = (RelativeLayout) findViewById(R.id.rl_second);
        itemThird = (RelativeLayout) findViewById(R.id.rl_third);
        tvFirst = (TextView) findViewById(R.id.tv_first);
        tvSecond = (TextView) findViewById(R.id.tv_second);
        tvThird = (TextView) findViewById(R.id.tv_third);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        arrowFirst = (ImageView) findViewById(R.id.common_right_imgone);
        arrowSecond = (ImageView) findViewById(R.id.common_right_imgtwo);
        arrowThird = (ImageView) findViewById(R.id.common_right_imgthree);
        tvStr = (TextView) findViewById(R.id.tv_str);
        backBtn.setVisibility(View.VISIBLE);
        commitBtn = (Button) findViewById(R.id.common_complete_btn);
        commitBtn.setText(R.string.uc_common_save);
        commitBtn.setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(this);
        itemFirst.setOnClickListener(this);
        itemSecond.setOnClickListener(this);
        itemThird.setOnClickListener(this);
        commitBtn.setOnClickListener(this);

        // Each known type sets the title and the first two row labels; only "email_lang" makes the
        // third row and its divider visible. An unknown type leaves the layout's own labels.
        switch (type) {
            case "pass_type":
                titleTV.setText(R.string.conf_code);
                tvFirst.setText(R.string.conf_fixed_code);
                tvSecond.setText(R.string.conf_security_code);
                break;
            case "relieve_mute":
                titleTV.setText(R.string.conf_relieve_mute);
                tvFirst.setText(R.string.conf_audio_permission_only_master_release);
                tvSecond.setText(R.string.conf_audio_permission_not_allow_attendee);
                break;
            case "share_video":
                titleTV.setText(R.string.conf_video_permission);
                tvFirst.setText(R.string.conf_video_permission_not_allow_attendee);
                tvSecond.setText(R.string.conf_video_permission_allow_attendee);
                break;
            case "chat":
                titleTV.setText(R.string.conf_chat);
                tvFirst.setText(R.string.conf_chat_only_with_master);
                tvSecond.setText(R.string.conf_chat_freedom);
                break;
            case "document":
                titleTV.setText(R.string.conf_save_share);
                tvFirst.setText(R.string.conf_save_share_off);
                tvSecond.setText(R.string.conf_save_share_on);
                break;
            case "comment":
                titleTV.setText(R.string.conf_comment);
                tvFirst.setText(R.string.conf_comment_off);
                tvSecond.setText(R.string.conf_comment_on);
                break;
            case "turn_page":
                titleTV.setText(R.string.conf_turn_page);
                tvFirst.setText(R.string.conf_turn_page_off);
                tvSecond.setText(R.string.conf_turn_page_on);
                break;
            case "email_lang":
                titleTV.setText(R.string.conf_invite_email_lang_tip);
                tvFirst.setText(R.string.conf_invite_email_lang_1);
                tvSecond.setText(R.string.conf_invite_email_lang_2);
                tvThird.setText(R.string.conf_invite_email_lang_3);
                itemThird.setVisibility(View.VISIBLE);
                findViewById(R.id.line).setVisibility(View.VISIBLE);
                // Convert the one-based value to a row: for example, a value of 2 becomes index 1
                // and marks the second row; commit adds the 1 back before sending.
                index -= 1;
                break;
            default:
                break;
        }

        // Start with the current value selected so saving without a change does nothing
        selectedIndex = index;
        setChecked(index);
    }

    /**
     * Shows the arrow only on the row matching index and hides the other two. For "pass_type" it
     * also rewrites the tip below the rows. Values outside 0 to 2 change nothing.
     */
    private void setChecked(int index) {
        if (index == 0) {
            if ("pass_type".equals(type)) {
                // The host and attendee codes fill the format arguments of the fixed-code tip
                // string.
                tvStr.setText(getString(R.string.conf_code_setting_fixed_pass_tip, hostPass, attendPass));
            }
            arrowFirst.setVisibility(View.VISIBLE);
            arrowSecond.setVisibility(View.GONE);
            arrowThird.setVisibility(View.GONE);
        } else if (index == 1) {
            if ("pass_type".equals(type)) {
                tvStr.setText(R.string.conf_code_setting_auto_pass_tip);
            }
            arrowFirst.setVisibility(View.GONE);
            arrowSecond.setVisibility(View.VISIBLE);
            arrowThird.setVisibility(View.GONE);
        } else if (index == 2) {
            arrowFirst.setVisibility(View.GONE);
            arrowSecond.setVisibility(View.GONE);
            arrowThird.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();

        // Row clicks only change the local selection; nothing is sent until the save button is
        // pressed.
        switch (id) {
            case R.id.common_back_btn:
                onBackPressed();
                break;
            case R.id.common_complete_btn:
                commit();
                break;
            case R.id.rl_first:
                selectedIndex = 0;
                setChecked(selectedIndex);
                break;
            case R.id.rl_second:
                selectedIndex = 1;
                setChecked(selectedIndex);
                break;
            case R.id.rl_third:
                selectedIndex = 2;
                setChecked(selectedIndex);
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public void commit() {
        // An unchanged choice closes without calling setResult, so the caller receives the default
        // cancelled result.
        if (index == selectedIndex) {
            finish();
        } else {
            // Shift back for "email_lang": picking the third row (selectedIndex 2) sends 3.
            int add = 0;
            if ("email_lang".equals(type)) {
                add += 1;
            }
            // The request runs on the shared common pool rather than the AsyncTask default
            // executor.
            new UpdateSettingTask(type, selectedIndex + add).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");

        // Cleared so that a task still running when the screen goes away skips all UI work in
        // onPostExecute.
        instance = null;

        super.onDestroy();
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

    /**
     * 更改会议设置异步任务
     */
    private class UpdateSettingTask extends AsyncTask<Void, Void, ReturnMessage> {
        /**
         * Copied at construction, so the request uses the type and value as they were when save
         * was pressed.
         */
        private String type;
        private int code;

        public UpdateSettingTask(String type, int code) {
            this.type = type;
            this.code = code;
        }

        @Override
        protected ReturnMessage doInBackground(final Void... params) {
            // Blocking server call, made off the main thread.
            return UCClient.getInstance().updateConfSetting(this.type, this.code);
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            // Runs on the main thread after the request; if the activity was destroyed meanwhile,
            // the result is dropped.
            if (instance == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }

            if (rm.isSuccessFul()) {
                Intent intent = new Intent();
                intent.putExtra("extra_conf_setting_type", type);
                // code is the value as sent, so for "email_lang" it is one-based, matching the
                // encoding the caller passed in.
                intent.putExtra("extra_conf_setting_value", code);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                String toast;

                // Two specific error codes get their own messages and all others the generic
                // failure text; the screen stays open so the user can try again.
                if (rm.errorCode == 13603) {
                    toast = getString(R.string.conf_account_not_exist);
                } else if (rm.errorCode == 13604) {
                    toast = getString(R.string.conf_account_is_in_meeting);
                } else {
                    toast = getString(R.string.common_operate_failure_msg);
                }

                PromptUtil.showToastMessage(toast, instance, true);
            }
        }
    }
}
