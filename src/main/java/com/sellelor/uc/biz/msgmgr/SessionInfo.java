package com.sellelor.uc.biz.msgmgr;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.thrift.JID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One session in the session list. chatSessionID holds the conversation type in its upper 32 bits
 * and the id in its lower 32. Equality, hashing and the type and id getters all rely on that
 * layout.
 */
public class SessionInfo implements Serializable, Comparable<SessionInfo> {

    private static final long serialVersionUID = -7486602803471122095L;
    private static final String TAG = "SessionInfo";

    private int conversation;
    private int conversationType;
    public long lastUpdateMinTime;// 本地拉取的最小消息时间
    public long lastUpdateMaxTime;
    public int newMsgNum;
    public String sessionTitle;
    public String avatarUri;
    public boolean needSoundPrompt;
    public boolean needVibratePrompt;
    public Message lastMsg;
    private long chatSessionID;
    public boolean hidden;
    public int matchCount;// 搜索时匹配人数或群组数或消息数
    public boolean atFlag = false;// 是否@过
    public boolean isArchived = false;// 群是否已归档
    public boolean isDeleted = false;// 群是否已被删除
    public long sessionTopTime;// 会话的置顶时间
    public long lastDraftTimestamp;// 草稿时间戳
    public String lastDraft;// 草稿信息
    public String draftAtUserString;// 草稿@的成员
    private String topindex;// 会话置顶时标签

    public SessionInfo() {

    }

    /**
     * getAvatarUrl is called for its side effect, which fills sessionTitle and avatarUri from
     * lastMsg.
     */
    public SessionInfo(Message lastMsg) {
        this.lastMsg = lastMsg;
        this.getAvatarUrl();
    }

