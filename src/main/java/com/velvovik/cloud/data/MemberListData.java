/*
 * Parses a member-list response from a Bundle. The "response" string becomes JSON and the "code"
 * int is copied. On 200, each object under "list" is built with MemberData.create(JSONObject);
 * otherwise error_code and error_msg are copied. Returns null if the response does not parse.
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

/**
 * 成员列表数据
 */
@NBSInstrumented
public class MemberListData extends BaseData {
    private ArrayList<MemberData> list;
    /**
     * Not filled by create; stays 0 until setEntIdForSearch is called.
     */
    private int entIdForSearch;
    public static final String KEY_MEMBERS = "list";

    public static MemberListData create(Bundle bundle) {
        String response = bundle.getString("response");
        JSONObject obj = null;
        try {
            obj = NBSJSONObjectInstrumentation.init(response);
        } catch (Exception e) {
        }

        if (obj == null) {
            return null;
        }

        MemberListData data = new MemberListData();
        int code = bundle.getInt("code");
        data.setCode(code);

        if (code == 200) {
            JSONArray array = null;
            try {
                // A missing or non-array "list" throws here and leads to an empty list below, so
                // on 200 getList never returns null.
                array = obj.getJSONArray(KEY_MEMBERS);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (array != null) {
                ArrayList<MemberData> dataList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject gives null for an entry that is not an object, and create
                    // returns null for it, so such entries are skipped.
                    MemberData mountData = MemberData.create(array.optJSONObject(i));
                    if (mountData != null) {
                        dataList.add(mountData);
                    }
                }

                data.setList(dataList);
            } else {
                data.setList(new ArrayList<MemberData>());
            }
        } else {
            data.setErrorCode(obj.optInt("error_code"));
            data.setErrorMsg(obj.optString("error_msg"));
        }

        return data;
    }

    public ArrayList<MemberData> getList() {
        return list;
    }

    public void setList(ArrayList<MemberData> list) {
        this.list = list;
    }

    public int getEntIdForSearch() {
        return entIdForSearch;
    }

    public void setEntIdForSearch(int entIdForSearch) {
        this.entIdForSearch = entIdForSearch;
    }
}
