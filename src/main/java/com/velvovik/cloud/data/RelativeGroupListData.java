/*
 * Parses a response Bundle into a list of RelativeGroupData taken from the "list" array when the
 * status is 200. Any other status gives an error code and message instead, and an unparsable body
 * gives null.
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
public class RelativeGroupListData extends BaseData {
    private ArrayList<RelativeGroupData> list;

    public static RelativeGroupListData create(Bundle responseBundle) {
        JSONObject jsonObject = null;
        try {
            jsonObject = NBSJSONObjectInstrumentation.init(responseBundle.getString("response"));
        } catch (Exception e) {
        }
        RelativeGroupListData data;
        if (jsonObject == null) {
            data = null;
        } else {
            data = new RelativeGroupListData();

            int code = responseBundle.getInt("code");
            data.setCode(code);

            if (code == 200) {
                // A missing "list" array still gives an empty list on status 200, never null.
                JSONArray jsonArray = jsonObject.optJSONArray("list");
                ArrayList<RelativeGroupData> list = new ArrayList();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Entries are not filtered here. An element that is not a JSON object
                        // makes create return null, and that null is added, so readers of getList
                        // must allow null items.
                        RelativeGroupData sdtData = RelativeGroupData.create(jsonArray.optJSONObject(i));
                        list.add(sdtData);
                    }
                }

                data.setList(list);
            } else {
                data.setErrorCode(jsonObject.optInt("error_code"));
                data.setErrorMsg(jsonObject.optString("error_msg"));
            }


        }
        return data;
    }

    public ArrayList<RelativeGroupData> getList() {
        return list;
    }

    public void setList(ArrayList<RelativeGroupData> list) {
        this.list = list;
    }

}
