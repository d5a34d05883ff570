/*
 * Stands in for the conference and calendar server behind the chat servers (the "uniform" calls under
 * /uniform/rs and /uniform/rs/exchange): booked conferences with their participants (also a hidden
 * group of them) and answers, the invitation, update, forward, cancel and answer notices on the
 * message channel (as iCalendar, the way the clients read them), the calendar sync lists, travel
 * reminders, conference summaries, the Exchange binding and sync records; a booked conference is
 * also registered on an attached meeting platform stand-in (stubserver.meeting).
 */
package stubserver.uc;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TCompactProtocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChannelPriType;
import com.sellelor.uc.thrift.ConfCancelContent;
import com.sellelor.uc.thrift.ConfCancelMessageId;
import com.sellelor.uc.thrift.ConfInviteMessageId;
import com.sellelor.uc.thrift.ConfMessageType;
import com.sellelor.uc.thrift.ControlPriType;
import com.sellelor.uc.thrift.IQInviteContent;
import com.sellelor.uc.thrift.IQReceiveContent;
import com.sellelor.uc.thrift.IQRejectContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.sellelor.uc.thrift.UcMessageHead;

import stubserver.meeting.MeetingServer;

/**
 * Answers each call with a JSON envelope built by ok or reply (code 0 with data and a timestamp,
 * or an error code and a message), or with null when handle does not know the prefix or path.
 * Conferences are kept in the all map under event ids of 100000 plus the map's size plus one,
 * taken under a lock on the map. Booking, editing and forwarding keep a Conf's participants, its
 * hidden group and its meeting platform entry in step, then post notices that carry the conference
 * rendered by ics; notices reads those back from the message store. Times are kept in seconds, and
 * seconds() treats any client time above 100000000000 as milliseconds.
 */
final class Conferences {
    static final int CODE_BAD_PARAM = 10100;
    /** no such conference (details), as the clients read it */
    static final int CODE_NO_CONF = 1010;
    /** the conference to cancel does not exist or is cancelled already */
    static final int CODE_CANCEL_NO_CONF = 50902;
    /** the conference to edit does not exist */
    static final int CODE_EDIT_NO_CONF = 50505;
    /** a travel reminder for a conference that has begun */
    static final int CODE_STARTED = 70002;
    /** a recording deleted by another than the one who recorded it */
    static final int CODE_NO_PERMIT = 54000;

    /** answers of the participants */
    static final int NO_ANSWER = 0;
    static final int ACCEPTED = 1;
    static final int DECLINED = 2;

    /** One booked conference. */
    static final class Conf {
        long eventId;
        int hostId;
        /** what the host sent at the booking or the last edit */
        JSONObject body;
        long start;
        long end;
        boolean cancelled;
        /** server time of the last change, in seconds */
        long changed;
        /** participant (user id, or e-mail of an outside guest) to answer */
        final Map<String, Integer> parts = new LinkedHashMap<>();
        /** users that were ever invited: they learn of edits and cancels in the sync lists */
        final Set<Integer> everInvited = new LinkedHashSet<>();
        String externalId;
        long lastSyncDate;
        /** the conference's own (hidden) group: its participants, read back when the host edits it */
        int groupId;

        boolean hasUser(int userId) {
            return hostId == userId || parts.containsKey(String.valueOf(userId));
        }

        List<Integer> userIds() {
            List<Integer> ids = new ArrayList<>();
            for (String p : parts.keySet()) {
                if (p.matches("\\d+")) {
                    ids.add(Integer.parseInt(p));
                }
            }
            return ids;
        }
    }

    private final Directory directory;
    private final GroupStore groups;
    private final MessageStore store;
    private final MessageChannel channel;
    /** the booking bodies by event id (what UcServer.conferences() shows, and call-outs look up) */
    private final Map<Long, JSONObject> bodies;
    /** the conferences' summaries (records, documents, recordings), shared with the summary list */
    private final List<JSONObject> summaries;
    /** the forwards received (the request bodies), oldest first */
    private final List<JSONObject> forwards;
    final Map<Long, Conf> all = new ConcurrentHashMap<>();
    /** event id -> user id -> the travel reminder (origin, destination, duration) */
    final Map<Long, Map<Integer, JSONObject>> reminders = new ConcurrentHashMap<>();
    /** user id -> the Exchange binding (bindingData, resId, userId) */
    final Map<Integer, JSONObject> bindings = new ConcurrentHashMap<>();
    /** the phone access number handed out for joining by phone */
    volatile String accessNumber = "4008100100";
    /** the meeting platform where cloud conferences are registered, or null */
    volatile MeetingServer meeting;

