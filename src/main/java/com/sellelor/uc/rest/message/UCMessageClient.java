/*
 * Sends the message, session, presence and cloud FAQ requests as a lazily created singleton. Each
 * public method builds parameters, either through MessageRequestPacker or inline, and wraps them
 * with a URL from Constants and an HTTP method in a UCFormRequest. It sends the request through
 * the shared UCConnection and maps the outcome into a ReturnMessage: 173 when no JSON comes back,
 * the response "code" otherwise, and 174 when reading or parsing throws. The list queries then
 * hand the JSON to MessageResponseParser for the body. The connection, parser and packer are set
 * once in the private constructor and reused by every call.
 */
package com.sellelor.uc.rest.message;

import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.CloudFaqBean;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.rest.UCConnection;
import com.sellelor.uc.rest.UCFormRequest;
import com.sellelor.uc.rest.UCRequest;
import com.sellelor.uc.thrift.PresenceType;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class UCMessageClient extends UCClient {
    /**
     * volatile makes the double-checked lock in getInstance publish a fully constructed object to
     * other threads.
     */
    private static volatile UCMessageClient instance;
    private static final String TAG = UCMessageClient.class.getSimpleName();
    private UCConnection httpMgr;
    private MessageResponseParser respParser;
    private MessageRequestPacker reqPacker;

    private UCMessageClient() {
        super();
        httpMgr = UCConnection.getInstance();
        respParser = new MessageResponseParser();
        reqPacker = new MessageRequestPacker();
    }

    public static UCMessageClient getInstance() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (UCMessageClient.class) {
                if (instance == null) {
                    instance = new UCMessageClient();
                }
            }
        }
        return instance;
    }

    public ReturnMessage requestAtMsglist(int toUserId, int type, int page, int count) {
        JSONObject jsonObj;
        List<NameValuePair> reqParams = reqPacker.parseAtMsgListParam(toUserId, type, page, count);
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/atmsglist", true), reqParams,
                "GET");

        // A null result is treated as "no response" in every method below.
        jsonObj = httpMgr.sendCommonRequest(request);

		ReturnMessage rm = new ReturnMessage();
        if (jsonObj == null) {
            LogUtil.e(TAG, "requestAtMsglist->response of jsonObj is null!");
            rm.errorCode = 173;
            return rm;
        }

        try {
            rm.errorCode = jsonObj.getInt("code");

            // A failure code is rewritten through ErrorHandler.mergeNetError before returning, and
            // body stays unset.
            if (!rm.isSuccessFul()) {
                rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
				return rm;
			}

            // rm is replaced by the parser's object, so the code just read is not carried over. If
            // the parser throws, the assignment never happens, and the old rm gets 174 in the
            // catch.
            rm = respParser.parserAtMsglistResponse(toUserId, jsonObj);
        } catch (Exception e) {
            LogUtil.e(TAG,   " requestAtMsglist-> json parse exception!");
            rm.errorCode = 174;
        }

        return rm;
    }

    // 移除@消息
    public ReturnMessage delAtMsg(int toUserId, int type, List<Long> msgSeqList) {
        JSONObject jsonObj;
		ReturnMessage rm = new ReturnMessage();
        // A null or empty list returns -1 without sending any request.
        if (VerifyUtil.isNullOrEmpty(msgSeqList)) {
            rm.errorCode = -1;
            return rm;
        }

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/atmsgdel", true),
                reqPacker.parseMsgDelParam(toUserId, type, msgSeqList), "POST");

        jsonObj = httpMgr.sendCommonRequest(request);
        
        if (jsonObj == null) {
            LogUtil.e(TAG, "requestAtMsglist->response of jsonObj is null!");
            rm.errorCode = 173;
            return rm;
        }

        try {
            // Only "code" is read; the response carries no body into the result.
            rm.errorCode = jsonObj.getInt("code");
        } catch (Exception e) {
            LogUtil.e(TAG,   " requestAtMsglist-> json parse exception!");
            rm.errorCode = 174;

        }

        return rm;
    }
    
    public ReturnMessage revocationMsg(int to_user_id,int type, long seq){
        
        JSONObject jsonObj;
		ReturnMessage rm = new ReturnMessage();
       // The revocation request carries the target user, type and the single sequence number to
       // withdraw.
       UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/revocation", true),
               reqPacker.parseMsgRevocationParam(to_user_id, type, seq), "POST");
       
       jsonObj = httpMgr.sendCommonRequest(request);
       
       if (jsonObj == null) {
           LogUtil.e(TAG, "revocationMsg->response of jsonObj is null!");
           rm.errorCode = 173;
           return rm;
       }

       try {
           rm.errorCode = jsonObj.getInt("code");
       } catch (Exception e) {
           LogUtil.e(TAG,   " revocationMsg-> json parse exception!");
           rm.errorCode = 174;
       }

        return rm;
    }

    /**
     * 发送群消息
     */
    public ReturnMessage sendGroupMsg(int local_id, int[] userIds, String jsonContent) {
		ReturnMessage rm = new ReturnMessage();
		List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);
        // local_id is sent as a plain decimal string.
        reqParams.add(new NameValuePair("local_id", "" + local_id));
        
        JSONArray array = new JSONArray();
        JSONObject obj;
        // A null userIds array throws NullPointerException here, before any request is sent.
        for (int userId : userIds)
        {
            array.put(userId);
        }

        // 定义JSONObject  
        obj = new JSONObject();  
        try
        {
            // The recipients are wrapped as an object. For example, ids {3,7} give "to" =
            // {"toprivate_ids":[3,7]}. A failure here reuses code 173.
            obj.put("toprivate_ids", array);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            rm.errorCode = 173;
            return rm;
        }
        
        reqParams.add(new NameValuePair("to", obj.toString()));
        // jsonContent is forwarded verbatim as the message field, without validation.
        reqParams.add(new NameValuePair("message", jsonContent));
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/bcassistant/send", true), reqParams,
                "POST");
        JSONObject jsonObj = httpMgr.sendCommonRequest(request);
        
        if (jsonObj == null) {
            LogUtil.e(TAG, "sendGroupMsg->response of jsonObj is null!");
            rm.errorCode = 173;
            return rm;
        }

        
        try {
            rm.errorCode = jsonObj.getInt("code");
            
        } catch (Exception e) {
            LogUtil.e(TAG,   " sendGroupMsg-> json parse exception!");
            rm.errorCode = 174;
        }

        return rm;
    }

    /**
     * 查询群助手消息
     */
    public ReturnMessage queryGroupMsgList(int count, long start_time, long end_time) {
        JSONObject jsonObj;
		ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);
        // Count and times are concatenated into strings unchanged; no unit conversion is applied.
        reqParams.add(new NameValuePair("count", "" + count));
        reqParams.add(new NameValuePair("start_time", "" + start_time));
        reqParams.add(new NameValuePair("end_time", "" + end_time));
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/bcassistant/content", true), reqParams,
                "GET");
        jsonObj = httpMgr.sendCommonRequest(request);
        
        if (jsonObj == null) {
            LogUtil.e(TAG, "queryGroupMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
            return rm;
        }

        try {
            rm.errorCode = jsonObj.getInt("code");
            // Unlike requestAtMsglist, a failure code is returned without mergeNetError.
            if(!rm.isSuccessFul())
                return rm;
            
            // body becomes a List<Message>, in the order the server returned.
            rm.body=respParser.parserGroupMsglistResponse(jsonObj);
        } catch (Exception e) {
            LogUtil.e(TAG,   " queryGroupMsgList-> json parse exception!");
            rm.errorCode = 174;
        }

        return rm;
    }

    /**
     * 删除群助手消息
     */
    public ReturnMessage deleteGroupMsg(long[] seq_list) {
        JSONObject jsonObj;
		ReturnMessage rm = new ReturnMessage();
        JSONArray array = new JSONArray();
        // A null seq_list still sends a request, with seq_list "[]".
        if (seq_list != null)
        {
            for (long seq : seq_list)
            {
                array.put(seq);
            }
        }
        
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
        reqParams.add(new NameValuePair("seq_list", array.toString()));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/bcassistant/clear", true), reqParams,
                "POST");
        jsonObj = httpMgr.sendCommonRequest(request);

        if (jsonObj == null) {
            LogUtil.e(TAG, "queryGroupMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
            return rm;
        }

        
        try {
            rm.errorCode = jsonObj.getInt("code");
            
        } catch (Exception e) {
            LogUtil.e(TAG,   " queryGroupMsgList-> json parse exception!");
            rm.errorCode = 174;
        }

        return rm;
    }

    public ReturnMessage topSession(int to_user_id,int type, long serviceId) {
        JSONObject jsonObj;
		ReturnMessage rm = new ReturnMessage();
        // The packer omits app_id when serviceId is 0.
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/sessiontop", true),
                reqPacker.parseSessionTopParam(to_user_id, type, serviceId), "POST");

        jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj == null) {
            LogUtil.e(TAG, "topSession->response of jsonObj is null!");
            rm.errorCode = 173;
            return rm;
        }

        try {
            rm.errorCode = jsonObj.getInt("code");
        } catch (Exception e) {
            LogUtil.e(TAG,   " topSession-> json parse exception!");
            rm.errorCode = 174;
        }
        return rm;
    }

    public ReturnMessage unTopSession(int to_user_id,int type, long serviceId){
        JSONObject jsonObj;
		ReturnMessage rm = new ReturnMessage();
        // This call sends the same parameters as topSession, only to the untop path.
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/sessionuntop", true),
        		reqPacker.parseSessionTopParam(to_user_id, type, serviceId), "POST");
        
        jsonObj = httpMgr.sendCommonRequest(request);
        if (jsonObj == null) {
            LogUtil.e(TAG, "topSession->response of jsonObj is null!");
            rm.errorCode = 173;
            return rm;
        }

        try {
            rm.errorCode = jsonObj.getInt("code");
        } catch (Exception e) {
            LogUtil.e(TAG,   " topSession-> json parse exception!");
            rm.errorCode = 174;
        }
        return rm;
    }
    
    public ReturnMessage setStatus(PresenceType type) {
		ReturnMessage rm = new ReturnMessage();
        // This is the only call that goes to the presence server URL. It sends the enum's numeric
        // value as "status".
        UCRequest request = new UCFormRequest(Constants.getPresenceServerUrl("/presence/set"),
                reqPacker.parseStatusSet(type.getValue()), "POST");

        JSONObject jsonObj = httpMgr.sendCommonRequest(request);

        if (jsonObj == null) {
            LogUtil.e(TAG, "setStatus->response of jsonObj is null!");
            rm.errorCode = 173;
            return rm;
        }

        try {
            rm.errorCode = jsonObj.getInt("code");
        } catch (Exception e) {
            LogUtil.e(TAG,   " setStatus-> json parse exception!"+e.getMessage());
            rm.errorCode = 174;
        }

        return rm;
    }

    /**
     * 根据文本请求云端智库
     */
    public ReturnMessage getCloudQMsgToConference(String title) {
		
		JSONObject jsonObject;
		ReturnMessage rm = new ReturnMessage();
    	String  url  =  Constants.getUccServerUrl("/cloud/faq", true);
    	List<NameValuePair> list =reqPacker.parseCloudQParams(title);
		
    	UCRequest httpReuest =new UCFormRequest(url,list,"POST");
    	
    	jsonObject =httpMgr.sendCommonRequest(httpReuest);
    	if (jsonObject ==null) {
    	    LogUtil.e(TAG, "getCloudQMsgToConference->response json is null");
    		rm.errorCode =173;
    		return rm;
		}else {
			try {
                // optJSONArray yields null when "data" is missing. The later length() call then
                // throws, and the outer catch overrides the code already read with 174.
                JSONArray array = jsonObject.optJSONArray("data");
                rm.errorCode =jsonObject.getInt("code");
                for(int i=0;i<array.length();i++){
                    // Each element must be a string holding encoded JSON, which is parsed again. A
                    // non-string element throws ClassCastException, and the outer catch ends the
                    // loop with 174.
                    String jsonStr=(String)array.get(i);
                    
                    JSONObject obj =new JSONObject(jsonStr);
                    
                    try {
                        CloudFaqBean cloudFaqBean = new CloudFaqBean();
                        cloudFaqBean.duration   = obj.optInt("duration");
                        cloudFaqBean.location   = obj.optString("locale");
                        cloudFaqBean.startTime  = obj.optLong("start_time");
                        cloudFaqBean.subject    = obj.optString("subject");
                        String personIds= obj.optString("personage");
                        String regex =",|\\[|\\]|\\s+";
                        // The split breaks on commas, brackets and whitespace runs. For example,
                        // "[12, 34]" yields "", "12", "", "34", and the empty tokens are skipped,
                        // leaving 12 and 34. A non-numeric token throws NumberFormatException in
                        // Integer.valueOf.
                        String[] regArray =personIds.split(regex);
                        for(int m =0;m<regArray.length;m++){
                            if(!StringUtil.isEmpty(regArray[m])){
                                cloudFaqBean.attenedList.add(Integer.valueOf(regArray[m]));
                            }
                        }

                        // Each entry overwrites errorCode and body, so the last good entry wins.
                        // An empty "data" array keeps the "code" read before the loop.
                        rm.errorCode =jsonObject.getInt("code");
                        rm.body=cloudFaqBean;
                    } catch (Exception e) {
                        // This inner catch marks only the current entry with 174 and lets the loop
                        // continue.
                        LogUtil.e(TAG,   "getCloudQMsgToConference jsonParse err: " + e.getMessage());
                        rm.errorCode=174;
                    }
                }
                
            } catch (Exception e) {
                LogUtil.e(TAG,  "getCloudQMsgToConference jsonParse err2: " + e.getMessage());
                rm.errorCode = 174;
            }
			
		}
    	
		// When several entries parse, only the last good one is returned as the body; the others
		// are dropped.
		return rm;
	}
}
