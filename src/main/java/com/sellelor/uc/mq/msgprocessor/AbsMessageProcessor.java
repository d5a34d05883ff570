/*
 * processMessage calls the subclass hook and drops a null result. A result marked savable goes to
 * SessionMgr.processPushMsg, and any other result is only logged.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.SessionMgr;

/**
 * 消息处理基类: 子类处理业务并返回需要展示的消息, 可保存的消息再交给SessionMgr入库、更新会话并通知
 */
public abstract class AbsMessageProcessor implements IMessageProcessor {
    private static final String TAG = AbsMessageProcessor.class.getSimpleName();

    @Override
    public void processMessage(Message msg) {
        Message resultMsg = processMsg(msg);
        if (resultMsg == null) {
            return;
        }
        // canSave is set earlier by the content parsers, so a parser that clears it keeps a
        // message out of storage even when the processor returns it.
        if (resultMsg.canSave) {
            SessionMgr.getInstance().processPushMsg(resultMsg);
        } else {
            LogUtil.d(TAG, "processMessage->msg not saved: %s", resultMsg);
        }
    }

    /**
     * 处理一条消息
     *
     * @param msg 消息
     * @return 需要保存和展示的消息, 不需要时返回null
     */
    protected abstract Message processMsg(Message msg);
}
