/*
 * Bridges audio-chat signaling messages to the Tang SDK call engine and manages a floating call
 * overlay. onCreate starts SDK initialization on a background thread, caches the window manager
 * and layout params, publishes the instance in a static field, and registers for audio-chat
 * events; onDestroy unregisters and removes the overlay. The incoming-event callbacks check this
 * device's call state and the user's cached presence. They then forward the event to
 * TangSDKInstance.HandleMessage or launch StartReceiveCallTask, and fill the shared CallRecord
 * before asking AudioMsgProcessor to refresh. The static startUpCall path handles outgoing calls:
 * debounce, state and presence checks, an optional confirmation dialog, then StartCallTask or a
 * discussion lookup for group calls.
 */
package com.sellelor.uc.activity.call;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.activity.chat.GetDiscussionInfoTask;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.conf.AudioCallConference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.event.IAudioChatEvent;
import com.sellelor.uc.event.impl.AudioChatImpl;
import com.sellelor.uc.mq.msgprocessor.AudioMsgProcessor;
import com.sellelor.uc.thrift.AudioChatMessageType;
import com.sellelor.uc.thrift.AudioInviteContent;
import com.sellelor.uc.thrift.AudioRecentCallContent;
import com.sellelor.uc.thrift.AudioRejectContent;
import com.sellelor.uc.thrift.PresenceType;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.activitys.FloatCallView;
import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.entity.MessageType;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserType;

import java.util.ArrayList;
import java.util.List;

/**
 * Started-only service. As IAudioChatEvent it receives signaling callbacks, as
 * View.OnClickListener it handles taps on the floating view, and the IAudioCallRequestResult
 * callbacks at the end have empty bodies.
 */
@NBSInstrumented
public class CallService extends Service implements IAudioChatEvent, View.OnClickListener, AudioCallConference.IAudioCallRequestResult {
    /**
     * Static so the static call-starting helpers below can log with it as well.
     */
    private static String TAG = "CallService";

    private SwitchPhoneCallMenu phoneCallMenu = null;

    /**
     * Shared record taken from AudioMsgProcessor in onCreate; the invitation, reject and
     * recent-call handlers each fill different fields, and the latter two then call
     * sendRecordRefreshData.
     */
    private CallRecord callRecord;
    /**
     * Assigned only from the session extra in onStartCommand; read when a 1:1 call switches to
     * group and passed to CallActivity when the floating view is tapped.
     */
    private ChatSession chatSession;

    /**
     * Static, so at most one overlay is tracked across service instances; removeFloatView resets
     * it to null.
     */
    private static FloatCallView floatCallView;
    /**
     * Time of the last accepted call start, read and written only inside the synchronized
     * isFastClick.
     */
    private static long lastClickTime;
    private WindowManager wm;
    /**
     * Fetched from the application object here and again in createFloatingWindow, which overwrites
     * its type, flags, position and size.
     */
    private WindowManager.LayoutParams wmParams;
    /**
     * Static reference set in onCreate and used as the Context for StartReceiveCallTask in the
     * invitation handler.
     */
    private static CallService service;

