/*
 * Stands in for the cloud-disk "dialog" server of com.velvovik (YKSocketIOManager; its address is the
 * "dialog" entry CloudServer hands out on /1/account/servers): a socket.io 2 server (Engine.IO 3,
 * long-polling only, no upgrade) under /socket.io/ with the namespace /dialog. A socket joins with the
 * query token (a CloudStore token; an unknown one gets "err" {error_code 40101}, and so does any event
 * sent after that token has expired, with the event's session_id). Events the clients
 * emit are kept in order; "sendMessage" is answered with "response" {session_id, result} and goes on
 * as "message" to the other sockets, "setDialogRead" goes back to the member's sockets as
 * "dialogRead" {dialog_id}. Tests push events with emit(memberId, event, data).
 */
package stubserver.cloud;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.cloud.CloudStore.Member;

public class DialogServer {

    public static final String NAMESPACE = "/dialog";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long POLL_WAIT_MS = 5000;

    static {
        // 轮询载荷按字符计长，非 ASCII 一律转义，两端长度一致
        MAPPER.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
    }

    /** 一个 Engine.IO 连接 */
    public static class Client {
        public final String sid;
        public volatile int memberId;
        public volatile boolean joined;
        volatile String token;
        volatile boolean closed;
        final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();

        Client(String sid) {
            this.sid = sid;
        }
    }

    /** 客户端发来的一个事件 */
    public static class Event {
        public final int memberId;
        public final String name;
        public final JsonNode data;

        Event(int memberId, String name, JsonNode data) {
            this.memberId = memberId;
            this.name = name;
            this.data = data;
        }
    }

    private final CloudStore store;
    private final Map<String, Client> clients = Collections.synchronizedMap(new HashMap<String, Client>());
    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private HttpServer server;
    private ExecutorService executor;
    private long messageSeq;

    public DialogServer(CloudStore store) {
        this.store = store;
    }

    public synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/socket.io/", new Handler());
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            synchronized (clients) {
                for (Client c : clients.values()) {
                    c.closed = true;
                    c.out.offer("1");
                }
            }
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** 该成员已加入 /dialog 的连接数 */
    public int connectedCount(int memberId) {
        int n = 0;
        synchronized (clients) {
            for (Client c : clients.values()) {
                if (c.joined && !c.closed && c.memberId == memberId) {
                    n++;
                }
            }
        }
        return n;
    }

    /** 客户端发来的事件，按先后 */
    public List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** 向该成员在 /dialog 上的连接推送事件 */
    public void emit(int memberId, String event, Object data) {
        String packet = eventPacket(event, data);
        synchronized (clients) {
            for (Client c : clients.values()) {
                if (c.joined && !c.closed && c.memberId == memberId) {
                    c.out.offer(packet);
                }
            }
        }
    }

