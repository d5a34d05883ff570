/*
 * Turns a history response held in a Bundle into a list of HistoryData entries, or carries the
 * error from the response when the status is not 200.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class HistoryDataList extends BaseData {

	private ArrayList<HistoryData> historyList;

	private static final String KEY_LIST = "list";

	public ArrayList<HistoryData> getHistoryList() {
		return historyList;
	}

	public void setHistoryList(ArrayList<HistoryData> historyList) {
		this.historyList = historyList;
	}

	/**
	 * The status is read from the bundle before parsing but is lost when parsing fails, because an
	 * unparseable response returns null. Code 200 fills the history list; any other code leaves it
	 * null and stores error_code and error_msg.
	 */
	public static HistoryDataList create(Bundle bundle) {
		HistoryDataList data = new HistoryDataList();

		int code = bundle.getInt("code");
		data.setCode(code);
		JSONObject json = null;
		try {
			json = NBSJSONObjectInstrumentation.init(bundle.getString("response"));
		} catch (Exception e) {
		}

		if (json == null) {
			data = null;
		} else if (code == 200) {
			data.setHistoryList(createHistory(json));
		} else {
			data.setErrorCode(json.optInt("error_code"));
			data.setErrorMsg(json.optString("error_msg"));
		}

		return data;
	}

	/**
	 * Always returns a list, empty when "list" is missing. An element that is not a JSON object
	 * makes HistoryData.create return null and is dropped, so the result holds no null entries.
	 */
	private static ArrayList<HistoryData> createHistory(JSONObject json) {
		ArrayList<HistoryData> historyList;
		JSONArray jsonHistory = json.optJSONArray(KEY_LIST);
		if (jsonHistory == null) {
			historyList = new ArrayList<HistoryData>();
			return historyList;
		}
		historyList = new ArrayList<HistoryData>();

		for (int i = 0; i < jsonHistory.length(); i++) {
			JSONObject jsonItem = jsonHistory.optJSONObject(i);
			HistoryData item = HistoryData.create(jsonItem);
			if (item != null) {
				historyList.add(item);
			}
		}
		return historyList;
	}

}
