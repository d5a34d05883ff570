/*
 * Requests and parses the conference summaries of one conference for one user, grouped by day.
 * getReqJsonString builds the request body from the ids given at construction, and
 * onGetResponseString turns each date key of the result object into a RespSummaryDayList.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.cydelix.tangnetwork.http.HttpErrorCode;
import com.cydelix.tangnetwork.http.resp.RespSpaceData;
import com.cydelix.tangnetwork.http.resp.RespSummaryDayList;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class CbGetConfSummaryList extends CbHttpBase {
	public static final String tag = "CbGetSummaryList";

	private List<RespSummaryDayList> allList = new LinkedList<RespSummaryDayList>();

	public RespSpaceData confData;

	private String confId;
	private String userId;

	public CbGetConfSummaryList(String conferenceId,String userId) {
		this.confId = conferenceId;
		this.userId = userId;
	}

	public String getConfId() {
		return confId;
	}

	public String getUserId() {
		return userId;
	}

	public List<RespSummaryDayList> getAllList() {
		return allList;
	}


	public String getReqJsonString() {
		JSONObject json = new JSONObject();
		try {
			json.put("conferenceId", getConfId());
			json.put("userId", getUserId());
		} catch (Exception e) {
			CLogCatAdapter.e(tag,
					CLogCatAdapter.getExceptionString(e).toString());
		}
		// json is always a JSONObject here, so the instrumented toString branch is the one that
		// runs.
		return !(json instanceof JSONObject) ? json.toString() : NBSJSONObjectInstrumentation.toString((JSONObject)json);
	}
	
	@Override
	public void onGetResponseString(String responseString) throws Exception {
		CLogCatAdapter.d(tag, "onGetResponseString() responseString="+responseString);

		JSONObject json = NBSJSONObjectInstrumentation.init(responseString);
		int status = json.getInt("status");
		// The list is cleared only after status has been read, so a body that fails to parse
		// before this point leaves the previous list in place.
		allList.clear();
		if (!HttpErrorCode.isSuccess(status)) {
			initError(status);
		} else {
			JSONObject jsonResult = json.getJSONObject("result");
			if (null == jsonResult) {
				initError(1002);
			} else {
			    //传过来的是 
			    //{ "20150113" = [{"summaryId":"123","status":"stopped","confId":"带格式的会议ID","sieId":"123","name":"临时会议","time":"18:00","systemId":"123","type":"persistent"}];"20150114" = [{"summaryId":"456","status":"stopped","confId":"带格式的会议ID","sieId":"456","name":"临时会议","time":"18:00","systemId":"456","type":"persistent"}];}
                JSONArray dateArray = jsonResult.names();
				// For a result like {"20150113":[...],"20150114":[...]} this adds two day lists,
				// one per key; each RespSummaryDayList gets its date key and the whole result
				// object to pick its own array from. The list follows the order of names(), which
				// org.json does not guarantee to be by date.
				for (int i=0; i<dateArray.length(); i++){
				    String oneDate = dateArray.getString(i);
				    
				    RespSummaryDayList dayList = new RespSummaryDayList();
				    dayList.parseFromJson(oneDate, jsonResult);
				    allList.add(dayList);
				}
			}
		}
	}
}
