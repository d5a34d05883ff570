/*
 * Stands in for the chat servers the app logs in to (REST API, login/auth, presence, app centre
 * and the message channel), all on one local port in plain HTTP and TLS, so the chat jobs run
 * here and in tests. Start it with start(port); point the app's server setting at host:port.
 */
package stubserver.uc;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;

import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChannelPriType;
import com.sellelor.uc.thrift.ChatMessageId;
import com.sellelor.uc.thrift.ChatMessageType;
import com.sellelor.uc.thrift.CloudFileMessageId;
import com.sellelor.uc.thrift.ClusterMessageId;
import com.sellelor.uc.thrift.ControlPriType;
import com.sellelor.uc.thrift.GroupMessageId;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

public final class UcServer {
    /** Demo account seeded by main(). */
    public static final String DEMO_ACCOUNT = "demo@ucserver.local";
    public static final String DEMO_PASSWORD = "demo1234";
    /** The to-do service the login reply names in app_config; the task server's pushes come as its messages. */
    static final int TODO_APP_ID = 16;
    static final String TODO_APP_NAME = "gnet_uc_todo_task";

    private final Directory directory = new Directory();
    private final GroupStore groups = new GroupStore();
    private final MessageStore messages = new MessageStore();
    private final MessageChannel channel = new MessageChannel(directory, groups, messages);
    private final FileStore files = new FileStore(directory);
    private final RestApi api = new RestApi(directory, groups, messages, channel, files);
    private final SelfSignedCertificate certificate;
    private HttpServerCore core;

    public UcServer() {
        try {
            certificate = sharedCertificate();
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the server certificate", e);
        }
        mount(NameLookup.PATH, new NameLookup());
    }

    /**
     * One certificate for every server of this JVM: the JVM's default trust manager is made once
     * (trustInThisJvm), so a later server with another certificate would not be trusted.
     */
    private static SelfSignedCertificate shared;

    private static synchronized SelfSignedCertificate sharedCertificate() throws Exception {
        if (shared == null) {
            // the build makes one (target/ucserver.p12) that the test JVM trusts from its start
            String made = System.getProperty("ucserver.keystore");
            shared = made != null && new File(made).isFile()
                    ? new SelfSignedCertificate(new File(made)) : new SelfSignedCertificate();
        }
        return shared;
    }

    /** Starts on the loopback address; port 0 takes any free port. */
    public synchronized UcServer start(int port) throws Exception {
        return start(InetAddress.getLoopbackAddress(), port);
    }

    /** Starts on the given address (null: every address of this machine). */
    public synchronized UcServer start(InetAddress bindAddress, int port) throws Exception {
        if (core != null) {
            throw new IllegalStateException("already started");
        }
        core = new HttpServerCore(api, certificate.serverContext());
        core.start(bindAddress, port);
        return this;
    }

    public synchronized int getPort() {
        return core == null ? -1 : core.getPort();
    }

    /** host:port to put in the app's server setting (UC_CURRENT_ENV_SERVER / UCConfig server domain). */
    public String getServerDomain() {
        return "localhost:" + getPort();
    }

    public synchronized void stop() {
        if (core != null) {
            core.stop();
            core = null;
        }
    }

    /**
     * Serves every request under the path prefix with another stand-in's handler (for instance the
     * task server's at "/taskserver", where the login reply sends the task client, or the meeting
     * platform's at "/uniform/rs"); the handler sees the path without the prefix.
     */
    public void mount(String pathPrefix, com.sun.net.httpserver.HttpHandler handler) {
        api.mount(pathPrefix, handler);
    }

    /**
     * Mounts the task server stand-in at /taskserver, where the login reply sends the task client:
     * it takes this server's access tokens, names this server's file server in its login reply (the
     * file server takes its sessions), and its pushes reach the user's message channel as to-do
     * messages of the to-do service (to: the list's id).
     */
    public void mountTaskServer(stubserver.task.TaskServer tasks) {
        stubserver.task.TaskStore store = tasks.getStore();
        store.setTokenVerifier(this::verifyAccessToken);
        store.setFileServerUrl("http://{host}");
        store.setTodoApp(TODO_APP_ID, TODO_APP_NAME);
        store.setPushSink(this::sendTodoNotify);
        files.acceptSessionsOf(store::checkSession);
        mount(RestApi.TASK_PATH, tasks.handler());
    }

