/*
 * Converts acknowledgement messages between the thrift message body and a Message's content, using
 * one singleton for both directions. parseContent picks the body field by protocol type and then
 * by protocol id, storing it as the content together with its thrift field id. packContent does
 * the reverse: it fills the matching body field and raises its isSet flag. Ack messages are never
 * marked savable, and unknown types or ids are logged, with packing returning null.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.AckMessageID;
import com.sellelor.uc.thrift.AckMessageType;
import com.sellelor.uc.thrift.AckPlay;
import com.sellelor.uc.thrift.AckRead;
import com.sellelor.uc.thrift.AckReceived;
import com.sellelor.uc.thrift.AckSent;
import com.sellelor.uc.thrift.BatchAckRead;
import com.sellelor.uc.thrift.UcMessageBody;

public class AckContentParser implements IContentParser
{
    private static final String TAG = AckContentParser.class.getSimpleName();
    
    private AckContentParser()
    {
    }
    
    /**
     * Holder idiom: the instance is created the first time getInstance touches this class, and JVM
     * class initialisation makes that happen only once, even across threads.
     */
    private static class InstanceHolder
    {
        public static final AckContentParser instance = new AckContentParser();
    }

    /**
     * get instance of AckContentParser
     *
     * @return
     */
    public static AckContentParser getInstance()
    {
        return InstanceHolder.instance;
    }
    
    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] bodyContent)
    {
        // Default acks carry one of four single-ack fields, chosen by protocol id. Batch acks
        // carry only the batch read field.
        if (msg.protocoltype == AckMessageType.DefaultType.getValue())
        {
            parseAckContent(msg, body);
        }
        else if (msg.protocoltype == AckMessageType.BatchAckType.getValue())
        {
            parseBatchAckContent(msg, body);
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
        UcMessageBody body = null;
        if (msg.protocoltype == AckMessageType.DefaultType.getValue())
        {
            body = packAckContent(msg);
        }
        else if (msg.protocoltype == AckMessageType.BatchAckType.getValue())
        {
            body = packBatchAckContent(msg);
        }
        else
        {
            LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
        }
        return body;
    }
    
    private void parseAckContent(Message msg, UcMessageBody body)
    {
        // Every branch ends with canSave false, because the unconditional assignment after the
        // chain covers the known ids as well as the unknown one.
        if (msg.protocolid == AckMessageID.AckRead.getValue())
        {
            msg.content = body.ackRead;
            msg.contentFieldId = UcMessageBody._Fields.ACK_READ.getThriftFieldId();
        }
        else if (msg.protocolid == AckMessageID.AckReceived.getValue())
        {
            msg.content = body.ackReceived;
            msg.contentFieldId = UcMessageBody._Fields.ACK_RECEIVED.getThriftFieldId();
        }
        else if (msg.protocolid == AckMessageID.AckSent.getValue())
        {
            msg.content = body.ackSent;
            msg.contentFieldId = UcMessageBody._Fields.ACK_SENT.getThriftFieldId();
        }
        else if(msg.protocolid == AckMessageID.AckPlay.getValue())
        {
            msg.content = body.ackPlay;
            msg.contentFieldId = UcMessageBody._Fields.ACK_PLAY.getThriftFieldId();
        }
        else
        {
            LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
            msg.canSave = false;
        }
        
        msg.canSave = false;
    }
    
    private UcMessageBody packAckContent(Message msg)
    {
        // Fields are assigned directly rather than through setters, so each branch raises the
        // matching isSet flag by hand.
        UcMessageBody body = new UcMessageBody();
        if (msg.protocolid == AckMessageID.AckRead.getValue())
        {
            body.ackRead = (AckRead)msg.content;
            body.setAckReadIsSet(true);
        }
        else if (msg.protocolid == AckMessageID.AckReceived.getValue())
        {
            body.ackReceived = (AckReceived)msg.content;
            body.setAckReceivedIsSet(true);
        }
        else if (msg.protocolid == AckMessageID.AckSent.getValue())
        {
            body.ackSent = (AckSent)msg.content;
            body.setAckSentIsSet(true);
        }
        else if(msg.protocolid == AckMessageID.AckPlay.getValue())
        {
            body.ackPlay = (AckPlay)msg.content;
            body.setAckPlayIsSet(true);
        }
        else
        {
            LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
            // An unknown id discards the half-built body, so the caller gets null rather than an
            // empty body.
            body = null;
        }
        
        return body;
    }
    
    private void parseBatchAckContent(Message msg, UcMessageBody body)
    {
        // Batch acks are not split by protocol id; any id under this type maps to the batch read
        // field.
        msg.content = body.batchAckRead;
        msg.contentFieldId = UcMessageBody._Fields.BATCH_ACK_READ.getThriftFieldId();
        msg.canSave = false;
    }
    
    private UcMessageBody packBatchAckContent(Message msg)
    {
        UcMessageBody body = new UcMessageBody();
        body.batchAckRead = (BatchAckRead)msg.content;
        body.setBatchAckReadIsSet(true);
        return body;
    }
    
}
