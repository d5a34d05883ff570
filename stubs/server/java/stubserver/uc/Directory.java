/*
 * Stands in for the account and organisation service of the chat servers: the user table
 * (account, password, profile), the department tree, starred contacts, per-user settings and
 * the login sessions with their message-channel tokens, and the ecosystem partners: outside
 * organisations, each a department tree of its own (parent 0, not below the top department).
 */
package stubserver.uc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all of its state in memory maps, keyed by user id, lower-cased account, department id,
 * session id, message-channel token and access or refresh token, so account lookups ignore case
 * and a session is found by its id or its token until closeSession drops both entries.
 */
final class Directory {
    static final int SITE_ID = 1;
    static final String CUSTOMER_CODE = "ucserver";
    static final int ROOT_DEPT = 1;

    static final class User {
        int id;
        String account;
        String password;
        String displayName;
        String pinyin;
        int deptId = ROOT_DEPT;
        String position = "";
        String email = "";
        String mobile = "";
        String personalSign = "";
        String avatar = "";
        int sex;
        long cardVersion = 1;
        String sdkToken;
        int status = 0;
        /** starred contacts: user id -> time added (ms) */
        final Map<Integer, Long> contacts = new LinkedHashMap<>();
        /** starred contacts removed: user id -> time removed (ms) */
        final Map<Integer, Long> removedContacts = new LinkedHashMap<>();
        final JSONObject settings = defaultSettings();
        final JSONObject confSettings = defaultConfSettings();
        /** profile tags the user still has to fill in (sent as new_tags at login) */
        final JSONArray newTags = new JSONArray();
        /** filled-in profile tags: tag id -> value */
        final Map<Integer, String> tagValues = new LinkedHashMap<>();
        /** login flags: the password must be changed (set by an administrator's reset), days left of it, first login */
        int forceChangePwd;
        int pwdExpiredDays = 90;
        int firstLogin;
        /** 1: the user may browse the ecosystem partners (is_ecology at login, is_ecology_user) */
        int ecology;
        /** client tokens of logins an administrator ended */
        final java.util.Set<String> endedTokens = ConcurrentHashMap.newKeySet();
        /** the code sent to reset a forgotten password, while one is out */
        String resetCode;
        long resetCodeExpires;
    }

    static final class Department {
        int id;
        String name;
        int parentId;
    }

    static final class Session {
        String sessionId;
        int userId;
        int resId;
        String token;
        String cname;
        int clientType;
        long loginTime;
        volatile long lastSeen;
    }

    static final int TOKEN_SECONDS = 7200;

    /** An access token of /user/authorize, for the servers behind this one (task server, cloud disk). */
    static final class AccessToken {
        String accessToken;
        String refreshToken;
        int userId;
        long expires;
    }

    private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, AccessToken> refreshTokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger nextUserId = new AtomicInteger(10001);
    private final AtomicInteger nextDeptId = new AtomicInteger(ROOT_DEPT + 1);
    private final AtomicInteger nextResId = new AtomicInteger(1);
    private final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> byAccount = new ConcurrentHashMap<>();
    private final Map<Integer, Department> departments = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> byToken = new ConcurrentHashMap<>();
    /** the top departments of the ecosystem partners, in the order added */
    private final List<Integer> partners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** the company's contact tags and the values the users hold */
    final Tags tags = new Tags();

    Directory() {
        Department root = new Department();
        root.id = ROOT_DEPT;
        root.name = "ucserver";
        root.parentId = 0;
        departments.put(root.id, root);
    }

    // ---------------------------------------------------------------- users

    synchronized User addUser(String account, String password, String displayName, int deptId) {
        if (byAccount.containsKey(account.toLowerCase())) {
            throw new IllegalArgumentException("account exists: " + account);
        }
        User user = new User();
        user.id = nextUserId.getAndIncrement();
        user.account = account;
        user.password = password;
        user.displayName = displayName;
        user.pinyin = account.toLowerCase();
        user.deptId = departments.containsKey(deptId) ? deptId : ROOT_DEPT;
        user.email = account.contains("@") ? account : account + "@ucserver.local";
        user.sdkToken = randomHex(16);
        users.put(user.id, user);
        byAccount.put(account.toLowerCase(), user);
        return user;
    }

    synchronized Department addDepartment(String name, int parentId) {
        Department dept = new Department();
        dept.id = nextDeptId.getAndIncrement();
        dept.name = name;
        dept.parentId = departments.containsKey(parentId) ? parentId : ROOT_DEPT;
        departments.put(dept.id, dept);
        return dept;
    }

