/*
 * Pages through a user's space list with an optional search term. The caller sets userId,
 * searchValue and startNum, getReqJsonString turns them into the request body, and
 * onGetResponseString reads totalNum and converts each date key under result.list into a
 * RespSpaceDayList.
 */
package com.cydelix.tangnetwork.callbackBean;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.cydelix.tangnetwork.http.HttpErrorCode;
import com.cydelix.tangnetwork.http.resp.RespSpaceDayList;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [空间列表]
 */
@NBSInstrumented
public class CbGetSpaceList extends CbHttpBase {

	private List<RespSpaceDayList> allList = new LinkedList<RespSpaceDayList>();

	public List<RespSpaceDayList> getAllList() {
		return allList;
	}
	
	private int totalNum;//搜寻到的总会议个数
    public int getTotalNum()
    {
        return totalNum;
    }
	
	private String searchValue;

    public String getSearchValue()
    {
        return searchValue;
    }

    public void setSearchValue(String searchValue)
    {
        // Null becomes an empty string so the search key is still sent, since org.json's put drops
        // a key whose value is null.
        if(null == searchValue)
        {
            searchValue="";
        }
        this.searchValue = searchValue;
    }
	
	private long userId;
	public long getUserId()
    {
        return userId;
    }

    public void setUserId(long userId)
    {
        this.userId = userId;
    }
    
    private int endNum; 
    public int getEndNum()
    {
        return endNum;
    }

    private int startNum;
    public int getStartNum()
    {
        return startNum;
    }

    public void setStartNum(int startNum)
    {
        this.startNum = startNum;
        // endNum is derived only here, so setStartNum must be called before building the request;
        // setStartNum(40) gives startNum 40 and endNum 60, and without the call both stay 0.
        endNum = startNum + PAGE_SIZE;
    }
    
    public static final int PAGE_SIZE = 20;

	public String getReqJsonString() {		
		String s = null;
		try{
		JSONObject json = new JSONObject();
		// userId is sent as a decimal string, not a number; on JSONException the method returns
		// null.
		json.put("userId", Long.toString(userId));
		json.put("search", searchValue);
		json.put("startNum", startNum);
		json.put("endNum", endNum);
		s = !(json instanceof JSONObject) ? json.toString() : NBSJSONObjectInstrumentation.toString((JSONObject)json);
		}catch(JSONException e){
		    e.printStackTrace();
			}
		return s;
	}

	@Override
	public void onGetResponseString(String responseString) throws Exception {
		JSONObject json = NBSJSONObjectInstrumentation.init(responseString);
		int status = json.getInt("status");
		if (!HttpErrorCode.isSuccess(status)) {
			initError(status);
		} else {
			JSONObject jsonResult = json.getJSONObject("result");
			if (null == jsonResult) {
				CLogCatAdapter.e(tag, "null==jsonResult");
				initError(1002);
			} else {
				// totalNum arrives as a string; a non-numeric value throws NumberFormatException
				// out of this method.
				totalNum = Integer.parseInt(jsonResult.getString("totalNum"));

				JSONObject jsonList = jsonResult.getJSONObject("list");
				JSONArray dateArray = jsonList.names();
				// allList is not cleared in this method, so each parse on the same instance
				// appends its day lists after those from earlier parses.
				for (int i=0; i<dateArray.length(); i++){
					String oneDate = dateArray.getString(i);
					
					RespSpaceDayList dayList = new RespSpaceDayList();
					dayList.parseFromJson(oneDate, jsonList);
					allList.add(dayList);
				}
			}
		}
	}
}
