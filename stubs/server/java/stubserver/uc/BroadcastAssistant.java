/*
 * Stands in for the chat servers' group-send assistant (/message/bcassistant/*): a text the
 * sender addresses to many people goes to each of them as a one-to-one chat message, and the
 * sender's assistant keeps it (with its receivers) to list, page by seq and clear.
 */
package stubserver.uc;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChannelPriType;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.ControlPriType;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

final class BroadcastAssistant {
    private final MessageChannel channel;
    /** every sent item, oldest first; each holds its sender under "owner" */
    private final List<JSONObject> sent = new ArrayList<>();
    /** the next item's seq: its send time (ms), one later than the last when two share a millisecond */
    private long nextSeq = 1;

    BroadcastAssistant(MessageChannel channel) {
        this.channel = channel;
    }

    /**
     * Sends message ({content_type, content, ...}) from fromUserId to each receiver as a chat
     * text and keeps it in the sender's list; returns false when the message holds no text.
     */
    boolean send(int fromUserId, int localId, List<Integer> receivers, JSONObject message) throws Exception {
        String text = message.optString("content", null);
        if (text == null || receivers.isEmpty()) {
            return false;
        }
        UcMessageBody body = new UcMessageBody();
        body.setText(new TextContent((byte) message.optInt("content_type", 1), text));
        byte[] bodyBytes = new TSerializer(new TCompactProtocol.Factory()).serialize(body);
        long now = System.currentTimeMillis();
        for (int to : receivers) {
            channel.acceptAs(fromUserId, MessageChannel.encode(head(fromUserId, to, now), bodyBytes));
        }
        synchronized (this) {
            nextSeq = Math.max(nextSeq, now);
            JSONObject item = new JSONObject().put("owner", fromUserId).put("id", localId).put("seq", nextSeq++)
                    .put("from_user_id", fromUserId).put("from_site_id", Directory.SITE_ID).put("from_res_id", 0)
                    .put("to_user_id", receivers.get(0)).put("to_site_id", Directory.SITE_ID).put("to_res_id", 0)
                    .put("app_id", AppId.AppBroadcastAssist.getValue()).put("conversation", 0)
                    .put("protocol_id", ChatMessageId.TextContent.getValue())
                    .put("protocol_type", ChatMessageType.NormalChat.getValue())
                    .put("pri", PriType.thrift_type.getValue()).put("timestamp", now)
                    .put("broadcast_users", new JSONArray(receivers).toString())
                    .put("content", Base64.getEncoder().encodeToString(bodyBytes)).put("is_read", 1);
            sent.add(item);
        }
        return true;
    }

    /** The sender's items, newest first, below endTime (a seq) when it is positive, at most count. */
    synchronized JSONArray list(int userId, long endTime, int count) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = sent.size() - 1; i >= 0 && array.length() < count; i--) {
            JSONObject item = sent.get(i);
            if (item.getInt("owner") == userId && (endTime <= 0 || item.getLong("seq") < endTime)) {
                JSONObject copy = new JSONObject(item.toString());
                copy.remove("owner");
                array.put(copy);
            }
        }
        return array;
    }

    /** Removes the sender's items of the given seqs. */
    synchronized void clear(int userId, JSONArray seqs) throws JSONException {
        for (int i = 0; seqs != null && i < seqs.length(); i++) {
            long seq = seqs.optLong(i);
            sent.removeIf(item -> item.optInt("owner") == userId && item.optLong("seq") == seq);
        }
    }

    private static UcMessageHead head(int from, int to, long now) {
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.setId((int) (System.nanoTime() & 0x7fffffff));
        head.appid = (short) AppId.AppChat.getValue();
        head.pri = (byte) PriType.thrift_type.getValue();
        head.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
        head.protocolid = (short) ChatMessageId.TextContent.getValue();
        head.from = new JID(from, Directory.SITE_ID, 0);
        head.to = new JID(to, Directory.SITE_ID, 0);
        head.timestamp = now;
        head.setConversation(0);
        head.controlPri = (byte) (ControlPriType.unread_count_type.getValue() | ControlPriType.display_type.getValue()
                | ControlPriType.webpush_send_type.getValue() | ControlPriType.webpush_count_type.getValue());
        head.channelPri = (short) ChannelPriType.channel0.getValue();
        return head;
    }
}
