/*
 * Manages discussion groups for the signed-in user by pairing server requests made through
 * UCClient with matching writes to the local discussion DAO. Most mutating methods follow one
 * pattern: reject bad arguments with a ReturnMessage of code 101, call the server, and only on
 * success mirror the change locally, then fetch any member contacters the local store lacks
 * through ContacterMgr. Reads prefer the local database and fall back to the server when a group
 * or its member list is absent. syncDiscussionList pulls changes since the last stored sync time
 * page by page, then fetches missing contacters in the background through syncDiscussionMembers.
 */
package com.sellelor.uc.biz.contact;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.PreferenceMgr;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.biz.yunku.CloudGroupUtil;
import com.sellelor.uc.rest.UCClient;

import java.util.List;

public class DiscussionMgr {
    private static final String TAG = "DiscussionMgr";

    /**
     * Lazily created by getInstance and shared by all callers.
     */
    private static DiscussionMgr instance;
    // 讨论组第一次同步的状态
    private volatile int discusstionFirstSyncState = 0;

    // 设置讨论组第一次同步的状态
    public void setDiscussionFirstSyncState(int discusstionFirstSyncState) {
        // The setter and getter lock on the TAG string constant, while clearCache resets the same
        // field under the instance monitor, so the two paths do not share a lock.
        synchronized (TAG) {
            this.discusstionFirstSyncState = discusstionFirstSyncState;
        }
    }

    // 获取讨论组第一次同步的状态
    public int getDiscussionFirstSyncState() {
        int discusstionFirstSyncState1;
        synchronized (TAG) {
            discusstionFirstSyncState1 = discusstionFirstSyncState;
        }
        return discusstionFirstSyncState1;
    }

    /**
     * 清除缓存, 谨慎使用
     */
    public synchronized void clearDiscussionCache() {
        System.gc();
    }

    /**
     * 清楚缓存
     */
    public synchronized void clearCache() {
        clearDiscussionCache();
        // Resetting to 0 lets the next login treat the discussion list as not yet synced for the
        // first time.
        discusstionFirstSyncState = 0;
    }

    /**
     * 获取实例
     */
    public static DiscussionMgr getInstance() {
        // Double-checked creation: the outer test skips the lock once the instance exists, and the
        // inner test stops a second thread that waited on the lock from building another instance.
        if (instance == null) {
            synchronized (DiscussionMgr.class) {
                if (instance == null) {
                    instance = new DiscussionMgr();
                }
            }
        }
        return instance;
    }

    /**
     * 获取本地讨论组数据
     */
    public ReturnMessage getDisGrpListFromLocal() {
        // Pure local read; no server call and no argument check.
        return AppFactory.getDiscussionDAO().upLoadDiscussion();
    }

    /**
     * <p>
     * Description: 添加讨论组成员
     * </p>
     * @param grpID 讨论组id
     * @param memberList 成员用户list
     * @return the return message
     */
    public ReturnMessage addMember(int grpID, List<Contacter> memberList) {
        ReturnMessage rm = null;

        // An empty list passes this check and is still sent to the server; only a null list or
        // non-positive id is rejected with 101.
        if (grpID <= 0 || memberList == null) {
            rm = new ReturnMessage(101);
        } else {
            // The server returns the updated Discussion in rm.body, which is what gets persisted
            // below.
            rm = UCClient.getInstance().requestAddMembersToDiscussion(grpID, memberList);

            if (rm.isSuccessFul()) {
                Discussion discussion = (Discussion) rm.body;
                int len = discussion.memberIds.length;
                int[] memberIds = new int[len];
                for (int i = 0; i < len; i++) {
                    memberIds[i] = discussion.memberIds[i];
                }

                // 把update讨论组信息保存到本地数据库
                AppFactory.getDiscussionDAO().saveOrUpdateDiscussionAfterAdd(discussion);

                // 当本地没有对应的contacter时，需要通过服务器查询获取到
                int[] notExistIds = AppFactory.getDiscussionDAO().queryLocalNotExistMember(grpID);
                // Fetching the missing contacters here lets member lists show names without a
                // separate lookup later.
                if (notExistIds != null && notExistIds.length > 0) {
                    ContacterMgr.getInstance().getContacterList(notExistIds);
                }
            }
        }
        return rm;
    }

