/*
 * Stands in for the message store of the chat servers: conversations (one per pair of users and
 * one per group), the messages kept in them with server-given seq numbers, read marks per reader,
 * pinned sessions, and the stored-message JSON form the REST calls return.
 */
package stubserver.uc;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessageStore {

    /** One stored message: the head fields after the server set seq/timestamp/conversation, and the body. */
    static final class Stored {
        long seq;
        int msgId;
        int appId;
        int pri;
        int protocolType;
        int protocolId;
        int fromUser;
        int fromSite;
        int fromRes;
        int toUser;
        int toSite;
        int toRes;
        long timestamp;
        int conversation;
        int controlPri;
        int channelPri;
        /** JSON array text of {userID, siteID, resID}, or null */
        String groupAtUsers;
        List<Integer> atUserIds = new ArrayList<>();
        boolean group;
        /** serialized UcMessageBody */
        byte[] body;
        /** serialized head + body as delivered on the channel */
        byte[] record;
    }

    static final class Conversation {
        int id;
        boolean group;
        int userA;
        int userB;
        int groupId;
        final List<Stored> messages = new ArrayList<>();
        /** reader user id -> highest seq read */
        final Map<Integer, Long> readSeq = new HashMap<>();

        int peerOf(int userId) {
            return userA == userId ? userB : userA;
        }
    }

    private final Map<String, Conversation> byKey = new HashMap<>();
    private final Map<Integer, Conversation> byId = new HashMap<>();
    /** user id -> pinned session keys ("type:targetId") -> pin time */
    private final Map<Integer, Map<String, Long>> pinned = new HashMap<>();
    private int nextConversation = 1;
    private long lastSeq;

    /** A seq unique over the whole server and rising, near the current time in ms. */
    synchronized long nextSeq() {
        lastSeq = Math.max(lastSeq + 1, System.currentTimeMillis());
        return lastSeq;
    }

    synchronized Conversation p2p(int a, int b) {
        return pair("p:", a, b);
    }

    /** The conversation of one conference's notices between two users, apart from their chat. */
    synchronized Conversation conference(long eventId, int a, int b) {
        return pair("c:" + eventId + ":", a, b);
    }

    /** The conversation of one task list's to-do notices between the to-do service and a user. */
    synchronized Conversation todo(long mfId, int a, int b) {
        return pair("t:" + mfId + ":", a, b);
    }

    private Conversation pair(String prefix, int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        String key = prefix + lo + ":" + hi;
        Conversation c = byKey.get(key);
        if (c == null) {
            c = new Conversation();
            c.id = nextConversation++;
            c.userA = lo;
            c.userB = hi;
            byKey.put(key, c);
            byId.put(c.id, c);
        }
        return c;
    }

    synchronized Conversation group(int groupId) {
        String key = "g:" + groupId;
        Conversation c = byKey.get(key);
        if (c == null) {
            c = new Conversation();
            c.id = nextConversation++;
            c.group = true;
            c.groupId = groupId;
            byKey.put(key, c);
            byId.put(c.id, c);
        }
        return c;
    }

    synchronized Conversation conversation(int id) {
        return byId.get(id);
    }

    synchronized void add(Conversation c, Stored m) {
        c.messages.add(m);
        markRead(c, m.fromUser, m.seq);
    }

    synchronized void markRead(Conversation c, int userId, long seq) {
        Long old = c.readSeq.get(userId);
        if (old == null || old < seq) {
            c.readSeq.put(userId, seq);
        }
    }

    synchronized long readSeq(Conversation c, int userId) {
        Long seq = c.readSeq.get(userId);
        return seq == null ? 0 : seq;
    }

    synchronized int unreadCount(Conversation c, int userId) {
        long read = readSeq(c, userId);
        int n = 0;
        for (Stored m : c.messages) {
            if (m.fromUser != userId && m.seq > read) {
                n++;
            }
        }
        return n;
    }

    synchronized int atCount(Conversation c, int userId) {
        long read = readSeq(c, userId);
        int n = 0;
        for (Stored m : c.messages) {
            if (m.fromUser != userId && m.seq > read && m.atUserIds.contains(userId)) {
                n++;
            }
        }
        return n;
    }

    /** Conversations the user takes part in; groupIds are the groups the user is or was in. */
    synchronized List<Conversation> conversationsOf(int userId, Set<Integer> groupIds) {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : byId.values()) {
            if (c.group ? groupIds.contains(c.groupId) : (c.userA == userId || c.userB == userId)) {
                list.add(c);
            }
        }
        return list;
    }

    /**
     * Messages of a conversation with start &lt; timestamp &lt; end (end 0: no bound), newest first,
     * at most count; with oldestFirst the count oldest after start, oldest first.
     */
    synchronized List<Stored> range(Conversation c, long start, long end, int count, boolean oldestFirst) {
        List<Stored> picked = new ArrayList<>();
        for (Stored m : c.messages) {
            if (m.timestamp >= start && (end <= 0 || m.timestamp < end)) {
                picked.add(m);
            }
        }
        picked.sort((x, y) -> Long.compare(x.seq, y.seq));
        if (!oldestFirst) {
            Collections.reverse(picked);
        }
        if (count > 0 && picked.size() > count) {
            picked = new ArrayList<>(picked.subList(0, count));
        }
        return picked;
    }

    synchronized Stored bySeq(Conversation c, long seq) {
        for (Stored m : c.messages) {
            if (m.seq == seq) {
                return m;
            }
        }
        return null;
    }

    synchronized void pin(int userId, String sessionKey, boolean on) {
        Map<String, Long> map = pinned.computeIfAbsent(userId, k -> new HashMap<>());
        if (on) {
            map.put(sessionKey, System.currentTimeMillis());
        } else {
            map.remove(sessionKey);
        }
    }

    synchronized Long pinTime(int userId, String sessionKey) {
        Map<String, Long> map = pinned.get(userId);
        return map == null ? null : map.get(sessionKey);
    }

    /** Users of the conversation who have not read the message (group: joined members). */
    synchronized List<Integer> unreadUsers(Conversation c, Stored m, Set<Integer> members) {
        List<Integer> ids = new ArrayList<>();
        Set<Integer> readers = new HashSet<>();
        if (c.group) {
            readers.addAll(members);
        } else {
            readers.add(c.userA);
            readers.add(c.userB);
        }
        for (int uid : readers) {
            if (uid != m.fromUser && readSeq(c, uid) < m.seq) {
                ids.add(uid);
            }
        }
        Collections.sort(ids);
        return ids;
    }

    /** The stored-message JSON form, as seen by the given reader. */
    synchronized JSONObject toJson(Stored m, int viewer, int unreadUsers) throws JSONException {
        Conversation c = byId.get(m.conversation);
        JSONObject o = new JSONObject();
        o.put("id", m.msgId);
        o.put("seq", m.seq);
        o.put("from_user_id", m.fromUser);
        o.put("from_site_id", m.fromSite);
        o.put("from_res_id", m.fromRes);
        o.put("to_user_id", m.toUser);
        o.put("to_site_id", m.toSite);
        o.put("to_res_id", m.toRes);
        o.put("app_id", m.appId);
        o.put("conversation", m.conversation);
        o.put("protocol_id", m.protocolId);
        o.put("protocol_type", m.protocolType);
        o.put("pri", m.pri);
        o.put("controlPri", m.controlPri);
        o.put("channelPri", m.channelPri);
        o.put("timestamp", m.timestamp);
        if (m.groupAtUsers != null) {
            o.put("groupat_users", m.groupAtUsers);
        }
        o.put("content", Base64.getEncoder().encodeToString(m.body));
        boolean read = m.fromUser == viewer || (c != null && readSeq(c, viewer) >= m.seq);
        o.put("is_read", read ? 1 : 0);
        o.put("unread_user_count", unreadUsers);
        return o;
    }

    static JSONArray atUsersJson(List<int[]> jids) throws JSONException {
        JSONArray array = new JSONArray();
        for (int[] jid : jids) {
            array.put(new JSONObject().put("userID", jid[0]).put("siteID", jid[1]).put("resID", jid[2]));
        }
        return array;
    }
}
