/*
 * Stands in for the chat servers' one-to-one file service (/p2p/file/save, list, info, delete):
 * a document or cloud file sent to one person is kept between the two and arrives in their chat
 * as a document message (a cloud-file message for a cloud-disk file) from the sender.
 */
package stubserver.uc;

import java.util.ArrayList;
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
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CloudType;
import com.sellelor.uc.thrift.ControlPriType;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

final class P2pFiles {
    private final MessageChannel channel;
    /** every kept file: content_id, user_id (sender), to_user_id, created, modify, doc_info (a JSON string) */
    private final List<JSONObject> files = new ArrayList<>();
    private long nextId = 5001;

    P2pFiles(MessageChannel channel) {
        this.channel = channel;
    }

    /**
     * Keeps the file (the client's "data": doc_name, down_url, size, format, cloud_type, detail_type,
     * detail_content, hash_code, mount_id ...) sent from one user to another and sends the receiver
     * the message; op_type 1 is a forward. Returns the kept file, or null when the message was refused.
     */
    JSONObject save(int from, String fromName, int to, int opType, JSONObject data) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject info = new JSONObject(data.toString());
        info.put("hash", data.optString("hash_code"));
        JSONObject file;
        synchronized (this) {
            file = new JSONObject().put("content_id", nextId++).put("user_id", from).put("to_user_id", to)
                    .put("created", now / 1000).put("modify", now / 1000).put("doc_info", info.toString());
            files.add(file);
        }
        long contentId = file.getLong("content_id");
        UcMessageBody body = new UcMessageBody();
        ChatMessageId id;
        if (data.optInt("cloud_type") == CloudType.VelvoVik.getValue()) {
            id = ChatMessageId.CloudFileCreate;
            CloudFileContent cloud = new CloudFileContent(from, fromName, data.optString("doc_name"),
                    data.optLong("size"), contentId, (short) data.optInt("cloud_type"),
                    (byte) data.optInt("detail_type"), data.optString("detail_content"), (int) (now / 1000));
            cloud.setIsDir((byte) data.optInt("is_dir"));
            cloud.setFileCounts(data.optInt("file_counts", 1));
            body.setCloudFile(cloud);
        } else {
            id = opType == 1 ? ChatMessageId.DocumentForward : ChatMessageId.DocumentSend;
            DocumentContent doc = new DocumentContent(from, data.optString("doc_name"), data.optString("down_url"));
            doc.setSize(data.optInt("size"));
            doc.setContentId((int) contentId);
            body.setDocSend(doc);
        }
        byte[] bodyBytes = new TSerializer(new TCompactProtocol.Factory()).serialize(body);
        JSONObject ack = channel.acceptAs(from, MessageChannel.encode(head(from, to, id, now), bodyBytes));
        if (ack.getInt("code") != 0) {
            synchronized (this) {
                files.remove(file);
            }
            return null;
        }
        return file;
    }

    /** The files between the two users, newest first, page 1 holding the first count of them. */
    synchronized JSONArray list(int viewer, int peer, int page, int count) throws JSONException {
        List<JSONObject> between = new ArrayList<>();
        for (int i = files.size() - 1; i >= 0; i--) {
            JSONObject f = files.get(i);
            int a = f.getInt("user_id");
            int b = f.getInt("to_user_id");
            if ((a == viewer && b == peer) || (a == peer && b == viewer)) {
                between.add(f);
            }
        }
        JSONArray array = new JSONArray();
        int size = count > 0 ? count : between.size();
        int from = Math.max(0, (page - 1) * size);
        for (int i = from; i < between.size() && i < from + size; i++) {
            array.put(new JSONObject(between.get(i).toString()));
        }
        return array;
    }

    /** The file if the viewer sent or received it, else null. */
    synchronized JSONObject info(int viewer, long contentId) throws JSONException {
        for (JSONObject f : files) {
            if (f.getLong("content_id") == contentId
                    && (f.getInt("user_id") == viewer || f.getInt("to_user_id") == viewer)) {
                return new JSONObject(f.toString());
            }
        }
        return null;
    }

    /** Removes a file its sender deletes; false when the caller did not send such a file. */
    synchronized boolean delete(int viewer, long contentId) throws JSONException {
        for (JSONObject f : files) {
            if (f.getLong("content_id") == contentId && f.getInt("user_id") == viewer) {
                files.remove(f);
                return true;
            }
        }
        return false;
    }

    private static UcMessageHead head(int from, int to, ChatMessageId id, long now) {
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.setId((int) (System.nanoTime() & 0x7fffffff));
        head.appid = (short) AppId.AppChat.getValue();
        head.pri = (byte) PriType.thrift_type.getValue();
        head.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
        head.protocolid = (short) id.getValue();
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