    /**
     * <p>
     * Description: 删除讨论组成员
     * </p>
     * @param groupId 讨论组id
     * @param memberList 成员用户list
     * @return the return message
     */
    public ReturnMessage deleteMember(int groupId, List<Integer> memberList, int shareUserId) {
        ReturnMessage rm;
        // Unlike addMember, an empty member list is not an error: it returns code 0 with no server
        // call, while a bad group id returns 101.
        if (groupId <= 0) {
            rm = new ReturnMessage(101);
        } else if (VerifyUtil.isNullOrEmpty(memberList)) {
            rm = new ReturnMessage(0);
        } else {
            // 向服务器提交删除讨论组成员
            rm = UCClient.getInstance().requestDeleteMembersFromDiscussion(groupId, memberList, shareUserId);
            // The local member rows are removed only after the server confirms, so a failed
            // request leaves the local list unchanged.
            if (rm != null && rm.isSuccessFul()) {
                // 从本地数据库删除讨论组成员
                AppFactory.getDiscussionDAO().delMember(groupId, memberList);
            }
        }
        return rm;
    }

    /**
     * <p>
     * Description: 更新讨论组名称
     * </p>
     * @param groupId 讨论组id
     * @param groupName 要修改的讨论组名称
     * @return the return message
     */
    public ReturnMessage updateDiscussionName(int groupId, String groupName) {
        ReturnMessage rm;
        if (groupId <= 0) {
            rm = new ReturnMessage(101);
        } else {
            // 向服务器提交修改讨论组名称
            rm = UCClient.getInstance().updateDiscussionName(groupId, groupName);
            // On success the session title is updated with the caller's groupName, not the name in
            // the returned Discussion.
            if (rm.isSuccessFul()) {
                Discussion discussion = (Discussion) rm.body;

                // 把update讨论组信息保存到本地数据库
                AppFactory.getDiscussionDAO().saveOrUpdateDiscussion(discussion);

                // 修改会话标题
                long chatSessionID = discussion.getChatSessionID();
                // The chat session id comes from the returned Discussion, so the title change
                // reaches the session bound to this group.
                SessionMgr.getInstance().updateSessionTitle(chatSessionID, groupName);
            }
        }
        return rm;
    }

    /**
     * <p>
     * Description: 创建讨论组
     * </p>
     * @param memberList 成员用户list
     * @param discussionName 讨论组名称
     * @param nameFlag 名称标志，区分系统名称和自定义名称
     * @param isDisplay 是否显示
     * @param avatar avatar
     * @param mountId 挂载的业务号（网盘fileId/电子邮件接收人"邮箱名称@域名"，未来还可以扩展其他类型的挂载业务号）
     * @param isBigGroup 是否是大讨论组
     * @return the return message
     */
    public ReturnMessage createDiscussion(List<Contacter> memberList, String discussionName, int nameFlag,
        int isDisplay, String avatar, int mountId, boolean isBigGroup) {
        return createDiscussion(memberList, discussionName, nameFlag, isDisplay, avatar, mountId, isBigGroup, null);
    }

