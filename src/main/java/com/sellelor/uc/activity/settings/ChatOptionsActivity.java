/*
 * Shows and edits chat settings: the font size label, the earphone switch, and the auto-reply
 * switch with its message. onCreate gets the SettingsDAO, then initData reads each stored value
 * into the views before attaching listeners. The earphone switch saves its state through the
 * settings manager at once, while the auto-reply switch sends its state to the server in the
 * background and saves it locally only after the server succeeds. Either switch flips back on
 * failure. Font size and reply text are edited in child screens, whose results come back through
 * onActivityResult by request code.
 */
package com.sellelor.uc.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.SettingsDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class ChatOptionsActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ChatOptionsActivity";
    public NBSTraceUnit _nbs_trace;
    
    /**
     * Holds the activity itself as a Context, which onClick uses to build the font size Intent.
     */
    Context instance;
    /**
     * Request code for the font size screen, matched again in onActivityResult.
     */
    public static final int FONT_SIZE_UPD = 7;
    
    TextView tView;
    ImageView backBtn;
    RelativeLayout fontSizeLV;
    TextView fontSizeTV;
    TextView autoReplyTV;
    Switch earPhoneSwitch;
    Switch autoReplySwitch;
    LinearLayout chatLayout;
    SettingsDAO settingsDAO;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before any setup and is closed by activityCreateEndIns only after
        // initView and initData have run.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_chat_setting);
        instance = this;
        // Must be assigned before initData, which reads every stored setting through this DAO.
        settingsDAO = AppFactory.getSettingDAO();
        initView();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    private void initView() {
        tView = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        fontSizeLV = (RelativeLayout) findViewById(R.id.chat_font_size);
        // Shows the label of the current size, and this text is also handed to the font size
        // screen when it opens.
        fontSizeTV = (TextView) findViewById(R.id.away_right);
        autoReplyTV = (TextView) findViewById(R.id.auto_reply_tv);
        earPhoneSwitch = (Switch) findViewById(R.id.switch_ear);
        autoReplySwitch = (Switch) findViewById(R.id.switch_auto_reply);
        chatLayout = (LinearLayout) findViewById(R.id.ll_chat);
        // The click target is the surrounding row rather than the message TextView, so onClick
        // switches on auto_reply_ll.
        findViewById(R.id.auto_reply_ll).setOnClickListener(this);
    }
    
    private void initData() {
        // The stored flag maps to a label through getFontName: 0 is big, 1 is middle, and any
        // other value is small.
        int fontSize = settingsDAO.getVoiceValue("chat_fontsize", false);
        fontSizeTV.setText(getFontName(fontSize));
        
        boolean auto = settingsDAO.getValue("chat_earphone_switch");
        earPhoneSwitch.setChecked(auto);
        
        boolean autoReplyChecked = settingsDAO.getValue("auto_response");
        autoReplySwitch.setChecked(autoReplyChecked);
        
        // A null or empty stored message falls back to the default string, so the label is never
        // blank on entry.
        String autoMsg = settingsDAO.getStringValue("auto_response_message");
        if (TextUtils.isEmpty(autoMsg)) {
            autoMsg = getString(R.string.uc_seetings_auto_reply_msg);
        }
        // The same MsgHolder helper is used in onActivityResult, so the label renders the same way
        // after an edit.
        MsgHolder.setContentForPlainText(this, autoReplyTV, autoMsg, null);
        
        tView.setText(R.string.setting_base_chat_setting);
        
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        fontSizeLV.setOnClickListener(this);
        
        // Listeners are attached only after the setChecked calls above, so restoring the saved
        // states fires no updates.
        earPhoneSwitch.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ReturnMessage rm;
                // Both branches make the same call with isChecked, and the global earphone flag
                // changes only when the update succeeds.
                if (isChecked) {
                    rm = AppFactory.getSettingsMgr().updateEarphoneState(isChecked);
                    if (rm.isSuccessFul()) {
                        Constants.CHATVOICE_EARPHONE_SWITCH = true;
                    }
                } else {
                    rm = AppFactory.getSettingsMgr().updateEarphoneState(isChecked);
                    if (rm.isSuccessFul()) {
                        Constants.CHATVOICE_EARPHONE_SWITCH = false;
                    }
                }
                // On failure the listener is detached before flipping the switch back and then
                // reattached, since setChecked would otherwise fire this listener again and send
                // another update.
                if (!rm.isSuccessFul()) {
                    PromptUtil.showToastMessage(getString(R.string.common_operate_failure_msg), false);
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(this);
                }
            }
        });
        
        //设置开关
        autoReplySwitch.setOnCheckedChangeListener(autoReply);
        
        // hide the chat options when the user is not allowed to chat
        final UserInfo uesrinfo = MyApplication.getInstance().getUserInfo();
        // The chat options are hidden only when a config exists and denies chat. With no user info
        // or no config, they stay visible.
        if (uesrinfo != null && uesrinfo.config != null) {
            if (!uesrinfo.config.canChat()) {
                chatLayout.setVisibility(View.GONE);
            }
        }
        
    }
    
    /**
     * Kept in a field so updateAutoReply can reattach this same instance after it reverts the
     * switch.
     */
    CompoundButton.OnCheckedChangeListener autoReply = new CompoundButton.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final boolean isOpen = isChecked;
            // The message sent is whatever the label shows at toggle time, trimmed. Edits returned
            // from AutoReplyActivity reach the server only through this read.
            final String msg = autoReplyTV.getText().toString().trim();
            updateAutoReply(isOpen, msg);
            
        }
    };
    
    /**
     * 更新 是否自动回复的开关
     *
     * @param isOpen 是否自动回复的开关
     * @param msg    自动回复的消息内容
     */
    private void updateAutoReply(final boolean isOpen, final String msg) {
        // The request runs on the shared pool, and onPostExecute runs back on the UI thread. For
        // example, turning the switch on sends 1. If the server fails, the switch is set back to
        // off with the listener detached, so no second request goes out.
        new AsyncTask<Void, Void, ReturnMessage>() {
            
            @Override
            protected ReturnMessage doInBackground(Void... avoid) {
                return UCClient.getInstance().updateAutoReply(isOpen ? 1 : 0, msg);
            }
            
            @Override
            protected void onPostExecute(ReturnMessage ret) {
                if (ret.isSuccessFul()) {
                    // The local value is written only after the server accepts the change. A
                    // failed local write also reverts the switch.
                    ReturnMessage result = settingsDAO.setValue("auto_response", isOpen ? 1 : 0);
                    if (!result.isSuccessFul()) {
                        PromptUtil.showToastMessage(getString(R.string.common_operate_failure_msg), false);
                        autoReplySwitch.setOnCheckedChangeListener(null);
                        autoReplySwitch.setChecked(isOpen ? false : true);
                        autoReplySwitch.setOnCheckedChangeListener(autoReply);
                    }
                } else {
                    PromptUtil.showToastMessage(getString(R.string.common_operate_failure_msg), false);
                    autoReplySwitch.setOnCheckedChangeListener(null);
                    autoReplySwitch.setChecked(isOpen ? false : true);
                    autoReplySwitch.setOnCheckedChangeListener(autoReply);
                }
            }
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        
    }
    
    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
    }
    
    /**
     * For example, a flag of 5 or -1 falls through to the small label, the same fallback
     * onActivityResult applies.
     */
    private String getFontName(int flag) {
        String fontSize;
        if (flag == 0) {
            fontSize = getString(R.string.setting_chatsetting_fontsize_big);
        } else if (flag == 1) {
            fontSize = getString(R.string.setting_chatsetting_fontsize_middle);
        } else {
            fontSize = getString(R.string.setting_chatsetting_fontsize_small);
        }
        
        return fontSize;
    }
    
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        switch (viewId) {
            case R.id.common_back_btn:
                onBackPressed();
                break;
            case R.id.chat_font_size:
                Intent fontSizeIntent = new Intent(instance, ChatFontSizeOptionsActivity.class);
                // The current label text is passed under this class's simple name as the extra
                // key.
                fontSizeIntent.putExtra(ChatOptionsActivity.class.getSimpleName(), fontSizeTV.getText());
                startActivityForResult(fontSizeIntent, FONT_SIZE_UPD);
                break;
            case R.id.auto_reply_ll:
                Intent intent = new Intent(this, AutoReplyActivity.class);
                intent.putExtra("extra_data", autoReplyTV.getText().toString());
                // 333 is the request code that onActivityResult matches to read the edited message
                // back.
                startActivityForResult(intent, 333);
                break;
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or missing data only logs a warning and leaves all views and globals
        // unchanged.
        if (null != data && RESULT_OK == resultCode) {
            Bundle bundle = null;
            String autoContnet = null;
            switch (requestCode) {
                case 333:
                    // Only the label is updated here. The new text is sent the next time the
                    // auto-reply switch toggles, because the listener reads it from this label.
                    autoContnet = data.getStringExtra("extra_data");
                    MsgHolder.setContentForPlainText(this, autoReplyTV, autoContnet, null);
                    break;
                case FONT_SIZE_UPD:
                    bundle = data.getExtras();
                    // Uses the same 0/1/other mapping as getFontName and also sets the shared
                    // text-size dimension. For example, a tag of 1 gives the middle label and
                    // ChatMiddleTextSize.
                    int textSizeTag = bundle.getInt("chat_fontsize");
                    if (textSizeTag == 0) {
                        fontSizeTV.setText(R.string.setting_chatsetting_fontsize_big);
                        Constants.CHAT_TEXTSIZE_RESID = R.dimen.ChatLargeTextSize;
                    } else if (textSizeTag == 1) {
                        fontSizeTV.setText(R.string.setting_chatsetting_fontsize_middle);
                        Constants.CHAT_TEXTSIZE_RESID = R.dimen.ChatMiddleTextSize;
                    } else {
                        fontSizeTV.setText(R.string.setting_chatsetting_fontsize_small);
                        Constants.CHAT_TEXTSIZE_RESID = R.dimen.ChatSmallTextSize;
                    }
                    // Runs after the shared size constant changes, so the auto-reply label's text
                    // properties are applied again through MsgHolder.
                    MsgHolder.setCommonPropForText(this, autoReplyTV);
                    break;
                default:
                
            }
        } else {
            LogUtil.w(TAG, "invalid resultCode or empty data from activity result");
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key action for tracing before the normal key handling runs.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onRestart() {
        // The begin and end instrumentation calls bracket super.onRestart so the traced span
        // covers the restart.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    
    @Override
    protected void onResume() {
        // The begin and end calls bracket super.onResume in the same way as onRestart.
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
    
    @Override
    protected void onStart() {
        // Reports the start to the app state monitor before super.onStart, and the end call
        // follows it.
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    
    @Override
    protected void onStop() {
        // Reports the stop to the same monitor that onStart notified, keeping the started and
        // stopped calls paired.
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
