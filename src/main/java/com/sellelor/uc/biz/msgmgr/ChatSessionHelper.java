/*
 * Routes a request to open a conversation to the right screen. showSessionRoom reads a
 * SessionInfo's session id and conversation type, then sends it to a chat room, a conference
 * message, a dialer, a system or app message list, a to-do list or the room manager. The single,
 * group, cluster and cloud launchers replace a missing site id with the current site. They build a
 * session id through Message.getChatSessionID and a JID, then pass both to startChat, which packs
 * everything into an Intent for ChatRoomActivity. Conference messages take an extra background
 * step: the conference is fetched, then ConfChatTask resolves its discussion group before
 * startConfChat opens the room.
 */
package com.sellelor.uc.biz.msgmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.appcenter.AppMsgListActivity;
import com.sellelor.uc.activity.appcenter.BBSBoardListActivity;
import com.sellelor.uc.activity.call.CallActivity;
import com.sellelor.uc.activity.chat.ChatHistoryActivity;
import com.sellelor.uc.activity.chat.ChatRoomActivity;
import com.sellelor.uc.activity.chat.RoomManagerActivity;
import com.sellelor.uc.activity.msgmgr.CommonMsgListActivity;
import com.sellelor.uc.activity.msgmgr.NewGroupChatTask;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.ConferenceMgrImpl;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.sdk.UCSessionsCallback;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.JID;
import com.tang.gnettangsdkui.entity.GroupEntity;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 打开对话窗口的统一入口类
 */
public class ChatSessionHelper {
    private static final String TAG = "ChatSessionHelper";