    /**
     * <p>
     * Description: 创建讨论组
     * </p>
     * @param memberList 成员用户list
     * @param discussionName 讨论组名称
     * @param nameFlag 名称标志，区分系统名称和自定义名称
     * @param isDisplay 是否显示
     * @param avatar avatar
     * @param mountId 挂载的业务号（网盘fileId/电子邮件接收人"邮箱名称@域名"，未来还可以扩展其他类型的挂载业务号）
     * @param isBigGroup 是否是大讨论组
     * @param tag_data
     * @return the return message
     */
    public ReturnMessage createDiscussion(List<Contacter> memberList, String discussionName, int nameFlag,
        int isDisplay, String avatar, int mountId, boolean isBigGroup, String tag_data) {
        ReturnMessage rm = null;

        // Null and empty member lists both yield 101 before any server call.
        if (memberList == null || memberList.size() < 1) {
            rm = new ReturnMessage(101);
        } else {
            rm = UCClient.getInstance().requestCreateDiscussion(memberList, discussionName, nameFlag, isDisplay,
                avatar, mountId, isBigGroup, tag_data);

            if (rm.isSuccessFul()) {
                Discussion discussion = (Discussion) rm.body;

                // When the server omits member ids, they are rebuilt from the caller's list in its
                // order, e.g. contacters with userID 7 and 9 give {7, 9}.
                if (discussion.memberIds == null) {
                    int[] memberIds = new int[memberList.size()];
                    int i = 0;
                    for (Contacter contacter : memberList) {
                        memberIds[i++] = contacter.userID;
                    }
                    discussion.memberIds = memberIds;
                }

                // A non-positive creation time from the server is replaced with the local clock in
                // milliseconds.
                if (discussion.createTime <= 0) {
                    discussion.createTime = System.currentTimeMillis();
                }

                // An empty server name falls back to the requested discussionName.
                if (TextUtils.isEmpty(discussion.name)) {
                    discussion.name = discussionName;
                }
                // The creator is recorded as joined and as owner using the current app user id,
                // and the caller's isDisplay overrides whatever the server sent.
                discussion.joinState = true;
                discussion.ownerId = MyApplication.getInstance().getAppUserId();
                discussion.is_display = isDisplay;

                // 把刚创建的讨论组信息保存到本地数据库
                ReturnMessage localRm = AppFactory.getDiscussionDAO().saveOrUpdateDiscussion(discussion);
                // A failed local save is tried once more; the result of the second attempt is not
                // checked.
                if (!localRm.isSuccessFul()) {
                    AppFactory.getDiscussionDAO().saveOrUpdateDiscussion(discussion);
                }

                // 当本地没有对应的contacter时，需要通过服务器查询获取到
                int[] notExistIds = AppFactory.getDiscussionDAO().queryLocalNotExistMember(discussion.ID);
                // Contacter lookup uses the server-assigned discussion.ID, so it needs the save
                // above to have stored the member ids first.
                if (notExistIds != null && notExistIds.length > 0) {
                    ContacterMgr.getInstance().getContacterList(notExistIds);
                }

                // The body is replaced with the locally completed Discussion so callers see the
                // filled-in defaults.
                rm.body = discussion;
            }
        }
        return rm;
    }

    /**
     * <p>
     * Description: 获取讨论组
     * </p>
     * @param grpID 讨论组id
     * @return the return message
     */
    public ReturnMessage getDiscussionGroup(int grpID) {
        // This overload requires a positive group id, while the two-argument form also accepts a
        // lookup by mountId alone.
        if (grpID <= 0) {
            return new ReturnMessage(101);
        }

        return getDiscussionGroup(grpID, 0);
    }

    /**
     * <p>
     * Description: 获取讨论组
     * </p>
     * @param grpID 讨论组id
     * @param mountId 挂载的业务号（网盘fileId/电子邮件接收人"邮箱名称@域名"，未来还可以扩展其他类型的挂载业务号）
     * @return the return message
     */
    public ReturnMessage getDiscussionGroup(int grpID, int mountId) {
        ReturnMessage rm = null;

        // Either a positive group id or a positive mountId is enough; only when both are
        // non-positive is 101 returned.
        if (grpID <= 0 && mountId <= 0) {
            rm = new ReturnMessage(101);
        } else {
            // 本地查询
            rm = AppFactory.getDiscussionDAO().queryDisgrpInfo(grpID, mountId);
            Discussion group = (Discussion) rm.body;

            // Remind info is read only when the local group was found, and it overwrites
            // remindTime and rule on that group.
            if (rm.isSuccessFul()) {
                // 获取讨论组提醒信息
                ReturnMessage result = AppFactory.getDiscussionDAO().queryDisgrpRemindInfo(group.ID);
                if (result.isSuccessFul()) {
                    String str = (String) result.body;
                    // The stored remind string is split on its first and last '#': the text after
                    // the last '#' becomes remindTime and the text between the two becomes rule;
                    // for "0#3#900", start is 4 giving 900, and s=2, e=3 giving 3.
                    int start = str.lastIndexOf("#") + 1;
                    int end = str.length();
                    int s = str.indexOf("#") + 1;
                    int e = str.lastIndexOf("#");
                    if (group != null && str != null) {
                        group.remindTime = Integer.parseInt(str.substring(start, end));
                        group.rule = Integer.parseInt(str.substring(s, e));
                    }
                }
            }

            // A group with a positive member count but no member ids is treated as incomplete, so
            // it is reloaded from the server just like a missing one; the server result then
            // replaces the local result.
            if (group == null || (group.memberIds == null && group.count > 0)) {
                // 获取服务器
                rm = getDiscussionFromServer(grpID, mountId);
            }
        }
        return rm;
    }

