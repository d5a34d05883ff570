/*
 * Common contract for handlers that act on one notification's JSON body.
 */
package com.sellelor.uc.biz.yunku;

import org.json.JSONObject;

public interface NotifyProcessor {
	public void process(JSONObject msgBody);
}
