/*
 * Hosts the call SDK's CallFragment and acts as its delegate, turning each UI event into chat
 * messages (invite, accept, reject, cancel, recent call) and conference requests run by
 * AudioChatRequestTask. onCreate must read the intent extras into the session, entity and type
 * fields before the fragment is built, because the fragment's setup reads those fields. After that
 * it starts a 60-second timer for group calls and registers receivers, which onDestroy
 * unregisters. onStartGetJoinKey sends a CREATE or JOIN request whose result comes back through
 * onCreateResult or onJoinResult, and either one starts the call with the returned token.
 * conversationType and conferenceId are shared state that intent extras, broadcasts,
 * contact-selection results and request results change, and getToJid and buildConference read both
 * of them.
 */
package com.sellelor.uc.activity.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.msgmgr.GroupAddMemberTask;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromAddInCall;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.conf.AudioCallConference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageSender;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.mq.msgprocessor.AudioMsgProcessor;
import com.sellelor.uc.mq.msgsender.MessageBuilder;
import com.sellelor.uc.receiver.PhoneStateReceiver;
import com.sellelor.uc.thrift.AudioCancelCallContent;
import com.sellelor.uc.thrift.AudioInviteContent;
import com.sellelor.uc.thrift.AudioReceiveContent;
import com.sellelor.uc.thrift.AudioRecentCallContent;
import com.sellelor.uc.thrift.AudioRejectContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.TextContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.activitys.CallFragment;
import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.entity.CallType;
import com.tang.gnettangsdkui.entity.GroupEntity;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserListItemData;
import com.tang.gnettangsdkui.entity.UserStatus;
import com.tang.gnettangsdkui.entity.UserType;
import com.tang.gnettangsdkui.interfaces.ICallDelegate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：呼叫界面Activity，承载CallFragment并处理其呼叫回调
 */