    /**
     * Fetches one group from the server and caches it locally; the remind rule is stored only when
     * alert_switch is 1, and the server result is returned unchanged.
     */
    public ReturnMessage getDiscussionFromServer(int groupID, int mountId) {
        ReturnMessage rm = UCClient.getInstance().requestDiscussionInfo(groupID, mountId);
        if (rm.isSuccessFul()) {
            Discussion dis = (Discussion) rm.body;

            // 存讨论组本地数据库
            AppFactory.getDiscussionDAO().saveOrUpdateDiscussion(dis);
            if (dis.alert_switch == 1) {
                // 存讨论组提醒规则
                AppFactory.getDiscussionDAO().saveOrUpdateGroupRemindInfo(dis.ID, dis.rule,
                    String.valueOf(dis.remindTime));
            }
        }
        return rm;
    }

    /**
     * <p>
     * Description: 退出讨论组
     * </p>
     * @param grpID grpID
     * @return the return message
     */
    public ReturnMessage quitDiscussion(int grpID) {
        ReturnMessage rm = null;

        // Non-positive ids are logged and rejected before any server call.
        if (grpID <= 0) {
            LogUtil.e(TAG, "quitDiscussion->param of grpID less or equal than 0");
            rm = new ReturnMessage(101);
        } else {
            rm = UCClient.getInstance().quitDiscussion(grpID);
            if (rm.isSuccessFul()) {
                // 删除退出讨论组的记录
                AppFactory.getDiscussionDAO().delMember(grpID, MyApplication.getInstance().getAppUserId());
                AppFactory.getDiscussionDAO().updateDiscussionJoinState(grpID, false);
            }
        }

        return rm;
    }

    /**
     * <p>
     * Description: 群主结束会议
     * </p>
     * @param grpID grpID
     * @return the return message
     */
    public ReturnMessage endDiscussion(int grpID) {
        ReturnMessage rm = null;

        if (grpID <= 0) {
            LogUtil.e(TAG, "endDiscussion->param of grpID less or equal than 0");
            rm = new ReturnMessage(101);
        } else {
            rm = UCClient.getInstance().endDiscussion(grpID);
            if (rm.isSuccessFul()) {
                // Only the local end flag is set to 1; membership and join state are left as they
                // were.
                AppFactory.getDiscussionDAO().updateDiscussionEndState(grpID, 1);
            }
        }

        return rm;
    }

    /**
     * <p>
     * Description: set discussion remind type
     * </p>
     * @param grpID discussion id
     * @param rule 提醒规则
     * @param remindtime
     * @param type type of remind
     * @return ReturnMessage
     */
    public ReturnMessage setGroupRemind(int grpID, int rule, String remindtime, int type) {

        ReturnMessage rm = null;
        if (grpID <= 0) {
            LogUtil.e(TAG, "setGroupRemind->param of grpID less or equal than 0");
            rm = new ReturnMessage(101);
        } else {
            rm =
                UCClient.getInstance().setDiscussionRemind(grpID, rule, remindtime, type);
            // A failed request is retried exactly once, and the second result is returned without
            // further checks; no local state is written either way.
            if (!rm.isSuccessFul()) {
                LogUtil.w(TAG, "setGroupRemind -> set group remind to (%d) failed", type);
                rm =
                    UCClient.getInstance().setDiscussionRemind(grpID, rule, remindtime, type);
            } else {
                LogUtil.i(TAG, "setGroupRemind -> set group remind to (%d) success", type);
            }
        }
        return rm;
    }

    /**
     * <p>
     * Description:删除成员（未实现，始终返回null）
     * </p>
     * @param grpID grpID
     * @param memberID memberID
     * @return null
     */
    public ReturnMessage delMember(int grpID, int memberID) {
        return null;
    }

    /**
     * <p>
     * Description: 获取讨论组成员列表
     * </p>
     * @param grpID grpID
     * @return ReturnMessage
     */
    public ReturnMessage getDiscussionMemberList(int grpID) {
        // Missing contacters are fetched first so that the local member query that follows can
        // join with up-to-date contacter rows.
        ReturnMessage rm = refreshContacterList(grpID);
        if (rm != null && rm.isSuccessFul()) {
            rm = AppFactory.getDiscussionDAO().queryMemberList(grpID);
        }
        return rm;
    }

