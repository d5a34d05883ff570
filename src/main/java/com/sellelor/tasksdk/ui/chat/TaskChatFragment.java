/*
 * Runs a task's group chat on top of a shared chat base fragment: the constructor builds UI and
 * feature configs from the cached user's permissions, and setTask plus setManifest together decide
 * whether messages may be sent. onCreateView wires the send, event, at-user, upload and query
 * listeners, registers this fragment with four service event sources and requests the saved draft;
 * onDetach unregisters them. Work runs as request/callback pairs: the query methods store the
 * returned call id, and the matching event callbacks compare ids before touching the adapter, the
 * at-message list or the input box. isDataLoading and dataloadType are shared by the query
 * starters and onNotifyQuery, so only one page request runs at a time, and pressing back saves the
 * input text as a draft.
 */
package com.sellelor.tasksdk.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.file.FileTransportManager;
import com.sellelor.base.local.NetworkUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.config.ChatFuncConfig;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.AtData;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.CloudFileData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.listener.OnDataQueryListener;
import com.sellelor.library.im.listener.OnInputTextChangeListener;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.listener.OnVoicePlayListener;
import com.sellelor.library.im.media.ChatMediaHelper;
import com.sellelor.library.im.ui.ChatBaseFragment;
import com.sellelor.library.im.widget.ChatMediaPanel;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.UCExtAPI;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.common.error.ErrHandler;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.AtMsg;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.Notify;
import com.sellelor.tasksdk.core.entity.Task;
import com.sellelor.tasksdk.core.entity.TaskChatDraft;
import com.sellelor.tasksdk.core.entity.User;
import com.sellelor.tasksdk.core.event.AttentionEvent;
import com.sellelor.tasksdk.core.event.NotifyEvent;
import com.sellelor.tasksdk.core.event.SystemEvent;
import com.sellelor.tasksdk.core.event.TaskChatDraftEvent;
import com.sellelor.tasksdk.ui.mf.MFMemberSelectActivity;
import com.sellelor.tasksdk.ui.task.OnTaskActionListener;
import com.sellelor.tasksdk.util.AtMsgUtil;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.ImDataUtil;
import com.sellelor.tasksdk.util.MemberLoadTask;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 任务聊天界面，支持文本、图片、文件消息的发送
 */
