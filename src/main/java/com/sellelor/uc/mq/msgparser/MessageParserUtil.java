/*
 * Static helpers shared by the message parsers and processors. They build JIDs for the current
 * user and the server, filter send acknowledgements, and convert group member structures to id
 * arrays or roles. None keep state; the logged-in user and site are read from MyApplication on
 * each call.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.mq.MessageAck;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.GroupMemberInfo;
import com.sellelor.uc.thrift.JID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 消息解析的公共方法
 */
public class MessageParserUtil {

    /**
     * 当前登录用户的JID
     */
    public static JID getCurrentUserJID() {
        UserInfo user = MyApplication.getInstance().getCurLoginUser();
        // Without a logged-in user, the JID falls back to the application's user id and the
        // current site, with resource 0.
        if (user == null) {
            return new JID(MyApplication.getInstance().getAppUserId(), MyApplication.getInstance().getCurSiteId(), 0);
        }
        return new JID(user.userID, user.siteID, user.resourceId);
    }

    /**
     * 服务端(UCC)的JID: 用户id为0, 站点为当前站点
     */
    public static JID getUccServerJID() {
        return new JID(0, MyApplication.getInstance().getCurSiteId(), 0);
    }

    /**
     * 发送成功的确认是否要生成本地的AckSent消息: ack、状态和心跳消息的确认不处理
     */
    public static boolean needProcessAck(MessageAck ack) {
        if (ack == null) {
            return false;
        }
        // Acks for the ack, presence and heartbeat apps return false; any other app id returns
        // true.
        return ack.appId != AppId.AppAck.getValue() && ack.appId != AppId.AppPresence.getValue()
                && ack.appId != AppId.AppHeartbeat.getValue();
    }

    public static int[] getMemberIds(Collection<Integer> memberIds) {
        if (memberIds == null) {
            return new int[0];
        }
        // Copies in the collection's iteration order; a null element would throw when unboxed.
        int[] ids = new int[memberIds.size()];
        int i = 0;
        for (Integer id : memberIds) {
            ids[i++] = id;
        }
        return ids;
    }

    public static int[] getMemberInfoIds(List<GroupMemberInfo> memberList) {
        return getMemberIds(getMemberInfoIdList(memberList));
    }

    public static List<Integer> getMemberInfoIdList(List<GroupMemberInfo> memberList) {
        List<Integer> ids = new ArrayList<Integer>();
        if (memberList != null) {
            for (GroupMemberInfo info : memberList) {
                ids.add(info.memberId);
            }
        }
        return ids;
    }

    /**
     * 成员列表中除ownerId外第一个成员的角色, 没有时为0
     */
    public static byte parseMemberRoleFromMemberList(int ownerId, List<GroupMemberInfo> memberList) {
        if (memberList != null) {
            for (GroupMemberInfo info : memberList) {
                // Returns on the first member whose id differs from ownerId, so list order decides
                // the result when roles differ.
                if (info.memberId != ownerId) {
                    return info.role;
                }
            }
        }
        return 0;
    }

    /**
     * 角色变更的目标角色(一次变更中各成员相同), 没有时为0
     */
    public static byte parseMemberRoleFromRoleMap(Map<Integer, Byte> roleMap) {
        if (roleMap != null) {
            // Takes the first non-null role in the map's iteration order; a map holding only null
            // values yields 0.
            for (Byte role : roleMap.values()) {
                if (role != null) {
                    return role;
                }
            }
        }
        return 0;
    }
}