    /**
     * Shared by both member-list methods: fetches contacters for this group's members missing
     * locally, then returns code 0 regardless of whether that fetch succeeded, or 101 for a
     * non-positive id.
     */
    private ReturnMessage refreshContacterList(int groupId) {
        ReturnMessage message = null;
        if (groupId <= 0) {
            LogUtil.d(TAG, "getDiscussionMember->param of grpID less or equal than 0");
            message = new ReturnMessage(101);
        } else {

            // 当本地没有对应的contacter时，需要通过服务器查询获取到
            int[] notExistIds = AppFactory.getDiscussionDAO().queryLocalNotExistMember(groupId);
            if (notExistIds != null && notExistIds.length > 0) {
                ContacterMgr.getInstance().getContacterList(notExistIds);
            }

            message = new ReturnMessage(0);
        }
        return message;
    }

    /**
     * <p>
     * Description: 获取讨论组成员简单信息
     * </p>
     * @param grpID grpID
     * @return ReturnMessage
     */
    public ReturnMessage getDiscussionContacterList(int grpID) {
        // Same refresh-then-query order as getDiscussionMemberList, but reads the lighter member
        // list from the DAO.
        ReturnMessage rm = refreshContacterList(grpID);
        if (rm != null && rm.isSuccessFul()) {
            rm = AppFactory.getDiscussionDAO().queryGroupMemberList(grpID);
        }
        return rm;
    }

    /**
     * <p>
     * Description: 由服务器获取讨论组会议记录列表
     * </p>
     * @param grpID 讨论组id
     * @param page page
     * @param count conut
     * @return meeting_summary_list
     */
    public ReturnMessage getMeetingSummaryList(int grpID, int page, int count) {
        ReturnMessage rm = null;
        if (grpID <= 0) {
            LogUtil.e(TAG, "getMeetingSummaryList->param of grpID less or equal than 0");
            rm = new ReturnMessage(101);
        } else {
            // The server response is returned unchanged; nothing is stored locally.
            rm = UCClient.getInstance().requestMeetingSummaryList(grpID, page, count);

            if (rm.isSuccessFul()) {

            }
        }
        return rm;
    }

    /**
     * <p>
     * Description: 获取文件评论记录
     * </p>
     * @param fileId 文件ID
     * @param startTime 起始时间
     * @param endTime 结束时间
     * @param count 获取记录个数
     * @return CommentBatchRet
     */
    public ReturnMessage getCommentsList(long fileId, long startTime, long endTime, int count) {
        ReturnMessage message = null;
        if (fileId <= 0) {
            LogUtil.e(TAG, "getCommentsList->param of fileId less or equal than 0");
            message = new ReturnMessage(101);
        } else {
            message = UCClient.getInstance().requestCommentsList(fileId, startTime, endTime, count);
        }
        return message;
    }

    /**
     * <p>
     * Description: 获取业务文件信息
     * </p>
     * @param fileId 文件ID
     * @return DiscussionDocumentInfo
     */
    public ReturnMessage getFileInfo(long fileId) {
        ReturnMessage message = null;
        if (fileId <= 0) {
            LogUtil.e(TAG, "getFileInfo->param of fileId less or equal than 0");
            message = new ReturnMessage(101);
        } else {
            // Looks up the document by fileId alone, passing 0 and null for the mount id, hash and
            // group.
            message = UCClient.getInstance().requestDocumentInfo(fileId, 0, null, 0);
        }
        return message;
    }

    /**
     * <p>
     * Description: 获取业务文件信息
     * </p>
     * @param mountId 挂载ID
     * @param hash hash
     * @return DiscussionDocumentInfo
     */
    public ReturnMessage getFileInfo(int mountId, String hash, int groupId) {
        ReturnMessage message = null;
        if (TextUtils.isEmpty(hash)) {
            LogUtil.e(TAG, "getFileInfo->param of hash null");
            message = new ReturnMessage(101);
        } else {
            // Looks up by mount id and hash instead of fileId, which is passed as 0; only the hash
            // is validated here.
            message = UCClient.getInstance().requestDocumentInfo(0L, mountId, hash, groupId);
        }
        return message;
    }

