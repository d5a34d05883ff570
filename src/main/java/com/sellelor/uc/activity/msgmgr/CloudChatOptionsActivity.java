/*
 * Shows the settings page for one discussion group, whose id comes from the launching intent: its
 * name, avatar, a do-not-disturb switch, a pin-to-top switch and an entry to search the group's
 * messages. onCreate builds the views with both switches disabled, reads the id and pinned flag,
 * registers a per-group update receiver and starts DataLoadTask. That task loads the discussion,
 * fills the widgets, and only then attaches the switch listeners and enables the switches, so
 * setting the loaded state does not start any update. The discussion field is shared by the
 * loader, the receiver, the not-disturb task and the back handler, and mContext set to null in
 * onDestroy is the flag every late callback checks before touching the UI.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.chat.task.SessionTopTask;
import com.sellelor.uc.activity.chat.task.SessionUnTopTask;
import com.sellelor.uc.activity.search.SearchFromSpecifiedMsg;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.base.widget.OverScrollView;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.GroupAvatarUpdateContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.GroupNameUpdateContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class CloudChatOptionsActivity extends BaseActivity implements View.OnClickListener, OverScrollView.OverScrollListener,
    CompoundButton.OnCheckedChangeListener
{
    /**
     * Type value that makes GroupSetNotDisturbTask turn the mode on; any other value, 0 as passed
     * here, turns it off, and the task maps these to the flags 1 and 0.
     */
    private static final int TURN_ON_TASK = 3;
    
    public static final String TAG = CloudChatOptionsActivity.class.getSimpleName();
    
    public NBSTraceUnit _nbs_trace;
    private Context mContext;
    /**
     * Set only by DataLoadTask; it stays null while loading runs or if loading fails, which is why
     * every reader checks it for null first.
     */
    private Discussion discussion;
    private TextView titleTV;
    private ImageView backBtn;
    private TextView grpName0TV;
    private Switch notdisturbSwitch;
    private BroadcastReceiver mReceiver;
    /**
     * Defaults to 0 when the extra is missing; onClick treats a value that is not positive as no
     * group to search.
     */
    private int discussionID;
    private ImageView avatarIV;
    private Switch chatSettopSwitch;
    private boolean isTopSession;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(this.getClass().getName());
        LogUtil.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_cloudchat_options);
        
        // Also serves as the alive flag: onDestroy clears it and the receiver and tasks return
        // early once it is null.
        this.mContext = this;
        // Views must exist before initData, which sets the pin switch and later lets callbacks
        // write to the widgets.
        initView();
        
        this.initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    /**
     * 初始化activity数据
     */
    private void initData()
    {
        Intent intent = this.getIntent();
        // Must be read before registReceiver, because the receiver's action string is built from
        // this id.
        discussionID = intent.getIntExtra("extra_group_id", 0);
        isTopSession = intent.getBooleanExtra("extra_session_top", false);
        // Applied before any checked-change listener is attached, so this initial state does not
        // send a pin request.
        chatSettopSwitch.setChecked(isTopSession);
        registReceiver();
        // Runs on the shared common pool instead of the AsyncTask default executor.
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }
    
    /** 初始化activity视图控件 **/
    private void initView()
    {
        backBtn = (ImageView)findViewById(R.id.common_back_btn);
        titleTV = (TextView)findViewById(R.id.common_title_tv);
        titleTV.setText(R.string.yunku_chat_setting);
        grpName0TV = (TextView)findViewById(R.id.group_name_tv_0);
        notdisturbSwitch = (Switch) findViewById(R.id.notdisturb_switch);
        avatarIV = (ImageView)findViewById(R.id.group_avatar_iv);
        chatSettopSwitch = (Switch)findViewById(R.id.cloudchat_set_top_switch);
        RelativeLayout searchHistory = (RelativeLayout) findViewById(R.id.search_cloud_chat_rl);
        searchHistory.setOnClickListener(this);
        // Both switches stay disabled until DataLoadTask.onPostExecute has attached their
        // listeners.
        notdisturbSwitch.setClickable(false);
        notdisturbSwitch.setEnabled(false);
        chatSettopSwitch.setClickable(false);
        chatSettopSwitch.setEnabled(false);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
    }
    
    /**注册消息免打扰事件*/
    public void setClickListener4NotDisturb(){
    	LogUtil.i(TAG, "start register listener for notdisturbBtn.");
    	// Returning true on ACTION_DOWN consumes the whole gesture, so the switch cannot toggle
    	// when checkDiscussionQuit finds the group ended or the user removed; returning false
    	// leaves the touch to the switch.
    	notdisturbSwitch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false; 
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: // 手指按下
					ret = checkDiscussionQuit();
					break;

				default:
					break;
				}
				return ret;
			}
		});
    	notdisturbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        // Fires on every state change, including programmatic ones; checking passes type
		        // 3, which the task sends as flag 1, and unchecking passes 0, sent as flag 0.
		        GroupSetNotDisturbTask task = new GroupSetNotDisturbTask(mContext, isChecked ? TURN_ON_TASK : 0, discussionID);
		        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
			}
		});
    }
    
    public void setClickListener4ChatSettop(){
    	LogUtil.i(TAG, "start register listener for chatSettopSwitch.");
    	// Same guard as the do-not-disturb switch: a press is swallowed after the alert if the
    	// group can no longer be changed.
    	chatSettopSwitch.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false; 
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: // 手指按下
					ret = checkDiscussionQuit();
					break;

				default:
					break;
				}
				return ret;
			}
		});
    	// The activity itself is the listener, so the failure handlers below can detach and
    	// reattach it by reference.
    	chatSettopSwitch.setOnCheckedChangeListener(this);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	if(isChecked){
    		SessionTopTask sessionTopTask = new SessionTopTask(CloudChatOptionsActivity.this, discussionID, 1, null, new OnAsyncTaskFinishListener<ReturnMessage>() {
				
				@Override
				public void onFinish(ReturnMessage rm, Object obj) {
					if(!rm.isSuccessFul()){
						// Error code 13002 selects a different toast string from all other pin
						// failures.
						if(rm.errorCode == 13002){
							PromptUtil.showToastMessage(getString(R.string.msg_sessionuntop_fail_max), false);
						}else{
							PromptUtil.showToastMessage(getString(R.string.msg_sessiontop_fail), false);
						}
						// The listener is removed around the revert so setChecked(false) does not
						// start an unpin request, then restored for later user toggles.
						chatSettopSwitch.setOnCheckedChangeListener(null);
		    			chatSettopSwitch.setChecked(false);
		    			chatSettopSwitch.setOnCheckedChangeListener(CloudChatOptionsActivity.this);
					}
				}
			});
    		
    	    sessionTopTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    	}else{
    		SessionUnTopTask sessionUnTopTask = new SessionUnTopTask(CloudChatOptionsActivity.this, discussionID, 1, null, new OnAsyncTaskFinishListener<ReturnMessage>() {
    			@Override
    			public void onFinish(ReturnMessage rm, Object obj) {
    				if(!rm.isSuccessFul()){
    					PromptUtil.showToastMessage(getString(R.string.msg_sessionuntop_fail), false);
    					// Mirror of the pin revert: the listener is detached so restoring the
    					// checked state does not send another pin request.
    					chatSettopSwitch.setOnCheckedChangeListener(null);
    	    			chatSettopSwitch.setChecked(true);
    	    			chatSettopSwitch.setOnCheckedChangeListener(CloudChatOptionsActivity.this);
    				}
    			}
    		});

    		sessionUnTopTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    	}
    }
    
    /** 注册接收器 **/
    private void registReceiver()
    {
        // Broadcast callbacks arrive on the main thread, so the views are updated directly here.
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                LogUtil.i(TAG, "onReceive->receive broadcast, action = %s", intent.getAction());
                // Broadcasts that arrive after onDestroy are ignored because mContext has been
                // cleared.
                if (mContext == null)
                {
                    LogUtil.w(TAG, "onReceive -> DisGrpChatOptionsActivity has been destroyed");
                    return;
                }
                
                // Only this action is handled; any other action received is logged and dropped.
                if ("com.sellelor.uc.action.groupUpdate".equals(intent.getAction()))
                {
                    Message msg = (Message)intent.getSerializableExtra("extra_message");
                    if (msg == null)
                    {
                        LogUtil.e(TAG, "onReceive->msg is null", msg);
                        return;
                    }
                    
                    // A name change updates the cached discussion, so onBackPressed returns the
                    // new name, and updates the label even if the discussion has not loaded yet.
                    if (msg.protocolid == GroupMessageId.DisNameUpdate.getValue())
                    {//讨论组名称变更
                        GroupNameUpdateContent content = (GroupNameUpdateContent)msg.content;
                        if (null != content)
                        {
                            if( discussion != null)
                            {
                                discussion.name = content.group_name;
                            }
                            grpName0TV.setText(content.group_name);
                        }
                    }
                    else if (msg.protocolid == GroupMessageId.DisAvatarUpdate.getValue())
                    {//讨论组头像变更
                        GroupAvatarUpdateContent content = (GroupAvatarUpdateContent)msg.content;
                        if (null != content)
                        {
                            refreshGroupAvatar(content.avatar);
                        }
                    }
                }
            }
        };
        String action = "gnet://com.sellelor.uc/group/update/" + discussionID;
        BroadcastUtil.registerGroupUpdReceiver(mContext, mReceiver, action);
    }
    
    /** 刷新讨论组头像 **/
    public void refreshGroupAvatar(String avatarUrl)
    {
        // Avatar updates that arrive before the discussion has loaded are dropped by the null
        // check below, unlike name updates, which still reach the label.
        if (TextUtils.isEmpty(avatarUrl))
        {
            LogUtil.i(TAG, "refreshGroupAvatar->invalid param of avatarUrl null");
            return;
        }
        
        if (null == discussion)
        {
            LogUtil.i(TAG, "refreshGroupAvatar->invalid discussion null");
            return;
        }
        
        // Cached on the discussion so configurePageWidget in a later onStart shows the new avatar
        // instead of the one loaded at start.
        discussion.avatarUrl = avatarUrl;
        AvatarUtil.setCloudGroupAvatar(avatarIV, avatarUrl);
    }
    
    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        LogUtil.i(TAG, "onStart");
        // Re-applies the loaded discussion each time the page becomes visible; on the first start
        // the discussion is usually still null and the call returns early.
        configurePageWidget();
        NBSAppInstrumentation.activityStartEndIns();
    }
    
    @Override
    public void onClick(View v){
    	NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn){
            onBackPressed();
        }else if (id == R.id.search_cloud_chat_rl)
        {
        	// Search opens only for a positive group id; the value 3 is passed to
        	// SearchFromSpecifiedMsg as it stands.
        	if (discussionID > 0)
        	{
        		SearchFromSpecifiedMsg params = new SearchFromSpecifiedMsg(discussionID, 3);
        		IntentUtil.showSearchUI(this, params);
        	}
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    @Override
    public void onBackPressed()
    {
        // A result is set only when the discussion has loaded; otherwise the activity finishes
        // without calling setResult.
        Intent intent = new Intent();
        intent.putExtra("extra_group_id", discussionID);
        if (discussion != null){
        	intent.putExtra("extra_group_name", discussion.name);
        	intent.putExtra("extra_is_top", chatSettopSwitch.isChecked());
        	// The extra is true when joinState is false, telling the caller the group was ended or
        	// left.
        	intent.putExtra("extra_end_or_quit", !discussion.joinState);
            setResult(RESULT_OK, intent);
        }
        
        super.onBackPressed();
        // Called after super.onBackPressed so the slide-out animation applies to the finishing
        // transition.
        overridePendingTransition(0, R.anim.push_bottom_out);
    }
    
    /**校验讨论组是否已解散或被踢
     * @return true:解散或被踢 false:状态正常*/
    public boolean checkDiscussionQuit(){
    	// The ended check runs first, so a group that has ended and also dropped the user shows
    	// only the ended alert; both failing cases show an alert and return true.
    	boolean ret = true;
    	if(AppFactory.getDiscussionDAO().isDiscussionStateEnded(discussionID)){
    		//已解散
            PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                getString(R.string.chat_yunku_already_end), mContext);
    	}else if(!DiscussionMgr.getInstance().isDiscussionJoined(discussionID)){
    		//已被踢
            PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title),
                getString(R.string.chat_yunku_quit_msg), mContext);
    	}else{
    		ret = false;
    	}
    	
    	return ret;
    }
    
    /** 更新UI **/
    private void configurePageWidget()
    {
        // Covers both loading still in progress and loading that failed; the widgets keep their
        // current state.
        if (null == discussion)
        {
            LogUtil.w(TAG, "it maybe loading data in background or load failed");
            return;
        }
        
        AvatarUtil.setCloudGroupAvatar(avatarIV, discussion.avatarUrl);
        grpName0TV.setText(discussion.name);
        // Only the exact value 1 checks the switch; any other value leaves it off.
        notdisturbSwitch.setChecked(discussion.msgNotDisturb == 1 ? true : false);
    }
    
    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        // Clearing mContext after unregistering makes any task callbacks still queued return
        // without touching the UI.
        BroadcastUtil.unregisterReceiver(mReceiver);
        mContext = null;
        super.onDestroy();
    }
    
    /**
     * Writes the flag locally, publishes that result, then calls DiscussionMgr.groupSetNotDisturb;
     * the cached discussion and the broadcast are updated on the main thread in onProgressUpdate.
     */
    public class GroupSetNotDisturbTask extends AsyncTask<Void, ReturnMessage, Integer>
    {
        private int TASK_TYPE = 0;
        
        private int group_id;
        
        /**
         * Shadows the activity's TAG, so this task logs under its own name.
         */
        private static final String TAG = "GroupSetNotDisturbTask";
        
        private Context context;
        
        public GroupSetNotDisturbTask(Context context, int type, int group_id)
        {
            this.context = context;
            this.TASK_TYPE = type;
            this.group_id = group_id;
        }
        
        @Override
        protected Integer doInBackground(Void... params)
        {
            LogUtil.d(TAG, "doInBackground->groupid = %d", group_id);
            // The local write is tried at most twice; if both attempts fail the task returns -1
            // without publishing or calling DiscussionMgr.
            ReturnMessage rm = AppFactory.getDiscussionDAO().updateDiscussionNotDisturb(group_id,
                (TASK_TYPE == TURN_ON_TASK) ? 1 : 0);
            if (!rm.isSuccessFul())
            {
                rm =
                    AppFactory.getDiscussionDAO().updateDiscussionNotDisturb(group_id,
                        (TASK_TYPE == TURN_ON_TASK) ? 1 : 0);
                if (!rm.isSuccessFul())
                {
                    LogUtil.w(TAG, "doInBackground -> update local group[%d] not disturb failed", group_id);
                    return -1;
                }
            }
            LogUtil.i(TAG, "doInBackground -> update local group[%d] not disturb success , start commit to server",
                group_id);
            // Published before the groupSetNotDisturb call, so the cached flag and broadcast
            // update without waiting for that call.
            publishProgress(rm);
            DiscussionMgr.getInstance().groupSetNotDisturb(group_id,
                (TASK_TYPE == TURN_ON_TASK) ? 1 : 0);
            // This value goes only to onPostExecute, which passes it to the superclass and does
            // nothing else with it.
            return (rm != null) ? rm.errorCode : 171;
        }
        
        @Override
        protected void onProgressUpdate(ReturnMessage... values)
        {
            if (values == null || values.length == 0)
                return;
            LogUtil.d(TAG, "onProgressUpdate->resultCode = ", values[0].errorCode);
            // Skips all state changes and broadcasts once the activity has been destroyed.
            if (mContext == null)
            {
                LogUtil.w(TAG, "onProgressUpdate->activity has been destroyed");
                return;
            }
            
            // Only errorCode 0 updates the cached flag and sends the broadcast; any other code is
            // just logged.
            switch (values[0].errorCode)
            {
                case 0:
                    LogUtil.i(TAG, "onProgressUpdate -> update group[%d] not disturb success", group_id);
                    if (TASK_TYPE == TURN_ON_TASK)
                    {
                        if (discussion != null)
                        {
                            discussion.msgNotDisturb = 1;
                        }
                        // Uses the activity's discussionID; the listener builds this task with the
                        // same id, so it matches group_id.
                        BroadcastUtil.sendGroupChatNoDisturbBroadcast(true, discussionID);
                    }
                    else
                    {
                        if (discussion != null)
                        {
                            discussion.msgNotDisturb = 0;
                        }
                        BroadcastUtil.sendGroupChatNoDisturbBroadcast(false, discussionID);
                    }
                    break;
                default:
                    LogUtil.w(TAG, "onProgressUpdate -> update group[%d] not disturb failed", group_id);
                    break;
            }
        }
        
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }
    
    /**
     * 获取初始化的数据
     */
    class DataLoadTask extends AsyncTask<Void, ReturnMessage, Integer>
    {
        @Override
        protected Integer doInBackground(Void... params)
        {
            LogUtil.d(TAG, "dataLoad->get discussion info ...");
            ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(discussionID);
            if (rm.isSuccessFul())
            {
                // Publishing delivers the discussion to the main thread before onPostExecute runs,
                // so the switches show loaded values before their listeners are attached.
                publishProgress(rm);
            }
            return rm.errorCode;
        }
        
        @Override
        protected void onProgressUpdate(ReturnMessage... values)
        {
            super.onProgressUpdate(values);
            Object obj = values[0].body;
            LogUtil.d(TAG, "onProgressUpdate->obj: %s", obj);
            if (mContext == null)
            {
                LogUtil.w(TAG, "onProgressUpdate->activity has been destroyed");
                return;
            }
            
            // A body that is not a Discussion is ignored and the field stays null.
            if (obj instanceof Discussion)
            {
                discussion = (Discussion)obj;
                configurePageWidget();
            }
        }
        
        @Override
        protected void onPostExecute(Integer result)
        {
            if (mContext == null)
            {
                LogUtil.w(TAG, "onPostExecute->activity has been destroyed");
                return;
            }
            
            // A nonzero code is handed to ErrorHandler, but the steps below still run, so the
            // switches are enabled even when loading failed.
            if (result != 0)
            {
                LogUtil.e(TAG, "DataLoadTask->error resultcode = %d", result);
                ErrorHandler.handleErrorCode(mContext, result, null);
            }
            
            // Attached only now so that the state applied from the loaded discussion does not
            // trigger update tasks.
            setClickListener4NotDisturb();
            setClickListener4ChatSettop();
            
            notdisturbSwitch.setClickable(true);
            notdisturbSwitch.setEnabled(true);
            
            chatSettopSwitch.setClickable(true);
            chatSettopSwitch.setEnabled(true);
            
            super.onPostExecute(result);
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
    }
    
    /** 头部多余区域点击响应 **/
    @Override
    public void headerScroll()
    {
        // The overscroll callbacks only log and change nothing on the page.
        LogUtil.i(TAG, "header scroll");
    }
    
    /** 列表尾部多余区域点击响应 **/
    @Override
    public void footerScroll()
    {
        LogUtil.i(TAG, "footer scroll");
    }
    
    @Override
    protected void setStatusBarBg(Activity activity)
    {
        // Gives this page the dark blue status bar instead of the base activity's default.
        ViewUtil.setStatusBarBg(activity, R.color.base_bg_dark_blue);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This and the remaining lifecycle overrides only wrap the superclass behaviour with
        // tracing calls.
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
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
    protected void onStop() {
        // The stop is reported to the tracing monitor before the superclass runs.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

}