@NBSInstrumented
public class CallActivity extends FragmentActivity implements ICallDelegate,
        AudioCallConference.IAudioCallRequestResult
{
    private static final String TAG = "CallActivity";
    public NBSTraceUnit _nbs_trace;
    private CallFragment callFragment; // 呼叫界面
    private UserEntity mySelfEntity; // 自身信息
    private UserEntity peerEntity; // 对端人信息
    private GroupEntity groupEntity; // 群组信息
    /**
     * Only read in group or cluster calls; its extra defaults to true, so when the extra is
     * missing the add-member button stays visible even if bOnlyAdminInvite is set.
     */
    private boolean bAdminInGroup;// 是否为群管理员
    private boolean bOnlyAdminInvite;// 是否只允许群管理员add-in
    /**
     * Compared against Constants.SESSION_TYPE_SINGLECHAT, SESSION_TYPE_GRPCHAT and
     * SESSION_TYPE_CLUCHAT; 0 means not yet known. It can change after creation through the
     * session-change broadcast or after a single call is turned into a group call.
     */
    private int conversationType; // 呼叫类型，单聊？群聊？
    /**
     * Taken from extra_conf_id when that is nonzero, otherwise from the SDK's stored temporary id;
     * onCreateResult replaces it. A value above 0 makes an originator JOIN instead of CREATE.
     */
    private int conferenceId; // 会话ID ，通过invitation消息传入，如果该ID为空，则UI本地创建
    private HomeKeyReceiver mHomeReceiver; // HOME事件广播接收器
    /**
     * Holds the user's own mobile and work numbers plus any numbers added by
     * onNewPhoneNumberCalled; getMyPhoneNumberList hands out this same list.
     */
    private ArrayList<String> userPhoneList = new ArrayList<String>(); // 用于存储个人的电话号码列表
    private BroadcastReceiver inComingPhoneReceiver; // 来电通知广播
    private PhoneStateReceiver phoneStateReceiver; // 电话状态通知广播
    private BroadcastReceiver sessionChangeReceiver; //会话类型改变广播
    private BroadcastReceiver acceptPhoneReceiver; // 电话呼叫状态通知广播
    /**
     * When true, initFragment does not start a new peer or group call on the fragment.
     */
    private boolean bFromFloating = false; // 标识当前CallActivity是否浮窗过来的
    /**
     * Shared object fetched from AudioMsgProcessor; onCancelCall, onTimeOut and onRejectCall
     * change its fields and then ask the processor to refresh.
     */
    private CallRecord mCallRecord;
    private ChatRoomSession chatRoomSession; // 呼叫相关联的会话
    private static final int ADD_SINGLECHAT_CODE = 1; // 单聊建群呼叫，选人请求码
    /**
     * Also passed to CallGroupCreateTask when a single call turns into a group, so later
     * selections follow the group add-member path.
     */
    private static final int ADD_GROUPCHAT_CODE = 2; // 群聊呼叫，选人请求码
    private Context mContext;

    protected void onCreate(Bundle savedInstanceState)
    {
        // Instrumentation tracing begins before super.onCreate and ends with activityCreateEndIns
        // at the bottom of this method.
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        LogUtil.i(TAG, "-onCreate-");
        // These flags keep the screen on and let the call screen show over the lock screen and
        // wake the device, which an incoming call needs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.call_layout);
        // mContext must be set before processExtra, because ChatRoomSession is built with it
        // there, and the timeout runnable and receivers also use it.
        mContext=this;
        // The order matters: processExtra fills the type and the entities that initFragment and
        // startGroupInviteTimeout read, and initData passes the filled chatRoomSession to the
        // service.
        processExtra();
        initFragment();
        initData();
        startGroupInviteTimeout();
        initBroadCastRecevier();
        registerPhoneStateReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initData()
    {
        LogUtil.i(TAG, "-initData-");
        //初始化电话号码列表
        String mobile = MyApplication.getInstance().getUserInfo().detail.mobile;
        String workPhone = MyApplication.getInstance().getUserInfo().detail.workPhone;
        // Removes duplicates so equal numbers appear once; for example, mobile "123" and workPhone
        // "123" give the list ["123"], and empty values are skipped.
        ArrayList<String> set = new ArrayList<String>();
        if (!TextUtils.isEmpty(mobile) && !set.contains(mobile))
        {
            set.add(mobile);
        }
        if (!TextUtils.isEmpty(workPhone) && !set.contains(workPhone))
        {
            set.add(workPhone);
        }

        if (!VerifyUtil.isNullOrEmpty(set))
        {
            userPhoneList.addAll(set);
        }
        // Writes the list to the preference key even when it is empty, replacing what was saved
        // before; onNewPhoneNumberCalled later reads this key and appends to it.
        PreferenceMgr.getInstance().putStringArrayList("call_phone_num_list", set);
        
        //获取之前保存的呼叫记录对象
        mCallRecord = AudioMsgProcessor.getInstance().getCallRecord();
        
        //启动service
        Intent intent = new Intent(CallActivity.this, CallService.class);
        // CallService receives the same session object this activity uses for messaging.
        intent.putExtra("extra_chatroom_session_param", chatRoomSession);
        // A failing startService is only logged, so the activity goes on without the service.
        try
        {
            startService(intent);
        }
        catch (Exception e)
        {
            LogUtil.w(TAG, "startService -> failed, exception :", e);
        }
    }

    private void processExtra()
    {
        Intent intent = getIntent();

        // The session is built from the same intent; if it has no type, the audio chat type extra
        // is used and copied back so the session and the field agree.
        chatRoomSession = new ChatRoomSession(mContext, intent);
        conversationType = chatRoomSession.conversationType;
        if (conversationType == 0)
        {
            conversationType = intent.getIntExtra("extra_audio_chat_type", 0);
            chatRoomSession.conversationType = conversationType;
        }
        mySelfEntity = (UserEntity) intent.getSerializableExtra("extra_myself_entity");

        int confid = intent.getIntExtra("extra_conf_id", 0);
        // A nonzero extra wins and is stored in the SDK, so a later re-creation without the extra,
        // such as a return from the floating window, gets it back through getTempConferenceID.
        if (confid != 0)
        {
            conferenceId = confid;
            TangSDKInstance.getInstance().setTempConferenceID(conferenceId);
        }
        else
        {
            conferenceId = TangSDKInstance.getInstance().getTempConferenceID();
        }
        LogUtil.i(TAG, "processExtra-> conversationType: " + conversationType + ", conferenceId: " + conferenceId);

        //考虑界面是否浮窗回来的场景
        bFromFloating = intent.getBooleanExtra("extra_from_floating_window", false);
        // When returning from the floating window with no type, the serialized session replaces
        // the one built above, and all three entities come from the SDK instance instead of from
        // extras.
        if (bFromFloating && conversationType == 0)
        {
            chatRoomSession = (ChatRoomSession) intent.getSerializableExtra("extra_chat_session");
            conversationType = chatRoomSession.conversationType;
            mySelfEntity = TangSDKInstance.getInstance().getMySelf();
            peerEntity = TangSDKInstance.getInstance().getPeer();
            groupEntity = TangSDKInstance.getInstance().getGroup();
        }
        else
        {
            // Otherwise single chats read only the peer, and group or cluster chats read the group
            // plus both admin flags; any other type leaves all three entities unset.
            if (conversationType == Constants.SESSION_TYPE_SINGLECHAT)
            {
                peerEntity = (UserEntity) intent.getSerializableExtra("extra_peer_entity");
            }
            else if (conversationType == Constants.SESSION_TYPE_GRPCHAT || conversationType == Constants.SESSION_TYPE_CLUCHAT)
            {
                groupEntity = (GroupEntity) intent.getSerializableExtra("extra_group_entity");
                bOnlyAdminInvite = intent.getBooleanExtra("extra_only_admin_can_invite", false);
                bAdminInGroup = intent.getBooleanExtra("extra_is_group_admin", true);
            }
        }
    }

    private void initFragment()
    {
        // The SDK log folder is "tanglogs/" under the configured log path, or under the default
        // log directory when no log path is set.
        String logPath = PreferenceMgr.getInstance().getStringConfigValue("log_path");
        if (!TextUtils.isEmpty(logPath))
        {
            callFragment = CallFragment.newInstance(getApplicationContext(), logPath + "tanglogs/");
        }
        else
        {
            callFragment = CallFragment.newInstance(getApplicationContext(), Configuration.getLogDirectoryPath() + "tanglogs/");
        }
        callFragment.setDelegate(this);

        // replace() puts the fragment into the holder, and commit() only schedules it, so later
        // calls go straight to the fragment object.
        getSupportFragmentManager().beginTransaction().replace(R.id.call_fragment_holder, callFragment).commit();
        // On return from the floating window the fragment is not given a new call, because the SDK
        // instance still holds the running one.
        if (bFromFloating)
        {
            LogUtil.i(TAG, "return from floating mode");
        }
        else
        {
            LogUtil.i(TAG, "-initFragment-");
            // A type other than single, group or cluster starts neither a peer call nor a group
            // call.
            if (conversationType == Constants.SESSION_TYPE_SINGLECHAT)
            {
                callFragment.initPeerCall(CallType.CallType_Audio.value(), mySelfEntity, peerEntity);
            }
            else if (conversationType == Constants.SESSION_TYPE_GRPCHAT || conversationType == Constants.SESSION_TYPE_CLUCHAT)
            {
                callFragment.initGroupCall(CallType.CallType_Audio.value(), mySelfEntity, groupEntity);
                //Hide the add-in button for common members in group calls
                if (bOnlyAdminInvite && !bAdminInGroup)
                {
                    // Builds {"FuntionAddMember":{"Hide":1}} and passes its string form to
                    // configCallUI.
                    JSONObject object = new JSONObject();
                    JSONObject configObj = new JSONObject();
                    try
                    {
                        configObj.put("Hide", 1);
                        object.put("FuntionAddMember", configObj);
                        callFragment.configCallUI(!(object instanceof JSONObject) ? object.toString() : NBSJSONObjectInstrumentation.toString((JSONObject) object));
                    }
                    catch (JSONException e)
                    {
                        // If building the JSON fails, the error is only printed and the button
                        // stays visible.
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    private void initBroadCastRecevier()
    {
        /**
         * HOME事件广播
         */
        mHomeReceiver = new HomeKeyReceiver();
        // Registered through mContext, so onDestroy unregisters it the same way; the receiver
        // checks the reason extra to pick out HOME presses.
        mContext.registerReceiver(mHomeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        /**
         * 会话改变广播
         */
        sessionChangeReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // A nonzero session type updates both the session and the field, so later getToJid
                // and buildConference calls take the group path; 0 is ignored.
                if (action != null && action.equals("com.sellelor.uc.action.session.changed"))
                {
                    int ct = intent.getIntExtra("extra_session_type", 0);
                    if (ct != 0)
                    {
                        LogUtil.i(TAG, "conversationType changed: " + ct);
                        chatRoomSession.conversationType = ct;
                        conversationType = ct;
                    }
                }
            }
        };

        // Registered through BroadcastUtil, so onDestroy removes it with
        // BroadcastUtil.unregisterReceiver and not with mContext.
        BroadcastUtil.registerSessionChangeBroadcast(sessionChangeReceiver);
    }

    private void registerPhoneStateReceiver()
    {
        phoneStateReceiver = new PhoneStateReceiver();
        BroadcastUtil.registerPhoneStateBroadcast(phoneStateReceiver);

        // When a regular phone call comes in, the SDK call is removed.
        inComingPhoneReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                LogUtil.i(TAG, "onReceive->action = %s", action);
                if (action != null && action.equals("com.sellelor.uc.action.phonestate.incoming"))
                {
                    LogUtil.i(TAG, "onReceive->in coming phone finish");
                    TangSDKInstance.getInstance().removeCall();
                }
            }
        };
        BroadcastUtil.registerIncomingPhoneBroadcast(inComingPhoneReceiver);
    }

    private Runnable autoCloseRunnable; // 定时操作Runnable
    /**
     * Created with this activity on the main thread, so the timeout runnable also runs there.
     */
    private Handler stopHandler = new Handler(); // 群呼时计时Handler

    /**
     * Arms the timer only for group or cluster calls whose SDK state is still Init when the
     * activity is created.
     */
    private void startGroupInviteTimeout()
    {
        if (conversationType == Constants.SESSION_TYPE_GRPCHAT || conversationType == Constants.SESSION_TYPE_CLUCHAT)
        {
            CallState callState = TangSDKInstance.getInstance().getCallState();
            if (callState == CallState.CallState_Init)
            {
                LogUtil.i(TAG, "start invite 60s timer");
                autoCloseRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checks the state again after the delay; if nobody has joined yet the
                        // call is stopped, otherwise nothing happens.
                        CallState callState = TangSDKInstance.getInstance().getCallState();
                        LogUtil.i(TAG, "callState: " + callState + ", mContext: " + String.valueOf(mContext));
                        if (callState == CallState.CallState_Init && mContext != null)
                        {
                            LogUtil.i(TAG, "group invite timeout to end.");
                            TangSDKInstance.getInstance().stopCall();
                        }
                    }
                };
                // 60 * 1000 = 60000 ms; onDestroy removes this runnable so it cannot fire after
                // the activity is gone.
                stopHandler.postDelayed(autoCloseRunnable, 60 * 1000);
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any result code as long as data is present.
        if (data != null)
        {
            @SuppressWarnings("unchecked")
            List<Contacter> selectedMembers = data.getParcelableArrayListExtra("extra_contacter_list");
            LogUtil.i(TAG, "selectedMembers: " + selectedMembers.toString());
            // For a single call, each chosen contact becomes a Recipient UserEntity, and
            // CallGroupCreateTask receives the contacts, the fragment, those entities, the current
            // conference id and the peer's id.
            if (requestCode == ADD_SINGLECHAT_CODE)
            {
                LogUtil.i(TAG, "single chat switch to group");
                ArrayList<UserEntity> groupEntities = new ArrayList<UserEntity>();
                for (int i = 0; i < selectedMembers.size(); i++)
                {
                    UserEntity userEntity = selectedMembers.get(i).createUserEntity(UserType.Recipient);
                    groupEntities.add(userEntity);
                }
                LogUtil.i(TAG, "confId: " + conferenceId);
                CallGroupCreateTask task = new CallGroupCreateTask(mContext, chatRoomSession, ADD_GROUPCHAT_CODE, new OnTaskFinishListener<Object>()
                {
                            @Override
                            public void onFinish(Object result)
                            {
                                // Stores the created group and copies the session's
                                // conversationType into the field, so later messages go to the
                                // group JID.
                                groupEntity = (GroupEntity) result;
                                conversationType = chatRoomSession.conversationType;
                            }
                        });
                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, selectedMembers, callFragment, groupEntities, conferenceId,
                        (int) Long.parseLong(peerEntity.getUserId()));
            }
            else if (requestCode == ADD_GROUPCHAT_CODE)
            {
                LogUtil.i(TAG, "group chat add members");
                ArrayList<UserEntity> memberEntities = new ArrayList<UserEntity>();
                for (int i = 0; i < selectedMembers.size(); i++)
                {
                    UserEntity newMember = selectedMembers.get(i).createUserEntity(UserType.Recipient);
                    memberEntities.add(newMember);
                }
                // Copies the session type before the task runs, so the invitations below use it.
                conversationType = chatRoomSession.conversationType;
                GroupAddMemberTask addMemberTask = new GroupAddMemberTask(
                        mContext,
                        (int) Long.parseLong(TangSDKInstance.getInstance().getGroup().getGroupId()),
                        selectedMembers,
                        new OnTaskFinishListener<Object>()
                        {
                            @Override
                            public void onFinish(Object result)
                            {
                                // Each new member gets an invitation addressed to the group JID,
                                // with the member's own user and site id as the private JID and an
                                // empty password; after that the fragment adds them as
                                // participants.
                                JID to = new JID((int) Long.parseLong(TangSDKInstance.getInstance().getGroup().getGroupId()), MyApplication.getInstance().getCurSiteId(), 0);
                                for (int i = 0; i < selectedMembers.size(); i++)
                                {
                                    JID toPrivate = new JID(selectedMembers.get(i).userID, selectedMembers.get(i).siteID, 0);
                                    sendInvitation(to, toPrivate, conferenceId, (int) Long.parseLong(mySelfEntity.getUserId()), "", conversationType);
                                }
                                callFragment.addParticipants(memberEntities);
                            }
                        });
                addMemberTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        }
    }

    /**
     * callback of CallFragment.class if call type is audio ， need to implement
     * method. This method will be callback when calling class begin to request the join key
     */
    @Override
    public void onStartGetJoinKey()
    {
        // With no own entity, no join key is requested.
        if (mySelfEntity != null)
        {
            LogUtil.i(TAG, "-onStartGetJoinKey-");
            AudioCallConference conf = buildConference();
            if (mySelfEntity.getUserType() == UserType.Originator)
            {
                LogUtil.i(TAG, "Originator start get joinkey");
                // An originator who already has a conference id (for example one taken from the
                // intent or from the SDK) joins it; with 0 a new conference is created, and
                // onCreateResult handles the reply.
                if (conferenceId > 0)
                {
                    conf.tempConferenceId = conferenceId;
                    new AudioChatRequestTask(conf, this).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, AudioCallConference.AudioCallRequestType.JOIN);

                }
                else
                {
                    new AudioChatRequestTask(conf, this).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, AudioCallConference.AudioCallRequestType.CREATE);
                }
            }
            else if (mySelfEntity.getUserType() == UserType.Recipient)
            {
                LogUtil.i(TAG, "Recipient start get joinkey");
                // A recipient always joins the conference id it was given; user types other than
                // originator and recipient send no request.
                conf.tempConferenceId = conferenceId;
                new AudioChatRequestTask(conf, this).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, AudioCallConference.AudioCallRequestType.JOIN);
            }
        }
    }

    /**
     * callback of CallFragment.class if call type is audio ， need to implement
     * method. This method will be callback when calling class showing user info
     * in UI 
     * @param userId 
     */
    @Override
    public void onStartGetUserProfile(String userId)
    {
        if (userId.length() == 0)
        {
            LogUtil.e(TAG, "invalidate user");
            return;
        }
        // A parse failure falls back to 0 and is rejected the same way as the id "0"; for example
        // "abc" gives 0, which is logged and dropped.
        long addUserId = StringUtil.parseStringToLong(userId, 0);
        if (addUserId == 0)
        {
            LogUtil.e(TAG, "parseString error: " + userId);
            return;
        }

        LogUtil.i(TAG, "-onStartGetUserProfile-");
        UserEntityTask task = new UserEntityTask(addUserId);
        // The task receives the fragment so it can hand the fetched profile back to it.
        task.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL, callFragment);
    }

    /**
     * callback of CallFragment.class if call type is audio ， need to implement
     * method. This method will be callback when calling class showing group
     * info in UI 
     * @param groupId 
     */
    @Override
    public void onStartGetGroupProfile(String groupId)
    {
        if (groupId.length() == 0)
        {
            LogUtil.e(TAG, "invalidate group");
            return;
        }

        // The task's callback refreshes the group shown in the fragment with the fetched entity.
        GroupEntityTask task = new GroupEntityTask(Long.parseLong(groupId), new OnTaskFinishListener()
        {
            @Override
            public void onFinish(Object result)
            {
                GroupEntity groupEntity = (GroupEntity) result;
                callFragment.refreshGroupProfile(groupEntity);
            }
        });
        task.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
    }

    /**
     * This method will be callback when the back button is pressed
     */
    @Override
    public void onBackPressed()
    {
        // super is not called, so Back never simply closes the screen; stopViewAction decides
        // whether to end the call or hide the view.
        LogUtil.i(TAG, "onBackPressed callback");
        stopViewAction();
    }

    /**
     * Ends the call if it is an incoming call that has not been answered yet,
     * otherwise switches to the floating window
     */
    private void stopViewAction()
    {
        // The video state is saved first; an incoming call still ringing (Init and Recipient) is
        // finished and the screen closed, and every other case goes to onHideView.
        TangSDKInstance.getInstance().saveShowingVideo();
        if (TangSDKInstance.getInstance().getCallState() == CallState.CallState_Init && TangSDKInstance.getInstance().getMySelf().getUserType() == UserType.Recipient)
        {
            TangSDKInstance.getInstance().finishCall();
            finish();
        }
        else
        {
            onHideView();
        }
    }

    /**
     * Fills the login identity and uses the user id as the user name, so id 1001 gives "1001"; the
     * group id is set only for group or cluster types and comes from the SDK group. Callers set
     * tempConferenceId themselves.
     */
    private AudioCallConference buildConference()
    {
        AudioCallConference conf = new AudioCallConference();
        conf.userId = MyApplication.getInstance().getAppUserId();
        conf.sessionId = MyApplication.getInstance().getUserInfo().loginSessionID;
        conf.resId = MyApplication.getInstance().getUserInfo().resourceId;
        conf.userInfo.clientType = 6;
        conf.userInfo.userName = "" + conf.userId;
        conf.userInfo.isOwner = true;
        if (conversationType == Constants.SESSION_TYPE_GRPCHAT || conversationType == Constants.SESSION_TYPE_CLUCHAT)
        {
            conf.groupId = (int) Long.parseLong(TangSDKInstance.getInstance().getGroup().getGroupId());
        }
        return conf;
    }

    /**
     * callback of CallFragment.class if call type is audio ， need to implement
     * method. This method will be callback when UI button of invite is pressed
     * in calling process
     */
    @Override
    public void onInviteMember()
    {
        Intent intent = new Intent(mContext, SelectContacterActivity.class);
        // The IDs of users already in the call list are handed to the contact selector through
        // SelectFromAddInCall.
        List<UserListItemData> iDsList = TangSDKInstance.getInstance().getUserItemDataList();
        List<String> iDs = new ArrayList<String>();
        if (iDsList != null)
        {
            for (UserListItemData item : iDsList)
            {
                iDs.add(item.getUserID());
            }
        }
        intent.putExtra("extra_select_from", new SelectFromAddInCall(iDs));

        List<Integer> userIdList = new ArrayList<Integer>();
        // In a group call, only users whose status is Joined are sent as extra_userid_list.
        if (TangSDKInstance.getInstance().isGroupChat())
        {
            List<UserListItemData> showUserList = TangSDKInstance.getInstance().getUserItemDataList();
            int len = showUserList.size();
            for (int i = 0; i < len; i++)
            {
                if (showUserList.get(i).getUserStatus() == UserStatus.UserStatus_Joined)
                    userIdList.add(Integer.valueOf((int) Long.parseLong(showUserList.get(i).getUserEntity().getUserId())));
            }
            if (!VerifyUtil.isNullOrEmpty(userIdList))
            {
                intent.putExtra("extra_userid_list", StringUtil.arrayList2IntArray(userIdList));
            }
            // The limit counts every listed user, not only joined ones: 9 entries with 5 joined
            // still show the limit toast, and then the selector does not open.
            if (showUserList.size() >= 9)
            {
                PromptUtil.showToastMessage(getString(R.string.call_group_call_limit_person_tip), false);
            }
            else
            {
                startActivityForResult(intent, ADD_GROUPCHAT_CODE);
            }
        }
        else
        { // 此处单聊呼叫时的情形
            // In a single call, the peer's id is sent, and the result comes back under
            // ADD_SINGLECHAT_CODE so that onActivityResult creates a group.
            userIdList.add(Integer.valueOf((int) Long.parseLong(peerEntity.getUserId())));

            if (!VerifyUtil.isNullOrEmpty(userIdList))
            {
                intent.putExtra("extra_userid_list", StringUtil.arrayList2IntArray(userIdList));
            }
            LogUtil.d(TAG, "selected members: " + userIdList.toArray());
            startActivityForResult(intent, ADD_SINGLECHAT_CODE);
        }
    }

    /**
     * Sends a call invitation to the given user in the current group call
     * @param userId (String) user id 
     */
    @Override
    public void onInviteMember(String userId)
    {
        LogUtil.i(TAG, "onInviteMember userId: " + userId);
        int id = Integer.valueOf(userId);
        new AsyncTask<Object, Void, ReturnMessage>()
        {
            // Set in doInBackground and read in onPostExecute; AsyncTask runs them in that order,
            // so the id is present when the invitation is built.
            int inviteId = 0;

            @Override
            protected ReturnMessage doInBackground(Object... params)
            {
                inviteId = (Integer) params[0];
                return AppFactory.getContacterDAO().queryContacter(inviteId);
            }

            @Override
            protected void onPostExecute(ReturnMessage rm)
            {
                // The contact's site id is needed for the private JID; the invitation always uses
                // SESSION_TYPE_CLUCHAT as its type, not the current conversationType.
                if (rm.isSuccessFul() && rm.body != null)
                {
                    Contacter contacter = (Contacter) rm.body;
                    JID toPrivate = new JID(inviteId, contacter.siteID, 0);
                    JID to = new JID((int) Long.parseLong(TangSDKInstance.getInstance().getGroup().getGroupId()), MyApplication.getInstance().getCurSiteId(), 0);
                    sendInvitation(to, toPrivate, conferenceId, (int) Long.parseLong(mySelfEntity.getUserId()), "", Constants.SESSION_TYPE_CLUCHAT);
                }
                else
                {
                    LogUtil.e(TAG, "QueryContacter return failed");
                }
            };
        }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, id);
    }

    /**
     * This method will be callback when calling UI establish completely 
     */
    @Override
    public void onCallSuccess()
    {
        LogUtil.i(TAG, "call succ");
    }

    /**
     * This method will be callback when the call fails
     */
    @Override
    public void onCallFailure()
    {
        LogUtil.i(TAG, "call failed");

    }

    /**
     * This method will be callback when the call UI is hidden, Used to switch to the floating window
     */
    @Override
    public void onHideView()
    {
        LogUtil.i(TAG, "onHideView callback");

        // check floating window permission for Android Api Level >= 19(Android
        // 4.4)
        if (DeviceUtil.getSDKVersion() >= Build.VERSION_CODES.KITKAT && !DeviceUtil.invokeFloatOpAllowed(CallActivity.this))
        {
            PromptUtil.showToastMessage(getApplicationContext().getString(R.string.no_floating_window_permission_prompt), true);
        }
        else
        {
            if (callFragment != null)
            {
                // Clears the fragment data, then closes the screen and asks CallService, with
                // extra_floating_window_switch set to 1, to take over.
                callFragment.clearData();
            }
            finish();
            Intent intent = new Intent(CallActivity.this, CallService.class);
            intent.putExtra("extra_floating_window_switch", 1);
            try
            {
                startService(intent);
            }
            catch (Exception e)
            {
                LogUtil.w(TAG, "startService -> failed, exception :", e);
            }
        }
    }

    /**
     * 呼叫时UI(界面为 CallFragment.class)中取消呼叫时的回调方法
     * 实现发送取消呼叫消息和写取消呼叫记录
     */
    @Override
    public void onCancelCall()
    {
        LogUtil.i(TAG, "onCancelCall callback");
        // Tells the peer or group the call was cancelled, then sends QUIT for the current
        // conference; onSwitchToPurePhone reuses this whole path.
        sendCancelMsg(getToJid(), null, conversationType);
        AudioCallConference conf = buildConference();
        conf.tempConferenceId = conferenceId;
        
        AudioChatRequestTask task = new AudioChatRequestTask(conf, this);
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, AudioCallConference.AudioCallRequestType.QUIT);

        // 如果是p2p呼叫点击取消要写记录
        if (!TangSDKInstance.getInstance().isGroupChat())
        {
            LogUtil.i(TAG, "click cancel write call log");
            mCallRecord.callResult = 3;
            mCallRecord.timestamp = 0;
            AudioMsgProcessor.getInstance().sendRecordRefreshData();
        }
    }
    
    /**
     * This method will be callback when the call is finished.
     * If the call succeeded and at most one user is left in the conference, a recent call message is sent
     * @param nConfUserNum in conference of number people 
     */
    @Override
    public void onFinishCall(int nConfUserNum)
    {
        LogUtil.i(TAG, "onFinishCall callback");
        long nSeconds = TangSDKInstance.getInstance().getElapsedCallingTime();
        JID toPrivate = null;
        boolean bNeedSendStop = false;
        // A recent-call message goes out only when the call had succeeded and at most one user is
        // left; for example, with 2 users still in the conference nothing is sent.
        if (nConfUserNum <= 1 && TangSDKInstance.getInstance().isCallSucceeded())
        {
            bNeedSendStop = true;
        }

        // Both branches do the same thing, so group and single calls send the same message, with
        // toPrivate left null and the elapsed seconds cast to int.
        if (TangSDKInstance.getInstance().isGroupChat())
        {
            if (bNeedSendStop)
            {
                sendRecentCallMsg(getToJid(), toPrivate, conversationType, (int) nSeconds);
            }
        }
        else
        {
            if (bNeedSendStop)
            {
                sendRecentCallMsg(getToJid(), toPrivate, conversationType, (int) nSeconds);
            }
        }
        
        // QUIT is sent in every case, whether or not the message was sent.
        AudioCallConference conf = buildConference();
        conf.tempConferenceId = conferenceId;
        LogUtil.i(TAG, "<-----------------send quit conference action to complete---------------->");
        AudioChatRequestTask task = new AudioChatRequestTask(conf, this);
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, AudioCallConference.AudioCallRequestType.QUIT);
    }

    /**
     * 呼叫时UI(界面为 CallFragment.class)中超时取消时的回调方法，写超时呼叫记录
     */
    @Override
    public void onTimeOut()
    {
        LogUtil.i(TAG, "onTimeOut->p2p call timeout..");

        // 发送取消呼叫消息
        sendCancelMsg(getToJid(), null, conversationType);
        PromptUtil.showToastMessage(getString(R.string.call_peer_no_response_error), true);
        AudioCallConference conf = buildConference();
        conf.tempConferenceId = conferenceId;
        AudioChatRequestTask task = new AudioChatRequestTask(conf, this);
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, AudioCallConference.AudioCallRequestType.QUIT);
        
        LogUtil.i(TAG, "onTimeOut write call log");
        mCallRecord.callResult = 1;
        mCallRecord.timestamp = 0;
        AudioMsgProcessor.getInstance().sendRecordRefreshData();
    }

    /**
     * This method will be callback when a particpant joins current meeting 
     * @param participant
     */
    @Override
    public void onParticipantEnter(UserEntity participant)
    {
        String msg = String.format(getString(R.string.call_newuser_join), participant.getUserName());
        PromptUtil.showToastMessage(msg, false);
    }

    /**
     * This method will be callback when a participant leaves current meeting 
     * @param participant
     */
    @Override
    public void onParticipantLeave(UserEntity participant)
    {
        String msg = String.format(getString(R.string.call_current_user_exit), participant.getUserName());
        PromptUtil.showToastMessage(msg, false);
    }

    /**
     * 呼叫时UI(界面为 CallFragment.class)中点击接受时的回调方法 实现发送接受回复消息
     */
    @Override
    public void onAcceptCall()
    {
        // Sends the acceptance with the conference id and the own user id as host id, then runs
        // GetLastCallInviteTask for the own id with no listener.
        sendAcceptMsg(getToJid(), null, conferenceId, (int) Long.parseLong(mySelfEntity.getUserId()), conversationType);
        GetLastCallInviteTask task = new GetLastCallInviteTask(null);
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, Integer.valueOf(mySelfEntity.getUserId()));
    }

    /**
     * 呼叫时UI(界面为 CallFragment.class)中点击拒绝时的回调方法 实现发送拒绝消息和写拒绝呼叫记录
     * 用于实现用户点击拒绝时拒绝通知消息
     */
    @Override
    public void onRejectCall()
    {
        // mReplyIndex is -1 unless onSendQuickReplayMessage stored a choice; with -1 the reason is
        // null and the reject message carries no reason.
        if (mReplyIndex != -1)
            sendRejectMsg(getToJid(), null, conferenceId, (int) Long.parseLong(mySelfEntity.getUserId()), conversationType, messages.get(mReplyIndex));
        else
            sendRejectMsg(getToJid(), null, conferenceId, (int) Long.parseLong(mySelfEntity.getUserId()), conversationType, null);
        GetLastCallInviteTask task = new GetLastCallInviteTask(null);
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, Integer.valueOf(mySelfEntity.getUserId()));
        // For non-group calls, writes a reject record: callType 0, result 2, the peer's id and
        // timestamp 0.
        if (!TangSDKInstance.getInstance().isGroupChat())
        {
            LogUtil.i(TAG, "click reject write call log");
            mCallRecord.callType = 0;
            mCallRecord.callResult = 2;
            mCallRecord.userId = Integer.valueOf(peerEntity.getUserId());
            mCallRecord.timestamp = 0;
            AudioMsgProcessor.getInstance().sendRecordRefreshData();
        }
    }

    private void sendCancelMsg(JID to, JID toPrivate, int inviteType)
    {
        AudioCancelCallContent cancelContent = new AudioCancelCallContent();
        MessageSender.sendAudioCancelCallMsg(to, chatRoomSession, cancelContent, inviteType, toPrivate);
    }

    private void sendRecentCallMsg(JID to, JID toPrivate, int inviteType, int duration)
    {
        AudioRecentCallContent recentCallContent = new AudioRecentCallContent(duration);
        MessageSender.sendAudioRecentCallMsg(to, chatRoomSession, recentCallContent, inviteType, toPrivate);
    }

    private void sendInvitation(JID to, JID toPrivate, int confid, int hostId, String confpwd, int inviteType)
    {
        // The conference id is sent as a string, so 12345 becomes "12345".
        AudioInviteContent invitation = new AudioInviteContent(confid + "", hostId, confpwd);
        MessageSender.sendAudioInviteMsg(chatRoomSession, invitation, inviteType, to, toPrivate);
    }

    private void sendRejectMsg(JID to, JID toPrivate, int confId, int hostId, int inviteType, String reason)
    {
        AudioRejectContent audioReject = new AudioRejectContent(String.valueOf(confId), hostId);
        // A null or empty reason leaves the reason field unset.
        if (reason != null && !reason.isEmpty())
        {
            audioReject.setReason(reason);
        }
        MessageSender.sendAudioRejectMsg(to, chatRoomSession, audioReject, inviteType, toPrivate);
    }

    private void sendAcceptMsg(JID to, JID toPrivate, int confId, int hostId, int inviteType)
    {
        AudioReceiveContent audioAccept = new AudioReceiveContent(String.valueOf(confId), hostId);
        MessageSender.sendAudioAcceptMsg(to, chatRoomSession, audioAccept, inviteType, toPrivate);
    }

    /*The following interfaces need to be implemented if calling PBX  feature is included*/
    @Override
    public ArrayList<String> getMyPhoneNumberList()
    {
        // Returns the live list, so any change a caller makes also changes this activity's list.
        return userPhoneList;
    }

    @Override
    public ArrayList<String> getPhoneNumberList(String userId)
    {
        // No numbers are supplied for other users.
        return null;
    }

    @Override
    public void onNewPhoneNumberCalled(String phoneNumber)
    {
        LogUtil.d(TAG, "add new phone: " + phoneNumber);
        // Empty numbers and numbers already in the in-memory list are ignored; a new one is added
        // to both the stored list and the in-memory list, so ["123"] plus "456" gives
        // ["123","456"] in each.
        if (!TextUtils.isEmpty(phoneNumber))
        {
            if (userPhoneList.contains(phoneNumber))
            {
                LogUtil.w(TAG, "this phone number is already exist!: " + phoneNumber);
            }
            else
            {
                ArrayList<String> phoneCalledList = PreferenceMgr.getInstance().getStringArrayList("call_phone_num_list");
                phoneCalledList.add(phoneNumber);
                userPhoneList.add(phoneNumber);
                PreferenceMgr.getInstance().putStringArrayList("call_phone_num_list", phoneCalledList);
            }
        }
    }

    @Override
    public void onSwitchToPurePhone()
    {
        LogUtil.i(TAG, "onSwitchToPurePhone callBack");
        // Switching to a plain phone call is handled as a cancel of the app call.
        onCancelCall();
    }

    @Override
    public void onCallPeerPhoneSucceeded()
    {
        LogUtil.i(TAG, "onCallPeerPhoneSucceeded callBack");
    }

    public void onSwitchToPBX()
    {
        LogUtil.i(TAG, "onSwitchToPBX start");
        if (peerEntity != null)
        {
            // The bound number's return value is not used here.
            peerEntity.getBindPhoneNumber();
        }
    }

    /**
     * Filled by getQuickReplayMessages; mReplyIndex indexes into it, and -1 means no reply was
     * chosen.
     */
    private ArrayList<String> messages;
    private int mReplyIndex = -1;

    @Override
    public ArrayList<String> getQuickReplayMessages()
    {
        // Rebuilt on every call with five entries; the last one, index 4, is the custom item.
        messages = new ArrayList<String>();
        messages.add(getString(R.string.quick_reply_message1));
        messages.add(getString(R.string.quick_reply_message2));
        messages.add(getString(R.string.quick_reply_message3));
        messages.add(getString(R.string.quick_reply_message4));
        messages.add(getString(R.string.quick_reply_message_custom));
        return messages;
    }

    @Override
    public void onSendQuickReplayMessage(int index)
    {
        // Choosing the last entry opens the chat session with the peer or group instead of storing
        // a reply; any other index is stored for onRejectCall, so index 1 makes the reject carry
        // the second message.
        if (index == messages.size() - 1)
        { // 打开会话发送普通消息
            ChatSessionHelper.startChat(mContext, chatRoomSession.chatSessionID, 0, getSessionTitle(), getToJid(), null, false);
        }
        else
        {
            mReplyIndex = index;
        }
    }

    @Override
    public void onCreateResult(ReturnMessage rm)
    {
        // On failure the user sees a toast and the SDK call is stopped.
        if (!rm.isSuccessFul())
        {
            PromptUtil.showToastMessage(getString(R.string.call_start_getjoinkey_failed), false);
            TangSDKInstance.getInstance().stopCall();
        }
        else
        {
            AudioCallConference conf = (AudioCallConference) rm.body;
            // The new id is stored locally and in the SDK, and the invitation goes out before the
            // call starts with the token, so invitees receive the id they must join.
            conferenceId = conf.tempConferenceId;
            TangSDKInstance.getInstance().setTempConferenceID(conferenceId);
            sendInvitation(getToJid(), null, conf.tempConferenceId, (int) Long.parseLong(mySelfEntity.getUserId()), "", conversationType);
            LogUtil.i(TAG, "tempConferenceId ID -> %d", conf.tempConferenceId);

            callFragment.startCallByJoinkey(conf.token);
        }
    }

    @Override
    public void onJoinResult(ReturnMessage rm)
    {
        if (!rm.isSuccessFul())
        {
            PromptUtil.showToastMessage(getString(R.string.call_start_getjoinkey_failed), false);
            TangSDKInstance.getInstance().stopCall();
        }
        else
        {
            AudioCallConference conf = (AudioCallConference) rm.body;
            LogUtil.i(TAG, "tempConferenceId ID -> %d", conf.tempConferenceId);
            // Only the SDK's temporary id is updated; the conferenceId field keeps the value it
            // had.
            TangSDKInstance.getInstance().setTempConferenceID(conf.tempConferenceId);

            callFragment.startCallByJoinkey(conf.token);
        }
    }

    /**
     * send quick reply msg function
     * 
     * @param content TextContent Object
     */
    private void sendQuickReplyMsg(TextContent content)
    {
        // The session's recipient is refreshed before the message is built, so it follows a type
        // change from single to group.
        chatRoomSession.toJID = getToJid();
        Message msg = MessageBuilder.buildChatMessage(chatRoomSession, content);
        boolean result = SessionMgr.getInstance().sendChatMsg(msg);
        if (result)
        {
            LogUtil.i(TAG, "sendQuickReplyMsg->success, message: %s", msg);
        }
        else
        {
            LogUtil.e(TAG, "sendQuickReplyMsg->failure, content: %s", content);
        }
    }

    private JID getToJid()
    {
        JID to = null;
        // Returns null when the peer or group is missing or the type is not single, group or
        // cluster; both cases use the current site id.
        if (conversationType == Constants.SESSION_TYPE_SINGLECHAT)
        {
            if (peerEntity != null)
            {
                to = new JID((int) Long.parseLong(peerEntity.getUserId()), MyApplication.getInstance().getCurSiteId(), 0);
            }
        }
        else if (conversationType == Constants.SESSION_TYPE_GRPCHAT || conversationType == Constants.SESSION_TYPE_CLUCHAT)
        {
            // The group branch also overwrites the groupEntity field with the SDK's group.
            groupEntity = TangSDKInstance.getInstance().getGroup();
            if (groupEntity != null)
                to = new JID((int) Long.parseLong(groupEntity.getGroupId()), MyApplication.getInstance().getCurSiteId(), 0);
        }
        else
        {
            LogUtil.e(TAG, "invalid call type!");
        }
        return to;
    }

    private String getSessionTitle()
    {
        // Returns null for an unknown type.
        String sessionTitle = null;
        if (conversationType == Constants.SESSION_TYPE_SINGLECHAT)
        {
            sessionTitle = peerEntity.getUserName();
        }
        else if (conversationType == Constants.SESSION_TYPE_GRPCHAT || conversationType == Constants.SESSION_TYPE_CLUCHAT)
        {
            sessionTitle = TangSDKInstance.getInstance().getGroup().getGroupName();
        }
        else
        {
            LogUtil.e(TAG, "invalid call type!");
        }
        return sessionTitle;
    }

    @Override
    protected void onDestroy()
    {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        // Removing the runnable stops the group timeout from calling stopCall after this activity
        // is gone.
        stopHandler.removeCallbacks(autoCloseRunnable);
        // Each receiver is unregistered the same way it was registered; the null checks cover a
        // creation that stopped part way.
        if (mHomeReceiver != null)
        {
            CallActivity.this.mContext.unregisterReceiver(mHomeReceiver);
        }
        
        if (inComingPhoneReceiver != null)
        {
            BroadcastUtil.unregisterReceiver(inComingPhoneReceiver);
        }
        
        if (phoneStateReceiver != null)
        {
            BroadcastUtil.unregisterReceiver(phoneStateReceiver);
        }
        
        if (sessionChangeReceiver != null)
        {
            BroadcastUtil.unregisterReceiver(sessionChangeReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Instrumentation hooks run around each lifecycle call, with begin hooks before super and
        // end hooks after it.
        NBSActionInstrumentation.onKeyDownAction(keyCode,getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
    {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    /**
     * 实现home键广播接收器
     */
    public class HomeKeyReceiver extends BroadcastReceiver
    {
        /** 系统匹配“关键字”：homekey */
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        /**
         * ACTION_CLOSE_SYSTEM_DIALOGS has a reason extra; only the "homekey" reason sends the user
         * away from the call screen, and any other reason is ignored.
         */
        private static final String SYSTEM_DIALOG_REASON_KEY = "reason";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            LogUtil.i(TAG, "onReceive action: " + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                LogUtil.i(TAG, "reason: " + reason);
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason))
                {
                    LogUtil.i(TAG, "click homekey");
                    // HOME is handled like Back: an incoming call still ringing is ended, and any
                    // other call moves to the floating window.
                    stopViewAction();
                }
            }
        }
    }
}
