/*
 * Builds one outgoing Message for a chat session from content, with optional extra params.
 */
package com.sellelor.uc.mq.msgsender;

import com.sellelor.uc.activity.chat.ChatSession;
import com.sellelor.uc.biz.msgmgr.Message;

/**
 * 按内容类型创建一条待发送的聊天消息
 */
public interface IMessageBuilder {
    Message build(ChatSession chatSession, Object content, Object... params);
}