    /**
     * The order of the checks matters. The AppChat test on the high bits of the session id runs
     * first, so such a session opens the chat room whatever its conversation type. Any type not
     * listed falls through to the common message list. Only some branches clear the unread count
     * here; the chat-room path instead hands newMsgNum to the activity.
     */
    public static void showSessionRoom(Context context, SessionInfo sInfo) {

        // Shifting right by 48 keeps bits 48 to 63 of the session id, which are compared with the
        // AppChat app id value.
        if ((sInfo.getChatSessionID() >> 48) == AppId.AppChat.getValue()) {
            // A non-empty top index marks the session as pinned, the back-return flag is false,
            // and the unread count travels as the new-message extra.
            ChatSessionHelper.startChat(context, sInfo.getChatSessionID(), sInfo.getConversation(), sInfo.sessionTitle, sInfo.getChatJID(),
                    null, !TextUtils.isEmpty(sInfo.getTopIndex()), false, sInfo.newMsgNum);
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CONFERENCE) {
            ChatSessionHelper.showConferenceMsg(context, sInfo);
            // The unread count is cleared right after the conference view is requested, although
            // that view may still be loading in the background.
            SessionMgr.getInstance().clearNewMsgNum(sInfo.getChatSessionID());
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_AUDIOCHAT) {
            // For audio-chat sessions the last message title is the string handed to the dialer.
            String sessionTitle = sInfo.getLastMsgTitle();
            DeviceUtil.dialNumber(context, sessionTitle);
            SessionMgr.getInstance().clearNewMsgNum(sInfo.getChatSessionID());
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_SYSTEM) {
            ChatSessionHelper.startCommonChat(context, sInfo.getChatSessionID(), context.getString(R.string.msg_systemtype_title), sInfo.getConversation());
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_APPLY) {
            UCSessionsCallback call = MyApplication.getInstance().getSessionsCallback();
            int id = sInfo.getIdentify();
            // An app-level callback may take over taps on app sessions. When the callback is
            // absent, when the identify equals 10488557 (so handleTapEvent is never called), or
            // when it returns false, the app message list opens instead and the unread count is
            // left untouched.
            if (call != null && id != 10488557 && call.handleTapEvent(id, sInfo.sessionTitle)) {
                SessionMgr.getInstance().clearNewMsgNum(sInfo.getChatSessionID());
            } else {
                ChatSessionHelper.startAppChat(context, sInfo.getChatSessionID(), sInfo.sessionTitle, sInfo.getConversation(), sInfo.getChatJID());
            }
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_TODO_TASK) {// 待办任务，tudou
            UserInfo user = MyApplication.getInstance().getUserInfo();
            // Access is refused only when both a user and its config exist and canUseTudou()
            // returns false; a missing user or config lets the list open.
            if (user == null || user.config == null || user.config.canUseTudou()) {
                TudouManager.getInstance().showNotifyList(context, sInfo.getIdentify(), sInfo.sessionTitle);
            } else {
                PromptUtil.showToastMessage(context.getString(R.string.todo_task__auth_error), false);
            }
        } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_ROOM_MANAGER) {
            Intent intent = new Intent(context, RoomManagerActivity.class);
            context.startActivity(intent);
        } else {
            ChatSessionHelper.startCommonChat(context, sInfo.getChatSessionID(), sInfo.sessionTitle, sInfo.getConversation());
        }
    }

    /**
     * 启动单聊窗口
     *
     * @param context
     * @param contacterID
     * @param conversation
     * @param siteID
     */
    public static void startSingleChat(Context context, int contacterID, String sessionTitle,
                                       int conversation, int siteID, Serializable toSendContent) {
        // A site id of zero or below counts as unspecified and is replaced with the current site
        // id.
        if (siteID <= 0) {
            siteID = MyApplication.getInstance().getCurSiteId();
        }

        // The session id combines the single-chat session type with the contact id, and the JID is
        // (contacterID, siteID, 0). This overload always passes false for the back-return flag.
        startChat(context, Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, contacterID), conversation,
                sessionTitle, new JID(contacterID, siteID, 0), toSendContent, false);
    }

    /**
     * 启动单聊窗口
     *
     * @param context
     * @param contacterID
     * @param conversation
     * @param siteID
     */
    public static void startSingleChat(Context context, int contacterID, String sessionTitle,
                                       int conversation, int siteID, Serializable toSendContent, boolean bReturn) {
        // Same as the overload above, except that the caller's bReturn is forwarded.
        if (siteID <= 0) {
            siteID = MyApplication.getInstance().getCurSiteId();
        }

        startChat(context, Message.getChatSessionID(Constants.SESSION_TYPE_SINGLECHAT, contacterID), conversation,
                sessionTitle, new JID(contacterID, siteID, 0), toSendContent, bReturn);
    }

    public static void startChat(Context context, long chatSessionID, int conversation, String sessionTitle, JID toJID,
                                 Serializable toSendContent, boolean bReturn) {
        // Short form: the session is not pinned and the new-message count is 0.
        startChat(context, chatSessionID, conversation, sessionTitle, toJID, toSendContent, false, bReturn, 0);
    }

    /**
     * 启动chatroom窗口
     *
     * @param context
     * @param chatSessionID  对话会话ID
     * @param conversation   对话类型
     * @param sessionTitle   对话会话标题
     * @param toJID          对话的目标JID
     * @param toSendContent  要发送的消息内容，可能为通知联系人formID，也可能是新建的单聊或群聊ChatRoomItem
     * @param isTopSession   是否是指定对话会话
     * @param bNeedReturn    是否需要返回
     * @param bPase          新消息数
     */
    public static void startChat(Context context, long chatSessionID, int conversation, String sessionTitle, JID toJID,
                                 Serializable toSendContent, boolean isTopSession, boolean bNeedReturn, int bPase) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra("extra_session_id", chatSessionID);
        intent.putExtra("extra_session_title", sessionTitle);
        intent.putExtra("extra_chat_tojid", toJID);
        intent.putExtra("extra_session_top", isTopSession);
        intent.putExtra("extra_chat_need_back_return", bNeedReturn);
        intent.putExtra("extra_chat_new_msg_count", bPase);

        // ArrayList content goes in as a parcelable list under a separate key, and any other
        // Serializable goes in as a single extra. The receiver therefore finds list content and
        // single content under different keys, and null content adds neither key.
        if (toSendContent != null) {
            if (toSendContent instanceof ArrayList) {
                intent.putParcelableArrayListExtra("extra_msg_content_list", (ArrayList) toSendContent);
            } else {
                intent.putExtra("extra_msg_content", toSendContent);
            }
        }

        // A conversation of zero or below triggers a local lookup, and 0 is sent when the session
        // is not stored locally. startCommonChat, startAppChat and startSingleAudioChat look up
        // only negative values, so 0 passes through them unchanged.
        if (conversation <= 0) {// 当对话类型为0时，根据sessionID查询对话类型，这样做可以减少对话类型地参数传递
            SessionInfo sInfo = SessionMgr.getInstance().getSessionInfoFromLocal(chatSessionID);
            conversation = sInfo != null ? sInfo.getConversation() : 0;
        }

        intent.putExtra("extra_conversation", conversation);
        // CLEAR_TOP reuses an existing ChatRoomActivity in the task and closes the activities
        // above it, instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 如果context不是Activity，则此代码不能删除
        if (!(context instanceof Activity)) {
            // Android requires NEW_TASK when an activity is started from a non-Activity context
            // such as a service or the application; without it startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 启动聊天历史
     *
     * @param context
     * @param chatSessionID
     * @param conversation
     * @param sessionTitle
     * @param toJID
     * @param toSendContent
     */
    public static void startChatHistory(Context context, long chatSessionID, int conversation, String sessionTitle, JID toJID,
                                        Serializable toSendContent) {
        // Uses the same content, lookup and flag handling as startChat, but targets the history
        // screen and omits the pinned, return and new-message extras.
        Intent intent = new Intent(context, ChatHistoryActivity.class);
        intent.putExtra("extra_session_id", chatSessionID);
        intent.putExtra("extra_session_title", sessionTitle);
        intent.putExtra("extra_chat_tojid", toJID);
        if (toSendContent != null) {
            if (toSendContent instanceof ArrayList) {
                intent.putParcelableArrayListExtra("extra_msg_content_list", (ArrayList) toSendContent);
            } else {
                intent.putExtra("extra_msg_content", toSendContent);
            }
        }

        if (conversation <= 0) {// 当对话类型为0时，根据sessionID查询对话类型，这样做可以减少对话类型地参数传递
            SessionInfo sInfo = SessionMgr.getInstance().getSessionInfoFromLocal(chatSessionID);
            conversation = sInfo != null ? sInfo.getConversation() : 0;
        }

        intent.putExtra("extra_conversation", conversation);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 如果context不是Activity，则此代码不能删除
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 启动群聊窗口
     *
     * @param context
     * @param group           群数据
     * @param toSendContent   待转发或收藏的消息
     */
    public static void startGroupChat(Context context, Discussion group, Serializable toSendContent) {
        // The group kind picks the launcher: project groups open as group chat, multi-chat groups
        // as cluster chat and cloud-file groups as cloud chat. Other kinds are only logged, with
        // is_display as the reported type. Conversation 0 is passed so that startChat resolves it
        // from the local session store.
        if (group == null) {
            LogUtil.w(TAG, "startGroupChat->Invalid param of discussion null", group);
        } else {
            if (group.isProjectGroup()) {
                startGroupChat(context, group.ID, group.name, 0, group.siteID, toSendContent);
            } else if (group.isMultiChatGroup()) {//多人聊天性质的
                startClusterChat(context, group.ID, group.name, 0, group.siteID, toSendContent);
            } else if (group.isCloudFileGroup()) {
                startCloudChat(context, group.ID, group.name, 0, group.siteID, toSendContent);
            } else {
                LogUtil.i(TAG, "startGroupChat->unknown group type: %d", group.is_display);
            }
        }
    }

    /**
     * 启动群聊窗口
     *
     * @param context
     * @param group           群数据
     * @param toSendContent   待转发或收藏的消息
     */
    public static void startGroupChat(Context context, Discussion group, Serializable toSendContent, boolean bReturn) {
        // Same dispatch as the overload above, but bReturn is forwarded to each launcher.
        if (group == null) {
            LogUtil.w(TAG, "startGroupChat->Invalid param of discussion null", group);
        } else {
            if (group.isProjectGroup()) {
                startGroupChat(context, group.ID, group.name, 0, group.siteID, toSendContent, bReturn);
            } else if (group.isMultiChatGroup()) {//多人聊天性质的
                startClusterChat(context, group.ID, group.name, 0, group.siteID, toSendContent, bReturn);
            } else if (group.isCloudFileGroup()) {
                startCloudChat(context, group.ID, group.name, 0, group.siteID, toSendContent, bReturn);
            } else {
                LogUtil.i(TAG, "startGroupChat->unknown group type: %d", group.is_display);
            }
        }
    }

    /**
     * 启动群聊窗口
     *
     * @param context
     * @param scsID
     * @param conversation
     * @param gsid
     * @param toSendContent          待转发的消息
     */
    public static void startGroupChat(Context context, int scsID, String sessionTitle,
                                      int conversation, int gsid, Serializable toSendContent) {
        // A gsid of zero or below falls back to the current site id.
        if (gsid <= 0) {
            gsid = MyApplication.getInstance().getCurSiteId();
        }

        // The session id is built from the group-chat session type and scsID; the JID targets the
        // group on that site.
        startChat(context, Message.getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, scsID), conversation,
                sessionTitle, new JID(scsID, gsid, 0), toSendContent, false);
    }

    /**
     * 启动群聊窗口
     *
     * @param context
     * @param scsID
     * @param conversation
     * @param gsid
     * @param toSendContent          待转发的消息
     */
    public static void startGroupChat(Context context, int scsID, String sessionTitle,
                                      int conversation, int gsid, Serializable toSendContent, boolean bReturn) {
        // Same as the previous overload, except that bReturn is forwarded instead of false.
        if (gsid <= 0) {
            gsid = MyApplication.getInstance().getCurSiteId();
        }

        startChat(context, Message.getChatSessionID(Constants.SESSION_TYPE_GRPCHAT, scsID), conversation,
                sessionTitle, new JID(scsID, gsid, 0), toSendContent, bReturn);
    }

    /**
     * 启动多人聊天窗口
     *
     * @param context
     * @param scsID
     * @param conversation
     * @param gsid
     * @param toSendContent          待转发的消息
     */
    public static void startClusterChat(Context context, int scsID, String sessionTitle,
                                        int conversation, int gsid, Serializable toSendContent) {
        if (gsid <= 0) {
            gsid = MyApplication.getInstance().getCurSiteId();
        }

        // Cluster chats differ from group chats only in the session type used for the session id.
        startChat(context, Message.getChatSessionID(Constants.SESSION_TYPE_CLUCHAT, scsID), conversation,
                sessionTitle, new JID(scsID, gsid, 0), toSendContent, false);
    }

    /**
     * 启动多人聊天窗口
     *
     * @param context
     * @param scsID
     * @param conversation
     * @param gsid
     * @param toSendContent          待转发的消息
     */
    public static void startClusterChat(Context context, int scsID, String sessionTitle,
                                        int conversation, int gsid, Serializable toSendContent, boolean bReturn) {
        if (gsid <= 0) {
            gsid = MyApplication.getInstance().getCurSiteId();
        }

        // The session id uses the cluster type, and bReturn is forwarded.
        startChat(context, Message.getChatSessionID(Constants.SESSION_TYPE_CLUCHAT, scsID), conversation,
                sessionTitle, new JID(scsID, gsid, 0), toSendContent, bReturn);
    }

    public static void startCloudChat(Context context, int scsID, String sessionTitle,
                                      int conversation, int gsid, Serializable toSendContent) {
        if (gsid <= 0) {
            gsid = MyApplication.getInstance().getCurSiteId();
        }

        // Cloud-file chats use the cloud-chat session type; otherwise this matches the group and
        // cluster launchers.
        startChat(context, Message.getChatSessionID(Constants.SESSION_TYPE_CLOUDCHAT, scsID), conversation,
                sessionTitle, new JID(scsID, gsid, 0), toSendContent, false);
    }

    public static void startCloudChat(Context context, int scsID, String sessionTitle,
                                      int conversation, int gsid, Serializable toSendContent, boolean bReturn) {
        if (gsid <= 0) {
            gsid = MyApplication.getInstance().getCurSiteId();
        }

        // The session id uses the cloud type, and bReturn is forwarded.
        startChat(context, Message.getChatSessionID(Constants.SESSION_TYPE_CLOUDCHAT, scsID), conversation,
                sessionTitle, new JID(scsID, gsid, 0), toSendContent, bReturn);
    }

    /**
     * 启动会议聊天页面
     *
     * @param context
     * @param chatSessionID
     * @param conversation
     * @param toJID
     * @param confId
     */
    public static void startConfChat(Context context, long chatSessionID, String sessionTitle, int conversation,
                                     JID toJID, boolean noSendMsg,
                                     int confId) {
        // Unlike startChat, the conversation is used as given without a local lookup, and there is
        // no branch adding NEW_TASK. noSendMsg and confId travel as extras for the room.
        Intent intent = new Intent(context, ChatRoomActivity.class);
        intent.putExtra("extra_session_id", chatSessionID);
        intent.putExtra("extra_session_title", sessionTitle);
        intent.putExtra("extra_conversation", conversation);
        intent.putExtra("extra_chat_tojid", toJID);
        intent.putExtra("no_send_msg", noSendMsg);
        intent.putExtra("extra_conf_id", confId);
        // setFlags replaces any existing flags, so CLEAR_TOP is the only one set.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 启动新对话的群聊页面
     *
     * @param context
     * @param memberList      对话群成员
     * @param toSendContent   待转发的消息
     * @param singleProject   是否单项目群
     * @param isCreateBigGroup
     */
    public static void startNewChat(Context context, List<Contacter> memberList, Serializable toSendContent,
                                    int singleProject, boolean isCreateBigGroup) {
        // Delegates with null tag data, which leaves the shortcuts to a single chat enabled.
        startNewChat(context, memberList, toSendContent, singleProject, isCreateBigGroup, null);
    }

    /**
     * 启动新对话的群聊页面
     *
     * @param context
     * @param memberList      对话群成员
     * @param toSendContent   待转发的消息
     * @param singleProject   是否单项目群
     * @param isCreateBigGroup
     */
    public static void startNewChat(Context context, List<Contacter> memberList, Serializable toSendContent,
                                    int singleProject, boolean isCreateBigGroup, String tag_data) {
        // A null or empty member list does nothing at all.
        if (memberList != null && memberList.size() > 0) {
            // With one member and no tag data, that member gets a single chat and a calling
            // Activity is finished.
            if (memberList.size() == 1 && tag_data == null) {
                Contacter contacter = memberList.get(0);
                if (contacter != null) {
                    ChatSessionHelper.startSingleChat(context, contacter.userID, contacter.realName, 0, contacter.siteID, toSendContent);
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
                // Returns even when the sole entry is null, so no group task starts in that case.
                return;
            }
            UserInfo user = MyApplication.getInstance().getUserInfo();
            // The current user is inserted at index 0 when contains reports it absent, which
            // changes the caller's list. For example, [A, B] becomes [user, A, B] and then goes to
            // the group task.
            if (!memberList.contains(user)) {
                memberList.add(0, user);
            } else if (memberList.size() == 2 && tag_data == null) {
                // If the list already holds the user and has exactly two entries with no tag data,
                // the entry at index 1 is taken as the peer for a single chat. If that entry is
                // null, the code falls through to group creation.
                Contacter contacter = memberList.get(1);
                if (contacter != null) {
                    ChatSessionHelper.startSingleChat(context, contacter.userID, contacter.realName, 0, contacter.siteID, toSendContent);
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                    return;
                }
            }

            NewGroupChatTask task = new NewGroupChatTask(context, 0, singleProject, isCreateBigGroup, toSendContent);
            // Tag data is set before execution so that the background work sees it. The task then
            // runs on the common pool with the possibly extended list.
            task.setTag_data(tag_data);
            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, memberList);
        }
    }

    /**
     * 启动系统消息聊天列表
     *
     * @param context
     * @param chatSessionID
     */
    public static void startCommonChat(Context context, long chatSessionID, String sessionTitle, int conversation) {
        Intent intent = new Intent(context, CommonMsgListActivity.class);
        intent.putExtra("extra_session_id", chatSessionID);
        intent.putExtra("extra_session_title", sessionTitle);

        // Only a negative conversation triggers the lookup, so 0 is sent as is.
        if (conversation < 0) {// 当对话类型小于0时，根据sessionID查询对话类型，这样做可以减少对话类型地参数传递
            SessionInfo sInfo = SessionMgr.getInstance().getSessionInfoFromLocal(chatSessionID);
            conversation = sInfo != null ? sInfo.getConversation() : 0;
        }

        intent.putExtra("extra_conversation", conversation);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 打开会议信息（webconf消息或会议聊天播报消息）
     *
     * @param context
     * @param sInfo   对话窗口信息
     */
    public static void showConferenceMsg(final Context context, final SessionInfo sInfo) {
        // Null session info returns silently.
        if (sInfo == null) {
            return;
        }

        // The calendar string is taken from the last message before branching, so both the direct
        // path and the background fetch use it.
        final String calendar = MessageHelper.getIcalendarFromMsg(sInfo.lastMsg);
        // 非会议聊天播报消息
        if (sInfo.lastMsg == null || (!sInfo.lastMsg.isConfChatMsg() && !sInfo.lastMsg.isReportMsg())) {
            // With no last message, or one that is neither a conference chat nor a report message,
            // the conference message screen opens at once with the session identify, 0L, 0 and the
            // calendar.
            IntentUtil.showConfMsgUI(context, sInfo.getIdentify(), 0L, 0, calendar, null);
        } else {// Webconf聊天播报消息

            // Conference chat and report messages need the conference loaded off the main thread.
            // doInBackground fetches it by identify and calendar, and onPostExecute then starts
            // the chat task on the main thread.
            AsyncTask<Void, Integer, ReturnMessage> asyncTask = new AsyncTask<Void, Integer, ReturnMessage>() {
                @Override
                protected ReturnMessage doInBackground(Void... params) {
                    LogUtil.d(TAG, "getIdentify:  " + sInfo.getIdentify());
                    return ConferenceMgrImpl.getInstance().getConf(sInfo.getIdentify(), 0L, calendar);
                }

                @Override
                protected void onPostExecute(ReturnMessage rm) {
                    super.onPostExecute(rm);

                    // On a null or failed result nothing opens and the message state is not
                    // updated.
                    if (rm != null && rm.isSuccessFul()) {
                        Conference mConference = (Conference) rm.body;
                        boolean bForbidSend = false;

                        // A conference that is canceled for the current user opens its chat with
                        // sending disabled.
                        if (mConference.isCanceled(MyApplication.getInstance().getAppUserId())) {
                            bForbidSend = true;
                        }
                        ConfChatTask confChatTask = new ConfChatTask(context, mConference, bForbidSend);
                        confChatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The state update (type CONFMSG_TYPE_CHAT, value 4) runs as soon as the
                        // task is started, not after the room opens. A failure here is only
                        // logged.
                        if (!AppFactory.getMessageDAO().updateState(sInfo.getChatSessionID(), Constants.CONFMSG_TYPE_CHAT, 4).isSuccessFul()) {
                            LogUtil.e(TAG, "showConferenceMsg updateState error");
                        }
                    }
                }
            };
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * 启动应用聊天窗口
     *
     * @param context
     * @param chatSessionID
     * @param sessionTitle
     * @param conversation
     * @param toJID
     */
    public static void startAppChat(Context context, long chatSessionID, String sessionTitle, int conversation,
                                    JID toJID) {
        Class<?> targetClass = AppMsgListActivity.class;
        // The session id is cast to int for the BBS check, so only its low 32 bits are tested. BBS
        // app ids open the board list; all others open the app message list.
        if (BBSUtil.isBBSAPPID((int) chatSessionID)) {
            targetClass = BBSBoardListActivity.class;
        }

        Intent intent = new Intent(context, targetClass);
        intent.putExtra("extra_session_id", chatSessionID);
        intent.putExtra("extra_session_title", sessionTitle);
        intent.putExtra("extra_chat_tojid", toJID);

        // Only a negative conversation triggers the lookup, so 0 is sent unchanged.
        if (conversation < 0) {// 当对话类型小于0时，根据sessionID查询对话类型，这样做可以减少对话类型地参数传递
            SessionInfo sInfo = SessionMgr.getInstance().getSessionInfoFromLocal(chatSessionID);
            conversation = sInfo != null ? sInfo.getConversation() : 0;
        }

        intent.putExtra("extra_conversation", conversation);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 启动应用聊天窗口
     *
     * @param context
     * @param appID
     * @param sessionTitle
     * @param conversation
     * @param gsid
     */
    public static void startAppChat(Context context, int appID, String sessionTitle, int conversation, int gsid) {
        // A gsid of zero or below falls back to the current site.
        if (gsid <= 0) {
            gsid = MyApplication.getInstance().getCurSiteId();
        }

        // The session id uses the app session type with appID, and the JID uses appID as its id.
        startAppChat(context, Message.getChatSessionID(Constants.SESSION_TYPE_APPLY, appID), sessionTitle,
                conversation, new JID(appID, gsid, 0));
    }

    /**
     * 启动聊天窗口
     *
     * @param context
     * @param myself
     * @param peerUser 聊天对象
     * @param chatSessionID
     * @param conversation
     */
    public static void startSingleAudioChat(Context context,
                                            UserEntity myself,
                                            UserEntity peerUser,
                                            long chatSessionID,
                                            int conversation,
                                            String confId) {
        LogUtil.i(TAG, "startSingleAudioChat start actvity");
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("extra_myself_entity", myself);
        intent.putExtra("extra_peer_entity", peerUser);
        intent.putExtra("extra_session_id", chatSessionID);

        // The conf id is attached only on the recipient side with a non-null id. Integer.valueOf
        // throws NumberFormatException if the string is not numeric.
        if (myself.getUserType() == UserType.Recipient && confId != null) {//被叫人接收到confID
            intent.putExtra("extra_conf_id", Integer.valueOf(confId));
        }

        if (conversation < 0) {// 当对话类型小于0时，根据sessionID查询对话类型，这样做可以减少对话类型地参数传递
            SessionInfo sInfo = SessionMgr.getInstance().getSessionInfoFromLocal(chatSessionID);
            conversation = sInfo != null ? sInfo.getConversation() : 0;
        }

        intent.putExtra("extra_conversation", conversation);
        // NEW_TASK is always added here, so any context can start the call screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 群组呼叫功能
     *
     * @param context
     * @param mySelf
     * @param groupEntity
     * @param chatSessionId
     */
    public static void startGroupMediaCallChat(Context context, UserEntity mySelf, GroupEntity groupEntity,
                                               long chatSessionId, String confId,
                                               boolean onlyAdminInvite, boolean bAdmin) {
        LogUtil.i(TAG, "startGroupMediaCallChat start actvity");
        // Unlike the single call, no conversation extra is set, and the admin flags travel with
        // the group entity.
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("extra_myself_entity", mySelf);
        intent.putExtra("extra_group_entity", groupEntity);
        intent.putExtra("extra_session_id", chatSessionId);
        intent.putExtra("extra_only_admin_can_invite", onlyAdminInvite);
        intent.putExtra("extra_is_group_admin", bAdmin);

        // Any non-null confId is parsed, whatever the user type; a non-numeric string makes
        // Integer.valueOf throw.
        if (confId != null) {//被邀请人
            intent.putExtra("extra_conf_id", Integer.valueOf(confId));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
