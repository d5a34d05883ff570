/*
 * Stands in for the message part of the chat servers' search (/search/list): the text messages of
 * the caller's conversations that hold the query, as the search lists read them ("msg": the newest
 * hit of each conversation with its match_count; "p2p_group_msg": the hits of one conversation).
 */
package stubserver.uc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sellelor.uc.thrift.UcMessageBody;

final class MessageSearch {
    private final MessageStore store;
    private final GroupStore groups;

    MessageSearch(MessageStore store, GroupStore groups) {
        this.store = store;
        this.groups = groups;
    }

    /** The text of a stored message, or null when it holds none. */
    static String text(MessageStore.Stored m) {
        UcMessageBody body = new UcMessageBody();
        try {
            new TDeserializer(new TCompactProtocol.Factory()).deserialize(body, m.body);
        } catch (TException | RuntimeException e) {
            return null;
        }
        return body.text == null ? null : body.text.text;
    }

    /** The conversation's messages whose text holds the query (lower case), newest first. */
    private List<Object[]> hits(MessageStore.Conversation conv, String q) {
        List<Object[]> list = new ArrayList<>();
        for (MessageStore.Stored m : store.range(conv, 0, 0, 0, false)) {
            String text = text(m);
            if (text != null && text.toLowerCase(Locale.ROOT).contains(q)) {
                list.add(new Object[] {m, text});
            }
        }
        return list;
    }

    private static JSONObject hitJson(MessageStore.Stored m, String text, int matchCount) throws JSONException {
        return new JSONObject().put("id", m.msgId).put("seq", m.seq).put("from_user_id", m.fromUser)
                .put("from_site_id", m.fromSite).put("from_res_id", m.fromRes).put("to_user_id", m.toUser)
                .put("to_site_id", m.toSite).put("to_res_id", m.toRes).put("app_id", m.appId)
                .put("conversation", m.conversation).put("protocol_id", m.protocolId)
                .put("protocol_type", m.protocolType).put("pri", m.pri).put("controlPri", m.controlPri)
                .put("channelPri", m.channelPri).put("content", text).put("match_count", matchCount);
    }

    /** "msg": per conversation of the user, its newest hit and how many messages matched. */
    JSONArray conversations(int userId, String query) throws JSONException {
        JSONArray array = new JSONArray();
        String q = query.toLowerCase(Locale.ROOT);
        for (MessageStore.Conversation conv : store.conversationsOf(userId, groups.groupIdsOf(userId))) {
            List<Object[]> hits = hits(conv, q);
            if (!hits.isEmpty()) {
                array.put(hitJson((MessageStore.Stored) hits.get(0)[0], (String) hits.get(0)[1], hits.size()));
            }
        }
        return array;
    }

    /**
     * "p2p_group_msg": the hits of one conversation of the user (with the person toId, or the group
     * toId when groupType is given), newest first, page (from 1) of count.
     */
    JSONArray inConversation(int userId, int toId, boolean group, String query, int page, int count)
            throws JSONException {
        JSONArray array = new JSONArray();
        MessageStore.Conversation conv = null;
        if (!group) {
            conv = store.p2p(userId, toId);
        } else if (groups.get(toId) != null && groups.get(toId).members.containsKey(userId)) {
            conv = store.group(toId);
        }
        if (conv == null) {
            return array;
        }
        List<Object[]> hits = hits(conv, query.toLowerCase(Locale.ROOT));
        int size = count > 0 ? count : hits.size();
        int from = (Math.max(1, page) - 1) * size;
        for (int i = from; i < hits.size() && i < from + size; i++) {
            array.put(hitJson((MessageStore.Stored) hits.get(i)[0], (String) hits.get(i)[1], 1));
        }
        return array;
    }
}
