package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.UcMessageBody;

/**
 * 待办(土豆)消息的解析: 内容为文本承载的通知数据, 是否保存由TodoMsgProcessor按controlPri决定
 */
public class TodoContentParser implements IContentParser {
    private static final String TAG = TodoContentParser.class.getSimpleName();

    private TodoContentParser() {
    }

    public static TodoContentParser getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        public final static TodoContentParser instance = new TodoContentParser();
    }

    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] record) {
        // The record bytes are ignored; only the text field of the already decoded body is used.
        msg.content = body.text;
        msg.contentFieldId = UcMessageBody._Fields.TEXT.getThriftFieldId();
    }

    /**
     * 客户端不发送待办消息
     */
    @Override
    public UcMessageBody packContent(Message msg) {
        return null;
    }
}