    /** A partner organisation: a top department outside the company's tree. */
    synchronized Department addPartner(String name) {
        Department dept = new Department();
        dept.id = nextDeptId.getAndIncrement();
        dept.name = name;
        dept.parentId = 0;
        departments.put(dept.id, dept);
        partners.add(dept.id);
        return dept;
    }

    List<Department> partners() {
        List<Department> list = new ArrayList<>();
        for (int id : partners) {
            list.add(departments.get(id));
        }
        return list;
    }

    /** Whether the department is a partner or lies below one. */
    boolean inPartner(int deptId) {
        for (Department d = departments.get(deptId); d != null; d = departments.get(d.parentId)) {
            if (partners.contains(d.id)) {
                return true;
            }
        }
        return false;
    }

    User user(int id) {
        return users.get(id);
    }

    User userByAccount(String account) {
        return account == null ? null : byAccount.get(account.toLowerCase());
    }

    List<User> allUsers() {
        List<User> list = new ArrayList<>(users.values());
        list.sort((a, b) -> Integer.compare(a.id, b.id));
        return list;
    }

    Department department(int id) {
        return departments.get(id);
    }

    List<Department> allDepartments() {
        List<Department> list = new ArrayList<>(departments.values());
        list.sort((a, b) -> Integer.compare(a.id, b.id));
        return list;
    }

    List<Department> childDepartments(int parentId) {
        List<Department> list = new ArrayList<>();
        for (Department d : departments.values()) {
            if (d.parentId == parentId && d.id != parentId) {
                list.add(d);
            }
        }
        list.sort((a, b) -> Integer.compare(a.id, b.id));
        return list;
    }

    List<User> staffOf(int deptId) {
        List<User> list = new ArrayList<>();
        for (User u : allUsers()) {
            if (u.deptId == deptId) {
                list.add(u);
            }
        }
        return list;
    }

    /** Every user in the department and the departments below it. */
    List<Integer> allMembersOf(int deptId) {
        List<Integer> ids = new ArrayList<>();
        for (User u : staffOf(deptId)) {
            ids.add(u.id);
        }
        for (Department child : childDepartments(deptId)) {
            ids.addAll(allMembersOf(child.id));
        }
        return ids;
    }

    int staffNumber(int deptId) {
        return allMembersOf(deptId).size();
    }

    // ---------------------------------------------------------------- passwords

