/*
 * Represents a discussion group whose kind is chosen by is_display: project, multi-person chat,
 * cloud-file group or hidden. Besides the group's data, it answers state questions such as whether
 * the group has ended, has a temporary name, has a call running or is over the small-group limit.
 * It also maps its kind to a chat session id via Message and builds the SDK's GroupEntity.
 * Identity is the ID alone.
 */
package com.sellelor.uc.biz.contact;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.tang.gnettangsdkui.entity.GroupEntity;
import com.tang.gnettangsdkui.entity.UserEntity;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组（项目组、群聊、云文件组）
 */
public class Discussion implements Serializable, Comparable<Discussion> {

    private static final long serialVersionUID = -7733012457914725580L;

    // 讨论组类型（is_display）
    public static final int TYPE_HIDDEN = 0;
    public static final int TYPE_PROJECT = 1;
    public static final int TYPE_MULTI_CHAT = 2;
    public static final int TYPE_CLOUD_FILE = 3;

    public int ID;
    public String name;
    public String namePinyin;
    public String realPinyin;
    public String avatarUrl;
    public int ownerId;
    public int count;
    /**
     * New objects default to project groups.
     */
    public int is_display = TYPE_PROJECT;
    public int siteID;
    public long createTime;
    public int updateVersion;
    public int state;
    public String statusInfo;
    public boolean joinState;
    public boolean isOwnerQuit;
    public int alert_switch;
    public int remindTime;
    public int rule;
    public int msgNotDisturb;
    public int isTop;
    public int inviteStatus;
    public int onlyAdminInvite;
    public int reachCountLimit;
    public int external_type;
    public int mountId;
    public int watermark;
    public String tag_info;
    public byte nameFlag;
    public int eventId;
    public int[] memberIds;
    public List<MemberInfo> memberList;

    public boolean isProjectGroup() {
        return is_display == TYPE_PROJECT;
    }

    public boolean isMultiChatGroup() {
        return is_display == TYPE_MULTI_CHAT;
    }

    public boolean isCloudFileGroup() {
        return is_display == TYPE_CLOUD_FILE;
    }

    public boolean isHiddenGroup() {
        return is_display == TYPE_HIDDEN;
    }

    /**
     * 已结束（状态最低位）
     */
    public boolean isEnd() {
        // Only bit 0 of state is tested, so state 3 counts as ended and state 2 does not.
        return (state & 1) != 0;
    }

    /**
     * 名称是否为临时名称（未修改过）
     */
    public boolean isTempName() {
        return nameFlag == 0;
    }

    /**
     * 群内正在进行通话
     */
    public boolean isInCall() {
        // A call is running when the statusInfo JSON holds a non-empty tempConferenceId. Missing
        // or invalid JSON counts as no call.
        return !TextUtils.isEmpty(getValueFromStatusInfo(statusInfo, "tempConferenceId"));
    }

    /**
     * 成员数超过小群上限
     */
    public boolean isBigGroup() {
        // Counts memberIds when present and otherwise falls back to count. The limit comes from
        // the logged-in user's config, or is 200 without one. Example: no memberIds, count 250 and
        // no config give 250 > 200, so true.
        int size = memberIds != null ? memberIds.length : count;
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        int limit = (user != null && user.config != null) ? user.config.getSmallMemberLimit() : 200;
        return size > limit;
    }

    public long getChatSessionID() {
        int type;
        // Multi-chat and cloud-file groups have their own session types; every other kind, hidden
        // groups included, uses the group-chat type.
        if (isMultiChatGroup()) {
            type = Constants.SESSION_TYPE_CLUCHAT;
        } else if (isCloudFileGroup()) {
            type = Constants.SESSION_TYPE_CLOUDCHAT;
        } else {
            type = Constants.SESSION_TYPE_GRPCHAT;
        }
        return Message.getChatSessionID(type, ID);
    }

    public static String getValueFromStatusInfo(String statusInfo, String key) {
        // Empty statusInfo or a null key gives "". So does unparsable JSON, and so does a missing
        // key, since optString returns "" when the key is absent.
        if (TextUtils.isEmpty(statusInfo) || key == null) {
            return "";
        }
        try {
            return new JSONObject(statusInfo).optString(key);
        } catch (Exception e) {
            return "";
        }
    }

    public GroupEntity createGroupEntity(Bitmap avatar, ArrayList<UserEntity> participants) {
        GroupEntity groupEntity = new GroupEntity();
        groupEntity.setGroupId(String.valueOf(ID));
        groupEntity.setGroupName(name);
        groupEntity.setGroupAvatar(avatar);
        groupEntity.setParticipants(participants);
        return groupEntity;
    }

    @Override
    public int compareTo(Discussion another) {
        // Sorts case-insensitively by realPinyin, then by namePinyin, with null counted as "".
        String lhs = realPinyin == null ? "" : realPinyin;
        String rhs = another.realPinyin == null ? "" : another.realPinyin;
        int result = lhs.compareToIgnoreCase(rhs);
        if (result == 0) {
            String lName = namePinyin == null ? "" : namePinyin;
            String rName = another.namePinyin == null ? "" : another.namePinyin;
            result = lName.compareToIgnoreCase(rName);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Discussion)) {
            return false;
        }
        return ID == ((Discussion) o).ID;
    }

    @Override
    public int hashCode() {
        return ID;
    }
}
