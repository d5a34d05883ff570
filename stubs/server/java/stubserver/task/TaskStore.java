/*
 * Stands in for the state of the task ("todo") server that com.sellelor.tasksdk talks to: users and
 * their sessions, the synced records of every data_type (smart manifests, folders, manifests,
 * manifest members, tasks, subtasks, attachments, tags, user settings, member tops, attentions,
 * task relevances, inbox rules, manifest-third links, task sources), task messages with their read
 * state, calendar events and the pushes the server would send to each user over the UC channel.
 * Records are kept as the JSON objects the client sends and reads (keys of the tasksdk entity
 * classes), with a server-assigned id and a strictly increasing update_time per change.
 */
package stubserver.task;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TaskStore {

    public static final int CODE_OK = 0;
    public static final int CODE_PARAM = 11;
    public static final int CODE_NOT_FOUND = 1009;
    public static final int CODE_NO_PERMISSION = 1020;
    public static final int CODE_SESSION_TIMEOUT = 14444;
    public static final int CODE_BAD_TOKEN = 10101;

    static final ObjectMapper MAPPER = new ObjectMapper();

    /** data types */
    public static final int SMART_MF = 1;
    public static final int FOLDER = 2;
    public static final int MANIFEST = 3;
    public static final int MF_MEM = 4;
    public static final int TASK = 5;
    public static final int SUBTASK = 6;
    public static final int ATTACH = 7;
    public static final int TAG = 8;
    public static final int USER_SET = 9;
    public static final int MEM_TOP = 14;
    public static final int ATTENTION = 16;
    public static final int TASK_RELEVANCE = 18;
    public static final int INBOX_RULE = 19;
    public static final int MF_THIRD = 20;
    public static final int TASK_SOURCE = 21;

    /** sync actions */
    static final int ACTION_CREATE = 1;
    static final int ACTION_UP_EXECUTOR = 11;
    static final int ACTION_ADD_MEMBER = 13;
    static final int ACTION_DELETE = 14;
    static final int ACTION_ARCHIVE = 20;
    static final int ACTION_ATTENTION_ADD = 23;

    private static final Map<Integer, String> ID_KEYS = new HashMap<>();
    private static final Set<Integer> OWNED_TYPES = new HashSet<>();

    static {
        ID_KEYS.put(SMART_MF, "mf_id");
        ID_KEYS.put(FOLDER, "folder_id");
        ID_KEYS.put(MANIFEST, "mf_id");
        ID_KEYS.put(MF_MEM, "mm_id");
        ID_KEYS.put(TASK, "task_id");
        ID_KEYS.put(SUBTASK, "subtask_id");
        ID_KEYS.put(ATTACH, "file_id");
        ID_KEYS.put(TAG, "tag_id");
        ID_KEYS.put(MEM_TOP, "mt_id");
        ID_KEYS.put(ATTENTION, "tt_id");
        ID_KEYS.put(TASK_RELEVANCE, "tr_id");
        ID_KEYS.put(INBOX_RULE, "rule_id");
        ID_KEYS.put(MF_THIRD, "mt_id");
        ID_KEYS.put(TASK_SOURCE, "ts_id");
        OWNED_TYPES.add(SMART_MF);
        OWNED_TYPES.add(FOLDER);
        OWNED_TYPES.add(TAG);
        OWNED_TYPES.add(USER_SET);
        OWNED_TYPES.add(MEM_TOP);
        OWNED_TYPES.add(INBOX_RULE);
    }

    /** 用户 */
    public static class UserInfo {
        public final long id;
        public String account;
        public String displayName;
        public String namePinyin = "";
        public String email = "";
        public String mobile = "";
        public String position = "";
        public String deptName = "";
        public String avatar = "";
        public int siteId = 1;
        public String customerCode = "";
        long profileTime;

        UserInfo(long id, String account, String displayName) {
            this.id = id;
            this.account = account;
            this.displayName = displayName;
        }
    }

    /** 同步记录 */
    static class Rec {
        final int type;
        final long id;
        long owner;
        ObjectNode json;
        long archivedBy;
        long archivedAt;

        Rec(int type, long id, long owner, ObjectNode json) {
            this.type = type;
            this.id = id;
            this.owner = owner;
            this.json = json;
        }

        long updateTime() {
            return json.path("update_time").asLong();
        }

        boolean deleted() {
            return json.path("is_deleted").asInt() != 0;
        }

        long l(String key) {
            return json.path(key).asLong();
        }
    }

    /** 任务消息 */
    static class Msg {
        final long seq;
        final long taskId;
        final long senderId;
        final ObjectNode json;
        final long[] atUsers;

        Msg(long seq, long taskId, long senderId, ObjectNode json, long[] atUsers) {
            this.seq = seq;
            this.taskId = taskId;
            this.senderId = senderId;
            this.json = json;
            this.atUsers = atUsers;
        }
    }

    /** 结果 */
    public static class Result {
        public final int code;
        public final String msg;
        public final JsonNode data;
        public final Map<String, JsonNode> extra = new LinkedHashMap<>();

        Result(int code, String msg, JsonNode data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }

    private long lastTick;
    private long nextId = 1000;
    private long nextSeq = 1;
    private String fileServerUrl = "";
    private long todoAppId;
    private String todoAppName = "";

    private final Map<Long, UserInfo> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Map<String, Integer> resourceIds = new HashMap<>();
    private final Set<Long> initialized = new HashSet<>();
    private TokenVerifier tokenVerifier;
    private PushSink pushSink;
    private final Map<Integer, LinkedHashMap<Long, Rec>> records = new HashMap<>();
    private final Map<String, Long> localIds = new HashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<Long, Map<Long, Long>> readSeq = new HashMap<>();
    private final Map<Long, Set<Long>> atPending = new HashMap<>();
    private final Set<String> played = new HashSet<>();
    private final Map<Long, List<ObjectNode>> events = new HashMap<>();
    private final Map<Long, List<String>> pushes = new HashMap<>();

    /** 推送的去处（如UC消息通道）；未设时推送留在队列里，由 drainPushes 取出 */
    public interface PushSink {
        void push(long userId, String notifyJson);
    }

    /** 由UC侧校验access_token，返回用户id，无效时返回null */
    public interface TokenVerifier {
        Long verify(String accessToken);
    }

    // ------------------------------------------------------------------ hooks

    public synchronized UserInfo addUser(long userId, String account, String displayName) {
        UserInfo user = users.get(userId);
        if (user == null) {
            user = new UserInfo(userId, account, displayName);
            users.put(userId, user);
        } else {
            user.account = account;
            user.displayName = displayName;
        }
        user.profileTime = tick();
        return user;
    }

    public synchronized UserInfo getUser(long userId) {
        return users.get(userId);
    }

    public synchronized String issueToken(long userId) {
        String token = "tk-" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    public synchronized void addToken(String token, long userId) {
        tokens.put(token, userId);
    }

    public synchronized void setTokenVerifier(TokenVerifier verifier) {
        tokenVerifier = verifier;
    }

    /** 登录答复的 f_server_url；其中的 {host} 由 TaskServer 换成客户端所连的 host:port */
    public synchronized void setFileServerUrl(String url) {
        fileServerUrl = url == null ? "" : url;
    }

    public synchronized void setPushSink(PushSink sink) {
        pushSink = sink;
    }

    public synchronized void setTodoApp(long appId, String appName) {
        todoAppId = appId;
        todoAppName = appName == null ? "" : appName;
    }

    public synchronized void addEvent(long userId, ObjectNode event) {
        List<ObjectNode> list = events.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            events.put(userId, list);
        }
        if (event.path("event_id").asLong() == 0) {
            event.put("event_id", newId());
        }
        list.add(event.deepCopy());
    }

    /** 可见的某类记录（含已删除） */
    public synchronized List<ObjectNode> getRecords(int dataType, long userId) {
        List<ObjectNode> list = new ArrayList<>();
        for (Rec rec : recs(dataType).values()) {
            if (visible(userId, rec)) {
                list.add(rec.json.deepCopy());
            }
        }
        return list;
    }

    public synchronized ObjectNode getRecord(int dataType, long id) {
        Rec rec = recs(dataType).get(id);
        return rec == null ? null : rec.json.deepCopy();
    }

    public synchronized List<ObjectNode> getMessages(long taskId) {
        List<ObjectNode> list = new ArrayList<>();
        for (Msg m : messages) {
            if (m.taskId == taskId) {
                list.add(m.json.deepCopy());
            }
        }
        return list;
    }

    /** 取出并清空发给该用户的推送（NotifyInternal JSON，供 TaskAPI.processNotify） */
    public synchronized List<String> drainPushes(long userId) {
        List<String> list = pushes.remove(userId);
        return list == null ? new ArrayList<String>() : list;
    }

    public synchronized long createManifest(long ownerId, String name, long... memberIds) {
        ensureDefaults(ownerId);
        Rec mf = insertManifest(ownerId, name, 1, 0);
        addMemberRow(ownerId, mf.id, ownerId, 0);
        for (long m : memberIds) {
            if (m != ownerId) {
                addMemberRow(ownerId, mf.id, m, 0);
            }
        }
        return mf.id;
    }

    public synchronized long createTask(long creatorId, long mfId, String name) {
        ObjectNode t = MAPPER.createObjectNode();
        long now = tick();
        t.put("task_name", name);
        t.put("task_desc", "");
        t.put("creator_id", creatorId);
        t.put("executor_id", creatorId);
        t.put("order_num", now);
        t.put("end_time", 0);
        t.put("is_exist_attach", 0);
        t.put("is_exist_comment", 0);
        t.put("is_star", 0);
        t.put("is_complete", 0);
        t.put("complete_uid", 0);
        t.put("complete_time", 0);
        t.put("create_time", now);
        t.put("is_archived", 0);
        t.put("complete_pct", 0);
        t.put("site_id", siteOf(creatorId));
        t.put("is_deleted", 0);
        t.put("mf_id", mfId);
        Rec rec = insert(TASK, 0, t);
        pushChange(creatorId, rec, ACTION_CREATE);
        return rec.id;
    }

    // ------------------------------------------------------------------ sessions

    /** 会话校验，返回用户id，无效时返回null */
    public synchronized Long checkSession(String userIdHeader, String sessionId) {
        if (sessionId == null) {
            return null;
        }
        Long userId = sessions.get(sessionId);
        if (userId == null) {
            return null;
        }
        if (userIdHeader != null && !userIdHeader.equals(String.valueOf(userId))) {
            return null;
        }
        return userId;
    }

    public synchronized Result authorize(JsonNode req) {
        String token = req.path("access_token").asText("");
        Long userId = tokens.get(token);
        if (userId == null && tokenVerifier != null && token.length() > 0) {
            userId = tokenVerifier.verify(token);
        }
        if (userId == null) {
            return new Result(CODE_BAD_TOKEN, "invalid access token", null);
        }
        UserInfo user = users.get(userId);
        if (user == null) {
            user = addUser(userId, String.valueOf(userId), String.valueOf(userId));
        }
        ensureDefaults(userId);
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, userId);

        ObjectNode data = MAPPER.createObjectNode();
        data.put("id", user.id);
        data.put("loginName", user.account);
        data.put("displayName", user.displayName);
        data.put("namePinyin", user.namePinyin);
        data.put("email", user.email);
        data.put("mobile", user.mobile);
        data.put("position", user.position);
        data.put("organization_name", user.deptName);
        data.put("iconUrl", user.avatar);
        data.put("site_id", user.siteId);
        data.put("session_id", sessionId);
        data.put("customer_code", user.customerCode);
        String clientKey = userId + ":" + req.path("client_info").path("client_id").asText("");
        Integer resourceId = resourceIds.get(clientKey);
        if (resourceId == null) {
            resourceId = resourceIds.size() + 1;
            resourceIds.put(clientKey, resourceId);
        }
        data.put("resource_id", resourceId);
        data.put("f_server_url", fileServerUrl);
        data.put("uc_todo_app_id", todoAppId);
        data.put("uc_todo_app_name", todoAppName);
        return ok(data);
    }

    public synchronized Result logout(long userId, String sessionId) {
        sessions.remove(sessionId);
        return ok(null);
    }

    /** 首次授权时建立系统默认数据 */
    private void ensureDefaults(long userId) {
        if (!initialized.add(userId)) {
            return;
        }
        int site = siteOf(userId);
        long now = tick();
        long inbox = 0;
        for (int type = 1; type <= 2; type++) {
            ObjectNode f = MAPPER.createObjectNode();
            f.put("folder_name", type == 1 ? "收件箱" : "会议文件夹");
            f.put("folder_type", type);
            f.put("creator_id", userId);
            f.put("order_num", now + type);
            f.put("create_time", now);
            f.put("site_id", site);
            f.put("is_system_default", 1);
            f.put("is_deleted", 0);
            Rec rec = insert(FOLDER, userId, f);
            if (type == 1) {
                inbox = rec.id;
            }
        }
        inboxFolders.put(userId, inbox);

        Rec mf = insertManifest(userId, "待办", 2, 1);
        addMemberRow(userId, mf.id, userId, 0);

        String[] names = {"分配给我", "星标任务", "今天", "最近七天", "我执行的", "我关注的"};
        for (int type = 2; type <= 7; type++) {
            ObjectNode rule = MAPPER.createObjectNode();
            rule.put("start_time", type == 4 || type == 5 ? -1 : 0);
            rule.put("end_time", 0);
            rule.put("duration", type == 4 ? 86400000L : (type == 5 ? 7 * 86400000L : 0));
            rule.put("creator_id", 0);
            rule.put("executor_id", type == 2 || type == 6 ? -1 : 0);
            rule.put("atten_mem_id", type == 7 ? userId : 0);
            rule.put("mf_id", 0);
            rule.put("is_star", type == 3 ? 1 : 0);
            rule.put("is_complete", 0);
            rule.put("is_show_expired", type == 4 || type == 5 ? 1 : 0);
            rule.put("group_by", type == 4 || type == 5 ? 2 : 1);
            ObjectNode s = MAPPER.createObjectNode();
            s.put("version", 1);
            s.put("mf_name", names[type - 2]);
            s.put("mf_avatar", "");
            s.put("creator_id", userId);
            s.put("is_system_default", 1);
            s.put("mf_type", type);
            s.put("can_show_complete", type == 6 || type == 7 ? 1 : 0);
            s.put("can_create_task", type == 7 ? 0 : 1);
            s.put("filter_rule", rule.toString());
            s.put("order_num", type);
            s.put("create_time", now);
            s.put("is_deleted", 0);
            s.put("site_id", site);
            insert(SMART_MF, userId, s);
        }
    }

    private final Map<Long, Long> inboxFolders = new HashMap<>();

    // ------------------------------------------------------------------ sync down

    public synchronized Result syncDown(long userId, JsonNode req) {
        int dataType = req.path("data_type").asInt();
        long startTime = req.path("start_time").asLong();
        int count = req.path("count").asInt(200);
        if (count <= 0) {
            count = 200;
        }
        List<Rec> list = new ArrayList<>();
        for (Rec rec : recs(dataType).values()) {
            if (rec.updateTime() > startTime && visible(userId, rec)) {
                list.add(rec);
            }
        }
        Collections.sort(list, BY_UPDATE_TIME);
        ArrayNode dataList = MAPPER.createArrayNode();
        long timestamp = lastTick;
        for (int i = 0; i < list.size() && i < count; i++) {
            dataList.add(list.get(i).json.deepCopy());
            if (i == count - 1) {
                timestamp = list.get(i).updateTime();
            }
        }
        ObjectNode data = MAPPER.createObjectNode();
        data.put("data_type", dataType);
        data.set("data_list", dataList);
        Result result = ok(data);
        result.extra.put("timestamp", MAPPER.getNodeFactory().numberNode(timestamp));
        return result;
    }

    private static final Comparator<Rec> BY_UPDATE_TIME = new Comparator<Rec>() {
        @Override
        public int compare(Rec a, Rec b) {
            return Long.compare(a.updateTime(), b.updateTime());
        }
    };

    // ------------------------------------------------------------------ sync up

    public synchronized Result batchSync(long userId, JsonNode req) {
        ArrayNode success = MAPPER.createArrayNode();
        ArrayNode failed = MAPPER.createArrayNode();
        for (JsonNode job : req.path("data_list")) {
            ObjectNode resp = MAPPER.createObjectNode();
            resp.put("job_id", job.path("job_id").asLong());
            resp.put("data_type", job.path("data_type").asInt());
            resp.put("action", job.path("action").asInt());
            long dataId = job.path("data_id").asLong();
            resp.put("data_id", dataId);
            resp.put("old_data_id", dataId);
            int code;
            try {
                code = runJob(userId, job, resp);
            } catch (RuntimeException e) {
                code = CODE_PARAM;
            }
            resp.put("code", code);
            if (code == CODE_OK) {
                success.add(resp);
            } else {
                failed.add(resp);
            }
        }
        Result result = ok(null);
        result.extra.put("success_data", success);
        result.extra.put("failed_data", failed);
        return result;
    }

    private int runJob(long userId, JsonNode job, ObjectNode resp) {
        int type = job.path("data_type").asInt();
        int action = job.path("action").asInt();
        long dataId = job.path("data_id").asLong();
        JsonNode dataNode = job.path("data");
        if (!dataNode.isObject()) {
            return CODE_PARAM;
        }
        ObjectNode data = normalize((ObjectNode) dataNode.deepCopy());
        data.remove("update_time");
        dropAccessorKeys(data);

        if (type == ATTENTION) {
            return runAttentionJob(userId, action, data, resp);
        }
        if (type == USER_SET) {
            return runUserSetJob(userId, data);
        }
        String idKey = ID_KEYS.get(type);
        if (idKey == null) {
            return CODE_PARAM;
        }
        resolveRefs(userId, type, data);

        Long mapped = dataId < 0 ? localIds.get(localKey(userId, type, dataId)) : Long.valueOf(dataId);
        Rec rec = mapped == null ? null : recs(type).get(mapped);
        if (rec == null && (action == ACTION_CREATE || action == ACTION_ADD_MEMBER || dataId < 0)) {
            if (!canWrite(userId, type, data)) {
                return CODE_NO_PERMISSION;
            }
            rec = type == MF_MEM ? findMember(data.path("mf_id").asLong(), data.path("member_id").asLong()) : null;
            if (rec != null) {
                boolean wasActive = !rec.deleted();
                merge(rec, data, idKey);
                rec.json.put("is_deleted", 0);
                touch(rec);
                if (!wasActive) {
                    onMemberJoined(userId, rec);
                }
            } else {
                data.remove(idKey);
                rec = insert(type, OWNED_TYPES.contains(type) ? userId : 0, data);
                afterCreate(userId, rec);
            }
            if (dataId < 0) {
                localIds.put(localKey(userId, type, dataId), rec.id);
            }
            resp.put("data_id", rec.id);
            resp.put("old_data_id", dataId);
            pushChange(userId, rec, action);
            return CODE_OK;
        }
        if (action == ACTION_DELETE && (rec == null || !visible(userId, rec))) {
            return CODE_NOT_FOUND;
        }
        if (rec == null) {
            // 服务端没有的已同步数据（如服务端重启后）：按客户端的id收下
            data.put(idKey, dataId);
            rec = insertWithId(type, OWNED_TYPES.contains(type) ? userId : 0, dataId, data);
            afterCreate(userId, rec);
            pushChange(userId, rec, action);
            return CODE_OK;
        }
        resp.put("data_id", rec.id);
        long oldExecutor = rec.l("executor_id");
        if (!visible(userId, rec)) {
            // 已被移出清单的成员改动旧数据：不生效，但按已处理答复，客户端才不会反复重发
            return CODE_OK;
        }
        if (action == ACTION_DELETE) {
            if (rec.deleted()) {
                return CODE_NOT_FOUND;
            }
            rec.json.put("is_deleted", 1);
            touch(rec);
            if (type == TASK) {
                touchChildren(rec.id);
            }
        } else {
            long oldMf = rec.l("mf_id");
            boolean wasArchived = rec.json.path("is_archived").asInt() != 0;
            merge(rec, data, idKey);
            touch(rec);
            if (type == TASK && rec.l("mf_id") != oldMf) {
                touchChildren(rec.id);
            }
            if (type == TASK && !wasArchived && rec.json.path("is_archived").asInt() != 0) {
                rec.archivedBy = userId;
                rec.archivedAt = rec.updateTime();
            }
        }
        pushChange(userId, rec, action);
        if (type == TASK && rec.l("executor_id") != oldExecutor) {
            addAssignNotice(userId, rec, ACTION_UP_EXECUTOR, oldExecutor);
        }
        return CODE_OK;
    }

    private int runAttentionJob(long userId, int action, ObjectNode data, ObjectNode resp) {
        long taskId = resolve(userId, TASK, data.path("task_id").asLong());
        Rec task = recs(TASK).get(taskId);
        ObjectNode extra = MAPPER.createObjectNode();
        resp.set("extra_data", extra);
        for (JsonNode item : data.path("atten_mem_list")) {
            long localId = item.path("tt_id").asLong();
            if (task == null || !isMember(userId, task.l("mf_id"))) {
                // 任务已不可见：不生效，按已处理答复，客户端才不会反复重发
                extra.put(String.valueOf(localId), String.valueOf(localId));
                continue;
            }
            long memberId = item.path("member_id").asLong();
            Rec rec = null;
            for (Rec r : recs(ATTENTION).values()) {
                if (r.l("task_id") == taskId && r.l("member_id") == memberId) {
                    rec = r;
                }
            }
            if (action == ACTION_ATTENTION_ADD) {
                if (rec == null) {
                    ObjectNode json = MAPPER.createObjectNode();
                    json.put("member_id", memberId);
                    json.put("task_id", taskId);
                    json.put("is_deleted", 0);
                    rec = insert(ATTENTION, 0, json);
                } else {
                    rec.json.put("is_deleted", 0);
                    touch(rec);
                }
                if (localId < 0) {
                    localIds.put(localKey(userId, ATTENTION, localId), rec.id);
                }
            } else if (rec != null && !rec.deleted()) {
                rec.json.put("is_deleted", 1);
                touch(rec);
            }
            extra.put(String.valueOf(localId), String.valueOf(rec == null ? localId : rec.id));
        }
        if (task != null) {
            pushToMembers(userId, task.l("mf_id"), ATTENTION, action, taskId, taskId);
        }
        return CODE_OK;
    }

    private int runUserSetJob(long userId, ObjectNode data) {
        String category = data.path("category").asText("");
        String keyName = data.path("key_name").asText("");
        Rec rec = null;
        for (Rec r : recs(USER_SET).values()) {
            if (r.owner == userId && category.equals(r.json.path("category").asText(""))
                    && keyName.equals(r.json.path("key_name").asText(""))) {
                rec = r;
            }
        }
        data.put("user_id", userId);
        if (rec == null) {
            insert(USER_SET, userId, data);
        } else {
            merge(rec, data, null);
            touch(rec);
        }
        return CODE_OK;
    }

    /**
     * 只拒绝客户端收到1020后会删除本地数据的新建（清单成员、第三方清单），其余新建一律收下，
     * 否则客户端会不停重发同一条数据
     */
    private boolean canWrite(long userId, int type, ObjectNode data) {
        if (type != MF_MEM && type != MF_THIRD) {
            return true;
        }
        long mfId = data.path("mf_id").asLong();
        Rec mf = recs(MANIFEST).get(mfId);
        return mf != null && (isMember(userId, mfId) || mf.l("creator_id") == userId);
    }

    private void afterCreate(long userId, Rec rec) {
        if (rec.type == MF_MEM) {
            onMemberJoined(userId, rec);
        } else if (rec.type == ATTACH) {
            Rec task = recs(TASK).get(rec.l("task_id"));
            if (task != null && task.json.path("is_exist_attach").asInt() == 0) {
                task.json.put("is_exist_attach", 1);
                touch(task);
            }
        }
    }

    /** 新成员：其收件箱放入清单，清单及其数据对其重新可同步 */
    private void onMemberJoined(long operatorId, Rec memRow) {
        long memberId = memRow.l("member_id");
        ensureDefaults(memberId);
        if (memberId != operatorId && memRow.l("folder_id") <= 0) {
            Long inbox = inboxFolders.get(memberId);
            if (inbox != null) {
                memRow.json.put("folder_id", inbox);
                memRow.json.put("new_flag", 1);
            }
        }
        touchManifest(memRow.l("mf_id"));
    }

    private void touchManifest(long mfId) {
        Rec mf = recs(MANIFEST).get(mfId);
        if (mf != null) {
            touch(mf);
        }
        for (int type : new int[] {MF_MEM, MF_THIRD, TASK}) {
            for (Rec r : recs(type).values()) {
                if (r.l("mf_id") == mfId) {
                    touch(r);
                    if (type == TASK) {
                        touchChildren(r.id);
                    }
                }
            }
        }
    }

    private void touchChildren(long taskId) {
        for (int type : new int[] {SUBTASK, ATTACH, ATTENTION, TASK_SOURCE}) {
            for (Rec r : recs(type).values()) {
                if (r.l("task_id") == taskId) {
                    touch(r);
                }
            }
        }
        for (Rec r : recs(TASK_RELEVANCE).values()) {
            if (r.l("from_tid") == taskId || r.l("to_tid") == taskId) {
                touch(r);
            }
        }
    }

    private void resolveRefs(long userId, int type, ObjectNode data) {
        if (type != MANIFEST && type != SMART_MF) {
            resolveKey(userId, data, "mf_id", MANIFEST);
        }
        if (type != TASK) {
            resolveKey(userId, data, "task_id", TASK);
        }
        if (type != FOLDER) {
            resolveKey(userId, data, "folder_id", FOLDER);
        }
        resolveKey(userId, data, "target_folder_id", FOLDER);
        resolveKey(userId, data, "from_mf_id", MANIFEST);
        resolveKey(userId, data, "to_mf_id", MANIFEST);
        resolveKey(userId, data, "from_tid", TASK);
        resolveKey(userId, data, "to_tid", TASK);
    }

    private void resolveKey(long userId, ObjectNode data, String key, int type) {
        if (data.has(key)) {
            data.put(key, resolve(userId, type, data.path(key).asLong()));
        }
    }

    private long resolve(long userId, int type, long id) {
        if (id >= 0) {
            return id;
        }
        Long mapped = localIds.get(localKey(userId, type, id));
        if (mapped == null && type == TASK) {
            mapped = localIds.get(localKey(userId, SUBTASK, id));
        }
        return mapped == null ? id : mapped;
    }

    private static String localKey(long userId, int type, long localId) {
        return userId + ":" + type + ":" + localId;
    }

    // ------------------------------------------------------------------ task queries

    public synchronized Result taskInfo(long userId, JsonNode req) {
        Rec task = recs(TASK).get(req.path("task_id").asLong());
        if (task == null || !visible(userId, task)) {
            return new Result(CODE_NOT_FOUND, "task not found", null);
        }
        ObjectNode data = taskJson(task);
        data.set("attach_list", children(ATTACH, task.id));
        data.set("subtask_list", children(SUBTASK, task.id));
        return ok(data);
    }

    public synchronized Result taskReleInfo(long userId, JsonNode req) {
        long dataId = req.path("data_id").asLong();
        int dataType = req.path("data_type").asInt();
        Rec subtask = null;
        Rec task;
        if (dataType == SUBTASK) {
            subtask = recs(SUBTASK).get(dataId);
            task = subtask == null ? null : recs(TASK).get(subtask.l("task_id"));
        } else {
            task = recs(TASK).get(dataId);
        }
        Rec mf = task == null ? null : recs(MANIFEST).get(task.l("mf_id"));
        if (task == null || mf == null) {
            return new Result(CODE_NOT_FOUND, "data not found", null);
        }
        ObjectNode data = MAPPER.createObjectNode();
        data.set("task", taskJson(task));
        data.set("manifest", mf.json.deepCopy());
        if (subtask != null) {
            data.set("subtask", subtask.json.deepCopy());
        }
        data.put("permission", isMember(userId, mf.id) ? 1 : 0);
        data.put("rele_data_type", dataType);
        return ok(data);
    }

    public synchronized Result taskListByTime(long userId, JsonNode req) {
        long start = req.path("start_time").asLong();
        long end = req.path("end_time").asLong();
        int count = positive(req.path("count").asInt(), 50);
        long mfId = req.path("mf_id").asLong();
        int complete = req.path("is_complete").asInt(-1);
        long lastTaskId = req.path("last_task_id").asLong();
        List<Rec> list = new ArrayList<>();
        for (Rec t : liveTasks(userId)) {
            long deadline = t.l("end_time");
            if ((mfId == 0 || t.l("mf_id") == mfId) && matchComplete(t, complete)
                    && (start <= 0 || deadline >= start) && (end <= 0 || deadline <= end)
                    && t.id > lastTaskId) {
                list.add(t);
            }
        }
        Collections.sort(list, BY_ID);
        return ok(groupByMf(list.subList(0, Math.min(count, list.size()))));
    }

    public synchronized Result completeListByContacter(long userId, JsonNode req) {
        long contacter = req.path("contacter_id").asLong();
        long start = req.path("start_time").asLong();
        long end = req.path("end_time").asLong();
        int count = positive(req.path("count").asInt(), 50);
        long lastTaskId = req.path("last_task_id").asLong();
        List<Rec> list = new ArrayList<>();
        for (Rec t : liveTasks(userId)) {
            long done = t.l("complete_time");
            if (t.json.path("is_complete").asInt() != 0 && t.l("executor_id") == contacter
                    && (start <= 0 || done >= start) && (end <= 0 || done <= end) && t.id != lastTaskId) {
                list.add(t);
            }
        }
        Collections.sort(list, BY_COMPLETE_DESC);
        if (lastTaskId > 0) {
            Iterator<Rec> it = list.iterator();
            Rec last = recs(TASK).get(lastTaskId);
            while (last != null && it.hasNext()) {
                if (it.next().l("complete_time") > last.l("complete_time")) {
                    it.remove();
                }
            }
        }
        return ok(groupByMf(list.subList(0, Math.min(count, list.size()))));
    }

    public synchronized Result completeList(long userId, JsonNode req) {
        long mfId = req.path("mf_id").asLong();
        long start = req.path("start_time").asLong();
        long end = req.path("end_time").asLong();
        int count = positive(req.path("count").asInt(), 50);
        List<Rec> list = new ArrayList<>();
        for (Rec t : liveTasks(userId)) {
            long done = t.l("complete_time");
            if (t.l("mf_id") == mfId && t.json.path("is_complete").asInt() != 0
                    && t.json.path("is_archived").asInt() == 0
                    && (start <= 0 || done >= start) && (end <= 0 || done < end)) {
                list.add(t);
            }
        }
        Collections.sort(list, BY_COMPLETE_DESC);
        ObjectNode data = MAPPER.createObjectNode();
        data.set("task_list", taskArray(list, count));
        return ok(data);
    }

    public synchronized Result tagTaskList(long userId, JsonNode req) {
        String tag = "#" + req.path("key_word").asText("");
        int count = positive(req.path("count").asInt(), 50);
        long lastTaskId = req.path("task_id").asLong();
        boolean byTime = req.has("start_time");
        long start = req.path("start_time").asLong();
        long end = req.path("end_time").asLong();
        int complete = byTime ? 1 : req.path("is_complete").asInt(-1);
        List<Rec> list = new ArrayList<>();
        for (Rec t : liveTasks(userId)) {
            String name = t.json.path("task_name").asText("");
            long done = t.l("complete_time");
            if (hasTag(name, tag) && matchComplete(t, complete)
                    && (!byTime || ((start <= 0 || done >= start) && (end <= 0 || done <= end)))
                    && (lastTaskId <= 0 || t.id < lastTaskId)) {
                list.add(t);
            }
        }
        Collections.sort(list, Collections.reverseOrder(BY_ID));
        return ok(taskArray(list, count));
    }

    public synchronized Result archiveList(long userId, JsonNode req) {
        long mfId = req.path("mf_id").asLong();
        long start = req.path("start_time").asLong();
        long end = req.path("end_time").asLong();
        int count = positive(req.path("count").asInt(), 50);
        if (!isMember(userId, mfId)) {
            return new Result(CODE_NO_PERMISSION, "not a member", null);
        }
        List<Rec> list = new ArrayList<>();
        for (Rec t : recs(TASK).values()) {
            long at = t.archivedAt > 0 ? t.archivedAt : t.updateTime();
            if (t.l("mf_id") == mfId && !t.deleted() && t.json.path("is_archived").asInt() != 0
                    && (start <= 0 || at >= start) && (end <= 0 || at < end)) {
                list.add(t);
            }
        }
        Collections.sort(list, new Comparator<Rec>() {
            @Override
            public int compare(Rec a, Rec b) {
                return Long.compare(b.archivedAt, a.archivedAt);
            }
        });
        ArrayNode actions = MAPPER.createArrayNode();
        for (int i = 0; i < list.size() && i < count; i++) {
            Rec t = list.get(i);
            ObjectNode a = taskJson(t);
            a.put("user_id", t.archivedBy > 0 ? t.archivedBy : t.l("complete_uid"));
            a.put("operate_time", t.archivedAt > 0 ? t.archivedAt : t.updateTime());
            actions.add(a);
        }
        ObjectNode data = MAPPER.createObjectNode();
        data.set("action_list", actions);
        return ok(data);
    }

    public synchronized Result cleanRecycle(long userId, JsonNode req) {
        long mfId = req.path("mf_id").asLong();
        if (!isMember(userId, mfId)) {
            return new Result(CODE_NO_PERMISSION, "not a member", null);
        }
        for (Rec t : recs(TASK).values()) {
            if (t.l("mf_id") == mfId && !t.deleted() && t.json.path("is_archived").asInt() != 0) {
                t.json.put("is_deleted", 1);
                touch(t);
                touchChildren(t.id);
            }
        }
        pushToMembers(userId, mfId, TASK, ACTION_DELETE, 0, 0);
        return ok(null);
    }

    public synchronized Result search(long userId, JsonNode req) {
        String keyword = req.path("keyword").asText("").toLowerCase();
        int page = Math.max(1, req.path("page").asInt(1));
        int count = positive(req.path("count").asInt(), 20);
        int scope = req.path("scope").asInt(9);
        int complete = req.path("is_complete").asInt(-1);
        List<Rec> tasks = new ArrayList<>();
        if (scope != 91) {
            for (Rec t : liveTasks(userId)) {
                String text = (t.json.path("task_name").asText("") + "\n" + t.json.path("task_desc").asText(""))
                        .toLowerCase();
                if (keyword.length() > 0 && text.contains(keyword) && matchComplete(t, complete)) {
                    tasks.add(t);
                }
            }
        }
        Collections.sort(tasks, Collections.reverseOrder(BY_ID));
        List<UserInfo> contacts = new ArrayList<>();
        if (scope != 9) {
            for (UserInfo u : users.values()) {
                String text = (u.displayName + "\n" + u.account + "\n" + u.namePinyin).toLowerCase();
                if (keyword.length() > 0 && text.contains(keyword)) {
                    contacts.add(u);
                }
            }
        }
        int from = (page - 1) * count;
        ArrayNode taskList = MAPPER.createArrayNode();
        for (int i = from; i < tasks.size() && i < from + count; i++) {
            taskList.add(taskJson(tasks.get(i)));
        }
        ArrayNode contacterList = MAPPER.createArrayNode();
        for (int i = from; i < contacts.size() && i < from + count; i++) {
            contacterList.add(memberJson(contacts.get(i)));
        }
        ObjectNode data = MAPPER.createObjectNode();
        data.set("task_list", taskList);
        data.set("contacter_list", contacterList);
        data.put("total_count", tasks.size() + contacts.size());
        return ok(data);
    }

    public synchronized Result createMfByTasks(long userId, JsonNode req) {
        String name = req.path("mf_name").asText("");
        Rec mf = insertManifest(userId, name, 1, 0);
        Set<Long> members = new HashSet<>();
        members.add(userId);
        for (JsonNode m : req.path("member_ids")) {
            members.add(m.asLong());
        }
        List<Rec> tasks = new ArrayList<>();
        for (JsonNode id : req.path("task_ids")) {
            Rec t = recs(TASK).get(resolve(userId, TASK, id.asLong()));
            if (t != null && visible(userId, t) && !t.deleted()) {
                tasks.add(t);
                if (req.path("is_copy_member").asInt() != 0) {
                    members.addAll(activeMembers(t.l("mf_id")));
                }
            }
        }
        mf.json.put("is_shared", members.size() > 1 ? 1 : 0);
        for (long m : members) {
            addMemberRow(userId, mf.id, m, 0);
        }
        for (Rec t : tasks) {
            ObjectNode copy = t.json.deepCopy();
            copy.remove("task_id");
            copy.put("mf_id", mf.id);
            copy.put("create_time", tick());
            copy.put("creator_id", userId);
            insert(TASK, 0, copy);
        }
        pushToMembers(userId, mf.id, MANIFEST, ACTION_CREATE, 0, mf.id);
        ObjectNode data = MAPPER.createObjectNode();
        data.set("manifest", mf.json.deepCopy());
        ArrayNode types = data.putArray("update_types");
        types.add(MANIFEST);
        types.add(MF_MEM);
        types.add(TASK);
        return ok(data);
    }

    public synchronized Result thirdQuery(long userId, JsonNode req) {
        Rec third = findThird(req.path("third_id").asLong(), req.path("third_type").asLong());
        ObjectNode data = MAPPER.createObjectNode();
        long mfId = third == null ? 0 : third.l("mf_id");
        data.put("is_relevance", third != null ? 1 : 0);
        data.put("mf_id", mfId);
        data.put("permission", third == null || isMember(userId, mfId) ? 1 : 0);
        return ok(data);
    }

    public synchronized Result thirdCreate(long userId, JsonNode req) {
        long thirdId = req.path("third_id").asLong();
        long thirdType = req.path("third_type").asLong();
        Rec third = findThird(thirdId, thirdType);
        Rec mf;
        if (third != null) {
            mf = recs(MANIFEST).get(third.l("mf_id"));
        } else {
            long manager = req.path("manager_id").asLong(userId);
            mf = insertManifest(userId, req.path("mf_name").asText(""), 3, 0);
            mf.json.put("manager_id", manager > 0 ? manager : userId);
            mf.json.put("relation_type", 1);
            ObjectNode json = MAPPER.createObjectNode();
            json.put("mf_id", mf.id);
            json.put("third_id", thirdId);
            json.put("third_type", thirdType);
            json.put("is_deleted", 0);
            third = insert(MF_THIRD, 0, json);
        }
        Set<Long> members = new HashSet<>();
        members.add(userId);
        for (JsonNode m : req.path("member_ids")) {
            members.add(m.asLong());
        }
        members.add(mf.l("manager_id"));
        mf.json.put("is_shared", members.size() > 1 ? 1 : 0);
        for (long m : members) {
            if (m > 0) {
                addMemberRow(userId, mf.id, m, 0);
            }
        }
        pushToMembers(userId, mf.id, MANIFEST, ACTION_CREATE, 0, mf.id);
        ObjectNode data = MAPPER.createObjectNode();
        data.set("manifest", mf.json.deepCopy());
        ArrayNode memList = data.putArray("mf_mem_list");
        for (Rec r : recs(MF_MEM).values()) {
            if (r.l("mf_id") == mf.id) {
                memList.add(r.json.deepCopy());
            }
        }
        data.set("mf_third", third.json.deepCopy());
        return ok(data);
    }

    public synchronized Result userPermission(JsonNode req) {
        ArrayNode data = MAPPER.createArrayNode();
        for (JsonNode id : req.path("user_ids")) {
            ObjectNode p = data.addObject();
            p.put("user_id", id.asLong());
            p.put("permission", users.containsKey(id.asLong()) ? 1 : 0);
        }
        return ok(data);
    }

    public synchronized Result statTask(JsonNode req) {
        long memberId = req.path("member_id").asLong();
        int done = 0;
        int onTime = 0;
        for (Rec t : recs(TASK).values()) {
            if (!t.deleted() && t.l("executor_id") == memberId && t.json.path("is_complete").asInt() != 0) {
                done++;
                long deadline = t.l("end_time");
                if (deadline <= 0 || t.l("complete_time") <= deadline) {
                    onTime++;
                }
            }
        }
        ObjectNode data = MAPPER.createObjectNode();
        ObjectNode stat = data.putObject("user_task_stat");
        stat.put("cmpl_task_count", done);
        stat.put("cmpl_on_time_task_count", onTime);
        stat.put("acquired_gold_count", 0);
        stat.put("exchanged_gold_count", 0);
        stat.put("to_donate_gold_count", 0);
        data.putArray("gold_grant_records");
        return ok(data);
    }

    // ------------------------------------------------------------------ contacts

    public synchronized Result contacterProfile(JsonNode req) {
        ArrayNode data = MAPPER.createArrayNode();
        JsonNode ids = req.isArray() ? req : req.path("user_ids");
        for (JsonNode id : ids) {
            UserInfo u = users.get(id.asLong());
            if (u != null) {
                data.add(memberJson(u));
            }
        }
        return ok(data);
    }

    public synchronized Result contacterList(long userId, JsonNode req) {
        long since = req.path("last_sync_time").asLong();
        int page = Math.max(1, req.path("page").asInt(1));
        int count = positive(req.path("count").asInt(), 200);
        // 联系人的变更时间：资料修改时间与共同清单成员关系的最近变更时间中较晚者
        final Map<Long, Long> related = new HashMap<>();
        UserInfo self = users.get(userId);
        related.put(userId, self == null ? 0 : self.profileTime);
        for (Rec r : recs(MF_MEM).values()) {
            if (!r.deleted() && isMember(userId, r.l("mf_id"))) {
                long relationTime = Math.max(r.updateTime(), findMember(r.l("mf_id"), userId).updateTime());
                Long known = related.get(r.l("member_id"));
                related.put(r.l("member_id"), known == null ? relationTime : Math.max(known, relationTime));
            }
        }
        List<UserInfo> list = new ArrayList<>();
        for (UserInfo u : users.values()) {
            Long relationTime = related.get(u.id);
            if (relationTime != null && Math.max(relationTime, u.profileTime) > since) {
                related.put(u.id, Math.max(relationTime, u.profileTime));
                list.add(u);
            }
        }
        Collections.sort(list, new Comparator<UserInfo>() {
            @Override
            public int compare(UserInfo a, UserInfo b) {
                return Long.compare(related.get(a.id), related.get(b.id));
            }
        });
        ArrayNode data = MAPPER.createArrayNode();
        int from = (page - 1) * count;
        for (int i = from; i < list.size() && i < from + count; i++) {
            data.add(memberJson(list.get(i)));
        }
        return ok(data);
    }

    // ------------------------------------------------------------------ attachments

    public synchronized Result fileList(long userId, JsonNode req) {
        Rec task = recs(TASK).get(req.path("task_id").asLong());
        if (task == null || !visible(userId, task)) {
            return new Result(CODE_NOT_FOUND, "task not found", null);
        }
        int page = Math.max(1, req.path("page").asInt(1));
        int count = positive(req.path("count").asInt(), 20);
        List<Rec> list = liveChildren(ATTACH, task.id);
        Collections.sort(list, new Comparator<Rec>() {
            @Override
            public int compare(Rec a, Rec b) {
                return Long.compare(b.l("create_time"), a.l("create_time"));
            }
        });
        ArrayNode data = MAPPER.createArrayNode();
        int from = (page - 1) * count;
        for (int i = from; i < list.size() && i < from + count; i++) {
            data.add(list.get(i).json.deepCopy());
        }
        return ok(data);
    }

    public synchronized Result fileInfo(long userId, JsonNode req) {
        Rec file = recs(ATTACH).get(req.path("file_id").asLong());
        Rec task = file == null ? null : recs(TASK).get(file.l("task_id"));
        if (file == null || task == null || !visible(userId, task)) {
            return new Result(CODE_NOT_FOUND, "file not found", null);
        }
        ArrayNode data = MAPPER.createArrayNode();
        data.add(file.json.deepCopy());
        return ok(data);
    }

    public synchronized Result fileDel(long userId, JsonNode req) {
        Rec file = recs(ATTACH).get(req.path("file_id").asLong());
        Rec task = file == null ? null : recs(TASK).get(file.l("task_id"));
        if (file == null || task == null || !visible(userId, task) || file.deleted()) {
            return new Result(CODE_NOT_FOUND, "file not found", null);
        }
        file.json.put("is_deleted", 1);
        touch(file);
        if (liveChildren(ATTACH, task.id).isEmpty()) {
            task.json.put("is_exist_attach", 0);
            touch(task);
        }
        if (req.path("is_send_msg").asInt() != 0) {
            pushChange(userId, file, ACTION_DELETE);
        }
        return ok(null);
    }

    // ------------------------------------------------------------------ calendar

    public synchronized Result eventList(long userId, JsonNode req) {
        long taskId = req.path("task_id").asLong();
        long start = req.path("start_time").asLong();
        long end = req.path("end_time").asLong();
        long filter = req.path("event_id_filter").asLong();
        int count = positive(req.path("count").asInt(), 50);
        final boolean asc = req.path("reverse").asInt() != 0;
        boolean strict = req.path("strict").asInt() != 0;
        long deadline = req.path("end_time_deadline").asLong();
        List<ObjectNode> list = new ArrayList<>();
        List<ObjectNode> own = events.get(userId);
        if (own != null) {
            for (ObjectNode e : own) {
                long s = e.path("start_time").asLong();
                long f = e.path("end_time").asLong();
                boolean inRange = strict ? (start <= 0 || s >= start) && (end <= 0 || f <= end)
                        : (end <= 0 || s <= end) && (start <= 0 || f >= start);
                if ((taskId == 0 || e.path("task_id").asLong() == taskId) && inRange
                        && (deadline <= 0 || f <= deadline) && e.path("event_id").asLong() != filter) {
                    list.add(e);
                }
            }
        }
        Collections.sort(list, new Comparator<ObjectNode>() {
            @Override
            public int compare(ObjectNode a, ObjectNode b) {
                int c = Long.compare(a.path("start_time").asLong(), b.path("start_time").asLong());
                if (c == 0) {
                    c = Long.compare(a.path("event_id").asLong(), b.path("event_id").asLong());
                }
                return asc ? c : -c;
            }
        });
        ObjectNode data = MAPPER.createObjectNode();
        ArrayNode arr = data.putArray("event_list");
        for (int i = 0; i < list.size() && i < count; i++) {
            arr.add(list.get(i).deepCopy());
        }
        data.put("total", list.size());
        return ok(data);
    }

    // ------------------------------------------------------------------ messages

    public synchronized Result sendMessages(long userId, JsonNode req) {
        ArrayNode data = MAPPER.createArrayNode();
        UserInfo sender = users.get(userId);
        for (JsonNode item : req.path("data_list")) {
            ObjectNode resp = data.addObject();
            long localId = item.path("data_id").asLong();
            int msgType = item.path("msg_type").asInt();
            resp.put("data_id", localId);
            resp.put("old_data_id", localId);
            resp.put("msg_type", msgType);
            resp.put("content_id", 0);
            int scope = item.path("send_scope").asInt();
            long targetId = resolve(userId, scope == 1 ? MANIFEST : TASK, item.path("target_id").asLong());
            Rec task = scope == 1 ? null : recs(TASK).get(targetId);
            long mfId = scope == 1 ? targetId : (task == null ? 0 : task.l("mf_id"));
            Rec mf = recs(MANIFEST).get(mfId);
            if (mf == null || !isMember(userId, mfId) || !item.path("data").isObject()) {
                resp.put("code", task == null && mf == null ? CODE_NOT_FOUND : CODE_NO_PERMISSION);
                continue;
            }
            Msg existing = localIds.containsKey(localKey(userId, 11, localId))
                    ? findMsg(localIds.get(localKey(userId, 11, localId))) : null;
            if (existing != null) {
                resp.put("code", CODE_OK);
                resp.put("data_id", existing.seq);
                resp.put("content_id", existing.json.path("_content_id").asLong());
                continue;
            }
            ObjectNode content = normalize((ObjectNode) item.path("data").deepCopy());
            long contentId = 0;
            long now = tick();
            if (task != null && (msgType == 2 || msgType == 4 || msgType == 5)) {
                ObjectNode a = MAPPER.createObjectNode();
                a.put("file_name", content.path("file_name").asText(""));
                a.put("file_thumb", content.path("file_thumb").asText(""));
                a.put("file_info", content.path("file_info").asText(""));
                a.put("content_type", msgType);
                a.put("file_size", content.path("file_size").asLong());
                a.put("file_type", content.path("file_type").asInt());
                a.put("file_suffix", content.path("file_suffix").asText(""));
                a.put("file_owner_id", userId);
                a.put("file_owner_name", sender == null ? "" : sender.displayName);
                a.put("file_thumb_type", content.path("file_thumb_type").asInt());
                a.put("file_duration", content.path("file_duration").asInt());
                a.put("create_time", now);
                a.put("comments_count", 0);
                a.put("task_id", task.id);
                a.put("is_deleted", 0);
                Rec file = insert(ATTACH, 0, a);
                afterCreate(userId, file);
                contentId = file.id;
                if (msgType == 5) {
                    content.put("file_id", contentId);
                }
            }
            long seq = nextSeq++;
            ObjectNode json = MAPPER.createObjectNode();
            json.put("seq", seq);
            json.put("data_id", targetId);
            json.put("task_id", targetId);
            json.put("data_type", scope == 1 ? MANIFEST : TASK);
            json.put("data_sub_type", 15);
            json.put("data_sub_id", 0);
            json.put("action", 1);
            json.put("msg_type", msgType);
            json.put("data_content", content.toString());
            json.put("operate_user_id", userId);
            json.put("operate_user_name", sender == null ? "" : sender.displayName);
            json.put("create_time", now);
            json.put("update_time", now);
            json.put("msg_state", 2);
            json.put("is_deleted", 0);
            json.put("mf_id", mfId);
            json.put("mf_name", mf.json.path("mf_name").asText(""));
            json.put("mf_is_shared", mf.json.path("is_shared").asInt());
            json.put("mf_is_deleted", mf.json.path("is_deleted").asInt());
            json.put("task_name", task == null ? "" : task.json.path("task_name").asText(""));
            json.put("control_type", 0);
            json.put("res_id", 0);
            long[] at = longs(content.path("at_user_ids"));
            Msg msg = new Msg(seq, targetId, userId, json, at);
            messages.add(msg);
            localIds.put(localKey(userId, 11, localId), seq);
            json.put("_content_id", contentId);
            for (long u : at) {
                if (u != userId) {
                    pendingAt(u).add(seq);
                }
            }
            markRead(userId, targetId, seq);
            if (task != null && task.json.path("is_exist_comment").asInt() == 0) {
                task.json.put("is_exist_comment", 1);
                touch(task);
            }
            for (long m : activeMembers(mfId)) {
                if (m != userId) {
                    ObjectNode push = publicMsg(msg);
                    if (task != null) {
                        push.set("task", taskJson(task));
                    }
                    addPush(m, push);
                }
            }
            resp.put("code", CODE_OK);
            resp.put("data_id", seq);
            resp.put("content_id", contentId);
        }
        return ok(data);
    }

    public synchronized Result messageList(long userId, JsonNode req) {
        long taskId = req.path("task_id").asLong();
        long start = req.path("start_time").asLong();
        long end = req.path("end_time").asLong();
        int count = positive(req.path("count").asInt(), 20);
        boolean asc = req.path("is_asc").asInt() != 0;
        if (!canReadTarget(userId, taskId)) {
            return new Result(CODE_NO_PERMISSION, "not a member", null);
        }
        List<Msg> list = new ArrayList<>();
        for (Msg m : messages) {
            long t = m.json.path("create_time").asLong();
            if (m.taskId == taskId && !m.json.has("_revoked") && (start <= 0 || t > start) && (end <= 0 || t < end)) {
                list.add(m);
            }
        }
        if (!asc) {
            Collections.reverse(list);
        }
        long read = lastRead(userId, taskId);
        ArrayNode data = MAPPER.createArrayNode();
        for (int i = 0; i < list.size() && i < count; i++) {
            Msg m = list.get(i);
            ObjectNode json = publicMsg(m);
            json.put("msg_state", m.senderId == userId || m.seq <= read ? 3 : 2);
            data.add(json);
        }
        return ok(data);
    }

    public synchronized Result taskMessageList(long userId, JsonNode req) {
        long mfId = req.path("user_seq").asLong();
        long begin = req.path("begin_seq").asLong();
        long end = req.path("end_seq").asLong();
        int count = positive(req.path("count").asInt(), 20);
        Map<Long, Msg> latest = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (m.json.path("mf_id").asLong() == mfId && (begin <= 0 || m.seq > begin)
                    && !latest.containsKey(m.taskId)
                    && !m.json.has("_revoked") && canReadTarget(userId, m.taskId)) {
                latest.put(m.taskId, m);
            }
        }
        ArrayNode data = MAPPER.createArrayNode();
        for (Msg m : latest.values()) {
            if (data.size() >= count) {
                break;
            }
            // the app pages with the last row's create_time as end_seq: tasks whose newest message is older
            if (end > 0 && m.json.path("create_time").asLong() >= end) {
                continue;
            }
            Rec task = recs(TASK).get(m.taskId);
            ObjectNode json = publicMsg(m);
            json.put("data_title", task == null ? "" : task.json.path("task_name").asText(""));
            json.put("unread_count", unreadCount(userId, m.taskId));
            json.put("is_complete", task == null ? 0 : task.json.path("is_complete").asInt());
            Rec mf = recs(MANIFEST).get(m.json.path("mf_id").asLong());
            json.put("mf_is_archived", mf == null ? 0 : mf.json.path("is_archived").asInt());
            if (task != null) {
                json.set("task", taskJson(task));
            }
            data.add(json);
        }
        return ok(data);
    }

    public synchronized Result unreadChange(long userId, JsonNode req) {
        long taskId = req.path("task_id").asLong();
        long max = 0;
        for (Msg m : messages) {
            if (m.taskId == taskId) {
                max = Math.max(max, m.seq);
            }
        }
        markRead(userId, taskId, max);
        return ok(null);
    }

    public synchronized Result unreadCounts(long userId, JsonNode req) {
        int targetType = req.path("target_type").asInt();
        ObjectNode data = MAPPER.createObjectNode();
        for (JsonNode id : req.path("target_ids")) {
            long target = id.asLong();
            int count = 0;
            if (targetType == 1) {
                for (Rec t : recs(TASK).values()) {
                    if (t.l("mf_id") == target) {
                        count += unreadCount(userId, t.id);
                    }
                }
                count += unreadCount(userId, target);
            } else {
                count = unreadCount(userId, target);
            }
            data.put(String.valueOf(target), count);
        }
        return ok(data);
    }

    public synchronized Result unreadUserCount(long userId, JsonNode req) {
        long taskId = req.path("task_id").asLong();
        ObjectNode data = MAPPER.createObjectNode();
        for (JsonNode s : req.path("seqs")) {
            data.put(String.valueOf(s.asLong()), unreadUsers(taskId, s.asLong()).size());
        }
        return ok(data);
    }

    public synchronized Result unreadUserList(long userId, JsonNode req) {
        long taskId = req.path("task_id").asLong();
        ObjectNode data = MAPPER.createObjectNode();
        for (JsonNode s : req.path("seqs")) {
            ArrayNode arr = data.putArray(String.valueOf(s.asLong()));
            for (long u : unreadUsers(taskId, s.asLong())) {
                arr.add(u);
            }
        }
        return ok(data);
    }

    public synchronized Result atMessageList(long userId, JsonNode req) {
        long taskId = req.path("task_id").asLong();
        int page = Math.max(1, req.path("page").asInt(1));
        int count = positive(req.path("count").asInt(), 20);
        List<Msg> list = new ArrayList<>();
        Set<Long> pending = pendingAt(userId);
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (pending.contains(m.seq) && (taskId == 0 || m.taskId == taskId)) {
                list.add(m);
            }
        }
        ArrayNode data = MAPPER.createArrayNode();
        int from = (page - 1) * count;
        for (int i = from; i < list.size() && i < from + count; i++) {
            ObjectNode a = data.addObject();
            a.put("seq", list.get(i).seq);
            a.put("from_id", list.get(i).senderId);
            a.put("to_id", String.valueOf(list.get(i).taskId));
        }
        return ok(data);
    }

    public synchronized Result atMessageDel(long userId, JsonNode req) {
        Set<Long> pending = pendingAt(userId);
        for (JsonNode s : req.path("seqs")) {
            pending.remove(s.asLong());
        }
        return ok(null);
    }

    public synchronized Result revokeMessage(long userId, JsonNode req) {
        Msg m = findMsg(req.path("seq").asLong());
        if (m == null || m.taskId != req.path("task_id").asLong()) {
            return new Result(CODE_NOT_FOUND, "message not found", null);
        }
        if (m.senderId != userId) {
            return new Result(CODE_NO_PERMISSION, "not the sender", null);
        }
        m.json.put("is_deleted", 1);
        m.json.put("_revoked", 1);
        m.json.put("update_time", tick());
        for (long u : activeMembers(m.json.path("mf_id").asLong())) {
            pendingAt(u).remove(m.seq);
            if (u != userId) {
                ObjectNode push = publicMsg(m);
                push.put("action", 21);
                push.put("notify_id", m.seq);
                addPush(u, push);
            }
        }
        return ok(null);
    }

    public synchronized Result playStateChange(long userId, JsonNode req) {
        Msg m = findMsg(req.path("seq").asLong());
        if (m == null) {
            return new Result(CODE_NOT_FOUND, "message not found", null);
        }
        played.add(userId + ":" + m.seq);
        return ok(null);
    }

    public synchronized boolean isPlayed(long userId, long seq) {
        return played.contains(userId + ":" + seq);
    }

    public synchronized Result unreadSessions(long userId, JsonNode req) {
        ArrayNode data = MAPPER.createArrayNode();
        for (JsonNode id : req.path("target_ids")) {
            long target = id.asLong();
            Rec third = null;
            for (Rec r : recs(MF_THIRD).values()) {
                if (!r.deleted() && r.l("third_id") == target) {
                    third = r;
                }
            }
            Rec mf = third == null ? null : recs(MANIFEST).get(third.l("mf_id"));
            if (mf == null || mf.deleted() || !isMember(userId, mf.id)) {
                continue;
            }
            int count = 0;
            for (Rec t : recs(TASK).values()) {
                if (t.l("mf_id") == mf.id) {
                    count += unreadCount(userId, t.id);
                }
            }
            ObjectNode s = data.addObject();
            s.put("data_id", target);
            s.put("unread_count", count);
            s.set("manifest", mf.json.deepCopy());
        }
        return ok(data);
    }

    // ------------------------------------------------------------------ helpers

    private Result ok(JsonNode data) {
        return new Result(CODE_OK, "", data);
    }

    long tick() {
        long now = System.currentTimeMillis();
        lastTick = now > lastTick ? now : lastTick + 1;
        return lastTick;
    }

    synchronized long now() {
        return lastTick > 0 ? lastTick : tick();
    }

    private long newId() {
        return ++nextId;
    }

    private LinkedHashMap<Long, Rec> recs(int type) {
        LinkedHashMap<Long, Rec> map = records.get(type);
        if (map == null) {
            map = new LinkedHashMap<>();
            records.put(type, map);
        }
        return map;
    }

    private Rec insert(int type, long owner, ObjectNode json) {
        return insertWithId(type, owner, newId(), json);
    }

    private Rec insertWithId(int type, long owner, long id, ObjectNode json) {
        if (id > nextId) {
            nextId = id;
        }
        String idKey = ID_KEYS.get(type);
        if (idKey != null) {
            json.put(idKey, id);
        }
        if (!json.has("is_deleted") && type != USER_SET && type != TAG) {
            json.put("is_deleted", 0);
        }
        json.put("update_time", tick());
        Rec rec = new Rec(type, id, owner, json);
        recs(type).put(id, rec);
        return rec;
    }

    private void touch(Rec rec) {
        rec.json.put("update_time", tick());
    }

    private void merge(Rec rec, ObjectNode data, String idKey) {
        Iterator<Map.Entry<String, JsonNode>> it = data.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (!e.getKey().equals(idKey) && !e.getKey().equals("update_time")) {
                rec.json.set(e.getKey(), e.getValue());
            }
        }
    }

    /** 布尔值统一为0/1（客户端的NumericBooleanDeserializer只认"0"为false） */
    private static ObjectNode normalize(ObjectNode node) {
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        List<String> keys = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isBoolean()) {
                keys.add(e.getKey());
            } else if (e.getValue().isObject()) {
                normalize((ObjectNode) e.getValue());
            }
        }
        for (String k : keys) {
            node.put(k, node.path(k).asBoolean() ? 1 : 0);
        }
        return node;
    }

    /** 去掉客户端序列化时由getter带出的非协议字段（协议字段均为小写下划线形式） */
    private static void dropAccessorKeys(ObjectNode node) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = node.fieldNames();
        while (it.hasNext()) {
            String k = it.next();
            if (!k.equals(k.toLowerCase())) {
                keys.add(k);
            }
        }
        node.remove(keys);
    }

    private Rec insertManifest(long ownerId, String name, int mfType, int systemDefault) {
        long now = tick();
        ObjectNode mf = MAPPER.createObjectNode();
        mf.put("mf_name", name);
        mf.put("creator_id", ownerId);
        mf.put("manager_id", ownerId);
        mf.put("task_order_by", 0);
        mf.put("is_deleted", 0);
        mf.put("is_archived", 0);
        mf.put("is_system_default", systemDefault);
        mf.put("is_shared", 0);
        mf.put("mf_type", mfType);
        mf.put("relation_type", 0);
        mf.put("create_time", now);
        mf.put("order_num", now);
        mf.put("complete_count", 0);
        mf.put("site_id", siteOf(ownerId));
        return insert(MANIFEST, 0, mf);
    }

    private void addMemberRow(long operatorId, long mfId, long memberId, long folderId) {
        Rec row = findMember(mfId, memberId);
        if (row != null && !row.deleted()) {
            return;
        }
        if (row == null) {
            ObjectNode json = MAPPER.createObjectNode();
            json.put("member_id", memberId);
            json.put("mem_state", 1);
            json.put("order_num", tick());
            json.put("is_disturb", 0);
            json.put("folder_id", folderId);
            json.put("mf_id", mfId);
            json.put("new_flag", 0);
            row = insert(MF_MEM, 0, json);
        } else {
            row.json.put("is_deleted", 0);
            touch(row);
        }
        onMemberJoined(operatorId, row);
    }

    private Rec findMember(long mfId, long memberId) {
        for (Rec r : recs(MF_MEM).values()) {
            if (r.l("mf_id") == mfId && r.l("member_id") == memberId) {
                return r;
            }
        }
        return null;
    }

    private Rec findThird(long thirdId, long thirdType) {
        for (Rec r : recs(MF_THIRD).values()) {
            if (!r.deleted() && r.l("third_id") == thirdId && r.l("third_type") == thirdType) {
                return r;
            }
        }
        return null;
    }

    boolean isMember(long userId, long mfId) {
        Rec r = findMember(mfId, userId);
        return r != null && !r.deleted();
    }

    private List<Long> activeMembers(long mfId) {
        List<Long> list = new ArrayList<>();
        for (Rec r : recs(MF_MEM).values()) {
            if (r.l("mf_id") == mfId && !r.deleted()) {
                list.add(r.l("member_id"));
            }
        }
        return list;
    }

    private boolean visible(long userId, Rec rec) {
        if (OWNED_TYPES.contains(rec.type)) {
            return rec.owner == userId;
        }
        switch (rec.type) {
            case MANIFEST:
                return isMember(userId, rec.id);
            case MF_MEM:
                // 被移出的成员只看得到自己那条（已删除的）成员关系
                return rec.l("member_id") == userId || isMember(userId, rec.l("mf_id"));
            case TASK:
            case MF_THIRD:
                return isMember(userId, rec.l("mf_id"));
            case SUBTASK:
            case ATTACH:
            case ATTENTION:
            case TASK_SOURCE:
                Rec task = recs(TASK).get(rec.l("task_id"));
                return task != null && visible(userId, task);
            case TASK_RELEVANCE:
                Rec from = recs(TASK).get(rec.l("from_tid"));
                Rec to = recs(TASK).get(rec.l("to_tid"));
                return from != null && visible(userId, from) || to != null && visible(userId, to);
            default:
                return false;
        }
    }

    private boolean canReadTarget(long userId, long taskId) {
        Rec task = recs(TASK).get(taskId);
        if (task != null) {
            return isMember(userId, task.l("mf_id"));
        }
        return isMember(userId, taskId);
    }

    private List<Rec> liveTasks(long userId) {
        List<Rec> list = new ArrayList<>();
        for (Rec t : recs(TASK).values()) {
            if (!t.deleted() && isMember(userId, t.l("mf_id"))) {
                list.add(t);
            }
        }
        return list;
    }

    private List<Rec> liveChildren(int type, long taskId) {
        List<Rec> list = new ArrayList<>();
        for (Rec r : recs(type).values()) {
            if (r.l("task_id") == taskId && !r.deleted()) {
                list.add(r);
            }
        }
        return list;
    }

    private ArrayNode children(int type, long taskId) {
        ArrayNode arr = MAPPER.createArrayNode();
        for (Rec r : liveChildren(type, taskId)) {
            arr.add(r.json.deepCopy());
        }
        return arr;
    }

    private ObjectNode taskJson(Rec task) {
        ObjectNode json = task.json.deepCopy();
        Rec mf = recs(MANIFEST).get(task.l("mf_id"));
        if (mf != null) {
            json.put("mf_name", mf.json.path("mf_name").asText(""));
            json.put("mf_is_archived", mf.json.path("is_archived").asInt());
        }
        return json;
    }

    private ArrayNode taskArray(List<Rec> list, int count) {
        ArrayNode arr = MAPPER.createArrayNode();
        for (int i = 0; i < list.size() && i < count; i++) {
            arr.add(taskJson(list.get(i)));
        }
        return arr;
    }

    private ArrayNode groupByMf(List<Rec> tasks) {
        Map<Long, ArrayNode> groups = new LinkedHashMap<>();
        ArrayNode data = MAPPER.createArrayNode();
        for (Rec t : tasks) {
            long mfId = t.l("mf_id");
            ArrayNode list = groups.get(mfId);
            if (list == null) {
                ObjectNode g = data.addObject();
                Rec mf = recs(MANIFEST).get(mfId);
                g.put("mf_id", mfId);
                g.put("mf_name", mf == null ? "" : mf.json.path("mf_name").asText(""));
                list = g.putArray("task_list");
                groups.put(mfId, list);
            }
            list.add(taskJson(t));
        }
        return data;
    }

    private static boolean matchComplete(Rec t, int complete) {
        return complete != 0 && complete != 1 || t.json.path("is_complete").asInt() == complete;
    }

    private static boolean hasTag(String name, String tag) {
        int i = name.indexOf(tag);
        while (i >= 0) {
            int after = i + tag.length();
            if (after == name.length() || Character.isWhitespace(name.charAt(after)) || name.charAt(after) == '#') {
                return true;
            }
            i = name.indexOf(tag, i + 1);
        }
        return false;
    }

    private static final Comparator<Rec> BY_ID = new Comparator<Rec>() {
        @Override
        public int compare(Rec a, Rec b) {
            return Long.compare(a.id, b.id);
        }
    };

    private static final Comparator<Rec> BY_COMPLETE_DESC = new Comparator<Rec>() {
        @Override
        public int compare(Rec a, Rec b) {
            return Long.compare(b.l("complete_time"), a.l("complete_time"));
        }
    };

    private static int positive(int value, int dflt) {
        return value > 0 ? value : dflt;
    }

    private int siteOf(long userId) {
        UserInfo u = users.get(userId);
        return u == null ? 1 : u.siteId;
    }

    private ObjectNode memberJson(UserInfo u) {
        ObjectNode m = MAPPER.createObjectNode();
        m.put("user_id", u.id);
        m.put("user_avatar", u.avatar);
        m.put("user_account", u.account);
        m.put("display_name", u.displayName);
        m.put("name_pinyin", u.namePinyin);
        m.put("email", u.email);
        m.put("mobile", u.mobile);
        m.put("site_id", u.siteId);
        m.put("custom_code", u.customerCode);
        m.put("dept_name", u.deptName);
        m.put("position", u.position);
        return m;
    }

    private Msg findMsg(long seq) {
        for (Msg m : messages) {
            if (m.seq == seq) {
                return m;
            }
        }
        return null;
    }

    private ObjectNode publicMsg(Msg m) {
        ObjectNode json = m.json.deepCopy();
        json.remove("_content_id");
        json.remove("_revoked");
        return json;
    }

    private long lastRead(long userId, long taskId) {
        Map<Long, Long> map = readSeq.get(userId);
        Long seq = map == null ? null : map.get(taskId);
        return seq == null ? 0 : seq;
    }

    private void markRead(long userId, long taskId, long seq) {
        Map<Long, Long> map = readSeq.get(userId);
        if (map == null) {
            map = new HashMap<>();
            readSeq.put(userId, map);
        }
        if (seq > lastRead(userId, taskId)) {
            map.put(taskId, seq);
        }
    }

    private int unreadCount(long userId, long taskId) {
        long read = lastRead(userId, taskId);
        int count = 0;
        for (Msg m : messages) {
            if (m.taskId == taskId && m.seq > read && m.senderId != userId && !m.json.has("_revoked")) {
                count++;
            }
        }
        return count;
    }

    private List<Long> unreadUsers(long taskId, long seq) {
        Msg m = findMsg(seq);
        List<Long> list = new ArrayList<>();
        if (m == null) {
            return list;
        }
        for (long u : activeMembers(m.json.path("mf_id").asLong())) {
            if (u != m.senderId && lastRead(u, taskId) < seq) {
                list.add(u);
            }
        }
        return list;
    }

    private Set<Long> pendingAt(long userId) {
        Set<Long> set = atPending.get(userId);
        if (set == null) {
            set = new HashSet<>();
            atPending.put(userId, set);
        }
        return set;
    }

    private static long[] longs(JsonNode arr) {
        long[] result = new long[arr.isArray() ? arr.size() : 0];
        for (int i = 0; i < result.length; i++) {
            result[i] = arr.get(i).asLong();
        }
        return result;
    }

    private void addPush(long userId, ObjectNode notify) {
        if (pushSink != null) {
            pushSink.push(userId, notify.toString());
            return;
        }
        List<String> list = pushes.get(userId);
        if (list == null) {
            list = new ArrayList<>();
            pushes.put(userId, list);
        }
        list.add(notify.toString());
    }

    /** 数据变更推送：只处理不保存（control_type 1），收到后客户端按 update_types 同步 */
    private void pushChange(long userId, Rec rec, int action) {
        long mfId;
        long taskId = 0;
        switch (rec.type) {
            case MANIFEST:
                mfId = rec.id;
                break;
            case MF_MEM:
            case MF_THIRD:
                mfId = rec.l("mf_id");
                break;
            case TASK:
                mfId = rec.l("mf_id");
                taskId = rec.id;
                break;
            case SUBTASK:
            case ATTACH:
            case TASK_SOURCE:
                Rec task = recs(TASK).get(rec.l("task_id"));
                mfId = task == null ? 0 : task.l("mf_id");
                taskId = rec.l("task_id");
                break;
            case TASK_RELEVANCE:
                Rec to = recs(TASK).get(rec.l("to_tid"));
                mfId = to == null ? 0 : to.l("mf_id");
                taskId = rec.l("to_tid");
                break;
            default:
                return;
        }
        for (long m : activeMembers(mfId)) {
            if (m != userId) {
                ObjectNode n = changeNotify(userId, mfId, rec.type, action, taskId, rec.id);
                if (rec.type == TASK) {
                    n.put("data_content", taskJson(rec).toString());
                }
                addPush(m, n);
            }
        }
        if (rec.type == TASK && action == ACTION_CREATE) {
            addAssignNotice(userId, rec, ACTION_CREATE, 0);
        }
        if (rec.type == MF_MEM && rec.deleted() && rec.l("member_id") != userId) {
            addPush(rec.l("member_id"), changeNotify(userId, mfId, rec.type, action, taskId, rec.id));
        }
    }

    /**
     * 新建时或改执行人时分配给他人的任务：记一条任务通知（data_sub_type 5，可保存），列入执行人的通知列表并推送给执行人；
     * 改执行人的通知内容带原执行人 old_executor_id
     */
    private void addAssignNotice(long userId, Rec task, int action, long oldExecutor) {
        long executor = task.l("executor_id");
        Rec mf = recs(MANIFEST).get(task.l("mf_id"));
        if (executor == userId || mf == null || !isMember(executor, mf.id)) {
            return;
        }
        UserInfo user = users.get(userId);
        long now = tick();
        long seq = nextSeq++;
        ObjectNode json = MAPPER.createObjectNode();
        json.put("seq", seq);
        json.put("data_id", task.id);
        json.put("task_id", task.id);
        json.put("data_type", TASK);
        json.put("data_sub_type", TASK);
        json.put("data_sub_id", task.id);
        json.put("action", action);
        json.put("msg_type", 0);
        json.put("data_content", taskJson(task).put("old_executor_id", oldExecutor).toString());
        json.put("operate_user_id", userId);
        json.put("operate_user_name", user == null ? "" : user.displayName);
        json.put("create_time", now);
        json.put("update_time", now);
        json.put("msg_state", 2);
        json.put("is_deleted", 0);
        json.put("mf_id", mf.id);
        json.put("mf_name", mf.json.path("mf_name").asText(""));
        json.put("mf_is_shared", mf.json.path("is_shared").asInt());
        json.put("mf_is_deleted", mf.json.path("is_deleted").asInt());
        json.put("task_name", task.json.path("task_name").asText(""));
        json.put("control_type", 0);
        json.put("res_id", 0);
        Msg msg = new Msg(seq, task.id, userId, json, new long[0]);
        messages.add(msg);
        markRead(userId, task.id, seq);
        ObjectNode push = publicMsg(msg);
        push.set("task", taskJson(task));
        addPush(executor, push);
    }

    private void pushToMembers(long userId, long mfId, int type, int action, long taskId, long subId) {
        if (mfId == 0) {
            return;
        }
        for (long m : activeMembers(mfId)) {
            if (m != userId) {
                addPush(m, changeNotify(userId, mfId, type, action, taskId, subId));
            }
        }
    }

    private ObjectNode changeNotify(long userId, long mfId, int type, int action, long taskId, long subId) {
        UserInfo user = users.get(userId);
        Rec mf = recs(MANIFEST).get(mfId);
        long now = tick();
        ObjectNode n = MAPPER.createObjectNode();
        n.put("seq", 0);
        n.put("data_id", taskId);
        n.put("task_id", taskId);
        n.put("data_type", type);
        n.put("data_sub_type", type);
        n.put("data_sub_id", subId);
        n.put("action", action);
        n.put("operate_user_id", userId);
        n.put("operate_user_name", user == null ? "" : user.displayName);
        n.put("create_time", now);
        n.put("update_time", now);
        n.put("mf_id", mfId);
        n.put("mf_name", mf == null ? "" : mf.json.path("mf_name").asText(""));
        n.put("control_type", 1);
        n.putArray("update_types").add(type);
        return n;
    }
}