@NBSInstrumented
public class TaskChatFragment extends ChatBaseFragment implements OnInputTextChangeListener, OnVoicePlayListener,
        OnMsgShowListener, OnDataQueryListener, NotifyEvent.INotifySendEvent, NotifyEvent.INotifyUpdateEvent,
        NotifyEvent.INotifyQueryEvent, NotifyEvent.INotifyUnreadEvent, NotifyEvent.INotifyRevocationEvent,
        NotifyEvent.INotifyDeleteEvent, NotifyEvent.INotifyAtMsgEvent, AttentionEvent.IAttentionQueryEvent,
        SystemEvent.INetworkEvent, TaskChatDraftEvent.IDraftLoadEvent, TaskChatDraftEvent.IDraftSaveEvent {

    private static final String TAG = "ChatBaseFragment";

    // 请求码定义
    private static final int REQ_CODE_ADD_MEMBER = 6;
    private static final int REQ_CODE_SEL_CLOUD_FILE = 3;
    /**
     * Passed to the image chooser; onActivityResult below has no case for it, so its result goes
     * only through the super.onActivityResult call at the top of that method.
     */
    private static final int REQ_CODE_SEL_MEDIA = 18;

    // 数据加载类型
    private static final int LOAD_TYPE_INIT = 0;
    /**
     * Stored in dataloadType when a query starts; onNotifyQuery uses it to choose between
     * replacing the whole list (init, refresh) and handing the page to onHistoryLoadResult
     * (history).
     */
    private static final int LOAD_TYPE_REFRESH = 1;
    private static final int LOAD_TYPE_HISTORY = 2;

    /**
     * Public trace-unit field for the performance-tracing library whose session calls bracket the
     * lifecycle methods below.
     */
    public NBSTraceUnit _nbs_trace;

    /**
     * Session id returned by getChatSessionID and the key for every message, at-message and draft
     * request; it must be set through setArguments or setTask before onCreateView, because
     * loadDraft uses it there.
     */
    private String taskUid; // 任务Id

    private int dataloadType; // 数据加载类型
    /**
     * Only an onNotifyQuery response carrying this id is processed, so replies to older or foreign
     * requests are dropped.
     */
    private int notifyQueryCallId; // 请求回调Id
    /**
     * Same filter as notifyQueryCallId, applied to onAtMsgListQuery.
     */
    private int atMsgCallId; // @消息请求回调Id
    /**
     * Set to true by the three query starters and cleared only by a matching onNotifyQuery; while
     * it is true, every further load request returns -1 without querying.
     */
    private boolean isDataLoading = false; // 是否加载中

    /**
     * Task and manifest are both needed before checkPermission can act; task is also read by
     * onAtCharInput and by the calendar menu action.
     */
    private Task task;
    private Manifest manifest;
    /**
     * Overwritten with the real call id when the calendar item issues a member query;
     * onAttenMemQueryEvent acts only on a response whose id equals it.
     */
    private int calendarAddMemQueryCallId = -1; // 日历邀请参与人成员请求Id
    /**
     * Page size passed to every queryMsgListByTaskId call, so each init, refresh or history
     * request asks for 10 messages.
     */
    private int notifyPageCount = 10; // 每页数据量

    /**
     * Used only when a message query fails with a data-deleted code; it may be null, in which case
     * that failure is just logged.
     */
    private OnTaskActionListener actionListener;

    /**
     * 构造函数，初始化UI及功能配置项
     */
    public TaskChatFragment() {
        // With no cached user all three permissions fall back to false, which hides the
        // cloud-file, file-send and calendar options configured below.
        User user = CacheManager.instance().getUser();
        boolean hasYunkuPermission = (user != null) ? user.hasYunkuPermission() : false;
        boolean hasFilePermission = (user != null) ? user.hasSendFilePermission() : false;
        boolean hasCalendarPermission = (user != null) ? user.hasCalendarPermission() : false;

        // From, unread and multi-member session display are fixed on; only the cloud flag depends
        // on the user.
        ChatUIConfig chatUIConfig = new ChatUIConfig();
        chatUIConfig.setShowFrom(true);
        chatUIConfig.setShowUnread(true);
        chatUIConfig.setSingleSession(false);
        chatUIConfig.setHasCloudPermission(hasYunkuPermission);

        // 功能Config定义
        ChatFuncConfig funcConfig = new ChatFuncConfig();
        // Video pick and capture and the @ option are always off; the other three options follow
        // the user's permissions read above.
        funcConfig.videoSelectAvailable = false;
        funcConfig.videoCaptureAvailable = false;
        funcConfig.atAvailable = false; // 关闭@功能选项
        funcConfig.cloudFileAvailable = hasYunkuPermission; // 是否启用云盘选件:根据是否有云盘权限
        funcConfig.fileSendAvailable = hasFilePermission; // 是否启用发送文件选件：根据是否有发文件权限
        funcConfig.confAddAvailable = hasCalendarPermission; // 启用发送日历邀请选项：根据是否有日历邀请权限

        // Both configs go to the base class before any view exists; the send permission is filled
        // in later by checkPermission.
        super.setArguments(chatUIConfig, funcConfig);
    }

    /**
     * 设置参数
     */
    public void setArguments(String taskUid, long mfId) {
        // Stores only the uid; mfId is not kept, and checkPermission is not run, since no task or
        // manifest is set here.
        this.taskUid = taskUid;
        LogUtil.i(TAG, "init arguments, taskUid = %s", this.taskUid);
    }

    /**
     * 设置任务对象
     */
    public void setTask(Task task) {
        // taskUid is replaced by the task's own uid, so a uid given earlier to setArguments is
        // overridden.
        this.task = task;
        this.taskUid = task.uid;

        // Runs on every call but does nothing until the manifest is also set, so setTask and
        // setManifest may come in either order.
        checkPermission();
    }

    /**
     * 设置文件夹对象
     */
    public void setManifest(Manifest manifest) {
        // Same pairing rule as setTask: the permission check takes effect only once both objects
        // are present.
        this.manifest = manifest;

        checkPermission();
    }

    /**
     * 设置Task的UI事件监听
     */
    public void setActionListener(OnTaskActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * 校验权限：在任务和文件夹对象都设置后校验一次权限，初始化功能Config
     */
    private void checkPermission() {
        // Example: an archived manifest holding an active task yields no send permission, because
        // both archive flags must be false.
        if (manifest == null || task == null)
            return;

        // 设置是否有编辑权限：对归档文件夹或任务不能发送消息
        getFuncConfig().hasMsgSendPermission = !manifest.isArchived && !task.isArchived;

        // Called after the send flag is written, so the base class configuration step sees the new
        // value.
        initConfig();
    }

    /**
     * onAttach(Context) and onAttach(Activity) only delegate to the base class.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * 初始化监听器
     */
    private void initChatListener() {
        // 发送消息监听
        setMsgSendListener(new TaskMsgSendListener(this));

        // 设置消息事件监听
        setEventListener(new TaskMsgEventListener(getActivity(), this));

        // 设置At用户监听
        setAtContainer(new AtUserContainer(chatBar));

        // 设置输入框文本改变监听
        setTextChangeListener(this);

        // 设置消息行为监听
        setMsgShowListener(this);

        // 设置数据加载监听
        setDataQueryListener(this);

        // 设置语音的播放监听
        getVoicePlayer().setPlayListener(this);

        // 设置文件上传监听
        setUploadCallBack(new TaskUploadCallBack(sendHandler));

        // 注册事件监听
        registerListener();
    }

    /**
     * 注册事件监听
     */
    private void registerListener() {
        // 监听Notify事件
        ServiceFactory.instance().getNotifyListener().registerEvent(this);

        // 关注成员查询成功通知
        ServiceFactory.instance().getAttenListener().registerEvent(this);

        // 草稿加载/保存回调监听
        ServiceFactory.instance().getDraftListener().registerEvent(this);

        // 网络变化通知
        ServiceFactory.instance().getSystemListener().registerEvent(this);
    }

    /**
     * 注销事件监听
     */
    private void unregisterListener() {
        // 注销Notify事件监听
        ServiceFactory.instance().getNotifyListener().unregisterEvent(this);

        // 关注成员查询成功通知
        ServiceFactory.instance().getAttenListener().unregisterEvent(this);

        // 草稿加载/保存回调监听
        ServiceFactory.instance().getDraftListener().unregisterEvent(this);

        // 注销网络变化通知
        ServiceFactory.instance().getSystemListener().unregisterEvent(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The tracing begin and end calls bracket the whole view creation, including listener
        // setup and the draft request.
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.sellelor.tasksdk.ui.chat.TaskChatFragment");
        // The base class builds the chat view first; listener wiring follows it.
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        // Listeners are wired and registered each time the view is created and removed only in
        // onDetach.
        initChatListener();
        // Asynchronous: the draft text reaches the input box later through onDraftLoadEvent.
        loadDraft(taskUid);

        LogUtil.i(TAG, "onCreateView");
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.sellelor.tasksdk.ui.chat.TaskChatFragment");
        return ret;
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.sellelor.tasksdk.ui.chat.TaskChatFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.sellelor.tasksdk.ui.chat.TaskChatFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Saved before super.onBackPressed runs, while the input box still holds the typed text.
        saveDraft();
        super.onBackPressed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering here stops the notify, attention, draft and network callbacks from
        // reaching a detached fragment.
        unregisterListener();
    }

    @Override
    public String getChatSessionID() {
        // The task uid doubles as the chat session id, so one session corresponds to one task.
        return taskUid;
    }

    @Override
    public boolean isEarphoneMode() {
        User user = CacheManager.instance().getUser();
        // Defaults to speaker mode when no user is cached.
        return (user == null) ? false : user.isEarphoneMode();
    }

    /**
     * Pushes the choice to the server API, then the cached user, then shows a toast, and finally
     * switches the voice player, so the next playback uses the new route.
     */
    @Override
    public void updateEarphoneMode(boolean earphoneMode) {
        // 更新听筒模式
        UCExtAPI.instance().updateEarphoneMode(earphoneMode);

        // 更新本地的缓存
        User user = CacheManager.instance().getUser();
        if (user != null) {
            user.setEarphoneMode(earphoneMode);
        }

        // Toast提示
        int resId = earphoneMode ? R.string.chat_voice_switch_earphone_msg : R.string.chat_voice_switch_speaker_msg;
        // instance is the base-class context used for toasts and intents throughout this fragment.
        ToastUtil.showToast(instance, getString(resId));

        // 设置听筒/扬声器模式
        getVoicePlayer().setEarphoneMode(earphoneMode);
    }

    /**
     * Opens the member picker when @ is typed; task must already be set, since task.mfId is read
     * without a null check.
     */
    @Override
    public void onAtCharInput() {
        LogUtil.d(TAG, "onAtCharInput");

        // 打开@人的界面
        Intent intent = new Intent(instance, MFMemberSelectActivity.class);
        // The extras request a single selection that returns at once, without the "no assignee"
        // entry or the current user; the chosen member comes back in onActivityResult under
        // REQ_CODE_ADD_MEMBER.
        intent.putExtra("extra_mfmem_select_type", 2);
        intent.putExtra("extra_mf_id", task.mfId);
        intent.putExtra("extra_ui_title", getString(R.string.ts_msg_select_at_user));
        intent.putExtra("extra_show_no_assign", false);
        intent.putExtra("extra_multi_select", false);
        intent.putExtra("extra_single_select_return", true);
        intent.putExtra("extra_show_me", false);
        TaskChatFragment.this.startActivityForResult(intent, REQ_CODE_ADD_MEMBER);
    }

    @Override
    public void onClearLastDraft() {
        LogUtil.i(TAG, "onClearLastDraft");
    }

    @Override
    public void onTextChange(CharSequence s) {
        LogUtil.i(TAG, "onTextChange");
    }

    /**
     * Writes a fixed state code for the voice message to local storage, keyed by its local key, as
     * soon as playback starts.
     */
    @Override
    public void onPlayStart(VoiceData voiceData) {
        LogUtil.i(TAG, "onPlayStart");

        // 更新播放状态到本地
        ServiceFactory.instance().getNotifyService().updateMsgState((String) voiceData.getLocalKey(),
                (byte) 4);
    }

    @Override
    public void onPlayFinish(VoiceData voiceData) {
        LogUtil.i(TAG, "onPlayFinish");
    }

    /**
     * A message counts as sending if its file is still uploading or the message queue still holds
     * it; the upload check runs first, so the queue is consulted only when no upload is active.
     */
    @Override
    public boolean isMsgSending(BaseData datum) {
        boolean result;
        if (FileTransportManager.instance().isFileUploading(datum.getLocalKey())) {
            result = true;
        } else {
            result = ServiceFactory.instance().getMsgQueue().isMessageSending((String) datum.getLocalKey());
        }
        LogUtil.d(TAG, "isMsgSending->data: %s, result: %b", datum, result);
        return result;
    }

    @Override
    public void onMsgShowing(BaseData data) {
        processAtMsgShowing(data);
    }

    /**
     * Does nothing without send permission or for one's own message; otherwise the sender is
     * loaded asynchronously and inserted into the input with an "@" prefix, unlike the picker
     * path, which inserts with an empty prefix.
     */
    @Override
    public void onAtMsgFrom(BaseData data) {
        if (!getFuncConfig().hasMsgSendPermission) {
            LogUtil.i(TAG, "this task not have msg send permission: %s", task);
            return;
        }

        if (!data.isFromMe()) {
            new MemberLoadTask() {
                @Override
                protected void onMemberLoad(boolean success, Member member, Object... extra) {
                    TaskChatFragment.this.getAtContainer().addAtUserList(member, "@"); // 添加@人信息到输入框
                }
            }.loadMember(data.fromUserId);
        }
    }

    /**
     * Opens the unread @-message list with the whole current atDataList and the tapped entry.
     */
    @Override
    public void onAtTipsClicked(AtData atData) {
        LogUtil.i(TAG, "onAtTipsClicked->atData: %s", atData);

        // 打开显示没有读取的@消息列表
        Intent intent = new Intent(getActivity(), ChatAtMsgActivity.class);
        intent.putParcelableArrayListExtra("extra_at_data_list", (ArrayList) atDataList);
        intent.putExtra("extra_task_uid", taskUid);
        intent.putExtra("extra_at_data", atData);
        instance.startActivity(intent);
    }

    /**
     * The returned call id is only logged, so onUnreadUserCountQuery applies any successful count
     * response, whichever request it answers.
     */
    @Override
    public void onInitUnreadCount(long[] seqList) {
        // 查询未读消息数
        int callId = ServiceFactory.instance().getNotifyService().queryUnreadUserCount(taskUid, seqList);

        LogUtil.i(TAG, "start query unread user count, callId = %d, seqList = %s", callId, StrUtil.longArrayToStr(seqList));
    }

    @Override
    public void onUserInfoShow(ImageView avatarIV, TextView nameTV, long userId) {
        // 获取用户信息（姓名和头像）
        UserUtil.setMemberInfo(avatarIV, nameTV, userId, true);
    }

    @Override
    public void onUserAvatarShow(ImageView avatarIV, String avatarUrl) {
        // 显示用户头像
        AvatarUtil.setAvatar(avatarIV, avatarUrl);
    }

    /**
     * Menu items are told apart by their label resource id: photo opens the image chooser, shoot
     * uses the base capture, conference queries attention members and cloud opens the external
     * file picker; any other item does nothing.
     */
    @Override
    public void onMenuItemClick(ChatMediaPanel.MediaMenu mediaItem) {
        LogUtil.i(TAG, "onMenuItemClick->mediaItem: %s", mediaItem);

        if (mediaItem.txtId == R.string.im_chat_media_photo_label) {
            onSelectMediaBtnClick();
        } else if (mediaItem.txtId == R.string.im_chat_media_shoot_label) {
            // ChatBaseFragment直接实现了
            super.onCaptureMediaBtnClick();
        } else if (mediaItem.txtId == R.string.im_chat_media_conf_label) {
            // The calendar event is built from the task object, so without it the member query is
            // not even issued.
            if (task == null) {
                LogUtil.i(TAG, "invalid task null, taskUid: %s", taskUid);
                return;
            }

            calendarAddMemQueryCallId = ServiceFactory.instance().getAttenService()
                    .queryAttenMembers(taskUid, 1, 400);
        } else if (mediaItem.txtId == R.string.im_chat_media_cloud_label) {
            UCExtAPI.instance().selectCloudFile(getActivity(), REQ_CODE_SEL_CLOUD_FILE);
        }
    }

    /**
     * On a matching and successful response, the member ids become the invitees of a new calendar
     * event for this task; failures are only logged.
     */
    @Override
    public void onAttenMemQueryEvent(int callId, ReturnData<List<Member>> rs) {
        LogUtil.i(TAG, "onAttenMemQueryEvent->callId = %d, rs = %s", callId, rs);
        if (callId == calendarAddMemQueryCallId) {
            if (rs.isOK()) {
                UCExtAPI.instance().addCalendarEvent(getActivity(), task, UserUtil.parseMemberIdsFromMembers(rs.getData()), 0);
            } else {
                LogUtil.e(TAG, "onAttenMemQueryEvent->invalid resultCode = %d", rs.getCode());
            }
        }
    }

    /**
     * 从相册选择图片
     */
    private void onSelectMediaBtnClick() {
        // The serializable marker in the bundle tells the chooser that the pick is for task chat.
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_select_for_what", new SelectMediaForTaskChat());
        ChatMediaHelper.chooseImageForResult(getActivity(), REQ_CODE_SEL_MEDIA, bundle);
    }

    /**
     * 处理Activity回调
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // The base class sees every result first; only the at-member and cloud-file codes are
        // handled here.
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            // The member picked for @ is inserted into the input; a cancelled pick leaves the
            // input unchanged.
            case REQ_CODE_ADD_MEMBER: {
                if (resultCode == Activity.RESULT_OK) {
                    // 获取选择到单个成员(@人)
                    Member member = data.getParcelableExtra("extra_member");

                    // 在聊天输入框内添加@人记录
                    getAtContainer().addAtUserList(member, "");
                }
                break;
            }

            // A cloud file result with empty JSON is logged and dropped; a JSON that fails to
            // parse is dropped silently; otherwise the file is sent through the same send listener
            // as other messages.
            case REQ_CODE_SEL_CLOUD_FILE: {
                if (resultCode == Activity.RESULT_OK) {
                    String fileJson = data.getStringExtra("file_data_jsonstring");
                    if (TxtUtil.isEmpty(fileJson)) {
                        LogUtil.w(TAG, "invalid cloud file select result, fileJson: %s", fileJson);
                        break;
                    }

                    LogUtil.i(TAG, "fileJson: %s", fileJson);

                    CloudFileData imFileData = ImDataUtil.getCloudDataFromFileJson(fileJson);
                    if (imFileData != null) {
                        getMsgSendListener().onCloudFileSend(imFileData);
                    }
                } else {
                    LogUtil.i(TAG, "user canceled cloud file choose");
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Only creations issued by this fragment's send listener are accepted; a created notify for
     * another task is ignored. For this task the item is appended, scrolled into view and the top
     * date refreshed before the local send starts.
     */
    @Override
    public void onNotifyCreate(int callId, ReturnData<Notify> rs) {
        LogUtil.d(TAG, "onNotifyCreate->callId = %d, rs: %s", callId, rs);
        if (!getMsgSendListener().isValidCreateCallId(callId)) {
            LogUtil.w(TAG, "invalid create callId: %d", callId);
            return;
        }
        if (!rs.isOK()) {
            LogUtil.e(TAG, "invalid create comment result: %d, callId = %d", rs.getCode(), callId);
            return;
        }

        Notify noticeObj = rs.getData();

        if (taskUid.equals(noticeObj.taskUid)) {
            BaseData uiData = ImDataUtil.parseUIData(noticeObj);
            if (uiData == null) {
                LogUtil.e(TAG, "parse notify to im data failed: %s", noticeObj);
                return;
            }

            adapter.add(uiData);
            showLatestItem();

            // 更新头部时间
            updateTopDate(chatMsgLV.getFirstVisiblePosition());

            // 发送本地消息
            TaskChatHelper.sendLocalMessage(instance, uiData, this);
        }
    }

    /**
     * Own messages get their send state settled by uid whether or not the result is OK; on success
     * any message is appended, and one from someone else also marks the task read and removes the
     * @ record for its seq. String.valueOf turns a null taskUid into "null" instead of throwing.
     */
    @Override
    public void onNotifySend(int callId, ReturnData<Notify> rs) {
        LogUtil.i(TAG, "callId = %d, rs: %s", callId, rs);
        Notify noticeObj = rs.getData();

        // 判断消息是否属于当前任务
        if (String.valueOf(taskUid).equals(noticeObj.taskUid)) {
            // 更新发送状态
            if (noticeObj.isFromMe()) {
                if (rs.isOK()) {
                    sendHandler.sendSuccessMsg(noticeObj.uid);
                } else {
                    sendHandler.sendFailedMsg(noticeObj.uid);
                }
            }

            // 添加消息到聊天界面
            if (rs.isOK()) {
                // 新增的通知需要添加到UI
                BaseData data = ImDataUtil.parseUIData(noticeObj);
                if (data == null) {
                    LogUtil.e(TAG, "parse notify to im data failed: %s", noticeObj);
                    return;
                }

                adapter.add(data);
                updateTopDate(chatMsgLV.getFirstVisiblePosition());

                // 他人发送的消息：标记为已读并移除对应的@记录
                if (!noticeObj.isFromMe()) {
                    ServiceFactory.instance().getNotifyService().changeNotifyUnread(taskUid);
                    ServiceFactory.instance().getNotifyService().deleteAtMsg(taskUid, new long[]{data.seq});
                }
            }
        }
    }

    /**
     * A successful content update lets the message queue deliver the message with that uid.
     */
    @Override
    public void onNotifyContentUpdate(int callId, ReturnData<Notify> rs) {
        LogUtil.i(TAG, "callId = %d, rs: %s", callId, rs);
        if (rs.isOK()) {
            Notify notifyObj = rs.getData();
            ServiceFactory.instance().getMsgQueue().deliverMessage(notifyObj.uid);
        }
    }

    /**
     * Deletion and revocation below both remove the list item found by the returned local id; a
     * missing item is only logged.
     */
    @Override
    public void onNotifyDelete(int callId, ReturnData<String> rs) {
        if (rs.isOK()) {
            BaseData data = adapter.getItemByLocalId(rs.getData());
            if (data != null) {
                adapter.remove(data);
            } else {
                LogUtil.w(TAG, "not found item by localId = %s", rs.getData());
            }
        }
    }

    /**
     * The parsed notify is added only when the adapter already holds an item with the same seq, so
     * state changes for messages not on screen are ignored.
     */
    @Override
    public void onNotifyStateUpdate(int callId, ReturnData<Notify> rs) {
        if (rs.isOK()) {
            Notify notify = rs.getData();
            if (String.valueOf(notify.taskUid).equals(taskUid)) {
                BaseData oldData = adapter.getItemBySeq(notify.getSeq());
                if (oldData != null) {
                    adapter.add(ImDataUtil.parseUIData(notify));
                }
            }
        }
    }

    @Override
    public void onNotifyRevocation(int callid, ReturnData<String> rs) {
        if (rs.isOK()) {
            BaseData data = adapter.getItemByLocalId(rs.getData());
            if (data == null) {
                LogUtil.i(TAG, "not found item by localId: %s", rs.getData());
            } else {
                adapter.remove(data);
            }
        }
    }

    /**
     * The map from the service goes straight to the adapter, which updates the unread counts it
     * displays.
     */
    @Override
    public void onUnreadUserCountQuery(int callId, ReturnData<Map<String, Integer>> rs) {
        LogUtil.i(TAG, "onUnreadUserCountQuery->callId : %d, rs: %s", callId, rs);
        if (rs.isOK()) {
            adapter.updateUnreadCount(rs.getData());
        }
    }

    /**
     * Unread member lists are not supported, so these results are ignored.
     */
    @Override
    public void onUnreadUserListQuery(int callId, ReturnData<Map<String, List<Member>>> rs) {
        // 不支持
    }

    /**
     * Reloads only when the device is back online and the list is still empty; going through
     * onDataQueryInit keeps the isDataLoading guard against duplicate loads.
     */
    @Override
    public void onNetworkChange() {
        boolean isOnline = NetworkUtil.isNetworkAvailable(getActivity());
        if (isOnline && adapter.isEmpty()) {
            LogUtil.i(TAG, "on network connected, start load data");
            this.onDataQueryInit(0, 0);
        }
    }

    /**
     * Returns -1 while a load is running; otherwise starts the first page for the given time range
     * and, alongside it, the @-message list query that onAtMsgListQuery filters by atMsgCallId.
     */
    @Override
    public int onDataQueryInit(long startTime, long endTime) {
        if (isDataLoading) {
            LogUtil.w(TAG, "data is already loading, loadType = %d", dataloadType);
            return -1;
        }

        dataloadType = LOAD_TYPE_INIT;
        isDataLoading = true;
        notifyQueryCallId = ServiceFactory.instance().getNotifyService().
                queryMsgListByTaskId(taskUid, startTime, endTime, notifyPageCount, false);

        // 查询@消息列表
        atMsgCallId = ServiceFactory.instance().getNotifyService().queryAtMsgList(taskUid, 1, 200);

        LogUtil.i(TAG, "onDataQueryInit->callId = %d, atMsgCallId = %d", notifyQueryCallId, atMsgCallId);
        return notifyQueryCallId;
    }

    /**
     * A refresh asks for the latest page with no time bounds (0, 0) and, unlike init, does not
     * re-query @ messages.
     */
    @Override
    public int onDataQueryRefresh() {
        if (isDataLoading) {
            LogUtil.w(TAG, "data is already loading, loadType = %d", dataloadType);
            return -1;
        }

        dataloadType = LOAD_TYPE_REFRESH;
        isDataLoading = true;
        notifyQueryCallId = ServiceFactory.instance().getNotifyService().
                queryMsgListByTaskId(taskUid, 0, 0, notifyPageCount, false);
        return notifyQueryCallId;
    }

    /**
     * Asks for the page that ends at endTime; historyLoading and the loading bar stay on until
     * onNotifyQuery clears them.
     */
    @Override
    public int onDataQueryHistory(long endTime) {
        if (isDataLoading) {
            LogUtil.w(TAG, "data is already loading, loadType = %d", dataloadType);
            return -1;
        }

        dataloadType = LOAD_TYPE_HISTORY;
        isDataLoading = true;
        historyLoading = true;
        showLoadingBar();
        notifyQueryCallId = ServiceFactory.instance().getNotifyService().
                queryMsgListByTaskId(taskUid, 0, endTime, notifyPageCount, false);
        return notifyQueryCallId;
    }

    /**
     * Incremental updates are not supported; 0 is returned and no query is issued.
     */
    @Override
    public int onDataQueryUpdate(long startTime) {
        LogUtil.d(TAG, "not support query update, startTime: %d", startTime);
        return 0;
    }

    /**
     * Loading flags and the loading bar are cleared before the result check, so a failed query
     * still frees the next load. Example: scrolling up calls onDataQueryHistory(endTime); the
     * reply arrives with LOAD_TYPE_HISTORY and goes to onHistoryLoadResult without replacing the
     * list, whereas init and refresh replace it below.
     */
    @Override
    public void onNotifyQuery(int callId, ReturnData<List<Notify>> rs) {
        if (callId != notifyQueryCallId) {
            return;
        }

        LogUtil.i(TAG, "callId = %d, rs.code = %d", callId, rs.getCode());

        isDataLoading = false;
        historyLoading = false;
        hideLoadingBar();

        // A data-deleted error tells the action listener to check whether the task was deleted;
        // every other error is dropped silently.
        if (!rs.isOK()) {
            if (ErrHandler.isDataDeleted(rs.getCode())) {
                if (actionListener != null) {
                    actionListener.onTaskCheckDelete();
                } else {
                    LogUtil.w(TAG, "unexpected action listener null");
                }
            }
            return;
        }

        List<BaseData> dataList = ImDataUtil.parseUIDataList(rs.getData());

        switch (dataloadType) {
            // Opening the chat marks the task's messages read on the service side; refresh does
            // not.
            case LOAD_TYPE_INIT: {
                // 将未读消息变为已读
                ServiceFactory.instance().getNotifyService().changeNotifyUnread(taskUid);
                break;
            }

            case LOAD_TYPE_HISTORY: {
                super.onHistoryLoadResult(dataList);
                return;
            }

            case LOAD_TYPE_REFRESH: {
                // 未操作
                break;
            }

            default:
                return;
        }

        // Reached only for init and refresh: the adapter content is replaced entirely and then
        // scrolled to the newest item.
        isDataInited = true;

        // 重置列表数据
        adapter.setDataSet(dataList);

        // 更新头部时间
        if (!TxtUtil.isEmpty(dataList)) {
            // The date bar is shown only for a non-empty page and is not hidden again when a page
            // comes back empty.
            dateLineBar.setVisibility(View.VISIBLE);
            updateTopDate(0);
        }

        // 滚动Item到底部
        showLatestItem();
    }

    /**
     * On a matching, successful response the at-data list is rebuilt from the service result; the
     * tips view is hidden when it is empty and fed the list otherwise.
     */
    @Override
    public void onAtMsgListQuery(int callId, ReturnData<List<AtMsg>> rs) {
        if (callId != atMsgCallId)
            return;

        if (!rs.isOK()) {
            LogUtil.w(TAG, "at msg query failed: %d", rs.getCode());
            return;
        }

        atDataList = AtMsgUtil.toAtDataList(rs.getData());

        if (TxtUtil.isEmpty(atDataList)) {
            atListTips.setVisibility(View.GONE);
        } else {
            atListTips.setVisibility(View.VISIBLE);
            atListTips.setAtList(atDataList);
        }
    }

    /**
     * Removes every local @ entry whose seq is in the deleted array and refreshes the tips; the
     * tips view stays visible even if the list becomes empty.
     */
    @Override
    public void onAtMsgDel(int callid, ReturnData<long[]> rs) {
        // 有聊天消息被读取，移除@消息列表
        if (rs.isOK() && !TxtUtil.isEmpty(atDataList) && !NumberUtil.isEmpty(rs.getData())) {
            long[] deletedAtSeq = rs.getData();
            Iterator<AtData> iterator = atDataList.iterator();
            while (iterator.hasNext()) {
                AtData atData = iterator.next();
                if (NumberUtil.contains(deletedAtSeq, atData.seq)) {
                    iterator.remove();
                }
            }
            atListTips.setAtList(atDataList);
        }
    }

    /**
     * 处理At消息显示事件：聊天消息显示后，自动移除对应的@记录
     */
    private void processAtMsgShowing(BaseData data) {
        // 聊天消息是@我的消息，则移除@记录
        if (AtMsgUtil.isAtMe(data)) {
            // Showing an @-me message is treated as reading it.
            readAtMsg(data.seq);
        }
    }

    /**
     * 删除一条@消息(用户读取@消息之后触发)
     */
    private void readAtMsg(long seq) {
        // A delete request is sent only when the seq is in the local @ list, and at most one per
        // call; the local list shrinks later in onAtMsgDel.
        LogUtil.i(TAG, "auto read at msg: %d", seq);
        if (TxtUtil.isEmpty(atDataList)) {
            return;
        }

        for (AtData atData : atDataList) {
            if (atData.seq == seq) {
                ServiceFactory.instance().getNotifyService().deleteAtMsg(taskUid, new long[]{seq});
                break;
            }
        }
    }

    /**
     * 加载草稿
     */
    private void loadDraft(String taskUid) {
        // The call id is only logged; onDraftLoadEvent fills in any successful draft result.
        int callId = ServiceFactory.instance().getDraftService().loadDraft(taskUid);
        LogUtil.i(TAG, "loadDraft->callId = %d", callId);
    }

    /**
     * On success the stored draft text replaces whatever the input box shows; a failure leaves the
     * input untouched.
     */
    @Override
    public void onDraftLoadEvent(int callId, ReturnData<TaskChatDraft> rs) {
        LogUtil.i(TAG, "onDraftLoadEvent->callId = %d, rs = %s", callId, rs);
        // 校验resultCode
        if (rs.isOK()) {
            TaskChatDraft data = rs.getData();
            // 填充草稿数据到输入框中
            chatBar.getChatMsgTV().setText(data.getContent());
        } else {
            LogUtil.e(TAG, "onDraftLoadEvent->invalid resultCode = %d", rs.getCode());
        }
    }

    /**
     * 保存草稿
     */
    private void saveDraft() {
        // An empty input is still saved, flagged empty with an empty string as content, rather
        // than skipping the save.
        TaskChatDraft draft = new TaskChatDraft();
        draft.setUid(taskUid);

        String input = chatBar.getChatMsgTV().getText().toString();
        if (TextUtils.isEmpty(input)) {
            draft.setEmpty(true);
            draft.setContent("");
        } else {
            draft.setEmpty(false);
            draft.setContent(input);
        }

        int callId = ServiceFactory.instance().getDraftService().saveDraft(draft);
        LogUtil.i(TAG, "saveDraft->callId = %d", callId);
    }

    /**
     * Only logs failures; nothing is retried.
     */
    @Override
    public void onDraftSaveEvent(int callId, ReturnData rs) {
        LogUtil.i(TAG, "onDraftSaveEvent->callId = %d, rs = %s", callId, rs);

        // 校验resultCode
        if (!rs.isOK()) {
            LogUtil.e(TAG, "onDraftSaveEvent->invalid resultCode = %d", rs.getCode());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Tracing starts before the base onCreate and ends after it, so the measured span covers
        // the base class work.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(bundle);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        // The pause is reported to the tracing session before the base onPause runs.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        // The tracing begin and end calls bracket the base onResume.
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.sellelor.tasksdk.ui.chat.TaskChatFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.sellelor.tasksdk.ui.chat.TaskChatFragment");
    }
}