    /**
     * <p>
     * Description: 删除业务文件
     * </p>
     * @param groupId 讨论组ID
     * @param fileId 文件ID
     * @return ReturnMessage
     */
    public ReturnMessage delDocument(int groupId, long fileId) {
        ReturnMessage message = null;
        // Both ids must be positive; the deletion is only sent to the server and nothing local is
        // changed.
        if (fileId <= 0 || groupId <= 0) {
            LogUtil.e(TAG, "delDocument->param of Invalid: fileId = %d, groupId = %d", fileId, groupId);
            message = new ReturnMessage(101);
        } else {
            message = UCClient.getInstance().requestDelDocument(groupId, fileId);
        }
        return message;
    }

    /**
     * <p>
     * Description: Is discussion joined by myself
     * </p>
     * @param grpID grpID
     * @return join state
     */
    public boolean isDiscussionJoined(int grpID) {
        return AppFactory.getDiscussionDAO().getDiscussionJoinState(grpID);
    }

    /**
     * <p>
     * Description: Is discussion display
     * </p>
     * @param grpID grpID
     * @return state
     */
    public boolean isDiscurrentDisplay(int grpID) {
        return AppFactory.getDiscussionDAO().isDiscussionDisplay(grpID);
    }

    /**
     * Turns a comma-separated list of user ids into their real names joined by "、", e.g. "3,5"
     * becomes the names of users 3 and 5; ids with no local contacter are skipped, and empty input
     * yields an empty string.
     */
    public static String getNameStrByIds(String avatar) {
        String s = "";
        if (TextUtils.isEmpty(avatar)) {
            return s;
        }
        String[] ids = avatar.split(",");
        int len = ids.length;
        StringBuilder builder = new StringBuilder();
        ReturnMessage tempRm;
        // Each id is parsed with StringUtil and looked up in the local contacter table, one query
        // per id.
        for (int i = 0; i < len; i++) {
            tempRm = AppFactory.getContacterDAO().queryContacter(StringUtil.parseStringToInt(ids[i]));
            if (tempRm.isSuccessFul()) {
                // The separator is appended after every name except the one at the last index.
                if (i == len - 1) {
                    builder.append(((Contacter) tempRm.body).realName);
                } else {
                    builder.append(((Contacter) tempRm.body).realName + "、");
                }

            }
        }
        return builder.toString();
    }

    public ReturnMessage unBindDiscussion(int groupId) {
        if (groupId <= 0) {
            return new ReturnMessage(101);
        } else {
            return UCClient.getInstance().unBindDiscussion(groupId);
        }
    }

    /**
     * 获取讨论组列表
     */
    public synchronized List<Discussion> getDiscussions() {
        // Passes -1 as the group type to the DAO query.
        return getDiscussions(-1);
    }

    /**
     * 获取讨论组列表
     * @param groupType 讨论组类型
     */
    public synchronized List<Discussion> getDiscussions(int groupType) {
        // Returns null when the DAO query fails, so callers must handle null rather than an empty
        // list.
        ReturnMessage rm = AppFactory.getDiscussionDAO().queryDiscussions(groupType);
        if (rm.isSuccessFul()) {
            return (List<Discussion>) rm.body;
        }

        return null;
    }

    /**
     * Description: 获取讨论组
     * @param grpID 讨论组id
     * @return Discussion
     */
    public Discussion getDiscussionFromLocal(int grpID) {
        ReturnMessage rm = AppFactory.getDiscussionDAO().queryDisgrpInfo(grpID);
        if (rm.isSuccessFul()) {
            return (Discussion) rm.body;
        }

        return null;
    }

    /**
     * <p>
     * Description: 获取普通讨论组
     * </p>
     * @return the return message
     */
    public ReturnMessage getDiscussionsFromLocal() {
        // Defaults to group types 1 and 2.
        return getDiscussionsFromLocal(new int[] { 1, 2 });
    }

    /**
     * <p>
     * Description: 获取群组
     * </p>
     * @return the return message
     */
    public ReturnMessage getDiscussionsFromLocal(int[] groupType) {
        return AppFactory.getDiscussionDAO().queryDiscussions(groupType);
    }

    /**
     * <p>
     * Description: 上传群组（未实现，始终返回null）
     * </p>
     * @return null
     */
    public ReturnMessage upLoadDiscussionsFromLocal() {
        return null;
    }

