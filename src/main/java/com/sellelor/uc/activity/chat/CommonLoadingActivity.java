/*
 * Opens a chat from an external intent after loading in the background whatever that chat needs.
 * onCreate passes the intent to initData, which accepts only the externalChat action. initChatData
 * then either starts a one-to-one chat at once or, for cloud file groups, discussion groups and
 * conferences, starts a single DataDownloadTask. The task shows a progress dialog and loads the
 * discussion or conference session off the UI thread. When it completes, it starts the matching
 * chat through ChatSessionHelper or shows a failure toast, then finishes the activity. Back press
 * and destroy cancel the task, whose onCancelled only closes the dialog.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.SessionType;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 点击通知或者其他应用消息打开具体聊天时，需要后台加载相关联的资源
 */
@NBSInstrumented
public class CommonLoadingActivity extends Activity
{
    private static final String TAG = CommonLoadingActivity.class.getSimpleName();
    
    public NBSTraceUnit _nbs_trace;
    /**
     * Holds the activity itself as a context for the task's dialog, string lookups and chat start
     * calls.
     */
    private Context instance;
    /**
     * At most one task runs per activity: both start methods do nothing while this is non-null. It
     * is cleared on back press and on destroy.
     */
    private DataDownloadTask dataTask;
    
    /**
     * Task data type for cloud file groups. It differs from the chat types 2, 3 and 4, which
     * doBackgroundTaskByType passes as the task type, so both switches in the task can tell the
     * cases apart.
     */
    private static final int DATA_TYPE_CHAT_YUNKU_GROUP = 16;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(this.getClass().getName());
        LogUtil.d(TAG, "onCreate");
        
        // The title bar is removed before super.onCreate. No layout is ever set here, so the
        // progress dialog and toasts are the only visible parts.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        
        instance = this;
        initData(getIntent());
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    private void initData(Intent intent)
    {
        // A null action makes equalsIgnoreCase return false, so an intent without an action
        // finishes the activity at once.
        if ("com.sellelor.uc.action.externalChat".equalsIgnoreCase(intent.getAction()))
        {
            initChatData(intent);
        }
        else
        {
            LogUtil.i(TAG, "initData->unknown action: %s", intent.getAction());
            finish();
        }
    }
    
    private void initChatData(Intent intent)
    {
        // A missing extra reads as 0, which takes the non-cloud branch below.
        int chatFromType = intent.getIntExtra("extra_chat_from_type", 0);
        
        if (chatFromType == 2)
        {  // 云库消息来源
            initYunkuChatData(intent);
        }
        else
        {
            // Missing extras read as 0. A chat type of 0 reaches the last else branch and finishes
            // the activity.
            long chatType = intent.getLongExtra("extra_chat_type", 0);
            long chatId = intent.getLongExtra("extra_session_id", 0);
            String chatTitle = intent.getStringExtra("extra_session_title");
            
            if (chatType == 1L)
            {
                // A one-to-one chat needs no loading, so it is started directly with the current
                // site id and this activity finishes right away. The long id is narrowed to int.
                ChatSessionHelper.startSingleChat(instance, (int) chatId, chatTitle, 0,
                    CacheManager.instance().getSiteId(), null, true);
                finish();
            }
            else if (chatType == 2L)
            {
                // The chat type doubles as the task data type. For example, chatType 3 with
                // session id 42 creates DataDownloadTask(3), which loads discussion group 42.
                doBackgroundTaskByType((int) chatId, 2);
            }
            else if (chatType == 3L)
            {
                doBackgroundTaskByType((int) chatId, 3);
            }
            else if (chatType == 4L)
            {
                doBackgroundTaskByType((int) chatId, 4);
            }
            else
            {
                LogUtil.i(TAG, "initChatData->unknown chatFromType: %d", chatFromType);
                finish();
            }
        }
    }
    
    private void initYunkuChatData(Intent intent)
    {
        int chatSessionType = intent.getIntExtra("extra_chat_type", 0);
        int mountId = intent.getIntExtra("extra_mount_id", 0);
        
        // Only the CloudFileChat session type is accepted. mountId is 0 if the extra is missing.
        if (chatSessionType == SessionType.CloudFileChat.getValue())
        {
            doBackgroundTask(mountId);
        }
        else
        {
            LogUtil.w(TAG, "initYunkuChatData->unknown chatSessionType: %d", chatSessionType);
            finish();
        }
    }
    
