/*
 * Parses time-news messages by taking the body's text field as content and always marking the
 * message unsaved. The client never packs one, so packContent returns null.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.UcMessageBody;

/**
 * 时讯消息的解析: 内容为文本, 不保存
 */
public class TimeNewsContentParser implements IContentParser {
    private static final String TAG = TimeNewsContentParser.class.getSimpleName();

    private TimeNewsContentParser() {
    }

    public static TimeNewsContentParser getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public final static TimeNewsContentParser instance = new TimeNewsContentParser();
    }

    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] record) {
        msg.content = body.text;
        msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
        // Because the message is unsaved, AbsMessageProcessor will not hand it to SessionMgr even
        // if a processor returns it.
        msg.canSave = false;
    }

    /**
     * 客户端不发送时讯消息
     */
    @Override
    public UcMessageBody packContent(Message msg) {
        return null;
    }
}
