/*
 * Converts contact-relation and card-update messages between the thrift body and a Message, using
 * a lazily created singleton. Contact updates are told apart by protocol id (add or delete), while
 * card updates are identified by protocol type alone. Every parse branch, known or unknown, marks
 * the message as unsavable. Packing fills the matching body field through its setter and returns
 * null for any type or id it does not recognise.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.AddressBookMessageType;
import com.sellelor.uc.thrift.CardUpdateContent;
import com.sellelor.uc.thrift.ContacterAddContent;
import com.sellelor.uc.thrift.ContacterDelContent;
import com.sellelor.uc.thrift.ContacterRelationUpdateMessageId;
import com.sellelor.uc.thrift.UcMessageBody;

public class AddressBookContentParser implements IContentParser
{
    private static final String TAG = AddressBookContentParser.class.getSimpleName();
    
    private AddressBookContentParser()
    {
    }
    
    private static class InstanceHolder
    {
        /**
         * Created once, when getInstance first loads the holder class.
         */
        public static final AddressBookContentParser instance = new AddressBookContentParser();
    }

    /**
     * get instance of AddressBookContentParser
     *
     * @return
     */
    public static AddressBookContentParser getInstance()
    {
        return InstanceHolder.instance;
    }
    
    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] bodyContent)
    {
        // The protocol type is checked first, and the id is checked only inside the
        // contact-relation type.
        if (msg.protocoltype == AddressBookMessageType.ContacterRelationUpdateMsg.getValue())
        {
            if (msg.protocolid == ContacterRelationUpdateMessageId.ContacterAdd.getValue())
            {
                msg.content = body.contacterAdd;
                msg.contentFieldId = UcMessageBody._Fields.CONTACTER_ADD.getThriftFieldId();
                msg.canSave = false;
            }
            else if (msg.protocolid == ContacterRelationUpdateMessageId.ContacterDel.getValue())
            {
                msg.content = body.contacterDel;
                msg.contentFieldId = UcMessageBody._Fields.CONTACTER_DEL.getThriftFieldId();
                msg.canSave = false;
            }
            else
            {
                LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
                msg.canSave = false;
            }
        }
        else if(msg.protocoltype == AddressBookMessageType.CardUpdateMsg.getValue())
        {
            msg.content = body.cardUpdate;
            msg.contentFieldId = UcMessageBody._Fields.CARD_UPDATE.getThriftFieldId();
            msg.canSave = false;
        }
        else
        {
            LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
            msg.canSave = false;
        }
    }
    
    @Override
    public UcMessageBody packContent(Message msg)
    {
        // The body is created up front and replaced by null in any unknown case, so callers must
        // handle a null return.
        UcMessageBody body = new UcMessageBody();
        if(msg.protocoltype == AddressBookMessageType.ContacterRelationUpdateMsg.getValue())
        {
            if(msg.protocolid == ContacterRelationUpdateMessageId.ContacterAdd.getValue())
            {
                body.setContacterAdd((ContacterAddContent)msg.content);
            }
            else if(msg.protocolid == ContacterRelationUpdateMessageId.ContacterDel.getValue())
            {
                body.setContacterDel((ContacterDelContent)msg.content);
            }
            else
            {
                LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
                body = null;
            }
        }
        else if(msg.protocoltype == AddressBookMessageType.CardUpdateMsg.getValue())
        {
            // Card updates are packed whatever the protocol id, matching how parseContent reads
            // them.
            body.setCardUpdate((CardUpdateContent)msg.content);
        }
        else
        {
            LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
            body = null;
        }
        
        return body;
    }
}