    /**
     * <p>
     * Description: 同步讨论组列表
     * </p>
     */
    public ReturnMessage syncDiscussionList() {
        // startTime is used only for the timing logs; lastRequestTime makes the request
        // incremental from the last successful sync.
        long startTime = System.currentTimeMillis();
        long lastRequestTime =
            PreferenceMgr.getUserInstance().getLongConfigValue("last_discussionsync_time");

        ReturnMessage rm = new ReturnMessage();
        int page = 0;
        long nowSyncTime = 0;
        int count = 0;
        // Pages are requested 1-based with 100 items each; the loop stops at the first page with
        // fewer than 100 items or at a failed request. For 250 changed groups, pages 1 and 2
        // return 100 and page 3 returns 50, ending the loop.
        int pageSize = 100;
        do {
            rm = UCClient.getInstance().requestSyncDiscussionList(++page, pageSize, lastRequestTime);
            if (rm.isSuccessFul()) {
                List<Discussion> tempList = (List<Discussion>) rm.body;
                count = tempList == null ? 0 : tempList.size();
                if (count > 0) {
                    // Each page's discussions and remind rules are written locally before the next
                    // page is requested, and the list is cleared after saving.
                    AppFactory.getDiscussionDAO().saveOrUpdateDiscussions(tempList);
                    AppFactory.getDiscussionDAO().saveOrUpdateGroupRemindRule(tempList);
                    tempList.clear();
                }

                // The server time is taken from the first page only, read from errorMessage as a
                // long, with the local clock as the fallback if it does not parse.
                if (page == 1) {
                    nowSyncTime = StringUtil.parseStringToLong(rm.errorMessage, System.currentTimeMillis());
                }
            } else {
                LogUtil.e(TAG, "getDiscussionsFromServer error, error code:%d", rm.errorCode);
                count = 0;
            }
        } while (count >= pageSize);

        // Only the result of the last page is checked, so a failure on any page leaves the stored
        // sync time unchanged and the next sync restarts from the previous time.
        if (rm.isSuccessFul()) {
            LogUtil.d(TAG, "serverload(one) -> qurey group list use time %d ms",
                (System.currentTimeMillis() - startTime));
            PreferenceMgr.getUserInstance().setLongConfigValue("last_discussionsync_time",
                nowSyncTime);

            // Member contacters are fetched on a pool thread so the sync returns without waiting
            // for them.
            ThreadPool.executeAsyncTask(new Runnable() {
                @Override
                public void run() {
                    syncDiscussionMembers();
                }
            });
        }
        LogUtil.d(TAG, "serverload(two) -> qurey group list use time %d ms", (System.currentTimeMillis() - startTime));
        return rm;
    }

    public void syncDiscussionMembers() {
        // Queries missing contacters with group id 0 and requests them in batches of 200; for 450
        // ids, page is 2 + 1 = 3, giving batches of 200, 200 and 50.
        int[] notExistIds = AppFactory.getDiscussionDAO().queryLocalNotExistMember(0);
        if (notExistIds != null) {
            // 按每批200个分页获取联系人
            int page = (notExistIds.length / 200)
                + (notExistIds.length % 200 > 0 ? 1 : 0);
            int size = 0;
            for (int i = 1; i <= page; i++) {
                // Every batch but the last holds 200 ids; the last holds the remainder.
                size = i < page ? 200 : notExistIds.length
                    - (i - 1) * 200;
                int[] temp = new int[size];
                // Copies this batch's slice starting at offset (i - 1) * 200 of the full id array.
                System.arraycopy(notExistIds, (i - 1) * 200, temp, 0, size);
                LogUtil.i(TAG, "syncDiscussionMembers->tempIds: %s, page = %d",
                    StringUtil.parseIntArrayToStr(temp), i);
                ContacterMgr.getInstance().getContacterList(temp);
            }
        }
    }

    /**
     * 模糊查询讨论组
     */
    public ReturnMessage queryDiscussionListFromLocal(String keyword, int[] groupType) {
        ReturnMessage rm = new ReturnMessage();
        // A null keyword skips the query and returns a fresh default ReturnMessage.
        if (keyword != null) {
            rm = AppFactory.getDiscussionDAO().queryDiscussionList(keyword, groupType);
        }
        return rm;
    }

    /**
     * 模糊查询讨论组
     */
    public ReturnMessage queryDiscussionListFromLocal(String keyword) {
        // Defaults to group types 2 and 1.
        return queryDiscussionListFromLocal(keyword, new int[] { 2, 1 });
    }