    /**
     * A task server push as a to-do message; kept in the chat list (controlPri) when the task part may keep it,
     * stored in the list's own conversation (each list its own session, also after a login); the others are
     * only handed to the user's streams.
     */
    private void sendTodoNotify(long userId, String notifyJson) {
        try {
            org.json.JSONObject notify = new org.json.JSONObject(notifyJson);
            UcMessageHead head = p2pHead(TODO_APP_ID, (int) notify.optLong("mf_id"), AppId.AppTodoTask.getValue(),
                    com.sellelor.uc.thrift.SessionType.TodoTaskType.getValue(), 0);
            UcMessageBody body = new UcMessageBody();
            body.setText(new TextContent((byte) TextContentType.PlainText.getValue(), notifyJson));
            byte[] bodyBytes = new TSerializer(new TCompactProtocol.Factory()).serialize(body);
            // control_type bit 0: the task part only processes it, nothing to keep
            if ((notify.optInt("control_type") & 1) != 0) {
                head.controlPri = 0;
                head.setSeq(messages.nextSeq());
                channel.push((int) userId, MessageChannel.encode(head, bodyBytes));
                return;
            }
            channel.post(messages.todo(notify.optLong("mf_id"), TODO_APP_ID, (int) userId), head, bodyBytes,
                    java.util.Collections.singleton((int) userId));
        } catch (Exception e) {
            throw new IllegalStateException("cannot send the task notice", e);
        }
    }

    /** Adds a user in the top department; returns the new user id. */
    public int addUser(String account, String password, String displayName) {
        return directory.addUser(account, password, displayName, Directory.ROOT_DEPT).id;
    }

    /** Adds a user in the given department; returns the new user id. */
    public int addUser(String account, String password, String displayName, int departmentId) {
        return directory.addUser(account, password, displayName, departmentId).id;
    }

    /** Adds a department below parentId (1 is the top department); returns its id. */
    public int addDepartment(String name, int parentId) {
        return directory.addDepartment(name, parentId).id;
    }

    /** Stars contactId in userId's address book (as that user's other device would). */
    public void addStarContact(int userId, int contactId) {
        Directory.User u = directory.user(userId);
        synchronized (u) {
            u.contacts.put(contactId, System.currentTimeMillis());
            u.removedContacts.remove(contactId);
        }
    }

    /** The conferences booked so far (the request bodies), by event id. */
    public java.util.Map<Long, org.json.JSONObject> conferences() {
        return api.conferences;
    }

    /**
     * Registers the conferences booked from now on with the meeting platform stand-in (its
     * conference id is the event id), as the conference server does when both run.
     */
    public void attachMeeting(stubserver.meeting.MeetingServer meeting) {
        api.conferenceCalls.meeting = meeting;
    }

    /** The meeting platform stand-in attached, or null. */
    public stubserver.meeting.MeetingServer meeting() {
        return api.conferenceCalls.meeting;
    }

    /**
     * Books a conference as the host's client does (/conferencepc3/CreateReservConference_new): the
     * invitees get the invitation. start in seconds; returns the event id.
     */
    public long bookConference(int hostId, String title, String location, String extrasInfo, long start,
            int minutes, int... inviteeIds) throws Exception {
        StringBuilder parts = new StringBuilder(String.valueOf(hostId));
        for (int id : inviteeIds) {
            parts.append(';').append(id);
        }
        org.json.JSONObject body = new org.json.JSONObject().put("title", java.net.URLEncoder.encode(title, "UTF-8"))
                .put("location", java.net.URLEncoder.encode(location, "UTF-8")).put("isGnet", 1)
                .put("startTime", start).put("length", minutes).put("participantsLists", parts.toString())
                .put("categories", 1);
        if (extrasInfo != null) {
            body.put("extrasInfo", java.net.URLEncoder.encode(extrasInfo, "UTF-8"));
        }
        org.json.JSONObject reply = api.conferenceCalls.handle("/uniform/rs",
                "/conferencepc3/CreateReservConference_new", directory.user(hostId), body);
        return reply.getJSONObject("data").getLong("eventid");
    }

