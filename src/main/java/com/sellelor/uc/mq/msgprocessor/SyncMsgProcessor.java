/*
 * Applies server sync notifications to local state on this client and announces each change.
 * processMsg picks a private handler from the content type or the protocol id. Most handlers cast
 * msg.content to the type they expect. They then write the new values to a DAO from AppFactory, or
 * to an in-memory cache in ContacterMgr, TripRemindMgr, SessionMgr or MyApplication. Finally they
 * send an Intent through BroadcastUtil so listeners can refresh. The processor never returns a
 * message of its own.
 */
package com.sellelor.uc.mq.msgprocessor;

import android.content.ContentValues;
import android.content.Intent;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.conf.TripRemindInfo;
import com.sellelor.uc.biz.conf.TripRemindMgr;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.AtMessageMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionMgr;
import com.sellelor.uc.thrift.AtMessageReadedContent;
import com.sellelor.uc.thrift.ContactsRelationNotifyContent;
import com.sellelor.uc.thrift.DnPushPCOnlineSettingNotifyContent;
import com.sellelor.uc.thrift.GroupPropertiesContent;
import com.sellelor.uc.thrift.GroupScopeNotifyContent;
import com.sellelor.uc.thrift.GroupTagInfoUpdateContent;
import com.sellelor.uc.thrift.GroupWatermarkNotifyContent;
import com.sellelor.uc.thrift.MeetingAlertSettingNotifyContent;
import com.sellelor.uc.thrift.PCStatusNotifyContent;
import com.sellelor.uc.thrift.SessionTopContent;
import com.sellelor.uc.thrift.SessionType;
import com.sellelor.uc.thrift.SyncMessageId;
import com.sellelor.uc.thrift.TripRemindContent;

import java.util.Iterator;
import java.util.List;

public class SyncMsgProcessor extends AbsMessageProcessor {

    private static final String TAG = "SyncMsgProcessor";
    /**
     * Lazily created single instance. It stays null until the first getInstance call and is then
     * reused.
     */
    private static SyncMsgProcessor instance;

    private SyncMsgProcessor() {
    }

    /**
     * get the single instance object of this class
     * 
     * @return SyncMsgProcessor instance
     */
    public static SyncMsgProcessor getInstance() {
        // The first call creates the processor and every later call returns that same object.
        if (instance == null) {
            instance = new SyncMsgProcessor();
        }
        return instance;
    }

    /**
     * SessionTopContent is matched on the content's class before any protocol id is compared, so a
     * session-top message is handled here whatever its id. Ids that match no branch are dropped
     * silently. The method returns null in every case.
     */
    @Override
    protected Message processMsg(Message msg) {
        // process session top notify
        if (msg.content instanceof SessionTopContent) {
            processSessionTopNotify(msg);
        } else if (msg.protocolid == SyncMessageId.AtMessageReaded.getValue()) {
            processAtMessageReaded(msg);
        } else if (msg.protocolid == SyncMessageId.UserLoginNotify.getValue()) {
            // The message's seq is what gets passed on as the login notify value.
            processLoginNotify(msg.seq);
        } else if (msg.protocolid == SyncMessageId.GroupScopeNotify.getValue()) {
            // The cast requires GroupScopeNotify messages to carry GroupScopeNotifyContent. Any
            // other content type throws ClassCastException here.
            GroupScopeNotifyContent notifyContent = (GroupScopeNotifyContent) msg.content;
            processGroupNotifyScope(notifyContent);
        } else if (msg.protocolid == SyncMessageId.ContactsRelationNotify.getValue()) {
            processContactsRelationNotify(msg);
        } else if (msg.protocolid == SyncMessageId.MeetingAlertSettingNotify.getValue()) {
            processMeetingAlertSettingNofity(msg);
        } else if (msg.protocolid == SyncMessageId.TripRemindNotify.getValue()) {
            processTripRemindMsg(msg);
        } else if (msg.protocolid == SyncMessageId.GroupTagInfoUpdateNotify.getValue()) {
            processGroupTagInfoUpdateNotify(msg);
        } else if (msg.protocolid == SyncMessageId.GroupPropertiesNotify.getValue()) {
            processGroupPropertiesNotify(msg);
        } else if (msg.protocolid == SyncMessageId.BroadcastInfoNotify.getValue()) {
            // BroadcastInfoNotify only clears SessionMgr's sync flag. It stores nothing and sends
            // no broadcast.
            SessionMgr.getInstance().clearSyncFlag();
        } else if (msg.protocolid == SyncMessageId.PCStatusNotify.getValue()) {
            processPcStatusNotify(msg);
        } else if (msg.protocolid == SyncMessageId.DnPushPCOnlineSettingNotify.getValue()) {
            processPcOnlineSettingNotify(msg);
        } else if (msg.protocolid == SyncMessageId.GroupWatermarkNotify.getValue()) {
            processGroupWatermarkNotify(msg);
        }
        return null;
    }

