/*
 * Adds the run-time state a chat screen needs to the serializable session: the object being
 * chatted with, a context for toasts, and quit and sync flags. Three of these four fields are
 * transient, so they are not carried through serialization. Send and conference permissions come
 * from the noSendMsg flag, the cached quit flag and the discussion manager's membership. Member
 * counts are read from whichever chat object is set, and cloud-file selection is decided by
 * conversation type. clear drops the held references once the screen is done with the session.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.Intent;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.yunku.CloudFileManager;

public class ChatRoomSession extends ChatSession {
    private static final String TAG = "ChatRoomSession";
    /*聊天对象，一般为单聊或群聊*/
    private transient Object chatToObj;

    /**
     * Volatile, so a write from another thread is seen by readers; unlike the fields below it is
     * not transient and survives serialization.
     */
    public volatile boolean hasSyncContacterInfo; //聊天对象用户信息是否同步了

    public transient boolean groupQuit; //群聊是否退出
    public transient Context context;

    public ChatRoomSession() {
    }

    public ChatRoomSession(int conversationType) {
        this.conversationType = conversationType;
    }

    public ChatRoomSession(Context context, Intent intent) {
        super(intent);
        this.context = context;
    }

    /**
     * noSendMsg is checked before membership, so a session barred from sending shows the cancel
     * notice rather than the quit notice. When showTip is true, context must be non-null, which
     * clear() undoes.
     */
    public boolean cannotSendMsg(boolean showTip) {
        if (noSendMsg) {
            if (showTip) {
                PromptUtil.showToastMessage(context.getString(R.string.conf_chat_cancel_msg),
                        context, true);
            }
            return true;
        } else if (checkDiscussionQuit()) {
            if (showTip) {
                PromptUtil.showToastMessage(context.getString(R.string.chat_group_me_quit_notice),
                        context, true);
            }
            return true;
        }
        return false;
    }

    /**
     * 检测群组是否被退出
     */
    public boolean checkDiscussionQuit() {
        // Only group-style and conference sessions can be quit; membership is looked up by toJID's
        // user id, so toJID must be set.
        if ((isGroupChat() || isConfChat())) {
            if (!DiscussionMgr.getInstance().isDiscussionJoined(getToId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否不能创建会议
     */
    public boolean cannotCreateConf() {
        // Uses the cached groupQuit flag, not a fresh membership lookup.
        return noSendMsg || groupQuit;
    }

    /**
     * 清除数据
     */
    public void clear() {
        // After this runs, methods that read toJID or context need those fields set again.
        LogUtil.d(TAG, "clear");
        this.fromJID = null;
        this.toJID = null;
        this.sessionTitle = null;
        this.chatToObj = null;
        this.context = null;
    }

    public Contacter getChatToContactor() {
        return chatToObj instanceof Contacter ? (Contacter) chatToObj : null;
    }

    public Discussion getChatToDiscussion() {
        return chatToObj instanceof Discussion ? (Discussion) chatToObj : null;
    }

    public Conference getChatToConference() {
        return chatToObj instanceof Conference ? (Conference) chatToObj : null;
    }

    public void setChatToObj(Object chatToObj) {
        this.chatToObj = chatToObj;
    }

    /**
     * 获取会话成员的个数
     */
    public int getChatMemberCount() {
        // A single chat counts two people, group-style chats read the discussion's count, and
        // conference chats read the participant size. Any other type, or no chat object, yields 0.
        int count = 0;
        if (isSingleChat()) {
            count = 2;
        } else if (isGroupChat()) {
            if (chatToObj != null) {
                count = getChatToDiscussion().count;
            }
        } else if (isConfChat() && chatToObj != null) {
            count = getChatToConference().getConfPartSize();
        }
        return count;
    }

    /**
     * 是否能选择云共享文件
     */
    public boolean canSelectCloudFile() {
        boolean result = false;
        // Nothing is selectable while the cloud file service is unavailable. Otherwise single,
        // group, cluster and conference sessions allow selection, cloud chats do not, and unlisted
        // types stay false.
        if (CloudFileManager.getInstance().isAvailable()) {
            if (conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
                result = true;

            } else if (conversationType == Constants.SESSION_TYPE_GRPCHAT) {
                result = true;

            } else if (conversationType == Constants.SESSION_TYPE_CLUCHAT) {
                result = true;

            } else if (conversationType == Constants.SESSION_TYPE_CLOUDCHAT) {
                result = false;

            } else if (conversationType == Constants.SESSION_TYPE_CONFERENCE) {
                result = true;
            }
        }
        return result;
    }
}
