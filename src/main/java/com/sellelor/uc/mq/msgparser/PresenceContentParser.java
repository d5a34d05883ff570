/*
 * Handles presence messages without looking at protocol type or id. parseContent takes
 * body.presence as the content and always marks it not saveable. packContent casts msg.content to
 * MessagePresence, which throws ClassCastException for any other type, and sets it on a fresh
 * body.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.MessagePresence;
import com.sellelor.uc.thrift.UcMessageBody;

public class PresenceContentParser implements IContentParser {
    private static final String TAG = PresenceContentParser.class.getSimpleName();

    private static class InstanceHolder {
        public static final PresenceContentParser instance = new PresenceContentParser();
    }

    private PresenceContentParser() {
    }

    public static PresenceContentParser getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] rawData) {
        msg.content = body.presence;
        msg.contentFieldId = UcMessageBody._Fields.PRESENCE.getThriftFieldId();
        msg.canSave = false;
    }

    @Override
    public UcMessageBody packContent(Message msg) {
        UcMessageBody body = new UcMessageBody();
        body.setPresence((MessagePresence) msg.content);
        return body;
    }
}