    /**
     * 更新到当前会话内
     *
     * @param sInfo
     */
    public void updateFromSessionInfo(SessionInfo sInfo) {
        if (sInfo != null) {
            // sInfo.lastMsg must be non-null because it is dereferenced. Unread counts are added
            // together, not replaced.
            lastMsg = sInfo.lastMsg;
            conversation = lastMsg.conversation;
            newMsgNum += sInfo.newMsgNum;
            hidden = sInfo.hidden;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes both halves of the id. Example: type 3 and id 100 give (100 + 31) * 31 + 3 = 4064.
        return ((int) getChatSessionID() + prime) * prime + (int) (getChatSessionID() >> 32);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SessionInfo other = (SessionInfo) obj;
        // Compares through the getter, so an id still at zero is first derived from lastMsg.
        if (getChatSessionID() != other.getChatSessionID())
            return false;
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SessionInfo [conversation=").append(conversation).append(", conversationType=").append(conversationType).append(", lastUpdateMaxTime=").append(lastUpdateMaxTime).append(", newMsgNum=").append(newMsgNum)
                .append(", sessionTitle=").append(sessionTitle).append(", avatarUri=").append(avatarUri).append(", lastMsg=").append(lastMsg).append(", chatSessionID=").append(chatSessionID).append(", hidden=").append(hidden)
                .append(", lastDraft=").append(lastDraft).append("]");
        return builder.toString();
    }

    public long getChatSessionID() {
        // The id is cached only when it is positive; a zero id is derived again from lastMsg on
        // every call.
        if (chatSessionID > 0)
            return chatSessionID;
        if (lastMsg != null)
            this.chatSessionID = lastMsg.getChatSessionID();
        return this.chatSessionID;
    }

    public void setChatSessionID(long chatSessionID) {
        this.chatSessionID = chatSessionID;
    }

    public int getConversation() {
        if (conversation > 0)
            return conversation;
        if (lastMsg != null)
            conversation = lastMsg.conversation;
        return conversation;
    }

    public void setConversation(int conversation) {
        this.conversation = conversation;
    }

    public int getSiteId() {
        int siteId = 0;
        if (lastMsg != null) {
            siteId = lastMsg.getSiteId();
        }
        return siteId;
    }

    public JID getChatJID() {
        JID jid = null;
        if (lastMsg != null) {
            jid = lastMsg.getChatJID();
        }
        else {
            // Without lastMsg, the JID is built from the low 32 bits of the id and the current
            // site.
            int siteId = MyApplication.getInstance().getCurSiteId();
            jid = new JID(getIdentify(), siteId, 0);
            LogUtil.w(TAG, "getChatJID->lastMsg null, return default chatJID: %s", jid);
        }
        return jid;
    }

    public void clearTopIndex() {
        topindex = null;
        // Also cleared on lastMsg, otherwise getTopIndex would copy it back from there.
        if (lastMsg != null)
            lastMsg.topindex = null;
    }

    public void setTopIndex(String index) {
        topindex = index;
    }

    public String getTopIndex() {
        // An empty local index falls back to lastMsg.topindex, which is then cached.
        if (!TextUtils.isEmpty(topindex)) {
            return topindex;
        }

        if (lastMsg != null) {
            topindex = lastMsg.topindex;
            return topindex;
        }
        return null;
    }

    public int getConversationType() {
        return (int) (getChatSessionID() >> 32);
    }

    public int getIdentify() {
        return (int) getChatSessionID();
    }

    /**
     * 是否使用最后一条草稿
     */
    public boolean canUseLastDraft() {

        if (VerifyUtil.isNull(lastDraft))
            return false;

        return true;
    }

    public String getLastDraft() {
        return lastDraft;
    }

    /**
     * 是否需要显示from
     */
    public boolean needShowFromName() {
        boolean need = true;
        // lastMsg must be non-null. Only these content kinds show the sender, and messages from me
        // never do.
        if (lastMsg.isTextMsg() || lastMsg.isMediaMsg() || lastMsg.isDocumentMsg() || lastMsg.isCodeMsg() || (!lastMsg.isCloudChatMsg() && lastMsg.isCloudFileMsg()) || lastMsg.isLinkShareMsg() || lastMsg.isEmojiMsg()) {
            need = true;
        }
        else {
            need = false;
        }
        if (lastMsg.isFromMe()) {
            need = false;
        }
        return need;
    }

    public String getLastMsgString() {
        String msgDesc = "";
        if (lastMsg != null) {
            msgDesc = lastMsg.getMsgDesc(true);
        }
        return msgDesc;
    }

    public SpannableString getLastMsg() {
        String msgDesc = "";
        String hintString = "";
        if (canUseLastDraft()) {
            hintString = MyApplication.getInstance().getString(R.string.msg_chat_default_draft);
            msgDesc = hintString + lastDraft;
        }
        else {
            msgDesc = getLastMsgDesc();
        }

        // Capped at 100 characters. When a draft exists, the hint prefix is coloured.
        if (msgDesc.length() > 100) {
            msgDesc = msgDesc.substring(0, 100);
        }
        SpannableString spanStr = new SpannableString(msgDesc);
        if (canUseLastDraft()) {
            spanStr.setSpan(new ForegroundColorSpan(MyApplication.getInstance().getResources().getColor(R.color.msg_draft_color)), 0, hintString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

    public String getLastMsgDesc() {
        String msgDesc = "";
        String title = "";
        if (lastMsg != null) {
            msgDesc = lastMsg.getMsgDesc(true);
            // Only group messages get the "sender：" prefix, and only when the name resolves and
            // needShowFromName allows it.
            if (lastMsg.isGroupMsg()) {
                String lastMsgUser = getLastMsgFromName();
                if (TextUtils.isEmpty(lastMsgUser)) {
                    LogUtil.i(TAG, "getLastMsgDesc->can't get lastmsg userName of %d", lastMsg.from.userID);
                }
                else {
                    if (needShowFromName())
                        title = lastMsgUser + "：";
                }
                msgDesc = title + msgDesc;
            }
        }
        return msgDesc;
    }

    public String getLastMsgTitle() {
        String title = "";
        if (!TextUtils.isEmpty(sessionTitle))
            title = sessionTitle;
        else if (lastMsg != null) { // lastMsg存在
            String[] result = MessageHelper.getMsgTitle(MyApplication.getInstance(), lastMsg);
            initSessionTitle(result);
            title = sessionTitle;
        }
        return title;
    }

    /**
     * 从本地库加载会话标题
     */
    public void initSessionTitleFromLocal() {

        // Uses the stored id rather than getChatSessionID, so an id not yet derived from lastMsg
        // is looked up as it stands.
        String[] title = AppFactory.getSessionInfoDAO().querySessionTitle(chatSessionID);
        if (title != null && title.length >= 2) {
            initSessionTitle(title);
        }
    }

    /**
     * 获取会话头像
     */
    public String getAvatarUrl() {
        String avatar;
        if (!TextUtils.isEmpty(avatarUri))
            avatar = avatarUri;
        else if (lastMsg != null) { // lastMsg存在
            String[] title = MessageHelper.getMsgTitle(MyApplication.getInstance(), lastMsg);
            initSessionTitle(title);
            avatar = avatarUri;
        }
        else {
            avatar = avatarUri;
        }
        return avatar;
    }

    /**
     * 最后一条消息的时间
     *
     * @return timestamp
     */
    public long getLastMsgTime() {
        long time = 0;
        if (lastMsg != null)
            time = lastMsg.timestamp;
        return time;
    }

    @Override
    public int compareTo(SessionInfo sTwo) {
        if (sTwo == null) {
            return -1;
        }
        if (!TextUtils.isEmpty(getTopIndex())) {
            if (!TextUtils.isEmpty(sTwo.getTopIndex())) {
                if (isSystemTopSession()) { // 1、系统消息置顶
                    if (sTwo.isSystemTopSession()) { // ———双方都是系统消息置顶，不考虑草稿的时间戳
                        // A system top session without message content sorts after one with
                        // content. If neither has content, the hash codes of the indexes decide.
                        if (lastMsg == null || lastMsg.content == null) { // 自己没有lastMsg
                            if (sTwo.lastMsg != null && sTwo.lastMsg.content != null) {// 对方有lastMsg，把对方排前
                                return 1;
                            }
                            // 双方都没有lastMsg，按标签比较
                            return getTopIndex().hashCode() - sTwo.getTopIndex().hashCode();
                        }
                        else if (sTwo.lastMsg == null || sTwo.lastMsg.content == null) {// 对方没有lastMsg，自己排前
                            return -1;
                        }
                        else { // 两个都不为空的情况
                            return compareTime(sTwo);
                        }
                    }
                    else {// ——自己系统消息置顶，对方是普通会话置顶
                        return -1;
                    }
                }
                else {// 2、会话置顶，包括草稿会话
                    if (sTwo.isSystemTopSession()) // ——自己会话置顶，对方是系统消息置顶, 把对方置顶
                        return 1;
                    // ——双方都是会话置顶，根据sessionTopTime值去比较
                    else {
                        long tmsOne = 0;
                        // topTime大于自己的lastUpdateTimestamp时使用topTime
                        if (sessionTopTime > 0 && sessionTopTime > this.lastUpdateTimestamp())
                            tmsOne = sessionTopTime;
                        else
                            tmsOne = this.lastUpdateTimestamp();

                        long tmsTwo = 0;
                        if (sTwo.sessionTopTime > 0 && sTwo.sessionTopTime > sTwo.lastUpdateTimestamp())
                            tmsTwo = sTwo.sessionTopTime;
                        else
                            tmsTwo = sTwo.lastUpdateTimestamp();
                        long res = tmsTwo - tmsOne;
                        if (res <= 0) {
                            return -1;
                        }
                        else {
                            return 1;
                        }
                    }
                }
            }
        }
        else {
            if (!TextUtils.isEmpty(sTwo.getTopIndex())) {
                return 1;
            }
            else {
                return compareTime(sTwo);
            }
        }
        // Reached only when this session is a top session and sTwo is not.
        return -1;
    }

    private int compareTime(SessionInfo sTwo) {
        if (this.lastUpdateTimestamp() > sTwo.lastUpdateTimestamp()) {
            return -1;
        }
        else if (this.lastUpdateTimestamp() < sTwo.lastUpdateTimestamp()) {
            return 1;
        }
        return 0;
    }

    public long lastUpdateTimestamp() {
        // With a draft, the later of the draft time and the last message time counts. Without
        // lastMsg, only the draft time counts.
        if (VerifyUtil.isNull(lastDraft)) {// 草稿为空就返回最后一条消息的时间戳
            return getLastMsgTime();
        }
        else {// 不为空
            if (lastMsg == null) {// 只有草稿（没有lastMsg的情况）
                return lastDraftTimestamp;
            }
            else if (lastDraftTimestamp > lastMsg.timestamp)
                return lastDraftTimestamp;
            else
                return lastMsg.timestamp;
        }
    }

    // 会话列表是否显示数字
    public boolean isShowNum() {

        int conversationType = getConversationType();

        // Conference, forum, to-do and meeting room sessions show no unread number.
        if (conversationType == Constants.SESSION_TYPE_CONFERENCE) {// 会议不显示新消息
            return false;
        }

        if (getChatSessionID() == BBSUtil.getBBSChatSessionID()) {// 论坛不显示新消息
            return false;
        }

        if (conversationType == Constants.SESSION_TYPE_TODO_TASK) {// 事项不显示新消息
            return false;
        }

        if (conversationType == Constants.SESSION_TYPE_ROOM_MANAGER) {// 会议室不显示新消息
            return false;
        }

        return true;

    }

    /**
     * 从服务端获取最新标题头像、群组名称、讨论组名称、会议名称
     *
     * @return
     */
    public String getMsgTitleFromServer() {
        String[] title = null;

        int sessionType = getConversationType();
        // 单聊
        if (sessionType == Constants.SESSION_TYPE_SINGLECHAT) {
            title = SessionMgr.getInstance().getSingleChatTitleFromServer(getIdentify());
        }
        // 群
        else if (sessionType == Constants.SESSION_TYPE_GRPCHAT) {
            // Group, discussion and cloud sessions all use the group title lookup. Any other type
            // leaves title null, and the current sessionTitle is returned.
            title = SessionMgr.getInstance().getGroupChatTitleFromServer(getIdentify());
        }
        // 讨论组
        else if (sessionType == Constants.SESSION_TYPE_CLUCHAT) {
            title = SessionMgr.getInstance().getGroupChatTitleFromServer(getIdentify());
        }
        // 企业组
        else if (sessionType == Constants.SESSION_TYPE_CLOUDCHAT) {
            title = SessionMgr.getInstance().getGroupChatTitleFromServer(getIdentify());
        }
        // 会议
        else if (sessionType == Constants.SESSION_TYPE_CONFERENCE) {
            title = SessionMgr.getInstance().getConfChatTitleFromServer(getIdentify());
        }
        else if (sessionType == Constants.SESSION_TYPE_APPLY) {
            title = SessionMgr.getInstance().getAppTitleFromServer(getIdentify());
        }

        initSessionTitle(title);
        return sessionTitle;

    }

    /**
     * 保存title信息
     *
     * @param title
     */
    public void initSessionTitle(String[] title) {
        // Needs at least two entries, with [0] as the title and [1] as the avatar. Null or shorter
        // arrays change nothing.
        if (title != null && title.length >= 2) { // 有title
            sessionTitle = title[0];
            avatarUri = title[1];
        }
    }

    /**
     * 返回最新消息的发送人名称
     */
    public String getLastMsgFromName() {
        String userName;
        // lastMsg must be non-null.
        if (!lastMsg.isFromMe()) {
            userName = MessageHelper.getContacterNameById(lastMsg.from.userID);
        }
        else {
            // 自己发的消息显示“你”
            userName = MyApplication.getInstance().getString(R.string.you);
        }
        return userName;
    }

    /**
     * 返回草稿中@的人员
     */
    public List<Integer> draftAtUserList() {
        // Returns null when VerifyUtil.isNull holds for the string, and an empty list is still
        // possible otherwise.
        if (VerifyUtil.isNull(draftAtUserString))
            return null;
        // The ids are comma-separated, and entries that fail to parse or equal zero are dropped.
        // Example: "12,abc,0,7" gives [12, 7].
        String[] atStr = draftAtUserString.split(",");
        List<Integer> atList = new ArrayList<Integer>();
        for (int i = 0; i < atStr.length; i++) {
            try {
                int userId = Integer.valueOf(atStr[i]);
                if (userId != 0)
                    atList.add(userId);
            }
            catch (Exception e) {// 出错了也能正常使用
            }
        }
        return atList;

    }

    //判断是否是置顶会话
    public boolean isTopSession() {
        return !TextUtils.isEmpty(getTopIndex()) ? true : false;
    }

    //判断是否是置顶系统消息
    public boolean isSystemTopSession() {
        // System top sessions are those whose index starts with "s".
        return getTopIndex() != null && getTopIndex().startsWith("s");
    }


    public void copyValue(SessionInfo other) {
        // Compares the stored ids, not getChatSessionID. hidden and lastDraft are left unchanged.
        if (other != null && this.chatSessionID == other.chatSessionID) {
            this.lastMsg = other.lastMsg;
            this.newMsgNum = other.newMsgNum;
            this.needSoundPrompt = other.needSoundPrompt;
            this.needVibratePrompt = other.needVibratePrompt;
            this.atFlag = other.atFlag;
            this.draftAtUserString = other.draftAtUserString;
            this.sessionTitle = other.sessionTitle;
            this.avatarUri = other.avatarUri;
        }
    }
}
