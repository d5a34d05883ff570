/*
 * Turns a network response carried in a Bundle into two lists of MemberAndOutIdData, one built
 * from the "list" array and one from the "error_list" array. create parses the "response" string
 * as JSON and copies the "code" int. On 200 it fills both lists. On any other code it copies the
 * server's error_code and error_msg instead.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class MemberAndOutIdListData extends BaseData {
    /**
     * Entries parsed from the KEY_IDS array. When the code is 200, create sets this to a list that
     * is never null.
     */
    private ArrayList<MemberAndOutIdData> list;
    private ArrayList<MemberAndOutIdData> errList;
    public static final String KEY_IDS = "list";
    public static final String KEY_ERROR_LIST = "error_list";

    /**
     * Returns null when the response cannot be parsed into a JSONObject, because the exception is
     * swallowed and obj stays null. Bundle.getInt gives 0 for a missing "code", so that case takes
     * the error branch.
     */
    public static MemberAndOutIdListData create(Bundle bundle) {
        String response = bundle.getString("response");
        JSONObject obj = null;
        try {
            obj = NBSJSONObjectInstrumentation.init(response);
        } catch (Exception e) {
        }

        if (obj == null) {
            return null;
        }

        MemberAndOutIdListData data = new MemberAndOutIdListData();
        int code = bundle.getInt("code");
        data.setCode(code);

        if (code == 200) {
            JSONArray array = null;
            try {
                // getJSONArray throws if the key is missing or is not an array. array then stays
                // null and an empty list is stored below, so callers get an empty list rather than
                // null.
                array = obj.getJSONArray(KEY_IDS);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (array != null) {
                ArrayList<MemberAndOutIdData> dataList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // Entries for which MemberAndOutIdData.create returns null are dropped, so the
                    // list can be shorter than the JSON array.
                    MemberAndOutIdData data2 = MemberAndOutIdData.create(array.optJSONObject(i));
                    if (data2 != null) {
                        dataList.add(data2);
                    }
                }

                data.setList(dataList);
            } else {
                data.setList(new ArrayList<MemberAndOutIdData>());
            }

            // Reset first, so that if reading KEY_ERROR_LIST throws, the error list is not built
            // from the "list" array still held in this variable.
            array = null;
            try {
                array = obj.getJSONArray(KEY_ERROR_LIST);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (array != null) {
                ArrayList<MemberAndOutIdData> dataList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    MemberAndOutIdData data2 = MemberAndOutIdData.create(array.optJSONObject(i));
                    if (data2 != null) {
                        dataList.add(data2);
                    }
                }

                data.setErrList(dataList);
            } else {
                data.setErrList(new ArrayList<MemberAndOutIdData>());
            }
        } else {
            data.setErrorCode(obj.optInt("error_code"));
            data.setErrorMsg(obj.optString("error_msg"));
        }

        return data;
    }

    public static String getKeyIds() {
        return KEY_IDS;
    }

    public ArrayList<MemberAndOutIdData> getList() {
        return list;
    }

    public void setList(ArrayList<MemberAndOutIdData> list) {
        this.list = list;
    }

    public ArrayList<MemberAndOutIdData> getErrList() {
        return errList;
    }

    public void setErrList(ArrayList<MemberAndOutIdData> errList) {
        this.errList = errList;
    }
}
