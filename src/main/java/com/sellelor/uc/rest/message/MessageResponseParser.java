/*
 * Converts JSON response bodies from the message endpoints into ReturnMessage and Message objects.
 * UCMessageClient calls the package-private parsers only after it has read a success "code". Each
 * element of the group list goes through parseMessageFromJson, which fills the message fields,
 * decodes the Base64 content and hands it to MessageDeserializer and ContentParserProxy.
 * Exceptions from required getters propagate, and the client catches them.
 */
package com.sellelor.uc.rest.message;

import android.util.Base64;

import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.msgmgr.AtMessage;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.mq.msgparser.ContentParserProxy;
import com.sellelor.uc.mq.msgparser.MessageDeserializer;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.PriType;
import com.sellelor.uc.thrift.UcMessageBody;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class MessageResponseParser {


    /**
     * A missing "data" key throws here. The returned object is new, so the caller's earlier code
     * is replaced. errorCode is set explicitly only in the empty case; otherwise it keeps the
     * ReturnMessage default.
     */
    ReturnMessage parserAtMsglistResponse(int toUserId,JSONObject jsonObj) throws JSONException {
        JSONArray jsonArray = jsonObj.getJSONArray("data");
        
        List<AtMessage> msgSeqList=new ArrayList<AtMessage>();
        ReturnMessage rm=new ReturnMessage();
        if(VerifyUtil.isNullOrEmpty(jsonArray)){
            rm.errorCode=0;
        }else{
            for (int i=0;i<jsonArray.length();i++){
               JSONObject item = jsonArray.getJSONObject(i);
               AtMessage atMessage = new AtMessage();
               // The recipient comes from the caller's argument, not from the response item.
               atMessage.toId=toUserId;
               atMessage.fromId=item.getInt("sender");
               atMessage.msgSeq=item.getLong("seq");
               
               msgSeqList.add(atMessage);
            }
            rm.body=msgSeqList;
        }
        return rm;
    }
    
    /**
     * Elements map one to one, in order. A single malformed element aborts the whole list.
     */
    List<Message> parserGroupMsglistResponse(JSONObject jsonObject) throws JSONException{
        JSONArray data = jsonObject.getJSONArray("data");
        List<Message> list=new ArrayList<Message>(data.length());
        
        for(int i=0;i<data.length();i++){
            JSONObject temp=data.getJSONObject(i);
            
            list.add(parseMessageFromJson(temp));
        }
        return list;
    }
    
    private Message parseMessageFromJson(JSONObject item)  throws JSONException {
        Message msg = new Message();
        // get* fields are required and throw when absent. opt* fields fall back to 0, "" or the
        // given default.
        msg.id=item.getInt("id");
        msg.seq=item.getLong("seq");
        msg.from=new JID();
        msg.to=new JID();
        msg.from.userID=item.getInt("from_user_id");
        msg.from.siteID=item.getInt("from_site_id");
        msg.from.resID=item.getInt("from_res_id");
        msg.to.userID=item.getInt("to_user_id");
        msg.to.siteID=item.getInt("to_site_id");
        msg.to.resID=item.getInt("to_res_id");
        // The narrowing casts keep only the low bits. For example, an app_id of 70000 becomes the
        // short 4464.
        msg.appid=(short)item.getInt("app_id");
        msg.conversation=item.getInt("conversation");
        msg.protocolid=(short)item.getInt("protocol_id");
        msg.protocoltype=(byte)item.getInt("protocol_type");
        msg.topindex=item.optString("topindex");
        msg.serviceId=item.optLong("service_id");
        // When "pri" is absent, is_group is packed into bit 4 and up, and content_type into the
        // low bits. For example, is_group 1 with content_type 2 gives (1<<4)|2 = 18.
        if (item.has("pri")) {
            msg.pri = (byte) item.optInt("pri");
        }
        else {
            int isGroup = item.optInt("is_group", 0);
            int contentType = item.optInt("content_type", PriType.thrift_type.getValue());
            msg.pri = (byte) ((isGroup << 4) | contentType);
        }
        msg.controlPri=(byte)item.optInt("controlPri");
        msg.channelPri=(short)item.optInt("channelPri");
        msg.timestamp=item.getLong("timestamp");
        
        // broadcast_users is a string that itself holds a JSON array of user ids, so it is parsed
        // a second time. Each id becomes a JID with site and resource set to 0.
        String toUsers= item.getString("broadcast_users");
        JSONArray toArray=new JSONArray(toUsers);
        List<JID> data=new ArrayList<JID>(toArray.length());
        
        for(int i=0;i<toArray.length();i++){
            JID id = new JID();
            id.setUserID(toArray.getInt(i));
            id.setSiteID(0);
            id.setResID(0);
            data.add(id);
        }
        msg.groupAtUsers=data;
        // Invalid Base64 throws an unchecked exception rather than a JSONException. It still
        // reaches the client's catch of Exception.
        byte[] content= Base64.decode(item.getString("content"), Base64.DEFAULT);
        
        UcMessageBody ucMessageBody = new UcMessageBody();
        // When deserialization fails, the message is still returned but flagged canSave=false, and
        // its content is not parsed.
        if(MessageDeserializer.deserialize(ucMessageBody,content)){
            ContentParserProxy.parseContent(msg, ucMessageBody, content);
        }else {
            msg.canSave=false;
        }
        // A missing is_read counts as 0, giving state 3.
        if(item.optInt("is_read")==0){
            msg.state= 3;
        }
        else{
            msg.setMsgReadState();
        }
        
        // The -1 default leaves unReadCount untouched when the field is absent or negative.
        int unReads = item.optInt("unread_user_count",-1);
        if (unReads >=0) {
            msg.unReadCount = unReads;
        }
        return msg;
    }
}
