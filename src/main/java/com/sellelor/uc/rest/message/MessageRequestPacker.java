/*
 * Builds the form parameter lists sent by UCMessageClient's message, session, presence and FAQ
 * calls. Each method turns its arguments into name/value pairs, with numbers converted by
 * String.valueOf, and the client wraps the list in a UCFormRequest. The class keeps no state, so
 * the client's single instance can serve every call.
 */
package com.sellelor.uc.rest.message;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONArray;

@NBSInstrumented
public class MessageRequestPacker {
    
    public List<NameValuePair> parseAtMsgListParam(int toUserId,int type, int page, int count){
        
        // The initial capacity matches the four pairs added. Pairs stay in insertion order.
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(4);
        
        reqParams.add(new NameValuePair("to_user_id", String.valueOf(toUserId)));
        reqParams.add(new NameValuePair("count", String.valueOf(count)));
        reqParams.add(new NameValuePair("page", String.valueOf(page)));
        reqParams.add(new NameValuePair("type", String.valueOf(type)));
        
        return reqParams;
    }
    
    public List<NameValuePair> parseMsgDelParam(int toUserId,int type, List<Long> msgSeqList){
        
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);
        
        reqParams.add(new NameValuePair("to_user_id", String.valueOf(toUserId)));
        reqParams.add(new NameValuePair("type", String.valueOf(type)));
        
        // Sequence numbers are sent as one JSON array string under "data". For example, seqs 5 and
        // 9 become "[5,9]". An empty list gives "[]", and a null list throws at size(). delAtMsg
        // rejects both before calling this.
        JSONArray data=new JSONArray();
        for(int i=0;i<msgSeqList.size();i++){
            data.put(msgSeqList.get(i).longValue());
        }
        reqParams.add(new NameValuePair("data", data.toString()));
        
        return reqParams;
    }
    
    public List<NameValuePair> parseMsgRevocationParam(int to_user_id,int type, long seq){
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);
        
        reqParams.add(new NameValuePair("to_user_id", String.valueOf(to_user_id)));
        reqParams.add(new NameValuePair("type", String.valueOf(type)));
        reqParams.add(new NameValuePair("seq", String.valueOf(seq)));
        
        return reqParams;
    }
    
    /**
     * topSession and unTopSession both use this builder.
     */
    public List<NameValuePair> parseSessionTopParam(int to_user_id,int type, long serviceId){
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(2);
        
        reqParams.add(new NameValuePair("to_user_id", String.valueOf(to_user_id)));
        reqParams.add(new NameValuePair("type", String.valueOf(type)));
        // A serviceId of 0 means app_id is left out entirely. The list then grows past its initial
        // capacity of 2 only when app_id is added.
        if (serviceId != 0) {
            reqParams.add(new NameValuePair("app_id", String.valueOf(serviceId)));
        }
        return reqParams;
    }
    
    public List<NameValuePair> parseStatusSet(int status){
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
        
        reqParams.add(new NameValuePair("status", String.valueOf(status)));
        
        return reqParams;
    }
    
    
    public List<NameValuePair> parseCloudQParams(String textQ) {
    		List<NameValuePair> reqparms = new ArrayList<NameValuePair>(1);
    		
    		// The text is passed through as is, with no null or length check.
    		reqparms.add(new NameValuePair("question", textQ));
    	
    	return reqparms;
	}
}
