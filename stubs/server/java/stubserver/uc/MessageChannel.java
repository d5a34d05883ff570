/*
 * Stands in for the message channel of the chat servers ("UCAS"): the per-login outbox and its
 * endless line stream (GET /stream), and the batch send call (POST .../message/send) that takes
 * zlib-packed, length-prefixed message records (Thrift compact head + body), gives each a
 * conversation, seq and timestamp, stores it and hands it to the receivers' outboxes.
 */
package stubserver.uc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.AckMessageType;
import com.sellelor.uc.thrift.AckRead;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

final class MessageChannel {
    static final int CODE_OK = 0;
    static final int CODE_SESSION = 10101;
    static final int CODE_GROUP_QUIT = 10450;
    static final int CODE_GROUP_ENDED = 10243;
    static final int CODE_BAD_TARGET = 10404;

    private static final long NOOP_INTERVAL_MS = 25000;
    private static final int OUTBOX_LIMIT = 10000;

    /** One login's outbox; a new stream for the same login replaces the old one. */
    private static final class Outbox {
        final LinkedBlockingDeque<String> lines = new LinkedBlockingDeque<>(OUTBOX_LIMIT);
        final AtomicInteger generation = new AtomicInteger();
        volatile boolean closed;
        volatile Thread reader;

        /** Stops the stream that now serves this outbox, if any. */
        void wakeReader() {
            Thread t = reader;
            if (t != null) {
                t.interrupt();
            }
        }
    }

    private final Directory directory;
    private final GroupStore groups;
    private final MessageStore store;
    private final Map<String, Outbox> outboxes = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicInteger> openStreams = new ConcurrentHashMap<>();
    final List<ReceivedMessage> received = new CopyOnWriteArrayList<>();

    MessageChannel(Directory directory, GroupStore groups, MessageStore store) {
        this.directory = directory;
        this.groups = groups;
        this.store = store;
    }

    private Outbox outbox(Directory.Session s) {
        return outboxes.computeIfAbsent(s.token, k -> new Outbox());
    }

    /** Ends the streams of a login that has been closed. */
    void closeOutbox(Directory.Session s) {
        Outbox box = outboxes.remove(s.token);
        if (box != null) {
            box.closed = true;
            box.generation.incrementAndGet();
            box.wakeReader();
        }
    }

    boolean isOnline(int userId) {
        AtomicInteger n = openStreams.get(userId);
        return n != null && n.get() > 0;
    }

    // ---------------------------------------------------------------- GET /stream

    void serveStream(HttpServerCore.Exchange ex) throws IOException {
        Map<String, String> p = ex.params();
        Directory.Session s = directory.sessionByToken(p.get("token"));
        HttpServerCore.Stream stream = ex.startStream();
        if (s == null || !s.cname.equals(p.get("cname"))) {
            stream.send(line("error", "invalid channel or token"));
            stream.close();
            return;
        }
        Outbox box = outbox(s);
        int generation = box.generation.incrementAndGet();
        box.wakeReader();
        box.reader = Thread.currentThread();
        AtomicInteger streams = openStreams.computeIfAbsent(s.userId, k -> new AtomicInteger());
        streams.incrementAndGet();
        Directory.User user = directory.user(s.userId);
        if (user != null) {
            user.status = 1;
        }
        try {
            while (box.generation.get() == generation && !box.closed) {
                String next = box.lines.pollFirst(NOOP_INTERVAL_MS, TimeUnit.MILLISECONDS);
                if (box.generation.get() != generation) {
                    if (next != null) {
                        box.lines.offerFirst(next);
                    }
                    break;
                }
                if (next == null) {
                    stream.send(line("noop", ""));
                    continue;
                }
                try {
                    stream.send(next);
                } catch (IOException e) {
                    // keep the line for the next stream of this login
                    box.lines.offerFirst(next);
                    throw e;
                }
            }
        } catch (InterruptedException e) {
            // replaced by a newer stream of the same login, or the login was closed
        } finally {
            if (box.reader == Thread.currentThread()) {
                box.reader = null;
            }
            if (streams.decrementAndGet() <= 0 && user != null) {
                user.status = 0;
            }
            stream.close();
        }
    }

