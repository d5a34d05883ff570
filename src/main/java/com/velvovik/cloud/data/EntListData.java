/*
 * Turns a list reply bundle into EntData entries, one for each JSON object in the response's list
 * array, each built by EntData.create(JSONObject).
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
public class EntListData extends BaseData {
    private ArrayList<EntData> list;

    /**
     * Returns null when the response text is missing or does not parse. On code 200 a missing list
     * array gives an empty list, and elements that are not JSON objects come back null from
     * EntData.create and are dropped. Any other code records only the code, leaving list null and
     * the error fields unset.
     */
    public static EntListData create(Bundle skyDriverBundle) {
        JSONObject jsonRoot = null;
        try {
            String jsonString = skyDriverBundle.getString("response");
            jsonRoot = NBSJSONObjectInstrumentation.init(jsonString);
        } catch (Exception e) {
        }
        if(jsonRoot == null){
            return null;
        }
        EntListData entListData = new EntListData();
        int code = skyDriverBundle.getInt("code");
        entListData.setCode(code);
        if (code == 200) {
            JSONArray jsonArrayMyList = jsonRoot.optJSONArray("list");
            if (jsonArrayMyList != null) {
                ArrayList<EntData> entDataArrayList = new ArrayList<EntData>();
                for (int i = 0; i < jsonArrayMyList.length(); i++) {
                    EntData fileData = EntData.create(jsonArrayMyList.optJSONObject(i));
                    if (fileData != null) {
                        entDataArrayList.add(fileData);
                    }
                }
                entListData.setList(entDataArrayList);
            } else {
                entListData.setList(new ArrayList<EntData>());
            }
        }
        return entListData;
    }

    public ArrayList<EntData> getList() {
        return list;
    }

    public void setList(ArrayList<EntData> list) {
        this.list = list;
    }
}
