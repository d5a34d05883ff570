/*
 * Shows the settings screen for a one-to-one chat. The screen displays the other person's name and
 * avatar and offers their contact card, starting a group chat with them, a search of the chat
 * history, and a switch that pins the session to the top. onCreate reads the intent extras and
 * fills the header from the cached contact, or loads the contact card in the background, before it
 * attaches the switch listener. Toggling the switch runs pin or unpin tasks, and on failure the
 * switch is set back without firing its listener again. Leaving the screen returns the switch
 * state to the caller as extra_is_top.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.chat.task.GetLastMsgTask;
import com.sellelor.uc.activity.chat.task.SessionTopTask;
import com.sellelor.uc.activity.chat.task.SessionUnTopTask;
import com.sellelor.uc.activity.contact.ContacterCardActivity;
import com.sellelor.uc.activity.search.SearchFromSpecifiedMsg;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromSingleChatAdd;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

/**
 * @ClassName: SingleChatOptionsActivity
 * @Description: 聊天设置页面(一对一)
 */
@NBSInstrumented
public class SingleChatOptionsActivity extends BaseActivity implements View.OnClickListener ,
        CompoundButton.OnCheckedChangeListener{
    
    public NBSTraceUnit _nbs_trace;
    final String TAG = SingleChatOptionsActivity.class.getSimpleName();
    ImageView backBtn;
    Context instance;
    ImageView avatarIV;
    TextView titleTV;
    TextView userNameTV;
    Contacter contacter;
    int contacterID;
    /**
     * The initial pin state comes from the caller; after that, the switch holds the state rather
     * than this field.
     */
    private boolean isTopSession;
    /**
     * When true, checking the switch first confirms that the chat has at least one message before
     * it pins.
     */
    private boolean noData;

    RelativeLayout startGroupChatBtn;
    RelativeLayout queryHistory;
    RelativeLayout showContactInfoBtn;
    private Switch chatSettopSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing hooks wrap each lifecycle method, with a begin call before the super call and an
        // end call after it.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_singlechat_options);
        instance = this;
        // initView must run first, because initListener and initData use the views it looks up.
        initView();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        userNameTV = (TextView) findViewById(R.id.contactor_name_tv);
        avatarIV = (ImageView) findViewById(R.id.single_avatar__iv);
        showContactInfoBtn = (RelativeLayout) findViewById(R.id.show_contact_info_rl);
        startGroupChatBtn = (RelativeLayout) findViewById(R.id.start_group_chat_rl);
        queryHistory = (RelativeLayout) findViewById(R.id.search_chat_content_rl);
        chatSettopSwitch = (Switch) findViewById(R.id.sessiontop_switch);
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        showContactInfoBtn.setOnClickListener(this);
        startGroupChatBtn.setOnClickListener(this);
        queryHistory.setOnClickListener(this);
    }

    private void initData() {
        backBtn.setVisibility(View.VISIBLE);
        titleTV.setText(R.string.chat_setting_label);

        Intent intent = getIntent();
        // A missing extra gives ID 0, which makes the history search row do nothing in onClick.
        contacterID = intent.getIntExtra("extra_contacter_id", 0);
        isTopSession = intent.getBooleanExtra("extra_session_top", false);
        //新会话，无聊天记录
        noData = intent.getBooleanExtra("extra_uc_message", false);
        // The initial state is set before the listener is attached at the end of this method, so
        // restoring it starts no pin or unpin task.
        chatSettopSwitch.setChecked(isTopSession);
        contacter = ContacterMgr.getInstance().getContacter(contacterID);
        // 如果不存在该联系人， 则需要到服务器去获取联系人信息
        if (contacter == null) {
            // The name and avatar stay empty until DataLoadTask finishes.
            new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            userNameTV.setText(contacter.realName);
            AvatarUtil.setContacterAvatar(avatarIV, null, contacter.avatarUrl);
        }
        chatSettopSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        // Two entries lead to selectChatMember (member add and start group chat) and two lead to
        // showContacterCard (avatar and contact info).
        if (viewId == R.id.chat_member_add_btn) { // 添加聊天成员
            selectChatMember();

        } else if (viewId == R.id.chat_member_avatar_iv) {
            showContacterCard();

        } else if (viewId == R.id.common_back_btn) {
            onBackPressed();

        } else if (viewId == R.id.show_contact_info_rl) {
            showContacterCard();

        } else if (viewId == R.id.start_group_chat_rl) {
            selectChatMember();

        } else if (viewId == R.id.search_chat_content_rl) {
            // 显示聊天搜索
            if (contacterID > 0) {
                IntentUtil.showSearchUI(instance, new SearchFromSpecifiedMsg(contacterID, -1));
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void selectChatMember() {
        // 添加人员到聊天
        Intent selectIntent = new Intent(instance, SelectContacterActivity.class);
        // The selector gets the other person and the current user as its initial user list.
        selectIntent.putExtra("extra_userid_list", new int[]{
                contacterID, MyApplication.getInstance().getAppUserId()
        });
        // If the contact never loaded, a placeholder with only the ID and an empty name is built
        // and kept in the field, so later calls see a non-null contacter.
        if (contacter == null) {
            contacter = new Contacter();
            contacter.userID = contacterID;
            contacter.realName = "";
        }
        selectIntent.putExtra("extra_select_from", new SelectFromSingleChatAdd(contacterID, contacter));
        startActivity(selectIntent);
    }

    private void showContacterCard() {
        Intent contacterIntent = new Intent(this, ContacterCardActivity.class);

        // SINGLE_TOP reuses a contact card that is already at the top of the task instead of
        // stacking another one.
        contacterIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contacterIntent.putExtra("extra_contacter_id", contacterID);
        // A missing target activity is logged instead of crashing the click handler.
        try {
            startActivity(contacterIntent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "onClick->contacter activity not found, exception: %s", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The switch's current checked state is returned, which may include a pin change whose
        // task is still running.
        intent.putExtra("extra_is_top", chatSettopSwitch.isChecked());
        setResult(RESULT_OK, intent);
        super.onBackPressed();
        // The exit animation is replaced with a slide out to the bottom; this call follows
        // super.onBackPressed, which finishes the activity.
        overridePendingTransition(0, R.anim.push_bottom_out);
    }

    @Override
    protected void setStatusBarBg(Activity activity) {
        ViewUtil.setStatusBarBg(activity, R.color.base_bg_dark_blue);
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
     * Fetches the contact card for contacterID off the UI thread and fills the name and avatar on
     * success.
     */
    class DataLoadTask extends AsyncTask<Integer, Integer, ReturnMessage> {

        ProgressDialog pDialog = null;

        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            return ContacterMgr.getInstance().getContacterCard(contacterID);
        }

        // this method is executed in UI thread
        @Override
        protected void onPostExecute(ReturnMessage result) {
            if (pDialog != null) {
                pDialog.dismiss();
            }

            // On failure, or when the body is null, the header stays blank and contacter stays
            // null, so selectChatMember later builds a placeholder.
            if (result.isSuccessFul()) {
                contacter = (Contacter) result.body;
                if (contacter != null) {
                    userNameTV.setText(contacter.realName);
                    AvatarUtil.setContacterAvatar(avatarIV, null, contacter.avatarUrl);
                }
            }

            super.onPostExecute(result);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the switch pins the session. For a new chat (noData), GetLastMsgTask first
        // checks that a message exists, and if none does, the switch is reverted and a toast is
        // shown.
        if (isChecked) {
            if (!noData) {
                sessionTop();
            } else {
                new GetLastMsgTask(MyApplication.getInstance().getAppUserId(), contacterID, 0, "0", new OnAsyncTaskFinishListener<ReturnMessage>() {
                    @Override
                    public void onFinish(ReturnMessage result, Object param) {
                        if(result.isSuccessFul()) {
                            List<Message> msgList = null;
                            // The body counts as a message list only if it is a List; any other
                            // body is treated as empty.
                            if(result.body instanceof List){
                                msgList = (List<Message>) result.body;
                            }
                            if(msgList == null || msgList.isEmpty()){
                                // The listener is detached while the switch is reset, so that
                                // setChecked(false) doesn't start an unpin task; each revert in
                                // this class uses the same pattern.
                                chatSettopSwitch.setOnCheckedChangeListener(null);
                                chatSettopSwitch.setChecked(false);
                                chatSettopSwitch.setOnCheckedChangeListener(SingleChatOptionsActivity.this);
                                PromptUtil.showToastMessage(SingleChatOptionsActivity.this.getString(R.string.msg_sessiontop_unavailable), false);
                            }else{
                                sessionTop();
                            }
                        }else{
                            chatSettopSwitch.setOnCheckedChangeListener(null);
                            chatSettopSwitch.setChecked(false);
                            chatSettopSwitch.setOnCheckedChangeListener(SingleChatOptionsActivity.this);
                            PromptUtil.showToastMessage(SingleChatOptionsActivity.this.getString(R.string.msg_sessiontop_fail), false);
                        }
                    }
                }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        } else {
            // Unchecking the switch unpins the session; if that fails, a toast is shown and the
            // switch goes back to checked.
            new SessionUnTopTask(this, contacterID, 0, null, new OnAsyncTaskFinishListener<ReturnMessage>() {
                @Override
                public void onFinish(ReturnMessage result, Object param) {
                    if (!result.isSuccessFul()) {
                        PromptUtil.showToastMessage(SingleChatOptionsActivity.this.getString(R.string.msg_sessionuntop_fail), false);
                        chatSettopSwitch.setOnCheckedChangeListener(null);
                        chatSettopSwitch.setChecked(true);
                        chatSettopSwitch.setOnCheckedChangeListener(SingleChatOptionsActivity.this);
                    }
                }
            }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    /**
     * Pins the session with contacterID; on failure it shows a toast chosen by error code and
     * unchecks the switch without firing onCheckedChanged.
     */
    public void sessionTop(){
        new SessionTopTask(this, contacterID, 0, null, new OnAsyncTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result, Object param) {
                if (!result.isSuccessFul()) {
                    // 置顶会话数已达上限
                    if(result.errorCode == 13002){
                        PromptUtil.showToastMessage(SingleChatOptionsActivity.this.getString(R.string.msg_sessionuntop_fail_max), false);
                    }else{
                        // Every other error code gets the general pin failure message.
                        PromptUtil.showToastMessage(SingleChatOptionsActivity.this.getString(R.string.msg_sessiontop_fail), false);
                    }
                    chatSettopSwitch.setOnCheckedChangeListener(null);
                    chatSettopSwitch.setChecked(false);
                    chatSettopSwitch.setOnCheckedChangeListener(SingleChatOptionsActivity.this);
                }
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
}
