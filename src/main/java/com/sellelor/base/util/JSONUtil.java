/*
 * Reads single values from JSON object text, logging and returning null when the text does not
 * parse, and converts between long arrays and JSONArray.
 */
package com.sellelor.base.util;

import android.text.TextUtils;

import com.sellelor.base.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON解析工具类
 */
public class JSONUtil {

	private static final String TAG = "JSONUtil";

	/**
	 * 从Json数据里解析key的字符串值，解析失败返回null
	 */
	public static String getValueByKey(String jsonData, String key) {
		String value = null;
		if (!TextUtils.isEmpty(jsonData) && !TextUtils.isEmpty(key)) {
			try {
				// optString gives an empty string for a missing key, so null here means empty
				// input or unparseable text.
				value = new JSONObject(jsonData).optString(key);
			} catch (JSONException e) {
				LogUtil.e(TAG, "getValueByKey->failed, key = %s, value = %s, errorMsg: %s", key, jsonData, e.getMessage());
			}
		}
		return value;
	}

	/**
	 * 从Json数据里解析key的原始值(JSONObject、JSONArray、String、Number等)，解析失败返回null
	 */
	public static Object getValue(String jsonData, String key) {
		Object value = null;
		if (!TextUtils.isEmpty(jsonData) && !TextUtils.isEmpty(key)) {
			try {
				// opt returns null both for a missing key and for unparseable input.
				value = new JSONObject(jsonData).opt(key);
			} catch (JSONException e) {
				LogUtil.e(TAG, "getValue->failed, key = %s, value = %s, errorMsg: %s", key, jsonData, e.getMessage());
			}
		}
		return value;
	}

	public static JSONArray longArrayToJSONArray(long[] array) {
		JSONArray jsonArray = new JSONArray();
		if (array != null) {
			for (long item : array) {
				jsonArray.put(item);
			}
		}
		return jsonArray;
	}

	public static long[] jsonArrayToLongArray(JSONArray jsonArray) throws JSONException {
		if (jsonArray == null) {
			return null;
		}
		long[] result = new long[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			// getLong throws JSONException for an element that cannot be read as a number, and
			// this propagates to the caller.
			result[i] = jsonArray.getLong(i);
		}
		return result;
	}
}
