/*
 * Handles only the calendar-share message type, reading and writing the confShare field of the
 * body. Any other protocoltype is logged, marked unsaved on parse and packed as null, and one
 * shared instance is served through the holder class.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.CalendarMessageType;
import com.sellelor.uc.thrift.ConfShareContent;
import com.sellelor.uc.thrift.UcMessageBody;

/**
 * 日历共享消息的解析
 */
public class CalendarContentParser implements IContentParser {
    private static final String TAG = CalendarContentParser.class.getSimpleName();

    private CalendarContentParser() {
    }

    public static CalendarContentParser getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public final static CalendarContentParser instance = new CalendarContentParser();
    }

    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] record) {
        if (msg.protocoltype == CalendarMessageType.CalendarShareType.getValue()) {
            msg.content = body.confShare;
            msg.contentFieldId = UcMessageBody._Fields.CONF_SHARE.getThriftFieldId();
            // Relates the message to both sender and recipient, so msg.from and msg.to must both
            // be non-null.
            msg.relateUIds = new int[] { msg.from.userID, msg.to.userID };
        } else {
            LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
            msg.canSave = false;
        }
    }

    @Override
    public UcMessageBody packContent(Message msg) {
        // Unsupported types are rejected before a body is built, so callers get null rather than
        // an empty body.
        if (msg.protocoltype != CalendarMessageType.CalendarShareType.getValue()) {
            LogUtil.w(TAG, "packContent->Unknown msg type : %s", msg);
            return null;
        }
        UcMessageBody body = new UcMessageBody();
        // The cast throws ClassCastException if msg.content is not a ConfShareContent.
        body.confShare = (ConfShareContent) msg.content;
        body.setConfShareIsSet(true);
        return body;
    }
}
