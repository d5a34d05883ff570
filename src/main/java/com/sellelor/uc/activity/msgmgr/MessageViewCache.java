/*
 * Lookups into the messages a chat list currently shows: the first and last entry, the holder for
 * a local key, a message by its id and sender, and a membership test.
 */
package com.sellelor.uc.activity.msgmgr;

import com.sellelor.uc.biz.msgmgr.Message;

/**
 * 消息列表视图缓存：按消息查找已显示的消息holder
 */
public interface MessageViewCache {

    Message getFirstMessage();

    Message getLastMessage();

    MsgHolder.ChatViewHolder getViewHolder(long localKey);

    Message getMsg(int msgID, int fromUserID);

    boolean contains(Message msg);
}