    /**
     * Description: 群组置顶
     * @param groupid 群组ID
     * @param is_top 是否置顶
     * @return rm 请求结果
     */
    public ReturnMessage groupSetTop(int groupid, int is_top) {
        ReturnMessage rm = new ReturnMessage();
        if (groupid <= 0) {
            LogUtil.e(TAG, "groupSetTop->param of groupid is null");
            rm = new ReturnMessage(101);
        } else {

            rm = UCClient.getInstance().requestSetDiscussionTop(groupid, is_top);

            if (rm.isSuccessFul()) {
                // The local top flag is written only after the server accepts, and a failed local
                // write is tried once more.
                ReturnMessage rm1 = AppFactory.getDiscussionDAO().updateDiscussionIstop(groupid, is_top);
                if (!rm1.isSuccessFul()) {
                    AppFactory.getDiscussionDAO().updateDiscussionIstop(groupid, is_top);
                }
            }

        }
        return rm;
    }

    /**
     * Description: 群组免打扰
     * @param groupid 群组ID
     * @param type 是否免打扰
     * @return rm 请求结果
     */
    public ReturnMessage groupSetNotDisturb(int groupid, int type) {
        ReturnMessage rm = new ReturnMessage();
        if (groupid <= 0) {
            LogUtil.e(TAG, "groupSetNotDisturb->param of groupid is null");
            rm = new ReturnMessage(101);
        } else {

            rm = UCClient.getInstance().requestSetDiscussionNotDisturb(groupid, type);

            // A failed request is retried exactly once; no local state is written on either
            // outcome.
            if (!rm.isSuccessFul()) {
                LogUtil.w(TAG, "groupSetNotDisturb -> set group not disturb to (%d) failed , " + "will retry one time",
                    type);
                rm = UCClient.getInstance().requestSetDiscussionNotDisturb(groupid, type);
            } else {
                LogUtil.i(TAG, "groupSetNotDisturb -> set group not disturb to (%d) success", type);
            }

        }
        return rm;
    }

    public void syncDiscussionMembers(int groupID) {
        // Unlike the batched no-argument version, all missing ids of this group go out in one
        // request, tried up to three times until one succeeds: i becomes 1, 2, then 3, which ends
        // the loop.
        int[] notExistIds = AppFactory.getDiscussionDAO().queryLocalNotExistMember(groupID);
        if (notExistIds != null && notExistIds.length > 0) {
            ReturnMessage rm;
            int i = 0;
            do {
                rm = ContacterMgr.getInstance().getContacterList(notExistIds);
            } while (++i < 3 && !rm.isSuccessFul());
        }
    }

    /**
     * <p>
     * Description: 更新群组LOGO
     * </p>
     * @param groupId 群组ID
     * @param avatarUrl LOGO URL
     * @return the return message
     */
    public ReturnMessage updateGroupLogo(int groupId, String avatarUrl) {
        ReturnMessage rm;
        // A positive group id and a non-empty URL are both required; the local logo is updated
        // only after the server accepts.
        if (groupId > 0 && !TextUtils.isEmpty(avatarUrl)) {
            rm = UCClient.getInstance().requestUpdateGroupLogo(groupId, avatarUrl);
            if (rm.isSuccessFul()) {
                AppFactory.getDiscussionDAO().updateGroupLOGO(groupId, avatarUrl);
            }
        } else {
            LogUtil.w(TAG, "updateGroupLogo->Invalid param of groupId = %d and avatarUrl = %s", groupId, avatarUrl);
            rm = new ReturnMessage(101);
        }
        return rm;
    }

    /**
     * <p>
     * Description: 获取或创建文挂载号讨论组
     * </p>
     * @param mountId 挂载号 : 云库为fileId ; 邮件为 userNO@domain
     * @return the return message
     */
    public ReturnMessage getOrCreateGroupByMountId(int mountId) {
        // getDiscussionGroup
        ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionGroup(0, mountId);

        // When no group is found for the mount id locally or on the server, group creation through
        // CloudGroupUtil is attempted instead.
        if (!rm.isSuccessFul()) {
            // createGroupByMountInfo
            rm = CloudGroupUtil.createDiscussionByMountInfo("");
        }

        return rm;
    }
}
