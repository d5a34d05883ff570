package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.msgmgr.Message;

public class ThirdPartyMsgProcessor extends AbsMessageProcessor {

    private static final String TAG = ThirdPartyMsgProcessor.class.getSimpleName();

    private static class InstanceHolder {
        public static ThirdPartyMsgProcessor instance = new ThirdPartyMsgProcessor();
    }

    public static ThirdPartyMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    protected Message processMsg(Message msg) {
        Message resultMsg = null;
        if (msg.serviceId == TudouManager.getInstance().getTodoServiceId()) {
            resultMsg = processTodoMsg(msg);
        }

        return resultMsg;
    }

    private Message processTodoMsg(Message msg) {
        // The bit with value 4 in controlPri decides saving. For example, controlPri 6 has that
        // bit set, so the message is passed on with true and returned; controlPri 3 gives false
        // and null.
        boolean needSaveDB = ((msg.controlPri & 0x04) != 0x0) ? true : false;
        TudouManager.getInstance().onReceiveTudouMessage(msg, needSaveDB);

        return needSaveDB ? msg : null;
    }

}
