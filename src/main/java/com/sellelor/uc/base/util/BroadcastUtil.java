package com.sellelor.uc.base.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PatternMatcher;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.chat.task.QueryMsgNumTask;
import com.sellelor.uc.biz.conf.ConfSummary;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.FileComments;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.receiver.PhoneStateReceiver;
import com.sellelor.uc.thrift.SessionTopContent;
import com.sellelor.uc.thrift.SyncMessageId;

import java.io.Serializable;

/**
 * Static helpers with no state of their own. Every path ends in the three LocalBroadcastManager
 * wrappers at the bottom of the class.
 */
public class BroadcastUtil {

    private static final String TAG = "BroadcastUtil";

    public static void sendChatMsgBroadcast(final Message message) {
        Intent intent = new Intent("com.sellelor.uc.action.newmsg");
        intent.putExtra("extra_message", message);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/message/" + message.getConversationType() + "/" + message.getIdentify()));
        sendBroadcast(intent);
    }

    /**
     * Same extra and URI as sendChatMsgBroadcast, but the caller picks the action. Only receivers
     * registered for that exact action and a matching URI prefix get it.
     */
    public static void sendBBSCustomMsgBroadcast(String action, final Message message) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_message", message);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/message/" + message.getConversationType() + "/" + message.getIdentify()));
        sendBroadcast(intent);
    }

    /**
     * The caller picks the action. The "/conf/<eventID>" URI lines up with
     * registerConferenceReceiver, which listens for confInvite, confUpdate and confForward.
     * conference must be non-null because startTime and eventID are read from it, and the start
     * time is also copied into its own extra.
     */
    public static void sendConferenceBroadcast(Message message, Conference conference, int userId, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_message", message);
        intent.putExtra("extra_conference", conference);
        intent.putExtra("extra_user_id", userId);
        intent.putExtra("extra_conference_start_time", conference.startTime);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/conf/" + conference.eventID));
        sendBroadcast(intent);
    }

    /**
     * With a parentEventId, the filter only accepts URIs whose path starts with
     * "/recconf/exclude/<parentEventId>", the shape that sendRecConfExcludeBroadcast writes. With
     * null, no data rule is added.
     */
    public static void registerRecConfExcludeReceiver(BroadcastReceiver receiver, String parentEventId) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelor.uc.action.recConfExclude");
        if (parentEventId != null) {
            String uriSegment = "gnet://com.sellelor.uc/recconf/exclude/" + parentEventId;
            Uri uri = Uri.parse(uriSegment);

            // Passing null as the port in addDataAuthority accepts any port. The scheme, host and
            // path rules together decide whether a URI matches this filter.
            intentFilter.addDataAuthority(uri.getHost(), null);
            intentFilter.addDataScheme(uri.getScheme());
            // PATTERN_PREFIX compares by string prefix, so the path "/recconf/exclude/12" also
            // accepts "/recconf/exclude/123".
            intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);
        }
        registerReceiver(receiver, intentFilter);
    }

    /**
     * Receivers get this only when the passed action equals the one they registered, such as
     * recConfExclude in registerRecConfExcludeReceiver. The three ids and the start time are
     * written as long extras and the user id as an int, so readers need getLongExtra and
     * getIntExtra to match.
     */
    public static void sendRecConfExcludeBroadcast(Message message, long parentEventId, long originalStartTime, long exceptEventId, int userId, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_message", message);
        intent.putExtra("extra_parent_event_id", parentEventId);
        intent.putExtra("extra_user_id", userId);
        intent.putExtra("extra_ori_start_time", originalStartTime);
        intent.putExtra("extra_event_id", exceptEventId);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/recconf/exclude/" + parentEventId));
        sendBroadcast(intent);
    }

    /**
     * Carries no extras and no data URI, so it pairs with filters built without a URI, such as
     * registerShareRecConfBroadcast when the action is shareRecConfExclude.
     */
    public static void sendShareRecConfBroadcast(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    public static void registerShareRecConfBroadcast(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.shareRecConfExclude");
        registerReceiver(receiver, filter);
    }

    /**
     * There is no data URI, so every receiver for this action gets every message, whatever its
     * conversation.
     */
    public static void sendOaMsgBroadcast(final Message message) {
        Intent intent = new Intent("com.sellelor.uc.action.oastate.newmsg");
        intent.putExtra("extra_message", message);
        sendBroadcast(intent);
    }

    /**
     * Same shape as the OA sender: only the action tells listeners apart.
     */
    public static void sendApiEventNumberMsgBroadcast(final Message message) {
        Intent intent = new Intent("com.sellelor.uc.action.app.eventnumber");
        intent.putExtra("extra_message", message);
        sendBroadcast(intent);
    }

    public static void sendApiAppChangeMsgBroadcast(final Message message) {
        Intent intent = new Intent("com.sellelor.uc.action.app.change.event");
        intent.putExtra("extra_message", message);
        sendBroadcast(intent);
    }

    /**
     * The entity type travels under "extra_conversation". There is no URI, so each listener checks
     * the session id extra itself.
     */
    public static void refreshConversationBroadcast(long sessionId, int entityType) {
        Intent intent = new Intent("com.sellelor.uc.action.refreshConversation");
        intent.putExtra("extra_session_id", sessionId);
        intent.putExtra("extra_conversation", entityType);
        sendBroadcast(intent);
    }

    /**
     * Sent with no data URI, so every newSession listener gets each session update before the
     * count task is started.
     */
    public static void sendSessionBroadcast(final SessionInfo sInfo) {
        Intent intent = new Intent("com.sellelor.uc.action.newSession");
        intent.putExtra("extra_session_info", sInfo);
        sendBroadcast(intent);
        new QueryMsgNumTask().execute();// 需要单独处理的情况 通过TASK重新获取总数
    }

    public static void sendCloudAuthBroadcast() {
        Intent intent = new Intent("com.sellelor.uc.action.cloudAuthRefresh");
        sendBroadcast(intent);
    }

    /**
     * Only the session id extra identifies the session. This differs from sendMsgClearBroadcast,
     * which also scopes by URI.
     */
    public static void sendMsgDelBroadcast(long sessionId) {
        Intent intent = new Intent("com.sellelor.uc.action.delMsg");
        intent.putExtra("extra_session_id", sessionId);
        sendBroadcast(intent);
    }

    /**
     * The request sequence id is stored under the plain key "seq", not under an "extra_" key, so
     * readers must use exactly that key.
     */
    public static void sendMsgRevocationBroadcast(long sessionId, long requestSeqId) {
        Intent intent = new Intent("com.sellelor.uc.action.revocation");
        intent.putExtra("seq", requestSeqId);
        intent.putExtra("extra_session_id", sessionId);
        sendBroadcast(intent);
    }

    /**
     * Five extras describe the change; the conference is named only by "extra_conf_id", so
     * listeners filter on it themselves.
     */
    public static void sendConfMfUpdateBroadcast(long confId, boolean isMfAllowFlag, boolean isMfMemberFlag, String mfUid, boolean isFromLocal) {
        Intent intent = new Intent("com.sellelor.uc.action.updateTudouConfMf");
        intent.putExtra("extra_conf_id", confId);
        intent.putExtra("mf_is_allow", isMfAllowFlag);
        intent.putExtra("mf_is_member", isMfMemberFlag);
        intent.putExtra("mf_uid", mfUid);
        intent.putExtra("mf_is_local", isFromLocal);
        sendBroadcast(intent);
    }

    public static void sendConfMfRefreshBroadcast() {
        Intent intent = new Intent("com.sellelor.uc.action.refreshTudouConfMf");
        sendBroadcast(intent);
    }

    /**
     * The per-session count uses the key "extra_newmsg_num", the same key that sendNewTotalMsg
     * uses for the overall total under a different action.
     */
    public static void sendMsgNumUpdateBroadcast(long sessionId, int newMsgNum) {
        Intent intent = new Intent("com.sellelor.uc.action.updateMsgNum");
        intent.putExtra("extra_session_id", sessionId);
        intent.putExtra("extra_newmsg_num", newMsgNum);
        sendBroadcast(intent);
    }

    /**
     * Archive and delete states (see the next sender) use separate actions and separate boolean
     * keys, so a listener must register for both to track both.
     */
    public static void sendTudouMfArchivedBroadcast(long sessionId, boolean isArchived) {
        Intent intent = new Intent("com.sellelor.uc.action.updateTudouMfArchived");
        intent.putExtra("extra_session_id", sessionId);
        intent.putExtra("is_archived", isArchived);
        sendBroadcast(intent);
    }

    public static void sendTudouMfDeletedBroadcast(long sessionId, boolean isDeleted) {
        Intent intent = new Intent("com.sellelor.uc.action.updateTudouMfDeleted");
        intent.putExtra("extra_session_id", sessionId);
        intent.putExtra("is_deleted", isDeleted);
        sendBroadcast(intent);
    }

    public static void sendAtFlagUpdateBroadcast(long sessionId, boolean hasAtFlag) {
        Intent intent = new Intent("com.sellelor.uc.action.updateAtFlag");
        intent.putExtra("extra_session_id", sessionId);
        intent.putExtra("extra_at_flag", hasAtFlag);
        sendBroadcast(intent);
    }

    /**
     * Any Serializable can be passed; receivers read it back with getSerializableExtra and must
     * cast it themselves.
     */
    public static void sendSelectedItemDelBroadcast(Serializable deletedItem) {
        Intent intent = new Intent("com.sellelor.uc.action.selectedItemDelete");
        intent.putExtra("extra_deleted_item", deletedItem);
        sendBroadcast(intent);
    }

    public static void sendMsgClearBroadcast(long sessionId) {
        // Splits the 64-bit session id: the high word is the session type and the low word is the
        // id. For example, 12884901988 (3 shifted left 32, plus 100) gives type 3, id 100 and
        // "/message/3/100". The int casts keep 32 bits, so a low word of 0xFFFFFFFF prints as -1.
        int sessionType = (int) ((sessionId >> 32) & 0x00000000FFFFFFFFL);
        int id = (int) (sessionId & 0x00000000FFFFFFFFL);
        String uriSegment = "gnet://com.sellelor.uc/message/" + sessionType + "/" + id;
        Intent intent = new Intent("com.sellelor.uc.action.clearMsg");
        intent.setData(Uri.parse(uriSegment));

        // The full packed id also goes out as an extra, so receivers need not rebuild it from the
        // URI.
        intent.putExtra("extra_session_id", sessionId);

        sendBroadcast(intent);
    }

    // 发送文件
    public static void sendFTMsgBroadcast(final Message message) {
        Intent intent = new Intent("com.sellelor.uc.action.fileStateMsg");
        intent.putExtra("extra_message", message);
        intent.setData(Uri.parse("gnet://com.sellelor.uc/message/" + message.getConversationType() + "/" + message.getIdentify()));
        sendBroadcast(intent);
    }

    /**
     * Uses the packed-id URI, so a chat screen filtered on its own "/message/<type>/<id>" prefix
     * only sees acks for itself.
     */
    public static void sendAckBroadcast(long sessionId, Message ackSent) {
        sendSessionMessageBroadcast("com.sellelor.uc.action.ack", sessionId, ackSent);
    }

    // 消息未读人数变更
    public static void sendUnreadCountBroadcast(long sessionId, Message message) {
        sendSessionMessageBroadcast("com.sellelor.uc.action.refreshChatRoomUnreadCount", sessionId, message);
    }

    /**
     * Shared by the ack and unread-count senders. It packs the URI the same way as
     * sendMsgClearBroadcast, so one URI prefix covers acks, unread counts and clears for a
     * session, provided the filter lists those actions.
     */
    private static void sendSessionMessageBroadcast(String action, long sessionId, Message message) {
        Intent intent = new Intent(action);
        intent.putExtra("extra_message", message);

        int sessionType = (int) ((sessionId >> 32) & 0x00000000FFFFFFFFL);
        int id = (int) (sessionId & 0x00000000FFFFFFFFL);
        intent.setData(Uri.parse("gnet://com.sellelor.uc/message/" + sessionType + "/" + id));

        sendBroadcast(intent);
    }

    /**
     * The "/confcancel/<eventId>" path matches registerConfCancelReceiver for the same id. The
     * contacter id is an int extra and the two times are long extras.
     */
    public static void sendConfCancelBroadcast(long eventId, long originalStartTime, Conference conference, int rejectContacterId) {
        Intent intent = new Intent("com.sellelor.uc.action.confCancel");
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_conference", conference);
        intent.putExtra("extra_ori_start_time", originalStartTime);
        intent.putExtra("extra_contacter_id", rejectContacterId);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/confcancel/" + eventId));
        sendBroadcast(intent);
    }

    /**
     * Both payloads use the short keys "id" and "content", and there is no URI.
     */
    public static void sendTopSessionBroadcast(SyncMessageId syncMessageId, SessionTopContent sessionTopContent) {
        Intent intent = new Intent("com.sellelor.uc.action.topsession");
        intent.putExtra("id", syncMessageId);
        intent.putExtra("content", sessionTopContent);
        sendBroadcast(intent);
    }

    /**
     * The group is named only by the "extra_group_id" extra, so each listener compares that id
     * itself.
     */
    public static void sendGroupChatNoDisturbBroadcast(boolean isNoDisturb, int discussionId) {
        Intent intent = new Intent("com.sellelor.uc.action.nodisturb");
        intent.putExtra("extra_no_disturb", isNoDisturb);
        intent.putExtra("extra_group_id", discussionId);
        sendBroadcast(intent);
    }

    /**
     * seq is boxed to a Long by putSerializable and merged into the extras through the Bundle. The
     * URI uses the same high-word and low-word split as sendMsgClearBroadcast.
     */
    public static void sendAtMsgReadedBroadcast(long sessionId, long seq) {
        Intent intent = new Intent("com.sellelor.uc.action.atMsgReaded");
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_at_message", seq);
        intent.putExtras(bundle);
        intent.setData(Uri.parse("gnet://com.sellelor.uc/message/" + (int) ((sessionId >> 32) & 0x00000000FFFFFFFFL) + "/" + (int) (sessionId & 0x00000000FFFFFFFFL)));
        sendBroadcast(intent);
    }

    /**
     * The path "/confreject/<eventId>" matches registerConfRejectReceiver. The extras use the same
     * keys as the cancel and accept senders, so one handler can read all three.
     */
    public static void sendConfRejectedBroadcast(long eventId, long originalStartTime, Conference conference, int rejectContacterId) {
        Intent intent = new Intent("com.sellelor.uc.action.confReject");
        intent.putExtra("extra_conference", conference);
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_ori_start_time", originalStartTime);
        intent.putExtra("extra_contacter_id", rejectContacterId);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/confreject/" + eventId));
        sendBroadcast(intent);
    }

    /**
     * The message travels under its own key, not "extra_message". It is received through
     * registerConfCallOutStateReceiver, which adds no data rule.
     */
    public static void sendConfCallOutState(Message message) {
        Intent intent = new Intent("com.sellelor.uc.action.calloutstate");
        intent.putExtra("extra_conference_call_out_state_msg", message);
        sendBroadcast(intent);
    }

    /**
     * The path "/confaccept/<eventId>" matches registerConfAcceptReceiver.
     */
    public static void sendConfAcceptBroadcast(long eventId, long originalStartTime, Conference conference, int acceptContacterId) {
        Intent intent = new Intent("com.sellelor.uc.action.confAccept");
        intent.putExtra("extra_conference", conference);
        intent.putExtra("extra_event_id", eventId);
        intent.putExtra("extra_ori_start_time", originalStartTime);
        intent.putExtra("extra_contacter_id", acceptContacterId);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/confaccept/" + eventId));
        sendBroadcast(intent);
    }

    public static void sendGroupUpdBroadcast(final Message message) {
        Intent intent = new Intent("com.sellelor.uc.action.groupUpdate");

        intent.putExtra("extra_message", message);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/group/update/" + message.to.userID));
        sendBroadcast(intent);
    }

    /**
     * The URI comes from comment.fileId. It shares the "/document/<id>" shape with
     * sendDocumentDelBroadcast, so one document filter that lists both actions sees both comments
     * and deletions.
     */
    public static void sendCommentCreateBroadcast(long sessionId, final FileComments comment) {
        Intent intent = new Intent("com.sellelor.uc.action.newComment");
        intent.putExtra("extra_comment", comment);
        intent.setData(Uri.parse("gnet://com.sellelor.uc/document/" + comment.fileId));
        sendBroadcast(intent);
    }

    /**
     * A null summary sends nothing.
     */
    public static void sendNewConfSummaryBroadcast(ConfSummary confSummary) {
        if (confSummary != null) {
            Intent intent = new Intent("com.sellelor.uc.action.summaryCreate");
            intent.putExtra("extra_conference_summary", confSummary);
            intent.setData(Uri.parse("gnet://com.sellelor.uc/confsummary/" + confSummary.eventId));
            sendBroadcast(intent);
        }
    }

    /**
     * The path adds summaryId after eventId. A prefix filter on "/confsummary/<eventId>" therefore
     * accepts both create and update events for that conference. confSummary must be non-null
     * here.
     */
    public static void sendUpdateConfSummaryBroadcast(ConfSummary confSummary) {
        Intent intent = new Intent("com.sellelor.uc.action.summaryUpdate");
        intent.putExtra("extra_conference_summary", confSummary);
        intent.setData(Uri.parse("gnet://com.sellelor.uc/confsummary/" + confSummary.eventId + "/" + confSummary.summaryId));
        sendBroadcast(intent);
    }

    /**
     * The content id goes both into the "extra_file_id" extra and into the URI, so receivers can
     * filter on the URI and still read the id directly.
     */
    public static void sendDocumentDelBroadcast(long contentId, Message message) {
        Intent intent = new Intent("com.sellelor.uc.action.docDel");
        intent.putExtra("extra_file_id", contentId);
        intent.putExtra("extra_message", message);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/document/" + contentId));
        sendBroadcast(intent);
    }

    /**
     * The cast selects the Parcelable overload of putExtra, so the contacter is written as a
     * Parcelable. Receivers must read it with getParcelableExtra.
     */
    public static void sendCardUpdateBroadcast(Contacter contacter) {
        Intent intent = new Intent("com.sellelor.uc.action.cardUpdate");
        intent.setData(Uri.parse("gnet://com.sellelor.uc/contacter/" + contacter.userID));
        intent.putExtra("extra_contacter", (Parcelable) contacter);
        sendBroadcast(intent);
    }

    /**
     * Title and avatar strings go as extras, and the URI uses the same packed-session split as the
     * message senders.
     */
    public static void sendSTitleUpdateBroadcast(long sessionId, String title, String img) {
        Intent intent = new Intent("com.sellelor.uc.action.titleUpdate");
        intent.putExtra("extra_session_title", title);
        intent.putExtra("extra_session_id", sessionId);
        intent.putExtra("extra_session_avatar", img);

        intent.setData(Uri.parse("gnet://com.sellelor.uc/message/" + (int) ((sessionId >> 32) & 0x00000000FFFFFFFFL) + "/" + (int) (sessionId & 0x00000000FFFFFFFFL)));
        sendBroadcast(intent);
    }

    /**
     * The path "/department/<orgId>" matches registerDeptUpdateReceiver given a URI with that
     * prefix.
     */
    public static void sendDeptUpdateBroadcast(int orgId) {
        Intent intent = new Intent("com.sellelor.uc.action.deptUpdate");
        intent.setData(Uri.parse("gnet://com.sellelor.uc/department/" + orgId));
        sendBroadcast(intent);
    }

    public static void registerNewMsgReceiver(Context context, BroadcastReceiver receiver, String action, String filterStr) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        if (filterStr != null) {
            Uri uri = Uri.parse(filterStr);
            intentFilter.addDataAuthority(uri.getHost(), null);
            intentFilter.addDataScheme(uri.getScheme());
            intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);
        }
        registerReceiver(receiver, intentFilter);
    }

    /**
     * filterStr is required here. There is no null branch, unlike registerNewMsgReceiver.
     */
    public static void registerGroupUpdReceiver(Context context, BroadcastReceiver receiver, String filterStr) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelor.uc.action.groupUpdate");

        Uri uri = Uri.parse(filterStr);
        intentFilter.addDataAuthority(uri.getHost(), null);
        intentFilter.addDataScheme(uri.getScheme());
        intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);

        registerReceiver(receiver, intentFilter);
    }

    public static void registerClearMsgReceiver(Context context, BroadcastReceiver receiver, String uri) {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.sellelor.uc.action.clearMsg");
        Uri mUri = Uri.parse(uri);
        iFilter.addDataAuthority(mUri.getHost(), null);
        iFilter.addDataScheme(mUri.getScheme());
        iFilter.addDataPath(mUri.getPath(), PatternMatcher.PATTERN_PREFIX);
        registerReceiver(receiver, iFilter);
    }

    public static void registerCardUpdateReceiver(Context context, BroadcastReceiver receiver, String filterStr) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelor.uc.action.cardUpdate");
        if (filterStr != null) {
            Uri uri = Uri.parse(filterStr);
            intentFilter.addDataAuthority(uri.getHost(), null);
            intentFilter.addDataScheme(uri.getScheme());
            intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);
        }
        registerReceiver(receiver, intentFilter);
    }

    /**
     * filterStr is required, like registerGroupUpdReceiver.
     */
    public static void registerDeptUpdateReceiver(Context context, BroadcastReceiver receiver, String filterStr) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelor.uc.action.deptUpdate");

        Uri uri = Uri.parse(filterStr);
        intentFilter.addDataAuthority(uri.getHost(), null);
        intentFilter.addDataScheme(uri.getScheme());
        intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);

        registerReceiver(receiver, intentFilter);
    }

    /**
     * The action is given to the IntentFilter constructor, and the uri is required.
     */
    public static void registerTabRefreshReceiver(Context context, BroadcastReceiver receiver, String uri) {
        IntentFilter iFilter = new IntentFilter("com.sellelor.uc.action.tabRefresh");

        Uri mUri = Uri.parse(uri);
        iFilter.addDataAuthority(mUri.getHost(), null);
        iFilter.addDataScheme(mUri.getScheme());
        iFilter.addDataPath(mUri.getPath(), PatternMatcher.PATTERN_PREFIX);
        registerReceiver(receiver, iFilter);

    }

    /**
     * Registers the same receiver under three separate filters: reject, accept, and
     * invite/update/forward. A single unregisterReceiver call removes all three.
     */
    public static void registerConfChangedReceiver(BroadcastReceiver receiver, String uri) {
        registerConfRejectReceiver(receiver, uri);
        registerConfAcceptReceiver(receiver, uri);
        registerConferenceReceiver(receiver, uri);
    }

    /**
     * With an eventID, the filter only accepts cancel broadcasts whose URI starts with
     * "/confcancel/<eventID>"; with null, no data rule is added.
     */
    public static void registerConfCancelReceiver(BroadcastReceiver receiver, String eventID) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelor.uc.action.confCancel");
        if (eventID != null) {
            String uriSegment = "gnet://com.sellelor.uc/confcancel/" + eventID;
            Uri uri = Uri.parse(uriSegment);

            intentFilter.addDataAuthority(uri.getHost(), null);
            intentFilter.addDataScheme(uri.getScheme());
            intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);
        }
        registerReceiver(receiver, intentFilter);
    }

    public static void registerConfRejectReceiver(BroadcastReceiver receiver, String eventID) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelor.uc.action.confReject");
        if (eventID != null) {
            String uriSegment = "gnet://com.sellelor.uc/confreject/" + eventID;
            Uri uri = Uri.parse(uriSegment);

            intentFilter.addDataAuthority(uri.getHost(), null);
            intentFilter.addDataScheme(uri.getScheme());
            intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);
        }
        registerReceiver(receiver, intentFilter);
    }

    public static void registerConfAcceptReceiver(BroadcastReceiver receiver, String eventID) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelor.uc.action.confAccept");
        if (eventID != null) {
            String uriSegment = "gnet://com.sellelor.uc/confaccept/" + eventID;
            Uri uri = Uri.parse(uriSegment);

            intentFilter.addDataAuthority(uri.getHost(), null);
            intentFilter.addDataScheme(uri.getScheme());
            intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);
        }
        registerReceiver(receiver, intentFilter);
    }

    /**
     * One filter covers three actions that share the "/conf/<eventID>" URI shape written by
     * sendConferenceBroadcast.
     */
    public static void registerConferenceReceiver(BroadcastReceiver receiver, String eventID) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelor.uc.action.confInvite");
        intentFilter.addAction("com.sellelor.uc.action.confUpdate");
        intentFilter.addAction("com.sellelor.uc.action.confForward");

        if (eventID != null) {
            String uriSegment = "gnet://com.sellelor.uc/conf/" + eventID;
            Uri uri = Uri.parse(uriSegment);

            intentFilter.addDataAuthority(uri.getHost(), null);
            intentFilter.addDataScheme(uri.getScheme());
            intentFilter.addDataPath(uri.getPath(), PatternMatcher.PATTERN_PREFIX);
        }
        registerReceiver(receiver, intentFilter);
    }

    /**
     * No extras are set, so the event id is carried only in the data URI.
     */
    public static void sendConfVideoBroadcast(long eventID) {
        Intent intent = new Intent("com.sellelor.uc.action.confvedio");
        intent.setData(Uri.parse("gnet://com.sellelor.uc/confvedio/" + eventID));
        sendBroadcast(intent);
    }

    /**
     * confSummary must be non-null because its eventId builds the URI.
     */
    public static void sendConfDelCocBroadcast(ConfSummary confSummary) {
        Intent intent = new Intent("com.sellelor.uc.action.confdeldoc");
        intent.putExtra("extra_conference_summary", confSummary);
        intent.setData(Uri.parse("gnet://com.sellelor.uc/confdeldoc/" + confSummary.eventId));
        sendBroadcast(intent);
    }

    /**
     * The user id travels under "extra_share_id", the same key the cancel sender uses.
     */
    public static void sendConfShareCreateBroadcast(int userId) {
        Intent intent = new Intent("com.sellelor.uc.action.confshare.create");
        intent.putExtra("extra_share_id", userId);
        sendBroadcast(intent);
    }

    public static void sendConfSharCancelBroadcast(int userId) {
        Intent intent = new Intent("com.sellelor.uc.action.confshare.cancel");
        intent.putExtra("extra_share_id", userId);
        sendBroadcast(intent);
    }

    /**
     * All three phone-state senders put the number under "extra_phone_number" and differ only in
     * action.
     */
    public static void sendIncomingPhoneBroadcast(String number) {
        Intent intent = new Intent("com.sellelor.uc.action.phonestate.incoming");
        intent.putExtra("extra_phone_number", number);
        sendBroadcast(intent);
    }

    public static void sendAcceptPhoneBroadcast(String number) {
        Intent intent = new Intent("com.sellelor.uc.action.phonestate.acceptcall");
        intent.putExtra("extra_phone_number", number);
        sendBroadcast(intent);
    }

    public static void sendOutGoingPhoneBroadcast(String number) {
        Intent intent = new Intent("com.sellelor.uc.action.phonestate.outgoing");
        intent.putExtra("extra_phone_number", number);
        sendBroadcast(intent);
    }

    public static void registerIncomingPhoneBroadcast(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.phonestate.incoming");
        registerReceiver(receiver, filter);
    }

    public static void registerOutGoingPhoneBroadcast(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.phonestate.outgoing");
        registerReceiver(receiver, filter);
    }

    public static void registerAcceptPhoneBroadcast(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.phonestate.acceptcall");
        registerReceiver(receiver, filter);
    }

    /**
     * Like every registration here, this goes to the in-process manager. Only intents with this
     * action that are sent through sendBroadcast in this class reach the receiver.
     */
    public static void registerPhoneStateBroadcast(PhoneStateReceiver phoneStateReceiver) {
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, filter);
    }

    /**
     * The conversation type is the only payload, and there is no URI.
     */
    public static void sendSessionChangeBroadcast(int conversationType) {
        Intent intent = new Intent("com.sellelor.uc.action.session.changed");
        intent.putExtra("extra_session_type", conversationType);
        sendBroadcast(intent);
    }

    public static void registerSessionChangeBroadcast(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sellelor.uc.action.session.changed");
        registerReceiver(receiver, filter);
    }

    public static void registerConfCallOutStateReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sellelor.uc.action.calloutstate");
        registerReceiver(receiver, intentFilter);
    }

    /**
     * The total travels under the same key as per-session counts, but under its own action.
     */
    public static void sendNewTotalMsg(int number) {
        Intent intent = new Intent("com.sellelor.uc.action.newmsgnumber");
        intent.putExtra("extra_newmsg_num", number);
        sendBroadcast(intent);
    }

    /**
     * An action-only filter with no data rule, so it only matches intents sent without a data URI.
     */
    public static void registerReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);
        registerReceiver(receiver, filter);
    }

    /**
     * Every registration in this class ends here, bound to the application-level
     * LocalBroadcastManager instance.
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(receiver, filter);
    }

    /**
     * The local manager drops every filter held by this receiver, including the three added by
     * registerConfChangedReceiver.
     */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(receiver);
    }

    /**
     * The local manager queues the intent and returns at once. Receivers run later on the main
     * thread, not inside this call.
     */
    public static void sendBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }
}