    private static String eventPacket(String event, Object data) {
        ArrayNode arr = MAPPER.createArrayNode();
        arr.add(event);
        arr.add(MAPPER.valueToTree(data));
        try {
            return "42" + NAMESPACE + "," + MAPPER.writeValueAsString(arr);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------- Engine.IO 3 轮询 ----------------

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            Map<String, String> q = CloudServer.parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = CloudServer.readAll(ex.getRequestBody());
            String sid = q.get("sid");
            if (!"polling".equals(q.get("transport"))) {
                reply(ex, 400, "{\"code\":0,\"message\":\"Transport unknown\"}", "application/json");
                return;
            }
            if (sid == null) {
                Client c = new Client(UUID.randomUUID().toString().replace("-", ""));
                clients.put(c.sid, c);
                // A real Engine.IO 3 server closes a socket once no ping arrives within
                // pingTimeout, but this stub only advertises the 25000 and 60000 values and never
                // checks them, so a client that stops polling keeps its entry in clients until it
                // sends a close packet or stop() runs.
                String open = "0{\"sid\":\"" + c.sid + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":60000}";
                // 默认命名空间随握手一起连上
                reply(ex, 200, encode(open) + encode("40"), "text/plain; charset=UTF-8");
                return;
            }
            Client c = clients.get(sid);
            if (c == null || c.closed) {
                reply(ex, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}", "application/json");
                return;
            }
            if ("POST".equals(ex.getRequestMethod())) {
                for (String packet : decode(body)) {
                    onPacket(c, packet);
                }
                reply(ex, 200, "ok", "text/html");
                return;
            }
            StringBuilder sb = new StringBuilder();
            try {
                String first = c.out.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS);
                if (first == null) {
                    first = "6";
                }
                sb.append(encode(first));
                String next;
                while ((next = c.out.poll()) != null) {
                    sb.append(encode(next));
                }
            } catch (InterruptedException e) {
                sb.append(encode("1"));
            }
            if (c.closed) {
                clients.remove(c.sid);
            }
            reply(ex, 200, sb.toString(), "text/plain; charset=UTF-8");
        }
    }

    private void onPacket(Client c, String packet) throws IOException {
        if (packet.isEmpty()) {
            return;
        }
        switch (packet.charAt(0)) {
            case '2':
                c.out.offer("3" + packet.substring(1));
                break;
            case '1':
                c.closed = true;
                c.out.offer("6");
                break;
            case '4':
                onSocketPacket(c, packet.substring(1));
                break;
            default:
                break;
        }
    }

    /** socket.io 包：类型、命名空间（?查询）、数据 */
    private void onSocketPacket(Client c, String p) throws IOException {
        char type = p.charAt(0);
        String rest = p.substring(1);
        String nsp = "/";
        if (rest.startsWith("/")) {
            int comma = rest.indexOf(',');
            nsp = comma < 0 ? rest : rest.substring(0, comma);
            rest = comma < 0 ? "" : rest.substring(comma + 1);
        }
        String query = null;
        int qi = nsp.indexOf('?');
        if (qi >= 0) {
            query = nsp.substring(qi + 1);
            nsp = nsp.substring(0, qi);
        }
        if (!NAMESPACE.equals(nsp)) {
            if (type == '0' && !"/".equals(nsp)) {
                c.out.offer("44" + nsp + ",\"Invalid namespace\"");
            }
            return;
        }
        if (type == '0') {
            Member me = store.memberByToken(CloudServer.parseForm(query).get("token"));
            c.out.offer("40" + NAMESPACE);
            if (me == null) {
                ObjectNode err = MAPPER.createObjectNode();
                err.put("error_code", 40101);
                err.put("error_msg", "token invalid");
                c.out.offer(eventPacket("err", err));
                return;
            }
            c.memberId = me.id;
            c.token = CloudServer.parseForm(query).get("token");
            c.joined = true;
            return;
        }
        if (type == '1') {
            c.joined = false;
            return;
        }
        if (type != '2' || !c.joined) {
            return;
        }
        while (!rest.isEmpty() && Character.isDigit(rest.charAt(0))) {
            rest = rest.substring(1);
        }
        JsonNode arr = MAPPER.readTree(rest);
        String name = arr.path(0).asText();
        JsonNode data = arr.path(1);
        // 客户端把参数作为 JSON 字符串发来
        if (data.isTextual()) {
            try {
                data = MAPPER.readTree(data.asText());
            } catch (IOException e) {
                // 保留原样
            }
        }
        // 连接时的 token 已失效：拒绝此次操作
        if (store.memberByToken(c.token) == null) {
            ObjectNode err = MAPPER.createObjectNode();
            err.put("error_code", 40101);
            err.put("error_msg", "token invalid");
            err.put("session_id", data.path("session_id").asText());
            c.out.offer(eventPacket("err", err));
            return;
        }
        events.add(new Event(c.memberId, name, data));
        onEvent(c, name, data);
    }

    private void onEvent(Client c, String name, JsonNode data) {
        String sessionId = data.path("session_id").asText();
        if ("sendMessage".equals(name)) {
            ObjectNode msg = data.deepCopy();
            msg.remove("session_id");
            synchronized (this) {
                messageSeq++;
                msg.put("id", String.valueOf(messageSeq));
            }
            msg.put("sender", c.memberId);
            msg.put("dateline", System.currentTimeMillis());
            ObjectNode response = MAPPER.createObjectNode();
            response.put("session_id", sessionId);
            response.set("result", msg);
            c.out.offer(eventPacket("response", response));
            synchronized (clients) {
                for (Client other : clients.values()) {
                    if (other != c && other.joined && !other.closed) {
                        other.out.offer(eventPacket("message", msg));
                    }
                }
            }
        } else if ("setDialogRead".equals(name)) {
            ObjectNode read = MAPPER.createObjectNode();
            read.put("dialog_id", data.path("dialog_id").asText());
            read.put("dateline", System.currentTimeMillis());
            emit(c.memberId, "dialogRead", read);
        }
    }

    // ---------------- 载荷编解码 ----------------

    /** 文本载荷：长度（字符数）:包 */
    private static String encode(String packet) {
        return packet.length() + ":" + packet;
    }

    /** 客户端 POST 的载荷：二进制（0|1，长度数字，255，包）或文本（长度:包） */
    private static List<String> decode(byte[] body) {
        List<String> packets = new ArrayList<>();
        if (body.length > 0 && (body[0] == 0 || body[0] == 1)) {
            int i = 0;
            while (i < body.length) {
                boolean binary = body[i] == 1;
                i++;
                int len = 0;
                while (i < body.length && (body[i] & 0xff) != 255) {
                    len = len * 10 + body[i];
                    i++;
                }
                i++;
                int end = Math.min(body.length, i + len);
                // Engine.IO 3 decodes binary packets (type byte 1) from a binary payload and hands
                // them on, but this stub only skips over their bytes and returns text packets
                // alone.
                if (!binary) {
                    packets.add(new String(body, i, end - i, StandardCharsets.UTF_8));
                }
                i = end;
            }
            return packets;
        }
        String s = new String(body, StandardCharsets.UTF_8);
        int i = 0;
        while (i < s.length()) {
            int colon = s.indexOf(':', i);
            if (colon < 0) {
                break;
            }
            int len = Integer.parseInt(s.substring(i, colon));
            int end = Math.min(s.length(), colon + 1 + len);
            packets.add(s.substring(colon + 1, end));
            i = end;
        }
        return packets;
    }

    private static void reply(HttpExchange ex, int status, String text, String type) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        ex.sendResponseHeaders(status, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