    @Override
    public void onCreate() {
        super.onCreate();

        // SDK initialization runs off the main thread because it takes the application context and
        // a log directory ending in "tanglogs/".
        AsyncTask<Void, Void, Void> initTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String logFilePath = Configuration.getLogDirectoryPath() + "tanglogs/";
                TangSDKInstance.init(getApplicationContext(), logFilePath);
                return null;
            }
        };

        // execute returns at once, so the remaining setup and listener registration proceed while
        // SDK initialization may still be running.
        initTask.execute();

        wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wmParams = ((MyApplication) getApplication()).getLayoutParams();

        // Assigned before registering the listener so that invitation callbacks find the static
        // reference already set.
        service = this;
        callRecord = AudioMsgProcessor.getInstance().getCallRecord();
        // From here on the OnAudioChat* callbacks reach this instance until onDestroy unregisters
        // it.
        AudioChatImpl.getInstance().getAudioChatEventListener().registerEventListener(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "start service -> onStartCommand");

        // A started service can be restarted by the system with a null intent; in that case
        // nothing is changed and only the default return value is passed back.
        if (intent == null) {
            LogUtil.i(TAG, "onStartCommand intent is null");
            return super.onStartCommand(intent, flags, startId);
        }

        // The session extra takes precedence. The overlay is created only when there is no session
        // and the switch extra equals 1; when the extra is missing it defaults to -1. Example: a
        // session with switch 1 only stores the session.
        ChatRoomSession session = (ChatRoomSession) intent.getSerializableExtra("extra_chatroom_session_param");
        int floatingWindow = intent.getIntExtra("extra_floating_window_switch", -1);

        if (session != null) {
            chatSession = session;
        } else if (floatingWindow == 1) {
            createFloatingWindow();
        } else {
            LogUtil.i(TAG, "invalid intent extra data");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns true when the message came from this exact device, meaning the same app user id and
     * the same JID resource id. Callers then stop, because the event echoes this device's own
     * action. The same user on another resource returns false and is still handled.
     */
    private boolean syncSameUserDevices(Message msg) {
        Boolean bFinish = false;
        if (msg.from.userID == MyApplication.getInstance().getAppUserId()
                && msg.from.resID
                == MyApplication.getInstance().getUserInfo().getJID().resID) {
            LogUtil.i(TAG, "current device handled");
            bFinish = true;
        }
        return bFinish;
    }

    @Override
    public void OnAudioChatInvitationReceived(Message msg) {
        LogUtil.i(TAG, "OnAudioChatInvitationReceived: " + msg);

        int myId = MyApplication.getInstance().getAppUserId();
        PresenceType myStatus = UserStatusManager.getInstance().getCachedStatus(myId);
        LogUtil.i(TAG, "myStatus = " + myStatus);

        CallState callState = TangSDKInstance.getInstance().getCallState();
        LogUtil.i(TAG, "device callstate: " + callState);

        // A null call state counts as not in call; any state other than Idle or Ended counts as in
        // call.
        boolean bDeviceInCall = (callState != null && callState != CallState.CallState_Idle && callState != CallState.CallState_Ended);

        // 用户状态为通话中，但本机并未在通话
        if (myStatus == PresenceType.Call && !bDeviceInCall) {
            LogUtil.i(TAG, "current device not in call ignore");
            return;
        }

        boolean bNeedSwitchGroup = false;
        LogUtil.i(TAG, "getConfId: " + TangSDKInstance.getInstance().getConfId() + ", getTempConferenceID: " + TangSDKInstance.getInstance().getTempConferenceID() + ", confId: " + ((AudioInviteContent) msg.content).confId);
        // Detects an upgrade of the current 1:1 call. The invite must carry the SDK's current temp
        // conference id, be of discussion or group type, and the SDK must not already be in group
        // chat. Example: temp id 123, confId "123", DiscussionType, isGroupChat false gives true.
        // confId must parse as a long, or parseLong throws.
        boolean bIsGroup = (TangSDKInstance.getInstance().getTempConferenceID() == Long.parseLong(((AudioInviteContent) msg.content).confId))
                && (msg.protocoltype == AudioChatMessageType.DiscussionType.getValue()
                || msg.protocoltype == AudioChatMessageType.GroupType.getValue())
                && !TangSDKInstance.getInstance().isGroupChat();

        // 当前点对点通话收到同一会议的群组邀请时，需要切换到群聊
        if (bIsGroup) {
            bNeedSwitchGroup = true;
        }

        // Invitations are processed only when upgrading to group or when this device is not in a
        // call; otherwise they are just logged.
        if (bNeedSwitchGroup || !bDeviceInCall) {
            // When the device is idle but the SDK still holds a created conference, a new call is
            // refused unless this is the group switch.
            if (TangSDKInstance.getInstance().isConferenceCreated() && !bNeedSwitchGroup) {
                LogUtil.i(TAG, "already exist conference instance, cannot receive call");
            } else {
                // One-to-one invitations run the task with the AudioCallRecord type, so it fetches
                // the caller's contact card instead of discussion data.
                if (msg.protocoltype == AudioChatMessageType.DefaultType.getValue()) {
                    StartReceiveCallTask receiveCall_task = new StartReceiveCallTask(service, msg, AudioChatMessageType.AudioCallRecord.getValue(), msg.from.userID);
                    receiveCall_task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);

                    LogUtil.i(TAG, "peer invitation type: " + msg.protocoltype);
                    // 写通话记录
                    callRecord.callType = 0;
                    callRecord.userId = msg.from.userID;
                    callRecord.timestamp = msg.timestamp;
                    LogUtil.i(TAG, "invitation write call log");

                } else if (msg.protocoltype == AudioChatMessageType.DiscussionType.getValue()
                        || msg.protocoltype == AudioChatMessageType.GroupType.getValue()) {


                    LogUtil.i(TAG, "group invitation type: " + msg.protocoltype);
                    if (bNeedSwitchGroup) {
                        LogUtil.i(TAG, "1:1 switch to group");
                        // Looks up the discussion for the invite's target id and switches the SDK
                        // to a group entity built from the returned participant list.
                        GetDiscussionInfoTask discussion_task = new GetDiscussionInfoTask(new OnAsyncTaskFinishListener<Discussion>() {
                            @Override
                            public void onFinish(Discussion discussion, Object param) {
                                ArrayList<UserEntity> groupEntities = (ArrayList<UserEntity>) param;
                                TangSDKInstance.getInstance().switchToGroup(discussion.createGroupEntity(null, groupEntities));
                            }
                        });
                        discussion_task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, msg.to.userID, 0);

                        // 发送session组合变更广播
                        if (msg.protocoltype == AudioChatMessageType.DiscussionType.getValue()) {
                            chatSession.conversationType = Constants.SESSION_TYPE_GRPCHAT;
                        } else if (msg.protocoltype == AudioChatMessageType.GroupType.getValue()) {
                            chatSession.conversationType = Constants.SESSION_TYPE_CLUCHAT;
                        }
                        // broadcast session change
                        BroadcastUtil.sendSessionChangeBroadcast(chatSession.conversationType);
                    } else {
                        LogUtil.i(TAG, "start group call task");
                        // For a fresh group invitation the protocol type itself is passed, so the
                        // task takes its discussion/group branch.
                        StartReceiveCallTask receiveCall_task = new StartReceiveCallTask(service, msg, msg.protocoltype, msg.from.userID);
                        receiveCall_task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                }
            }
        }else {
            LogUtil.i(TAG, "user in call, bNeedSwitchGroup: " + bNeedSwitchGroup);
        }
    }

    @Override
    public void OnAudioChatAccepted(Message msg) {
        LogUtil.i(TAG, "OnAudioChatAccepted: " + ", myResid: " + MyApplication.getInstance().getUserInfo().getJID().resID + ", peerResId: " + msg.from.resID);

        // An accept echoed from this device is ignored so the SDK does not process it twice.
        boolean finish = syncSameUserDevices(msg);
        if (finish) {
            return;
        }

        LogUtil.i(TAG, "call accepted!");
        // The SDK is told which peer accepted, using the sender's user id as a string.
        TangSDKInstance.getInstance().HandleMessage(MessageType.MessageType_Accept, Long.toString(msg.from.userID), null);
    }

    @Override
    public void OnAudioChatRejected(Message msg) {
        LogUtil.i(TAG, "OnAudioChatRejected: " + msg + ", myResid: " + MyApplication.getInstance().getUserInfo().getJID().resID + ", peerResId: " + msg.from.resID);

        boolean finish = syncSameUserDevices(msg);
        if (finish) {
            return;
        }

        LogUtil.i(TAG, "call rejected!");
        AudioRejectContent content = (AudioRejectContent) msg.content;
        CallState callState = TangSDKInstance.getInstance().getCallState();

        // 不是自己发的拒绝消息
        if (msg.from.userID != MyApplication.getInstance().getAppUserId() && callState != CallState.CallState_Idle && callState != CallState.CallState_Ended) {
            String rejectMsg = content.reason;
            // Blank or whitespace-only reasons are skipped, and so are senders with no cached
            // contact.
            if (rejectMsg != null && rejectMsg.trim().length() != 0) {
                Contacter contacter = ContacterMgr.getInstance().getContacter(msg.from.userID);
                if (contacter != null) {
                    String tmpMsg = contacter.realName + ": " + content.reason;
                    // 显示文本提示消息
                    if (msg.getConversationType() == Constants.SESSION_TYPE_SINGLECHAT && msg.to.userID == MyApplication.getInstance().getAppUserId()) {
                        PromptUtil.showToastMessage(tmpMsg, true);
                    } else if (msg.getConversationType() == Constants.SESSION_TYPE_GRPCHAT || msg.getConversationType() == Constants.SESSION_TYPE_CLUCHAT) {
                        PromptUtil.showToastMessage(tmpMsg, true);
                    }
                }
            }
        }
        // The SDK receives the reject whether or not a toast was shown.
        TangSDKInstance.getInstance().HandleMessage(MessageType.MessageType_Rejected, Long.toString(msg.from.userID), null);

        // 写通话记录
        if (msg.from.userID != MyApplication.getInstance().getAppUserId() && msg.protocoltype == AudioChatMessageType.DefaultType.getValue()) {
            LogUtil.i(TAG, "rejectCall msg write call log");

            callRecord.userId = msg.from.userID;
            callRecord.callType = 1;
            callRecord.callResult = 2;
            callRecord.timestamp = msg.timestamp;
            AudioMsgProcessor.getInstance().sendRecordRefreshData();

            // If the SDK has already ended the call, a QUIT request is sent for the conference
            // named in the reject. Integer.valueOf requires confId to be a decimal within int
            // range; for example, "123" becomes 123.
            if (TangSDKInstance.getInstance().getCallState() == CallState.CallState_Ended) {
                AudioCallConference conference = AudioCallConference.buildConference();
                conference.tempConferenceId = Integer.valueOf(content.confId);

                AudioChatRequestTask task = new AudioChatRequestTask(conference, this);
                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, AudioCallConference.AudioCallRequestType.QUIT);
            }
        }
    }

    /**
     * Stop events are not acted on by this service.
     */
    @Override
    public void OnAudioChatStopped(Message msg) {

    }

    /**
     * Block-call events are not acted on by this service.
     */
    @Override
    public void OnAudioChatBlockCall(Message msg) {

    }

    @Override
    public void OnAudioChatCancelCall(Message msg) {
        LogUtil.i(TAG, "OnAudioChatCancelCall: " + msg);

        // Cancels go straight to the SDK, with no same-device check and no call-log update.
        TangSDKInstance.getInstance().HandleMessage(MessageType.MessageType_Cancelled, Long.toString(msg.from.userID), null);
    }

    @Override
    public void OnAudioChatRecentCall(Message msg) {
        LogUtil.i(TAG, "OnAudioChatRecentCall: " + msg);

        // 写通话记录
        if(msg.protocoltype == AudioChatMessageType.DefaultType.getValue()){
            LogUtil.i(TAG, "rencentCall msg write call log");
            AudioRecentCallContent mContent = (AudioRecentCallContent) msg.content;
            callRecord.duration = mContent.duration * 1000;
            callRecord.callResult = 0;
            callRecord.timestamp = msg.timestamp;
            AudioMsgProcessor.getInstance().sendRecordRefreshData();
        }
    }

    @Override
    public void onAudioGroupAddSync(Message msg) {
        // When participants are added to a group call, the discussion is fetched for the target id
        // and only the returned participant list is passed to the SDK.
        GetDiscussionInfoTask discussion_task = new GetDiscussionInfoTask(new OnAsyncTaskFinishListener<Discussion>() {
            @Override
            public void onFinish(Discussion discussion, Object param) {
                ArrayList<UserEntity> groupEntities = (ArrayList<UserEntity>) param;
                TangSDKInstance.getInstance().addParticipants(groupEntities);
            }
        });
        discussion_task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, msg.to.userID, 0);
    }

    /**
     * Removes any existing overlay first, so repeated calls keep a single view attached to the
     * window manager.
     */
    public void createFloatingWindow() {
        removeFloatView();
        floatCallView = new FloatCallView(this);
        floatCallView.setOnClickListener(this);

        int screenWidth = wm.getDefaultDisplay().getWidth();
        int screenHeight = wm.getDefaultDisplay().getHeight();

        wmParams = ((MyApplication) getApplication()).getLayoutParams();

        // 小米、魅族机型使用TYPE_TOAST，其余机型使用TYPE_SYSTEM_ALERT
        if (DeviceUtil.isSpecialDevice("xiaomi") || DeviceUtil.isSpecialDevice("meizu")) {
            wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL lets touches outside the overlay reach the windows beneath it, and
        // NOT_FOCUSABLE keeps key input away from it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // With LEFT|TOP gravity, x at full screen width places the overlay at the right edge and y
        // at half height puts its top at mid-screen. Example: 1080x1920 gives x 1080, y 960.
        wmParams.x = screenWidth;
        wmParams.y = screenHeight / 2;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The view receives the same params object it is added with.
        floatCallView.setParams(wmParams);
        wm.addView(floatCallView, wmParams);
    }

    /**
     * The null check and reset make this a no-op when there is no overlay, so
     * createFloatingWindow, onClick and onDestroy can all call it.
     */
    private void removeFloatView() {
        if (floatCallView != null) {
            wm.removeView(floatCallView);
            floatCallView = null;
        }
    }

    /**
     * Tapping the overlay removes it and reopens CallActivity, marking that the call came from the
     * floating window and passing the stored session. NEW_TASK is needed because the activity is
     * started from a Service context.
     */
    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        removeFloatView();

        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("extra_from_floating_window", true);
        intent.putExtra("extra_chat_session", chatSession);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Inner, non-static task that prepares data for an incoming call. doInBackground picks its
     * work by type, and onPostExecute opens the single or group call UI. Types other than
     * AudioCallRecord, Discussion or Group produce null and lead to the failure toast.
     */
    public class StartReceiveCallTask extends AsyncTask<Void, Void, Object> {
        private final static String TAG = "StartReceiveCallTask";

        private Message msg;
        private int type;
        private int fromId;
        /**
         * Both this field and groupEntities are filled inside the discussion lookup callback in
         * onPostExecute.
         */
        private Discussion discussion;
        private ArrayList<UserEntity> groupEntities;
        private Context context;

        public StartReceiveCallTask(Context context, Message msg, int type, int fromId) {
            this.msg = msg;
            this.type = type;
            this.fromId = fromId;
            this.context = context;
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object object = null;
            // When the contact card fetch succeeds, a one-element list holds the caller. When it
            // fails, the result stays null.
            if (type == AudioChatMessageType.AudioCallRecord.getValue()) {
                LogUtil.i(TAG, "getContacterCard start");
                ReturnMessage result = ContacterMgr.getInstance().getContacterCard(fromId);
                if (result.isSuccessFul()) {
                    Contacter contacter = (Contacter) result.body;
                    List<Contacter> contacters = new ArrayList<>(1);
                    contacters.add(contacter);
                    object = contacters;
                }
            } else if (type == AudioChatMessageType.DiscussionType.getValue() || type == AudioChatMessageType.GroupType.getValue()) {
                LogUtil.i(TAG, "getDiscussionGroup start");
                // A placeholder that makes the result non-null so onPostExecute proceeds; the real
                // discussion data is fetched afterwards.
                object = new ReturnMessage();
            }
            return object;
        }

        @Override
        protected void onPostExecute(Object object) {
            // Null means the contact card fetch failed or the type was not handled.
            if (object == null) {
                LogUtil.i(TAG, "onPostExecute->result is null");
                PromptUtil.showToastMessage(context.getString(R.string.common_operate_failure_msg), context, false);
            } else {
                AudioInviteContent content = null;
                if (msg.content instanceof AudioInviteContent) {
                    content = (AudioInviteContent) msg.content;
                }

                LogUtil.i(TAG, "audio invite type: " + type);
                if (type == AudioChatMessageType.AudioCallRecord.getValue()) {
                    // This user is the Recipient and the caller is the Originator, and the session
                    // id comes from the single-chat type and the message's identify value.
                    Contacter self = ContacterMgr.getInstance().getContacter(MyApplication.getInstance().getAppUserId());
                    Contacter contacter = (Contacter) ((List) object).get(0);
                    ChatSessionHelper.startSingleAudioChat(
                            context,
                            self.createUserEntity(UserType.Recipient),
                            contacter.createUserEntity(UserType.Originator),
                            Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, msg.getIdentify()),
                            0,
                            content.confId);
                } else if (type == AudioChatMessageType.DiscussionType.getValue() || type == AudioChatMessageType.GroupType.getValue()) {
                    // The discussion for the invite's target id is fetched here. Its callback
                    // picks the session type from the task type, then opens the group call with
                    // flags for invite status 1 and for this user being the owner.
                    final GetDiscussionInfoTask discussion_task = new GetDiscussionInfoTask(new OnAsyncTaskFinishListener<Discussion>() {
                        @Override
                        public void onFinish(Discussion discussion, Object param) {
                            StartReceiveCallTask.this.discussion = discussion;
                            groupEntities = (ArrayList<UserEntity>) param;

                            long chatSessionId = 0;
                            if (type == AudioChatMessageType.DiscussionType.getValue()) {
                                chatSessionId = Message.getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, msg.getIdentify());
                            } else if (type == AudioChatMessageType.GroupType.getValue()) {
                                chatSessionId = Message.getChatSessionID(Constants.SESSION_TYPE_CLUCHAT, msg.getIdentify());
                            }
                            AudioInviteContent audioInviteContent = (AudioInviteContent) msg.content;
                            Contacter self = ContacterMgr.getInstance().getContacter(MyApplication.getInstance().getAppUserId());
                            ChatSessionHelper.startGroupMediaCallChat(
                                    context,
                                    self.createUserEntity(UserType.Recipient),
                                    discussion.createGroupEntity(null, groupEntities),
                                    chatSessionId,
                                    audioInviteContent.confId,
                                    discussion.inviteStatus == 1,
                                    discussion.ownerId == self.userID);
                        }
                    });
                    discussion_task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, msg.to.userID, 0);
                }
                super.onPostExecute(object);
            }
        }
    }

    /**
     * Results of requests delivered to this callback are not acted on.
     */
    @Override
    public void onCreateResult(ReturnMessage result) {

    }

    /**
     * Results of requests delivered to this callback are not acted on.
     */
    @Override
    public void onJoinResult(ReturnMessage result) {

    }

    //=========================音频对讲,音频群组============================//
    public static void startUpCall(final Context context, final ChatRoomSession session) {
        // Blocks a second start within 3000 ms. Example: a start at t=10000 is recorded, t=11500
        // is blocked without updating the time, and t=13100 is allowed.
        boolean ifFastClick = isFastClick(3000);
        if (ifFastClick) {
            PromptUtil.showToastMessage(context.getString(R.string.call_starting_call_proc), false);
            return;
        }

        CallState callState = TangSDKInstance.getInstance().getCallState();
        // Outgoing calls start only when this device's call state is Idle or Ended; a null state
        // goes to the in-call alert.
        if (callState == CallState.CallState_Idle || callState == CallState.CallState_Ended) {
            LogUtil.i(TAG, "starting call...");

            int myId = MyApplication.getInstance().getAppUserId();
            PresenceType myStatus = UserStatusManager.getInstance().getCachedStatus(myId);
            // When presence is Meeting or Call, a confirmation dialog is shown first; only its
            // confirm button proceeds, and cancel has no listener.
            boolean normalStartFlag = myStatus != PresenceType.Meeting && myStatus != PresenceType.Call;
            if (!normalStartFlag) {
                PromptUtil.showCustomAlertMessage(context.getString(R.string.call_prompt_title_text),
                        context.getString(R.string.call_owner_busy_tips),
                        context.getString(R.string.common_cancel_btn_title),
                        context.getString(R.string.common_confirm_btn_title),
                        context,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startCallActivity(context, session);
                            }
                        }, true);
            } else {
                startCallActivity(context, session);
            }
        } else {
            LogUtil.e(TAG, "current device in call!");
            PromptUtil.showAlertMessage(context.getString(R.string.call_prompt_title_text),
                    context.getString(R.string.call_owner_incall_error),
                    context,
                    null,
                    null,
                    true);
        }
    }

    /**
     * Single chats start StartCallTask directly. Group chats first fetch the discussion for the
     * session's target id and continue in startGroupCallProc with its participants.
     */
    private static void startCallActivity(final Context context, final ChatRoomSession session) {
        if (session.isSingleChat()) {
            LogUtil.i(TAG, "start p2p call");
            StartCallTask task = new StartCallTask(context, session);
            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            LogUtil.i(TAG, "start group call.");
            // 查询讨论组信息
            GetDiscussionInfoTask discussion_task = new GetDiscussionInfoTask(new OnAsyncTaskFinishListener<Discussion>() {
                @Override
                public void onFinish(Discussion discussion, Object param) {
                    ArrayList<UserEntity> groupEntities = (ArrayList<UserEntity>) param;

                    startGroupCallProc(context, session, discussion, groupEntities);
                }
            });
            discussion_task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, session.getToId(), 0);
        }
    }

    /**
     * When the discussion is neither in call nor ended, a new call starts. When it is in call, the
     * user is offered to join using the tempConferenceId from its status info, as Originator. When
     * it is ended and not in call, nothing happens.
     */
    private static void startGroupCallProc(final Context context, final ChatRoomSession session, final Discussion discussion, final ArrayList<UserEntity> groupEntities) {
        if (!discussion.isInCall() && !discussion.isEnd()) {
            LogUtil.i(TAG, "startGroupCallProc in normal");
            new StartCallTask(context, session).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else if (discussion.isInCall()) {
            LogUtil.i(TAG, "startGroupCallProc in call");
            PromptUtil.showCustomAlertMessage(context.getString(R.string.call_prompt_title_text),
                    context.getString(R.string.call_group_incall_error),
                    context.getString(R.string.common_cancel_btn_title),
                    context.getString(R.string.call_group_incall_join_menu),
                    context,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String confId = Discussion.getValueFromStatusInfo(discussion.statusInfo, "tempConferenceId");
                            Discussion.getValueFromStatusInfo(discussion.statusInfo, "reserveCode");

                            Contacter self = ContacterMgr.getInstance().getContacter(MyApplication.getInstance().getAppUserId());
                            ChatSessionHelper.startGroupMediaCallChat(
                                    context,
                                    self.createUserEntity(UserType.Originator),
                                    discussion.createGroupEntity(null, groupEntities),
                                    session.chatSessionID,
                                    confId,
                                    discussion.inviteStatus == 1,
                                    discussion.ownerId == self.userID);
                        }
                    }, true);
        }
    }

    /**
     * The argument is the debounce window in milliseconds. The class-level lock keeps the read and
     * update of lastClickTime atomic across threads.
     */
    public static synchronized boolean isFastClick(int tag) {
        boolean ifFastClick = false;

        long nowTime = System.currentTimeMillis();
        if (nowTime - lastClickTime < tag) {
            ifFastClick = true;
        } else {
            lastClickTime = nowTime;
        }
        return ifFastClick;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from events so no callback reaches a destroyed service, then detaches any
        // overlay from the window manager.
        AudioChatImpl.getInstance().getAudioChatEventListener().unregisterEventListener(this);
        removeFloatView();
    }
}
