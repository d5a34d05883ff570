/*
 * Stands in for the group service of the chat servers: groups (discussions, project groups,
 * multi-chats) with their members, each member's own settings (top, no-disturb, reminders) and
 * the group JSON form the REST calls return.
 */
package stubserver.uc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GroupStore {

    static final class Member {
        int userId;
        long joinTime;
        /** 0 in the group, 1 left or removed */
        int joinState;
        int isAdmin;
        int rule;
        int remindTime;
        int isDisturb;
        int isTop;
        int remind;
        int displayScope;
        /** 2 brought in by the group's tag filter, else 0 */
        int memberStatus;
    }

    static final class Group {
        int id;
        String name;
        String pinyin;
        int nameFlag;
        int isDisplay;
        int status;
        int adminId;
        long created;
        long modified;
        String logo = "";
        int onlyAdminInvite;
        int watermark;
        int mountId;
        String tagInfo;
        final Map<Integer, Member> members = new LinkedHashMap<>();

        Set<Integer> joinedIds() {
            Set<Integer> ids = new TreeSet<>();
            for (Member m : members.values()) {
                if (m.joinState == 0) {
                    ids.add(m.userId);
                }
            }
            return ids;
        }

        boolean isJoined(int userId) {
            Member m = members.get(userId);
            return m != null && m.joinState == 0;
        }
    }

    private final Map<Integer, Group> groups = new LinkedHashMap<>();
    private int nextId = 50001;

    synchronized Group create(int creator, String name, int nameFlag, int isDisplay, int status, String logo,
            List<Integer> memberIds, List<Integer> adminIds) {
        Group g = new Group();
        g.id = nextId++;
        g.name = name == null ? "" : name;
        g.pinyin = g.name.toLowerCase();
        g.nameFlag = nameFlag;
        g.isDisplay = isDisplay;
        g.status = status;
        g.adminId = creator;
        g.logo = logo == null || "null".equals(logo) ? "" : logo;
        g.created = System.currentTimeMillis() / 1000;
        g.modified = System.currentTimeMillis();
        addMembers(g, java.util.Collections.singletonList(creator), java.util.Collections.singletonList(creator));
        addMembers(g, memberIds, adminIds);
        groups.put(g.id, g);
        return g;
    }

    synchronized void addMembers(Group g, List<Integer> ids, List<Integer> adminIds) {
        long now = System.currentTimeMillis() / 1000;
        for (int uid : ids) {
            Member m = g.members.get(uid);
            if (m == null) {
                m = new Member();
                m.userId = uid;
                g.members.put(uid, m);
            }
            m.joinState = 0;
            m.joinTime = now;
            m.isAdmin = adminIds != null && adminIds.contains(uid) ? 1 : 0;
        }
        touch(g);
    }

    synchronized void removeMembers(Group g, List<Integer> ids) {
        for (int uid : ids) {
            Member m = g.members.get(uid);
            if (m != null) {
                m.joinState = 1;
            }
        }
        touch(g);
    }

    synchronized void touch(Group g) {
        g.modified = Math.max(g.modified + 1, System.currentTimeMillis());
    }

    synchronized Group get(int id) {
        return groups.get(id);
    }

    /** The cloud-library group bound to the library mountId, or null. */
    synchronized Group byMount(int mountId) {
        for (Group g : groups.values()) {
            if (mountId > 0 && g.mountId == mountId) {
                return g;
            }
        }
        return null;
    }

    /** Groups the user is in now, or was in (left members still get their group in syncs). */
    synchronized List<Group> groupsOf(int userId, boolean joinedOnly) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            Member m = g.members.get(userId);
            if (m != null && (!joinedOnly || m.joinState == 0)) {
                list.add(g);
            }
        }
        return list;
    }

    synchronized Set<Integer> groupIdsOf(int userId) {
        Set<Integer> ids = new TreeSet<>();
        for (Group g : groupsOf(userId, false)) {
            ids.add(g.id);
        }
        return ids;
    }

    synchronized JSONObject toJson(Group g) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("group_id", g.id);
        o.put("group_name", g.name);
        o.put("created", g.created);
        o.put("group_pinyin", g.pinyin);
        o.put("site_id", Directory.SITE_ID);
        o.put("name_flag", g.nameFlag);
        o.put("group_status", g.status);
        o.put("status_info", "");
        o.put("is_display", g.isDisplay);
        o.put("admin_id", g.adminId);
        o.put("onlyAdminInvite", g.onlyAdminInvite);
        o.put("reachCountLimit", 0);
        o.put("external_type", 0);
        o.put("watermark", g.watermark);
        o.put("tag_info", g.tagInfo == null ? new JSONArray() : new JSONArray(g.tagInfo));
        o.put("member_count", g.joinedIds().size());
        JSONArray members = new JSONArray();
        for (Member m : g.members.values()) {
            JSONObject mo = new JSONObject();
            mo.put("user_id", m.userId);
            mo.put("join_time", m.joinTime);
            mo.put("join_state", m.joinState);
            mo.put("is_admin", m.isAdmin);
            mo.put("rule", m.rule);
            mo.put("remindtime", m.remindTime);
            mo.put("is_disturb", m.isDisturb);
            mo.put("is_top", m.isTop);
            mo.put("remind", m.remind);
            mo.put("display_scope", m.displayScope);
            mo.put("member_status", m.memberStatus);
            members.put(mo);
        }
        o.put("member_list", members);
        o.put("group_chat_logo", g.logo);
        o.put("group_logo", g.logo);
        o.put("mount_id", g.mountId);
        o.put("cloud_library_info", new JSONObject().put("mount_id", g.mountId));
        return o;
    }
}
