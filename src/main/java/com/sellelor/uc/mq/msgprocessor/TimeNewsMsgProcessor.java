/*
 * Singleton processor for time-news push messages. It writes each message to the info log and
 * returns null, so nothing else happens to the message here.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;

/**
 * @FileName TimeNewsMsgProcessor.java
 * @brief time news message processor
 */
public class TimeNewsMsgProcessor extends AbsMessageProcessor {
    private static final String TAG = TimeNewsMsgProcessor.class.getSimpleName();

    private TimeNewsMsgProcessor() {
    }

    public static TimeNewsMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The instance is created once, on the first getInstance call, when this holder class is
     * initialized.
     */
    private static class InstanceHolder {
        private static final TimeNewsMsgProcessor instance = new TimeNewsMsgProcessor();
    }

    /**
     * 客户端没有时讯的会话, 消息只记录日志
     */
    @Override
    protected Message processMsg(Message msg) {
        LogUtil.i(TAG, "processMsg->time news msg: %s", msg);
        return null;
    }
}
