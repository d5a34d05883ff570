/*
 * Stands in for the group notices the chat servers post in a group's conversation when the group
 * changes (created, members added, removed or leaving, renamed, ended), so every member's client learns
 * of it on the message channel.
 */
package stubserver.uc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.thrift.TBase;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChannelPriType;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.ControlPriType;
import com.sellelor.uc.thrift.DiscussionClose;
import com.sellelor.uc.thrift.GroupCreateContent;
import com.sellelor.uc.thrift.GroupMemberAddContent;
import com.sellelor.uc.thrift.GroupMemberDelContent;
import com.sellelor.uc.thrift.GroupMemberInfo;
import com.sellelor.uc.thrift.GroupMemberKickContent;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.GroupNameUpdateContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

final class GroupEvents {
    /** A group with is_display 2 is a multi-chat, 3 a cloud-file group, others discussions. */
    private static final int MULTI_CHAT = 2;
    private static final int CLOUD_FILE = 3;

    private final MessageChannel channel;
    private final MessageStore store;

    GroupEvents(MessageChannel channel, MessageStore store) {
        this.channel = channel;
        this.store = store;
    }

    void created(GroupStore.Group g, int operator) throws Exception {
        GroupCreateContent c = new GroupCreateContent();
        c.setOperatorid(operator);
        c.setGroupid(g.id);
        c.setGroup_name(g.name);
        c.setMemberList(memberInfos(g, g.joinedIds()));
        UcMessageBody body = new UcMessageBody();
        body.setGroupCreate(c);
        post(g, operator, "DiscussionCreate", body, g.joinedIds());
    }

    void membersAdded(GroupStore.Group g, int operator, Collection<Integer> added) throws Exception {
        GroupMemberAddContent c = new GroupMemberAddContent();
        c.setOperatorid(operator);
        c.setGroupid(g.id);
        c.setGroup_name(g.name);
        c.setName_pinyin(g.pinyin);
        c.setAvatar(g.logo);
        c.setGroup_chat_logo(g.logo);
        c.setMemberList(memberInfos(g, added));
        UcMessageBody body = new UcMessageBody();
        body.setGroupAdd(c);
        post(g, operator, "DisMemberAdd", body, g.joinedIds());
    }

    void membersRemoved(GroupStore.Group g, int operator, Collection<Integer> removed) throws Exception {
        GroupMemberKickContent c = new GroupMemberKickContent();
        c.setOperatorid(operator);
        c.setGroupid(g.id);
        c.setGroup_name(g.name);
        c.setName_pinyin(g.pinyin);
        c.setAvatar(g.logo);
        c.setGroup_chat_logo(g.logo);
        c.setMemberList(new ArrayList<>(removed));
        UcMessageBody body = new UcMessageBody();
        body.setGroupKick(c);
        Set<Integer> receivers = new LinkedHashSet<>(g.joinedIds());
        receivers.addAll(removed);
        post(g, operator, "DisMemberKick", body, receivers);
    }

    void memberLeft(GroupStore.Group g, int member) throws Exception {
        GroupMemberDelContent c = new GroupMemberDelContent();
        c.setOperatorid(member);
        c.setGroupid(g.id);
        c.setMemberId(member);
        c.setGroup_name(g.name);
        c.setName_pinyin(g.pinyin);
        c.setAvatar(g.logo);
        c.setGroup_chat_logo(g.logo);
        UcMessageBody body = new UcMessageBody();
        body.setGroupDel(c);
        Set<Integer> receivers = new LinkedHashSet<>(g.joinedIds());
        receivers.add(member);
        post(g, member, "DisMemberDel", body, receivers);
    }

    void closed(GroupStore.Group g, int operator) throws Exception {
        UcMessageBody body = new UcMessageBody();
        body.setGroupClose(new DiscussionClose(operator));
        post(g, operator, "DiscussionClose", body, g.joinedIds());
    }

    void renamed(GroupStore.Group g, int operator) throws Exception {
        GroupNameUpdateContent c = new GroupNameUpdateContent();
        c.setOperatorid(operator);
        c.setGroupid(g.id);
        c.setGroup_name(g.name);
        c.setName_pinyin(g.pinyin);
        UcMessageBody body = new UcMessageBody();
        body.setGroupUpdate(c);
        post(g, operator, "DisNameUpdate", body, g.joinedIds());
    }

    private static List<GroupMemberInfo> memberInfos(GroupStore.Group g, Collection<Integer> ids) {
        List<GroupMemberInfo> list = new ArrayList<>();
        for (int id : ids) {
            GroupStore.Member m = g.members.get(id);
            GroupMemberInfo info = new GroupMemberInfo();
            info.setMemberId(id);
            info.setJoin_time(m == null ? 0 : (int) m.joinTime);
            info.setMember_status(m == null ? 0 : m.memberStatus);
            info.setRole((byte) (id == g.adminId ? 1 : 0));
            list.add(info);
        }
        return list;
    }

    private void post(GroupStore.Group g, int operator, String event, UcMessageBody body, Set<Integer> receivers)
            throws Exception {
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.setId(0);
        head.appid = (short) AppId.AppChat.getValue();
        head.pri = (byte) (PriType.thrift_type.getValue() | PriType.group_type.getValue());
        if (g.isDisplay == MULTI_CHAT) {
            head.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
            head.protocolid = (short) ClusterMessageId.valueOf(event).getValue();
        } else if (g.isDisplay == CLOUD_FILE) {
            head.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
            head.protocolid = (short) CloudFileMessageId.valueOf(event).getValue();
        } else {
            head.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
            head.protocolid = (short) GroupMessageId.valueOf(event).getValue();
        }
        head.from = new JID(operator, Directory.SITE_ID, 0);
        head.to = new JID(g.id, Directory.SITE_ID, 0);
        head.controlPri = (byte) ControlPriType.display_type.getValue();
        head.channelPri = (short) ChannelPriType.channel0.getValue();
        byte[] bytes = new TSerializer(new TCompactProtocol.Factory()).serialize((TBase<?, ?>) body);
        channel.post(store.group(g.id), head, bytes, receivers);
    }
}
