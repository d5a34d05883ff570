package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.ControlPriType;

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
        // The save bit of controlPri (display_type, the isSave flag of MessageBuilder.getControlPri)
        // decides whether the message is saved. The message is returned only when saved.
        boolean needSaveDB = ((msg.controlPri & ControlPriType.display_type.getValue()) != 0x0) ? true : false;
        TudouManager.getInstance().onReceiveTudouMessage(msg, needSaveDB);

        return needSaveDB ? msg : null;
    }

}