    /**
     * Checks a login password: with encrypt=1 the client sends Base64(AES/ECB/PKCS7(password)) with
     * the key SHA-256(account).
     */
    static boolean passwordMatches(User user, String sent, boolean encrypted) {
        if (sent == null) {
            return false;
        }
        String plain = sent;
        if (encrypted) {
            try {
                byte[] key = MessageDigest.getInstance("SHA-256").digest(user.account.getBytes(StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
                byte[] data = Base64.getMimeDecoder().decode(sent.trim());
                plain = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return false;
            }
        }
        return MessageDigest.isEqual(plain.getBytes(StandardCharsets.UTF_8),
                user.password.getBytes(StandardCharsets.UTF_8));
    }

    /** The client's encryption of a password, for self-checks and tests. */
    static String encryptPassword(String account, String password) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    // ---------------------------------------------------------------- sessions

    Session openSession(User user, int clientType) {
        Session s = new Session();
        s.sessionId = randomHex(16);
        s.userId = user.id;
        s.resId = nextResId.getAndIncrement();
        s.token = randomHex(16);
        s.cname = "uc_" + user.id + "_" + s.resId;
        s.clientType = clientType;
        s.loginTime = System.currentTimeMillis();
        s.lastSeen = s.loginTime;
        sessions.put(s.sessionId, s);
        byToken.put(s.token, s);
        return s;
    }

    Session session(String sessionId) {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s != null) {
            s.lastSeen = System.currentTimeMillis();
        }
        return s;
    }

    Session sessionByToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    void closeSession(Session s) {
        sessions.remove(s.sessionId);
        byToken.remove(s.token);
    }

    List<Session> sessionsOf(int userId) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions.values()) {
            if (s.userId == userId) {
                list.add(s);
            }
        }
        return list;
    }

    AccessToken issueAccessToken(User user) {
        AccessToken t = new AccessToken();
        t.accessToken = randomHex(16);
        t.refreshToken = randomHex(16);
        t.userId = user.id;
        t.expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        accessTokens.put(t.accessToken, t);
        refreshTokens.put(t.refreshToken, t);
        return t;
    }

    AccessToken refresh(String refreshToken) {
        AccessToken old = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (old == null) {
            return null;
        }
        accessTokens.remove(old.accessToken);
        return issueAccessToken(users.get(old.userId));
    }

    /** The user of a valid access token, or null. */
    Integer verifyAccessToken(String token) {
        AccessToken t = token == null ? null : accessTokens.get(token);
        return t == null || t.expires < System.currentTimeMillis() ? null : t.userId;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- JSON forms

    /** The profile block of the login reply. */
    JSONObject loginProfile(User u) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("site_id", SITE_ID);
        p.put("customer_code", CUSTOMER_CODE);
        p.put("personal_sign", u.personalSign);
        p.put("user_account", u.account);
        p.put("account_status", 1);
        p.put("card_version", u.cardVersion);
        p.put("display_name", u.displayName);
        p.put("name_pinyin", u.pinyin);
        p.put("user_key", "u" + u.id);
        p.put("department_id", u.deptId);
        Department d = departments.get(u.deptId);
        p.put("department", d == null ? "" : d.name);
        p.put("position", u.position);
        p.put("avatar", u.avatar);
        p.put("last_logout_time", 0);
        p.put("email", u.email);
        p.put("sex", u.sex);
        p.put("mobile", u.mobile);
        p.put("fix_tel", "");
        p.put("is_ldap", 0);
        p.put("is_ecology", u.ecology);
        p.put("pbx_code", "");
        p.put("force_change_pwd", u.forceChangePwd);
        p.put("pwd_expired_days", u.pwdExpiredDays);
        p.put("is_first_login", u.firstLogin);
        p.put("is_allow_change_pwd", 1);
        p.put("status", 1);
        p.put("new_tags", new JSONArray(u.newTags.toString()));
        return p;
    }

    /** A user as the contact parsers read it. */
    JSONObject contactJson(User u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("user_id", u.id);
        o.put("user_account", u.account);
        o.put("display_name", u.displayName);
        o.put("name_pinyin", u.pinyin);
        o.put("position", u.position);
        o.put("department_id", u.deptId);
        Department d = departments.get(u.deptId);
        o.put("department", d == null ? "" : d.name);
        o.put("avatar", u.avatar);
        o.put("card_version", u.cardVersion);
        o.put("personal_sign", u.personalSign);
        o.put("description", "");
        o.put("site_id", SITE_ID);
        o.put("email", u.email);
        o.put("sex", u.sex);
        o.put("mobile", u.mobile);
        o.put("fix_tel", "");
        o.put("leader_id", 0);
        o.put("leader_name", "");
        o.put("colleague_num", Math.max(0, staffOf(u.deptId).size() - 1));
        o.put("is_ldap", 0);
        o.put("is_ecology_user", u.ecology);
        o.put("pbx_code", "");
        o.put("pbx_status", 0);
        o.put("status", u.status);
        o.put("device", u.status == 0 ? 0 : 2);
        o.put("user_tags", tags.userTags(u));
        return o;
    }

    JSONObject departmentJson(Department d) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("org_id", d.id);
        o.put("org_name", d.name);
        o.put("parent_id", d.parentId);
        o.put("staff_number", staffNumber(d.id));
        o.put("is_boss", 0);
        return o;
    }

    private static JSONObject defaultSettings() {
        try {
            JSONObject answer = new JSONObject().put("is_open", 0).put("online", "").put("offline", "")
                    .put("busy", "").put("away", "").put("calling", "").put("access_type", 0);
            JSONObject general = new JSONObject().put("login_notify", 1).put("auto_response", 0)
                    .put("auto_response_message", "").put("dnpush_pconline", 0);
            JSONObject conf = new JSONObject().put("alert_interval_time", 15).put("allow_join_invite", "1");
            return new JSONObject().put("answer_policy", answer).put("general", general).put("conf", conf);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject defaultConfSettings() {
        try {
            return new JSONObject().put("pass_type", 0).put("host_pass", 0).put("attend_pass", 0)
                    .put("relieve_mute", 1).put("share_video", 1).put("chat", 1).put("document", 1)
                    .put("comment", 1).put("turn_page", 1).put("view_user_list", 1).put("share_doc", 1)
                    .put("print", 1).put("monitor", 0).put("security_pass", 0).put("email_lang", 3);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
