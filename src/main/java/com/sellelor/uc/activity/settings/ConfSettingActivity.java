/*
 * Shows a conference's permission settings and lets the user change each one. onCreate finds the
 * views, sets the listeners and then starts DataLoadTask, which fetches a settings map from the
 * server. On error code 0 the map becomes the shared ContentValues, and setTextValue fills the
 * labels and reveals the permission panel. Tapping a row opens ConfSettingDetailActivity with that
 * setting's key and current value. onActivityResult writes the returned value back into the map
 * and redraws the labels. Only the in-memory map is updated here.
 */
package com.sellelor.uc.activity.settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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

@NBSInstrumented
public class ConfSettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ConfSettingActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;

    /**
     * Context used for intents and prompts. onDestroy sets it to null, and DataLoadTask checks for
     * that so it does not touch a closed screen.
     */
    private Context instance;
    private TextView titleTV;
    private ImageView backBtn;


    private RelativeLayout rlPassType, rlRelieveMute, rlShareVideo, rlChat, rlDocument, rlComment, rlTurnPage;
    private TextView tvPassType, tvRelieveMute, tvShareVideo, tvChat, tvDocument, tvComment, tvTurnPage, tvEmail;

    /**
     * Stays as laid out until the first successful setTextValue makes it visible.
     */
    private View permissionLL;



	/*
     * 请求码：会议设置
	 */
    private static final int REQUEST_CONF_SETTING_MODIFIED = 1;

    /**
     * Copies of the settings as last shown, filled by setTextValue.
     */
    private int securityPass, pass_type, relieve_mute, share_video, chat, document, comment, turn_page, email_lang;


    /**
     * Settings map from the server, or null until DataLoadTask succeeds. Every click and result
     * handler reads it, and onActivityResult writes to it.
     */
    private ContentValues values;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_conf);
        LogUtil.i(TAG, "onCreate");
        instance = this;
        initView();
        initListener();
        // The task is started last because its onPostExecute writes to the views that initView
        // found.
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    //初始化数据
    public void initData() {
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    private void initView() {
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);

        backBtn.setVisibility(View.VISIBLE);
        titleTV.setText(R.string.uc_conf_setting_title);

        rlPassType = (RelativeLayout) findViewById(R.id.rl_pass_type);
        tvPassType = (TextView) findViewById(R.id.tv_pass_type);

        rlRelieveMute = (RelativeLayout) findViewById(R.id.rl_relieve_mute);
        tvRelieveMute = (TextView) findViewById(R.id.tv_relieve_mute);

        rlShareVideo = (RelativeLayout) findViewById(R.id.rl_share_video);
        tvShareVideo = (TextView) findViewById(R.id.tv_share_video);

        rlChat = (RelativeLayout) findViewById(R.id.rl_chat);
        tvChat = (TextView) findViewById(R.id.tv_chat);

        rlDocument = (RelativeLayout) findViewById(R.id.rl_document);
        tvDocument = (TextView) findViewById(R.id.tv_document);

        rlComment = (RelativeLayout) findViewById(R.id.rl_comment);
        tvComment = (TextView) findViewById(R.id.tv_comment);

        rlTurnPage = (RelativeLayout) findViewById(R.id.rl_turn_page);
        tvTurnPage = (TextView) findViewById(R.id.tv_turn_page);

        permissionLL = findViewById(R.id.permission_ll);
        tvEmail = (TextView) findViewById(R.id.tv_email);
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        rlPassType.setOnClickListener(this);
        rlRelieveMute.setOnClickListener(this);
        rlShareVideo.setOnClickListener(this);
        rlChat.setOnClickListener(this);
        rlDocument.setOnClickListener(this);
        rlComment.setOnClickListener(this);
        rlTurnPage.setOnClickListener(this);
        findViewById(R.id.email_setting_rl).setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        Intent intent;
        // Sent to the detail screen as -1 when the settings are not loaded yet or the key is
        // missing.
        int value = -1;

        int id = v.getId();

        if (id == R.id.common_back_btn) {
            finish();
            NBSActionInstrumentation.onClickEventExit();
            return;
        } else if (id == R.id.rl_pass_type) {
            intent = new Intent(instance, ConfSettingDetailActivity.class);
            String type = "pass_type";
            // The password-type row needs the loaded passwords, so before loading it opens
            // nothing.
            if (values == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // A missing password is sent as 0.
            long host_pass = values.getAsLong("host_pass") == null ? 0 : values.getAsLong("host_pass");
            long attend_pass = values.getAsLong("attend_pass") == null ? 0 : values.getAsLong("attend_pass");
            intent.putExtra("host_pass", host_pass);
            intent.putExtra("attend_pass", attend_pass);


            if (values != null) {
                value = values.getAsInteger(type) == null ? -1 : values.getAsInteger(type);
            }
            intent.putExtra("extra_conf_setting_type", type);
            intent.putExtra("extra_conf_setting_value", value);
            // Every row uses the same request code. The detail screen must send back
            // "extra_conf_setting_type" so the result can be told apart.
            startActivityForResult(intent, REQUEST_CONF_SETTING_MODIFIED);
        } else if (id == R.id.rl_relieve_mute) {
            intent = new Intent(instance, ConfSettingDetailActivity.class);
            String type = "relieve_mute";
            if (values != null) {
                value = values.getAsInteger(type) == null ? -1 : values.getAsInteger(type);
            }
            intent.putExtra("extra_conf_setting_type", type);
            intent.putExtra("extra_conf_setting_value", value);
            startActivityForResult(intent, REQUEST_CONF_SETTING_MODIFIED);
        } else if (id == R.id.rl_share_video) {
            intent = new Intent(instance, ConfSettingDetailActivity.class);
            String type = "share_video";
            if (values != null) {
                value = values.getAsInteger(type) == null ? -1 : values.getAsInteger(type);
            }
            intent.putExtra("extra_conf_setting_type", type);
            intent.putExtra("extra_conf_setting_value", value);
            startActivityForResult(intent, REQUEST_CONF_SETTING_MODIFIED);
        } else if (id == R.id.rl_chat) {
            intent = new Intent(instance, ConfSettingDetailActivity.class);
            String type = "chat";
            if (values != null) {
                value = values.getAsInteger(type) == null ? -1 : values.getAsInteger(type);
            }
            intent.putExtra("extra_conf_setting_type", type);
            intent.putExtra("extra_conf_setting_value", value);
            startActivityForResult(intent, REQUEST_CONF_SETTING_MODIFIED);
        } else if (id == R.id.rl_document) {
            intent = new Intent(instance, ConfSettingDetailActivity.class);
            String type = "document";
            if (values != null) {
                value = values.getAsInteger(type) == null ? -1 : values.getAsInteger(type);
            }
            intent.putExtra("extra_conf_setting_type", type);
            intent.putExtra("extra_conf_setting_value", value);
            startActivityForResult(intent, REQUEST_CONF_SETTING_MODIFIED);
        } else if (id == R.id.rl_comment) {
            intent = new Intent(instance, ConfSettingDetailActivity.class);
            String type = "comment";
            if (values != null) {
                value = values.getAsInteger(type) == null ? -1 : values.getAsInteger(type);
            }
            intent.putExtra("extra_conf_setting_type", type);
            intent.putExtra("extra_conf_setting_value", value);
            startActivityForResult(intent, REQUEST_CONF_SETTING_MODIFIED);
        } else if (id == R.id.rl_turn_page) {
            intent = new Intent(instance, ConfSettingDetailActivity.class);
            String type = "turn_page";
            if (values != null) {
                value = values.getAsInteger(type) == null ? -1 : values.getAsInteger(type);
            }
            intent.putExtra("extra_conf_setting_type", type);
            intent.putExtra("extra_conf_setting_value", value);
            startActivityForResult(intent, REQUEST_CONF_SETTING_MODIFIED);
        } else if (id == R.id.email_setting_rl) {
            intent = new Intent(instance, ConfSettingDetailActivity.class);
            String type = "email_lang";
            if (values != null) {
                value = values.getAsInteger(type) == null ? -1 : values.getAsInteger(type);
            }
            intent.putExtra("extra_conf_setting_type", type);
            intent.putExtra("extra_conf_setting_value", value);
            startActivityForResult(intent, REQUEST_CONF_SETTING_MODIFIED);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives before the settings load, or without data, is dropped.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (values != null) {
                    String type = data.getStringExtra("extra_conf_setting_type");
                    // If the detail screen sends no value, 0 is stored.
                    int value = data.getIntExtra("extra_conf_setting_value", 0);
                    if (requestCode == REQUEST_CONF_SETTING_MODIFIED) {
                        // The returned key decides which entry is overwritten. setTextValue then
                        // redraws every label from the map, not just the changed one.
                        values.put(type, value);
                        setTextValue(values);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        instance = null;
        super.onDestroy();
    }

    private void setTextValue(ContentValues cvs) {
        // A missing "security_pass" counts as 0. The password-type row is shown only when the
        // value is exactly 2.
        securityPass = values.getAsInteger("security_pass") == null ? 0 : values.getAsInteger("security_pass");
        rlPassType.setVisibility(securityPass == 2 ? View.VISIBLE : View.GONE);//仅当入会密码选择的是2的时候显示验证码类型
        // Each of the following labels picks between two strings: 0 selects the first, and any
        // other value selects the second. For example, chat = 1 shows conf_chat_freedom, and
        // turn_page = 0 shows conf_turn_page_off.
        pass_type = cvs.getAsInteger("pass_type");
        tvPassType.setText(pass_type == 0 ? R.string.conf_fixed_code : R.string.conf_security_code);

        relieve_mute = cvs.getAsInteger("relieve_mute");
        tvRelieveMute.setText(relieve_mute == 0 ? R.string.conf_audio_permission_only_master_release : R.string.conf_audio_permission_not_allow_attendee);

        share_video = cvs.getAsInteger("share_video");
        tvShareVideo.setText(share_video == 0 ? R.string.conf_video_permission_not_allow_attendee : R.string.conf_video_permission_allow_attendee);

        chat = cvs.getAsInteger("chat");
        tvChat.setText(chat == 0 ? R.string.conf_chat_only_with_master : R.string.conf_chat_freedom);

        document = cvs.getAsInteger("document");
        tvDocument.setText(document == 0 ? R.string.conf_save_share_off : R.string.conf_save_share_on);

        comment = cvs.getAsInteger("comment");
        tvComment.setText(comment == 0 ? R.string.conf_comment_off : R.string.conf_comment_on);

        turn_page = cvs.getAsInteger("turn_page");
        tvTurnPage.setText(turn_page == 0 ? R.string.conf_turn_page_off : R.string.conf_turn_page_on);

        // Three cases: 1 and 2 have their own strings, and every other value falls back to
        // conf_invite_email_lang_3.
        email_lang = values.getAsInteger("email_lang");
        if (email_lang == 1) {
            tvEmail.setText(getString(R.string.conf_invite_email_lang_1));
        } else if (email_lang == 2) {
            tvEmail.setText(getString(R.string.conf_invite_email_lang_2));
        } else {
            tvEmail.setText(getString(R.string.conf_invite_email_lang_3));
        }
        // The panel is revealed only once labels have been filled from a loaded map.
        permissionLL.setVisibility(View.VISIBLE);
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
     * Loads the settings map on the shared thread pool and hands it to the UI on the main thread.
     */
    public class DataLoadTask extends AsyncTask<Void, Void, ReturnMessage> {
        @Override
        protected ReturnMessage doInBackground(Void... params) {
            return UCClient.getInstance().requestConfSettingsMap();
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            // onDestroy nulls instance, so a reply that arrives after the screen closes is logged
            // and ignored.
            if (instance == null) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }
            // Code 0 means the body is a ContentValues map of settings. Code 170 shows the
            // network-error prompt and passes 170 along. Any other code shows the timeout message
            // with -1. values stays null in both error cases, so row clicks keep sending -1.
            switch (rm.errorCode) {
                case 0:
                    values = (ContentValues) rm.body;
                    setTextValue(values);
                    break;
                case 170:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 170, null);
                    break;
                default:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.login_network_timeout_msg), -1, null);
                    break;
            }

        }
    }


}
