/*
 * Stands in for the meeting platform REST servers of com.cydelix: the Retrofit ones
 * (com.cydelix.http.biz.api.IServerApi, base from SharedPreferences "gnet_server"/"server_url")
 * answering {status, message, result}, and the uniform server of MainHttp (base from
 * "gnet_server"/"uniform_url") answering {status, ...}. Calls served: joinConference (also by
 * pcode, MainHttp's call string), getMeetingInfo, searchContacts, getNodeInfoById, applyAccount,
 * log/upload, api/box/getServerList, account/box/checkBoxAccount, getConfSummaryList,
 * workspace/confList, getInviteeInfoMeeting, account/getUserInfo; the statistics upload
 * statis/batchfeedback of com.sellelor.analytics (base: its Constants.serverUrl); and the log
 * upload form of com.ZalneTia.LogUploader (log/formhandle.php, its address from SharedPreferences
 * "SHAREDATA"/"UPLOADURL"); state lives in MeetingStore.
 */
package stubserver.meeting;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MeetingServer {

    /** 服务路径前缀，与线上地址 .../rest 一致 */
    public static final String CONTEXT = "/rest";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final MeetingStore store;
    private HttpServer server;
    private ExecutorService executor;

    public MeetingServer() {
        this(new MeetingStore());
    }

    public MeetingServer(MeetingStore store) {
        this.store = store;
    }

    public MeetingStore getStore() {
        return store;
    }

    /**
     * 在本机所有地址上监听（localhost 的 IPv4/IPv6 地址都可连，模拟器也可经宿主机地址连入），0 为任选空闲端口
     */
    public synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new Handler());
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    /** 供挂到另一个（如UC替身的HTTPS）服务器上，路径前缀 /rest 可有可无 */
    public HttpHandler handler() {
        return new Handler();
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** "gnet_server" 中 server_url / meeting_service_url 的值 */
    public String getServerUrl() {
        return "http://localhost:" + getPort() + CONTEXT + "/";
    }

    /** "gnet_server" 中 uniform_url 的值 */
    public String getUniformUrl() {
        return "http://localhost:" + getPort() + CONTEXT;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String contentType = "application/json; charset=utf-8";
            String reply;
            int httpCode = 200;
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith(CONTEXT + "/")) {
                    path = path.substring(CONTEXT.length());
                }
                if (path.startsWith("/j/")) {
                    contentType = "text/html; charset=utf-8";
                    reply = joinPage(path.substring(3));
                } else if ("/log/formhandle.php".equals(path)) {
                    // 日志上传服务（com.ZalneTia.LogUploader）：收下文件后以文本 MOVE_FILE_SUCCESS 作答
                    contentType = "text/plain; charset=utf-8";
                    JsonNode result = dispatch(exchange, "/log/upload");
                    reply = result.path("status").asInt() == 0 ? "MOVE_FILE_SUCCESS" : result.toString();
                } else {
                    JsonNode result = dispatch(exchange, path);
                    if (result == null) {
                        httpCode = 404;
                        reply = status(404, "not found").toString();
                    } else {
                        reply = result.toString();
                    }
                }
            } catch (Exception e) {
                reply = status(1001, String.valueOf(e.getMessage())).toString();
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(httpCode, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private JsonNode dispatch(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("/log/upload".equals(path)) {
            return uploadLog(contentType, body);
        }
        JsonNode req = body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
        switch (path) {
            case "/api/box/getServerList":
                return serverList(exchange);
            case "/account/box/checkBoxAccount":
                return store.isBoxAccount(req.path("boxAccountId").asText(null)) ? status(0, "")
                        : status(2004, "盒子账号不存在");
            case "/conference/conference/joinConference":
                return req.has("pcode") ? confCallString(req) : joinConference(req);
            case "/conference/summary/getConfSummaryList":
                return confSummaryList(req);
            case "/conference/workspace/confList":
                return spaceList(req);
            case "/account/account/getUserInfo":
                return userInfo(req);
            case "/statis/batchfeedback":
                return batchFeedback(exchange, req);
            case "/conference/business/getMeetingInfo":
                return meetingInfo(req);
            case "/contacts/organization/searchContacts":
                return searchContacts(query);
            case "/rs/web/applyAccount":
                return applyAccount(req);
            default:
                break;
        }
        String inviteePrefix = "/conference/business/getInviteeInfoMeeting/";
        if (path.startsWith(inviteePrefix)) {
            return inviteeInfo(path.substring(inviteePrefix.length()));
        }
        String nodePrefix = "/contacts/organization/getNodeInfoById/";
        if (path.startsWith(nodePrefix)) {
            return nodeInfo(path.substring(nodePrefix.length()));
        }
        return null;
    }

    private JsonNode serverList(HttpExchange exchange) {
        ObjectNode reply = status(0, "");
        ArrayNode list = reply.putArray("ServerList");
        List<String> servers = store.getBoxServers();
        if (servers.isEmpty()) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            list.add(host != null ? host : "localhost:" + getPort());
        }
        for (String s : servers) {
            list.add(s);
        }
        return reply;
    }

    private JsonNode joinConference(JsonNode req) {
        String conferenceId = req.path("conferenceId").asText("");
        Object[] error = store.join(conferenceId, req.path("userId").asText(""), req.path("userName").asText(""),
                req.path("password").asText(""));
        if (error != null) {
            return status((Integer) error[0], (String) error[1]);
        }
        MeetingStore.Conference conf = store.getConference(conferenceId);
        ObjectNode reply = status(0, "");
        ObjectNode result = reply.putObject("result");
        result.put("tempConferenceId", conf.tempConferenceId);
        result.put("hostId", conf.hostId);
        return reply;
    }

    /** MainHttp.getConfCallString：以会议码入会，result 为 /键:值 形式的调用串 */
    private JsonNode confCallString(JsonNode req) {
        String userId = req.path("userId").asText("");
        if (userId.length() == 0 || "0".equals(userId)) {
            userId = req.path("tempUserId").asText("");
        }
        String name = req.path("nickName").asText("");
        if (name.length() == 0) {
            name = req.path("name").asText("");
        }
        if (userId.length() == 0) {
            // 未登录（盒子、匿名）入会以昵称记为参会人
            userId = name;
        }
        String pcode = req.path("pcode").asText("");
        MeetingStore.Conference conf = store.findByPcode(pcode);
        if (conf == null) {
            return status(2001, "会议不存在");
        }
        Object[] error = store.join(conf.conferenceId, userId, name, conf.password);
        if (error != null) {
            return status((Integer) error[0], (String) error[1]);
        }
        ObjectNode reply = status(0, "");
        reply.put("result", "/conf_id:" + conf.tempConferenceId + "/user_id:" + userId + "/user_name:"
                + conf.attendees.get(userId) + "/role:" + (pcode.equals(conf.pcode1) ? "host" : "attendee")
                + "/box_id:" + req.path("boxId").asText("") + "/auv:1");
        return reply;
    }

    /** 会议的纪要，按日期（yyyyMMdd）分组 */
    private JsonNode confSummaryList(JsonNode req) {
        MeetingStore.Conference conf = findConference(req.path("conferenceId").asText(""));
        if (conf == null) {
            return status(2001, "会议不存在");
        }
        ObjectNode reply = status(0, "");
        ObjectNode result = reply.putObject("result");
        for (MeetingStore.Summary s : store.summaries(conf)) {
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date(s.time * 1000));
            ArrayNode list = result.has(day) ? (ArrayNode) result.get(day) : result.putArray(day);
            ObjectNode item = list.addObject();
            item.put("summaryId", s.summaryId);
            item.put("status", conf.ended ? "stopped" : "running");
            item.put("confId", conf.conferenceId);
            item.put("name", s.name);
            item.put("time", new SimpleDateFormat("HH:mm").format(new Date(s.time * 1000)));
            item.put("type", "persistent");
        }
        return reply;
    }

    /** 用户的会议空间：主持、受邀或参加过的会议，按标题搜索，新的在前，分页后按日期分组 */
    private JsonNode spaceList(JsonNode req) {
        String userId = req.path("userId").asText("");
        if (store.getUser(userId) == null) {
            return status(2006, "用户不存在");
        }
        List<MeetingStore.Conference> confs = store.conferencesOf(userId, req.path("search").asText(""));
        int start = Math.max(0, req.path("startNum").asInt(0));
        int end = Math.min(confs.size(), req.path("endNum").asInt(confs.size()));
        ObjectNode reply = status(0, "");
        ObjectNode result = reply.putObject("result");
        result.put("totalNum", String.valueOf(confs.size()));
        ObjectNode days = result.putObject("list");
        for (int i = start; i < end; i++) {
            MeetingStore.Conference conf = confs.get(i);
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date(conf.startTime * 1000));
            ArrayNode list = days.has(day) ? (ArrayNode) days.get(day) : days.putArray(day);
            ObjectNode item = list.addObject();
            item.put("conferenceId", conf.conferenceId);
            item.put("conferenceTitle", conf.title);
            item.put("tempConferenceId", conf.tempConferenceId);
            item.put("startTime", String.valueOf(conf.startTime));
            item.put("endTime", String.valueOf(conf.endTime));
            item.put("status", conf.ended ? "stopped" : "normal");
            item.put("userId", conf.hostId);
            item.put("isSummary", store.summaries(conf).isEmpty() ? 0 : 1);
        }
        return reply;
    }

    private JsonNode inviteeInfo(String conferenceId) {
        MeetingStore.Conference conf = findConference(conferenceId);
        if (conf == null) {
            return status(2001, "会议不存在");
        }
        ObjectNode reply = status(0, "");
        ArrayNode list = reply.putObject("result").putArray("attendeeList");
        for (String id : new ArrayList<>(conf.invitees)) {
            MeetingStore.User u = store.getUser(id);
            ObjectNode a = list.addObject();
            a.put("userId", id);
            a.put("name", u == null ? id : u.name);
            a.put("mobile", u == null ? "" : u.mobile);
            a.put("email", u == null ? "" : u.email);
        }
        return reply;
    }

    private JsonNode userInfo(JsonNode req) {
        MeetingStore.User u = store.getUser(req.path("userId").asText(""));
        if (u == null) {
            return status(2006, "用户不存在");
        }
        ObjectNode reply = status(0, "");
        ObjectNode result = reply.putObject("result");
        result.put("userId", u.userId);
        result.put("userName", u.name);
        result.put("selfName", u.name);
        result.put("mobile", u.mobile);
        result.put("email", u.email);
        result.put("icon_url", u.avatar);
        result.put("organizationId", String.valueOf(u.nodeId));
        result.put("customerName", store.organizationOf(u));
        return reply;
    }

    /** 统计上报（com.sellelor.analytics）：token 为 md5(appKey-timestamp)，收下数组中的每个事件 */
    private JsonNode batchFeedback(HttpExchange exchange, JsonNode req) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("token");
        String timestamp = exchange.getRequestHeaders().getFirst("timestamp");
        if (token == null || timestamp == null || !store.isStatisToken(token, timestamp)) {
            return statisStatus(1, "token无效");
        }
        if (!req.isArray()) {
            return statisStatus(2, "数据格式错误");
        }
        for (JsonNode event : req) {
            store.addStatisEvent(event.toString());
        }
        return statisStatus(0, "");
    }

    private static ObjectNode statisStatus(int status, String msg) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("status", status);
        node.put("msg", msg);
        return node;
    }

    private JsonNode meetingInfo(JsonNode req) {
        MeetingStore.Conference conf = findConference(req.path("conferenceId").asText(""));
        if (conf == null) {
            return status(2001, "会议不存在");
        }
        ObjectNode reply = status(0, "");
        ObjectNode result = reply.putObject("result");
        result.put("conferenceTitle", conf.title);
        result.put("confHostName", store.hostName(conf));
        result.put("pcode1", conf.pcode1);
        result.put("pcode2", conf.pcode2);
        result.put("meetingStartTimeUnix", conf.startTime);
        result.put("meetingEndTimeUnix", conf.endTime);
        result.put("conferenceJoinUrl", "http://localhost:" + getPort() + CONTEXT + "/j/" + conf.conferenceId);
        return reply;
    }

    private MeetingStore.Conference findConference(String id) {
        MeetingStore.Conference conf = store.getConference(id);
        if (conf != null) {
            return conf;
        }
        for (String cid : store.conferenceIds()) {
            MeetingStore.Conference c = store.getConference(cid);
            if (c != null && id.equals(c.tempConferenceId)) {
                return c;
            }
        }
        return null;
    }

    private JsonNode searchContacts(Map<String, String> query) {
        ObjectNode reply = status(0, "");
        ArrayNode contacts = reply.putObject("result").putArray("contacts");
        for (MeetingStore.User u : store.search(query.get("user_id"), query.get("keyword"))) {
            ObjectNode c = contacts.addObject();
            c.put("user_id", u.userId);
            c.put("name", u.name);
            c.put("mobile", u.mobile);
            c.put("email", u.email);
            c.put("avatar", u.avatar);
            c.put("position", u.position);
            c.put("organization", store.organizationOf(u));
        }
        return reply;
    }

    private JsonNode nodeInfo(String orgId) {
        int nodeId;
        try {
            nodeId = Integer.parseInt(orgId);
        } catch (NumberFormatException e) {
            return status(1002, "invalid node id");
        }
        ObjectNode reply = status(0, "");
        ObjectNode result = reply.putObject("result");
        ArrayNode nodes = result.putArray("nodes");
        for (MeetingStore.Node n : store.childNodes(nodeId)) {
            ObjectNode node = nodes.addObject();
            node.put("node_id", n.nodeId);
            node.put("name", n.name);
            node.put("count", store.countUnder(n.nodeId));
        }
        ArrayNode contacts = result.putArray("contacts");
        for (MeetingStore.User u : store.nodeUsers(nodeId)) {
            ObjectNode c = contacts.addObject();
            c.put("id", u.userId);
            c.put("name", u.name);
            c.put("phone", u.mobile);
            c.put("email", u.email);
            c.put("avatar", u.avatar);
            c.put("position", u.position);
            c.put("organization", store.organizationOf(u));
        }
        return reply;
    }

    private JsonNode applyAccount(JsonNode req) {
        String mobile = req.path("mobile").asText("");
        if (mobile.length() == 0 || req.path("name").asText("").length() == 0) {
            return status(1002, "姓名和手机号不能为空");
        }
        MeetingStore.Application a = store.apply(req.path("userId").asText(""), req.path("name").asText(""), mobile,
                req.path("email").asText(""), req.path("company").asText(""));
        if (a == null) {
            return status(2005, "该手机号已提交过申请");
        }
        ObjectNode reply = status(0, "");
        reply.put("result", "");
        return reply;
    }

    private JsonNode uploadLog(String contentType, byte[] body) {
        String boundary = null;
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.startsWith("boundary=")) {
                    boundary = part.substring("boundary=".length()).replace("\"", "");
                }
            }
        }
        if (boundary == null) {
            return status(1002, "multipart body expected");
        }
        MeetingStore.LogUpload log = new MeetingStore.LogUpload();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
                String name = param(headers, "name");
                String fileName = param(headers, "filename");
                if (fileName != null) {
                    log.fileName = fileName;
                    log.file = content;
                } else if (name != null) {
                    log.fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        store.addLog(log);
        ObjectNode reply = status(0, "");
        reply.putObject("result");
        return reply;
    }

    private String joinPage(String conferenceId) {
        MeetingStore.Conference conf = findConference(conferenceId);
        String title = conf == null ? "会议不存在" : conf.title;
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>" + (conf == null ? "" : "会议号 " + conf.conferenceId) + "</p></body></html>";
    }

    private static ObjectNode status(int status, String message) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("status", status);
        node.put("message", message);
        return node;
    }

    private static String param(String headers, String key) {
        String marker = key + "=\"";
        int i = headers.indexOf(marker);
        while (i > 0 && Character.isLetter(headers.charAt(i - 1))) {
            i = headers.indexOf(marker, i + 1);
        }
        if (i < 0) {
            return null;
        }
        int end = headers.indexOf('"', i + marker.length());
        return end < 0 ? null : headers.substring(i + marker.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    /**
     * 运行: java stubserver.meeting.MeetingServer [port] [userId:name[:nodeId] | box:boxAccountId | conf:conferenceId:title ...]
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        MeetingServer server = new MeetingServer();
        MeetingStore store = server.getStore();
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":", 3);
            if ("box".equals(parts[0]) && parts.length > 1) {
                store.addBoxAccount(parts[1]);
            } else if ("conf".equals(parts[0]) && parts.length > 2) {
                long now = System.currentTimeMillis() / 1000;
                store.addConference(parts[1], parts[2], "", now, now + 3600);
            } else if (parts.length > 1) {
                store.addUser(parts[0], parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
            }
        }
        server.start(port);
        System.out.println("server_url " + server.getServerUrl());
        System.out.println("uniform_url " + server.getUniformUrl());
    }
}
