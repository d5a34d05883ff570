package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.msgmgr.Message;

public class TodoMsgProcessor extends AbsMessageProcessor {

    private static final String TAG = TodoMsgProcessor.class.getSimpleName();

    private static class InstanceHolder {
        public static TodoMsgProcessor instance = new TodoMsgProcessor();
    }

    public static TodoMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    protected Message processMsg(Message msg) {
        // Any positive controlPri means the message is saved; 0 or negative means it is not.
        // Unlike ThirdPartyMsgProcessor, no single bit is tested. The message is returned only
        // when saved.
        boolean needSaveDB = (msg.controlPri > 0) ? true : false;
        TudouManager.getInstance().onReceiveTudouMessage(msg, needSaveDB);

        return needSaveDB ? msg : null;
    }

}