    private void processSessionTopNotify(Message msg) {
        // The protocol id is turned back into its SyncMessageId so the broadcast carries the
        // top-session operation. An id with no enum value gives null, and then nothing is sent.
        SyncMessageId id = SyncMessageId.findByValue(msg.protocolid);
        if (id != null) {
            BroadcastUtil.sendTopSessionBroadcast(id, (SessionTopContent) msg.content);
        }
    }

    /**
     * The new alert interval is saved under "alert_interval_time" in the settings DAO before the
     * same value is broadcast as extra_data. Listeners reading the settings on receipt therefore
     * see the new value.
     */
    private void processMeetingAlertSettingNofity(Message msg) {
        MeetingAlertSettingNotifyContent notifyContent = (MeetingAlertSettingNotifyContent) msg.content;
        ContentValues values = new ContentValues();
        values.put("alert_interval_time", notifyContent.alertTime);
        AppFactory.getSettingDAO().setValue(values);
        Intent intent = new Intent("com.sellelor.uc.action.confAlertTime");
        intent.putExtra("extra_data", notifyContent.alertTime);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * The group's tag info is written to the discussion DAO first. The whole content object is
     * then broadcast so listeners get both the group id and the tag info.
     */
    private void processGroupTagInfoUpdateNotify(Message msg) {
        GroupTagInfoUpdateContent notifyContent = (GroupTagInfoUpdateContent) msg.content;
        AppFactory.getDiscussionDAO().updateGroupTag(notifyContent.groupid, notifyContent.tagInfo);
        Intent intent = new Intent("com.sellelor.uc.action.groupTagUpdate");
        intent.putExtra("extra_data", notifyContent);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Two separate DAO updates for the same group, one for the member count limit and one for the
     * admin-only invite flag, both finish before the broadcast goes out.
     */
    private void processGroupPropertiesNotify(Message msg) {
        GroupPropertiesContent notifyContent = (GroupPropertiesContent) msg.content;
        AppFactory.getDiscussionDAO().updateGroupReachCountLimt(notifyContent.getGroupid(), notifyContent.reachCountLimit);
        AppFactory.getDiscussionDAO().updateGroupInviteStatus(notifyContent.getGroupid(), notifyContent.onlyAdmininvite);
        Intent intent = new Intent("com.sellelor.uc.action.groupproperties_notify");
        intent.putExtra("extra_data", notifyContent);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * Maps an at-message read notice to a chat session id and has the at-message list requested
     * again. It then broadcasts one event per read seq. A null or empty seq list does nothing at
     * all.
     */
    private void processAtMessageReaded(Message msg) {
        AtMessageReadedContent atNotifyContent = (AtMessageReadedContent) msg.content;
        List<Long> readedAtMsgSeqList = atNotifyContent.getSeqList();
        if (!VerifyUtil.isNullOrEmpty(readedAtMsgSeqList)) {
            int to = atNotifyContent.to.userID;
            int sessionType = SessionType.findByValue(atNotifyContent.getSessionType()).getValue();
            long sessionId = 0L;
            if (sessionType == SessionType.ConferenceType.getValue()) {
                // For conference sessions, the `to` id is used to look up a Conference. The
                // session id is then built from that conference's eventID (narrowed to int) rather
                // than from `to` itself.
                ReturnMessage retMsg = AppFactory.getConferenceDAO().queryConference(to);
                if (retMsg != null && retMsg.isSuccessFul()) {
                    if (retMsg != null) {
                        Conference conference = (Conference) retMsg.body;
                        int conversationType = Message.getConversationTypeBySessionType(SessionType.findByValue(atNotifyContent.getSessionType()));
                        sessionId = Message.getChatSessionID(conversationType, (int) conference.eventID);
                    }
                }
            } else if (sessionType == SessionType.ThirdpartyType.getValue()) {
                int chatType = Message.getConversationTypeBySessionType(SessionType.ThirdpartyType, msg.serviceId);
                if (chatType == Constants.SESSION_TYPE_TODO_TASK) {
                    TudouManager.getInstance().processAtMsgRead(atNotifyContent.getFullId(), msg.from.userID, atNotifyContent.getSeqList());
                    return;
                }
            } else {
                // Every other session type builds its session id directly from its conversation
                // type and the `to` id.
                int conversationType = Message.getConversationTypeBySessionType(SessionType.findByValue(atNotifyContent.getSessionType()));
                sessionId = Message.getChatSessionID(conversationType, to);
            }

            // The list request is made even when sessionId is still 0. The third argument is
            // always 1 here.
            AtMessageMgr.getInstance().requestAtMsgList(sessionId, to, 1);

            // Per-seq broadcasts need a positive session id. Example: three seqs with session id
            // 12 give three broadcasts, in list order; session id 0 gives none.
            if (sessionId > 0) {
                Long readedMsgSeq;
                for (Iterator<Long> iterator = readedAtMsgSeqList.iterator(); iterator.hasNext();) {
                    readedMsgSeq = iterator.next();
                    BroadcastUtil.sendAtMsgReadedBroadcast(sessionId, readedMsgSeq);
                }
            }

        }
    }

    /**
     * Login notify only broadcasts the value it was given. Nothing is stored.
     */
    private void processLoginNotify(long time) {
        Intent intent = new Intent("com.sellelor.uc.action.loginnotify");
        intent.putExtra("extra_data", time);
        BroadcastUtil.sendBroadcast(intent);
    }

    private void processGroupNotifyScope(GroupScopeNotifyContent content) {
        // The display scope is stored against the group and the current app user id, so it is
        // saved per user.
        AppFactory.getDiscussionDAO().updateDisplayScope(content.groupid, MyApplication.getInstance().getAppUserId(), content.displayScope);
        Intent intent = new Intent("com.sellelor.uc.action.groupscope");
        intent.putExtra("group", content.groupid);
        intent.putExtra("display_scope", content.displayScope);
        BroadcastUtil.sendBroadcast(intent);
    }

    /**
     * The contact is looked up once, before branching. Operation 1 marks it as my contacter,
     * caches it, broadcasts and saves it. Operation 2 removes it from the my-contacter cache,
     * broadcasts, then saves it with the flag cleared. Any other operation value is ignored.
     */
    private void processContactsRelationNotify(Message msg) {
        ContactsRelationNotifyContent content = (ContactsRelationNotifyContent) msg.content;
        Contacter info = ContacterMgr.getInstance().getContacter(content.contacts);
        if (content.operation == 1) {
            if (info != null) {
                // The flag is set on the object before it is cached and saved, so both the cache
                // and the database get the new value.
                info.isMyContacter = true;
                ContacterMgr.getInstance().cacheContacterByUserId(info.userID, info);
                Intent intent = new Intent("com.sellelor.uc.action.newContacter");
                intent.putExtra("extra_data", content);
                BroadcastUtil.sendBroadcast(intent);

                AppFactory.getContacterDAO().saveOrUpdateContacter(info);
            } else {
                // For an add with no contact found, nothing is cached, broadcast or saved.
                LogUtil.i(TAG, "add info is null");
            }
        } else if (content.operation == 2) {
            // On removal, the cache removal and the broadcast happen even when the contact is
            // unknown locally. Only the database update depends on info being present.
            ContacterMgr.getInstance().removeMyContacterCache(content.contacts);
            Intent intent = new Intent("com.sellelor.uc.action.newContacter");
            intent.putExtra("extra_data", content);
            BroadcastUtil.sendBroadcast(intent);
            if (info != null) {
                info.isMyContacter = false;
                AppFactory.getContacterDAO().saveOrUpdateContacter(info);
            } else {
                LogUtil.i(TAG, "del info is null");
            }

        }
    }

    /**
     * Ignores notices unless the event id is positive. Types 1 and 2 store a TripRemindInfo for
     * the event, and type 3 stores null for it; all three broadcast tripRemindChanged. Type 4
     * stores nothing and broadcasts tripRemindNotify. Any other type is ignored.
     */
    private void processTripRemindMsg(Message msg) {
        TripRemindContent content = (TripRemindContent) msg.content;
        long eventid = content.getEventId();

        if (eventid > 0l) {
            switch (content.type) {
                case 1:
                case 2: {
                    TripRemindInfo remindInfo = new TripRemindInfo();
                    // Types 1 and 2 require both origin and dest in the content, because every
                    // field is read from them directly.
                    remindInfo.originDesc = content.origin.getDesc();
                    remindInfo.originLat = content.origin.getLat();
                    remindInfo.originLng = content.origin.getLng();
                    remindInfo.destDesc = content.dest.getDesc();
                    remindInfo.destLat = content.dest.getLat();
                    remindInfo.destLng = content.dest.getLng();
                    remindInfo.duration = content.getDuration();
                    TripRemindMgr.getInstance().pushRemindInfo(eventid, remindInfo);
                    Intent intent = new Intent("com.sellelor.uc.action.tripRemindChanged");
                    intent.putExtra("extra_event_id", eventid);
                    BroadcastUtil.sendBroadcast(intent);
                    break;
                }
                case 3: {
                    // Type 3 pushes null in place of an info object for this event id.
                    TripRemindMgr.getInstance().pushRemindInfo(eventid, null);
                    Intent intent = new Intent("com.sellelor.uc.action.tripRemindChanged");
                    intent.putExtra("extra_event_id", eventid);
                    BroadcastUtil.sendBroadcast(intent);
                    break;
                }
                case 4: {

                    Intent intent = new Intent("com.sellelor.uc.action.tripRemindNotify");
                    intent.putExtra("extra_event_id", eventid);
                    intent.putExtra("extra_current_datetime", content.getCurrentTime());
                    // The duration goes out under the "extra_datetime" key, next to the current
                    // time and the event name.
                    intent.putExtra("extra_datetime", content.getDuration());
                    intent.putExtra("extra_eventname", content.getEventName());
                    BroadcastUtil.sendBroadcast(intent);
                    break;
                }
            }
        }
    }

    /**
     * The client type is always cached as an int. Its status is cached under "pc_status" for
     * client type 3 and "mac_status" for client type 7; other types change only "client_type". The
     * full content is broadcast in every case.
     */
    private void processPcStatusNotify(Message msg) {
        PCStatusNotifyContent content = (PCStatusNotifyContent) msg.content;
        MyApplication.getInstance().pushToCache("client_type", (int) content.clientType);
        if (content.clientType == (byte) 3) {
            MyApplication.getInstance().pushToCache("pc_status", (int) content.status);
        } else if (content.clientType == (byte) 7) {
            MyApplication.getInstance().pushToCache("mac_status", (int) content.status);
        }
        Intent intent = new Intent("com.sellelor.uc.action.pc_status_notify");
        intent.putExtra("extra_data", content);
        BroadcastUtil.sendBroadcast(intent);
    }
    
    private void processPcOnlineSettingNotify(Message msg){
        DnPushPCOnlineSettingNotifyContent content = (DnPushPCOnlineSettingNotifyContent) msg.content;
        // The push flag is cached before the broadcast, so a listener reading the cache on receipt
        // sees the new flag.
        MyApplication.getInstance().pushToCache("dnpush_pconline",content.dnPushFlag);
        Intent intent = new Intent("com.sellelor.uc.action.dn_push_pc_online_notify");
        intent.putExtra("extra_data", content);
        BroadcastUtil.sendBroadcast(intent);
        
    }

    private void processGroupWatermarkNotify(Message msg){
        GroupWatermarkNotifyContent content = (GroupWatermarkNotifyContent) msg.content;
        // The watermark is stored for the group before the content is broadcast.
        AppFactory.getDiscussionDAO().updateWatermark(content.groupid,content.watermark);
        Intent intent = new Intent("com.sellelor.uc.action.group_watermark_notify");
        intent.putExtra("extra_data", content);
        BroadcastUtil.sendBroadcast(intent);
    }
}