    Conferences(Directory directory, GroupStore groups, MessageStore store, MessageChannel channel,
            Map<Long, JSONObject> bodies, List<JSONObject> summaries, List<JSONObject> forwards) {
        this.directory = directory;
        this.groups = groups;
        this.store = store;
        this.channel = channel;
        this.bodies = bodies;
        this.summaries = summaries;
        this.forwards = forwards;
    }

    /** The reply of a conference call, or null when the call is not one. */
    JSONObject handle(String prefix, String path, Directory.User user, JSONObject json) throws JSONException {
        JSONObject in = json == null ? new JSONObject() : json;
        if ("/uniform/rs/exchange".equals(prefix)) {
            return exchange(path, user, in);
        }
        if (!"/uniform/rs".equals(prefix)) {
            return null;
        }
        switch (path) {
            case "/conferencepc3/CreateReservConference_new":
                return create(user, in);
            case "/conferencepc3/updateReservConference_new":
                return update(user, in);
            case "/conferencepc3/cancelReservConference_new":
                return cancel(user, in);
            case "/conference/forwardConference_new":
                return forward(user, in);
            case "/conference/processConferenceInvitation":
                return answer(user, in);
            case "/conference/getConferenceList":
                return list(user, in);
            case "/conference/getConferenceInfoByIds":
                return details(user, in);
            case "/conference/briefList":
                return briefs(user, seconds(in.optLong("startTime")), seconds(in.optLong("endTime")), false);
            case "/conference/changedBriefList":
                return briefs(user, seconds(in.optLong("startTime")), 0, true);
            case "/conference/recurrence/all": {
                List<Conf> mine = new ArrayList<>();
                for (Conf c : sorted(user.id)) {
                    if (!c.cancelled && c.body.optJSONObject("cycleRole") != null) {
                        mine.add(c);
                    }
                }
                return ok(mine.isEmpty() ? "" : ics(mine));
            }
            case "/conference/getShareList":
                // nobody shares a calendar with anybody here
                return ok(new JSONObject().put("owner", String.valueOf(user.id)).put("other", new JSONArray())
                        .put("other_allow_external", new JSONArray()));
            case "/conference/remind/create":
                return remindCreate(user, in);
            case "/conference/remind/detail": {
                Map<Integer, JSONObject> r = reminders.get(in.optLong("eventId"));
                JSONObject info = r == null ? null : r.get(user.id);
                return ok(info == null ? JSONObject.NULL : info);
            }
            case "/conference/remind/remove": {
                Map<Integer, JSONObject> r = reminders.get(in.optLong("eventId"));
                if (r == null || r.remove(user.id) == null) {
                    return reply(CODE_BAD_PARAM, "no travel reminder");
                }
                return ok(new JSONArray());
            }
            case "/conferencepc3/getPhoneAccessNum":
                return ok(new JSONArray().put(new JSONObject().put("accessno", accessNumber)));
            case "/conference/getjoinurl": {
                Conf c = all.get(in.optLong("eventId"));
                MeetingServer m = meeting;
                if (c == null || m == null || m.getPort() < 0) {
                    return reply(CODE_NO_CONF, "no such cloud conference");
                }
                return ok(new JSONObject().put("common", m.getUniformUrl() + "/j/" + c.eventId).toString());
            }
            case "/conference/device/listbyeventid": {
                // the rooms booked with the conference, as the host sent them (no room list here)
                Conf c = all.get(in.optLong("eventId"));
                if (c == null || !c.hasUser(user.id)) {
                    return reply(CODE_NO_CONF, "no such conference");
                }
                JSONArray rooms = c.body.optJSONArray("composeRoomList");
                return ok(new JSONObject().put("room", rooms == null ? new JSONArray() : rooms).toString());
            }
            case "/conference/delRecordVideo":
                return deleteRecording(user, in);
            case "/confsummary/uploadFile":
                return uploadFile(user, in);
            case "/confsummary/deleteFile":
                return deleteFile(in);
            case "/confsummary/viewConfSummary":
                return viewSummary(in);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- booking

    private JSONObject create(Directory.User user, JSONObject in) throws JSONException {
        Conf c = new Conf();
        c.hostId = user.id;
        c.externalId = in.optString("externalId", null);
        fill(c, in);
        List<Integer> members = c.userIds();
        members.remove(Integer.valueOf(c.hostId));
        c.groupId = groups.create(c.hostId, title(c), 1, 0, 0, "", members, null).id;
        synchronized (all) {
            c.eventId = 100000 + all.size() + 1;
            all.put(c.eventId, c);
        }
        register(c);
        for (int id : c.userIds()) {
            if (id != c.hostId) {
                invite(c, id, ConfMessageType.ConfInviteMsg);
            }
        }
        // the booking shows once its invitations are out
        bodies.put(c.eventId, in);
        return ok(numbers(c));
    }

    /** Takes the fields of a booking or an edit: times, participants (answers kept for those still in). */
    private void fill(Conf c, JSONObject in) {
        c.body = in;
        c.start = in.optLong("startTime");
        c.end = c.start + in.optLong("length") * 60;
        Map<String, Integer> old = new LinkedHashMap<>(c.parts);
        c.parts.clear();
        // the host gives no answer: the clients count the host themselves
        c.parts.put(String.valueOf(c.hostId), NO_ANSWER);
        for (String p : in.optString("participantsLists").split(";")) {
            String key = p.trim();
            if (!key.isEmpty() && !c.parts.containsKey(key)) {
                c.parts.put(key, old.getOrDefault(key, NO_ANSWER));
            }
        }
        c.everInvited.addAll(c.userIds());
        c.changed = now();
    }

    private JSONObject numbers(Conf c) throws JSONException {
        return new JSONObject().put("conferenceid", (int) c.eventId).put("eventid", c.eventId)
                .put("pcode1", "1" + c.eventId).put("pcode2", "2" + c.eventId).put("billingcode", (int) c.eventId)
                .put("groupId", c.groupId);
    }

    private JSONObject update(Directory.User user, JSONObject in) throws JSONException {
        Conf c = all.get(in.optLong("eventId"));
        if (c == null || c.cancelled) {
            return reply(CODE_EDIT_NO_CONF, "no such conference");
        }
        if (c.hostId != user.id) {
            return reply(CODE_BAD_PARAM, "only the host may edit the conference");
        }
        Set<Integer> before = new LinkedHashSet<>(c.userIds());
        fill(c, in);
        bodies.put(c.eventId, in);
        GroupStore.Group g = groups.get(c.groupId);
        if (g != null) {
            List<Integer> gone = new ArrayList<>(before);
            gone.removeAll(c.userIds());
            List<Integer> added = c.userIds();
            added.removeAll(before);
            groups.removeMembers(g, gone);
            groups.addMembers(g, added, null);
            g.name = title(c);
        }
        register(c);
        before.addAll(c.userIds());
        for (int id : before) {
            if (id != c.hostId) {
                // one who is no longer in it learns so from the update (it lacks him)
                invite(c, id, ConfMessageType.ConfUpdateMsg);
            }
        }
        return ok(numbers(c).put("updateflag", 0));
    }

    private JSONObject cancel(Directory.User user, JSONObject in) throws JSONException {
        Conf c = all.get(in.optLong("eventId"));
        if (c == null || c.cancelled) {
            return reply(CODE_CANCEL_NO_CONF, "no such conference");
        }
        if (c.hostId != user.id) {
            return reply(CODE_BAD_PARAM, "only the host may cancel the conference");
        }
        c.cancelled = true;
        c.changed = now();
        MeetingServer m = meeting;
        if (m != null && m.getStore().getConference(String.valueOf(c.eventId)) != null) {
            m.getStore().getConference(String.valueOf(c.eventId)).ended = true;
        }
        for (int id : c.userIds()) {
            if (id != c.hostId) {
                ConfCancelContent content = new ConfCancelContent(c.eventId, (int) c.start,
                        (int) in.optLong("ori_start"), 0, ics(c));
                UcMessageBody body = new UcMessageBody();
                body.setConfCancel(content);
                post(c, c.hostId, id, ConfMessageType.ConfCancelMsg.getValue(),
                        ConfCancelMessageId.DefaultId.getValue(), body);
            }
        }
        return ok(new JSONArray());
    }

    private JSONObject forward(Directory.User user, JSONObject in) throws JSONException {
        Conf c = all.get(in.optLong("eventId"));
        if (c == null || c.cancelled || !c.hasUser(user.id)) {
            return reply(CODE_BAD_PARAM, "conference not found");
        }
        JSONArray people = in.optJSONArray("participantsLists");
        List<Integer> added = new ArrayList<>();
        for (int i = 0; people != null && i < people.length(); i++) {
            String key = people.getJSONObject(i).optString("user").trim();
            if (!key.isEmpty() && !c.parts.containsKey(key)) {
                c.parts.put(key, NO_ANSWER);
                if (key.matches("\\d+")) {
                    added.add(Integer.parseInt(key));
                }
            }
        }
        c.everInvited.addAll(added);
        c.changed = now();
        if (groups.get(c.groupId) != null) {
            groups.addMembers(groups.get(c.groupId), added, null);
        }
        register(c);
        for (int id : added) {
            invite(c, id, ConfMessageType.ConfForwardMsg);
        }
        forwards.add(in);
        return ok(numbers(c));
    }

    /** An invitee accepts (status 1) or declines (0); the host learns of it. */
    private JSONObject answer(Directory.User user, JSONObject in) throws JSONException {
        Conf c = all.get(in.optLong("eventId"));
        String me = String.valueOf(user.id);
        if (c == null || c.cancelled || !c.parts.containsKey(me)) {
            return reply(CODE_NO_CONF, "not invited to this conference");
        }
        boolean accept = in.optInt("status") == 1;
        c.parts.put(me, accept ? ACCEPTED : DECLINED);
        c.changed = now();
        UcMessageBody body = new UcMessageBody();
        if (accept) {
            body.setConfReceive(new IQReceiveContent(c.eventId, (int) c.start, c.hostId, 0, 0, ics(c)));
        } else {
            body.setConfReject(new IQRejectContent(c.eventId, (int) c.start, c.hostId, 0, 0, ics(c)));
        }
        post(c, user.id, c.hostId, ConfMessageType.ConfInviteMsg.getValue(),
                (accept ? ConfInviteMessageId.IQReceive : ConfInviteMessageId.IQReject).getValue(), body);
        return ok(new JSONArray());
    }

    /** The answer a participant gave, or -1 when not invited. */
    int answerOf(long eventId, int userId) {
        Conf c = all.get(eventId);
        Integer a = c == null ? null : c.parts.get(String.valueOf(userId));
        return a == null ? -1 : a;
    }

    /**
     * Registers a booked conference on the attached meeting platform (conference id = event id):
     * the clients join any booked conference there, the cloud flag only widens the ways to join.
     */
    private void register(Conf c) {
        MeetingServer m = meeting;
        if (m == null) {
            return;
        }
        List<String> invitees = new ArrayList<>();
        for (int id : c.userIds()) {
            invitees.add(String.valueOf(id));
        }
        stubserver.meeting.MeetingStore.Conference mc = m.getStore().getConference(String.valueOf(c.eventId));
        if (mc == null) {
            mc = m.getStore().addConference(String.valueOf(c.eventId), title(c), String.valueOf(c.hostId), c.start,
                    c.end, invitees.toArray(new String[0]));
        }
        mc.title = title(c);
        mc.startTime = c.start;
        mc.endTime = c.end;
        mc.invitees.addAll(invitees);
        mc.pcode1 = "1" + c.eventId;
        mc.pcode2 = "2" + c.eventId;
    }

    private static String title(Conf c) {
        return decode(c.body.optString("title"));
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- lists

    /** The conferences the user hosts or is invited to, by start time. */
    private List<Conf> sorted(int userId) {
        List<Conf> list = new ArrayList<>();
        for (Conf c : all.values()) {
            if (c.hasUser(userId)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> a.start != b.start ? Long.compare(a.start, b.start) : Long.compare(a.eventId, b.eventId));
        return list;
    }

    private JSONObject list(Directory.User user, JSONObject in) throws JSONException {
        long from = seconds(in.optLong("startTime"));
        long to = seconds(in.optLong("endTime"));
        long filter = in.optLong("eventIdFilter");
        boolean asc = in.optBoolean("filterAsc", true);
        int limit = in.optInt("limit", 0);
        List<Conf> picked = new ArrayList<>();
        for (Conf c : sorted(user.id)) {
            if (!c.cancelled && c.body.optJSONObject("cycleRole") == null && (from <= 0 || c.end >= from)
                    && (to <= 0 || c.start <= to) && c.eventId != filter) {
                picked.add(c);
            }
        }
        if (!asc) {
            java.util.Collections.reverse(picked);
        }
        int pages = limit > 0 ? (picked.size() + limit - 1) / limit : 1;
        if (limit > 0 && picked.size() > limit) {
            picked = new ArrayList<>(picked.subList(0, limit));
        }
        return ok(new JSONObject().put("icalendar", picked.isEmpty() ? "" : ics(picked)).put("pagecount", pages));
    }

    private JSONObject details(Directory.User user, JSONObject in) throws JSONException {
        List<Conf> found = new ArrayList<>();
        JSONObject failed = new JSONObject();
        List<Long> ids = new ArrayList<>();
        for (String s : in.optString("eventIds").split("[;,]")) {
            if (s.trim().matches("\\d+")) {
                ids.add(Long.parseLong(s.trim()));
            }
        }
        if (in.optLong("conferenceId") > 0) {
            ids.add(in.optLong("conferenceId"));
        }
        for (long id : ids) {
            Conf c = all.get(id);
            if (c != null && (c.hasUser(user.id) || c.everInvited.contains(user.id))) {
                found.add(c);
            } else {
                failed.put(String.valueOf(id), CODE_NO_CONF);
            }
        }
        JSONObject reply = ok(found.isEmpty() ? "" : ics(found));
        if (found.isEmpty() && failed.length() > 0) {
            reply.put("failed", failed);
        }
        return reply;
    }

    /** Brief list of the conferences in a time range, or of those changed since a time (cancelled ones too). */
    private JSONObject briefs(Directory.User user, long from, long to, boolean changed) throws JSONException {
        JSONArray info = new JSONArray();
        List<Conf> mine = new ArrayList<>();
        for (Conf c : all.values()) {
            if (c.hasUser(user.id) || (changed && c.everInvited.contains(user.id))) {
                mine.add(c);
            }
        }
        for (Conf c : mine) {
            boolean take = changed ? c.changed >= from
                    : !c.cancelled && (from <= 0 || c.end >= from) && (to <= 0 || c.start <= to);
            if (take) {
                info.put(new JSONObject().put("eventId", c.eventId).put("startTime", c.start).put("endTime", c.end)
                        .put("oriStart", 0).put("parentId", 0));
            }
        }
        return ok(new JSONObject().put("currServerTime", now()).put("eventInfo", info));
    }

    // ---------------------------------------------------------------- reminders, summaries

    private JSONObject remindCreate(Directory.User user, JSONObject in) throws JSONException {
        Conf c = all.get(in.optLong("eventId"));
        if (c == null || c.cancelled || !c.hasUser(user.id)) {
            return reply(CODE_NO_CONF, "no such conference");
        }
        if (c.start <= now()) {
            return reply(CODE_STARTED, "the conference has begun");
        }
        JSONObject address = new JSONObject();
        String extras = c.body.optString("extrasInfo", "");
        if (!extras.isEmpty()) {
            try {
                address = new JSONObject(decode(extras)).optJSONObject("address");
            } catch (JSONException e) {
                address = null;
            }
        }
        if (address == null || !address.has("latitude") || !address.has("longitude")) {
            return reply(CODE_BAD_PARAM, "the conference has no place on the map");
        }
        double lat = in.optDouble("originLat", 0);
        double lng = in.optDouble("originLng", 0);
        double destLat = address.optDouble("latitude");
        double destLng = address.optDouble("longitude");
        // on the road at 30 km/h
        long duration = Math.round(distanceKm(lat, lng, destLat, destLng) / 30 * 3600);
        JSONObject info = new JSONObject().put("originDesc", in.optString("originDesc")).put("originLat", lat)
                .put("originLng", lng).put("destDesc", decode(c.body.optString("location")))
                .put("destLat", destLat).put("destLng", destLng).put("duration", duration);
        reminders.computeIfAbsent(c.eventId, k -> new ConcurrentHashMap<>()).put(user.id, info);
        return ok(new JSONObject().put("duration", duration).toString());
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Adds a document to a conference's summaries; answers with the stored summary. */
    private JSONObject uploadFile(Directory.User user, JSONObject in) throws JSONException {
        Conf c = all.get(in.optLong("eventId"));
        JSONObject data = in.optJSONObject("data");
        if (c == null || !c.hasUser(user.id) || data == null) {
            return reply(CODE_BAD_PARAM, "no such conference or no document");
        }
        long time = now();
        JSONObject summary;
        synchronized (summaries) {
            int id = summaries.size() + 1;
            for (JSONObject o : summaries) {
                id = Math.max(id, o.optInt("summaryId") + 1);
            }
            JSONObject doc = new JSONObject(data.toString()).put("id", id).put("user_id", user.id)
                    .put("user_name", user.displayName).put("created", time * 1000).put("modify", time * 1000);
            summary = new JSONObject().put("eventId", c.eventId).put("conferenceId", c.eventId).put("summaryId", id)
                    .put("createTime", time).put("updateTime", time).put("creator", user.id)
                    .put("type", in.optInt("documentType") == 3 ? "cloudfile" : "doc").put("extrasInfo", doc);
            summaries.add(summary);
        }
        return ok(new JSONArray().put(summary));
    }

    private JSONObject deleteFile(JSONObject in) throws JSONException {
        long id = in.optLong("summaryId");
        synchronized (summaries) {
            for (JSONObject o : summaries) {
                if (o.optLong("summaryId") == id) {
                    summaries.remove(o);
                    return ok(new JSONArray().put(o));
                }
            }
        }
        return reply(CODE_BAD_PARAM, "no such summary");
    }

    private JSONObject viewSummary(JSONObject in) throws JSONException {
        long id = in.optLong("summaryId");
        for (JSONObject o : summaries) {
            if (o.optLong("summaryId") == id) {
                Conf c = all.get(o.optLong("eventId"));
                String title = c == null ? decode(o.optString("confTitle")) : title(c);
                JSONObject extras = o.optJSONObject("extrasInfo");
                return ok(new JSONObject().put("eventid", o.optLong("eventId")).put("summaryId", id)
                        .put("groupId", o.optInt("groupId")).put("conferenceTitle", title).put("confTitle", title)
                        .put("createTime", o.optLong("createTime")).put("updateTime", o.optLong("updateTime"))
                        .put("creator", o.optInt("creator"))
                        .put("confSummary", extras == null ? "" : extras.optString("detail_content"))
                        .put("confStartTime", c == null ? 0 : c.start));
            }
        }
        return reply(CODE_BAD_PARAM, "no such summary");
    }

    /**
     * Removes a conference's recording, named by eventId, conferenceId and confStartTime, from its
     * summaries; only its operator (who recorded it) may.
     */
    private JSONObject deleteRecording(Directory.User user, JSONObject in) throws JSONException {
        long eventId = in.optLong("eventId");
        String confId = in.optString("conferenceId");
        synchronized (summaries) {
            for (JSONObject o : summaries) {
                if ("video".equals(o.optString("type")) && o.optLong("eventId") == eventId
                        && (confId.isEmpty() || confId.equals(o.optString("conferenceId")))
                        && in.optLong("confStartTime") == o.optLong("startTime")) {
                    if (o.getJSONObject("extrasInfo").optInt("operatorId") != user.id) {
                        return reply(CODE_NO_PERMIT, "not the recording's operator");
                    }
                    summaries.remove(o);
                    return ok(new JSONArray());
                }
            }
        }
        return reply(CODE_BAD_PARAM, "no such recording");
    }

    // ---------------------------------------------------------------- Exchange

    private JSONObject exchange(String path, Directory.User user, JSONObject in) throws JSONException {
        switch (path) {
            case "/setExchangeBindingInfo":
                if (in.optInt("status") == 1) {
                    bindings.put(user.id, new JSONObject().put("bindingData", in.optString("bindingData"))
                            .put("resId", in.optString("resId")).put("userId", user.id));
                } else {
                    bindings.remove(user.id);
                }
                return ok(new JSONArray());
            case "/getExchangeBindingInfo": {
                JSONObject b = bindings.get(user.id);
                return ok(b == null ? JSONObject.NULL : b);
            }
            case "/setExchangeSyncInfo": {
                JSONObject sync = in.optJSONObject("externalSyncInfo");
                for (java.util.Iterator<String> it = sync == null ? null : sync.keys(); it != null && it.hasNext(); ) {
                    String key = it.next();
                    Conf c = key.matches("\\d+") ? all.get(Long.parseLong(key)) : null;
                    if (c == null || !c.hasUser(user.id)) {
                        return reply(CODE_NO_CONF, "no such conference: " + key);
                    }
                    c.externalId = sync.optString(key);
                    c.lastSyncDate = System.currentTimeMillis();
                }
                return ok(new JSONArray());
            }
            case "/getExchangeSyncInfo": {
                JSONArray ids = in.optJSONArray("eventIds");
                JSONArray out = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    Conf c = all.get(ids.optLong(i));
                    if (c != null && c.hasUser(user.id)) {
                        out.put(new JSONObject().put("eventId", c.eventId).put("lastSyncDate", c.lastSyncDate)
                                .put("externalId", c.externalId == null ? JSONObject.NULL : c.externalId));
                    }
                }
                return ok(out);
            }
            case "/getEventIdsByExternalIds": {
                JSONArray ids = in.optJSONArray("externalIds");
                JSONArray out = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    for (Conf c : all.values()) {
                        if (c.hasUser(user.id) && ids.optString(i).equals(c.externalId)) {
                            out.put(c.eventId);
                        }
                    }
                }
                return ok(out);
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- notices

    private void invite(Conf c, int to, ConfMessageType type) {
        IQInviteContent content = new IQInviteContent(c.eventId, (int) c.start, c.hostId, c.groupId, 0,
                (byte) (c.body.optJSONObject("cycleRole") != null ? 1 : 0), ics(c));
        UcMessageBody body = new UcMessageBody();
        body.setConfInvite(content);
        post(c, c.hostId, to, type.getValue(), ConfInviteMessageId.IQInvite.getValue(), body);
    }

    /**
     * Posts a conference notice from one user to another in the two's conversation of that conference
     * (each conference its own session, also in the sessions list after a login).
     */
    private void post(Conf c, int from, int to, int protocolType, int protocolId, UcMessageBody body) {
        if (directory.user(to) == null) {
            return;
        }
        try {
            UcMessageHead head = new UcMessageHead();
            head.version = 256;
            head.setId((int) (System.nanoTime() & 0x7fffffff));
            head.appid = (short) AppId.AppMeeting.getValue();
            head.pri = (byte) PriType.thrift_type.getValue();
            head.protocoltype = (byte) protocolType;
            head.protocolid = (short) protocolId;
            head.from = new JID(from, Directory.SITE_ID, 0);
            head.to = new JID(to, Directory.SITE_ID, 0);
            head.controlPri = (byte) (ControlPriType.webpush_send_type.getValue()
                    | ControlPriType.webpush_count_type.getValue());
            head.channelPri = (short) ChannelPriType.channel0.getValue();
            byte[] bytes = new TSerializer(new TCompactProtocol.Factory()).serialize(body);
            Set<Integer> receivers = new LinkedHashSet<>();
            receivers.add(to);
            receivers.add(from);
            channel.post(store.conference(c.eventId, from, to), head, bytes, receivers);
        } catch (Exception e) {
            System.err.println("ucserver: conference notice not posted: " + e);
        }
    }

    /**
     * The conference notices posted to a user, oldest first, each as "<message type> <protocol id>
     * <event id> <title>" (ConfInviteMsg 1 ..., ConfUpdateMsg 1 ..., ConfCancelMsg 1 ..., ConfInviteMsg 2|3 for answers).
     */
    List<String> notices(int userId) throws Exception {
        List<MessageStore.Stored> found = new ArrayList<>();
        synchronized (store) {
            for (MessageStore.Conversation conv : store.conversationsOf(userId, new java.util.HashSet<Integer>())) {
                for (MessageStore.Stored m : conv.messages) {
                    if (m.appId == AppId.AppMeeting.getValue() && m.toUser == userId) {
                        found.add(m);
                    }
                }
            }
        }
        found.sort((x, y) -> Long.compare(x.seq, y.seq));
        List<String> list = new ArrayList<>();
        for (MessageStore.Stored m : found) {
            UcMessageBody body = new UcMessageBody();
            new org.apache.thrift.TDeserializer(new TCompactProtocol.Factory()).deserialize(body, m.body);
            long eventId = 0;
            String ics = "";
            if (body.confInvite != null) {
                eventId = body.confInvite.eventId;
                ics = body.confInvite.icalendar;
            } else if (body.confReceive != null) {
                eventId = body.confReceive.eventId;
                ics = body.confReceive.icalendar;
            } else if (body.confReject != null) {
                eventId = body.confReject.eventId;
                ics = body.confReject.icalendar;
            } else if (body.confCancel != null) {
                eventId = body.confCancel.eventId;
                ics = body.confCancel.icalendar;
            }
            java.util.regex.Matcher t = java.util.regex.Pattern.compile("\\r\\nSUMMARY:([^\\r]*)").matcher(ics);
            list.add(ConfMessageType.findByValue(m.protocolType) + " " + m.protocolId + " " + eventId + " "
                    + (t.find() ? decode(t.group(1)) : ""));
        }
        return list;
    }

    // ---------------------------------------------------------------- iCalendar

    String ics(Conf c) {
        List<Conf> one = new ArrayList<>();
        one.add(c);
        return ics(one);
    }

    /** The conferences as the clients read them (CalendarUtil.parseICalendar). */
    String ics(List<Conf> list) {
        StringBuilder s = new StringBuilder();
        s.append("BEGIN:VCALENDAR\r\nPRODID:-//stubserver//uc conferences//ZH\r\nVERSION:2.0\r\nCALSCALE:GREGORIAN\r\n");
        for (Conf c : list) {
            JSONObject b = c.body;
            Directory.User host = directory.user(c.hostId);
            s.append("BEGIN:VEVENT\r\n");
            line(s, "UID", c.eventId + "@ucserver");
            line(s, "DTSTAMP", utc(now()));
            line(s, "DTSTART", utc(c.start));
            line(s, "DTEND", utc(c.end));
            line(s, "LAST-MODIFIED", utc(c.changed));
            line(s, "SUMMARY", b.optString("title"));
            line(s, "LOCATION", b.optString("location"));
            line(s, "DESCRIPTION", b.optString("summary"));
            line(s, "STATUS", c.cancelled ? "CANCELLED" : "CONFIRMED");
            line(s, "CATEGORIES", String.valueOf(b.optInt("categories", 1)));
            line(s, "X-WR-EVENTID", String.valueOf(c.eventId));
            line(s, "X-WR-CONFERENCEID", String.valueOf(c.eventId));
            line(s, "X-WR-BILLINGCODE", String.valueOf(c.eventId));
            line(s, "X-WR-PCODE1", "1" + c.eventId);
            line(s, "X-WR-PCODE2", "2" + c.eventId);
            line(s, "X-WR-HOSTID", String.valueOf(c.hostId));
            line(s, "X-WR-HOSTNAME", host == null ? "" : host.displayName);
            line(s, "X-WR-ISGNET", String.valueOf(b.optInt("isGnet")));
            line(s, "X-WR-ALLOWHARDVIDEO", String.valueOf(b.optInt("allowHardVideo")));
            line(s, "X-WR-ALLOWBOX", String.valueOf(b.optInt("allowBox")));
            line(s, "X-WR-ALLOWLYNC", String.valueOf(b.optInt("allowLync")));
            line(s, "X-WR-IMPORTANCE", String.valueOf(b.optInt("importance")));
            line(s, "X-WR-WHOLETYPE", String.valueOf(b.optInt("wholeType")));
            line(s, "X-WR-EVENTSOURCE", String.valueOf(b.optInt("eventSource")));
            line(s, "X-WR-GROUP-ID", String.valueOf(c.groupId));
            line(s, "X-WR-UPD-FLAG", "0");
            if (b.has("extrasInfo")) {
                line(s, "X-WR-EXTRASINFO", b.optString("extrasInfo"));
            }
            if (c.externalId != null) {
                line(s, "X-WR-EXCHANGE-EXTERNAL-ID", c.externalId);
                line(s, "X-WR-EXCHANGE-LAST-SYNC-DATE", String.valueOf(c.lastSyncDate));
            }
            JSONObject cycle = b.optJSONObject("cycleRole");
            if (cycle != null) {
                StringBuilder r = new StringBuilder("FREQ=").append(cycle.optString("frequency").toUpperCase(Locale.ROOT))
                        .append(";INTERVAL=").append(Math.max(1, cycle.optInt("interval", 1)));
                if (!cycle.optString("byday").isEmpty()) {
                    r.append(";BYDAY=").append(cycle.optString("byday"));
                }
                if (!cycle.optString("bymonthday").isEmpty()) {
                    r.append(";BYMONTHDAY=").append(cycle.optString("bymonthday"));
                }
                if (b.optLong("repeatEndDate") > 0) {
                    r.append(";UNTIL=").append(utc(seconds(b.optLong("repeatEndDate"))));
                } else if (b.optInt("repeatCount") > 0) {
                    r.append(";COUNT=").append(b.optInt("repeatCount"));
                }
                line(s, "RRULE", r.toString());
            }
            for (Map.Entry<String, Integer> p : c.parts.entrySet()) {
                String key = p.getKey();
                boolean user = key.matches("\\d+");
                s.append("ATTENDEE;CN=").append(quote(key)).append(";ROLE=")
                        .append(user && Integer.parseInt(key) == c.hostId ? "CHAIR" : "REQ-PARTICIPANT")
                        .append(";PARTSTAT=").append(partStat(p.getValue())).append(":mailto:")
                        .append(user ? key + "@ucserver.local" : key).append("\r\n");
            }
            JSONArray phones = b.optJSONArray("phoneAttendList");
            for (int i = 0; phones != null && i < phones.length(); i++) {
                JSONObject ph = phones.optJSONObject(i);
                if (ph != null) {
                    s.append("X-PHONE-ATTENDEE;CN=").append(quote(ph.optString("phone"))).append(";X-NAME=")
                            .append(quote(ph.optString("name"))).append(";X-EMAIL=").append(quote(ph.optString("email")))
                            .append(";ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION:tel:").append(ph.optString("phone"))
                            .append("\r\n");
                }
            }
            s.append("END:VEVENT\r\n");
        }
        return s.append("END:VCALENDAR\r\n").toString();
    }

    private static void line(StringBuilder s, String name, String value) {
        s.append(name).append(':').append(value.replace("\r", "").replace("\n", "\\n")).append("\r\n");
    }

    private static String quote(String v) {
        return "\"" + v.replace("\"", "") + "\"";
    }

    private static String partStat(int answer) {
        return answer == ACCEPTED ? "ACCEPTED" : answer == DECLINED ? "DECLINED" : "NEEDS-ACTION";
    }

    private static String utc(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    /** A time the clients sent in seconds or milliseconds, in seconds. */
    private static long seconds(long t) {
        return t > 100000000000L ? t / 1000 : t;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---------------------------------------------------------------- envelopes

    private static JSONObject reply(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return reply(0, "").put("data", data).put("timestamp", System.currentTimeMillis());
    }
}