    /** Answers an invitation as the invitee's client does (/conference/processConferenceInvitation). */
    public void answerConference(int userId, long eventId, boolean accept) throws Exception {
        org.json.JSONObject reply = api.conferenceCalls.handle("/uniform/rs", "/conference/processConferenceInvitation",
                directory.user(userId), new org.json.JSONObject().put("eventId", eventId).put("status", accept ? 1 : 0));
        if (reply.getInt("code") != 0) {
            throw new IllegalStateException(reply.toString());
        }
    }

    /** The answer of a participant: 0 none yet, 1 accepted, 2 declined, -1 not invited. */
    public int conferenceAnswer(long eventId, int userId) {
        return api.conferenceCalls.answerOf(eventId, userId);
    }

    /** Whether the conference was cancelled; its title otherwise as stored now (null if unknown). */
    public String conferenceTitle(long eventId) throws Exception {
        Conferences.Conf c = api.conferenceCalls.all.get(eventId);
        return c == null || c.cancelled ? null
                : java.net.URLDecoder.decode(c.body.optString("title"), "UTF-8");
    }

    /**
     * The conference notices the user got on the message channel, oldest first: "<message type>
     * <protocol id> <event id> <title>", e.g. "ConfInviteMsg 1 100001 周会", "ConfInviteMsg 2 ..." (accepted).
     */
    public List<String> conferenceNotices(int userId) throws Exception {
        return api.conferenceCalls.notices(userId);
    }

    /** The user's travel reminder for a conference (originDesc, destDesc, duration ...), or null. */
    public org.json.JSONObject tripReminder(long eventId, int userId) {
        java.util.Map<Integer, org.json.JSONObject> r = api.conferenceCalls.reminders.get(eventId);
        return r == null ? null : r.get(userId);
    }

    /** The Exchange binding the account's client stored (bindingData, resId), or null. */
    public org.json.JSONObject exchangeBinding(String account) {
        Directory.User u = directory.userByAccount(account);
        return u == null ? null : api.conferenceCalls.bindings.get(u.id);
    }

    /**
     * Adds the recording of a conference (as the conference platform does when a recorded
     * conference ends) to the conference's summaries, recorded by its host, started lengthSeconds
     * before now; returns its summary id.
     */
    public int addConfRecording(long eventId, String title, String videoUrl, int lengthSeconds) throws Exception {
        int summaryId = api.confSummaries.size() + 1;
        long now = System.currentTimeMillis() / 1000;
        api.confSummaries.add(new org.json.JSONObject().put("eventId", eventId).put("conferenceId", eventId)
                .put("startTime", now - lengthSeconds).put("summaryId", summaryId).put("createTime", now)
                .put("updateTime", now).put("type", "video")
                .put("confTitle", java.net.URLEncoder.encode(title, "UTF-8"))
                .put("extrasInfo", new org.json.JSONObject().put("videoURL", videoUrl).put("videoStreamUrl", videoUrl)
                        .put("videoLength", lengthSeconds)
                        .put("operatorId", api.conferenceCalls.all.get(eventId).hostId)));
        return summaryId;
    }

    /** The conference forwards clients sent (eventId, participantsLists ...), oldest first. */
    public List<org.json.JSONObject> confForwards() {
        return new ArrayList<>(api.confForwards);
    }

    /** The phones being called into conferences now, by party id (billingCode, phone, role, userId). */
    public java.util.Map<String, org.json.JSONObject> callOuts() {
        return new java.util.HashMap<>(api.callOuts);
    }

    /** Sets which client joins cloud conferences: 2 the embedded meeting SDK (default), 1 the separate client. */
    public void setConferenceClientType(int clientType) {
        api.conferenceClientType = clientType;
    }

    /** The call conferences so far, by temporary conference id: who is in each (user id to temporary user id). */
    public java.util.Map<Integer, java.util.Map<Integer, Integer>> callConferences() {
        return api.callConferences;
    }

    /** A copy of the settings the account's clients saved through /user/settingUpdate, or null. */
    public org.json.JSONObject userSettings(String account) throws org.json.JSONException {
        Directory.User u = directory.userByAccount(account);
        if (u == null) {
            return null;
        }
        synchronized (u) {
            return new org.json.JSONObject(u.settings.toString());
        }
    }

    /** The user id of an account, or -1. */
    public int userId(String account) {
        Directory.User u = directory.userByAccount(account);
        return u == null ? -1 : u.id;
    }

