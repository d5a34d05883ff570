/*
 * Sends address-book push messages to the contact manager singleton by protocol type: a relation
 * update and a card version update each have their own handler, and any other type is logged as a
 * warning. processMsg returns null on every path. Callers get the single shared instance through
 * getInstance.
 */
package com.sellelor.uc.mq.msgprocessor;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.AddressBookMessageType;

/**
 * @FileName ContactMsgProcessor.java
 * @brief address book message processor
 */
public class ContactMsgProcessor extends AbsMessageProcessor {
    private static final String TAG = ContactMsgProcessor.class.getSimpleName();

    private ContactMsgProcessor() {
    }

    public static ContactMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialized only on the first getInstance call, so the processor is
     * built once, lazily, under the JVM's class-initialization locking.
     */
    private static class InstanceHolder {
        private static final ContactMsgProcessor instance = new ContactMsgProcessor();
    }

    /**
     * 联系人增删与名片更新只更新本地联系人, 不保存消息
     */
    @Override
    protected Message processMsg(Message msg) {
        if (msg.protocoltype == AddressBookMessageType.ContacterRelationUpdateMsg.getValue()) {
            ContacterMgr.getInstance().processContacterUpdateMsg(msg);
        } else if (msg.protocoltype == AddressBookMessageType.CardUpdateMsg.getValue()) {
            ContacterMgr.getInstance().processCardVersionUpdateMsg(msg);
        } else {
            LogUtil.w(TAG, "processMsg->Unknown protocoltype of msg: %s", msg);
        }
        return null;
    }
}
