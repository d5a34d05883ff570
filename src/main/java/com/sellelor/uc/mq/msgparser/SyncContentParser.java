/*
 * Extracts the payload of sync notices, and each branch that matches sets canSave to false.
 * Dispatch is on protocoltype, and for the user-setting and group-properties types also on
 * protocolid. The chosen body field goes into msg.content and its Thrift id into
 * msg.contentFieldId. packContent always returns null.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.SyncMessageId;
import com.sellelor.uc.thrift.SyncMessageType;
import com.sellelor.uc.thrift.UcMessageBody;

public class SyncContentParser implements IContentParser {
    private static SyncContentParser instance;
    private String TAG = SyncContentParser.class.getSimpleName();

    private SyncContentParser() {
    }

    /**
     * Lazily creates the singleton on the first call; the check and the assignment are not
     * synchronized.
     */
    public static SyncContentParser getInstance() {
        if (instance == null) {
            instance = new SyncContentParser();
        }
        return instance;
    }

    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] rawData) {
        // Each getter returns the field as the body holds it, so content is null when the sender
        // left that field unset.
        if (msg.protocoltype == SyncMessageType.SessionTopType.getValue()) {
            msg.content = body.getSessionTop();
            msg.contentFieldId = UcMessageBody._Fields.SESSION_TOP.getThriftFieldId();
            msg.canSave = false;
        } else if (msg.protocoltype == SyncMessageType.AtMessageType.getValue()) {
            msg.content = body.getAtMessageReaded();
            msg.contentFieldId = UcMessageBody._Fields.AT_MESSAGE_READED.getThriftFieldId();
            msg.canSave = false;
        } else if (msg.protocoltype == SyncMessageType.UserLoginType.getValue()) {
            msg.content = body.getPcStatusNotify();
            msg.contentFieldId = UcMessageBody._Fields.LOGIN_NOTIFY.getThriftFieldId();
            msg.canSave = false;
        } else if(msg.protocoltype == SyncMessageType.GroupScopeType.getValue()) {
            msg.content = body.getGroupScopeNotify();
            msg.contentFieldId = UcMessageBody._Fields.GROUP_SCOPE_NOTIFY.getThriftFieldId();
            msg.canSave = false;
        } else if(msg.protocoltype == SyncMessageType.ContactsRelationType.getValue()) {
            msg.content = body.getContactsRelationNotify();
            msg.contentFieldId = UcMessageBody._Fields.CONTACTS_RELATION_NOTIFY.getThriftFieldId();
            msg.canSave = false;
        } else if(msg.protocoltype == SyncMessageType.UserSettingType.getValue()) {
            // Within the user-setting type only the two listed ids are handled; any other id falls
            // through without logging, so content, contentFieldId and canSave keep the values the
            // caller set.
            if (msg.protocolid == SyncMessageId.MeetingAlertSettingNotify.getValue()) {
                msg.content = body.getMeetingAlertNotify();
                msg.contentFieldId = UcMessageBody._Fields.MEETING_ALERT_NOTIFY.getThriftFieldId();
                msg.canSave = false;
            } else if (msg.protocolid == SyncMessageId.DnPushPCOnlineSettingNotify.getValue()) {
                msg.content = body.getDnPushNotify();
                msg.contentFieldId = UcMessageBody._Fields.DN_PUSH_NOTIFY.getThriftFieldId();
                msg.canSave = false;
            }
        }else if (msg.protocoltype == SyncMessageType.TripRemindType.getValue()) {
            msg.content = body.getTripRemindNotify();
            msg.contentFieldId = UcMessageBody._Fields.TRIP_REMIND_NOTIFY.getThriftFieldId();
            msg.canSave = false;
        } else if (msg.protocoltype == SyncMessageType.GroupTagInfoUpdateType.getValue()) {
            msg.content = body.getGroupTagInfoUpdateNotify();
            msg.contentFieldId = UcMessageBody._Fields.GROUP_TAG_INFO_UPDATE_NOTIFY.getThriftFieldId();
            msg.canSave = false;
        } else if (msg.protocoltype == SyncMessageType.GroupPropertiesType.getValue()) {
            // This uses the same two-level dispatch as user settings, so an unlisted
            // group-properties id leaves the message unchanged.
            if (msg.protocolid == SyncMessageId.GroupWatermarkNotify.getValue()) {
                msg.content = body.getGroupWatermarkNotify();
                msg.contentFieldId = UcMessageBody._Fields.GROUP_WATERMARK_NOTIFY.getThriftFieldId();
                msg.canSave = false;
            } else if (msg.protocolid == SyncMessageId.GroupPropertiesNotify.getValue()) {
                msg.content = body.getGroupPropertiesNotify();
                msg.contentFieldId = UcMessageBody._Fields.GROUP_PROPERTIES_NOTIFY.getThriftFieldId();
                msg.canSave = false;
            }
        } else {
            // Only an unknown protocoltype is logged; it is also marked not saveable, like every
            // recognized sync notice.
            LogUtil.w(TAG, "parseContent->Unknown msg protocoltype: %s", msg);
            msg.canSave = false;
        }
    }

    /**
     * Packing sync notices is not supported here; callers get null for every message.
     */
    @Override
    public UcMessageBody packContent(Message msg) {
        return null;
    }
}
