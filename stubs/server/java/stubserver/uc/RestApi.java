/*
 * Stands in for the REST side of the chat servers (the "ucc" API under /uccserver/uccapi, the
 * /auth calls, the presence calls and the app-centre /extapi): login and sessions, settings,
 * profiles, the organisation tree, starred contacts, groups and stored messages. Calls without a
 * valid session fail with code 10101, calls it does not know with 10404.
 */
package stubserver.uc;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RestApi implements HttpServerCore.Handler {
    static final String UCC = "/uccserver/uccapi";
    /** where the task server sits behind this one (mount a task server handler here) */
    static final String TASK_PATH = "/taskserver";
    private static final String[] PREFIXES = {UCC, "/presenceserver/presenceapi", "/extapi",
        "/uniform/rs/exchange", "/uniform/rs/room", "/uniform/rs/adin", "/uniform/rs", "/bbsapp", "/upgrade"};

    private static final int CODE_SESSION = 10101;
    private static final int CODE_BAD_PASSWORD = 10128;
    private static final int CODE_BAD_OLD_PASSWORD = 10110;
    private static final int CODE_EMPTY_ACCOUNT = 10134;
    private static final int CODE_BAD_TOKEN = 90001;
    private static final int CODE_TOKEN_INVALID = 90003;
    private static final int CODE_BAD_PARAM = 10100;

    private final Directory directory;
    private final GroupStore groups;
    private final MessageStore store;
    private final MessageChannel channel;
    private final FileStore files;
    private final GroupEvents events;
    /** the group-send assistant's messages */
    final BroadcastAssistant assistant;
    /** the meeting-room manager's records of every user */
    final RoomRecords roomRecords = new RoomRecords();
    /** shared documents of the groups and their comments */
    final GroupDocuments documents = new GroupDocuments();
    /** path prefix -> handler of a server mounted behind this one */
    private final Map<String, HttpHandler> mounts = new ConcurrentHashMap<>();
    final List<String> calls = new CopyOnWriteArrayList<>();
    /** BBS boards (board_id, board_name, category, avatar) */
    final List<JSONObject> bbsBoards = new CopyOnWriteArrayList<>();
    /** BBS feeds (posts and tasks) of every board, newest last */
    final List<JSONObject> bbsFeeds = new CopyOnWriteArrayList<>();
    /** comments on BBS posts (replies carry their root comment's id), oldest first */
    final List<JSONObject> bbsComments = new CopyOnWriteArrayList<>();
    /** BBS sub-task replies saved by /bbsapp/bbstask/reply_save.json, as the client sent them */
    final List<JSONObject> bbsReplies = new CopyOnWriteArrayList<>();
    /** feedback the clients sent through /common/logUpload (the "data" object), oldest first */
    final List<JSONObject> feedbacks = new CopyOnWriteArrayList<>();
    /** the company's welcome (logo) pages, as /extapi/skin/getcustomerinfo hands them out: url, width, height */
    final List<JSONObject> welcomePages = new CopyOnWriteArrayList<>();
    /** the app centre's apps, as /extapi/app/list hands them out */
    final List<JSONObject> apps = new CopyOnWriteArrayList<>();
    /** every user's custom expressions */
    final Expressions expressions = new Expressions();
    /** booked conferences, their notices, reminders and calendar bindings */
    final Conferences conferenceCalls;
    /** files sent to one person */
    final P2pFiles p2pFiles;
    /** the message part of /search/list */
    private final MessageSearch messageSearch;
    /** forgotten-password codes */
    final PasswordReset passwordReset = new PasswordReset();
    /** the states users gave app-centre messages */
    private final OaStatuses oaStatuses = new OaStatuses();
    /** BBS read marks and counts */
    private final BbsStats bbsStats;

    RestApi(Directory directory, GroupStore groups, MessageStore store, MessageChannel channel, FileStore files) {
        this.directory = directory;
        this.groups = groups;
        this.store = store;
        this.channel = channel;
        this.files = files;
        this.events = new GroupEvents(channel, store);
        this.assistant = new BroadcastAssistant(channel);
        this.conferenceCalls = new Conferences(directory, groups, store, channel, conferences, confSummaries,
                confForwards);
        this.p2pFiles = new P2pFiles(channel);
        this.messageSearch = new MessageSearch(store, groups);
        this.bbsStats = new BbsStats(bbsBoards, bbsFeeds, bbsComments);
    }

    void mount(String prefix, HttpHandler handler) {
        String p = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        mounts.put(p.startsWith("/") ? p : "/" + p, handler);
    }

    /** Posts a group notice; a failure there does not fail the call that changed the group. */
    private interface Notice {
        void post() throws Exception;
    }

    private static void notice(Notice notice) {
        try {
            notice.post();
        } catch (Exception e) {
            System.err.println("ucserver: group notice not posted: " + e);
        }
    }

    /** What one call needs: its parameters, the caller's login (if any) and the reply being built. */
    private static final class Call {
        HttpServerCore.Exchange ex;
        String prefix;
        String path;
        Map<String, String> params;
        JSONObject json;
        Directory.Session session;
        Directory.User user;

        String p(String name) {
            String v = params.get(name);
            if (v == null && json != null && json.has(name)) {
                v = json.optString(name);
            }
            return v;
        }

        int i(String name, int def) {
            String v = p(name);
            if (v == null || v.trim().isEmpty()) {
                return def;
            }
            try {
                return (int) Double.parseDouble(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long l(String name, long def) {
            String v = p(name);
            if (v == null || v.trim().isEmpty()) {
                return def;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        JSONObject data() {
            String v = p("data");
            if (v == null) {
                return new JSONObject();
            }
            try {
                return new JSONObject(v);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    @Override
    public void handle(HttpServerCore.Exchange ex) throws IOException {
        String path = ex.path.trim();
        while (path.endsWith("%20")) {
            path = path.substring(0, path.length() - 3);
        }
        calls.add(ex.method + " " + path);
        if ("/stream".equals(path)) {
            channel.serveStream(ex);
            return;
        }
        if ((UCC + "/message/send").equals(path)) {
            channel.serveSend(ex);
            return;
        }
        if (files.handle(ex, path)) {
            return;
        }
        if (path.equals("/upgrade/check")) {
            // this server holds no client packages, so there is never a newer version
            ex.respond(200, "text/plain; charset=utf-8", "needupdate=false".getBytes("UTF-8"));
            return;
        }
        String mounted = null;
        for (String prefix : mounts.keySet()) {
            if ((path.equals(prefix) || path.startsWith(prefix + "/"))
                    && (mounted == null || prefix.length() > mounted.length())) {
                mounted = prefix;
            }
        }
        if (mounted != null) {
            MountedExchange.dispatch(mounts.get(mounted), ex, path.substring(mounted.length()));
            return;
        }
        Call c = new Call();
        c.ex = ex;
        c.prefix = "";
        c.path = path;
        for (String prefix : PREFIXES) {
            if (path.startsWith(prefix + "/")) {
                c.prefix = prefix;
                c.path = path.substring(prefix.length());
                break;
            }
        }
        c.params = ex.params();
        String type = ex.header("content-type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/json") && ex.body.length > 0) {
            try {
                c.json = new JSONObject(ex.bodyText());
            } catch (JSONException e) {
                c.json = new JSONObject();
            }
        }
        try {
            ex.respondJson(route(c).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private JSONObject route(Call c) throws JSONException {
        String path = c.path;
        if (path.equals("/user/login")) {
            return login(c);
        }
        if (path.equals("/auth/sdk/login")) {
            return sdkLogin(c);
        }
        if (path.equals("/user/authorize")) {
            return authorize(c);
        }
        if (path.equals("/user/token")) {
            return refreshToken(c);
        }
        if (path.startsWith("/auth/")) {
            return authMisc(c);
        }

        String sid = c.p("session_id");
        if (sid == null) {
            sid = c.p("sessionId");
        }
        c.session = directory.session(sid);
        c.user = c.session == null ? null : directory.user(c.session.userId);
        if (c.user == null) {
            return reply(CODE_SESSION, "session timeout");
        }
        JSONObject conference = conferenceCalls.handle(c.prefix, path, c.user, c.json);
        if (conference != null) {
            return conference;
        }
        switch (path) {
            case "/user/logout":
                channel.closeOutbox(c.session);
                directory.closeSession(c.session);
                if (directory.sessionsOf(c.user.id).isEmpty()) {
                    c.user.status = 0;
                }
                return ok();
            case "/user/setting":
                return ok(new JSONArray().put(c.user.settings));
            case "/user/settingUpdate":
                merge(c.user.settings, c.data());
                return ok();
            case "/user/confsetting":
                return ok(new JSONArray().put(c.user.confSettings));
            case "/user/confsettingupdate":
                JSONObject confData = c.data();
                merge(c.user.confSettings, confData);
                for (Iterator<String> it = confData.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!(confData.get(k) instanceof JSONObject)) {
                        c.user.confSettings.put(k, confData.get(k));
                    }
                }
                return ok();
            case "/user/miscdata":
                return ok(new JSONObject().put("device_online_status",
                        new JSONObject().put("pc_status", 0).put("mac_status", 0)));
            case "/user/update":
                return updateUser(c);
            case "/user/tagUpdate":
                return tagUpdate(c);
            case "/common/logUpload":
                feedbacks.add(c.data());
                return ok();
            case "/expression/save":
                if (c.p("url") == null || c.p("url").isEmpty()) {
                    return reply(CODE_BAD_PARAM, "url is empty");
                }
                expressions.save(c.user.id, c.p("name"), c.p("desc"), c.p("url"), c.p("thumbnail"), c.i("type", 0));
                return ok();
            case "/expression/list":
                return ok(expressions.list(c.user.id, c.l("timestamp", 0), c.i("type", 0)))
                        .put("timestamp", expressions.tick());
            case "/expression/delete":
                return deleteExpressions(c);
            case "/user/resetPassword":
                return resetPassword(c);
            case "/user/profile":
                return profiles(c);
            case "/user/profilebynumber":
                return profileByNumber(c);
            case "/user/colleague":
                return colleagues(c);
            case "/contact/inclist":
                return contactList(c);
            case "/contact/add":
                return starContact(c, true);
            case "/contact/delete":
                return starContact(c, false);
            case "/contact/relaCheck":
                return ok(new JSONArray().put(new JSONObject().put("is_contact",
                        c.user.contacts.containsKey(c.i("contact_id", 0)) ? 1 : 0)));
            case "/contact/search":
                return searchContacts(c);
            case "/search/list":
                return search(c);
            case "/org/list":
                return orgList(c);
            case "/org/ecology":
                return orgEcology(c);
            case "/org/allMembers":
                return orgAllMembers(c);
            case "/group/all":
                return groupSync(c);
            case "/group/list":
                return groupList(c);
            case "/group/info":
                if (c.i("group_id", 0) <= 0 && groups.byMount(c.i("mount_id", 0)) != null) {
                    return groupInfo(c, groups.byMount(c.i("mount_id", 0)).id);
                }
                return groupInfo(c, c.i("group_id", 0));
            case "/group/create":
                return groupCreate(c);
            case "/group/addMember":
                return groupAddMember(c);
            case "/group/kick":
                return groupKick(c);
            case "/group/quit":
            case "/group/unbind":
                return groupQuit(c);
            case "/group/end":
                return groupEnd(c);
            case "/message/bcassistant/send":
                return groupSend(c);
            case "/message/bcassistant/content":
                return ok(assistant.list(c.user.id, c.l("end_time", 0), c.i("count", 12)));
            case "/message/bcassistant/clear":
                assistant.clear(c.user.id, new JSONArray(c.p("seq_list") == null ? "[]" : c.p("seq_list")));
                return ok();
            case "/record/list":
                return ok(roomRecords.list(c.user.id, c.i("page", 1), c.i("count", 12)));
            case "/record/ackread":
                roomRecords.read(c.user.id, c.json == null ? null : c.json.optJSONArray("recordIdList"));
                return ok();
            case "/record/unread":
                return ok(new JSONObject().put("total", roomRecords.unread(c.user.id)));
            case "/group/meetingSave":
                return documentSave(c);
            case "/group/meeting":
                return documentList(c);
            case "/comments/submit":
                return commentSubmit(c);
            case "/comments/list":
                return ok(documents.comments(c.l("file_id", 0), c.l("start_time", 0), c.l("end_time", 0),
                        c.i("count", 20)));
            case "/group/nameUpdate":
                return groupRename(c);
            case "/group/setTop":
            case "/group/nodisturb":
            case "/group/remind":
            case "/group/setScope":
                return groupMemberSetting(c);
            case "/group/logoUpdate":
            case "/group/transfer":
            case "/group/invitestatus":
            case "/group/watermark":
                return groupSetting(c);
            case "/message/sessions":
                return sessions(c);
            case "/message/offline":
                return offline(c);
            case "/message/contentbyid":
                return contentById(c);
            case "/message/contentbyseq":
                return contentBySeq(c);
            case "/message/unreadusercount":
                return unreadUsers(c, true);
            case "/message/unreaduserlist":
                return unreadUsers(c, false);
            case "/message/statuschangebyid":
                return statusChange(c);
            case "/message/sessiontop":
                return pin(c, true);
            case "/message/sessionuntop":
                return pin(c, false);
            case "/message/heartbeat":
                return ok();
            case "/message/revocation":
                return revocation(c);
            case "/message/atmsglist":
                return atMessages(c);
            case "/message/atmsgdel":
                return atMessagesDelete(c);
            case "/cloud/faq":
                return cloudFaq(c);
            case "/presence/status":
                return presence(c);
            case "/presence/set":
                return presenceSet(c);
            case "/p2p/file/save":
                return p2pFileSave(c);
            case "/p2p/file/list":
                return ok(p2pFiles.list(c.user.id, c.i("to_user_id", 0), c.i("page", 1), c.i("count", 20)));
            case "/p2p/file/info": {
                JSONObject file = p2pFiles.info(c.user.id, c.l("content_id", 0));
                return file == null ? reply(CODE_BAD_PARAM, "no such file") : ok(new JSONArray().put(file));
            }
            case "/p2p/file/delete":
                return p2pFiles.delete(c.user.id, c.l("content_id", 0)) ? ok() : reply(CODE_BAD_PARAM, "no such file");
            case "/group/fileInfo":
                return groupFileInfo(c);
            case "/group/fileDel":
                return groupFileDel(c);
            case "/tag/all":
                return ok(directory.tags.all());
            case "/tag/members":
                return tagMembers(c);
            case "/tag/batchvalue":
                return ok(directory.tags.picked(directory, jsonArray(c.p("data"))));
            case "/contact/tags":
                return contactTags(c);
            case "/group/tagupdate":
                return groupTagUpdate(c);
            case "/phonecontact/upload":
                phoneContacts.put(c.user.id, jsonArray(c.p("data")));
                return ok();
            case "/phonecontact/list":
                return ok(page(phoneContacts.getOrDefault(c.user.id, new JSONArray()), c));
            case "/phonecontact/delete":
                phoneContacts.remove(c.user.id);
                return ok();
            case "/app/list":
                return ok(new JSONArray(apps));
            case "/app/get": {
                JSONArray found = appsOf(new JSONArray().put(c.i("appId", 0)));
                return found.length() == 0 ? reply(CODE_BAD_PARAM, "no such app") : ok(found.get(0));
            }
            case "/app/batchget":
                return ok(appsOf(c.json == null ? null : c.json.optJSONArray("appIds")));
            case "/message/oastatusbyid":
                return ok(oaStatuses.states(c.user.id, jsonArray(c.p("data"))));
            case "/message/oastatuschangebyappid":
                return ok(oaStatuses.change(c.user.id, jsonArray(c.p("data"))));
            case "/message/lastaudioinvite":
                return lastAudioInvite(c);
            case "/call/getUserCallStatus":
                return userCallStatus(c);
            case "/call/changeCallType":
                return changeCallType(c);
            case "/skin/getcustomerinfo":
                return ok(new JSONObject().put("welcomPageImages", new JSONArray(welcomePages)));
            case "/board/new_lists.json":
                return bbsBoardList();
            case "/feed/home.json":
            case "/feed/lists.json":
            case "/bbs/list_by_reader.json":
                return bbsFeedList(c);
            case "/comment/create.json":
                return bbsCommentCreate(c);
            case "/comment/lists.json":
                return bbsCommentList(c);
            case "/bbstask/reply_save.json":
                return bbsReplySave(c);
            case "/stat/total_unread.json": {
                JSONObject unread = bbsStats.totalUnread(c.user.id, c.i("board_id", 0));
                return unread == null ? reply(CODE_BAD_PARAM, "no such board") : ok(unread);
            }
            case "/stat/board_unread.json":
                return ok(bbsStats.boardUnread(c.user.id, ids(c.p("board_ids"))));
            case "/bbs/ackread_batch.json":
                bbsStats.ackRead(c.user.id, c.i("board_id", 0));
                return ok();
            case "/stat/task_todo_count.json":
                return ok(bbsStats.count(c.i("board_id", 0), 0, "task"));
            case "/stat/bbs_comment_count.json":
                return ok(bbsStats.commentCount(c.i("bbs_id", 0)));
            case "/stat/discuss_unhandled.json":
                return ok(bbsStats.discussCounts(c.i("group_id", 0)));
            case "/comment/info.json": {
                JSONObject comment = bbsStats.comment(c.l("comment_id", 0));
                return comment == null ? reply(CODE_BAD_PARAM, "no such comment") : ok(comment);
            }
            case "/comment/destroy.json": {
                JSONObject comment = bbsStats.deleteComment(c.user.id, c.l("id", 0));
                return comment == null ? reply(CODE_BAD_PARAM, "not the caller's comment") : ok(comment);
            }
            case "/bbs/destroy.json":
                return bbsStats.deletePost(c.i("id", 0)) ? ok() : reply(CODE_BAD_PARAM, "no such post");
            case "/ticket/getticket": {
                JSONObject data = c.json == null ? null : c.json.optJSONObject("data");
                return ok(new JSONObject().put("ticket", appTicket(data == null ? 0 : data.optInt("appId"))));
            }
            case "/confsummary/getSummaryListByEventId": {
                JSONArray list = new JSONArray();
                for (JSONObject o : confSummaries) {
                    if (o.optLong("eventId") == c.i("eventId", 0)) {
                        list.put(o);
                    }
                }
                return ok(list);
            }
            case "/conferencepc3/ice2pg":
                return callOut(c);
            case "/conferencepc3/hangupParty": {
                JSONArray ids = c.json == null ? null : c.json.optJSONArray("partyList");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    callOuts.remove(ids.optString(i));
                }
                return ok();
            }
            case "/conference/gnet/client/type":
                return ok(new JSONObject().put("clientType", conferenceClientType));
            case "/call/createCallConference":
            case "/call/joinCallConference":
            case "/call/leaveCallConference":
                return callConference(c);
            default:
                return unknown(c);
        }
    }

    /**
     * Recalls a message of the caller (type 0: the one-to-one conversation with to_user_id, else the
     * group's) by seq: only the sender may, within two minutes (13500 after that); it leaves the store.
     */
    private JSONObject revocation(Call c) throws JSONException {
        int to = c.i("to_user_id", 0);
        long seq = Long.parseLong(c.p("seq") == null ? "0" : c.p("seq").trim());
        MessageStore.Conversation conv = conversationFor(c, c.i("type", TYPE_SINGLE), to);
        if (conv == null) {
            return reply(10400, "no such conversation");
        }
        synchronized (store) {
            for (java.util.Iterator<MessageStore.Stored> it = conv.messages.iterator(); it.hasNext();) {
                MessageStore.Stored m = it.next();
                if (m.seq == seq && m.fromUser == c.user.id) {
                    if (System.currentTimeMillis() - m.timestamp > 120 * 1000) {
                        return reply(13500, "more than 2 minutes");
                    }
                    it.remove();
                    return ok();
                }
            }
        }
        return reply(10400, "no such message");
    }

    /** user id -> seqs of the @-messages the user has removed from the @ list */
    private final Map<Integer, Set<Long>> atRemoved = new ConcurrentHashMap<>();

    /**
     * The messages of a conversation that @ the caller (from others, not removed from the list),
     * newest first, one page of "count" from page 1: {sender, seq}.
     */
    private JSONObject atMessages(Call c) throws JSONException {
        MessageStore.Conversation conv = conversationFor(c, c.i("type", TYPE_SINGLE), c.i("to_user_id", 0));
        JSONArray array = new JSONArray();
        if (conv != null) {
            Set<Long> removed = atRemoved.getOrDefault(c.user.id, new java.util.HashSet<Long>());
            List<MessageStore.Stored> list = new ArrayList<>();
            synchronized (store) {
                for (MessageStore.Stored m : conv.messages) {
                    if (m.fromUser != c.user.id && m.atUserIds.contains(c.user.id) && !removed.contains(m.seq)) {
                        list.add(0, m);
                    }
                }
            }
            int count = Math.max(1, c.i("count", 20));
            int from = (Math.max(1, c.i("page", 1)) - 1) * count;
            for (int i = from; i < Math.min(list.size(), from + count); i++) {
                array.put(new JSONObject().put("sender", list.get(i).fromUser).put("seq", list.get(i).seq));
            }
        }
        return ok(array);
    }

    /** Takes the @-messages with the seqs in "data" off the caller's @ list. */
    private JSONObject atMessagesDelete(Call c) throws JSONException {
        atRemoved.computeIfAbsent(c.user.id, k -> ConcurrentHashMap.newKeySet()).addAll(longs(c.p("data")));
        return ok();
    }

    /**
     * Suggests a conference for a chat text: the text's first line is the subject; no time, place
     * or attendees are read from it.
     */
    private JSONObject cloudFaq(Call c) throws JSONException {
        String question = c.p("question") == null ? "" : c.p("question").trim();
        String subject = question.split("\n", 2)[0];
        JSONObject faq = new JSONObject().put("subject", subject).put("locale", "").put("start_time", 0)
                .put("duration", 0).put("personage", "[]");
        return ok(new JSONArray().put(faq.toString()));
    }

    /** the phones being called into conferences, by party id: billingCode, phone, role, userId */
    final Map<String, JSONObject> callOuts = new ConcurrentHashMap<>();

    /** Calls the given phone into the conference of the billing code; answers with the party id. */
    private JSONObject callOut(Call c) throws JSONException {
        JSONArray parties = c.json == null ? null : c.json.optJSONArray("partyList");
        String billingCode = c.json == null ? "" : c.json.optString("billingCode");
        // a booked conference's billing code is its event id
        boolean known = billingCode.matches("\\d+") && conferences.containsKey(Long.parseLong(billingCode));
        if (!known || parties == null || parties.length() == 0) {
            return reply(50726, "conference not found");
        }
        JSONObject party = parties.getJSONObject(0);
        String partyId = "p" + (callOuts.size() + 1) + "-" + billingCode;
        callOuts.put(partyId, new JSONObject(party.toString()).put("billingCode", billingCode));
        return ok(new JSONObject().put("status", 0).put("callSeq", partyId).put("result", new JSONArray()
                .put(new JSONObject().put("role", party.optString("role")).put("phone", party.optString("phone"))
                        .put("status", 0).put("partyId", partyId).put("userId", party.optInt("userId")))));
    }

    /** the conference forwards received (the request bodies), oldest first */
    final List<JSONObject> confForwards = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** the conferences' summaries (records, documents, recordings), oldest first */
    final List<JSONObject> confSummaries = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** which client joins cloud conferences: 2 the embedded meeting SDK, 1 the separate conference client */
    volatile int conferenceClientType = 2;

    /** the audio/video call conferences, by temporary conference id: user id to temporary user id */
    final Map<Integer, Map<Integer, Integer>> callConferences = new ConcurrentHashMap<>();

    /**
     * Creates a call conference (the creator joins it), joins an existing one or leaves it; the
     * create and join replies carry the conference id, the caller's temporary user id and a join token.
     */
    private JSONObject callConference(Call c) throws JSONException {
        int confId = c.i("tempConferenceId", 0);
        Map<Integer, Integer> members;
        synchronized (callConferences) {
            if (c.path.equals("/call/createCallConference")) {
                confId = openCallConference(c.user.id);
            }
            members = callConferences.get(confId);
            if (members == null) {
                return reply(CODE_BAD_PARAM, "conference not found");
            }
            if (c.path.equals("/call/leaveCallConference")) {
                members.remove(c.user.id);
                return ok();
            }
            members.putIfAbsent(c.user.id, members.size() + 1);
        }
        return ok(new JSONObject().put("tempConferenceId", confId).put("tempUserId", members.get(c.user.id))
                .put("reserveCode", String.valueOf(confId)).put("token", "call-" + confId + "-" + c.user.id));
    }

    /** The apps of the given ids, as /extapi/app/list hands them out. */
    private JSONArray appsOf(JSONArray ids) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (JSONObject app : apps) {
                if (app.optInt("appId") == ids.optInt(i)) {
                    array.put(app);
                }
            }
        }
        return array;
    }

    /** /call/getUserCallStatus: 1 for each user of userList in a call conference, else 0. */
    private JSONObject userCallStatus(Call c) throws JSONException {
        JSONArray users = c.json == null ? null : c.json.optJSONArray("userList");
        JSONArray array = new JSONArray();
        for (int i = 0; users != null && i < users.length(); i++) {
            int id = users.optInt(i);
            boolean inCall = false;
            for (Map<Integer, Integer> members : callConferences.values()) {
                inCall |= members.containsKey(id);
            }
            array.put(new JSONObject().put("userId", id).put("status", inCall ? 1 : 0));
        }
        return ok(array);
    }

    /** the call conferences turned from audio to video */
    final Set<Integer> videoCalls = ConcurrentHashMap.newKeySet();

    /** /call/changeCallType: a member turns the call conference into a video call. */
    private JSONObject changeCallType(Call c) throws JSONException {
        int confId = c.i("tempConferenceId", 0);
        Map<Integer, Integer> members = callConferences.get(confId);
        if (members == null || !members.containsKey(c.user.id)) {
            return reply(CODE_BAD_PARAM, "not in the conference");
        }
        videoCalls.add(confId);
        return ok(new JSONObject().put("tempConferenceId", confId));
    }

    /** /message/lastaudioinvite: the newest call invitation with target_id (a person or a group), or no data. */
    private JSONObject lastAudioInvite(Call c) throws JSONException {
        int target = c.i("target_id", 0);
        MessageStore.Conversation conv = conversationFor(c, TYPE_SINGLE, target);
        if (conv == null) {
            conv = conversationFor(c, TYPE_GROUP, target);
        }
        if (conv == null) {
            return reply(CODE_BAD_PARAM, "target not found");
        }
        for (MessageStore.Stored m : store.range(conv, 0, 0, 0, false)) {
            if (m.appId != com.sellelor.uc.thrift.AppId.AppAudio.getValue()) {
                continue;
            }
            com.sellelor.uc.thrift.UcMessageBody body = new com.sellelor.uc.thrift.UcMessageBody();
            try {
                new org.apache.thrift.TDeserializer(new org.apache.thrift.protocol.TCompactProtocol.Factory())
                        .deserialize(body, m.body);
            } catch (org.apache.thrift.TException e) {
                continue;
            }
            if (body.audioInvite != null && body.audioInvite.confId.matches("\\d+")) {
                int confId = Integer.parseInt(body.audioInvite.confId);
                return ok(new JSONObject().put("conf_id", confId).put("from", m.fromUser).put("to", m.toUser)
                        .put("type", videoCalls.contains(confId) ? 2 : 1));
            }
        }
        return reply(0, "");
    }

    /** A new call conference with its creator in it; returns its id. */
    int openCallConference(int userId) {
        synchronized (callConferences) {
            int confId = 200000 + callConferences.size() + 1;
            Map<Integer, Integer> members = new ConcurrentHashMap<>();
            members.put(userId, 1);
            callConferences.put(confId, members);
            return confId;
        }
    }

    /** the conferences booked through /conferencepc3/CreateReservConference_new, by event id */
    final Map<Long, JSONObject> conferences = new ConcurrentHashMap<>();

    /**
     * A board's feeds, newest first: filtered by board_id, group_id, feed_type, feed_id and keyword (in the
     * feed's text) when given, below max_id when given, at most count of them.
     */
    private JSONObject bbsFeedList(Call c) throws JSONException {
        int boardId = c.i("board_id", 0);
        int groupId = c.i("group_id", 0);
        String type = c.p("feed_type");
        String keyword = c.p("keyword");
        long feedId = c.i("feed_id", 0);
        long maxId = c.i("max_id", 0);
        int count = c.i("count", 20);
        JSONArray list = new JSONArray();
        for (int i = bbsFeeds.size() - 1; i >= 0 && list.length() < count; i--) {
            JSONObject f = bbsFeeds.get(i);
            if ((boardId > 0 && f.optInt("board_id") != boardId)
                    || (groupId > 0 && f.optInt("group_id") != groupId)
                    || (type != null && !type.isEmpty() && !type.equals(f.optString("feed_type")))
                    || (keyword != null && !keyword.isEmpty() && !f.optString("elements").contains(keyword))
                    || (feedId > 0 && f.optLong("feed_id") != feedId)
                    || (maxId > 0 && f.optLong("feed_id") >= maxId)) {
                continue;
            }
            list.put(f);
        }
        return ok(list);
    }

    /** Every board with its newest post (title, bbs_id, created_at) and how many posts it holds. */
    private JSONObject bbsBoardList() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject board : bbsBoards) {
            JSONObject item = new JSONObject(board.toString()).put("unread_count", 0);
            for (JSONObject f : bbsFeeds) {
                if (f.optInt("board_id") == board.getInt("board_id")) {
                    JSONObject data = new JSONObject(f.optString("customizedData", "{}"));
                    item.put("bbs_id", f.optInt("bbs_id")).put("title", data.optString("title"))
                            .put("created_at", data.optLong("created_at"))
                            .put("unread_count", item.getInt("unread_count") + 1);
                }
            }
            list.put(item);
        }
        return ok(list);
    }

    /** Adds a comment (parent_id 0) or a reply to a comment; answers with the stored comment. */
    private JSONObject bbsCommentCreate(Call c) throws JSONException {
        long parentId = c.i("parent_id", 0);
        long rootId = 0;
        int targetUid = 0;
        for (JSONObject o : bbsComments) {
            if (parentId > 0 && o.getLong("id") == parentId) {
                rootId = o.getLong("root_id") > 0 ? o.getLong("root_id") : parentId;
                targetUid = o.getInt("user_id");
            }
        }
        JSONObject comment = new JSONObject().put("id", bbsComments.size() + 1).put("bbs_id", c.i("bbs_id", 0))
                .put("root_id", rootId).put("parent_id", parentId).put("target_uid", targetUid)
                .put("content", c.p("content")).put("is_editor", c.i("is_editor", 0))
                .put("user_id", c.user.id).put("created_at", System.currentTimeMillis());
        bbsComments.add(comment);
        return ok(comment);
    }

    /** A post's comments, newest first, each with its replies. */
    private JSONObject bbsCommentList(Call c) throws JSONException {
        int bbsId = c.i("bbs_id", 0);
        JSONArray list = new JSONArray();
        for (int i = bbsComments.size() - 1; i >= 0; i--) {
            JSONObject o = bbsComments.get(i);
            if (o.getInt("bbs_id") != bbsId || o.getLong("root_id") > 0) {
                continue;
            }
            JSONObject root = new JSONObject(o.toString());
            JSONArray replies = new JSONArray();
            for (JSONObject r : bbsComments) {
                if (r.getLong("root_id") == o.getLong("id")) {
                    replies.put(r);
                }
            }
            list.put(root.put("replies", replies));
        }
        return ok(new JSONObject().put("list", list).put("total_count", list.length()));
    }

    /**
     * Saves one sub-task reply; answers with the sub-task reply id and the saved items, each with
     * its attachment id (items sent with action "delete" are dropped).
     */
    private JSONObject bbsReplySave(Call c) throws JSONException {
        JSONObject sent = c.json == null ? new JSONObject() : c.json;
        bbsReplies.add(sent);
        JSONArray items = sent.optJSONArray("data");
        JSONArray saved = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString());
            if (!"delete".equals(item.optString("action"))) {
                if (!item.has("id")) {
                    item.put("id", "a" + bbsReplies.size() + "-" + i);
                }
                saved.put(item);
            }
        }
        long replyId = sent.optLong("sub_task_reply_id", 0);
        return ok(new JSONObject().put("id", replyId > 0 ? replyId : bbsReplies.size())
                .put("reply_id", sent.optLong("reply_id", 1)).put("data", saved));
    }

    /** the ticket an H5 app's server signs its bridge config with */
    static String appTicket(int appId) {
        return "ticket-" + appId;
    }

    // ---------------------------------------------------------------- envelopes

    private static JSONObject reply(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** /user/tagUpdate: data = [{tag_id, tag_value, ...}]; the values are kept and the tags no longer asked for. */
    private JSONObject tagUpdate(Call c) throws JSONException {
        JSONArray tags = new JSONArray(c.p("data"));
        synchronized (c.user) {
            for (int i = 0; i < tags.length(); i++) {
                int id = tags.getJSONObject(i).getInt("tag_id");
                c.user.tagValues.put(id, tags.getJSONObject(i).optString("tag_value"));
                for (int j = c.user.newTags.length() - 1; j >= 0; j--) {
                    if (c.user.newTags.getJSONObject(j).getInt("tag_id") == id) {
                        c.user.newTags.remove(j);
                    }
                }
            }
        }
        return ok();
    }

    /** Removes the caller's expressions whose indexes "data" lists (a JSON array); 10100 when none is the caller's. */
    private JSONObject deleteExpressions(Call c) throws JSONException {
        JSONArray indexes;
        try {
            indexes = new JSONArray(c.p("data") == null ? "" : c.p("data"));
        } catch (JSONException e) {
            return reply(CODE_BAD_PARAM, "data is not a list of indexes");
        }
        if (expressions.delete(c.user.id, indexes) == 0) {
            return reply(CODE_BAD_PARAM, "no such expression");
        }
        return ok();
    }

    private static JSONObject ok() throws JSONException {
        return ok(new JSONArray());
    }

    private static JSONObject ok(Object data) throws JSONException {
        return reply(0, "").put("data", data).put("timestamp", System.currentTimeMillis());
    }

    /** the code of a call this server has no handler for */
    static final int CODE_UNKNOWN_CALL = 10404;

    /** A call this server does not know fails (10404), and is named on stderr. */
    private static JSONObject unknown(Call c) throws JSONException {
        System.err.println("ucserver: no handler for " + c.prefix + c.path);
        return reply(CODE_UNKNOWN_CALL, "unknown call " + c.path);
    }

    private static void merge(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = from.get(key);
            if (value instanceof JSONObject && into.optJSONObject(key) != null) {
                JSONObject target = into.getJSONObject(key);
                JSONObject src = (JSONObject) value;
                for (Iterator<String> ki = src.keys(); ki.hasNext(); ) {
                    String k = ki.next();
                    target.put(k, src.get(k));
                }
            } else if (value instanceof JSONObject) {
                into.put(key, value);
            }
        }
    }

    private static List<Integer> ids(String text) {
        List<Integer> ids = new ArrayList<>();
        if (text == null) {
            return ids;
        }
        String s = text;
        for (int i = 0; i < 3 && s.contains("%"); i++) {
            try {
                s = URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                break;
            }
        }
        Matcher m = Pattern.compile("\\d+").matcher(s);
        while (m.find()) {
            ids.add(Integer.parseInt(m.group()));
        }
        return ids;
    }

    // ---------------------------------------------------------------- login

    private JSONObject login(Call c) throws JSONException {
        String account = c.p("user_account");
        if (account == null || account.isEmpty() || c.p("password") == null || c.p("password").isEmpty()) {
            return reply(CODE_EMPTY_ACCOUNT, "account or password empty");
        }
        Directory.User user = directory.userByAccount(account);
        if (user == null || !Directory.passwordMatches(user, c.p("password"), "1".equals(c.p("encrypt")))) {
            return reply(CODE_BAD_PASSWORD, "account or password not correct");
        }
        Directory.Session s = directory.openSession(user, c.i("client_type", 2));
        return reply(0, "").put("data", loginData(c, user, s));
    }

    private JSONObject sdkLogin(Call c) throws JSONException {
        String id = c.p("user_id");
        String token = c.p("user_token");
        Directory.User user = directory.userByAccount(id);
        if (user == null && id != null && id.matches("\\d+")) {
            user = directory.user(Integer.parseInt(id));
        }
        if (user != null && token != null && user.endedTokens.contains(token)) {
            // the token of a login that was ended or replaced
            return reply(CODE_TOKEN_INVALID, "user token no longer valid");
        }
        if (user == null || token == null || !token.equals(user.sdkToken)) {
            return reply(CODE_BAD_TOKEN, "user token not valid");
        }
        Directory.Session s = directory.openSession(user, c.i("client_type", 2));
        return reply(0, "").put("data", loginData(c, user, s));
    }

    /** Every address the client reads from a login reply points back at this server. */
    private JSONObject loginData(Call c, Directory.User user, Directory.Session s) throws JSONException {
        String host = c.ex.baseUrl().replaceFirst("^https?://", "");
        String base = "https://" + host;
        JSONObject ucas = new JSONObject().put("token", s.token).put("cname", s.cname).put("domain", base)
                .put("ip", base);
        JSONObject d = new JSONObject();
        d.put("user_id", user.id);
        d.put("session_id", s.sessionId);
        d.put("res_id", s.resId);
        d.put("cluster_url", base);
        d.put("ucas_https", ucas);
        d.put("ucas", new JSONObject(ucas.toString()));
        d.put("fs", new JSONObject().put("domain", base));
        d.put("fs_config", new JSONObject().put("domain", base).put("onPremMode", 1).toString());
        d.put("relayserver", new JSONObject().put("domain", base));
        d.put("emojiserver", new JSONObject().put("domain", base + "/emoji"));
        d.put("upgradeserver", new JSONObject().put("upgradeserver_url", base + "/upgrade/check")
                .put("package_info_url", base + "/upgrade/packinfo")
                .put("package_download_url", base + "/upgrade/download"));
        d.put("todotaskserver", new JSONObject().put("domain", base + TASK_PATH));
        d.put("bbs_config", new JSONObject().put("http_domain", "http://" + host + "/bbsapp")
                .put("https_domain", base + "/bbsapp"));
        d.put("push", new JSONObject().put("domain", host));
        JSONArray visible = new JSONArray();
        for (String v : new String[] {"im", "calendar", "conf", "call", "app_center", "app_moments", "scan",
            "cloud_disk", "cloud_meeting", "meeting_room", "external_contacts_in_meeting", "document",
            "bbs_task_receive", "todotask", "forward_conf_call", "trip_reminder", "broadcast_station", "chat",
            "hardware_video", "hardware_box", "lync"}) {
            visible.put(v);
        }
        d.put("site_config", new JSONObject().put("cloud_disk_type", 2).put("visable", visible)
                .put("is_allow_change_pwd", 1).put("is_use_suffix", 0).put("login_name_suffix", "")
                .put("pbx_status", 0));
        d.put("hardware_video_ip_list", new JSONArray());
        d.put("meetingmanager", new JSONObject().put("role", 0).put("mobileUrl", base + "/meetingmanager"));
        d.put("group_config", new JSONObject().put("default", new JSONObject().put("group_count", 500)
                .put("member_count", 500).put("small_member_count", 100)));
        d.put("pbx", new JSONObject().put("developerKey", "").put("token", "").toString());
        d.put("profile", directory.loginProfile(user));
        d.put("app_config", new JSONArray().put(new JSONObject().put("app_id", UcServer.TODO_APP_ID).put("app_name", UcServer.TODO_APP_NAME)));
        d.put("download_boot_page", base + "/boot");
        return d;
    }

    /** /user/authorize: grant_type "password" (account + password) or "token" (user id + sdk token); data = [token]. */
    private JSONObject authorize(Call c) throws JSONException {
        Directory.User user;
        if ("token".equals(c.p("grant_type"))) {
            String id = c.p("user_account");
            user = id != null && id.matches("\\d+") ? directory.user(Integer.parseInt(id)) : directory.userByAccount(id);
            if (user == null || !String.valueOf(user.sdkToken).equals(c.p("password"))) {
                return reply(CODE_BAD_TOKEN, "user token not valid");
            }
        } else {
            user = directory.userByAccount(c.p("user_account"));
            if (user == null || !Directory.passwordMatches(user, c.p("password"), "1".equals(c.p("encrypt")))) {
                return reply(CODE_BAD_PASSWORD, "account or password not correct");
            }
        }
        return ok(new JSONArray().put(tokenJson(directory.issueAccessToken(user))));
    }

    private JSONObject refreshToken(Call c) throws JSONException {
        Directory.AccessToken token = directory.refresh(c.p("refresh_token"));
        if (token == null) {
            return reply(CODE_BAD_TOKEN, "refresh token not valid");
        }
        return ok(new JSONArray().put(tokenJson(token)));
    }

    private static JSONObject tokenJson(Directory.AccessToken t) throws JSONException {
        return new JSONObject().put("access_token", t.accessToken).put("token_type", "bearer")
                .put("refresh_token", t.refreshToken).put("expires_in", Directory.TOKEN_SECONDS).put("scope", "all");
    }

    /** /auth/accountVerify, /auth/lookUp ...: only known accounts pass. */
    private JSONObject authMisc(Call c) throws JSONException {
        Directory.User user = directory.userByAccount(c.p("user_account"));
        if (user == null) {
            return reply(c.path.equals("/auth/accountVerify") ? PasswordReset.CODE_NO_ACCOUNT : CODE_BAD_PASSWORD,
                    "account not found");
        }
        if (c.path.equals("/auth/lookUp")) {
            String host = c.ex.baseUrl().replaceFirst("^https?://", "");
            return ok(new JSONArray().put(new JSONObject().put("customer_code", Directory.CUSTOMER_CODE)
                    .put("uc_cluster_url", "https://" + host).put("ip", "https://" + host)
                    .put("site_id", Directory.SITE_ID).put("site_url", host)));
        }
        if (c.path.equals("/auth/accountVerify")) {
            passwordReset.issue(user);
            return ok(new JSONArray().put(new JSONObject().put("mobile", user.mobile).put("email", user.email)));
        }
        if (c.path.equals("/auth/codeVerify")) {
            if ("1".equals(c.p("resend"))) {
                passwordReset.issue(user);
                return ok();
            }
            int result = passwordReset.check(user, c.p("mobile_code"));
            return result == 0 ? ok() : reply(result, "code not valid");
        }
        if (c.path.equals("/auth/forgetPassword")) {
            String next = plainPassword(user, c.p("new_password"));
            String again = plainPassword(user, c.p("confirm_password"));
            if (next == null || next.isEmpty() || (again != null && !again.equals(next))) {
                return reply(CODE_BAD_PARAM, "new password not valid");
            }
            int result = passwordReset.reset(user, c.p("mobile_code"), next);
            return result == 0 ? ok() : reply(result, "code not valid");
        }
        return unknown(c);
    }

    // ---------------------------------------------------------------- user

    private JSONObject updateUser(Call c) throws JSONException {
        JSONObject data = c.data();
        Directory.User u = c.user;
        if (data.has("mobile")) {
            u.mobile = data.optString("mobile");
        }
        if (data.has("email")) {
            u.email = data.optString("email");
        }
        if (data.has("avatar")) {
            u.avatar = data.optString("avatar");
        }
        if (data.has("personal_sign")) {
            u.personalSign = data.optString("personal_sign");
        }
        if (data.has("position")) {
            u.position = data.optString("position");
        }
        if (data.has("display_name")) {
            u.displayName = data.optString("display_name");
        }
        u.cardVersion++;
        return ok();
    }

    private JSONObject resetPassword(Call c) throws JSONException {
        Directory.User u = c.user;
        String old = c.p("old_password");
        if (!Directory.passwordMatches(u, old, true) && !Directory.passwordMatches(u, old, false)) {
            return reply(CODE_BAD_OLD_PASSWORD, "old password not correct");
        }
        String next = plainPassword(u, c.p("new_password"));
        String again = plainPassword(u, c.p("confirm_password"));
        if (next == null || next.isEmpty() || (again != null && !again.equals(next))) {
            return reply(CODE_BAD_PARAM, "new password not valid");
        }
        u.password = next;
        u.forceChangePwd = 0;
        u.firstLogin = 0;
        u.pwdExpiredDays = 90;
        return ok();
    }

    private static String plainPassword(Directory.User u, String sent) {
        if (sent == null) {
            return null;
        }
        // decrypts with the client's key when the text is its encryption, else takes it as typed
        try {
            byte[] key = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(u.account.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(java.util.Base64.getMimeDecoder().decode(sent.trim())),
                    java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return sent;
        }
    }

    private JSONObject profiles(Call c) throws JSONException {
        JSONArray array = new JSONArray();
        for (int id : ids(c.p("user_ids"))) {
            Directory.User u = directory.user(id);
            if (u != null) {
                array.put(directory.contactJson(u));
            }
        }
        return ok(array);
    }

    private JSONObject profileByNumber(Call c) throws JSONException {
        String number = c.p("number");
        JSONArray array = new JSONArray();
        for (Directory.User u : directory.allUsers()) {
            if (number != null && !number.isEmpty() && number.equals(u.mobile)) {
                array.put(directory.contactJson(u));
            }
        }
        return ok(array);
    }

    private JSONObject colleagues(Call c) throws JSONException {
        Directory.User target = directory.user(c.i("target_user_id", c.user.id));
        if (target == null) {
            target = c.user;
        }
        JSONArray array = new JSONArray();
        int n = 0;
        for (Directory.User u : directory.staffOf(target.deptId)) {
            if (u.id != target.id) {
                array.put(directory.contactJson(u));
                n++;
            }
        }
        return ok(new JSONObject().put("colleague_count", n).put("colleague", page(array, c)));
    }

    private static JSONArray page(JSONArray all, Call c) throws JSONException {
        int count = c.i("count", 0);
        if (count <= 0) {
            return all;
        }
        int page = Math.max(1, c.i("page", 1));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * count; i < all.length() && i < page * count; i++) {
            out.put(all.get(i));
        }
        return out;
    }

    // ---------------------------------------------------------------- contacts and organisation

    private JSONObject contactList(Call c) throws JSONException {
        long since = c.l("last_contact_time", 0);
        JSONArray array = new JSONArray();
        synchronized (c.user) {
            for (Map.Entry<Integer, Long> e : c.user.contacts.entrySet()) {
                Directory.User u = directory.user(e.getKey());
                if (u != null && e.getValue() > since) {
                    array.put(directory.contactJson(u).put("is_delete", 0).put("add_time", e.getValue()));
                }
            }
            if (since > 0) {
                for (Map.Entry<Integer, Long> e : c.user.removedContacts.entrySet()) {
                    Directory.User u = directory.user(e.getKey());
                    if (u != null && e.getValue() > since) {
                        array.put(directory.contactJson(u).put("is_delete", 1).put("add_time", e.getValue()));
                    }
                }
            }
        }
        return ok(page(array, c));
    }

    private JSONObject starContact(Call c, boolean add) throws JSONException {
        int id = c.i("contact_id", 0);
        if (directory.user(id) == null) {
            return reply(CODE_BAD_PARAM, "contact not found");
        }
        long now = System.currentTimeMillis();
        synchronized (c.user) {
            if (add) {
                c.user.contacts.put(id, now);
                c.user.removedContacts.remove(id);
            } else if (c.user.contacts.remove(id) != null) {
                c.user.removedContacts.put(id, now);
            }
        }
        return ok();
    }

    private JSONObject searchContacts(Call c) throws JSONException {
        String q = c.p("query") == null ? "" : c.p("query").toLowerCase(Locale.ROOT);
        JSONArray array = new JSONArray();
        for (Directory.User u : directory.allUsers()) {
            if (!q.isEmpty() && (u.account.toLowerCase(Locale.ROOT).contains(q)
                    || u.displayName.toLowerCase(Locale.ROOT).contains(q) || u.pinyin.contains(q))) {
                array.put(directory.contactJson(u));
            }
        }
        return ok(page(array, c));
    }

    /**
     * /search/list: people, groups and departments whose names hold the query, and the caller's text
     * messages holding it (per conversation, or those of one conversation for scope 31).
     */
    private JSONObject search(Call c) throws JSONException {
        String q = c.p("query") == null ? "" : c.p("query").toLowerCase(Locale.ROOT);
        JSONArray users = new JSONArray();
        JSONArray discussions = new JSONArray();
        JSONArray multiChats = new JSONArray();
        JSONArray cloudGroups = new JSONArray();
        JSONArray orgs = new JSONArray();
        List<Integer> scopes = ids(c.p("scope"));
        JSONArray msgs = new JSONArray();
        JSONArray inConversation = new JSONArray();
        if (!q.isEmpty() && scopes.contains(3)) {
            msgs = messageSearch.conversations(c.user.id, q);
        }
        if (!q.isEmpty() && scopes.contains(31)) {
            inConversation = messageSearch.inConversation(c.user.id, c.i("to_user_id", 0), c.p("group_type") != null,
                    q, c.i("page", 1), c.i("count", 20));
        }
        if (!q.isEmpty()) {
            for (Directory.User u : directory.allUsers()) {
                if (u.account.toLowerCase(Locale.ROOT).contains(q) || u.displayName.toLowerCase(Locale.ROOT).contains(q)
                        || u.pinyin.contains(q)) {
                    users.put(directory.contactJson(u));
                }
            }
            for (GroupStore.Group g : groups.groupsOf(c.user.id, true)) {
                if (g.name.toLowerCase(Locale.ROOT).contains(q)) {
                    JSONObject o = groups.toJson(g).put("group_type", g.isDisplay);
                    (g.isDisplay == 2 ? multiChats : g.isDisplay == 3 ? cloudGroups : discussions).put(o);
                }
            }
            for (Directory.Department d : directory.allDepartments()) {
                if (d.name.toLowerCase(Locale.ROOT).contains(q)) {
                    orgs.put(new JSONObject().put("org_id", d.id).put("org_name", d.name));
                }
            }
        }
        JSONObject container = new JSONObject().put("user", page(users, c)).put("group", discussions)
                .put("group_chat", multiChats).put("cloud_group", cloudGroups).put("org", orgs)
                .put("msg", msgs).put("conf", new JSONArray()).put("p2p_group_msg", inConversation)
                .put("cloud_disk_user", new JSONArray()).put("todo_task_user", new JSONArray())
                .put("broadcast", new JSONArray()).put("bbs", new JSONArray());
        int total = users.length() + discussions.length() + multiChats.length() + cloudGroups.length() + orgs.length()
                + msgs.length() + inConversation.length();
        return ok(new JSONArray().put(container)).put("total_count", total);
    }

    private JSONObject orgList(Call c) throws JSONException {
        Directory.Department dept = directory.department(c.i("org_id", Directory.ROOT_DEPT));
        if (dept == null) {
            dept = directory.department(Directory.ROOT_DEPT);
        }
        JSONObject o = directory.departmentJson(dept);
        JSONArray staffs = new JSONArray();
        for (Directory.User u : directory.staffOf(dept.id)) {
            staffs.put(directory.contactJson(u));
        }
        JSONArray depts = new JSONArray();
        for (Directory.Department child : directory.childDepartments(dept.id)) {
            depts.put(directory.departmentJson(child));
        }
        o.put("staffs", staffs);
        o.put("depts", depts);
        return ok(new JSONArray().put(o));
    }

    /**
     * /org/ecology: org_id 0 lists the ecosystem partners (staff_number: all their staff); a
     * partner's department lists its staff, then its departments, count to a page.
     */
    private JSONObject orgEcology(Call c) throws JSONException {
        int orgId = c.i("org_id", 0);
        if (orgId == 0) {
            JSONArray depts = new JSONArray();
            int total = 0;
            for (Directory.Department p : directory.partners()) {
                depts.put(directory.departmentJson(p));
                total += directory.staffNumber(p.id);
            }
            return ok(new JSONArray().put(new JSONObject().put("org_id", 0).put("org_name", "")
                    .put("parent_id", 0).put("staff_number", total).put("staffs", new JSONArray()).put("depts", depts)));
        }
        if (!directory.inPartner(orgId)) {
            return reply(CODE_BAD_PARAM, "not an ecosystem organisation");
        }
        Directory.Department dept = directory.department(orgId);
        List<Object> rows = new ArrayList<>(directory.staffOf(dept.id));
        rows.addAll(directory.childDepartments(dept.id));
        int count = Math.max(1, c.i("count", 20));
        int from = Math.max(0, (c.i("page", 1) - 1) * count);
        JSONArray staffs = new JSONArray();
        JSONArray depts = new JSONArray();
        for (Object row : rows.subList(Math.min(from, rows.size()), Math.min(from + count, rows.size()))) {
            if (row instanceof Directory.User) {
                staffs.put(directory.contactJson((Directory.User) row));
            } else {
                depts.put(directory.departmentJson((Directory.Department) row));
            }
        }
        return ok(new JSONArray().put(directory.departmentJson(dept).put("staffs", staffs).put("depts", depts)));
    }

    private JSONObject orgAllMembers(Call c) throws JSONException {
        List<Integer> members = directory.allMembersOf(c.i("org_id", Directory.ROOT_DEPT));
        int limit = c.i("limit_count", 0);
        if (limit > 0 && members.size() > limit) {
            members = members.subList(0, limit);
        }
        return ok(new JSONArray().put(new JSONObject().put("member_ids", new JSONArray(members))));
    }

    private JSONObject presence(Call c) throws JSONException {
        JSONArray array = new JSONArray();
        // a subscription answers with the current status of the newly subscribed users
        List<Integer> users = ids(c.p("getusers"));
        users.addAll(ids(c.p("subusers")));
        for (int id : users) {
            Directory.User u = directory.user(id);
            if (u != null) {
                array.put(new JSONObject().put("user_id", id).put("status",
                        u.status > 1 ? u.status : channel.isOnline(id) || u.status != 0 ? 1 : 8));
            }
        }
        return ok(array);
    }

    /** /presence/set: the status (a PresenceType, 1 online ... 8 offline) the others see from now on. */
    private JSONObject presenceSet(Call c) throws JSONException {
        int status = c.i("status", 0);
        if (status < 1 || status > 8) {
            return reply(CODE_BAD_PARAM, "status not valid");
        }
        c.user.status = status;
        return ok();
    }

    /** /p2p/file/save: keeps the file sent to to_user_id and sends it as a message. */
    private JSONObject p2pFileSave(Call c) throws JSONException {
        if (directory.user(c.i("to_user_id", 0)) == null) {
            return reply(CODE_BAD_PARAM, "receiver not found");
        }
        try {
            JSONObject file = p2pFiles.save(c.user.id, c.user.displayName, c.i("to_user_id", 0), c.i("op_type", 0),
                    c.data());
            return file == null ? reply(CODE_BAD_PARAM, "not sent") : ok(file);
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            return reply(CODE_BAD_PARAM, "not sent: " + e);
        }
    }

    private static JSONArray jsonArray(String text) {
        try {
            return new JSONArray(text == null ? "[]" : text);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** /tag/members: the users holding, for each tag of "data", one of the picked values. */
    private JSONObject tagMembers(Call c) throws JSONException {
        JSONArray filter = jsonArray(c.p("data"));
        JSONArray array = new JSONArray();
        for (Directory.User u : directory.allUsers()) {
            if (filter.length() > 0 && directory.tags.matches(directory, u, filter)) {
                array.put(directory.contactJson(u));
            }
        }
        return ok(array);
    }

    /** each user's uploaded phone address book */
    private final Map<Integer, JSONArray> phoneContacts = new ConcurrentHashMap<>();

    /**
     * /group/tagupdate: the group's tag filter (data) and the members it brings in (member_info, and
     * the users holding the filter's tags, as tag members).
     */
    private JSONObject groupTagUpdate(Call c) throws JSONException {
        GroupStore.Group g = memberGroup(c, c.i("group_id", 0));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        if (c.p("data") != null) {
            g.tagInfo = jsonArray(c.p("data")).toString();
        }
        List<Integer> ids = new ArrayList<>();
        List<Integer> admins = new ArrayList<>();
        members(new JSONObject().put("member", jsonArray(c.p("member_info"))), ids, admins);
        ids.removeIf(id -> directory.user(id) == null || g.isJoined(id));
        groups.addMembers(g, ids, admins);
        List<Integer> tagged = new ArrayList<>();
        JSONArray filter = jsonArray(c.p("data"));
        for (Directory.User u : directory.allUsers()) {
            if (filter.length() > 0 && !g.isJoined(u.id) && directory.tags.matches(directory, u, filter)) {
                tagged.add(u.id);
            }
        }
        groups.addMembers(g, tagged, null);
        synchronized (groups) {
            for (int id : tagged) {
                g.members.get(id).memberStatus = 2;
            }
        }
        ids.addAll(tagged);
        groups.touch(g);
        final int operator = c.user.id;
        if (!ids.isEmpty()) {
            notice(() -> events.membersAdded(g, operator, ids));
        }
        return ok(groupArray(g));
    }

    /** /contact/tags: the tags of the users in contact_ids. */
    private JSONObject contactTags(Call c) throws JSONException {
        JSONArray array = new JSONArray();
        for (int id : ids(c.p("contact_ids"))) {
            Directory.User u = directory.user(id);
            JSONArray tags = u == null ? new JSONArray() : directory.tags.userTags(u);
            for (int i = 0; i < tags.length(); i++) {
                array.put(tags.get(i));
            }
        }
        return ok(array);
    }

    // ---------------------------------------------------------------- groups

    private JSONArray groupArray(GroupStore.Group g) throws JSONException {
        return new JSONArray().put(groups.toJson(g));
    }

    private JSONObject groupSync(Call c) throws JSONException {
        long since = c.l("last_group_time", 0);
        JSONArray array = new JSONArray();
        long newest = since;
        for (GroupStore.Group g : groups.groupsOf(c.user.id, since <= 0)) {
            if (g.modified > since) {
                array.put(groups.toJson(g));
                newest = Math.max(newest, g.modified);
            }
        }
        return ok(page(array, c)).put("timestamp", Math.max(newest, System.currentTimeMillis()));
    }

    private JSONObject groupList(Call c) throws JSONException {
        JSONArray array = new JSONArray();
        for (GroupStore.Group g : groups.groupsOf(c.user.id, true)) {
            array.put(groups.toJson(g));
        }
        return ok(page(array, c));
    }

    private JSONObject groupInfo(Call c, int id) throws JSONException {
        GroupStore.Group g = groups.get(id);
        if (g == null || !g.members.containsKey(c.user.id)) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        return ok(groupArray(g));
    }

    private static void members(JSONObject data, List<Integer> ids, List<Integer> admins) {
        JSONArray array = data.optJSONArray("member");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject m = array.optJSONObject(i);
            if (m != null && m.optInt("user_id") > 0) {
                ids.add(m.optInt("user_id"));
                if (m.optInt("is_admin") == 1) {
                    admins.add(m.optInt("user_id"));
                }
            }
        }
    }

    private JSONObject groupCreate(Call c) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        List<Integer> admins = new ArrayList<>();
        members(c.data(), ids, admins);
        ids.removeIf(id -> directory.user(id) == null);
        GroupStore.Group g = groups.create(c.user.id, c.p("group_name"), c.i("name_flag", 0),
                c.i("is_display", 1), c.i("group_status", 0), c.p("logo_url"), ids, admins);
        String tags = c.p("tag_data");
        if (tags != null && tags.trim().startsWith("[")) {
            g.tagInfo = tags;
        }
        JSONObject library = null;
        try {
            library = c.p("cloud_library_info") == null ? null : new JSONObject(c.p("cloud_library_info"));
        } catch (JSONException ignored) {
        }
        if (library != null) {
            g.mountId = library.optInt("mount_id");
        }
        store.group(g.id);
        final GroupStore.Group created = g;
        final int operator = c.user.id;
        notice(() -> events.created(created, operator));
        return ok(groupArray(g));
    }

    private GroupStore.Group memberGroup(Call c, int id) {
        GroupStore.Group g = groups.get(id);
        return g != null && g.isJoined(c.user.id) ? g : null;
    }

    private JSONObject groupAddMember(Call c) throws JSONException {
        JSONObject data = c.data();
        GroupStore.Group g = memberGroup(c, data.optInt("group_id", c.i("group_id", 0)));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        if (g.onlyAdminInvite == 1 && g.adminId != c.user.id) {
            return reply(CODE_BAD_PARAM, "only the owner may invite");
        }
        List<Integer> ids = new ArrayList<>();
        List<Integer> admins = new ArrayList<>();
        members(data, ids, admins);
        ids.removeIf(id -> directory.user(id) == null || g.isJoined(id));
        groups.addMembers(g, ids, admins);
        final int operator = c.user.id;
        if (!ids.isEmpty()) {
            notice(() -> events.membersAdded(g, operator, ids));
        }
        return ok(groupArray(g));
    }

    private JSONObject groupKick(Call c) throws JSONException {
        GroupStore.Group g = memberGroup(c, c.i("group_id", 0));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        if (g.adminId != c.user.id) {
            return reply(CODE_BAD_PARAM, "only the owner may remove members");
        }
        List<Integer> ids = ids(c.data().optJSONArray("member_ids") == null ? c.p("member_ids")
                : c.data().optJSONArray("member_ids").toString());
        ids.remove(Integer.valueOf(c.user.id));
        ids.removeIf(id -> !g.isJoined(id));
        groups.removeMembers(g, ids);
        final int operator = c.user.id;
        if (!ids.isEmpty()) {
            notice(() -> events.membersRemoved(g, operator, ids));
        }
        return ok();
    }

    private JSONObject groupQuit(Call c) throws JSONException {
        GroupStore.Group g = memberGroup(c, c.i("group_id", 0));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        groups.removeMembers(g, Arrays.asList(c.user.id));
        if (g.adminId == c.user.id && !g.joinedIds().isEmpty()) {
            g.adminId = g.joinedIds().iterator().next();
        }
        final int member = c.user.id;
        notice(() -> events.memberLeft(g, member));
        return ok();
    }

    private JSONObject groupSend(Call c) throws JSONException {
        List<Integer> to = new ArrayList<>();
        JSONArray ids = new JSONObject(c.p("to") == null ? "{}" : c.p("to")).optJSONArray("toprivate_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (directory.user(ids.optInt(i)) != null) {
                to.add(ids.optInt(i));
            }
        }
        try {
            return assistant.send(c.user.id, c.i("local_id", 0), to,
                    new JSONObject(c.p("message") == null ? "{}" : c.p("message")))
                    ? ok() : reply(CODE_BAD_PARAM, "no text or no receiver");
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            return reply(CODE_BAD_PARAM, "not sent: " + e);
        }
    }

    private JSONObject documentSave(Call c) throws JSONException {
        GroupStore.Group g = memberGroup(c, c.i("group_id", 0));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        return ok(documents.save(g.id, c.i("content_type", 0), c.data(), c.user.id, c.user.displayName));
    }

    private JSONObject documentList(Call c) throws JSONException {
        GroupStore.Group g = memberGroup(c, c.i("group_id", 0));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        return ok(documents.list(g.id, c.i("page", 1), c.i("count", 12)));
    }

    private JSONObject commentSubmit(Call c) throws JSONException {
        JSONObject data = c.data();
        long fileId = data.optLong("file_id", c.l("file_id", 0));
        if (memberGroup(c, documents.groupOf(fileId)) == null) {
            return reply(CODE_BAD_PARAM, "no such document in the caller's groups");
        }
        String content;
        try {
            content = java.net.URLDecoder.decode(data.optString("content"), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            content = data.optString("content");
        }
        JSONObject comment = documents.comment(fileId, data.optInt("content_type"), c.user.id,
                c.user.displayName, content);
        return ok(new JSONArray().put(comment));
    }

    /** /group/fileInfo: a document of the caller's groups, by file_id or by cloud_file_info (mount_id, hash_code). */
    private JSONObject groupFileInfo(Call c) throws JSONException {
        long fileId = c.l("file_id", 0);
        if (fileId <= 0 && c.p("cloud_file_info") != null) {
            String text = c.p("cloud_file_info");
            try {
                text = text.trim().startsWith("%") ? URLDecoder.decode(text, "UTF-8") : text;
                JSONObject key = new JSONObject(text);
                fileId = documents.find(key.optInt("mount_id"), key.optString("hash_code"), key.optInt("group_id"));
            } catch (java.io.UnsupportedEncodingException | JSONException e) {
                return reply(CODE_BAD_PARAM, "cloud_file_info not valid");
            }
        }
        JSONObject doc = documents.info(fileId);
        if (doc == null || memberGroup(c, doc.getInt("group_id")) == null) {
            return reply(CODE_BAD_PARAM, "no such document in the caller's groups");
        }
        return ok(new JSONArray().put(doc));
    }

    /** /group/fileDel: the uploader or the group's owner takes a document away. */
    private JSONObject groupFileDel(Call c) throws JSONException {
        JSONObject doc = documents.info(c.l("file_id", 0));
        GroupStore.Group g = memberGroup(c, c.i("group_id", 0));
        if (doc == null || g == null || doc.getInt("group_id") != g.id) {
            return reply(CODE_BAD_PARAM, "no such document in the group");
        }
        if (doc.getInt("user_id") != c.user.id && g.adminId != c.user.id) {
            return reply(CODE_BAD_PARAM, "only the uploader or the owner may delete");
        }
        documents.delete(doc.getLong("id"));
        return ok();
    }

    private JSONObject groupEnd(Call c) throws JSONException {
        GroupStore.Group g = memberGroup(c, c.i("group_id", 0));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        if (g.adminId != c.user.id) {
            return reply(CODE_BAD_PARAM, "only the owner may end the group");
        }
        g.status |= 1;
        groups.touch(g);
        final int operator = c.user.id;
        notice(() -> events.closed(g, operator));
        return ok();
    }

    private JSONObject groupRename(Call c) throws JSONException {
        JSONObject data = c.data();
        GroupStore.Group g = memberGroup(c, data.optInt("group_id", c.i("group_id", 0)));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        String name = data.optString("group_name", c.p("group_name"));
        if (name != null && !name.isEmpty()) {
            g.name = name;
            g.pinyin = name.toLowerCase(Locale.ROOT);
            g.nameFlag = 1;
            final int operator = c.user.id;
            notice(() -> events.renamed(g, operator));
        }
        groups.touch(g);
        return ok(groupArray(g));
    }

    /** A member's own setting for the group. */
    private JSONObject groupMemberSetting(Call c) throws JSONException {
        GroupStore.Group g = memberGroup(c, c.i("group_id", 0));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        GroupStore.Member m = g.members.get(c.user.id);
        switch (c.path) {
            case "/group/setTop":
                m.isTop = c.i("is_top", 0);
                break;
            case "/group/nodisturb":
                m.isDisturb = c.i("type", 0);
                break;
            case "/group/remind":
                m.rule = c.i("rule", m.rule);
                m.remindTime = c.i("remindtime", m.remindTime);
                m.remind = c.i("type", m.remind);
                break;
            default:
                m.displayScope = c.i("display_scope", 0);
                break;
        }
        groups.touch(g);
        return ok();
    }

    /** A setting of the whole group; all but the logo are the owner's. */
    private JSONObject groupSetting(Call c) throws JSONException {
        GroupStore.Group g = memberGroup(c, c.i("group_id", 0));
        if (g == null) {
            return reply(MessageChannel.CODE_GROUP_QUIT, "not a member of the group");
        }
        if (!c.path.equals("/group/logoUpdate") && g.adminId != c.user.id) {
            return reply(CODE_BAD_PARAM, "only the owner may change this");
        }
        switch (c.path) {
            case "/group/logoUpdate":
                g.logo = c.p("logo_url") == null ? "" : c.p("logo_url");
                break;
            case "/group/transfer":
                int to = c.i("transferee", 0);
                if (!g.isJoined(to)) {
                    return reply(CODE_BAD_PARAM, "transferee not in the group");
                }
                g.adminId = to;
                break;
            case "/group/invitestatus":
                g.onlyAdminInvite = c.i("onlyAdminInvite", 0);
                break;
            default:
                g.watermark = c.i("watermark", 0);
                break;
        }
        groups.touch(g);
        return ok();
    }

    // ---------------------------------------------------------------- messages

    /** Session types of the message calls: 0 person to person, 1 a group (discussion, multi-chat ...). */
    private static final int TYPE_SINGLE = 0;
    private static final int TYPE_GROUP = 1;

    /** The conversation a session type and target name, or null. */
    private MessageStore.Conversation conversationFor(Call c, int type, int target) {
        if (type == TYPE_SINGLE) {
            return directory.user(target) == null ? null : store.p2p(c.user.id, target);
        }
        GroupStore.Group g = type == TYPE_GROUP ? groups.get(target) : null;
        if (g != null && g.members.containsKey(c.user.id)) {
            return store.group(g.id);
        }
        return null;
    }

    private int unreadUserCount(MessageStore.Conversation conv, MessageStore.Stored m) {
        Set<Integer> members = new LinkedHashSet<>();
        if (conv.group) {
            GroupStore.Group g = groups.get(conv.groupId);
            if (g != null) {
                members.addAll(g.joinedIds());
            }
        }
        return store.unreadUsers(conv, m, members).size();
    }

    private JSONObject messageJson(MessageStore.Conversation conv, MessageStore.Stored m, int viewer)
            throws JSONException {
        return store.toJson(m, viewer, unreadUserCount(conv, m));
    }

    private static String sessionKey(MessageStore.Conversation conv, int viewer) {
        return conv.group ? "g:" + conv.groupId : "p:" + conv.peerOf(viewer);
    }

    private JSONObject sessions(Call c) throws JSONException {
        int uid = c.user.id;
        long start = c.l("start_time", 0);
        long end = c.l("end_time", 0);
        int count = c.i("count", 30);
        boolean top = c.i("top", 0) == 1;
        List<Object[]> picked = new ArrayList<>();
        for (MessageStore.Conversation conv : store.conversationsOf(uid, groups.groupIdsOf(uid))) {
            Long pinTime = store.pinTime(uid, sessionKey(conv, uid));
            // top: the pinned sessions whatever their time, besides the page
            List<MessageStore.Stored> last = top && pinTime != null ? store.range(conv, 0, 0, 1, false)
                    : store.range(conv, start, end, 1, false);
            if (!last.isEmpty()) {
                picked.add(new Object[] {conv, last.get(0), pinTime});
            }
        }
        picked.sort((a, b) -> Long.compare(((MessageStore.Stored) b[1]).timestamp,
                ((MessageStore.Stored) a[1]).timestamp));
        if (count > 0 && picked.size() > count) {
            picked = new ArrayList<>(picked.subList(0, count));
        }
        JSONArray msgs = new JSONArray();
        JSONArray convStatus = new JSONArray();
        JSONObject atCounts = new JSONObject();
        Set<Integer> contactIds = new LinkedHashSet<>();
        Set<Integer> groupIds = new LinkedHashSet<>();
        for (Object[] row : picked) {
            MessageStore.Conversation conv = (MessageStore.Conversation) row[0];
            MessageStore.Stored m = (MessageStore.Stored) row[1];
            JSONObject o = messageJson(conv, m, uid);
            if (row[2] != null) {
                o.put("topindex", String.valueOf(row[2]));
            }
            msgs.put(o);
            convStatus.put(new JSONObject().put("conv_id", conv.id).put("count", store.unreadCount(conv, uid)));
            if (conv.group) {
                groupIds.add(conv.groupId);
                int at = store.atCount(conv, uid);
                if (at > 0) {
                    atCounts.put(String.valueOf(conv.groupId), at);
                }
            } else {
                contactIds.add(conv.peerOf(uid));
            }
            if (m.fromUser != uid) {
                contactIds.add(m.fromUser);
            }
        }
        JSONArray contacts = new JSONArray();
        for (int id : contactIds) {
            Directory.User u = directory.user(id);
            if (u != null) {
                contacts.put(directory.contactJson(u));
            }
        }
        JSONArray groupInfo = new JSONArray();
        for (int id : groupIds) {
            GroupStore.Group g = groups.get(id);
            if (g != null) {
                groupInfo.put(groups.toJson(g));
            }
        }
        JSONObject container = new JSONObject().put("msg_list", msgs).put("contact_info", contacts)
                .put("group_info", groupInfo).put("conv_status", convStatus).put("groupat_counts", atCounts);
        long now = System.currentTimeMillis();
        return reply(0, String.valueOf(now)).put("timestamp", now).put("data", new JSONArray().put(container));
    }

    private JSONObject offline(Call c) throws JSONException {
        int uid = c.user.id;
        long start = c.l("start_time", 0);
        long end = c.l("end_time", 0);
        int count = c.i("count", 500);
        boolean unreadOnly = c.i("status", 0) == 0;
        List<Object[]> rows = new ArrayList<>();
        for (MessageStore.Conversation conv : store.conversationsOf(uid, groups.groupIdsOf(uid))) {
            long read = store.readSeq(conv, uid);
            for (MessageStore.Stored m : store.range(conv, start, end, 0, false)) {
                if (m.fromUser != uid && (!unreadOnly || m.seq > read)) {
                    rows.add(new Object[] {conv, m});
                }
            }
        }
        rows.sort((a, b) -> Long.compare(((MessageStore.Stored) b[1]).seq, ((MessageStore.Stored) a[1]).seq));
        JSONArray array = new JSONArray();
        for (int i = 0; i < rows.size() && (count <= 0 || i < count); i++) {
            array.put(messageJson((MessageStore.Conversation) rows.get(i)[0], (MessageStore.Stored) rows.get(i)[1],
                    uid));
        }
        return ok(array);
    }

    private JSONObject contentById(Call c) throws JSONException {
        MessageStore.Conversation conv = conversationFor(c, c.i("type", TYPE_SINGLE), c.i("to_user_id", 0));
        JSONArray array = new JSONArray();
        if (conv != null) {
            for (MessageStore.Stored m : store.range(conv, c.l("start_time", 0), c.l("end_time", 0),
                    c.i("count", 20), c.i("reverse", 0) == 1)) {
                array.put(messageJson(conv, m, c.user.id));
            }
        }
        return ok(array);
    }

    private JSONObject contentBySeq(Call c) throws JSONException {
        MessageStore.Conversation conv = conversationFor(c, c.i("type", TYPE_SINGLE), c.i("to_user_id", 0));
        JSONArray array = new JSONArray();
        if (conv != null) {
            for (long seq : longs(c.p("data"))) {
                MessageStore.Stored m = store.bySeq(conv, seq);
                if (m != null) {
                    array.put(messageJson(conv, m, c.user.id));
                    forwarded(m, c.user.id, array);
                }
            }
        }
        return ok(array);
    }

    /**
     * A merged forward carries the seqs of the messages it bundles from their conversation: they
     * follow the bundle in the reply, for whoever may read the bundle.
     */
    private void forwarded(MessageStore.Stored m, int reader, JSONArray array) throws JSONException {
        com.sellelor.uc.thrift.UcMessageBody body = new com.sellelor.uc.thrift.UcMessageBody();
        try {
            new org.apache.thrift.TDeserializer(new org.apache.thrift.protocol.TCompactProtocol.Factory())
                    .deserialize(body, m.body);
        } catch (org.apache.thrift.TException e) {
            return;
        }
        com.sellelor.uc.thrift.MessageForwardContent f = body.messageForward;
        if (f == null || f.srcFrom == null || f.srcTo == null || f.seqList == null) {
            return;
        }
        MessageStore.Conversation src = f.srcSessionType == com.sellelor.uc.thrift.SessionType.SingleChat.getValue()
                ? store.p2p(f.srcFrom.userID, f.srcTo.userID) : store.group(f.srcTo.userID);
        for (long seq : f.seqList) {
            MessageStore.Stored s = store.bySeq(src, seq);
            if (s != null) {
                array.put(messageJson(src, s, reader));
            }
        }
    }

    private static List<Long> longs(String text) {
        List<Long> list = new ArrayList<>();
        if (text != null) {
            Matcher m = Pattern.compile("\\d+").matcher(text);
            while (m.find()) {
                list.add(Long.parseLong(m.group()));
            }
        }
        return list;
    }

    private JSONObject unreadUsers(Call c, boolean countOnly) throws JSONException {
        MessageStore.Conversation conv = conversationFor(c, c.i("type", TYPE_SINGLE), c.i("to_user_id", 0));
        JSONObject data = new JSONObject();
        if (conv != null) {
            Set<Integer> members = new LinkedHashSet<>();
            if (conv.group && groups.get(conv.groupId) != null) {
                members.addAll(groups.get(conv.groupId).joinedIds());
            }
            for (long seq : longs(c.p("data"))) {
                MessageStore.Stored m = store.bySeq(conv, seq);
                if (m != null) {
                    List<Integer> ids = store.unreadUsers(conv, m, members);
                    data.put(String.valueOf(seq), countOnly ? (Object) ids.size() : new JSONArray(ids));
                }
            }
        }
        return ok(data);
    }

    private JSONObject statusChange(Call c) throws JSONException {
        MessageStore.Conversation conv = conversationFor(c, c.i("type", TYPE_SINGLE), c.i("to_user_id", 0));
        if (conv != null) {
            notice(() -> channel.read(conv, c.user.id, Long.MAX_VALUE));
        }
        return ok();
    }

    private JSONObject pin(Call c, boolean on) throws JSONException {
        int type = c.i("type", TYPE_SINGLE);
        int target = c.i("to_user_id", 0);
        store.pin(c.user.id, (type == TYPE_SINGLE ? "p:" : "g:") + target, on);
        return ok();
    }
}