    private static String line(String type, String content) {
        try {
            return new JSONObject().put("type", type).put("content", content).toString() + "\n";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void enqueue(int userId, byte[] record, String exceptToken) {
        String text = line("data", Base64.getEncoder().encodeToString(rawDeflate(record)));
        for (Directory.Session s : directory.sessionsOf(userId)) {
            if (s.token.equals(exceptToken)) {
                continue;
            }
            Outbox box = outbox(s);
            if (!box.lines.offerLast(text)) {
                box.lines.pollFirst();
                box.lines.offerLast(text);
            }
        }
    }

    // ---------------------------------------------------------------- POST /message/send

    void serveSend(HttpServerCore.Exchange ex) throws IOException {
        Map<String, String> p = ex.params();
        Directory.Session s = directory.sessionByToken(p.get("session_id"));
        if (s != null && p.get("user_id") != null && !String.valueOf(s.userId).equals(p.get("user_id"))) {
            s = null;
        }
        List<byte[]> records;
        try {
            records = unpack(ex.body);
        } catch (IOException e) {
            ex.respond(400, "text/plain", "bad batch".getBytes("UTF-8"));
            return;
        }
        JSONArray ok = new JSONArray();
        JSONArray failed = new JSONArray();
        for (byte[] record : records) {
            try {
                JSONObject result = s == null ? refuse(record) : accept(s, record, true);
                (result.getInt("code") == CODE_OK ? ok : failed).put(result);
            } catch (Exception e) {
                try {
                    failed.put(new JSONObject().put("code", 10001).put("app_id", 0).put("msg_id", 0)
                            .put("conversation", 0).put("seq", 0).put("timestamp", System.currentTimeMillis()));
                } catch (JSONException ignored) {
                }
            }
        }
        try {
            ex.respondJson(new JSONObject().put("success_data", ok).put("failed_data", failed).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static List<byte[]> unpack(byte[] body) throws IOException {
        byte[] data;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(body);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } catch (java.util.zip.DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        List<byte[]> records = new ArrayList<>();
        int pos = 0;
        while (pos + 4 <= data.length) {
            int len = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16
                    | (data[pos + 3] & 0xff) << 24;
            pos += 4;
            if (len < 0 || pos + len > data.length) {
                throw new IOException("record length out of range");
            }
            records.add(Arrays.copyOfRange(data, pos, pos + len));
            pos += len;
        }
        return records;
    }

    static byte[] rawDeflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        try {
            deflater.setInput(data);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!deflater.finished()) {
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    static final class Decoded {
        UcMessageHead head;
        byte[] body;
    }

    static Decoded decode(byte[] record) throws Exception {
        TMemoryInputTransport transport = new TMemoryInputTransport(record);
        UcMessageHead head = new UcMessageHead();
        head.read(new TCompactProtocol(transport));
        Decoded d = new Decoded();
        d.head = head;
        d.body = Arrays.copyOfRange(record, transport.getBufferPosition(), record.length);
        return d;
    }

    static byte[] encode(UcMessageHead head, byte[] body) throws Exception {
        byte[] headBytes = new TSerializer(new TCompactProtocol.Factory()).serialize(head);
        byte[] record = Arrays.copyOf(headBytes, headBytes.length + body.length);
        System.arraycopy(body, 0, record, headBytes.length, body.length);
        return record;
    }

    private JSONObject refuse(byte[] record) throws Exception {
        UcMessageHead head = decode(record).head;
        return ack(CODE_SESSION, head, head.seq);
    }

    private static JSONObject ack(int code, UcMessageHead head, long seq) throws JSONException {
        return new JSONObject().put("code", code).put("app_id", head.appid).put("msg_id", head.id)
                .put("conversation", head.conversation).put("seq", seq).put("timestamp", head.timestamp);
    }

    /** Takes one record from a logged-in sender; logged: kept in the list of what clients sent. */
    JSONObject accept(Directory.Session s, byte[] record, boolean logged) throws Exception {
        Decoded d = decode(record);
        UcMessageHead head = d.head;
        if (head.from == null) {
            head.from = new JID();
        }
        head.from.userID = s.userId;
        head.from.siteID = Directory.SITE_ID;
        head.from.resID = s.resId;
        if (head.to == null) {
            head.to = new JID();
        }
        boolean group = (head.pri & PriType.group_type.getValue()) != 0;
        if (logged) {
            received.add(new ReceivedMessage(head.from.userID, head.to.userID, group, head.appid, head.protocoltype,
                    head.protocolid, head.id, d.body, record));
        }

        if (head.appid == AppId.AppPresence.getValue()) {
            Directory.User user = directory.user(s.userId);
            if (user != null) {
                user.status = 1;
            }
            return ack(CODE_OK, head, head.seq);
        }
        if (head.appid == AppId.AppHeartbeat.getValue()) {
            return ack(CODE_OK, head, head.seq);
        }
        if (head.appid == AppId.AppAck.getValue()) {
            return acceptAck(s, head, d.body);
        }

        MessageStore.Conversation conv;
        Set<Integer> receivers = new LinkedHashSet<>();
        if (group) {
            GroupStore.Group g = groups.get(head.to.userID);
            if (g == null) {
                return ack(CODE_GROUP_ENDED, head, 0);
            }
            if (!g.isJoined(s.userId)) {
                return ack(CODE_GROUP_QUIT, head, 0);
            }
            conv = store.group(g.id);
            receivers.addAll(g.joinedIds());
        } else {
            if (directory.user(head.to.userID) == null) {
                return ack(CODE_BAD_TARGET, head, 0);
            }
            conv = store.p2p(s.userId, head.to.userID);
            receivers.add(head.to.userID);
        }
        receivers.remove(s.userId);
        long seq = post(conv, head, d.body, receivers);
        // the sender's other logins get their own message too
        MessageStore.Stored m = store.bySeq(conv, seq);
        enqueue(s.userId, m.record, s.token);
        return ack(CODE_OK, head, seq);
    }

    /**
     * Gives a message its seq, timestamp and conversation, stores it and puts it in the outboxes
     * of the receivers; returns the seq.
     */
    long post(MessageStore.Conversation conv, UcMessageHead head, byte[] body, Set<Integer> receivers)
            throws Exception {
        head.to.siteID = Directory.SITE_ID;
        long seq = store.nextSeq();
        head.setSeq(seq);
        // never before its seq, so a range starting at a message's seq holds that message
        head.setTimestamp(Math.max(seq, System.currentTimeMillis()));
        head.setConversation(conv.id);
        byte[] out = encode(head, body);

        MessageStore.Stored m = new MessageStore.Stored();
        m.seq = seq;
        m.msgId = head.id;
        m.appId = head.appid;
        m.pri = head.pri;
        m.protocolType = head.protocoltype;
        m.protocolId = head.protocolid;
        m.fromUser = head.from.userID;
        m.fromSite = head.from.siteID;
        m.fromRes = head.from.resID;
        m.toUser = head.to.userID;
        m.toSite = head.to.siteID;
        m.toRes = head.to.resID;
        m.timestamp = head.timestamp;
        m.conversation = conv.id;
        m.controlPri = head.controlPri;
        m.channelPri = head.channelPri;
        m.group = conv.group;
        if (head.groupAtUsers != null && !head.groupAtUsers.isEmpty()) {
            List<int[]> jids = new ArrayList<>();
            for (JID jid : head.groupAtUsers) {
                jids.add(new int[] {jid.userID, jid.siteID, jid.resID});
                m.atUserIds.add(jid.userID);
            }
            m.groupAtUsers = MessageStore.atUsersJson(jids).toString();
        }
        m.body = body;
        m.record = out;
        store.add(conv, m);

        for (int uid : receivers) {
            enqueue(uid, out, null);
        }
        return seq;
    }

    /**
     * Read/received/play acks: mark what the sender has read (in a group, the senders of what it
     * newly reads are told), and pass person-to-person acks on.
     */
    private JSONObject acceptAck(Directory.Session s, UcMessageHead head, byte[] body) throws Exception {
        MessageStore.Conversation conv = store.conversation(head.conversation);
        boolean group = (head.pri & PriType.group_type.getValue()) != 0;
        if (conv != null && head.protocolid == AckMessageID.AckRead.getValue()) {
            if (conv.group) {
                read(conv, s.userId, head.seq);
            } else {
                store.markRead(conv, s.userId, head.seq);
            }
        }
        if (!group && head.to.userID != s.userId && directory.user(head.to.userID) != null) {
            enqueue(head.to.userID, encode(head, body), null);
        }
        return ack(CODE_OK, head, head.seq);
    }

    /**
     * A user reads a conversation up to seq: each chat message it newly reads brings its sender a
     * read ack (in a group, AckRead from the reader to the group, its session type named after the
     * message's chat type; one-to-one, AckRead from the reader to the peer).
     */
    void read(MessageStore.Conversation conv, int readerId, long seq) throws Exception {
        List<MessageStore.Stored> read = new ArrayList<>();
        synchronized (store) {
            long before = store.readSeq(conv, readerId);
            for (MessageStore.Stored m : conv.messages) {
                if (m.seq > before && m.seq <= seq) {
                    store.markRead(conv, readerId, m.seq);
                    if (m.fromUser != readerId && m.appId == AppId.AppChat.getValue()) {
                        read.add(m);
                    }
                }
            }
        }
        for (MessageStore.Stored m : read) {
            if (conv.group) {
                SessionType type = SessionType.valueOf(ChatMessageType.findByValue(m.protocolType).name());
                enqueue(m.fromUser, readAck(m, readerId, new JID(m.toUser, m.toSite, 0), conv.id, type), null);
            } else {
                enqueue(m.fromUser, readAck(m, readerId, new JID(m.fromUser, Directory.SITE_ID, 0), conv.id,
                        SessionType.SingleChat), null);
            }
        }
    }

    /** The read ack (AckRead) of stored message m from readerId to `to`, as the reader's client sends it. */
    private static byte[] readAck(MessageStore.Stored m, int readerId, JID to, int conversation, SessionType type) throws Exception {
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.setId(m.msgId);
        head.setSeq(m.seq);
        head.appid = (short) AppId.AppAck.getValue();
        head.pri = (byte) m.pri;
        head.protocoltype = (byte) AckMessageType.DefaultType.getValue();
        head.protocolid = (short) AckMessageID.AckRead.getValue();
        head.from = new JID(readerId, Directory.SITE_ID, 0);
        head.to = to;
        head.setTimestamp(m.timestamp);
        head.setConversation(conversation);
        AckRead ack = new AckRead(m.msgId, m.seq);
        ack.setSessionType((byte) type.getValue());
        UcMessageBody body = new UcMessageBody();
        body.setAckRead(ack);
        return encode(head, new TSerializer(new TCompactProtocol.Factory()).serialize(body));
    }

    /** Takes a record as if the user's own client had sent it (for tests and server-made messages). */
    JSONObject acceptAs(int userId, byte[] record) throws Exception {
        Directory.Session s = new Directory.Session();
        s.userId = userId;
        s.resId = 0;
        s.token = "";
        s.cname = "";
        return accept(s, record, false);
    }

    /** Hands a record to a user's outboxes as it is (for tests that push server-made messages). */
    void push(int userId, byte[] record) {
        enqueue(userId, record, null);
    }

    List<ReceivedMessage> receivedSnapshot() {
        return Collections.unmodifiableList(new ArrayList<>(received));
    }
}
