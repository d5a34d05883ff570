/*
 * Builds the JSON request strings for the push protocol through one shared instance. Each request
 * carries a uri and a request_id made from the current time in milliseconds. On a JSON error it
 * returns an empty string.
 */
package com.sellelor.uc.service.push;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONObject;

@NBSInstrumented
public class Request {
	private static Request req = new Request();
	
	public static Request getInstance() {
		return req;
	}
	
	public String packUserCheck (String session_id,long user_id) {
		try {
			JSONObject jobj = new JSONObject();
			// The user check nests session_id and user_id under data.
			jobj.put("uri", "/user/check");
			// The decimal digits of the current millisecond, so two requests made in the same
			// millisecond share an id.
			jobj.put("request_id", String.format("%d", System.currentTimeMillis()));
			
			JSONObject checkObj = new JSONObject();
			
			checkObj.put("session_id", session_id);
			checkObj.put("user_id", user_id);
			jobj.put("data", checkObj);
			
			return NBSJSONObjectInstrumentation.toString(jobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	public String packHeartBeat () {
		try {
			JSONObject jobj = new JSONObject();
			// A heartbeat has no data object, only uri and request_id.
			jobj.put("uri", "/message/heartbeat");
			jobj.put("request_id", String.format("%d", System.currentTimeMillis()));
			
			return NBSJSONObjectInstrumentation.toString(jobj);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
}
