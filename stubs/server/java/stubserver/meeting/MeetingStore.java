/*
 * Stands in for the state of the meeting platform (com.cydelix): its users and organisation tree,
 * conferences with their invitees and attendees, box accounts and remote-controller servers,
 * account applications, uploaded client logs, conference summaries and the statistics events
 * uploaded by com.sellelor.analytics. MeetingServer answers the calls the present code
 * makes (IServerApi through HttpMethods, MainHttp through MainHttpBusiness) from this state.
 */
package stubserver.meeting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MeetingStore {

    /** 用户（通讯录联系人） */
    public static class User {
        public final String userId;
        public String name;
        public String mobile = "";
        public String email = "";
        public String avatar = "";
        public String position = "";
        public int nodeId;

        User(String userId, String name, int nodeId) {
            this.userId = userId;
            this.name = name;
            this.nodeId = nodeId;
        }
    }

    /** 组织节点 */
    public static class Node {
        public final int nodeId;
        public final int parentId;
        public final String name;

        Node(int nodeId, int parentId, String name) {
            this.nodeId = nodeId;
            this.parentId = parentId;
            this.name = name;
        }
    }

    /** 会议 */
    public static class Conference {
        public final String conferenceId;
        public String title;
        public String hostId;
        public String password = "";
        public String pcode1 = "";
        public String pcode2 = "";
        public long startTime;
        public long endTime;
        public String tempConferenceId;
        public final Set<String> invitees = new LinkedHashSet<>();
        public final Map<String, String> attendees = new LinkedHashMap<>();
        public boolean ended;

        Conference(String conferenceId) {
            this.conferenceId = conferenceId;
        }
    }

    /** 会议纪要 */
    public static class Summary {
        public String summaryId;
        public String conferenceId;
        public String name;
        /** unix 秒 */
        public long time;
    }

    /** 账号申请 */
    public static class Application {
        public String userId;
        public String name;
        public String mobile;
        public String email;
        public String company;
        public long time;
    }

    /** 上传的日志 */
    public static class LogUpload {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String fileName;
        public byte[] file;
        public long time;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Node> nodes = new LinkedHashMap<>();
    private final Map<String, Conference> conferences = new LinkedHashMap<>();
    private final Set<String> boxAccounts = new LinkedHashSet<>();
    private final List<String> boxServers = new ArrayList<>();
    private final List<Application> applications = new ArrayList<>();
    private final List<LogUpload> logs = new ArrayList<>();
    private long nextTempId = 900000;
    private final List<Summary> summaries = new ArrayList<>();
    private final Set<String> statisAppKeys = new LinkedHashSet<>();
    private final List<String> statisEvents = new ArrayList<>();

    // ------------------------------------------------------------------ hooks

    public synchronized Node addNode(int nodeId, int parentId, String name) {
        Node node = new Node(nodeId, parentId, name);
        nodes.put(nodeId, node);
        return node;
    }

    public synchronized User addUser(String userId, String name, int nodeId) {
        User user = new User(userId, name, nodeId);
        users.put(userId, user);
        return user;
    }

    public synchronized User getUser(String userId) {
        return users.get(userId);
    }

    public synchronized Conference addConference(String conferenceId, String title, String hostId,
                                                 long startTime, long endTime, String... invitees) {
        Conference conf = new Conference(conferenceId);
        conf.title = title;
        conf.hostId = hostId;
        conf.startTime = startTime;
        conf.endTime = endTime;
        conf.tempConferenceId = String.valueOf(++nextTempId);
        conf.invitees.add(hostId);
        for (String u : invitees) {
            conf.invitees.add(u);
        }
        conferences.put(conferenceId, conf);
        return conf;
    }

    public synchronized Conference getConference(String conferenceId) {
        return conferences.get(conferenceId);
    }

    public synchronized List<String> conferenceIds() {
        return new ArrayList<>(conferences.keySet());
    }

    public synchronized void addBoxAccount(String boxAccountId) {
        boxAccounts.add(boxAccountId);
    }

    public synchronized void addBoxServer(String address) {
        boxServers.add(address);
    }

    public synchronized List<String> getBoxServers() {
        return new ArrayList<>(boxServers);
    }

    public synchronized List<Application> getApplications() {
        return new ArrayList<>(applications);
    }

    public synchronized List<LogUpload> getLogUploads() {
        return new ArrayList<>(logs);
    }

    public synchronized Summary addSummary(String conferenceId, String name, long time) {
        Summary s = new Summary();
        s.summaryId = String.valueOf(summaries.size() + 1);
        s.conferenceId = conferenceId;
        s.name = name;
        s.time = time;
        summaries.add(s);
        return s;
    }

    /** 统计上报所用的 appKey */
    public synchronized void addStatisApp(String appKey) {
        statisAppKeys.add(appKey);
    }

    /** 收到的统计事件（JSON 文本） */
    public synchronized List<String> getStatisEvents() {
        return new ArrayList<>(statisEvents);
    }

    // ------------------------------------------------------------------ operations

    synchronized Conference findByPcode(String pcode) {
        if (pcode == null || pcode.length() == 0) {
            return null;
        }
        for (Conference c : conferences.values()) {
            if (pcode.equals(c.pcode1) || pcode.equals(c.pcode2)) {
                return c;
            }
        }
        return null;
    }

    synchronized List<Summary> summaries(Conference conf) {
        List<Summary> list = new ArrayList<>();
        for (Summary s : summaries) {
            if (s.conferenceId.equals(conf.conferenceId)) {
                list.add(s);
            }
        }
        return list;
    }

    /** 用户主持、受邀或参加过且标题含 search 的会议，开始时间新的在前 */
    synchronized List<Conference> conferencesOf(String userId, String search) {
        List<Conference> list = new ArrayList<>();
        for (Conference c : conferences.values()) {
            boolean mine = userId.equals(c.hostId) || c.invitees.contains(userId) || c.attendees.containsKey(userId);
            if (mine && c.title.contains(search == null ? "" : search)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Long.compare(b.startTime, a.startTime));
        return list;
    }

    synchronized boolean isStatisToken(String token, String timestamp) {
        for (String key : statisAppKeys) {
            if (md5(key + "-" + timestamp).equals(token)) {
                return true;
            }
        }
        return false;
    }

    synchronized void addStatisEvent(String event) {
        statisEvents.add(event);
    }

    private static String md5(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized boolean isBoxAccount(String boxAccountId) {
        return boxAccountId != null && boxAccounts.contains(boxAccountId);
    }

    synchronized List<User> search(String requesterId, String keyword) {
        List<User> list = new ArrayList<>();
        String key = keyword == null ? "" : keyword.trim().toLowerCase();
        if (key.length() == 0) {
            return list;
        }
        for (User u : users.values()) {
            if (u.userId.equals(requesterId)) {
                continue;
            }
            String text = (u.name + "\n" + u.mobile + "\n" + u.email).toLowerCase();
            if (text.contains(key)) {
                list.add(u);
            }
        }
        return list;
    }

    synchronized List<Node> childNodes(int nodeId) {
        List<Node> list = new ArrayList<>();
        for (Node n : nodes.values()) {
            if (n.parentId == nodeId && n.nodeId != nodeId) {
                list.add(n);
            }
        }
        return list;
    }

    synchronized List<User> nodeUsers(int nodeId) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.nodeId == nodeId) {
                list.add(u);
            }
        }
        return list;
    }

    /** 节点下（含子节点）的人数 */
    synchronized int countUnder(int nodeId) {
        int count = nodeUsers(nodeId).size();
        for (Node n : childNodes(nodeId)) {
            count += countUnder(n.nodeId);
        }
        return count;
    }

    synchronized String organizationOf(User u) {
        Node n = nodes.get(u.nodeId);
        return n == null ? "" : n.name;
    }

    /** 入会：返回null表示成功，否则为错误 [status, message] */
    synchronized Object[] join(String conferenceId, String userId, String userName, String password) {
        Conference conf = conferences.get(conferenceId);
        if (conf == null) {
            return new Object[] {2001, "会议不存在"};
        }
        if (conf.ended) {
            return new Object[] {2003, "会议已结束"};
        }
        if (conf.password.length() > 0 && !conf.password.equals(password) && !conf.invitees.contains(userId)) {
            return new Object[] {2002, "会议密码错误"};
        }
        String name = userName;
        if (name == null || name.length() == 0) {
            User u = users.get(userId);
            name = u == null ? userId : u.name;
        }
        conf.attendees.put(userId, name);
        return null;
    }

    synchronized Application apply(String userId, String name, String mobile, String email, String company) {
        for (Application a : applications) {
            if (a.mobile != null && a.mobile.equals(mobile)) {
                return null;
            }
        }
        Application a = new Application();
        a.userId = userId;
        a.name = name;
        a.mobile = mobile;
        a.email = email;
        a.company = company;
        a.time = System.currentTimeMillis();
        applications.add(a);
        return a;
    }

    synchronized void addLog(LogUpload log) {
        log.time = System.currentTimeMillis();
        logs.add(log);
    }

    synchronized String hostName(Conference conf) {
        User host = users.get(conf.hostId);
        return host == null ? conf.hostId : host.name;
    }
}