    /**
     * The user id of an access token that /user/authorize gave out, or null (for the servers
     * behind this one, e.g. the task server's token check).
     */
    public Long verifyAccessToken(String accessToken) {
        Integer id = directory.verifyAccessToken(accessToken);
        return id == null ? null : Long.valueOf(id);
    }

    /** Asks the account to fill in a profile tag at its next login (new_tags of the login reply). */
    public void addTagToComplete(String account, int tagId, String tagName) throws org.json.JSONException {
        Directory.User u = directory.userByAccount(account);
        synchronized (u) {
            u.newTags.put(new org.json.JSONObject().put("tag_id", tagId).put("tag_name", tagName).put("tag_value", ""));
        }
        directory.tags.define(tagId, tagName);
    }

    /** The files sent between two users through /p2p/file/save, newest first. */
    public List<org.json.JSONObject> p2pFiles(int userA, int userB) throws org.json.JSONException {
        org.json.JSONArray array = api.p2pFiles.list(userA, userB, 1, 0);
        List<org.json.JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** Adds a company contact tag with its values (as the tag picker lists them); returns its id. */
    public int addTag(String name, String... values) throws org.json.JSONException {
        return directory.tags.add(name, values);
    }

    /** Gives the account one value (by its text) of a company tag. */
    public void setUserTag(String account, int tagId, String value) throws org.json.JSONException {
        if (!directory.tags.set(directory.userByAccount(account).id, tagId, value)) {
            throw new IllegalArgumentException("no such tag value: " + tagId + " " + value);
        }
    }

    /**
     * Sets the account's login flags as an administrator would: the password must be changed
     * (after a reset), the days left before it expires (0 or less: expired), the first login.
     */
    public void setLoginFlags(String account, boolean forceChangePwd, int pwdExpiredDays, boolean firstLogin) {
        Directory.User u = directory.userByAccount(account);
        u.forceChangePwd = forceChangePwd ? 1 : 0;
        u.pwdExpiredDays = pwdExpiredDays;
        u.firstLogin = firstLogin ? 1 : 0;
    }

    /** Lets the account browse the ecosystem partners (is_ecology 1 in its login profile) or not. */
    public void setEcology(String account, boolean ecology) {
        directory.userByAccount(account).ecology = ecology ? 1 : 0;
    }

    /**
     * Adds an ecosystem partner organisation; returns its id, under which addDepartment and
     * addUser place its departments and staff.
     */
    public int addPartner(String name) {
        return directory.addPartner(name).id;
    }

    /** The password-reset code last sent to the account (by text message or mail), or null. */
    public String resetCode(String account) {
        Directory.User u = directory.userByAccount(account);
        synchronized (u) {
            return u.resetCode;
        }
    }

    /**
     * Ends the account's logins as an administrator would: its sessions close and its client token
     * is replaced, so the old one no longer logs in.
     */
    public void endSessions(String account) {
        Directory.User u = directory.userByAccount(account);
        for (Directory.Session s : directory.sessionsOf(u.id)) {
            channel.closeOutbox(s);
            directory.closeSession(s);
        }
        u.endedTokens.add(u.sdkToken);
        u.sdkToken = directory.randomHex(16);
    }

    /** The value the account filled in for a profile tag through /user/tagUpdate, or null. */
    public String tagValue(String account, int tagId) {
        Directory.User u = directory.userByAccount(account);
        synchronized (u) {
            return u.tagValues.get(tagId);
        }
    }

    /** The token a host app passes to /auth/sdk/login for this account. */
    public String sdkToken(String account) {
        Directory.User u = directory.userByAccount(account);
        return u == null ? null : u.sdkToken;
    }

    /**
     * Creates a multi-chat group owned by ownerId with the given members and posts its creation
     * notice in the group; returns the group id.
     */
    public int addGroup(int ownerId, String name, int... memberIds) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int id : memberIds) {
            ids.add(id);
        }
        GroupStore.Group g = groups.create(ownerId, name, 1, 2, 0, "", ids, null);
        new GroupEvents(channel, messages).created(g, ownerId);
        return g.id;
    }

    /**
     * Creates a project group (is_display 1) owned by ownerId with the given members and posts its
     * creation notice in the group; returns the group id.
     */
    public int addProjectGroup(int ownerId, String name, int... memberIds) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int id : memberIds) {
            ids.add(id);
        }
        GroupStore.Group g = groups.create(ownerId, name, 1, 1, 0, "", ids, null);
        new GroupEvents(channel, messages).created(g, ownerId);
        return g.id;
    }

    /**
     * Creates a cloud-library group (is_display 3) on the library mountId, owned by ownerId with
     * the given members, and posts its creation notice in the group; returns the group id.
     */
    public int addCloudGroup(int ownerId, String name, int mountId, int... memberIds) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (int id : memberIds) {
            ids.add(id);
        }
        GroupStore.Group g = groups.create(ownerId, name, 1, 3, 0, "", ids, null);
        g.mountId = mountId;
        new GroupEvents(channel, messages).created(g, ownerId);
        return g.id;
    }

    /**
     * Saves a file-server document to a group as a member's client would (/group/meetingSave);
     * returns the document id.
     */
    public long addGroupDocument(int groupId, int userId, String title, String format, String fileUrl)
            throws Exception {
        org.json.JSONObject data = new org.json.JSONObject().put("title", title).put("format", format)
                .put("file_url", fileUrl).put("cloud_type", 1).put("size", 1024);
        return api.documents.save(groupId, 0, data, userId, directory.user(userId).displayName).getLong("id");
    }

    /**
     * Adds an unread meeting-room manager record for userId about a room booking (type and
     * approvalStatus as the platform gives them); returns the record id.
     */
    public int addRoomRecord(int userId, int initiatorId, int roomId, String roomName, long eventId, int type,
            int approvalStatus) throws Exception {
        return api.roomRecords.add(userId, initiatorId, directory.user(initiatorId).displayName, roomId, roomName,
                eventId, type, approvalStatus);
    }

    /** Adds an app to the app centre's list (shown when status is "1"); androidUrl is what it opens. */
    public void addApp(int appId, String title, String androidUrl) throws Exception {
        api.apps.add(new org.json.JSONObject().put("appId", appId).put("title", title)
                .put("androidURL", androidUrl).put("status", "1"));
    }

    /** The ticket /extapi/ticket/getticket hands out for an app (an H5 app signs its config with it). */
    public String appTicket(int appId) {
        return RestApi.appTicket(appId);
    }

    /**
     * Posts a feed on a BBS board (feedType "bbs" for a post, "task" for a task) whose text is the
     * title; its detail page is detailUrl. Returns the feed id.
     */
    public int addBBSFeed(int boardId, int bbsId, String feedType, String title, String detailUrl) throws Exception {
        int feedId = api.bbsFeeds.size() + 1;
        long createdAt = System.currentTimeMillis();
        api.bbsFeeds.add(new org.json.JSONObject().put("board_id", boardId).put("bbs_id", bbsId)
                .put("feed_id", feedId).put("feed_type", feedType).put("elements", "<p>" + title + "</p>")
                .put("detailAuth", 1).put("detailURL", detailUrl)
                .put("customizedData", new org.json.JSONObject().put("bbs_id", bbsId).put("board_id", boardId)
                        .put("title", title).put("created_at", createdAt).toString()));
        return feedId;
    }

    /** Adds a BBS board (category "bbs" for posts, "task" for tasks) that the address book lists. */
    public void addBBSBoard(int boardId, String name, String category) throws Exception {
        api.bbsBoards.add(new org.json.JSONObject().put("board_id", boardId).put("board_name", name)
                .put("category", category).put("avatar", ""));
    }

    /** Posts a feed as addBBSFeed does, shared into a group's feed; returns the feed id. */
    public int addGroupBBSFeed(int groupId, int boardId, int bbsId, String feedType, String title, String detailUrl)
            throws Exception {
        int feedId = addBBSFeed(boardId, bbsId, feedType, title, detailUrl);
        api.bbsFeeds.get(feedId - 1).put("group_id", groupId);
        return feedId;
    }

    /** The BBS sub-task replies clients saved (bbs_id, sub_task_id, data ...), oldest first. */
    public List<org.json.JSONObject> bbsReplies() {
        return new ArrayList<>(api.bbsReplies);
    }

    /** The feedback clients sent (user_id, desc, phone, log_url ...), oldest first. */
    public List<org.json.JSONObject> feedbacks() {
        return new ArrayList<>(api.feedbacks);
    }

    /** The custom expressions a user has saved and not deleted (index, name, url, thumbnail ...), oldest first. */
    public List<org.json.JSONObject> expressions(String account) throws org.json.JSONException {
        return api.expressions.live(userId(account));
    }

    /** Every record the message channel has taken, oldest first. */
    public List<ReceivedMessage> received() {
        return channel.receivedSnapshot();
    }

    /** Every HTTP call served, as "METHOD /path", oldest first. */
    public List<String> calls() {
        return new ArrayList<>(api.calls);
    }

    /**
     * Sends a plain text chat message from a user, as that user's client would (to a user, or to
     * a group when group is set, @-mentioning atUserIds there); it is stored and handed to the
     * receivers' streams. Returns its seq, or -1 when the server refused it.
     */
    public long sendText(int fromUserId, int toId, boolean group, String text, int... atUserIds) throws Exception {
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.setId((int) (System.nanoTime() & 0x7fffffff));
        head.appid = (short) AppId.AppChat.getValue();
        head.pri = (byte) PriType.thrift_type.getValue();
        if (!group) {
            head.protocoltype = (byte) ChatMessageType.NormalChat.getValue();
            head.protocolid = (short) ChatMessageId.TextContent.getValue();
        } else {
            head.pri |= (byte) PriType.group_type.getValue();
            GroupStore.Group g = groups.get(toId);
            int kind = g == null ? 0 : g.isDisplay;
            if (kind == 2) {
                head.protocoltype = (byte) ChatMessageType.GroupChat.getValue();
                head.protocolid = (short) ClusterMessageId.TextContent.getValue();
            } else if (kind == 3) {
                head.protocoltype = (byte) ChatMessageType.CloudFileChat.getValue();
                head.protocolid = (short) CloudFileMessageId.TextContent.getValue();
            } else {
                head.protocoltype = (byte) ChatMessageType.DiscussionChat.getValue();
                head.protocolid = (short) GroupMessageId.TextContent.getValue();
            }
        }
        head.from = new JID(fromUserId, Directory.SITE_ID, 0);
        head.to = new JID(toId, Directory.SITE_ID, 0);
        head.timestamp = System.currentTimeMillis();
        head.setConversation(0);
        for (int at : atUserIds) {
            head.addToGroupAtUsers(new JID(at, Directory.SITE_ID, 0));
        }
        head.controlPri = (byte) (ControlPriType.unread_count_type.getValue() | ControlPriType.display_type.getValue()
                | ControlPriType.webpush_send_type.getValue() | ControlPriType.webpush_count_type.getValue());
        head.channelPri = (short) ChannelPriType.channel0.getValue();
        UcMessageBody body = new UcMessageBody();
        body.setText(new TextContent((byte) TextContentType.PlainText.getValue(), text));
        byte[] bodyBytes = new TSerializer(new TCompactProtocol.Factory()).serialize(body);
        org.json.JSONObject ack = channel.acceptAs(fromUserId, MessageChannel.encode(head, bodyBytes));
        return ack.getInt("code") == 0 ? ack.getLong("seq") : -1;
    }

    /**
     * A member opens a group's chat as that member's client does (/message/statuschangebyid): the
     * group's messages count as read by the member, and their senders get the read acks.
     */
    public void readGroupChat(int userId, int groupId) throws Exception {
        channel.read(messages.group(groupId), userId, Long.MAX_VALUE);
    }

    /**
     * Calls a user as the caller's client does: opens a call conference with the caller in it and
     * sends the callee an audio invitation to it. Returns the conference id.
     */
    public int callUser(int fromUserId, int toUserId) throws Exception {
        int confId = api.openCallConference(fromUserId);
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.setId((int) (System.nanoTime() & 0x7fffffff));
        head.appid = (short) AppId.AppAudio.getValue();
        head.pri = (byte) (PriType.thrift_type.getValue() | (1 << 3));
        head.protocoltype = (byte) com.sellelor.uc.thrift.AudioChatMessageType.DefaultType.getValue();
        head.protocolid = (short) com.sellelor.uc.thrift.AudioChatMessageId.AudioInvite.getValue();
        head.from = new JID(fromUserId, Directory.SITE_ID, 0);
        head.to = new JID(toUserId, Directory.SITE_ID, 0);
        head.timestamp = System.currentTimeMillis();
        head.setConversation(0);
        head.controlPri = (byte) (ControlPriType.webpush_send_type.getValue() | ControlPriType.webpush_count_type.getValue());
        head.channelPri = (short) ChannelPriType.channel0.getValue();
        UcMessageBody body = new UcMessageBody();
        body.setAudioInvite(new com.sellelor.uc.thrift.AudioInviteContent(String.valueOf(confId), fromUserId, ""));
        byte[] bodyBytes = new TSerializer(new TCompactProtocol.Factory()).serialize(body);
        channel.acceptAs(fromUserId, MessageChannel.encode(head, bodyBytes));
        return confId;
    }

    /** Adds a company welcome (logo) page that the clients show after the login; returns its download URL. */
    public String addWelcomePage(byte[] image, int width, int height) throws Exception {
        String url = addFile(0, "welcome.png", image);
        api.welcomePages.add(new org.json.JSONObject().put("url", url).put("width", width).put("height", height));
        return url;
    }

    /**
     * Keeps a file that a user uploaded to the file server; returns its download URL, as the
     * upload reply gives it.
     */
    public String addFile(int ownerId, String name, byte[] data) throws Exception {
        return "https://" + getServerDomain() + "/download?fid="
                + java.net.URLEncoder.encode(files.put(ownerId, name, data), "UTF-8");
    }

    /**
     * Sends a one-to-one chat message of the given ChatMessageId with its body, as the sender's
     * client would; returns its seq, or -1 when the server refused it.
     */
    public long sendChat(int fromUserId, int toUserId, ChatMessageId protocolId, UcMessageBody body) throws Exception {
        UcMessageHead head = p2pHead(fromUserId, toUserId, AppId.AppChat.getValue(),
                ChatMessageType.NormalChat.getValue(), protocolId.getValue());
        head.controlPri = (byte) (head.controlPri
                | ControlPriType.webpush_send_type.getValue() | ControlPriType.webpush_count_type.getValue());
        return acceptAs(fromUserId, head, body);
    }

    /** The head of a one-to-one message as the sender's client makes it, counted unread and shown. */
    private static UcMessageHead p2pHead(int fromUserId, int toUserId, int appId, int type, int id) {
        UcMessageHead head = new UcMessageHead();
        head.version = 256;
        head.setId((int) (System.nanoTime() & 0x7fffffff));
        head.appid = (short) appId;
        head.pri = (byte) PriType.thrift_type.getValue();
        head.protocoltype = (byte) type;
        head.protocolid = (short) id;
        head.from = new JID(fromUserId, Directory.SITE_ID, 0);
        head.to = new JID(toUserId, Directory.SITE_ID, 0);
        head.timestamp = System.currentTimeMillis();
        head.setConversation(0);
        head.controlPri = (byte) (ControlPriType.unread_count_type.getValue() | ControlPriType.display_type.getValue());
        head.channelPri = (short) ChannelPriType.channel0.getValue();
        return head;
    }

    /** Hands a message to the channel as its sender's client would; its seq, or -1 when refused. */
    private long acceptAs(int fromUserId, UcMessageHead head, UcMessageBody body) throws Exception {
        byte[] bodyBytes = new TSerializer(new TCompactProtocol.Factory()).serialize(body);
        org.json.JSONObject ack = channel.acceptAs(fromUserId, MessageChannel.encode(head, bodyBytes));
        return ack.getInt("code") == 0 ? ack.getLong("seq") : -1;
    }

    /**
     * Offers a file to a user as the sender's client does (a file-transfer invitation); returns its
     * seq, or -1 when the channel refuses it.
     */
    public long sendFileInvite(int fromUserId, int toUserId, long taskId, String fileName, long fileSize)
            throws Exception {
        UcMessageHead head = p2pHead(fromUserId, toUserId, AppId.AppFiletransfer.getValue(),
                com.sellelor.uc.thrift.FileTransmissionMessageType.DefaultType.getValue(),
                com.sellelor.uc.thrift.FileTransmissionMessageId.TransInvite.getValue());
        UcMessageBody body = new UcMessageBody();
        body.setTransInvite(new com.sellelor.uc.thrift.FileTransmissionInviteContent(taskId, fileName, fileSize, "",
                64 * 1024, (byte) 0));
        return acceptAs(fromUserId, head, body);
    }

    /**
     * Sends an app-centre text message (with an optional detail page) from an app to a user, as
     * the app's server would; it is stored in their conversation and handed to the user's streams.
     */
    public void sendAppText(int appId, int toUserId, String title, String text, String detailUrl) throws Exception {
        UcMessageHead head = p2pHead(appId, toUserId, AppId.AppAPI.getValue(),
                com.sellelor.uc.thrift.APIMessageType.AppMsg.getValue(), com.sellelor.uc.thrift.APIMessageId.Text.getValue());
        com.sellelor.uc.thrift.APITextContent content = new com.sellelor.uc.thrift.APITextContent();
        content.setContent(text);
        content.setTitle(title);
        if (detailUrl != null) {
            content.setDetailType((byte) com.sellelor.uc.thrift.APITextDetailType.URLType.getValue());
            content.setDetailContent(detailUrl);
            content.setDetailAuth((byte) 0);
        }
        UcMessageBody body = new UcMessageBody();
        body.setApiText(content);
        byte[] bodyBytes = new TSerializer(new TCompactProtocol.Factory()).serialize(body);
        channel.post(messages.p2p(appId, toUserId), head, bodyBytes, java.util.Collections.singleton(toUserId));
    }

    /** Puts a ready record (Thrift compact head + body) in every outbox of a user as it is. */
    public void push(int userId, byte[] record) {
        channel.push(userId, record);
    }

    /**
     * Makes this JVM trust the server's certificate (javax.net.ssl.trustStore), for clients that
     * check certificates with the default trust manager. Call it before the first TLS connection
     * of the JVM: the default trust manager is made once and kept.
     */
    public File trustInThisJvm() throws Exception {
        File store = certificate.writeTrustStore();
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", SelfSignedCertificate.storePassword());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return store;
    }

    /** Writes the certificate (PEM) for installing on a device; returns the file. */
    public File writeCertificatePem(File file) throws Exception {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + java.util.Base64.getMimeEncoder(64, "\n".getBytes("US-ASCII"))
                        .encodeToString(certificate.certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        java.nio.file.Files.write(file.toPath(), pem.getBytes("US-ASCII"));
        return file;
    }

    /**
     * Starts the server with the demo user, a second user to chat with, a group of the two, the task
     * server stand-in mounted at /taskserver and a meeting platform stand-in (any free port)
     * attached, where booked conferences are joined.
     */
    public static UcServer startDemo(InetAddress bind, int port) throws Exception {
        UcServer server = new UcServer().start(bind, port);
        int demo = server.addUser(DEMO_ACCOUNT, DEMO_PASSWORD, "Demo");
        int peer = server.addUser("peer@ucserver.local", DEMO_PASSWORD, "Peer");
        server.addGroup(demo, "Demo group", peer);
        // the task server sits where the login reply sends the task client, and takes our access tokens
        stubserver.task.TaskServer tasks = new stubserver.task.TaskServer();
        tasks.getStore().addUser(demo, DEMO_ACCOUNT, "Demo");
        tasks.getStore().addUser(peer, "peer@ucserver.local", "Peer");
        server.mountTaskServer(tasks);
        stubserver.meeting.MeetingServer meeting = new stubserver.meeting.MeetingServer();
        meeting.start(0);
        server.attachMeeting(meeting);
        return server;
    }

    /**
     * java stubserver.uc.UcServer PORT [BIND_ADDRESS]: starts the server as startDemo does (0 = any
     * free port; bind address defaults to every address) and prints its settings.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        InetAddress bind = args.length > 1 ? InetAddress.getByName(args[1]) : null;
        UcServer server = startDemo(bind, port);
        File pem = server.writeCertificatePem(File.createTempFile("ucserver", ".pem"));
        System.out.println("ucserver listening on port " + server.getPort() + " (http and https)");
        System.out.println("server setting: <this machine's address>:" + server.getPort()
                + " (emulator: 10.0.2.2:" + server.getPort() + ")");
        System.out.println("meeting platform (setting gnet_server, server_url): " + server.meeting().getServerUrl());
        System.out.println("users: " + DEMO_ACCOUNT + " / " + DEMO_PASSWORD + ", peer@ucserver.local / "
                + DEMO_PASSWORD + "; sdk token of the demo user: " + server.sdkToken(DEMO_ACCOUNT));
        System.out.println("certificate: " + pem.getAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