    private void doBackgroundTask(int mountId)
    {
        if (dataTask == null)
        {
            dataTask = new DataDownloadTask(DATA_TYPE_CHAT_YUNKU_GROUP);
            // The mount id is boxed to an Integer and read back as params[0] in doInBackground.
            // The task runs on the shared common thread pool.
            dataTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, mountId);
        }
    }
    
    private void doBackgroundTaskByType(int discussionId, int type)
    {
        if (dataTask == null)
        {
            dataTask = new DataDownloadTask(type);
            dataTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, discussionId);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        if (dataTask != null)
        {
            // cancel(true) may interrupt the background thread. onCancelled then runs instead of
            // onPostExecute, so the dialog closes and no chat is started. super.onBackPressed
            // finishes the activity.
            dataTask.cancel(true);
            dataTask = null;
        }
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG, "onDestroy");
        // Also covers a task still running when the activity is torn down. Once onPostExecute has
        // finished the activity, the task is already done.
        if (dataTask != null)
        {
            dataTask.cancel(true);
            dataTask = null;
        }
        super.onDestroy();
    }
    
    /**
     * Runs on the background thread from doInBackground. Returns null when the conference is not
     * found locally. Otherwise it returns the discussion lookup result, whose body is replaced by
     * a ChatSession on success.
     */
    ReturnMessage loadConfTask(int confId)
    {
        Conference chatToObj =
            ConferenceMgrImpl.getInstance().getConferenceFromLocal(confId, 0L);
        ReturnMessage discussionGroup = null;
        
        if (chatToObj != null)
        {
            Conference conf = ((Conference) chatToObj);
            
            boolean noSendMsg = false;
            // A conference state of 5 sets noSendMsg, which is passed into the ChatSession.
            if (conf.confState == 5)
            {
                noSendMsg = true;
            }
            
            // The group is fetched by the conference's related discussion ID. On failure, the
            // result is returned as it is.
            discussionGroup = DiscussionMgr.getInstance().getDiscussionGroup(conf.relateDiscussionID);
            
            if (discussionGroup.isSuccessFul())
            {
                Discussion discussion = (Discussion) discussionGroup.body;
                // 获取聊天sessionid和conversationid
                long chatSessionID =
                    Message.getChatSessionID(Constants.SESSION_TYPE_CONFERENCE, (int) conf.eventID);
                int conversation =
                    AppFactory.getSessionInfoDAO()
                        .queryConfChatConv(chatSessionID, discussion.ID);
                
                ChatSession chatSession =
                    new ChatSession(chatSessionID, conf.confName,
                        conversation, new JID(
                            discussion.ID, discussion.siteID, 0), noSendMsg);
                chatSession.confId = conf.confID;
                
                // This body swap is required: handleConfTask casts the body to ChatSession, so any
                // result it handles must come from this method.
                discussionGroup.body = chatSession;
            }
        }
        
        return discussionGroup;
    }
    
    /**
     * Runs on the UI thread from handleResult. Whether or not the chat starts, onPostExecute
     * finishes this activity afterwards.
     */
    void handleConfTask(ReturnMessage rm)
    {
        if (rm.isSuccessFul())
        {
            ChatSession chatSession = (ChatSession) rm.body;
            ChatSessionHelper.startConfChat(this, chatSession.chatSessionID, chatSession.sessionTitle,
                chatSession.conversation, chatSession.toJID, chatSession.noSendMsg, chatSession.confId);
        }
        else
        {
            // The toast uses the application context, which stays valid after this activity
            // finishes.
            Toast.makeText(getApplicationContext(), instance.getString(R.string.common_loading_failure_msg),
                Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    /**
     * The data type passed at construction selects both the load in doInBackground and the
     * handling in handleResult.
     */
    class DataDownloadTask extends AsyncTask<Object, ReturnMessage, ReturnMessage>
    {
        private int dataType;
        /**
         * Owned by the task: it is created in onPreExecute and dismissed either in onPostExecute
         * or in onCancelled.
         */
        private Dialog dialog;
        
        public DataDownloadTask(int dataType)
        {
            this.dataType = dataType;
        }
        
        @Override
        protected ReturnMessage doInBackground(Object... params)
        {
            ReturnMessage rm;
            int id;
            
            switch (dataType)
            {
                // Types 2 and 3 share the same discussion group load by id.
                case 2:
                case 3:
                    id = (Integer) params[0];
                    rm = DiscussionMgr.getInstance().getDiscussionGroup(id);
                    break;
                
                case DATA_TYPE_CHAT_YUNKU_GROUP:
                    Integer mountId = (Integer) params[0];
                    rm = DiscussionMgr.getInstance().getOrCreateGroupByMountId(mountId);
                    break;
                
                case 4:
                    id = (Integer) params[0];
                    rm = loadConfTask(id);
                    break;
                
                default:
                    // An unknown type yields ReturnMessage(-1). handleResult's default branch then
                    // shows the failure toast.
                    rm = new ReturnMessage(-1);
                    break;
            }
            
            return rm;
        }
        
        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            // The result is handled before the dialog closes, so the chat start or the toast comes
            // first.
            handleResult(result);
            
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
            
            // The activity finishes on every path, success included, so it leaves the back stack
            // once the chat has started.
            finish();
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
            super.onCancelled();
        }
        
        @Override
        protected void onPreExecute()
        {
            // Shown on the UI thread before doInBackground starts.
            dialog =
                PromptUtil.showProgressMessage(instance.getString(R.string.common_loading_label),
                    CommonLoadingActivity.this.instance, null);
            super.onPreExecute();
        }
        
        private void handleResult(ReturnMessage rm)
        {
            // The cases here mirror those in doInBackground, so every data type loaded there is
            // handled here.
            switch (dataType)
            {
                case 2:
                case 3:
                    if (rm.isSuccessFul())
                    {
                        Discussion discussion = (Discussion) rm.body;
                        // Discussion groups start with a trailing true argument, which the cloud
                        // file group call below leaves out.
                        ChatSessionHelper.startGroupChat(CommonLoadingActivity.this.instance, discussion, null, true);
                    }
                    else
                    {
                        LogUtil.e(TAG, "handleResult->discussion load failure, errorCode = %d", rm.errorCode);
                        Toast.makeText(getApplicationContext(), instance.getString(R.string.common_loading_failure_msg),
                            Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                
                case DATA_TYPE_CHAT_YUNKU_GROUP:
                    if (rm.isSuccessFul())
                    {
                        Discussion discussion = (Discussion) rm.body;
                        ChatSessionHelper.startGroupChat(CommonLoadingActivity.this.instance, discussion, null);
                    }
                    else
                    {
                        LogUtil.e(TAG, "handleResult->cloud file group load failure, errorCode = %d", rm.errorCode);
                        Toast.makeText(getApplicationContext(), instance.getString(R.string.common_loading_failure_msg),
                            Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                
                case 4:
                    
                    // Only this case checks for null, because loadConfTask returns null when the
                    // conference is not stored locally.
                    if (rm != null)
                    {
                        handleConfTask(rm);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), instance.getString(R.string.common_loading_failure_msg),
                            Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;
                
                default:
                    LogUtil.w(TAG, "handleResult->unknown dataType: %d", dataType);
                    Toast.makeText(getApplicationContext(), instance.getString(R.string.common_loading_failure_msg),
                        Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    }


    /**
     * 按键按下事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key press to instrumentation and then keeps the default key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
	{
        // The begin and end instrumentation hooks bracket the base restart, and the same pattern
        // is used for resume below.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());	   
		
		super.onRestart();
	   
        NBSAppInstrumentation.activityRestartEndIns();
	}

    @Override
	protected void onResume()
	{
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());	   
	
		super.onResume();
		
        NBSAppInstrumentation.activityResumeEndIns();
	}

    @Override
	protected void onStart()
	{
	    // onStart reports the start to the app state monitor before the base call, and onStop
	    // reports the stop the same way.
	    NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
	
		super.onStart();

        NBSAppInstrumentation.activityStartEndIns();
	}

    @Override
	protected void onStop()
	{
	    NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
	
		super.onStop();
	}
    


}
