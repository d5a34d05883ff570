/*
 * Converts app-defined messages (content, acks and control messages) between the thrift body and a
 * Message, using a lazily created singleton. Parsing picks the body field from protocol type and
 * then protocol id, and sets canSave. App content messages are saved, except for one customized
 * identify value; acks, control messages and unknown cases are not saved. Packing covers fewer
 * cases than parsing: only text, image and file content can be packed, and every other type or id
 * yields null.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.APIAckMessageId;
import com.sellelor.uc.thrift.APIControlMessageId;
import com.sellelor.uc.thrift.APIFileContent;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.APIMessageId;
import com.sellelor.uc.thrift.APIMessageType;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.UcMessageBody;

/**
 * 处理移动应用自定义的消息内容
 */
public class AppContentParser implements IContentParser
{
    private static final String TAG = AppContentParser.class.getSimpleName();

    /**
     * constructor
     */
    private AppContentParser()
    {
    }

    /**
     * holder of the AppContentParser instance
     */
    private static class InstanceHolder
    {
        public static final AppContentParser instance = new AppContentParser();
    }

    /**
     * get instance of AppContentParser
     *
     * @return
     */
    public static AppContentParser getInstance()
    {
        return InstanceHolder.instance;
    }

    @Override
    public void parseContent(Message msg, UcMessageBody body, byte[] content)
    {
        // Only AppMsg content (text, image, file, OA and customized) can end up with canSave true.
        if (msg.protocoltype == APIMessageType.AppMsg.getValue())
        {
            //app消息
            if (msg.protocolid == APIMessageId.Text.getValue())
            {
                //文本消息
                msg.content = body.apiText;
                msg.contentFieldId = UcMessageBody._Fields.API_TEXT.getThriftFieldId();
                msg.canSave = true;
            }
            else if (msg.protocolid == APIMessageId.Image.getValue())
            {
                //图片消息
                msg.content = body.apiImage;
                msg.contentFieldId = UcMessageBody._Fields.API_IMAGE.getThriftFieldId();
                msg.canSave = true;
            }
            else if (msg.protocolid == APIMessageId.File.getValue())
            {
                //文件消息
                msg.content = body.apiFile;
                msg.contentFieldId = UcMessageBody._Fields.API_FILE.getThriftFieldId();
                msg.canSave = true;
            }
            else if (msg.protocolid == APIMessageId.OA.getValue())
            {
                //工作台消息
                msg.content = body.apiOA;
                msg.contentFieldId = UcMessageBody._Fields.API_OA.getThriftFieldId();
                msg.canSave = true;
            }
            else if (msg.protocolid == APIMessageId.Customized.getValue())
            {
                //自定义消息，标识为10488580的不保存
                msg.content = body.apiCustomized;
                if (msg.getIdentify() == 10488580)
                    msg.canSave = false;
                else
                    msg.canSave = true;
                msg.contentFieldId = UcMessageBody._Fields.API_CUSTOMIZED.getThriftFieldId();
            }
            else
            {
                LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
                msg.canSave = false;
            }

        }
        else if (msg.protocoltype == APIMessageType.AppAck.getValue())
        {
            //app ack消息
            if (msg.protocolid == APIAckMessageId.AckSent.getValue())
            {
                msg.content = body.apiAckSent;
                msg.contentFieldId = UcMessageBody._Fields.API_ACK_SENT.getThriftFieldId();
                msg.canSave = false;
            }
            else
            {
                LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
                msg.canSave = false;
            }
        }
        else if (msg.protocoltype == APIMessageType.AppControl.getValue())
        {
        	//app 控制消息
            if (msg.protocolid == APIControlMessageId.OAStatusChange.getValue())
            {
                msg.content = body.apiOAStatusChange;
                msg.contentFieldId = UcMessageBody._Fields.API_OASTATUS_CHANGE.getThriftFieldId();
                msg.canSave = false;
            }
            else if (msg.protocolid == APIControlMessageId.AppChangeNotify.getValue())
            {
                msg.content = body.apiChangeNotify;
                msg.contentFieldId = UcMessageBody._Fields.API_CHANGE_NOTIFY.getThriftFieldId();
                msg.canSave = false;
            }
            else if (msg.protocolid == APIControlMessageId.AppEventChangeNotify.getValue()) {
                msg.content = body.apiEventNotify;
                msg.contentFieldId = UcMessageBody._Fields.API_EVENT_NOTIFY.getThriftFieldId();
                msg.canSave = false;
            }
            else
            {
                LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
                msg.canSave = false;
            }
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
        // The body is created before the type check, and any unhandled case replaces it with null.
        UcMessageBody body = new UcMessageBody();
        if (msg.protocoltype == APIMessageType.AppMsg.getValue())
        {
            // OA and customized contents, which parseContent accepts, have no branch here, so they
            // fall through to the null case.
            if (msg.protocolid == APIMessageId.Text.getValue())
            {
                body.setApiText((APITextContent)msg.content);
                body.setApiTextIsSet(true);
            }
            else if (msg.protocolid == APIMessageId.Image.getValue())
            {
                body.setApiImage((APIImageContent)msg.content);
                body.setApiImageIsSet(true);
            }
            else if (msg.protocolid == APIMessageId.File.getValue())
            {
                body.setApiFile((APIFileContent)msg.content);
                body.setApiFileIsSet(true);
            }
            else
            {
                LogUtil.w(TAG, "packContent->Unknown msg type %s", msg);
                body = null;
            }
        }
        else
        {
            // Ack and control messages are never packed by this parser, so packContent returns
            // null for them.
            LogUtil.w(TAG, "packContent->Unknown msg type %s", msg);
            body = null;
        }

        return body;
    }
}
