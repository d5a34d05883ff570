/*
 * Stands in for the task ("todo") server of com.sellelor.tasksdk (ServerConfig.getTaskServerUrl):
 * every call is POST application/json with headers User-Id, Session-Id and v, and every reply is
 * {code, msg, request_id, timestamp, data} (or success_data/failed_data for /batch/sync). The state
 * lives in TaskStore. Point the client at getBaseUrl(), e.g. TaskAPI.initEnv(env, url) or
 * ServerConfig.setTaskServerUrl(url); the UC login reply carries it as todotaskserver.domain.
 */
package stubserver.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskServer {

    /** 服务路径前缀，与线上地址 .../taskserver 一致 */
    public static final String CONTEXT = "/taskserver";

    private final TaskStore store;
    private HttpServer server;
    private ExecutorService executor;

    public TaskServer() {
        this(new TaskStore());
    }

    public TaskServer(TaskStore store) {
        this.store = store;
    }

    public TaskStore getStore() {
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

    /** 供挂到另一个（如UC替身的HTTPS）服务器上，路径前缀 /taskserver 可有可无 */
    public HttpHandler handler() {
        return new Handler();
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    /** 客户端任务服务器地址 */
    public String getBaseUrl() {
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
            ObjectNode reply;
            try {
                reply = dispatch(exchange);
            } catch (Exception e) {
                reply = TaskStore.MAPPER.createObjectNode();
                reply.put("code", TaskStore.CODE_PARAM);
                reply.put("msg", String.valueOf(e.getMessage()));
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private ObjectNode dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(CONTEXT)) {
            path = path.substring(CONTEXT.length());
        }
        JsonNode req = readBody(exchange.getRequestBody());
        String userHeader = exchange.getRequestHeaders().getFirst("User-Id");
        String sessionId = exchange.getRequestHeaders().getFirst("Session-Id");

        TaskStore.Result result;
        if ("/user/authorize".equals(path)) {
            result = store.authorize(req);
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (result.data instanceof ObjectNode && host != null) {
                // 文件服务器地址里的 {host} 换成客户端所连的主机（挂在UC替身里时即UC替身自己的文件服务器）
                ObjectNode data = (ObjectNode) result.data;
                data.put("f_server_url", data.path("f_server_url").asText("").replace("{host}", host));
            }
        } else if ("/stat/task".equals(path)) {
            result = store.statTask(req);
        } else {
            Long userId = store.checkSession(userHeader, sessionId);
            if (userId == null) {
                result = new TaskStore.Result(TaskStore.CODE_SESSION_TIMEOUT, "session timeout", null);
            } else {
                result = route(path, userId, sessionId, req);
            }
        }

        ObjectNode reply = TaskStore.MAPPER.createObjectNode();
        reply.put("code", result.code);
        reply.put("msg", result.msg);
        reply.put("request_id", UUID.randomUUID().toString());
        reply.put("timestamp", store.now());
        if (result.data != null) {
            reply.set("data", result.data);
        }
        for (Map.Entry<String, JsonNode> e : result.extra.entrySet()) {
            reply.set(e.getKey(), e.getValue());
        }
        return reply;
    }

    private TaskStore.Result route(String path, long userId, String sessionId, JsonNode req) {
        switch (path) {
            case "/user/logout":
                return store.logout(userId, sessionId);
            case "/user/permission":
                return store.userPermission(req);
            case "/mf/sync":
                return store.syncDown(userId, req);
            case "/batch/sync":
                return store.batchSync(userId, req);
            case "/task/info":
                return store.taskInfo(userId, req);
            case "/task/releinfo":
                return store.taskReleInfo(userId, req);
            case "/task/listbytime":
                return store.taskListByTime(userId, req);
            case "/task/listbytag":
                return store.tagTaskList(userId, req);
            case "/task/completelist":
                return store.completeList(userId, req);
            case "/task/completelistbycontacter":
                return store.completeListByContacter(userId, req);
            case "/task/archivelist":
                return store.archiveList(userId, req);
            case "/task/recycle/clear":
                return store.cleanRecycle(userId, req);
            case "/search/list":
                return store.search(userId, req);
            case "/mf/createbytasks":
                return store.createMfByTasks(userId, req);
            case "/third/query":
                return store.thirdQuery(userId, req);
            case "/third/create":
                return store.thirdCreate(userId, req);
            case "/contacter/profile":
                return store.contacterProfile(req);
            case "/contacter/list":
                return store.contacterList(userId, req);
            case "/file/list":
                return store.fileList(userId, req);
            case "/file/info":
                return store.fileInfo(userId, req);
            case "/file/del":
                return store.fileDel(userId, req);
            case "/event/list":
                return store.eventList(userId, req);
            case "/msg/send":
                return store.sendMessages(userId, req);
            case "/msg/list":
                return store.messageList(userId, req);
            case "/msg/tasklistbyid":
                return store.taskMessageList(userId, req);
            case "/msg/unreadchange":
                return store.unreadChange(userId, req);
            case "/msg/unreadcount":
                return store.unreadCounts(userId, req);
            case "/msg/unreadusercount":
                return store.unreadUserCount(userId, req);
            case "/msg/unreaduserlist":
                return store.unreadUserList(userId, req);
            case "/msg/atmsglist":
                return store.atMessageList(userId, req);
            case "/msg/atmsgdel":
                return store.atMessageDel(userId, req);
            case "/msg/revocation":
                return store.revokeMessage(userId, req);
            case "/msg/ackplay":
                return store.playStateChange(userId, req);
            case "/msg/unreadsessions":
                return store.unreadSessions(userId, req);
            default:
                return new TaskStore.Result(404, "unknown path " + path, null);
        }
    }

    private static JsonNode readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        if (buf.size() == 0) {
            return TaskStore.MAPPER.createObjectNode();
        }
        return TaskStore.MAPPER.readTree(buf.toByteArray());
    }

    /**
     * 运行: java stubserver.task.TaskServer [port] [userId:account:name ...]
     * 为每个用户打印一个 access_token，供 /user/authorize 使用。
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        TaskServer server = new TaskServer();
        for (int i = 1; i < args.length; i++) {
            String[] parts = args[i].split(":", 3);
            long userId = Long.parseLong(parts[0]);
            String account = parts.length > 1 ? parts[1] : parts[0];
            String name = parts.length > 2 ? parts[2] : account;
            server.getStore().addUser(userId, account, name);
            System.out.println("user " + userId + " access_token " + server.getStore().issueToken(userId));
        }
        server.start(port);
        System.out.println("task server at " + server.getBaseUrl());
    }
}
