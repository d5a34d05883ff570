/*
 * Parses room-management messages by protocoltype alone: the admin type takes the body's roomAdmin
 * field and the room type its roomApply field, and both are marked saveable. Any other type leaves
 * msg untouched, and packContent always returns null.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.RoomManagementMessageType;
import com.sellelor.uc.thrift.UcMessageBody;

public class RoomManagerParser implements IContentParser {
    private static RoomManagerParser instance;

    private RoomManagerParser() {
    }

    /**
     * Creates the instance on the first call with a plain null check and no locking.
     */
    public static RoomManagerParser getInstance() {
        if (instance == null) {
            instance = new RoomManagerParser();
        }
        return instance;
    }

    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] rawData) {
        if (msg.protocoltype == RoomManagementMessageType.AdminType.getValue()) {
            msg.content = body.getRoomAdmin();
            msg.contentFieldId = UcMessageBody._Fields.ROOM_ADMIN.getThriftFieldId();
            msg.canSave = true;
        } else if (msg.protocoltype == RoomManagementMessageType.RoomType.getValue()) {
            msg.content = body.getRoomApply();
            msg.contentFieldId = UcMessageBody._Fields.ROOM_APPLY.getThriftFieldId();
            msg.canSave = true;
        }
    }

    @Override
    public UcMessageBody packContent(Message msg) {
        return null;
    }
}
